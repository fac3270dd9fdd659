/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * a repository over a JDBC URL. Saved objects are kept in memory by class and key (no
 * object-relational mapping); every call runs in a transaction on a real connection, which the
 * listeners' hooks use.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.intercept.RepositoryInterceptorAdaptor;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCRepository implements ObjectRepository {
	private final String url;
	private final List<RepositoryInterceptorAdaptor> listeners = new ArrayList<RepositoryInterceptorAdaptor>();
	private final Map<String, PersistentObject> saved = new HashMap<String, PersistentObject>();
	private int lastKey = 0;

	/**
	 * Opens the repository and makes it the one that Repo hands on to.
	 */
	public JDBCRepository(String url) {
		this.url = url;
		Repo.use(this);
	}

	public Connection createSQLConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(url);
		conn.setAutoCommit(false);
		return conn;
	}

	public void addListener(RepositoryInterceptorAdaptor listener) throws Throwable {
		listener.init(this);
		listeners.add(listener);
	}

	public synchronized Object update(Object toUpdate) {
		PersistentObject given = toUpdate instanceof PersistentObject ? (PersistentObject) toUpdate
				: (PersistentObject) new PersistentObjectBuilder(toUpdate).build();
		boolean wasAdd = given.getKey() == null;
		try {
			return inTransaction(tx -> {
				PersistentObject obj = given;
				for (RepositoryInterceptorAdaptor listener : listeners)
					obj = listener.beforeUpdate(obj, tx);
				if (wasAdd)
					obj.setKey(++lastKey);
				saved.put(idOf(obj.getResolvedClass(), obj.getKey()), obj);
				for (RepositoryInterceptorAdaptor listener : listeners)
					obj = listener.afterUpdate(obj, wasAdd, tx);
				return obj;
			});
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Error updating: " + toUpdate, e);
		}
	}

	public synchronized void remove(Object toRemove) {
		if (!(toRemove instanceof PersistentObject))
			return;
		PersistentObject given = (PersistentObject) toRemove;
		try {
			inTransaction(tx -> {
				PersistentObject obj = given;
				saved.remove(idOf(obj.getResolvedClass(), obj.getKey()));
				for (RepositoryInterceptorAdaptor listener : listeners)
					obj = listener.afterRemove(obj, tx);
				return obj;
			});
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Error removing: " + toRemove, e);
		}
	}

	/**
	 * Gives the saved object of the class with the key, as the listeners' afterFetch hooks
	 * leave it, or null.
	 */
	public synchronized Object fetch(Class<?> ofClass, Object key) {
		PersistentObject given = saved.get(idOf(ofClass, key));
		if (given == null)
			return null;
		try {
			return inTransaction(tx -> {
				PersistentObject obj = given;
				for (RepositoryInterceptorAdaptor listener : listeners)
					obj = listener.afterFetch(obj, tx);
				return obj;
			});
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Error fetching: " + ofClass.getName() + " " + key, e);
		}
	}

	private interface Hooks {
		PersistentObject run(JDBCTransaction tx) throws SQLException;
	}

	/**
	 * Runs the hooks in one transaction: committed when they pass, rolled back when one refuses,
	 * so that nothing a hook wrote stays locked.
	 */
	private PersistentObject inTransaction(Hooks hooks) throws SQLException {
		try (Connection conn = createSQLConnection()) {
			try {
				PersistentObject obj = hooks.run(new JDBCTransaction(conn));
				conn.commit();
				return obj;
			} catch (RuntimeException e) {
				conn.rollback();
				throw e;
			}
		}
	}

	private static String idOf(Class<?> ofClass, Object key) {
		return ofClass.getName() + ":" + key;
	}
}
