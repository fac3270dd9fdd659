/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * the unit of work that each hook is handed.
 */
package ca.pelvirex.repository;

public interface Transaction {
}
