/*
 * Checks each object about to be updated: one that implements Validate must pass validateAssert,
 * or its ValidationException is rethrown inside an ObjectRepositoryError.
 */
package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.intercept.RepositoryInterceptorAdaptor;
import ca.pelvirex.repository.util.PersistentObject;

public class RepositoryValidateListener extends RepositoryInterceptorAdaptor {
	public PersistentObject beforeUpdate(PersistentObject toUpdate,	Transaction tx) {
		if (toUpdate instanceof Validate)
			try {
				((Validate) toUpdate).validateAssert();
			} catch (ValidationException e) {
				throw new ObjectRepositoryError("validation failed", e);
			}
			
		// Reached only when validation passed or the object is not a Validate.
		return super.beforeUpdate(toUpdate, tx);
	}
}
