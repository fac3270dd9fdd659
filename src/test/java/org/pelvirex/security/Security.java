/*
 * A test double for the security library: declarePermission records "class name, space, permission
 * name" keys in declared, and hasPermission only answers true for keys a caller put into granted.
 */
package org.pelvirex.security;

import java.util.HashSet;
import java.util.Set;

/**
 * Test double of the optional security library that configuration entries look up by name: it
 * keeps the permissions declared, and a permission holds once a test grants it.
 */
public class Security {
	/**
	 * Both sets are static and never cleared here, so declarations and grants last for the rest of
	 * the JVM and carry over between tests.
	 */
	public static final Set<String> declared = new HashSet<String>();
	public static final Set<String> granted = new HashSet<String>();

	public static Security getAdministrator() {
		return new Security();
	}

	public void declarePermission(Class<?> on, String name) {
		declared.add(on.getName() + " " + name);
	}

	public static boolean hasPermission(Class<?> on, String name) {
		return granted.contains(on.getName() + " " + name);
	}

	/**
	 * Throws SecurityException unless the exact key was granted.
	 */
	public static void assertPermission(Class<?> on, String name) {
		if (!hasPermission(on, name))
			throw new SecurityException("No permission: " + name);
	}
}
