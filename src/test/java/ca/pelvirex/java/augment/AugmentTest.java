/*
 * Exercises the augment package from four sides. A BeforeClass step puts Audit's class name into
 * ResourceValue under Augment, builds Account instances while it is there and then clears it;
 * afterwards augmenting an Account must still bring Audit along unless discovery is turned off.
 * The other tests cover per-thread values and finishers in AugmentedThread, validateAssert on
 * Account, and a JDBCRepository over an in-memory Derby database with three listeners added in a
 * set order: a row-touching interceptor, the augment listener and the validation listener.
 */
package ca.pelvirex.java.augment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.throwable.ValidationException;
import ca.pelvirex.java.valid.RepositoryValidateListener;
import ca.pelvirex.java.valid.ValidateImpl;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.intercept.RepositoryInterceptorAdaptor;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Augments seeded from the registry, augmented threads, validation, and the two repository
 * listeners on the stand-in repository over an embedded Derby database.
 */
public class AugmentTest {
	/**
	 * Valid only while owner is non-null; the tests clear owner to get the single error message.
	 */
	public static class Account extends ValidateImpl {
		String owner = "ann";

		@Override
		public List<String> validate() {
			return owner == null ? Arrays.asList("owner is required") : new ArrayList<String>();
		}
	}

	/**
	 * Targets Account through AugmentsClasses; the tests expect it on augmented Accounts without
	 * passing it in.
	 */
	@Augment.AugmentsClasses(Account.class)
	public static class Audit extends AugmentImpl {
	}

	/**
	 * Has no target annotation; the tests attach it only by passing it explicitly.
	 */
	public static class Note extends AugmentImpl {
	}

	@BeforeClass
	public static void register() throws Exception {
		ResourceValue.add("Augment", Audit.class.getName());
		new Account();
		Augmentor.augment(new Account());
		// Cleared straight after the two calls above, so the later tests rely on what those calls
		// left registered.
		ResourceValue.clear();
	}

	@Test
	public void augmentsAreSeededAddedAndFound() {
		Account account = Augmentor.augment(new Account(), new Note());
		AugmentInfo info = ((Augmented) account).getAugments();
		assertTrue(info.hasAugment(Audit.class) && info.hasAugment(Note.class));
		// The discovered augment must point back at the very same Account instance.
		assertSame(account, info.getAugment(Audit.class).getAugmented());
		assertEquals("ann", account.owner);

		AugmentBuilder builder = new AugmentBuilder(new Account());
		// With discovery off Audit must be absent, which shows that the first case found it by
		// discovery.
		builder.dontDiscover();
		assertFalse(builder.augment().getAugments().hasAugment(Audit.class));
	}

	@Test
	public void augmentedThreadHoldsItsObjectsAndRunsFinishers() throws Exception {
		List<Object> seen = new ArrayList<Object>();
		AugmentedThread thread = new AugmentedThread(() -> {
			// Stores bob under user for this thread and queues a finisher; the expected list shows
			// the finisher running after the body's own adds.
			AugmentedThread.augment("user", "bob", () -> seen.add("finished"));
			seen.add(AugmentedThread.getAugment("user"));
			// A key never stored falls back to the given default.
			seen.add(AugmentedThread.getAugment("missing", "default"));
		});
		thread.start();
		// Joining before the assertions ensures every add, the finisher's included, has happened.
		thread.join();
		assertFalse(thread.hadError());
		assertEquals(Arrays.asList("bob", "default", "finished"), seen);
	}

	@Test
	public void validateAssertThrowsUnlessIgnored() throws ValidationException {
		Account account = new Account();
		account.owner = null;
		try {
			account.validateAssert();
			fail("Expected a validation error");
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("owner is required"));
		}
		// With errors ignored, the same invalid account passes validateAssert without throwing.
		account.setIgnoreErrors(true);
		account.validateAssert();
	}

	@Test
	public void repositoryListenersSaveFetchRemoveAndValidate() throws Throwable {
		// create=true builds the in-memory database on first connect, so the tables below start
		// empty.
		JDBCRepository repo = new JDBCRepository("jdbc:derby:memory:augments;create=true");
		try (Connection conn = repo.createSQLConnection()) {
			// These rows give Account 1 an AugmentInfo with key 42 holding one Audit with key 7,
			// which the fetch below must rebuild.
			conn.createStatement().execute("create table augment_info (id int, augmented_id int, augmented_class varchar(200))");
			conn.createStatement().execute("create table augment_info_augments (augment_info_id int, augment_id int, augment_class varchar(200))");
			conn.createStatement().execute("insert into augment_info values (42, 1, '" + Account.class.getName() + "')");
			conn.createStatement().execute("insert into augment_info_augments values (42, 7, '" + Audit.class.getName() + "')");
			conn.commit();
		}
		// Each save of an account also updates a row in its transaction, which a refused save must
		// not leave locked.
		repo.addListener(new RepositoryInterceptorAdaptor() {
			@Override
			public PersistentObject beforeUpdate(PersistentObject toUpdate, Transaction tx) {
				try {
					// Cast to JDBCTransaction to reach its connection, so the update runs inside
					// the save's own transaction.
					if (toUpdate instanceof Account)
						((JDBCTransaction) tx).conn.createStatement().executeUpdate("update augment_info set augmented_id = 1 where id = 42");
				} catch (SQLException e) {
					// SQL failures are rethrown as the repository's own error type.
					throw new ObjectRepositoryError("Error writing", e);
				}
				return toUpdate;
			}
		});
		// Added after the interceptor and before validation, so listeners are called in that order
		// on each save.
		repo.addListener(new AugmentedRepositoryListener());
		repo.addListener(new RepositoryValidateListener());

		Object saved = repo.update(new Account());
		// The first saved Account gets key 1, matching the augmented_id of the row inserted above.
		assertEquals(1, ((PersistentObject) saved).getKey());
		Object fetched = repo.fetch(Account.class, 1);
		AugmentInfo info = ((Augmented) fetched).getAugments();
		assertEquals(42, ((PersistentObject) info).getKey());
		// The stored augment comes back with its own id, and is then found rather than made anew.
		assertEquals(7, ((PersistentObject) info.getAugment(Audit.class)).getKey());
		// Exactly one augment confirms that nothing besides the stored Audit was attached on
		// fetch.
		assertEquals(1, info.getAugments().size());

		// The Note is saved first so its key can be looked up again after the removal.
		Note note = (Note) repo.update(new Note());
		Account augmented = (Account) repo.update(Augmentor.augment(new Account(), note));
		PersistentObject savedInfo = (PersistentObject) ((Augmented) augmented).getAugments();
		assertTrue(repo.fetch(AugmentInfo.class, savedInfo.getKey()) != null);
		// Removing the account must also remove its AugmentInfo and the Note it held, as the two
		// null fetches check.
		repo.remove(augmented);
		assertNull(repo.fetch(AugmentInfo.class, savedInfo.getKey()));
		assertNull(repo.fetch(Note.class, ((PersistentObject) note).getKey()));

		Account invalid = new Account();
		invalid.owner = null;
		try {
			// Validation rejects the null owner, and the repository surfaces this as
			// ObjectRepositoryError with the ValidationException as cause.
			repo.update(invalid);
			fail("Expected the validation to stop the update");
		} catch (ObjectRepositoryError e) {
			assertTrue(e.getCause() instanceof ValidationException);
		}
		// A valid save after the refused one must still succeed, so the refused save cannot have
		// left row 42 locked.
		assertNotNull(((PersistentObject) repo.update(new Account())).getKey());
	}
}
