/*
 * Joins one Property to one Step as a serializable bean, so a property can be attached to steps
 * through separate rows.
 */
package org.obrinix.metadb.model;

/**
 * Links a property to the step it belongs to.
 */
public class PropertyStep implements java.io.Serializable {

	private static final long serialVersionUID = 9120810659220620729L;

	private Long idPropertyStep;
	/**
	 * Neither reference is checked; a row with a null step or property is accepted here.
	 */
	private Step step;
	private Property property;

	public PropertyStep() {
	}

	public Long getIdPropertyStep() {
		return idPropertyStep;
	}

	public void setIdPropertyStep(Long idPropertyStep) {
		this.idPropertyStep = idPropertyStep;
	}

	public Step getStep() {
		return step;
	}

	public void setStep(Step step) {
		this.step = step;
	}

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

}
