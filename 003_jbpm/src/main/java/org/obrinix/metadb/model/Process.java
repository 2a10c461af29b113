/*
 * Persisted process definition: id, name, optional namespace, a version string and a technology
 * id, plus sets of its steps, diagrams and sub-process links. AuditDBUtils queries these fields,
 * choosing the latest definition per name by parsing processVersion as a number, and matching
 * steps by namespace, where null matches processes without one.
 */
package org.obrinix.metadb.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A process definition known to the metadata database (technology 6 is jBPM).
 */
public class Process implements java.io.Serializable {

	private static final long serialVersionUID = -169267217846798829L;

	private Long idProcess;
	private String name;
	private String namespace;
	/**
	 * Held as a string but compared as a long by AuditDBUtils, so for the latest-version lookups
	 * it must be a whole number; there " 10" ranks above "9".
	 */
	private String processVersion;
	private Long idTechnology;
	/**
	 * The collections start as empty sets rather than null, so a new Process can be iterated or
	 * added to before any setter runs.
	 */
	private Set<Step> steps = new HashSet<Step>(0);
	private Set<ProcessDiagram> processDiagrams = new HashSet<ProcessDiagram>(0);
	private Set<SubProcess> subProcessesForIdProcess = new HashSet<SubProcess>(0);

	public Process() {
	}

	public Long getIdProcess() {
		return idProcess;
	}

	public void setIdProcess(Long idProcess) {
		this.idProcess = idProcess;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getProcessVersion() {
		return processVersion;
	}

	public void setProcessVersion(String processVersion) {
		this.processVersion = processVersion;
	}

	public Long getIdTechnology() {
		return idTechnology;
	}

	public void setIdTechnology(Long idTechnology) {
		this.idTechnology = idTechnology;
	}

	public Set<Step> getSteps() {
		return steps;
	}

	public void setSteps(Set<Step> steps) {
		this.steps = steps;
	}

	public Set<ProcessDiagram> getProcessDiagrams() {
		return processDiagrams;
	}

	public void setProcessDiagrams(Set<ProcessDiagram> processDiagrams) {
		this.processDiagrams = processDiagrams;
	}

	public Set<SubProcess> getSubProcessesForIdProcess() {
		return subProcessesForIdProcess;
	}

	public void setSubProcessesForIdProcess(Set<SubProcess> subProcessesForIdProcess) {
		this.subProcessesForIdProcess = subProcessesForIdProcess;
	}

}
