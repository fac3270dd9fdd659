/*
 * Plugin that names SomeInterface in the inherited static PROXIED array and hands its instance to
 * ProxyPlugin.
 */
package test.ca.pelvirex.java.proxy;

import ca.pelvirex.java.proxy.ProxyPlugin;

public class SomeInterfaceProxyPlugin extends ProxyPlugin {
    static { 
        PROXIED = new Class[]{SomeInterface.class};
    } 
    public SomeInterfaceProxyPlugin(Object instance) {
        super(instance);
    }
}
