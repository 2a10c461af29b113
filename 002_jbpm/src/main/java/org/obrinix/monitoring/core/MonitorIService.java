package org.obrinix.monitoring.core;

import org.obrinix.monitoring.message.MessageIFace;

/**
 * A monitor: it records in the metadata database what a monitoring message tells about a running
 * process instance.
 */
public interface MonitorIService {

	/**
	 * The states a traced transition goes through, as the TransitionState reference rows name
	 * them: open (21), closed (22) and fault (23).
	 */
	enum TransitionManagementState {
		OPEN, CLOSED, FAULT
	}

	void traceMessage(MessageIFace message);

}
