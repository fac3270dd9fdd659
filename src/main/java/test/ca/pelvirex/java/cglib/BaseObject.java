/*
 * Plain superclass whose public no-argument constructor the cglib proxy tests rely on.
 */
package test.ca.pelvirex.java.cglib;

public class BaseObject {
	private final String name;
	public BaseObject() {
		name = "base object";
	}
}
