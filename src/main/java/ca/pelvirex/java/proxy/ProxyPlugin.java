/*
 * Base type for the plugins ProxyManager discovers through registration. A subclass names the
 * interfaces it handles by setting PROXIED in a static initialiser, and each instance wraps one
 * target object. The hooks here only log at debug level, handlesInvoke returns false, and invoke
 * calls the method on the wrapped instance, so a subclass overrides only what it needs.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.util.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

@Register
@Position(50)
public class ProxyPlugin
{
	/**
	 * A single field shared by every subclass; ProxyManager clears it before each plugin class
	 * initialises and reads it afterwards.
	 */
	protected static Class<?>[] PROXIED;

	public static Class<?>[] getProxiedInterfaces()
	{
		return PROXIED;
	}

	private static final Logger log=Logger.getLogger(ProxyPlugin.class);
	protected Object instance;

	public ProxyPlugin(final Object instance)
	{
		this.instance=instance;
	}

	public void afterInvoke(final Object proxy,
			final Method method,
			final Object[] args)
	{
		if(ProxyPlugin.log.isDebugEnabled()) ProxyPlugin.log.debug(
				this.getClass().getSimpleName()+": afterInvoke of "+ClassUtil.createMethodSignature(method));
	}

	public void beforeInvoke(final Object proxy,
			final Method method,
			final Object[] args)
	{
		if(ProxyPlugin.log.isDebugEnabled()) ProxyPlugin.log.debug(
				this.getClass().getSimpleName()+": beforeInvoke of "+ClassUtil.createMethodSignature(method));
	}

	/**
	 * Return true to flag this method as complete
	 */
	public boolean handlesInvoke(final Object proxy,
			final Method method,
			final Object[] args)
	{
		if(ProxyPlugin.log.isDebugEnabled()) ProxyPlugin.log.debug(
				this.getClass().getSimpleName()+": handlesInvoke of "+ClassUtil.createMethodSignature(method));
		return false;
	}

	public Object invoke(final Object proxy,
			final Method method,
			final Object[] args)
		throws Throwable
	{
		if(ProxyPlugin.log.isDebugEnabled()) ProxyPlugin.log.debug(
				this.getClass().getSimpleName()+": invoke of "+ClassUtil.createMethodSignature(method));
		try
		{
			// An exception thrown by the target method is rethrown itself rather than wrapped. The
			// wrapper is rethrown only when it carries no target.
			return method.invoke(this.instance,args);
		}catch(final InvocationTargetException e)
		{
			if(e.getTargetException()!=null)
				throw e.getTargetException();
			throw e;
		}
	}
}
