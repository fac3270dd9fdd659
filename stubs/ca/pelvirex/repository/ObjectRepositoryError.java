/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * the unchecked failure of a repository call.
 */
package ca.pelvirex.repository;

public class ObjectRepositoryError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ObjectRepositoryError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
