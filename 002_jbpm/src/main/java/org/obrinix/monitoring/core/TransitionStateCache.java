package org.obrinix.monitoring.core;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.TransitionState;

/**
 * The TransitionState reference rows (21 open, 22 closed, 23 fault), read once from the metadata
 * database in a session of their own and kept for the life of the class. The cached objects are
 * detached, which is enough for the monitors: they only set them as a transition's state.
 */
public class TransitionStateCache {

	private static Map<Integer, TransitionState> states;

	/**
	 * The reference row with this id; the rows are loaded on the first call.
	 */
	public static synchronized TransitionState getTransitionState(int idState) {
		if (states == null) {
			states = new HashMap<Integer, TransitionState>();
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				for (Object row : session.createQuery("from TransitionState").list()) {
					states.put(((TransitionState) row).getIdState(), (TransitionState) row);
				}
			}
			finally {
				session.close();
			}
		}
		return states.get(idState);
	}

}
