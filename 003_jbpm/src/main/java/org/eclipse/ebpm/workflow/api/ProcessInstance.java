/*
 * Serializable bean carrying a process instance's id, name, start and end dates, state and the
 * Process definition it belongs to; the accessors only store and return fields, with no checks,
 * and the Dates are kept by reference.
 */
package org.eclipse.ebpm.workflow.api;

import java.util.Date;

/**
 * A process instance as the metadata database records it.
 */
public class ProcessInstance implements java.io.Serializable {

	private static final long serialVersionUID = 3526806114370113407L;

	private long processInstanceId;
	private String name;
	private Date start;
	private Date end;
	/**
	 * Boxed, so a state can be absent (null), unlike the primitive id, which defaults to 0.
	 */
	private Integer state;
	private Process process;

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

}
