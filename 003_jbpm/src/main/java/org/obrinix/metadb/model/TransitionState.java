/*
 * Holds one state code and its description as a serializable bean, referenced by
 * TransitionInstance.
 */
package org.obrinix.metadb.model;

/**
 * A reference state of a transition instance: 21 open, 22 closed, 23 fault.
 */
public class TransitionState implements java.io.Serializable {

	private static final long serialVersionUID = -7375970625001870486L;

	/**
	 * ProcessInfo copies this code, not the description, into its step-state map.
	 */
	private Integer idState;
	private String description;

	public TransitionState() {
	}

	public Integer getIdState() {
		return idState;
	}

	public void setIdState(Integer idState) {
		this.idState = idState;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
