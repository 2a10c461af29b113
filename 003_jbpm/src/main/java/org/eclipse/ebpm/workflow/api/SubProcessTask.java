/*
 * Serializable bean pairing a calling task's id and name with the id and name of the process it
 * invokes; its accessors only store and return fields.
 */
package org.eclipse.ebpm.workflow.api;

/**
 * A step of a process that calls another process.
 */
public class SubProcessTask implements java.io.Serializable {

	private static final long serialVersionUID = 2270914180553328719L;

	private long taskId;
	private String taskName;
	/**
	 * A primitive long, so an unset subprocess id reads as 0, not null.
	 */
	private long subProcessId;
	private String subProcessName;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public long getSubProcessId() {
		return subProcessId;
	}

	public void setSubProcessId(long subProcessId) {
		this.subProcessId = subProcessId;
	}

	public String getSubProcessName() {
		return subProcessName;
	}

	public void setSubProcessName(String subProcessName) {
		this.subProcessName = subProcessName;
	}

}
