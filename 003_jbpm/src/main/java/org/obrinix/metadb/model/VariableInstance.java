/*
 * Records the value of a named variable of a process instance, with the transition instance it was
 * recorded at, as a serializable bean. Values are kept as strings, so typed variables are
 * converted by whoever writes or reads them.
 */
package org.obrinix.metadb.model;

/**
 * The last recorded value of a process instance variable.
 */
public class VariableInstance implements java.io.Serializable {

	private static final long serialVersionUID = -3540959519205876427L;

	private Long idVariableInstance;
	private ProcessInstance processInstance;
	private TransitionInstance transitionInstance;
	private String name;
	/**
	 * Kept as a String, so a caller storing a number or date converts it first and parses it back
	 * on reading.
	 */
	private String value;

	public VariableInstance() {
	}

	/**
	 * Sets all but the id, which stays null until setIdVariableInstance; nothing here rejects a
	 * null argument or a repeated name.
	 */
	public VariableInstance(ProcessInstance processInstance, TransitionInstance transitionInstance, String name, String value) {
		this.processInstance = processInstance;
		this.transitionInstance = transitionInstance;
		this.name = name;
		this.value = value;
	}

	public Long getIdVariableInstance() {
		return idVariableInstance;
	}

	public void setIdVariableInstance(Long idVariableInstance) {
		this.idVariableInstance = idVariableInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public TransitionInstance getTransitionInstance() {
		return transitionInstance;
	}

	public void setTransitionInstance(TransitionInstance transitionInstance) {
		this.transitionInstance = transitionInstance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
