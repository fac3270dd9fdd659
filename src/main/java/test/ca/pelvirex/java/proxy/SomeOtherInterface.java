/*
 * Declares one method of its own plus sharedMethod, which SomeInterface also declares.
 */
package test.ca.pelvirex.java.proxy;

public interface SomeOtherInterface {
    public void someOtherInterfaceMethod();
    public void sharedMethod();
}
