/*
 * Implements both test interfaces with methods that only print the runtime class name followed by
 * the method name.
 */
package test.ca.pelvirex.java.proxy;

public class ProxiedImpl implements SomeInterface, SomeOtherInterface {
    /**
     * One body satisfies the sharedMethod declared by both interfaces.
     */
    public void sharedMethod() {
        System.out.println(getClass().getName() + ".sharedMethod()");
    }

    public void someInterfaceMethod() {
        System.out.println(getClass().getName() + ".someInterfaceMethod()");
    }

    public void someOtherInterfaceMethod() {
        System.out.println(getClass().getName() + ".someOtherInterfaceMethod()");
    }
}
