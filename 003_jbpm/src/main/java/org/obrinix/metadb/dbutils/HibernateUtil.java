package org.obrinix.metadb.dbutils;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The session factory of the Obrinix metadata database, built once from /metadb.cfg.xml.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;

	/**
	 * The metadata session factory. It is built on the first call; a failed build throws, and the
	 * next call tries again.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure("/metadb.cfg.xml").buildSessionFactory();
		}
		return sessionFactory;
	}

}
