/*
 * Declares one method of its own plus sharedMethod, which SomeOtherInterface also declares.
 */
package test.ca.pelvirex.java.proxy;

public interface SomeInterface {
    public void someInterfaceMethod();
    public void sharedMethod();
}
