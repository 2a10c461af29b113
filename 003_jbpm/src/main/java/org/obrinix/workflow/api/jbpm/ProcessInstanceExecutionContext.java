package org.obrinix.workflow.api.jbpm;

/**
 * The jBPM process instance behind a metadata process instance, read from the correlation id that
 * ProcessEngine.createObrinixCorrelationId gave it.
 */
public class ProcessInstanceExecutionContext {

	private long jbpmProcessInstanceId;

	public ProcessInstanceExecutionContext(String correlationId) {
		jbpmProcessInstanceId = Long.parseLong(correlationId.substring(ProcessEngine.JBPM_PREFIX.length()));
	}

	public long getJbpmProcessInstanceId() {
		return jbpmProcessInstanceId;
	}

}
