/*
 * Checked exception whose message names the attribute a lookup could not find.
 */
package ca.pelvirex.java.collection;

public class NoSuchAttributeException extends Exception {
	public NoSuchAttributeException(String name) {
		super("Could not find attribute named: " + name);
	}
}
