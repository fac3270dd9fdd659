/*
 * Repository hook that persists and restores augments for JDBC-backed objects. init reads the
 * class names stored in augment_info and remembers the classes that load. For a fetched object of
 * a remembered class, afterFetch queries its stored augments, wraps the object in an augmented
 * proxy without default seeding, and rebuilds its AugmentInfo and each augment as persistent
 * objects carrying their stored keys. afterUpdate saves an object's AugmentInfo, and afterRemove
 * deletes the object's augments and then the info.
 */
package ca.pelvirex.java.augment;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.intercept.RepositoryInterceptorAdaptor;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AugmentedRepositoryListener extends RepositoryInterceptorAdaptor {
	private static final Logger log = Logger.getLogger(AugmentedRepositoryListener.class);
	
	/**
	 * Filled only by init; if init returns early or the table is missing, the list stays empty and
	 * afterFetch passes every object through.
	 */
	private final transient List<Class<?>> watchedClasses = new Vector<>();
	
	public void init(ObjectRepository repo) throws Throwable {
		if (!(repo instanceof JDBCRepository)) {
			log.warn("Only "+ JDBCRepository.class.getName() + " are supported by "+ this.getClass().getName() +". " +
					" Functionality not enabled.");
			return;
		}
		JDBCRepository jRepo = (JDBCRepository) repo;
		Connection conn = jRepo.createSQLConnection();
		try {
			String sql = "select distinct augmented_class from augment_info";
			try {
				ResultSet rs = conn.prepareStatement(sql).executeQuery();
				try {
					while (rs.next()) {
						String cn = rs.getString(1);
						if (cn == null) {
							log.warn("null in augmentinfo: " + sql);
							continue;
						}
						try {
							// Names this class loader cannot load are skipped, so rows for those
							// classes are never restored.
							Class<?> watching = getClass().getClassLoader().loadClass(cn);
							watchedClasses.add(watching);
						}catch (ClassNotFoundException e) {
							log.debug("Augmented class: " + cn + " not found, ignoring fetches");
						}
					}
				}finally {
					rs.close();
				}
			} catch (SQLSyntaxErrorException e) {
				// a missing table is ignored
			}
		}
		finally{
			// The connection is only read, so it is rolled back and closed whether or not the
			// query succeeds.
			conn.rollback();
			conn.close();
		}
	}
	
	@Override
	public PersistentObject afterUpdate(PersistentObject updated, boolean wasAdd, Transaction tx) {
		if (updated instanceof Augmented) {
			Augmented asAugmented = (Augmented) updated;
			AugmentInfo info = asAugmented.getAugments();
			// Points the info and each of its augments at the object just stored before the info
			// is saved.
			info.setAugmented(asAugmented);
			info = (AugmentInfo) Repo.update(info);
			// The object keeps whatever instance Repo.update returns.
			asAugmented.setAugments(info);
		}
		return super.afterUpdate(updated, wasAdd, tx);
	}
	
	@Override
	public PersistentObject afterRemove(PersistentObject removed, Transaction tx) {
		if (removed instanceof Augmented) {
			Augmented asAugmented = (Augmented) removed;
			AugmentInfo augs = asAugmented.getAugments();
			// The augments are removed before the info that lists them.
			for (Augment aug : augs.getAugments()) {
				Repo.remove(aug);
			}
			Repo.remove(augs);
		}
		return super.afterRemove(removed, tx);
	}
	
	@Override
	public PersistentObject afterFetch(PersistentObject fetched, Transaction tx) {
		if (watchedClasses.contains(fetched.getResolvedClass())) {
			// Column 1 is an augment's key, column 2 its class name and column 3 the info's key,
			// which repeats on every row. With zero rows the fetched object is returned unchanged.
			String sql = "select aia.augment_id, aia.augment_class, ai.id from augment_info ai, augment_info_augments aia " +
					"where ai.augmented_id=? and ai.augmented_class=? " +
					"and aia.augment_info_id=ai.id";
			Connection conn = ((JDBCTransaction) tx).conn;
			try {
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setObject(1, fetched.getKey());
				stmt.setString(2, fetched.getResolvedClass().getName());
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						// that means there's at least one.
						AugmentBuilder builder = new AugmentBuilder(fetched);
						// Seeding is off, so only stored augments appear and no registered
						// defaults are added.
						builder.dontDiscover();
						Augmented toAugment = builder.augment();
						AugmentInfo info = (AugmentInfo) new PersistentObjectBuilder(toAugment.getAugments()).build();
						((PersistentObject) info).setKey(rs.getObject(3));
						// Each stored augment is wrapped the same way, with its own id.
						do {
							Class<?> augClass = getClass().getClassLoader().loadClass(rs.getString(2));
							PersistentObject aug = (PersistentObject) new PersistentObjectBuilder(ReflectionCache.getCache(augClass).construct()).build();
							aug.setKey(rs.getObject(1));
							// Augments are added straight to the list, so setAugmented and init
							// are not called one by one; the setAugmented call after the loop
							// links them all.
							info.getAugments().add((Augment) aug);
						} while (rs.next());
						info.setAugmented(toAugment);
						toAugment.setAugments(info);
						return (PersistentObject) toAugment;
					}					
				}finally {
					rs.close();
				}
			} catch (SQLException | ReflectiveOperationException e) {
				// On SQL errors, or a stored augment class that can't be made, the message is
				// logged and the unaugmented fetched object is returned.
				log.warn("Error fetching augments", e);
			}
		}
		return super.afterFetch(fetched, tx);
	}
}
