/*
 * Checks the Quartz timers of the webapp running in this JVM. The configured myQrcodeExp job must
 * drop expired entries from AppB.myQrcodeMap, and SsTimer's start, addTimer, delTimer and shutdown
 * must behave on the live scheduler. The tests reach the program in two ways: through WebApp's
 * HTTP client, and by writing AppB.myQrcodeMap directly. They then poll with waitFor, because the
 * jobs run on Quartz threads. The second test ends by shutting the scheduler down and starting a
 * new one, so a Scheduler reference taken before that point is a shut-down instance afterwards.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import ss.timer.JobRun;
import ss.timer.SsTimer;
import ss.timer.TimerB;
import ss.timer.TimerC;

/**
 * The webapp runs in this JVM with parent-loader priority, so SsTimer, its Quartz scheduler and
 * AppB here are the running program's own.
 */
class SsTimerTest {
	/**
	 * Key of the configured QR-code expiry job; it must survive the delTimer of a test timer and
	 * must come back after a start that follows shutdown.
	 */
	static final JobKey QRCODE_JOB = JobKey.jobKey("myQrcodeExp", "user");

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	/** the program's scheduler (SsTimer's factory is the default one; Quartz keeps its schedulers in one repository) */
	static Scheduler scheduler() throws Exception {
		// Takes the first scheduler in the repository, so it relies on only one being registered;
		// after shutdown and a new start it has to return the new instance for the final
		// assertNotSame.
		return new StdSchedulerFactory().getAllSchedulers().iterator().next();
	}

	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls up to 150 times with 100 ms sleeps, about 15 seconds, and stops as soon as the
		// condition holds.
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Checks once more after the loop, so a condition that became true during the last sleep
		// still counts.
		return cond.getAsBoolean();
	}

	/** a QR code as UserServ.wrMyQrcodeByCache keeps it; expired when timeout is past */
	static void qrcode(String key, long timeout) {
		// The entry holds only a timeout in epoch milliseconds; now minus 1 should be dropped at
		// the job's next run, while now plus 600000 should be kept for ten minutes.
		AppB.myQrcodeMap.put(key, Map.of("timeout", timeout));
	}

	static TimerB timer(String name, String trigger, String clazz) {
		TimerB t = new TimerB();
		t.grpName = "t18";
		t.name = name;
		// The job runs JobRun, which gets the class name and the method name run from the job data
		// map; job and trigger keys both sit in group t18, so two timers with the same name share
		// one job key whatever their trigger names.
		t.job = JobBuilder.newJob(JobRun.class).withIdentity(name, t.grpName)
				.usingJobData(TimerC.ATR_clazzName, clazz).usingJobData(TimerC.ATR_methodName, "run").build();
		// Fires at once and then every second without end, so a failing job logs again each second
		// until it is deleted.
		t.trigger = TriggerBuilder.newTrigger().withIdentity(trigger, t.grpName).startNow()
				.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever()).build();
		return t;
	}

	/** a logged-in user's code from the page myQrcode (UserServ.wrMyQrcodeByCache), dropped by the timer once its time is up */
	@Test
	void configuredTimerDropsExpiredQrcodesFromTheStart() throws Exception {
		assertTrue(AppB.timerMap.containsKey("myQrcodeExp"));
		assertTrue(scheduler().isStarted());
		long id = UserServTest.addUser("u_qr", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_qr", "Good1234");
		String page = c.get("/service?ssServ=wrMyQrcodeByCache&ssDest=myQrcode").body();
		String code = page.replaceAll("(?s).*<span class=\"code\">([^<]+)</span>.*", "$1");
		// assertEquals compares boxed objects here, so the stored yhid must be a Long equal to
		// RYID, not an Integer.
		assertEquals(id, AppB.myQrcodeMap.get(code).get("yhid"), page);
		// Backdates the entry the service created by one millisecond, so the job's next run counts
		// it as expired.
		AppB.myQrcodeMap.get(code).put("timeout", System.currentTimeMillis() - 1);
		// A code ten minutes in the future, to show that the job drops only expired entries.
		qrcode("t18_live", System.currentTimeMillis() + 600000);
		assertTrue(waitFor(() -> !AppB.myQrcodeMap.containsKey(code)), "UserServ.chkMyQrcodeExp ran");
		assertTrue(AppB.myQrcodeMap.containsKey("t18_live"));
		// Removed by hand because the job would keep it for ten minutes.
		AppB.myQrcodeMap.remove("t18_live");
	}

	@Test
	void startTwiceReplaceByKeyMissingClassRemoveShutdown() throws Exception {
		Scheduler sc = scheduler();
		var jobs = sc.getJobKeys(GroupMatcher.anyJobGroup());
		SsTimer.start();
		assertSame(sc, scheduler(), "a second start keeps the running scheduler");
		// The job key sets are compared whole, so a second start that dropped or added a job would
		// fail here.
		assertEquals(jobs, sc.getJobKeys(GroupMatcher.anyJobGroup()), "and puts each timer back under its key");

		List<LogEvent> logged = new CopyOnWriteArrayList<>();
		AbstractAppender app = new AbstractAppender("t18", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent e) {
				// toImmutable copies the event, because Log4j may reuse the mutable event object
				// after append returns.
				logged.add(e.toImmutable());
			}
		};
		app.start();
		LoggerConfig root = LoggerContext.getContext(false).getConfiguration().getRootLogger();
		// Attached to the root logger with no level and no filter, so the error events from JobRun
		// that reach the root are collected.
		root.addAppender(app, null, null);
		try {
			SsTimer.addTimer(timer("nosuch", "tr1", "ss.NoSuchJob"));
			TimerB bad = timer("nosuch", "tr2", "ss.NoSuchJob");
			// A second addTimer with the same job key; the assertion below shows that trigger tr1
			// is gone and only tr2 remains.
			SsTimer.addTimer(bad);
			assertEquals(List.of(TriggerKey.triggerKey("tr2", "t18")),
					sc.getTriggersOfJob(bad.job.getKey()).stream().map(t -> t.getKey()).toList(), "same job key replaces");
			// JobRun must log at ERROR under its own logger name, carrying a
			// ClassNotFoundException whose message is exactly the missing class name; the
			// once-a-second trigger gives the wait several chances.
			assertTrue(waitFor(() -> logged.stream().anyMatch(e -> e.getLoggerName().equals(JobRun.class.getName())
					&& e.getLevel() == Level.ERROR && e.getMessage().getFormattedMessage().equals("JobRun.execute( 异常")
					&& e.getThrown() instanceof ClassNotFoundException && "ss.NoSuchJob".equals(e.getThrown().getMessage()))));
			// Added while the broken timer still fires, so its removal shows the myQrcodeExp job
			// keeps running beside the failing one.
			qrcode("t18_old2", System.currentTimeMillis() - 1);
			assertTrue(waitFor(() -> !AppB.myQrcodeMap.containsKey("t18_old2")), "the other timers still run");

			assertTrue(SsTimer.delTimer(bad));
			assertFalse(sc.checkExists(bad.job.getKey()));
			assertTrue(sc.checkExists(QRCODE_JOB));
		} finally {
			// Detached in finally so that later tests' events are not collected, even if an
			// assertion above fails.
			root.removeAppender(app.getName());
		}

		// what SsListener.contextDestroyed calls at stop
		SsTimer.shutdown();
		// The Scheduler held in sc stays shut down, so the next start cannot reuse it.
		assertTrue(sc.isShutdown());
		// and a start after it makes a new scheduler with the configured timers
		SsTimer.start();
		assertNotSame(sc, scheduler());
		// The configured QR-code job exists on the new scheduler, so a start after shutdown reads
		// the configured timers again.
		assertTrue(scheduler().isStarted() && scheduler().checkExists(QRCODE_JOB));
	}
}
