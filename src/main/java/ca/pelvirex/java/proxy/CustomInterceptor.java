/*
 * Base for cglib interceptors whose subclasses declare, in define(), which proxied methods go to
 * which of their own methods. A proxied method can be routed to an interceptor taking (Proxy,
 * Method, Object[], MethodProxy), or to a handler with the same name and parameters plus a
 * trailing Proxy and MethodProxy. intercept tries interceptors first, then handlers, then
 * onUnimplemented, which by default runs the superclass method. Each lookup goes by signature and
 * caches its result per Method, misses included. Handlers are invoked on the interceptor instance,
 * so per-instance state lives there while the routing tables are shared by the class.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

/**
 * Handler tables are kept per concrete subclass in a static map. define() runs once for each
 * subclass, on first use, while other threads wait for it. The maps are synchronized, as proxies
 * are called from any thread.
 */
public abstract class CustomInterceptor implements MethodInterceptor {
	class Definition {
		/**
		 * In every table the first mapping for a signature wins, and later ones are ignored.
		 */
		public final Map<String, Method> handlerByMethodSig = Collections.synchronizedMap(new HashMap<String, Method>());
		public final Map<Method, Method> discoveredHandlerByMethod = Collections.synchronizedMap(new HashMap<Method, Method>());
		public final Map<String, Method> interceptorByMethodSig = Collections.synchronizedMap(new HashMap<String, Method>());
		public final Map<Method, Method> discoveredInterceptorByMethod = Collections.synchronizedMap(new HashMap<Method, Method>());
		public final List<Class<?>> interfaces = new ArrayList<Class<?>>();
		/**
		 * Filled by implement(Method) and addIntercept, but not by the interface-wide implement.
		 */
		public final List<Method> methods = new ArrayList<Method>();
	}
	private static final Logger log = LogManager.declareLogger();
	private static final Map<Class<?>, Definition> definitionByClass = Collections.synchronizedMap(new HashMap<Class<?>, CustomInterceptor.Definition>());
	protected static final Object[] NO_ARGS = new Object[0];
	/**
	 * An interface method with no matching handler is skipped with a debug message instead of
	 * failing. With includeSuperInterfaces, the same call repeats for each interface the cache
	 * reports. Repeat visits change nothing, because both the mappings and the interface list skip
	 * entries they already hold.
	 */
	protected void implement(Class<?> inInterface, boolean includeSuperInterfaces)  {
		ReflectionCache<?> cache = ReflectionCache.getCache(inInterface);
		for (Method fromMethod : cache.getDeclaredMethods()) {
			try {
				doImplement(fromMethod);
			} catch( NoSuchMethodException e ) {
				if (log.isDebugEnabled()){ 
					log.debug("Not implementing " + ClassUtil.createMethodSignature(fromMethod)); 
				}
			}
		}
		this.addInterface(inInterface);
		if (includeSuperInterfaces) {
			Class<?>[] ifaces = cache.getAllInterfaces();
			if (ifaces != null) {
				for (Class<?> currI : ifaces) {
					this.implement(currI, includeSuperInterfaces);
				}
			}
		}
	}
	protected void implement(Class<?> anInterface) {
		this.implement(anInterface, false);
	}
	protected void addInterface(Class<?> inInterface) {
		// Goes through getInterfaces, so a call made outside define may run define first.
		List<Class<?>> ifaces = getInterfaces();
		if (!ifaces.contains(inInterface)) {
			ifaces.add(inInterface);
		}
	}
	public List<Class<?>> getInterfaces() {
		ensureDefined();
		return this.getDefinition().interfaces;
	}
	private Definition getDefinition() {
		synchronized( definitionByClass ) {
			Definition def = definitionByClass.get(getClass());
			// ensureDefined treats any existing entry as already defined, so the first access for
			// a class must come through ensureDefined, or define() never runs.
			if (def == null) {
				def = new Definition();
				definitionByClass.put(getClass(), def);
			}
			return def;
		}
	}
	public List<Method> getMethods() {
		ensureDefined();
		return this.getDefinition().methods;
	}
	protected void implement(Method fromMethod)  throws NoSuchMethodException {
		doImplement(fromMethod);
		this.getDefinition().methods.add(fromMethod);
	}
	// Maps the method to a handler on this class taking the same parameters plus (Proxy, MethodProxy)
	protected void doImplement(Method fromMethod) throws NoSuchMethodException {
		// The generated subclass cannot override a final method, so a handler for it would never
		// be reached.
		if( Modifier.isFinal(fromMethod.getModifiers()) ) {
			throw new NoSuchMethodException(ClassUtil.createMethodSignature(fromMethod) + " cannot be overriden as it is final");
		}
		String fromSig = createMethodSig(fromMethod);
		Definition def = getDefinition();
		if (def.handlerByMethodSig.containsKey(fromSig)) {
		} else {
			Class<?>[] params = fromMethod.getParameterTypes();
			// Example: for toString() the handler sought is toString(Proxy, MethodProxy) on the
			// concrete class; for get(int) it is get(int, Proxy, MethodProxy).
			Class<?>[] newParams = new Class[params.length + 2];
			for (int i = 0; i < params.length; i++) {
				newParams[i] = params[i];
			}
			newParams[newParams.length - 2] = Proxy.class;
			newParams[newParams.length - 1] = MethodProxy.class;
			Method toMethod;
			try {
				toMethod = ReflectionCache.getCache(getClass()).getDeclaredMethod(
					fromMethod.getName(), newParams);
				getDefinition().handlerByMethodSig.put(fromSig, toMethod);
				if (log.isDebugEnabled()) {
					log.debug("Found proxy method.\nimplementation: "
									+ ClassUtil.createMethodSignature(getClass(), fromMethod.getName(), newParams)
								+ "\n" + "proxy of: " + ClassUtil.createMethodSignature(fromMethod));
				}
			} catch (NoSuchMethodException e) {
				// Both signatures are included so the message shows the exact method a subclass
				// has to declare.
				throw new NoSuchMethodException(
						"Expected to find proxy method"
								+ "\nimplementation: "
								+ ClassUtil.createMethodSignature(getClass(), fromMethod.getName(), newParams)
								+ "\n" + "proxy of: " + ClassUtil.createMethodSignature(fromMethod));
			}
		}
	}
	/**
	 * Explicit mapping that allows a handler of any name, and it also fills the per-Method cache.
	 * Parameters are not checked, so toMethod must accept what intercept passes: the original
	 * arguments plus the proxy and the MethodProxy.
	 */
	public void implement(Method fromMethod, Method toMethod) {
		String fromSig = createMethodSig(fromMethod);
		Definition def = getDefinition();
		if (def.handlerByMethodSig.containsKey(fromSig)) {
		} else {
			def.handlerByMethodSig.put(fromSig, toMethod);
			def.discoveredHandlerByMethod.put(fromMethod,toMethod);
		}
	}
	public void addIntercept(Method fromMethod, Method toMethod) {
		Class<?>[] params = toMethod.getParameterTypes();
		// The four types must match exactly and in this order. A mismatch throws a
		// NoSuchMethodError that shows the found and the expected signature.
		if( params.length != 4 
			|| (params[0] != Proxy.class)
			|| (params[1] != Method.class)
			|| (params[2] != Object[].class)
			|| (params[3] != MethodProxy.class)
			) {
			String isSig = ClassUtil.createMethodSignature(toMethod);
			String needSig = ClassUtil.createMethodSignature(getClass(), toMethod.getName(), new Class[]{Proxy.class,Method.class,Object[].class,MethodProxy.class});
			throw new NoSuchMethodError("Incorrect signature for interceptor method.\nis      : " + isSig + "\n" +
					"expected: " + needSig);
		}
		String fromSig = createMethodSig(fromMethod);
		Definition def = getDefinition();
		if (def.interceptorByMethodSig.containsKey(fromSig)) {
		} else {
			def.interceptorByMethodSig.put(fromSig, toMethod);
			def.discoveredInterceptorByMethod.put(fromMethod,toMethod);
			// Listed so that ProxyBuilder routes the method to this interceptor.
			def.methods.add(fromMethod);
		}
	}
	private String createMethodSig(Method fromMethod) {
		return ClassUtil.createMethodSignature(fromMethod.getName(), fromMethod.getParameterTypes());
	}
	@Override
	public Object intercept(Object proxy, Method method, Object[] args,
			MethodProxy mProxy) throws Throwable {
		ensureDefined();
		Method handlerMethod;
		Definition def = getDefinition();
		String sig = createMethodSig(method);
		// Interceptors take precedence over handlers registered for the same signature.
		if( def.discoveredInterceptorByMethod.containsKey(method)) {
			handlerMethod = def.discoveredInterceptorByMethod.get(method);
		} else {
			handlerMethod = def.interceptorByMethodSig.get(sig);
			def.discoveredInterceptorByMethod.put(method,handlerMethod);
		}
		if (handlerMethod != null) {
			// Checked at call time, because addIntercept does not reject final methods the way
			// doImplement does.
			if (Modifier.isFinal(method.getModifiers())) {
				throw new NoSuchMethodException(ClassUtil.createMethodSignature(method)
						+ " cannot be overriden as it is final");
			} else {
				return invokeHandler(handlerMethod, (Proxy)proxy, method, args, mProxy );
			}
		} else if (def.discoveredHandlerByMethod.containsKey(method)) {
			handlerMethod = def.discoveredHandlerByMethod.get(method);
		} else {
			handlerMethod = def.handlerByMethodSig.get(sig);
			def.discoveredHandlerByMethod.put(method,handlerMethod);
		}
		if (handlerMethod != null) {
			// Example: get(5) called on the proxy becomes handler(5, proxy, mProxy).
			Object[] newArgs = new Object[args.length + 2];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = args[i];
			}
			newArgs[newArgs.length - 2] = proxy;
			newArgs[newArgs.length - 1] = mProxy;
			return invokeHandler(handlerMethod, newArgs);
		} else {
			try {
				return onUnimplemented(proxy, method, args, mProxy);
			} catch( NoSuchMethodError e ) { 
				Class<?>[] handlerParams = new Class[method.getParameterTypes().length + 2];
				for (int i = 0; i < method.getParameterTypes().length; i++) {
					handlerParams[i] = method.getParameterTypes()[i];
				}
				handlerParams[handlerParams.length - 2] = Proxy.class;
				handlerParams[handlerParams.length - 1] = MethodProxy.class;
				log.error("Unable to invoke method.\n\tInterface method: "
							+ ClassUtil.createMethodSignature(getClass(), method.getName(), method.getParameterTypes())
							+ "\n" + "\tExpected method: "
							+ ClassUtil.createMethodSignature(getClass(), method.getName(), handlerParams));
				throw e;
			}
		}
	}
	/**
	 * What the handler throws reaches the caller as itself, not wrapped by reflection.
	 */
	private Object invokeHandler(Method handlerMethod, Object... args) throws Throwable {
		try {
			return handlerMethod.invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
	private void ensureDefined() {
		synchronized( definitionByClass ) {
			// Calls that define makes back into this method find the entry that doDefine created
			// on its first lookup, so they return at once instead of recursing.
			if( definitionByClass.containsKey(getClass()) ) { return; }
			doDefine();
			Definition def = definitionByClass.get(getClass());
			String msg = "Defined interceptor: " + getClass().getName() + "\nProxied Methods:\n";
			TreeSet<String> sorted = new TreeSet<String>(def.handlerByMethodSig.keySet());
			sorted.addAll(def.interceptorByMethodSig.keySet());
			for( String sig : sorted ) {
				Method v = def.handlerByMethodSig.get(sig);
				// A signature mapped both ways is listed with its handler.
				if( v == null ) {
					v = def.interceptorByMethodSig.get(sig);
				}
				msg += "\t" + sig + "->" + (v.getDeclaringClass().equals(getClass()) ? "" : v.getDeclaringClass().getSimpleName() + ".") 
						+ ClassUtil.createMethodSignature(v.getName(), v.getParameterTypes()) + "\n";
			}
			msg += "Interfaces:\n";
			for( Class<?> c : def.interfaces ) {
				msg += "\t" + c.getName() + "\n";
			}
			log.info(msg);
		}
	}
	private void doDefine() {
		try {
			// Mapped before define runs, so under first-mapping-wins this toString mapping beats
			// any toString mapping made in define. If no handler is found, it is skipped silently.
			Method fromToStr = ReflectionCache.getCache(Object.class).getDeclaredMethod("toString", new Class[0]);
			this.implement(fromToStr);
		} catch (NoSuchMethodException e) {
		}
		this.define();
	}
	/**
	 * Fallback for calls with no interceptor and no handler. An override that throws
	 * NoSuchMethodError gets the expected handler signature logged by intercept.
	 */
	protected Object onUnimplemented(Object proxy, Method method,
			Object[] args, MethodProxy mProxy) throws Throwable {
		return mProxy.invokeSuper(proxy, args);
	}
	protected abstract void define();
	public void init(Proxy built) {
		
	}
	public String toString(Proxy proxy, MethodProxy mProxy) throws Throwable {
		// Puts the resolved class name in front of the superclass toString of the proxy.
		return "proxies: " + proxy.getResolvedClass().getName() + " " + mProxy.invokeSuper(proxy,NO_ARGS);
	}
}
