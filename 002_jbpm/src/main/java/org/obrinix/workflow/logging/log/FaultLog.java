package org.obrinix.workflow.logging.log;

import org.jbpm.logging.log.ProcessLog;

/**
 * A jBPM process log telling that a node faulted. Added to a token with
 * {@code token.addLog(new FaultLog(nodeName))}; the monitor then moves the open transitions into
 * that node to the fault state. It has no Hibernate mapping: jBPM's database logging service
 * cannot store it.
 */
public class FaultLog extends ProcessLog {

	private static final long serialVersionUID = 1L;

	private String nodeName;

	public FaultLog(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String toString() {
		return "fault[" + nodeName + "]";
	}

}
