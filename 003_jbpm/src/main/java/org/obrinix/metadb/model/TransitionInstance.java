/*
 * Records one transition a process instance took, as a serializable bean: the source and target
 * steps, a TransitionState, a message id, start and end dates, an execution time, an external
 * process instance id and attachment data. ProcessInfo reads these rows in id order to build the
 * state of each step of a running instance.
 */
package org.obrinix.metadb.model;

import java.util.Date;

/**
 * One transition taken by a process instance, with its state, times and attachments.
 */
public class TransitionInstance implements java.io.Serializable {

	private static final long serialVersionUID = 8521753620642718261L;

	private Long idTransitionInstance;
	private ProcessInstance processInstance;
	/**
	 * The steps are stored directly, not as a Transition row, so an instance can be recorded
	 * without a matching definition edge.
	 */
	private Step stepByIdStepSource;
	private Step stepByIdStepTarget;
	/**
	 * ProcessInfo maps the target step's short name to this state's id, skipping rows whose target
	 * or state is null; with two rows into one step, the later one read wins.
	 */
	private TransitionState transitionState;
	private String idMessage;
	/**
	 * Start, end and execution time are set separately; nothing here derives the time from the two
	 * dates.
	 */
	private Date transitionStart;
	private Date transitionEnd;
	private Long transitionExecutionTime;
	private Long idExtProcessInstance;
	private String attachmentId;
	/**
	 * Starts at 0 rather than null, so a reader gets a number before it is set; the setter still
	 * accepts null.
	 */
	private Integer attachmentIn = Integer.valueOf(0);

	public TransitionInstance() {
	}

	public Long getIdTransitionInstance() {
		return idTransitionInstance;
	}

	public void setIdTransitionInstance(Long idTransitionInstance) {
		this.idTransitionInstance = idTransitionInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public Step getStepByIdStepSource() {
		return stepByIdStepSource;
	}

	public void setStepByIdStepSource(Step stepByIdStepSource) {
		this.stepByIdStepSource = stepByIdStepSource;
	}

	public Step getStepByIdStepTarget() {
		return stepByIdStepTarget;
	}

	public void setStepByIdStepTarget(Step stepByIdStepTarget) {
		this.stepByIdStepTarget = stepByIdStepTarget;
	}

	public TransitionState getTransitionState() {
		return transitionState;
	}

	public void setTransitionState(TransitionState transitionState) {
		this.transitionState = transitionState;
	}

	public String getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}

	public Date getTransitionStart() {
		return transitionStart;
	}

	public void setTransitionStart(Date transitionStart) {
		this.transitionStart = transitionStart;
	}

	public Date getTransitionEnd() {
		return transitionEnd;
	}

	public void setTransitionEnd(Date transitionEnd) {
		this.transitionEnd = transitionEnd;
	}

	public Long getTransitionExecutionTime() {
		return transitionExecutionTime;
	}

	public void setTransitionExecutionTime(Long transitionExecutionTime) {
		this.transitionExecutionTime = transitionExecutionTime;
	}

	public Long getIdExtProcessInstance() {
		return idExtProcessInstance;
	}

	public void setIdExtProcessInstance(Long idExtProcessInstance) {
		this.idExtProcessInstance = idExtProcessInstance;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public Integer getAttachmentIn() {
		return attachmentIn;
	}

	public void setAttachmentIn(Integer attachmentIn) {
		this.attachmentIn = attachmentIn;
	}

}
