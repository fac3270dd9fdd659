/*
 * Plugin that names SomeOtherInterface in the inherited static PROXIED array and answers
 * handlesInvoke with true.
 */
package test.ca.pelvirex.java.proxy;

import ca.pelvirex.java.proxy.ProxyPlugin;

import java.lang.reflect.Method;

public class SomeOtherInterfaceProxyPlugin extends ProxyPlugin {
    static { 
        PROXIED = new Class[]{SomeOtherInterface.class};
    } 
    public SomeOtherInterfaceProxyPlugin(Object instance) {
        super(instance);
    }
    
    /**
     * Returns true for every method and argument list, ignoring all three parameters.
     */
    public boolean handlesInvoke(Object proxy, Method method, Object[] args) {
        return true;
    }

}
