/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * the listener base; each hook hands back the object it got, and the repository goes on with
 * what the hook returns.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

public class RepositoryInterceptorAdaptor {
	public void init(ObjectRepository repo) throws Throwable {
	}

	public PersistentObject beforeUpdate(PersistentObject toUpdate, Transaction tx) {
		return toUpdate;
	}

	public PersistentObject afterUpdate(PersistentObject updated, boolean wasAdd, Transaction tx) {
		return updated;
	}

	public PersistentObject afterRemove(PersistentObject removed, Transaction tx) {
		return removed;
	}

	public PersistentObject afterFetch(PersistentObject fetched, Transaction tx) {
		return fetched;
	}
}
