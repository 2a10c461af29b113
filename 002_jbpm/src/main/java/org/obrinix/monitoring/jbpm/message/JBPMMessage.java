/*
 * Wraps a jBPM ProcessLog so that it can be handed around as a MessageIFace. The constructor keeps
 * the log and a logger, and writes one debug line naming the log and its runtime class. Every
 * interface method returns a fixed null or false, whatever the wrapped log holds; only
 * getProcessLog exposes it.
 */
package org.obrinix.monitoring.jbpm.message;

import java.util.Date;

import javax.xml.namespace.QName;

import org.jbpm.logging.log.ProcessLog;
import org.slf4j.Logger;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.core.MonitorIService;
import org.obrinix.monitoring.message.MessageIFace;

public class JBPMMessage implements MessageIFace {

    private ProcessLog    processLog;
    private Logger        log;

    /**
     * Both arguments must be non-null, because the debug line calls methods on the logger and on
     * processLog.getClass().
     */
    public JBPMMessage(ProcessLog processLog, Logger log) {
        this.processLog = processLog;
        this.log = log;
        log.debug(processLog + " - Class name: " + processLog.getClass().getName());
    }

    /**
     * Gives back the same instance passed to the constructor.
     */
    public ProcessLog getProcessLog() {
        return processLog;
    }

    /**
     * Fixed at false, whatever the wrapped log contains.
     */
    @Override
    public boolean existsMessageToTrace() {
        return false;
    }

    @Override
    public String getCommunicationPattern() {
        return null;
    }

    @Override
    public String getCorrelationID() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Object getRawMessage() {
        return null;
    }

    @Override
    public String getSerializedMessage() {
        return null;
    }

    @Override
    public QName getSourceStepQName() {
        return null;
    }

    @Override
    public MonitorIService.TransitionManagementState getStartState() {
        return null;
    }

    @Override
    public QName getTargetStepQName() {
        return null;
    }

    @Override
    public Date getTransitionCurrentStepDate() {
        return null;
    }

    @Override
    public Date getTransitionStartDate() {
        return null;
    }

    @Override
    public String getXMLMessage() throws Exception {
        return null;
    }

    @Override
    public boolean isFirstMessageForTransition() {
        return false;
    }

    /**
     * The transitionInstance argument is ignored, and the result is null for any input.
     */
    @Override
    public MonitorIService.TransitionManagementState nextState(TransitionInstance transitionInstance) {
        return null;
    }

}
