package org.eclipse.ebpm.workflow.api;

/**
 * A named value: a process property or a process instance variable.
 */
public class Variable implements java.io.Serializable {

	private static final long serialVersionUID = -1873386061927770372L;

	private String name;
	private Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

}
