/*
 * Declares an unchecked exception for mapping failures, built from a message alone or from a
 * message and its cause.
 */
package ca.pelvirex.java.mapping;

/**
 * Unchecked, so the mapping's getters and setters need not declare it.
 */
public class MappingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MappingException(String msg) {
		super(msg);
	}

	public MappingException(String msg, Throwable t) {
		super(msg, t);
	}
}
