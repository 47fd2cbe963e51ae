// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.model.ExecutionImpl): only the members ss calls, plus
// the interpreter; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jbpm.api.JbpmException;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.api.listener.EventListener;
import org.jbpm.api.listener.EventListenerExecution;
import org.jbpm.api.task.AssignmentHandler;
import org.jbpm.pvm.internal.hibernate.DbSessionImpl;
import org.jbpm.pvm.internal.task.TaskImpl;

/**
 * An execution: the process instance (root) or a concurrent child made by foreach (or by EndTaskCmd). It holds
 * its own variables; the process instance also holds the open tasks. Runs synchronously on the calling thread:
 * take() goes on until every path waits in a task or the process has ended. Loaded and saved by DbSessionImpl.
 */
public class ExecutionImpl implements EventListenerExecution, ProcessInstance {
	public static final String ACTIVE_ROOT = "active-root";
	public static final String ACTIVE_CONCURRENT = "active-concurrent";
	public static final String INACTIVE_CONCURRENT_ROOT = "inactive-concurrent-root";
	public static final String INACTIVE_JOIN = "inactive-join";
	public static final String ENDED = "ended";

	private static final Pattern EXPR = Pattern.compile("[#$]\\{\\s*([^}\\s]+)\\s*\\}");

	private final DbSessionImpl session;
	private final long dbid;
	private final String id;
	private final String name;
	private final ExecutionImpl parent;
	private final ProcessDefinitionImpl processDefinition;
	private ActivityImpl activity;
	private String state;
	private final Map<String, Object> variables = new LinkedHashMap<>();
	private final List<ExecutionImpl> executions = new ArrayList<>();
	/** open tasks of the whole instance (process instance only) */
	private final List<TaskImpl> tasks = new ArrayList<>();
	/** process instance only: changed since loaded, so DbSessionImpl saves it */
	private boolean dirty;

	private ExecutionImpl(DbSessionImpl session, long dbid, String id, String name, ExecutionImpl parent, ProcessDefinitionImpl pd,
			ActivityImpl activity, String state) {
		this.session = session;
		this.dbid = dbid;
		this.id = id;
		this.name = name;
		this.parent = parent;
		this.processDefinition = pd;
		this.activity = activity;
		this.state = state;
		if (parent != null) parent.executions.add(this);
	}

	/** Engine-internal: rebuilds an execution read from the database (or just inserted there). */
	public static ExecutionImpl restore(DbSessionImpl session, long dbid, String id, String name, ExecutionImpl parent,
			ProcessDefinitionImpl pd, String activityName, String state) {
		ActivityImpl a = activityName == null ? null : pd.activities.get(activityName);
		if (activityName != null && a == null) throw new JbpmException("execution " + id + " is in unknown activity '" + activityName + "'");
		return new ExecutionImpl(session, dbid, id, name, parent, pd, a, state);
	}

	// ---------------------------------------------------------------- ids, tree, state

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ActivityImpl getActivity() {
		return activity;
	}

	public void setActivity(ActivityImpl activity) {
		this.activity = activity;
		markDirty();
	}

	@Override
	public ExecutionImpl getParent() {
		return parent;
	}

	@Override
	public ExecutionImpl getProcessInstance() {
		ExecutionImpl e = this;
		while (e.parent != null) e = e.parent;
		return e;
	}

	public ProcessDefinitionImpl getProcessDefinition() {
		return processDefinition;
	}

	/** The concurrent children. */
	public Collection<ExecutionImpl> getExecutions() {
		return Collections.unmodifiableList(executions);
	}

	/** A new concurrent child (state active-concurrent, no activity); its id is "<this id>.<n>". */
	public ExecutionImpl createExecution(String name) {
		ExecutionImpl pi = getProcessInstance();
		long childDbid = session.insertExecution(processDefinition.getId(), pi.dbid, dbid, id);
		ExecutionImpl child = new ExecutionImpl(session, childDbid, id + "." + childDbid, name, this, processDefinition, null, ACTIVE_CONCURRENT);
		markDirty();
		return child;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
		markDirty();
	}

	// ---------------------------------------------------------------- variables

	@Override
	public Object getVariable(String key) {
		for (ExecutionImpl e = this; e != null; e = e.parent) {
			if (e.variables.containsKey(key)) return e.variables.get(key);
		}
		return null;
	}

	@Override
	public boolean hasVariable(String key) {
		for (ExecutionImpl e = this; e != null; e = e.parent) {
			if (e.variables.containsKey(key)) return true;
		}
		return false;
	}

