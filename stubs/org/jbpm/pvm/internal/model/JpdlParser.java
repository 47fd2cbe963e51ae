// Part of the jBPM 4 stand-in (not a jBPM type): reads the jPDL the project deploys; see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jbpm.api.JbpmException;

/**
 * Parses the jPDL vocabulary the project's handlers imply (README): process (key, name), start, decision
 * (handler), task (assignment-handler, assignee), foreach (var, in), join (multiplicity), end, transition
 * (name, to, event-listener), on event="start|end" with event-listener, and field/string under handlers and
 * listeners. description elements and all other attributes (g, xmlns, ...) are ignored; any other element is
 * refused with a JbpmException, so a process never runs with parts silently dropped.
 */
public final class JpdlParser {
	private JpdlParser() {
	}

	public static ProcessDefinitionImpl parse(String xml, String deploymentId, int version) {
		Element root;
		try {
			Document doc = new SAXReader().read(new StringReader(xml));
			root = doc.getRootElement();
		} catch (DocumentException e) {
			throw HandlerDef.wrap("invalid jPDL", e);
		}
		if (!"process".equals(root.getName())) throw new JbpmException("jPDL root must be <process>, not <" + root.getName() + ">");
		String key = root.attributeValue("key");
		if (key == null || key.isBlank()) throw new JbpmException("<process> has no key attribute");
		ProcessDefinitionImpl pd = new ProcessDefinitionImpl(key, root.attributeValue("name"), version, deploymentId);
		for (Element e : root.elements()) {
			switch (e.getName()) {
				case "description" -> {
				}
				case "on" -> addListeners(e, pd.listeners);
				case "start", "decision", "task", "foreach", "join", "end" -> {
					ActivityImpl a = parseActivity(e);
					if (pd.activities.put(a.name, a) != null) throw new JbpmException("two activities named '" + a.name + "'");
					if ("start".equals(a.type)) {
						if (pd.initial != null) throw new JbpmException("more than one <start> in process " + key);
						pd.initial = a;
					}
				}
				default -> throw unsupported(e);
			}
		}
		if (pd.initial == null) throw new JbpmException("no <start> in process " + key);
		for (ActivityImpl a : pd.activities.values()) {
			for (TransitionImpl t : a.outgoing) {
				t.destination = pd.activities.get(t.to);
				if (t.destination == null) throw new JbpmException("transition of '" + a.name + "' goes to unknown activity '" + t.to + "'");
			}
			// A decision here must name a handler class. jBPM 4 also lets a decision choose by an
			// expr attribute or by conditions on its transitions, and this parser refuses those
			// forms.
			if ("decision".equals(a.type) && a.handler == null) throw new JbpmException("decision '" + a.name + "' has no <handler class=...>");
			if ("foreach".equals(a.type) && (a.foreachVar == null || a.foreachIn == null)) throw new JbpmException("foreach '" + a.name + "' needs var and in");
		}
		return pd;
	}

	private static ActivityImpl parseActivity(Element e) {
		String name = e.attributeValue("name");
		if (name == null || name.isBlank()) throw new JbpmException("<" + e.getName() + "> without a name");
		ActivityImpl a = new ActivityImpl(name, e.getName());
		switch (a.type) {
			case "task" -> a.assignee = e.attributeValue("assignee");
			case "foreach" -> {
				a.foreachVar = e.attributeValue("var");
				a.foreachIn = e.attributeValue("in");
			}
			case "join" -> a.multiplicity = e.attributeValue("multiplicity");
			default -> {
			}
		}
		for (Element c : e.elements()) {
			switch (c.getName()) {
				case "description" -> {
				}
				case "on" -> addListeners(c, a.listeners);
				case "transition" -> a.outgoing.add(parseTransition(c));
				case "handler", "assignment-handler" -> {
					boolean fits = "decision".equals(a.type) ? "handler".equals(c.getName()) : "task".equals(a.type) && "assignment-handler".equals(c.getName());
					if (!fits || a.handler != null) throw unsupported(c);
					a.handler = parseHandler(c);
				}
				default -> throw unsupported(c);
			}
		}
		return a;
	}

	private static TransitionImpl parseTransition(Element e) {
		String to = e.attributeValue("to");
		if (to == null || to.isBlank()) throw new JbpmException("<transition> without to");
		TransitionImpl t = new TransitionImpl(e.attributeValue("name"), to);
		for (Element c : e.elements()) {
			switch (c.getName()) {
				case "description" -> {
				}
				case "event-listener" -> t.listeners.add(parseHandler(c));
				default -> throw unsupported(c);
			}
		}
		return t;
	}

	private static void addListeners(Element on, Map<String, List<HandlerDef>> into) {
		String event = on.attributeValue("event");
		if (!"start".equals(event) && !"end".equals(event)) throw new JbpmException("<on event=\"" + event + "\"> is not supported (only start and end)");
		List<HandlerDef> list = into.computeIfAbsent(event, k -> new ArrayList<>());
		for (Element c : on.elements()) {
			if (!"event-listener".equals(c.getName())) throw unsupported(c);
			list.add(parseHandler(c));
		}
	}

	/** class attribute plus <field name="x"><string value="..."/></field> (or the string's text). */
	private static HandlerDef parseHandler(Element e) {
		String cls = e.attributeValue("class");
		if (cls == null || cls.isBlank()) throw new JbpmException("<" + e.getName() + "> without class");
		HandlerDef h = new HandlerDef(cls.trim());
		for (Element f : e.elements()) {
			if (!"field".equals(f.getName())) throw unsupported(f);
			String name = f.attributeValue("name");
			List<Element> vals = f.elements();
			// Each field takes exactly one <string> value here. jBPM 4's field injection also
			// accepts other value elements, such as <int> or <object>, which this parser refuses.
			if (name == null || vals.size() != 1 || !"string".equals(vals.get(0).getName())) {
				throw new JbpmException("<field> of " + cls + " needs a name and one <string> value");
			}
			Element s = vals.get(0);
			h.fields.put(name, s.attributeValue("value") != null ? s.attributeValue("value") : s.getText());
		}
		return h;
	}

	private static JbpmException unsupported(Element e) {
		return new JbpmException("jPDL element <" + e.getName() + "> is not supported here (in <" + (e.getParent() == null ? "" : e.getParent().getName()) + ">)");
	}
}
