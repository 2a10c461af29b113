package org.obrinix.workflow.api.jbpm;

import org.hibernate.Session;

/**
 * The metadata session of the ProcessEngine command running on this thread, so that code called
 * from jBPM during the command (the monitor) works in the same session.
 */
public class ObrinixSessionAccessor {

	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

	/**
	 * The session of the running command, or null outside a command.
	 */
	public static Session getSession() {
		return SESSION.get();
	}

	static void setSession(Session session) {
		SESSION.set(session);
	}

}