	@Override
	public Map<String, Object> getVariables() {
		List<ExecutionImpl> chain = new ArrayList<>();
		for (ExecutionImpl e = this; e != null; e = e.parent) chain.add(0, e);
		Map<String, Object> all = new HashMap<>();
		for (ExecutionImpl e : chain) all.putAll(e.variables);
		return all;
	}

	@Override
	public void setVariable(String key, Object value) {
		for (ExecutionImpl e = this; e != null; e = e.parent) {
			if (e.variables.containsKey(key)) {
				e.variables.put(key, value);
				markDirty();
				return;
			}
		}
		getProcessInstance().variables.put(key, value);
		markDirty();
	}

	/** A variable of this execution itself. */
	public void createVariable(String key, Object value) {
		variables.put(key, value);
		markDirty();
	}

	@Override
	public boolean removeVariable(String key) {
		for (ExecutionImpl e = this; e != null; e = e.parent) {
			if (e.variables.containsKey(key)) {
				e.variables.remove(key);
				markDirty();
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- engine-internal (DbSessionImpl, TaskImpl, ProcessEngineImpl)

	public long getDbid() {
		return dbid;
	}

	public String getName() {
		return name;
	}

	/** This execution's own variables, live (for loading and saving). */
	public Map<String, Object> localVariables() {
		return variables;
	}

	/** The instance's open tasks, live (process instance only). */
	public List<TaskImpl> tasks() {
		return tasks;
	}

	public void markDirty() {
		getProcessInstance().dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isEnded() {
		return ENDED.equals(state) || ENDED.equals(getProcessInstance().state);
	}

	/** Starts a new process instance: the process start listeners, then the start activity. */
	public void start() {
		fire(processDefinition.listeners("start"));
		if (!isEnded()) enter(processDefinition.initial);
	}

	/** Ends the whole process instance with its children and open tasks, without listeners (endProcessInstance). */
	public void end() {
		ExecutionImpl pi = getProcessInstance();
		endTree(pi);
		pi.tasks.clear();
		markDirty();
	}

	/** Completes a task of this execution: leaves its activity by the transition named outcome (null: the default one). */
	public void completeTask(TaskImpl task, String outcome) {
		ExecutionImpl pi = getProcessInstance();
		if (!pi.tasks.remove(task)) throw new JbpmException("task " + task.getId() + " is not open");
		markDirty();
		TransitionImpl t;
		if (outcome == null) {
			t = activity.getDefaultOutgoingTransition();
		} else {
			t = activity.findOutgoingTransition(outcome);
			if (t == null && activity.outgoing.size() == 1) t = activity.outgoing.get(0);
		}
		if (t == null) throw new JbpmException("task '" + activity.name + "' has no transition '" + outcome + "'");
		take(t);
	}

	// ---------------------------------------------------------------- interpreter

	/** Leaves the current activity (its end listeners), runs the transition's listeners and enters the destination. */
	public void take(TransitionImpl transition) {
		if (transition == null) throw new JbpmException("no transition to take from '" + (activity == null ? null : activity.name) + "'");
		if (isEnded()) return;
		if (activity != null) fire(activity.listeners("end"));
		if (isEnded()) return;
		fire(transition.listeners);
		if (!isEnded()) enter(transition.destination);
	}

	private void enter(ActivityImpl a) {
		setActivity(a);
		fire(a.listeners("start"));
		if (isEnded()) return;
		switch (a.type) {
			case "start" -> take(a.getDefaultOutgoingTransition());
			case "decision" -> decide(a);
			case "task" -> createTask(a);
			case "foreach" -> forEach(a);
			case "join" -> join(a);
			case "end" -> endAt(a);
			default -> throw new JbpmException("unknown activity type " + a.type);
		}
	}

	/** The handler's answer names the transition; null takes the unnamed transition, else the first one. */
	private void decide(ActivityImpl a) {
		Object h = a.handler.create();
		if (!(h instanceof DecisionHandler)) throw new JbpmException(a.handler.className + " is not a DecisionHandler");
		String to = ((DecisionHandler) h).decide(this);
		if (isEnded()) return;
		TransitionImpl t;
		if (to == null) {
			t = a.findUnnamedTransition();
			if (t == null) t = a.getDefaultOutgoingTransition();
		} else {
			t = a.findOutgoingTransition(to);
		}
		if (t == null) throw new JbpmException("decision '" + a.name + "' has no transition '" + to + "'");
		take(t);
	}

	/** Creates the task (so it has its id), assigns it, and waits. */
	private void createTask(ActivityImpl a) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		TaskImpl task = new TaskImpl(session.insertTask(this, a.name, now), a.name, this, now, null, null);
		getProcessInstance().tasks.add(task);
		markDirty();
		if (a.assignee != null) task.setAssignee(a.assignee);
		if (a.handler != null) {
			Object h = a.handler.create();
			if (!(h instanceof AssignmentHandler)) throw new JbpmException(a.handler.className + " is not an AssignmentHandler");
			try {
				((AssignmentHandler) h).assign(task, this);
			} catch (Exception e) {
				throw HandlerDef.unchecked(e);
			}
		}
	}

	/** One concurrent child per element of "in", with the element as its own variable "var"; this one waits. */
	private void forEach(ActivityImpl a) {
		List<Object> items = toList(evaluate(a.foreachIn), a);
		setState(INACTIVE_CONCURRENT_ROOT);
		List<ExecutionImpl> children = new ArrayList<>();
		for (Object item : items) {
			ExecutionImpl child = createExecution(Integer.toString(executions.size()));
			child.setActivity(a);
			child.createVariable(a.foreachVar, item);
			children.add(child);
		}
		TransitionImpl t = a.getDefaultOutgoingTransition();
		for (ExecutionImpl child : children) child.take(t);
	}

	/**
	 * A concurrent child waits here (inactive-join) until multiplicity children of its parent have arrived
	 * (evaluated at each arrival; default: all children). Then all children end and the parent goes on.
	 */
	private void join(ActivityImpl a) {
		ExecutionImpl concurrentRoot = parent;
		if (concurrentRoot == null) {
			take(a.getDefaultOutgoingTransition());
			return;
		}
		setState(INACTIVE_JOIN);
		int arrived = 0;
		for (ExecutionImpl c : concurrentRoot.executions) {
			if (c.activity == a && INACTIVE_JOIN.equals(c.state)) arrived++;
		}
		int needed = a.multiplicity == null ? concurrentRoot.executions.size() : toInt(evaluate(a.multiplicity), a);
		if (arrived < needed) return;
		for (ExecutionImpl c : concurrentRoot.executions) endTree(c);
		concurrentRoot.executions.clear();
		getProcessInstance().tasks.removeIf(t -> t.getExecution().isEnded());
		concurrentRoot.state = concurrentRoot.parent == null ? ACTIVE_ROOT : ACTIVE_CONCURRENT;
		concurrentRoot.setActivity(a);
		concurrentRoot.take(a.getDefaultOutgoingTransition());
	}

	/** Reaching an end ends the whole instance: the end activity's end listeners, the process end listeners, then done. */
	private void endAt(ActivityImpl a) {
		fire(a.listeners("end"));
		if (isEnded()) return;
		fire(processDefinition.listeners("end"));
		end();
	}

	private void fire(List<HandlerDef> listeners) {
		for (HandlerDef def : listeners) {
			Object l = def.create();
			if (!(l instanceof EventListener)) throw new JbpmException(def.className + " is not an EventListener");
			try {
				((EventListener) l).notify(this);
			} catch (Exception e) {
				throw HandlerDef.unchecked(e);
			}
		}
	}

	private static void endTree(ExecutionImpl e) {
		e.state = ENDED;
		for (ExecutionImpl c : e.executions) endTree(c);
	}

	/** "#{name}" or "${name}" is the variable's value; anything else is the literal text. */
	private Object evaluate(String expr) {
		// Only a bare variable name is looked up, while jBPM 4 evaluates full EL expressions
		// (operators, properties, method calls).
		Matcher m = EXPR.matcher(expr.trim());
		if (!m.matches()) return expr;
		String var = m.group(1);
		if (!hasVariable(var)) throw new JbpmException("expression " + expr + ": no variable '" + var + "' in execution " + id);
		return getVariable(var);
	}

	private static List<Object> toList(Object v, ActivityImpl a) {
		List<Object> items;
		if (v instanceof Collection<?> c) items = new ArrayList<>(c);
		else if (v instanceof Object[] arr) items = Arrays.asList(arr);
		else if (v instanceof String s) {
			items = new ArrayList<>();
			for (String part : s.split(",")) {
				if (!part.isBlank()) items.add(part.trim());
			}
		} else throw new JbpmException("foreach '" + a.name + "': in=\"" + a.foreachIn + "\" is not a collection: " + v);
		if (items.isEmpty()) throw new JbpmException("foreach '" + a.name + "': in=\"" + a.foreachIn + "\" is empty");
		return items;
	}

	private static int toInt(Object v, ActivityImpl a) {
		if (v instanceof Number n) return n.intValue();
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new JbpmException("join '" + a.name + "': multiplicity \"" + a.multiplicity + "\" is not a number: " + v);
		}
	}
}
