/*
 * Declares an unchecked exception for configuration failures, built from a message alone or from a
 * message and its cause.
 */
package ca.pelvirex.java.config;

/**
 * Unchecked, so the entries' getters and setters need not declare it.
 */
public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(String msg, Throwable t) {
		super(msg, t);
	}
}
