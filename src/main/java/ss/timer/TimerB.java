/*
 * Serializable holder that pairs a Quartz JobDetail and Trigger with a group, name and
 * description.
 */
package ss.timer;

import java.io.Serializable;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public class TimerB implements Serializable {
	private static final long serialVersionUID = -2529694632102465965L;
	/**
	 * group name
	 */
	public String grpName;

	/**
	 * name
	 */
	public String name;

	/**
	 * desc
	 */
	public String desc;

	public Trigger trigger;

	public JobDetail job;

}
