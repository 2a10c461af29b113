/*
 * Holds one node of a process definition as a serializable bean: its name, owning Process, the
 * PropertySteps that attach properties, the transitions leaving it, and an optional documentation
 * file held as bytes with its mime type and file name. The name is what ProcessEngine uses to find
 * a step for a jBPM task.
 */
package org.obrinix.metadb.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A step (node) of a process definition, with its optional documentation file.
 */
public class Step implements java.io.Serializable {

	private static final long serialVersionUID = 5536718599043531774L;

	private Long idStep;
	/**
	 * ProcessEngine builds this as process name, version and node name joined by "/", e.g.
	 * "Order/2/Approve"; getShortTaskName returns "Approve" from it, and task instances are
	 * matched to steps by the full name.
	 */
	private String name;
	private Process process;
	private Set<PropertyStep> propertySteps = new HashSet<PropertyStep>(0);
	/**
	 * Only the leaving side is held here; setting a Transition's source step does not add it to
	 * this set.
	 */
	private Set<Transition> transitionsForIdStepSource = new HashSet<Transition>(0);
	/**
	 * The byte array is held by reference, and the mime type and file name are set separately, so
	 * all three are independent and may be null.
	 */
	private byte[] documentation;
	private String documentationMimeType;
	private String documentationFileName;

	public Step() {
	}

	public Long getIdStep() {
		return idStep;
	}

	public void setIdStep(Long idStep) {
		this.idStep = idStep;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Set<PropertyStep> getPropertySteps() {
		return propertySteps;
	}

	public void setPropertySteps(Set<PropertyStep> propertySteps) {
		this.propertySteps = propertySteps;
	}

	public Set<Transition> getTransitionsForIdStepSource() {
		return transitionsForIdStepSource;
	}

	public void setTransitionsForIdStepSource(Set<Transition> transitionsForIdStepSource) {
		this.transitionsForIdStepSource = transitionsForIdStepSource;
	}

	public byte[] getDocumentation() {
		return documentation;
	}

	public void setDocumentation(byte[] documentation) {
		this.documentation = documentation;
	}

	public String getDocumentationMimeType() {
		return documentationMimeType;
	}

	public void setDocumentationMimeType(String documentationMimeType) {
		this.documentationMimeType = documentationMimeType;
	}

	public String getDocumentationFileName() {
		return documentationFileName;
	}

	public void setDocumentationFileName(String documentationFileName) {
		this.documentationFileName = documentationFileName;
	}

}
