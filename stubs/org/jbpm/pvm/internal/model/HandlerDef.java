// Part of the jBPM 4 stand-in (not a jBPM type): a handler or listener class named in the jPDL, with its
// <field>s; see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.api.JbpmException;

/** <handler>, <assignment-handler> or <event-listener>: a class and String fields to inject into each new instance. */
final class HandlerDef {
	final String className;
	final Map<String, String> fields = new LinkedHashMap<>();

	HandlerDef(String className) {
		this.className = className;
	}

	/** A new instance with the fields set (private or public String fields, searched up the class hierarchy). */
	Object create() {
		Object obj;
		try {
			obj = Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw wrap("cannot instantiate " + className, e);
		}
		for (Map.Entry<String, String> e : fields.entrySet()) {
			Field f = findField(obj.getClass(), e.getKey());
			if (f == null || f.getType() != String.class) {
				throw new JbpmException("class " + className + " has no String field '" + e.getKey() + "'");
			}
			try {
				f.setAccessible(true);
				f.set(obj, e.getValue());
			} catch (ReflectiveOperationException | RuntimeException ex) {
				throw wrap("cannot set field '" + e.getKey() + "' of " + className, ex);
			}
		}
		return obj;
	}

	private static Field findField(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/** A JbpmException with the cause attached (JbpmException has only the message constructor). */
	static JbpmException wrap(String msg, Throwable cause) {
		JbpmException e = new JbpmException(msg + ": " + cause);
		e.initCause(cause);
		return e;
	}

	/** Runtime exceptions unchanged, checked ones wrapped. */
	static RuntimeException unchecked(Exception e) {
		if (e instanceof RuntimeException) return (RuntimeException) e;
		JbpmException je = new JbpmException(e.getMessage() != null ? e.getMessage() : e.toString());
		je.initCause(e);
		return je;
	}
}
