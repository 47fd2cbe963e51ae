/*
 * Public-field holder for a service call's name, parameter string, destination and demo flag; the
 * constructor leaves runParmMap and userId null.
 */
package ss.serv;

import java.util.Map;

public class ServTagB {

	public String servName;
	public String parmStr;
	public String dest;
	public boolean isDemo;
	public Map<String, String> runParmMap;
	public int runNum;
	public Long userId;

	public ServTagB(String service, String param, String dest, boolean test) {
		super();
		servName = service;
		parmStr = param;
		this.dest = dest;
		isDemo = test;
		// The run counter starts at zero for each new holder.
		runNum = 0;
	}
}
