/*
 * Provides static control of the Quartz scheduler from one shared StdSchedulerFactory. start
 * starts the scheduler if needed and schedules each TimerB in AppB.timerMap. addTimer replaces any
 * job with the same key. delTimer pauses, unschedules and deletes a job, then checks that it is
 * gone. shutdown stops the local executor and then shuts down every scheduler that is still
 * running.
 */
package ss.timer;

import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import ss.AppB;
import ss.cmn.lambda.LambdaFunction;
import ss.cmn.lambda.LambdaOptional;
import ss.log.SsLog;

public class SsTimer {

	private final static SchedulerFactory SCHEDULER_FACTORY = new StdSchedulerFactory();

	private final static int POOL_SIZE = 10;

	private final static ThreadPoolExecutor STARTUP_EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 5L,
			TimeUnit.MINUTES, new ArrayBlockingQueue<>(POOL_SIZE));
	private static final Logger log4j = LogManager.getLogger(SsTimer.class);

	public static void addTimer(TimerB bean) {
		try {
			Scheduler sc = SCHEDULER_FACTORY.getScheduler();
			// Jobs are matched by job key (name plus group); scheduling a duplicate key would
			// otherwise fail, so the old job is removed first.
			if (sc.getJobDetail(bean.job.getKey()) != null) {
				SsLog.log("存在同名同组任务，重新加入：" + bean.name);
				delTimer(bean);
			}
			sc.scheduleJob(bean.job, bean.trigger);
			SsLog.print("添加了：" + bean.name);
		} catch (SchedulerException | ParseException e) {
			log4j.error("SsTimer.addTimer( 异常", e);
		}
	}

	public static boolean delTimer(TimerB bean) throws SchedulerException, ParseException {
		SsLog.print("删除任务：" + bean);
		return delTimer(bean.trigger.getKey(), bean.job.getKey());
	}

	public static boolean delTimer(TriggerKey triggerKey, JobKey jobKey) throws SchedulerException {
		Scheduler sc = SCHEDULER_FACTORY.getScheduler();
		// Pausing comes first so the trigger cannot fire while it is being unscheduled and its job
		// deleted.
		sc.pauseTrigger(triggerKey);
		sc.unscheduleJob(triggerKey);
		sc.deleteJob(jobKey);
		// The job is looked up again to confirm that the delete took effect, and that lookup
		// decides the return value.
		if (sc.getJobDetail(jobKey) == null) {
			SsLog.print("删除成功" + jobKey);
			return true;
		}
		SsLog.log("删除失败" + jobKey);
		return false;
	}

	private static Predicate<Scheduler> notShutdown() {
		return s -> !LambdaFunction.predicate(Scheduler::isShutdown).test(s);
	}
	
	private static Predicate<Scheduler> notStart() {
		return s -> !LambdaFunction.predicate(Scheduler::isStarted).test(s);
	}

	public static void start() throws SchedulerException {
		try {
			// Starts the scheduler only when it is not yet started; otherwise it just logs that it
			// is already running.
			LambdaOptional.ifPresent(SCHEDULER_FACTORY.getScheduler(), notStart(),
					LambdaFunction.consumer(s -> {
						s.start();
						SsLog.print("定时器启动成功");
					}), () -> SsLog.print("定时器已启动"));
			SsLog.print("初始化定时任务：");
			// addTimer catches its own errors, so one failing timer does not stop the rest from
			// being scheduled.
			for (Map.Entry<String, TimerB> entry : AppB.timerMap.entrySet())
				addTimer(entry.getValue());
		} catch (SchedulerException e) {
			SsLog.print("定时器启动失败");
			log4j.error("SsTimer.start() 异常", e);
		}
	}

	public static void shutdown() throws SchedulerException {
		try {
			STARTUP_EXECUTOR.shutdownNow();
		} catch (Exception e) {
			log4j.error("SsTimer.shutdown() 异常", e);
		}
		// Null and already shut-down schedulers are filtered out, and shutdown(true) waits for
		// running jobs to finish.
		SCHEDULER_FACTORY.getAllSchedulers().stream().filter(LambdaFunction.notNull()).filter(notShutdown()).toList()
			.forEach(LambdaFunction.consumer(s -> {
				s.shutdown(true);
				System.out.println("定时器关闭成功");
			}));
	}
}
