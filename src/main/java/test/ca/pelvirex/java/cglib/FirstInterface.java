/*
 * Single boolean query that the cglib proxy tests add to proxies of BaseObject.
 */
package test.ca.pelvirex.java.cglib;

public interface FirstInterface {
	public boolean isFirstInterface();
}
