/*
 * Holds one code/value pair as a serializable bean, either owned by a Process or attached to steps
 * through PropertyStep.
 */
package org.obrinix.metadb.model;

/**
 * A code/value property; its process is set only for process-level properties.
 */
public class Property implements java.io.Serializable {

	private static final long serialVersionUID = -1833072895372716183L;

	private Long idProperty;
	/**
	 * Code and value are stored as given; nothing here rejects null or a duplicate code.
	 */
	private String code;
	private String value;
	private Process process;

	public Property() {
	}

	public Long getIdProperty() {
		return idProperty;
	}

	public void setIdProperty(Long idProperty) {
		this.idProperty = idProperty;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

}
