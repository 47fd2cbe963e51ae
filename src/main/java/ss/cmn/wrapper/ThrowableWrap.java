/*
 * Turns throwables into stack-trace text and wraps checked exceptions in an unchecked wrapper that
 * stands in for its cause. ThrowableWrapper delegates its cause, messages, stack trace and string
 * form to the wrapped throwable, and uses its own message only for printing and rewrapping. wrap
 * unwraps an existing wrapper and joins the two messages, so one wrapper is not placed directly
 * inside another.
 */
package ss.cmn.wrapper;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ThrowableWrap {

	static class ThrowableWrapper extends RuntimeException {

		private static final long serialVersionUID = 5962224459880395299L;

		public ThrowableWrapper(String msg, Throwable throwable) {
			super(msg, throwable);
		}

		private void doSth(Consumer<Throwable> c) {
			c.accept(super.getCause());
		}

		private String ownMessage() {
			return super.getMessage();
		}

		// ========================Throwable===============

		@Override
		public synchronized Throwable getCause() {
			// Returns the wrapped throwable's own cause, so code that walks getCause chains skips
			// the wrapper level.
			return getSth(Throwable::getCause);
		}

		@Override
		public String getLocalizedMessage() {
			return getSth(Throwable::getLocalizedMessage);
		}

		@Override
		public String getMessage() {
			return getSth(Throwable::getMessage);
		}

		@Override
		public StackTraceElement[] getStackTrace() {
			return getSth(Throwable::getStackTrace);
		}

		/**
		 * Each delegating method goes through here, applying the function to the wrapped throwable
		 * that is stored as the superclass's cause.
		 */
		private <R>R getSth(Function<Throwable,R>c) {
			return c.apply(super.getCause());
		}

		@Override
		public synchronized Throwable initCause(Throwable cause) {
			return getSth(c->c.initCause(cause));
		}

		@Override
		public void printStackTrace() {
			printStackTrace(System.err);
		}

		@Override
		public void printStackTrace(PrintStream s) {
			doSth(c-> {
				// super.getMessage prints the wrapper's own message, because the overridden
				// getMessage returns the wrapped throwable's message; the wrapped throwable's
				// trace follows.
				s.println(super.getMessage());
				c.printStackTrace(s);
			});
		}

		@Override
		public void printStackTrace(PrintWriter s) {
			doSth(c-> {
				s.println(super.getMessage());
				c.printStackTrace(s);
			});
		}

		@Override
		public void setStackTrace(StackTraceElement[] stackTrace) {
			doSth(c->c.setStackTrace(stackTrace));
		}

		@Override
		public String toString() {
			return getSth(Throwable::toString);
		}

	}

	public static String toString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			// The full trace, including causes, is printed into the in-memory writer; closing the
			// PrintWriter leaves the StringWriter's text readable.
			throwable.printStackTrace(pw);
			return sw.toString();
		}
	}

	public static RuntimeException wrap(String msg, Throwable throwable) {
		// A null or blank msg is left unchanged; with a single argument, isNoneBlank behaves like
		// isNotBlank.
		if (StringUtils.isNoneBlank(msg)) {
			msg = "err wrapper: " + msg;
		}
		if (throwable instanceof ThrowableWrapper) {
			// Keeps the earlier wrapper's own message. With msg "b" and an earlier message "err
			// wrapper: a", the result is "err wrapper: b \norimsg: err wrapper: a".
			msg = msg + " \norimsg: " + ((ThrowableWrapper) throwable).ownMessage();
			// the wrapped throwable itself, not its cause
			return new ThrowableWrapper(msg, ((ThrowableWrapper) throwable).getSth(c -> c));
		}
		return new ThrowableWrapper(msg, throwable);
	}

	public static RuntimeException wrap(Exception e) {
		if (e instanceof RuntimeException) {
			// Unchecked exceptions, existing wrappers included, are returned as they are; only
			// checked exceptions are wrapped, with no message.
			return (RuntimeException) e;
		}
		return wrap(null, e);
	}

}
