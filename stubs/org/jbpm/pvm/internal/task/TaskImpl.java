// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.task.TaskImpl): only the members ss calls (EndTaskCmd,
// TaskAsg, BpmU.insSh); a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.task;

import java.sql.Timestamp;

import org.jbpm.api.task.Assignable;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.model.ExecutionImpl;

/** An open task of a <task> activity; its execution waits until it is completed. */
public class TaskImpl implements Task, Assignable {
	private final long dbid;
	private final String name;
	private final ExecutionImpl execution;
	private final Timestamp createTime;
	private String assignee;
	private String description;

	/** Engine-internal: a task whose row (dbid) already exists. */
	public TaskImpl(long dbid, String name, ExecutionImpl execution, Timestamp createTime, String assignee, String description) {
		this.dbid = dbid;
		this.name = name;
		this.execution = execution;
		this.createTime = createTime;
		this.assignee = assignee;
		this.description = description;
	}

	/** The numeric task id, as a string (EndTaskCmd parses it back with Long.parseLong). */
	public String getId() {
		return Long.toString(dbid);
	}

	@Override
	public String getExecutionId() {
		return execution.getId();
	}

	public ExecutionImpl getExecution() {
		return execution;
	}

	@Override
	public void setAssignee(String assignee) {
		this.assignee = assignee;
		execution.markDirty();
	}

	public void setDescription(String description) {
		this.description = description;
		execution.markDirty();
	}

	/** Removes the task and lets its execution leave by the default transition. */
	public void complete() {
		execution.completeTask(this, null);
	}

	/** Removes the task and lets its execution leave by the transition named outcome. */
	public void complete(String outcome) {
		execution.completeTask(this, outcome);
	}

	/** The task activity's name. */
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	// engine-internal, for saving
	public long getDbid() {
		return dbid;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public String getAssignee() {
		return assignee;
	}
}
