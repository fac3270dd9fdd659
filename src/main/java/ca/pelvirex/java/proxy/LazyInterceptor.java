/*
 * Base for interceptors that load state on demand. Each method passed to defineLazyTrigger is
 * intercepted by lazyLoader, which calls lazyLoad before the superclass method while loading is
 * enabled and not yet complete. define routes LazyLoading to handlers that read or set a
 * per-instance flag.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.reflect.ReflectionCache;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

public abstract class LazyInterceptor extends CustomInterceptor {
	protected boolean lazyEnabled = true;
	protected boolean fullyLoaded = false;
	protected final Method lazyMethod;
	/**
	 * Looks up lazyLoader on the concrete class once per instance, and throws RuntimeException if
	 * it is not found.
	 */
	public LazyInterceptor() {
		try {
			this.lazyMethod = ReflectionCache.getCache(getClass()).getDeclaredMethod(
							"lazyLoader", Proxy.class, Method.class,Object[].class, MethodProxy.class
							);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unexpected");
		}
	}
	@Override
	protected void define() {
		this.implement(LazyLoading.class,true);
	}
	protected void defineLazyTrigger(Method method) {
		this.addIntercept(method, lazyMethod);
	}
	public Object lazyLoader(Proxy proxy, Method method, Object[] params, MethodProxy mProxy) throws Throwable {
		// Nothing here sets fullyLoaded, so until setFullyLoaded(true) is called, every trigger
		// call loads again.
		if (needsLazyLoading()) {
			this.lazyLoad(proxy,method,params); 
		}
		return mProxy.invokeSuper(proxy, params);
	}
	protected boolean needsLazyLoading() {
		if (!this.fullyLoaded && this.lazyEnabled) {
			return true;
		}
		return false;
	}
	protected void setFullyLoaded(boolean fullyLoaded) {
		this.fullyLoaded = fullyLoaded;
	}
	protected abstract void lazyLoad(Proxy proxy,Method method, Object[] params) throws Throwable;
	public void setLazyLoading(boolean enabled, Proxy proxy, MethodProxy mProxy) {
		this.lazyEnabled = enabled;
	}
	public boolean isLazyLoading(Proxy proxy, MethodProxy mProxy) {
		return this.lazyEnabled;
	}
}
