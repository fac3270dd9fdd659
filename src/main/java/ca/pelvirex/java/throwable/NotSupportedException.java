/*
 * Unchecked exception that carries one fixed message and no cause.
 */
package ca.pelvirex.java.throwable;

public class NotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	
	public NotSupportedException() {
		super("Functionality not supported.");
	}
}
