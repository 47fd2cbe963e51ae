/*
 * Runs as a Quartz job that calls an arbitrary class through reflection. The class and method
 * names come from the job's data map. A fresh instance is created on every run, the remaining data
 * entries are written into its fields, and then the method is called. Errors are only logged, so
 * Quartz never sees a JobExecutionException.
 */
package ss.timer;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import ss.obj.ObjU;

@DisallowConcurrentExecution
public class JobRun implements Job {
	
	private static final Logger log4j = LogManager.getLogger(JobRun.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		try {
			Class<?> clazz = Class.forName(dataMap.getString(TimerC.ATR_clazzName));
			// With no parameter types given, only a no-argument method declared on the class
			// itself is found, not an inherited one.
			Method method = clazz.getDeclaredMethod(dataMap.getString(TimerC.ATR_methodName));
			Object jobInstance = clazz.getDeclaredConstructor().newInstance();
			// Fields are filled before the call so the method sees this job's configured values.
			initObjField(dataMap, jobInstance);
			method.invoke(jobInstance);
		} catch (Exception e) {
			log4j.error("JobRun.execute( 异常", e);
		}
	}

	private void initObjField(JobDataMap dataMap, Object instance) {
		for (String key : dataMap.getKeys()) {
			try {
				// The key is lowercased and must match the whole pattern, so "Clazz" is skipped
				// but "clazzName" is written.
				if (!key.toLowerCase().matches(TimerC.REG_notParm)) {
					String val = dataMap.getString(key);
					ObjU.wrClazzAtr(instance, key, val);
				}
			} catch (Exception e) {
				log4j.error("JobRun.initObjField( 异常", e);
			}
		}
	}
}
