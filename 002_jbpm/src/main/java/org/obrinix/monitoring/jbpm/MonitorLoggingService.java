package org.obrinix.monitoring.jbpm;

import org.jbpm.logging.LoggingService;
import org.jbpm.logging.log.ProcessLog;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jBPM logging service of one JbpmContext. When a process instance is saved, jBPM's
 * SaveLogsOperation hands it every log of the instance, including those of earlier saves; each log
 * not yet traced is wrapped in a {@link JBPMMessage} and traced by a {@link MonitorServiceJBPM}.
 * The logs are not written to jBPM's own log tables.
 */
public class MonitorLoggingService implements LoggingService {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(MonitorLoggingService.class);

	private final MonitorLoggingServiceFactory factory;
	private transient MonitorServiceJBPM monitor;

	public MonitorLoggingService(MonitorLoggingServiceFactory factory) {
		this.factory = factory;
	}

	public void log(ProcessLog processLog) {
		if (!factory.markTraced(processLog)) {
			return;
		}
		if (monitor == null) {
			monitor = new MonitorServiceJBPM();
		}
		monitor.traceMessage(new JBPMMessage(processLog, logger));
	}

	public void close() {
	}

}
