/*
 * Cglib method interceptor that sends each proxied call to a callback registered under the
 * method's signature, meaning its name plus its parameter types. When no callback matches, it runs
 * the default callback and then the superclass method, or only the superclass method.
 * implementProxy adds the Proxy interface and answers its two methods from this handler. The
 * constructor can take interfaces and signature mappings from another handler. MethodInfo is a
 * reflective helper that calls a named method, or reads and writes a named field, on a given
 * instance.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.ClassUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class CallbackHandler implements MethodInterceptor {
	public static final Logger log = Logger.getLogger(CallbackHandler.class);
	/**
	 * Looks up its Method or Field on the class of the first instance passed and keeps it, so
	 * every later instance must be of a class where that same member applies.
	 */
	public class MethodInfo {
		private final String methodName;
		private Method method = null;
		private final String fieldName;
		private final Class<?>[] methodArgs;
		private Field field;
		public MethodInfo(String methodName, Class<?>[] methodArgs, String fieldName) {
			super();
			this.methodName = methodName;
			this.methodArgs = methodArgs;
			this.fieldName = fieldName;
		}
		/**
		 * If the target itself throws, the cause is logged and null is returned. A missing method
		 * or any other reflective failure becomes a RuntimeException.
		 */
		public Object callMethod(Object instance, Object...params)  {
			try {
				if (method == null) {
					try {
						method = ReflectionCache.getCache(instance.getClass()).getMethod(methodName,methodArgs);
						method.setAccessible(true);
					} catch (NoSuchMethodException e) {
						throw new RuntimeException("Expected method: " + ClassUtil.createMethodSignature(methodName, methodArgs));
					}
				}
				return method.invoke(instance,params);
			} catch( InvocationTargetException e ) {
				log.error("Error calling " + ClassUtil.createMethodSignature(methodName, methodArgs), e.getCause() );
			} catch( Exception e ) {
				throw new RuntimeException("Unexpected error calling " + ClassUtil.createMethodSignature(methodName, methodArgs), e );
			}
			return null;
		}
		public void setField(Object instance, Object value)  {
			try {
				getField(instance).set(instance,value);
			} catch (Exception e) {
				throw new RuntimeException("Unexpected error setting field: " + instance.getClass().getName() + "." + fieldName,e);
			}
		}
		/**
		 * Uses the same lookup-once rule as callMethod. setField and getFieldValue both come
		 * through here and wrap any failure in a RuntimeException.
		 */
		private Field getField(Object instance) {
			if (field == null) {
				field = ReflectionCache.getCache(instance.getClass()).getDeclaredField(fieldName);
				if (field == null) throw new RuntimeException("Expected field: " + instance.getClass() + "." + fieldName);
				field.setAccessible(true);
			}
			return field;
		}
		public Object getFieldValue(Object instance) {
			try {
				return getField(instance).get(instance);
			} catch (Exception e) {
				throw new RuntimeException("Unexpected error setting field: " + instance.getClass().getName() + "." + fieldName,e);
			}
		}
	}
	/**
	 * Caches the signature lookup per Method and stores a miss as null too, so a signature
	 * registered after a method's first call is never seen for that Method.
	 */
	private transient Map<Method, MethodInterceptor> discoveredMethodCallbackByMethod = new HashMap<Method, MethodInterceptor>();
	/**
	 * Keyed by name plus parameter types, so one registration matches that signature in every
	 * class or interface that declares it.
	 */
	private transient Map<String, MethodInterceptor> methodCallbackByMethodSig = new HashMap<String, MethodInterceptor>();
	private MethodInterceptor defaultCallback;
	protected List<Class<?>> additionalInterfaces;
	private Class<?> resolvedClass;
	/**
	 * The ifaces list is modified here and by implementProxy, so it must be mutable. Mappings are
	 * copied from extended, so later registrations on either handler do not affect the other. The
	 * per-Method cache is not copied: it would answer with extended's callbacks over this
	 * handler's own.
	 */
	public CallbackHandler(List<Class<?>> ifaces, CallbackHandler extended) {
		this.additionalInterfaces = ifaces;
		if (extended != null) {
			// Interfaces from extended are appended with no duplicate check. Its default callback
			// and resolved class are not carried over.
			this.additionalInterfaces.addAll(extended.additionalInterfaces);
			this.methodCallbackByMethodSig.putAll(extended.methodCallbackByMethodSig);
		}
	}
	/**
	 * Must run before intercept first sees these two methods, because misses are cached.
	 * getResolvedClass reads the field at call time, so setResolvedClass may be called later.
	 */
	void implementProxy()   {
		try {
			if (!this.additionalInterfaces.contains(Proxy.class)) {
				this.additionalInterfaces.add(Proxy.class);
			}
			ReflectionCache<Proxy> cache = ReflectionCache.getCache(Proxy.class);
			Method m = cache.getMethod( "getCallbackHandler");
			setMethodCallback(m, new MethodInterceptor() {
				@Override
				public Object intercept(Object proxy, Method method,
						Object[] args, MethodProxy mProxy) throws Throwable {
					// Calls the outer handler's getCallbackHandler, so a subclass override changes
					// what the proxy reports.
					return getCallbackHandler();
				}
			});
			m = cache.getMethod("getResolvedClass");
			setMethodCallback(m, new MethodInterceptor() {
				@Override
				public Object intercept(Object proxy, Method method,
						Object[] args, MethodProxy mProxy) throws Throwable {
					return resolvedClass;
				}
			});
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unexpected error",e);
		}
	}
	protected CallbackHandler getCallbackHandler() {
		return this;
	}
	@Override
	public Object intercept(Object instance, Method method, Object[] arguments,
			MethodProxy mProxy) throws Throwable {
		MethodInterceptor callback;
		if (this.discoveredMethodCallbackByMethod.containsKey(method)) {
			callback = this.discoveredMethodCallbackByMethod.get(method);
		} else {
			String sig = ClassUtil.createMethodSignature(method.getName(), method.getParameterTypes());
			callback = this.methodCallbackByMethodSig.get(sig);
			this.discoveredMethodCallbackByMethod.put(method, callback);
		}
		Object val;
		// A registered callback replaces the call entirely. The default callback only observes:
		// its return value is discarded and the superclass method still runs.
		if (callback != null) {
			val =callback.intercept(instance, method, arguments,mProxy);
		} else if (this.defaultCallback != null) {
			this.defaultCallback.intercept(instance, method, arguments,mProxy);
			val = mProxy.invokeSuper(instance, arguments);
		} else {
			val = mProxy.invokeSuper(instance, arguments);
		}
		return val;
	}
	public void setMethodCallback(Method m, MethodInterceptor c) {
		String sig = ClassUtil.createMethodSignature(m.getName(), m.getParameterTypes());
		this.methodCallbackByMethodSig .put(sig,c);
	}
	public void setDefaultCallback(MethodInterceptor c) {
		this.defaultCallback = c;
	}
	void setResolvedClass(Class<?> resolvedClass) {
		this.resolvedClass = resolvedClass;
	}
	public Class<?>[] getAdditionalInterfaces() {
		// Returns a new array, so changing it leaves the list untouched.
		return this.additionalInterfaces.toArray(new Class[0]);
	}
	public Class<?> getResolvedClass() {
		return this.resolvedClass;
	}
}
