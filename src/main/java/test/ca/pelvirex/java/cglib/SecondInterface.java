/*
 * Second single-query interface, added to proxies in the multi-proxy tests.
 */
package test.ca.pelvirex.java.cglib;

public interface SecondInterface {
	public boolean isSecondInterface();
}
