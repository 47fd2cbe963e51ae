// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.model.TransitionImpl): only what ss uses (the type);
// a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.util.ArrayList;
import java.util.List;

/** A parsed <transition name="..." to="...">; its <event-listener>s fire when it is taken. */
public class TransitionImpl {
	final String name;
	final String to;
	ActivityImpl destination;
	final List<HandlerDef> listeners = new ArrayList<>();

	TransitionImpl(String name, String to) {
		this.name = name;
		this.to = to;
	}
}
