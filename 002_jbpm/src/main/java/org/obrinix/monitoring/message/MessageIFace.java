package org.obrinix.monitoring.message;

import java.util.Date;

import javax.xml.namespace.QName;

import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.core.MonitorIService;

/**
 * A message handed to a monitor: what it says about a transition between two steps of a process
 * instance.
 */
public interface MessageIFace {

	boolean existsMessageToTrace();

	String getCommunicationPattern();

	String getCorrelationID();

	String getId();

	Object getRawMessage();

	String getSerializedMessage();

	QName getSourceStepQName();

	MonitorIService.TransitionManagementState getStartState();

	QName getTargetStepQName();

	Date getTransitionCurrentStepDate();

	Date getTransitionStartDate();

	String getXMLMessage() throws Exception;

	boolean isFirstMessageForTransition();

	MonitorIService.TransitionManagementState nextState(TransitionInstance transitionInstance);

}
