// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.model.ActivityImpl): only the members ss calls;
// a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jbpm.api.model.Activity;

/** A parsed jPDL activity: start, decision, task, foreach, join or end (the element name is the type). */
public class ActivityImpl implements Activity {
	final String name;
	final String type;
	final List<TransitionImpl> outgoing = new ArrayList<>();
	/** event ("start" or "end") to its listeners, in document order */
	final Map<String, List<HandlerDef>> listeners = new HashMap<>();
	/** decision: <handler>; task: <assignment-handler> */
	HandlerDef handler;
	/** task: static assignee attribute */
	String assignee;
	/** foreach: var and in attributes */
	String foreachVar, foreachIn;
	/** join: multiplicity attribute (null: all concurrent executions) */
	String multiplicity;

	ActivityImpl(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The first outgoing transition in the document, or null. */
	public TransitionImpl getDefaultOutgoingTransition() {
		return outgoing.isEmpty() ? null : outgoing.get(0);
	}

	TransitionImpl findOutgoingTransition(String transitionName) {
		for (TransitionImpl t : outgoing) {
			if (transitionName.equals(t.name)) return t;
		}
		return null;
	}

	TransitionImpl findUnnamedTransition() {
		for (TransitionImpl t : outgoing) {
			if (t.name == null) return t;
		}
		return null;
	}

	List<HandlerDef> listeners(String event) {
		return listeners.getOrDefault(event, Collections.emptyList());
	}
}
