package org.obrinix.monitoring.jbpm;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.jbpm.logging.log.ProcessLog;
import org.jbpm.svc.Service;
import org.jbpm.svc.ServiceFactory;

/**
 * The jBPM logging service factory named in this module's jbpm.cfg.xml: it opens a
 * {@link MonitorLoggingService} for each JbpmContext, so the logs of every saved process instance
 * reach the monitor. jBPM keeps one factory per configuration; it remembers which logs were
 * already traced (held weakly, compared by identity), so a log handed again by a later save, in
 * the same or another context, is not traced twice.
 */
public class MonitorLoggingServiceFactory implements ServiceFactory {

	private static final long serialVersionUID = 1L;

	private transient Set<ProcessLog> tracedLogs;

	public Service openService() {
		return new MonitorLoggingService(this);
	}

	public void close() {
	}

	/**
	 * Marks the log as traced. Returns false when it already was, so that only the first caller
	 * traces it. ProcessLog keeps Object's identity equals and hashCode.
	 */
	synchronized boolean markTraced(ProcessLog processLog) {
		if (tracedLogs == null) {
			tracedLogs = Collections.newSetFromMap(new WeakHashMap<ProcessLog, Boolean>());
		}
		return tracedLogs.add(processLog);
	}

}
