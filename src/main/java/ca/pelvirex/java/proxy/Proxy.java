/*
 * Built proxies implement this; CallbackHandler.implementProxy answers both methods from its
 * handler.
 */
package ca.pelvirex.java.proxy;

public interface Proxy {
	CallbackHandler getCallbackHandler();
	Class<?> getResolvedClass();
}
