package fr.unice.bioinfo.allonto.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

/**
 * One Hibernate session per thread, over the mapping named in hibernate.cfg.xml. Default sessions
 * take their connection from the data source of a PersistentResourceFactory(DataSource) when one
 * was made, else from the settings of hibernate.properties (system properties such as
 * -Dhibernate.connection.url override them).
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory = null;
	private static final ThreadLocal session = new ThreadLocal();
	private static DataSource dataSource = null;
	/**
	 * The connection a default session took from the data source, closed with the session.
	 */
	private static final ThreadLocal dataSourceConnection = new ThreadLocal();

	static void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	private static synchronized SessionFactory getSessionFactory() throws HibernateException {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Opens a session on the configured database as the current one of this thread. A session
	 * that was current stays open for the objects it loaded.
	 */
	public static Session createDefaultSession() throws HibernateException {
		if (dataSource == null) {
			dataSourceConnection.set(null);
			Session sess = getSessionFactory().openSession();
			session.set(sess);
			return sess;
		}
		try {
			Connection connection = dataSource.getConnection();
			Session sess = createSession(connection);
			dataSourceConnection.set(connection);
			return sess;
		} catch (SQLException e) {
			throw new HibernateException(e);
		}
	}

	/**
	 * Same as createDefaultSession, on the given connection.
	 */
	public static Session createSession(Connection connection) throws HibernateException {
		dataSourceConnection.set(null);
		Session sess = getSessionFactory().openSession(connection);
		session.set(sess);
		return sess;
	}

	/**
	 * The session of this thread; a default one is opened when none is.
	 */
	public static Session currentSession() throws HibernateException {
		Session sess = (Session) session.get();
		return sess == null ? createDefaultSession() : sess;
	}

	/**
	 * Flushes the session, commits what it and the raw SQL on its connection wrote, and closes it.
	 */
	public static void closeSession() throws HibernateException {
		Session sess = (Session) session.get();
		session.set(null);
		if (sess == null || !sess.isOpen()) {
			return;
		}
		try {
			sess.flush();
			Connection connection = sess.connection();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new HibernateException(e);
		} finally {
			sess.close();
			Connection connection = (Connection) dataSourceConnection.get();
			dataSourceConnection.set(null);
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new HibernateException(e);
				}
			}
		}
	}
}
