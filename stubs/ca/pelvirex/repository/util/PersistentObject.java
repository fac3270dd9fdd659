/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * the view of a saved object, its key and the class it was made from.
 */
package ca.pelvirex.repository.util;

public interface PersistentObject {
	Object getKey();

	void setKey(Object key);

	Class<?> getResolvedClass();
}
