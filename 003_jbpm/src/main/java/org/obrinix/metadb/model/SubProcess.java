/*
 * Records that a step of one process calls another process, as a serializable bean with the
 * calling process, the called process and the step.
 */
package org.obrinix.metadb.model;

/**
 * A step of a process that calls another process.
 */
public class SubProcess implements java.io.Serializable {

	private static final long serialVersionUID = 710062008729162155L;

	private Long idSubProcess;
	/**
	 * Both process fields have the same type; nothing here keeps them distinct or checks that the
	 * step belongs to processByIdProcess.
	 */
	private Process processByIdProcess;
	private Process processByIdSubprocess;
	private Step stepByIdStep;

	public SubProcess() {
	}

	public Long getIdSubProcess() {
		return idSubProcess;
	}

	public void setIdSubProcess(Long idSubProcess) {
		this.idSubProcess = idSubProcess;
	}

	public Process getProcessByIdProcess() {
		return processByIdProcess;
	}

	public void setProcessByIdProcess(Process processByIdProcess) {
		this.processByIdProcess = processByIdProcess;
	}

	public Process getProcessByIdSubprocess() {
		return processByIdSubprocess;
	}

	public void setProcessByIdSubprocess(Process processByIdSubprocess) {
		this.processByIdSubprocess = processByIdSubprocess;
	}

	public Step getStepByIdStep() {
		return stepByIdStep;
	}

	public void setStepByIdStep(Step stepByIdStep) {
		this.stepByIdStep = stepByIdStep;
	}

}
