package com.gd.magic.ejb3;

import com.gd.magic.MagicFactory;

import java.io.File;
import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Stand-in for the Magic framework's entity service: Hibernate 3 configured by conf/hibernate.cfg.xml
 * of the deploy folder, mapped by every conf/*.hbm.xml there; one session a thread.
 */
public class EjbService {

	Configuration configuration;

	SessionFactory sessionFactory;

	ThreadLocal<Session> sessionLocal = new ThreadLocal<Session>();

	public EjbService() {
		File conf = MagicFactory.getDeployFile("conf/hibernate.cfg.xml");
		configuration = new Configuration().configure(conf);
		for (File f : conf.getParentFile().listFiles()) {
			if (f.getName().endsWith(".hbm.xml")) {
				configuration.addFile(f);
			}
		}
		sessionFactory = configuration.buildSessionFactory();
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public String getDialect() {
		return configuration.getProperty("hibernate.dialect");
	}

	Session session() {
		Session session = sessionLocal.get();
		if (session == null || !session.isOpen()) {
			session = sessionFactory.openSession();
			sessionLocal.set(session);
		}
		return session;
	}

	/**
	 * the host closes the thread's session after each request
	 */
	public void closeSession() {
		Session session = sessionLocal.get();
		if (session != null) {
			sessionLocal.set(null);
			session.close();
		}
	}

	public Query createQuery(String hql) {
		return session().createQuery(hql);
	}

	public Connection currentConnection() {
		return session().connection();
	}

	public void removeById(String entity, long id) {
		Session session = session();
		Transaction tx = session.beginTransaction();
		try {
			Object o = session.get(entity, id);
			if (o != null) {
				session.delete(entity, o);
			}
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		}
	}

	/**
	 * the one object of an entity (e.g. the company), null when the entity is unknown or empty
	 */
	public Object getSingleObject(String entity) {
		if (sessionFactory.getClassMetadata(entity) == null) {
			return null;
		}
		return session().createQuery("from " + entity).setMaxResults(1).uniqueResult();
	}
}
