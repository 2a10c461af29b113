/*
 * Serializable bean for one run of a human task: its own id and the task definition id, the
 * process instance and process name it belongs to, a status code, the assignee, and its create,
 * start, end and due dates. Setters store values unchanged; nothing here keeps the status and the
 * dates consistent with each other.
 */
package org.eclipse.ebpm.workflow.api;

import java.util.Date;

/**
 * A human task instance; status is 1 when created, 4 when started, 0 for a task not yet created.
 */
public class TaskInstance implements java.io.Serializable {

	private static final long serialVersionUID = 8153350960129307284L;

	private long taskInstanceId;
	private long taskId;
	private String taskName;
	private long processInstanceId;
	private String processName;
	/**
	 * Primitive int, so a newly built instance reads 0 until set, which the class comment gives as
	 * the not-yet-created status.
	 */
	private int status;
	private String assignedTo;
	/**
	 * The Date fields are kept by reference, so a caller changing a Date after setting it also
	 * changes this instance.
	 */
	private Date createDate;
	private Date startDate;
	private Date endDate;
	private Date dueDate;

	public long getTaskInstanceId() {
		return taskInstanceId;
	}

	public void setTaskInstanceId(long taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}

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

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

}
