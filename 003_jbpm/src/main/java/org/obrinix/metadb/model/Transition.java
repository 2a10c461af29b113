/*
 * Holds one edge of a process definition between a source step and a target step, as a
 * serializable bean.
 */
package org.obrinix.metadb.model;

/**
 * A transition of a process definition, from a source step to a target step.
 */
public class Transition implements java.io.Serializable {

	private static final long serialVersionUID = 2473632772303526625L;

	private Long idTransition;
	/**
	 * Step keeps only the source side, in transitionsForIdStepSource; setting either step here
	 * does not update that set.
	 */
	private Step stepByIdStepSource;
	private Step stepByIdStepTarget;

	public Transition() {
	}

	public Long getIdTransition() {
		return idTransition;
	}

	public void setIdTransition(Long idTransition) {
		this.idTransition = idTransition;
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

}
