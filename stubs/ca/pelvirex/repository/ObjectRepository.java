/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * a repository that saves, removes and fetches objects and runs its listeners' hooks around that.
 */
package ca.pelvirex.repository;

public interface ObjectRepository {
	Object update(Object toUpdate);

	void remove(Object toRemove);
}
