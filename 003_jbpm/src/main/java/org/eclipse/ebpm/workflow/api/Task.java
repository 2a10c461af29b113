/*
 * Serializable bean describing a human task: its ids and name, free-form string attributes, the
 * roles allowed on it, the owning process, and the form title, type and schema used for its form.
 * Accessors store and return references as given, so the attribute map and role list stay shared
 * with whoever set them and are never copied here.
 */
package org.eclipse.ebpm.workflow.api;

import java.util.List;
import java.util.Map;

import org.eclipse.ebpm.metadata.SchemaDefinition;

/**
 * A human task of a process definition, with its form when the task has one.
 */
public class Task implements java.io.Serializable {

	private static final long serialVersionUID = -6519744407512839201L;

	private long taskId;
	private long internalId;
	private String taskName;
	private Map<String,String> taskAttributes;
	private List<String> enabledRoles;
	private String processName;
	private long processId;
	private String formTitle;
	/**
	 * Boxed Integer, so it stays null when no form type was set, while the primitive ids default
	 * to 0.
	 */
	private Integer formType;
	/**
	 * Serializing a Task also serializes this field, so it must hold a serializable value or be
	 * null.
	 */
	private SchemaDefinition schemaDefinition;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getInternalId() {
		return internalId;
	}

	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Map<String,String> getTaskAttributes() {
		return taskAttributes;
	}

	public void setTaskAttributes(Map<String,String> taskAttributes) {
		this.taskAttributes = taskAttributes;
	}

	public List<String> getEnabledRoles() {
		return enabledRoles;
	}

	public void setEnabledRoles(List<String> enabledRoles) {
		this.enabledRoles = enabledRoles;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getFormTitle() {
		return formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public Integer getFormType() {
		return formType;
	}

	public void setFormType(Integer formType) {
		this.formType = formType;
	}

	public SchemaDefinition getSchemaDefinition() {
		return schemaDefinition;
	}

	public void setSchemaDefinition(SchemaDefinition schemaDefinition) {
		this.schemaDefinition = schemaDefinition;
	}

}
