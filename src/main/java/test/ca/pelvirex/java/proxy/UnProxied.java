/*
 * Plain class with no interfaces whose single method prints a fixed word.
 */
package test.ca.pelvirex.java.proxy;

public class UnProxied {
    public void dumpWhee() {
        System.out.println("whee");
    }
}
