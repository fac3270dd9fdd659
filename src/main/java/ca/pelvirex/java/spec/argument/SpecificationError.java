/*
 * Unchecked exception with a message and optional cause, so callers need not declare it.
 */
package ca.pelvirex.java.spec.argument;

public class SpecificationError extends RuntimeException {

	public SpecificationError(String msg) {
		super(msg);
	}

	public SpecificationError(String msg, Throwable t) {
		super(msg, t);
	}

	
	
}
