/*
 * Unchecked exception that only passes a message and optional cause on to RuntimeException.
 */
package ca.pelvirex.java.throwable;

public class NotFoundError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFoundError(String msg, Throwable t) {
		super(msg, t);
	}
	
	public NotFoundError(String msg) {
		super(msg);
	}

}
