package org.obrinix.monitoring.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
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
	 * The reference row with this id. The rows are loaded on the first call, and loaded again
	 * once when an id is missing.
	 * @throws IllegalArgumentException when the database has no row with this id
	 */
	public static synchronized TransitionState getTransitionState(int idState) {
		Integer key = Integer.valueOf(idState);
		if (states == null || !states.containsKey(key)) {
			states = loadStates();
		}
		TransitionState state = states.get(key);
		if (state == null) {
			throw new IllegalArgumentException("Unknown transition state " + idState + ": no such reference row in the metadata database");
		}
		return state;
	}

	private static Map<Integer, TransitionState> loadStates() {
		Map<Integer, TransitionState> loaded = new HashMap<Integer, TransitionState>();
		Session session = HibernateUtil.getSessionFactory().openSession();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			List<?> rows = session.createQuery("from TransitionState").list();
			for (Object row : rows) {
				TransitionState state = (TransitionState) row;
				loaded.put(state.getIdState(), state);
			}
			tx.commit();
		}
		catch (RuntimeException e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		}
		finally {
			session.close();
		}
		return loaded;
	}

}
