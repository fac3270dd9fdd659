/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * static calls that hand on to the repository opened last.
 */
package ca.pelvirex.repository;

public class Repo {
	private static ObjectRepository current;

	public static void use(ObjectRepository repo) {
		current = repo;
	}

	public static Object update(Object toUpdate) {
		return current.update(toUpdate);
	}

	public static void remove(Object toRemove) {
		current.remove(toRemove);
	}
}
