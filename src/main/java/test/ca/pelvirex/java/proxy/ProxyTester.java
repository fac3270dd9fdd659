/*
 * Drives the proxy test: asks ProxyManager for instances of an interface-implementing class and of
 * a plain class, casts each result and calls its methods.
 */
package test.ca.pelvirex.java.proxy;

import ca.pelvirex.java.proxy.ProxyManager;

public class ProxyTester {

    public static void main(String[] args) {
        SomeInterface proxied = (SomeInterface) 
                ProxyManager.getInstance().newInstance(ProxiedImpl.class);
        proxied.someInterfaceMethod();
        ((SomeOtherInterface) proxied).someOtherInterfaceMethod();
        proxied.sharedMethod();
        
        // UnProxied implements no interface, so this cast needs an UnProxied or subclass back.
        UnProxied unproxied = (UnProxied)
                ProxyManager.getInstance().newInstance(UnProxied.class);
        unproxied.dumpWhee();

    }

}
