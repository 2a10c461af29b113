/*
 * Holds one run of a process definition as a serializable bean: its id, the Process it runs, the
 * correlation id that joins it to a jBPM process instance, start and end dates, an execution time,
 * a state code and a pool instance. Runs nest through a parent field and a child set, which are
 * plain fields, so a caller linking two runs sets both sides itself.
 */
package org.obrinix.metadb.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A run of a process definition, tied to the engine instance by its correlation id.
 */
public class ProcessInstance implements java.io.Serializable {

	private static final long serialVersionUID = -1451336610421400481L;

	private Long idProcessInstance;
	private Process process;
	/**
	 * ProcessEngine writes this as "JBPM-" plus the jBPM instance id, so jBPM instance 42 gives
	 * "JBPM-42"; ProcessInstanceExecutionContext drops the first five characters and parses the
	 * rest as a long, so a value whose tail is not a number fails there.
	 */
	private String idCorrelation;
	private Date startdate;
	private Date enddate;
	private Long executionTime;
	private Integer state;
	private PoolInstance poolInstance;
	private ProcessInstance parentProcessInstance;
	/**
	 * Starts as an empty set, so there is a set to add to before any is assigned; the setter
	 * replaces it, and membership uses identity because equals is not overridden.
	 */
	private Set<ProcessInstance> childProcessInstances = new HashSet<ProcessInstance>(0);

	public ProcessInstance() {
	}

	public Long getIdProcessInstance() {
		return idProcessInstance;
	}

	public void setIdProcessInstance(Long idProcessInstance) {
		this.idProcessInstance = idProcessInstance;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public String getIdCorrelation() {
		return idCorrelation;
	}

	public void setIdCorrelation(String idCorrelation) {
		this.idCorrelation = idCorrelation;
	}

	public Date getStartdate() {
		return startdate;
	}

	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}

	public Date getEnddate() {
		return enddate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

	public Long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(Long executionTime) {
		this.executionTime = executionTime;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public PoolInstance getPoolInstance() {
		return poolInstance;
	}

	public void setPoolInstance(PoolInstance poolInstance) {
		this.poolInstance = poolInstance;
	}

	public ProcessInstance getParentProcessInstance() {
		return parentProcessInstance;
	}

	public void setParentProcessInstance(ProcessInstance parentProcessInstance) {
		this.parentProcessInstance = parentProcessInstance;
	}

	public Set<ProcessInstance> getChildProcessInstances() {
		return childProcessInstances;
	}

	public void setChildProcessInstances(Set<ProcessInstance> childProcessInstances) {
		this.childProcessInstances = childProcessInstances;
	}

}
