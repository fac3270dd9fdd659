/*
 * Checked exception whose message names either the missing package or the class without a mapping,
 * e.g. "Could not find mapping for Class: a.B.".
 */
package ca.pelvirex.java.mapping;

public class NoSuchMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchMappingException(Package forPackage) {
		super("Could not find package: " + forPackage.getName() + ".");
	}

	public NoSuchMappingException(Class<?> forClass) {
		super("Could not find mapping for Class: " + forClass.getName() + ".");
	}

}
