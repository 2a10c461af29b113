package org.obrinix.monitoring.core;

import org.slf4j.Logger;

/**
 * Base of the monitors: holds the logger that each subclass sets in its constructor.
 */
public abstract class MonitorServiceBase implements MonitorIService {

	protected Logger log;

}
