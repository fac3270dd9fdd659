/*
 * Caches reflective lookups per class. getCache hands out one ReflectionCache per class,
 * unwrapping proxy class names and keeping at most 100 instances in least-recently-used order.
 * Each instance fills its arrays and maps of methods, constructors, fields and interfaces on first
 * use and reuses them after that. Lookups that miss on the class itself recurse through getCache
 * on the superclass, so one query can create or refresh caches along the whole superclass chain.
 * construct resolves a declared constructor and turns reflective failures into logged exceptions.
 * Only getCache is synchronized; instance state has no lock.
 */
package ca.pelvirex.java.reflect;

import ca.pelvirex.java.collection.ExpiringHashMap;
import ca.pelvirex.java.util.ClassUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ReflectionCache<D> {

	/**
	 * Cache key for a method: a name plus parameter types. It is an inner class, so each key
	 * belongs to a ReflectionCache instance, though equals only looks at name and params.
	 */
	public class MethodKey {

		private final String name;
		private final Class<?>[] params;

		/**
		 * The constructor rewrites proxy entries in the caller's params array in place, so the
		 * caller's array also ends up holding the resolved classes.
		 */
		public MethodKey(String name, Class<?>[] params) {
			this.name = name;
			this.params = params;
			if (params!=null) {
				for (int i = 0; i < params.length; i++) {
					params[i] = resolveClassIfProxy(params[i]);
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ReflectionCache<?>.MethodKey)) {
				return false;
			}
			MethodKey key = (MethodKey) obj;
			if (!name.equals(key.name)) {
				return false;
			}
			// Null params, any parameters, only equal null params.
			if (params == null || key.params == null) {
				return params == key.params;
			}
			if (key.params.length != params.length) {
				return false;
			}
			for (int i = 0; i < params.length; i++) {
				// Class objects are compared by identity, which is enough because a Class loaded
				// by one loader is a single instance.
				if (params[i] != key.params[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Class objects hash by identity, as equals compares them.
			return name.hashCode() * 31 + Arrays.hashCode(params);
		}

	}

	/**
	 * Shared by all instances and guarded only by the synchronized getCache; cacheOrderList holds
	 * the same classes in least-recently-used-first order.
	 */
	private static Map<Class<?>, ReflectionCache<?>> cacheByClass = new HashMap<Class<?>, ReflectionCache<?>>();
	private static List<Class<?>> cacheOrderList = new Vector<Class<?>>();
	/**
	 * Memoized serialVersionUID; fetchedVersion marks a finished lookup so a null result is not
	 * recomputed.
	 */
	private Long version;
	private boolean fetchedVersion = false;

	private final Class<D> forClass;
	private final Map<MethodKey, Method> methodByKey = new ExpiringHashMap<MethodKey, Method>(
			5000, 500);
	private final Map<Class<?>[], Constructor<?>> constructorsByClasses = new ExpiringHashMap<Class<?>[], Constructor<?>>(
			5000, 500);
	/**
	 * These lazily filled arrays are handed out as they are, so every caller shares one array per
	 * cache.
	 */
	private Constructor<?>[] declaredConstructors;
	private final Map<Class<?>[], Constructor<?>> declaredConstructorsByClasses = new ExpiringHashMap<Class<?>[], Constructor<?>>(
			5000, 500);
	private Method[] methods;
	private Method[] declaredMethods;
	private Constructor<?>[] constructors;
	private static final Logger log = Logger.getLogger(ReflectionCache.class);
	private static final int MAX_CACHED = 100;
	private Class<?>[] classes;
	/**
	 * Filled from getDeclaredFields on first use; a class with no declared fields stays empty and
	 * is rescanned on each call.
	 */
	private final Map<String, Field> fieldsByName = new HashMap<String, Field>();
	private final Class<?> superClass;
	private boolean useAccessibility = false;
	private Class<?>[] allInterfaces = null;
	private boolean resolvedInterfaces = false;
	/**
	 * Memo of eventuallyImplements answers, false ones included.
	 */
	private final Map<Class<?>, Boolean> implementsClasses = new HashMap<Class<?>, Boolean>();
	private static boolean classpathDumped = false;

	private ReflectionCache(Class<D> forClass) {
		if (forClass == null) {
			throw new NullPointerException("Tried to get cache for null!");
		}
		this.forClass = forClass;
		this.superClass = forClass.getSuperclass();
	}

	/**
	 * Sets the accessibility flag to "true" on methods and constructors
	 * obtained through this cache
	 */
	public void setUseAccessibility() {
		useAccessibility = true;
	}

	/**
	 * A hit moves the class to the end of cacheOrderList; a miss adds it there. When the list
	 * exceeds MAX_CACHED (100), the entry at index 0, the least recently requested, is evicted. So
	 * with 100 cached classes, requesting a 101st drops the oldest one.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <D> ReflectionCache<D> getCache(Class<D> forClass) {
		forClass = resolveClassIfProxy(forClass);
		ReflectionCache<D> cache = (ReflectionCache<D>) cacheByClass
				.get(forClass);
		if (cache == null) {
			cache = new ReflectionCache<D>(forClass);
			cacheByClass.put(forClass, cache);
			cacheOrderList.add(forClass);
			if (cacheOrderList.size() > MAX_CACHED) {
				Class<?> toRemove = cacheOrderList.remove(0);
				cacheByClass.remove(toRemove);
			}
		} else {
			cacheOrderList.remove(forClass);
			cacheOrderList.add(forClass);
		}
		return cache;
	}

	/**
	 * A class name containing "$$Enhancer" is cut at that marker, so "com.x.Foo$$Enhancer$$1a"
	 * becomes "com.x.Foo", loaded through the proxy's own class loader. If loading fails, the
	 * proxy class itself is kept.
	 */
	private static <D> Class<D> resolveClassIfProxy(Class<D> forClass) {
		if (forClass.getName().contains("$$Enhancer")) {
			int pos = forClass.getName().indexOf("$$Enhancer");
			String cn = forClass.getName().substring(0, pos);
			try {
				forClass = (Class<D>) forClass.getClassLoader().loadClass(cn);
			} catch (ClassNotFoundException e) {
				log.warn("Ignoring error resolving proxy: " + forClass, e);
			}
		}
		return forClass;
	}

	/**
	 * Unlike getDeclaredMethod, getMethod only looks in forClass itself and relies on
	 * Class.getDeclaredMethod, which needs exact parameter types. It shares methodByKey with
	 * _getDeclaredMethod under the same key.
	 */
	public Method getMethod(String name) throws SecurityException,
			NoSuchMethodException {
		return getMethod(name, null);
	}

	/**
	 * Fetches a declared method of this class from cache
	 */
	public Method getMethod(String name, Class<?>[] params)
			throws SecurityException, NoSuchMethodException {
		MethodKey key = new MethodKey(name, params);

		Method result = methodByKey.get(key);
		if (result == null) {
			result = forClass.getDeclaredMethod(name, params);
			methodByKey.put(key, result);
		}
		return result;
	}

	public Method getDeclaredMethod(String name) throws SecurityException,
			NoSuchMethodException {
		// An empty array, unlike null, restricts the match to methods with no parameters.
		return getDeclaredMethod(name, new Class[0]);
	}

	public Method getDeclaredMethod(String name, Class<?>... params)
			throws SecurityException, NoSuchMethodException {
		return _getDeclaredMethod(name, forClass, params);
	}

	/**
	 * orig carries the class first asked for down the superclass recursion, so the final
	 * NoSuchMethodException names it rather than Object.
	 */
	private Method _getDeclaredMethod(String name, Class<?> orig,
			Class<?>... params) throws SecurityException, NoSuchMethodException {
		MethodKey key = new MethodKey(name, params);
		Method result = methodByKey.get(key);
		if (result == null) {
			if (log.isDebugEnabled()) {
				log.debug("Looking for: "
						+ ClassUtil.createMethodSignature(forClass, name,
								params));
			}
			Method[] methods = forClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method currMethod = methods[i];
				log.debug("Trying method: " + currMethod.getName());
				Class<?>[] currParams = currMethod.getParameterTypes();
				if (currMethod.getName().equals(name)) {
					log.debug("Found method: " + currMethod.getName());
					// Null params accept the first method of that name whatever its parameters;
					// getDeclaredMethods returns methods in no set order, so with overloads the
					// pick is not fixed.
					if (params == null) {
						result = currMethod;
						break;
					} else if (currParams.length == params.length) {
						boolean matches = true;
						for (int paramNum = 0; paramNum < params.length; paramNum++) {
							log.debug("Param" + paramNum + ": "
									+ params[paramNum].getName());
							// Matching is by assignability, not exact type: a declared Object
							// parameter accepts a supplied String, and the first such method found
							// wins.
							if (!currParams[paramNum]
									.isAssignableFrom(params[paramNum])) {
								log.debug("Rejected: Param["
										+ paramNum
										+ "] found:"
										+ params[paramNum].getName()
										+ " not assignable as required:"
										+ currParams[paramNum].getName());
								matches = false;
								break;
							}
						}
						if (matches) {
							result = currMethod;
							break;
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("But, method params do not match:");
							String temp = "";
							for (int j = 0; j < params.length; j++) {
								temp += "" + params[j].getName();
								if (j + 1 < params.length) {
									temp += ", ";
								}
							}
							log.debug("Wanted: " + currMethod.getName() + "("
									+ temp + ")");

							temp = "";
							for (int j = 0; j < currParams.length; j++) {
								temp += "" + currParams[j].getName();
								if (j + 1 < currParams.length) {
									temp += ", ";
								}
							}
							log.debug("But found: " + currMethod.getName()
									+ "(" + temp + ")");
						}
					}
				}
			}
			// On a miss here, the search moves to the superclass's cache; that call stores the hit
			// in its own map, and this level stores it too.
			if (result == null) {
				Class<?> superclass = forClass.getSuperclass();
				if (superclass == null) {
					throw new NoSuchMethodException("No method: "
							+ ClassUtil.createMethodSignature(orig, name,
									params));
				}
				result = getCache(superclass).
					_getDeclaredMethod(name, orig, params);
			}
			methodByKey.put(key, result);
		}
		// setAccessible is applied on every call while this instance's flag is set, including on
		// cache hits, because the flag may be set after the method was cached.
		if (useAccessibility) {
			result.setAccessible(true);
		}
		return result;
	}

	public Method[] getMethods() {
		if (methods == null) {
			methods = forClass.getMethods();
		}
		return methods;
	}

	public Method[] getDeclaredMethods() {
		if (declaredMethods == null) {
			declaredMethods = forClass.getDeclaredMethods();
		}
		return declaredMethods;
	}

	public Constructor<?> getConstructor() throws SecurityException,
			NoSuchMethodException {
		return getConstructor((Class[]) null);
	}

	public Constructor<?> getConstructor(Class<?>... paramClasses)
			throws SecurityException, NoSuchMethodException {
		// Hits and misses depend on how the map matches array keys; a miss calls
		// Class.getConstructor, which finds public constructors only, with exact parameter types.
		Constructor<?> result = constructorsByClasses.get(paramClasses);
		if (result == null) {
			try {
				result = forClass.getConstructor(paramClasses);
			} catch (NoSuchMethodException e) {
				// The reflective exception is replaced by one whose message carries the readable
				// signature.
				throw new NoSuchMethodException("Could not find constructor: "
						+ ClassUtil.createMethodSignature(forClass,
								paramClasses));
			}
			constructorsByClasses.put(paramClasses, result);
		}
		return result;
	}

	/**
	 * Ignores any accessibility modifiers on the constructor
	 * 
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public Constructor<?> getDeclaredConstructor() throws SecurityException,
			NoSuchMethodException {
		// Resolves to the Class<?>[] overload; the doc comment on newInstance treats this path as
		// no-arg instantiation.
		return getDeclaredConstructor(null);
	}

	/**
	 * Ignores any accessibility modifiers on the constructor
	 * 
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	@SuppressWarnings("unchecked")
	public Constructor<D> getDeclaredConstructor(Class<?>[] paramClasses)
			throws SecurityException, NoSuchMethodException {
		Constructor<?> constructor = declaredConstructorsByClasses
				.get(paramClasses);
		if (constructor == null) {
			try {
				constructor = forClass.getDeclaredConstructor(paramClasses);
				declaredConstructorsByClasses.put(paramClasses, constructor);
			} catch (NoSuchMethodException e) {
				throw new NoSuchMethodException(
						"Could not find expected constructor: "
								+ ClassUtil.createMethodSignature(forClass,
										paramClasses));
			}
		}
		return (Constructor<D>) forClass.getDeclaredConstructor(paramClasses);
	}

	/**
	 * @return the constructors
	 */
	public Constructor<?>[] getConstructors() {
		if (constructors == null) {
			constructors = forClass.getConstructors();
		}
		return constructors;
	}

	/**
	 * Ignores any accessibility modifiers
	 * 
	 * @return the constructors
	 */
	public Constructor<?>[] getDeclaredConstructors() {
		if (declaredConstructors == null) {
			declaredConstructors = forClass.getDeclaredConstructors();
		}
		return declaredConstructors;
	}

	public Object construct(Class<?>[] classes, Object... objects)
			throws InstantiationException {
		return construct(classes, objects, useAccessibility);
	}

	@SuppressWarnings("unchecked")
	public D construct(Class<?>[] classes, Object[] objects,
			boolean useAccessibility) throws InstantiationException {
		// Checked before any lookup so abstract types fail with a clear message; interfaces also
		// carry the abstract modifier.
		if (Modifier.isAbstract(forClass.getModifiers())) {
			throw new InstantiationException(
					"Could not instantiate abstract class: "+forClass.getName());
		}
		if (Modifier.isInterface(forClass.getModifiers())) {
			throw new InstantiationException(
					"Could not instantiate interface: "+forClass.getName());
		}
		try {
			Constructor<D> constructor = getDeclaredConstructor(classes);
			if (useAccessibility) {
				constructor.setAccessible(true);
			}
			// When objects is null and the constructor takes no parameters,
			// Constructor.newInstance accepts the null array.
			return constructor.newInstance(objects);
		} catch (InstantiationException e) {
			Throwable cause;
			// Walks to the deepest cause in the chain, so the log shows the root failure rather
			// than the wrapper.
			for (cause = e.getCause(); cause != null
					&& cause.getCause() != null; cause = cause.getCause())
				;
			log.warn(
					"Error constructing " + forClass.getName() + "\n"
							+ "\tvia "
							+ ClassUtil.createMethodSignature(forClass,
									classes) + ".\n"
							+ "\tEnsure the constructor exists.",
					cause == null ? e : cause);
			throw e;
		} catch (InvocationTargetException e) {
			// The constructor body itself threw; its target exception is logged and rethrown
			// unchecked, with this message.
			Throwable cause = e;
			if (e.getTargetException() != null) {
				cause = e.getTargetException();
			}
			String msg = "Error constructing " + forClass.getName() + "\n"
					+ "\tvia "
					+ ClassUtil.createMethodSignature(forClass, classes) + ".\n"
					+ "\tEnsure the constructor exists.";
			log.error(msg, cause);
			// classpathDumped is static, so the full classpath is logged at most once per loaded
			// ReflectionCache class, however many constructions fail this way.
			if (cause instanceof NoClassDefFoundError && !classpathDumped) {
				log.warn("The classdef error is probably caused by a "
						+ "class missing from the classpath:\n"
						+ ClassUtil.getClasspathLong());
				classpathDumped  = true;
			}
			throw new RuntimeException(msg, cause);
		} catch (Throwable t) {
			String msg =  "Error constructing " + forClass.getName() + "\n"
					+ "\tvia "
					+ ClassUtil.createMethodSignature(forClass, classes) + ".\n"
					+ "\tEnsure the constructor exists.";
			// A non-static inner class constructor takes the enclosing instance as a hidden first
			// parameter, so a lookup without it finds nothing.
			if (forClass.getName().contains("$")) {
				msg +=	"\n\tAlso ensure internal classes are marked as static.";
			}
			log.error(msg+"\n\tNested: ",t);
			if (t.getCause()!=null) {
				log.error("Cause: ", t.getCause());
			}
			throw new InstantiationException(msg);
		}
	}

	public Class<?>[] getClasses() {
		if (classes == null) {
			classes = forClass.getClasses();
		}
		return classes;
	}

	public D construct() throws InstantiationException {
		return construct((Class[]) null, null, useAccessibility);
	}

	public D construct(boolean useAccessibility)
			throws InstantiationException {
		return construct((Class[]) null, null, useAccessibility);
	}

	/**
	 * Gets the field, preferring fields declared by this class over those of
	 * superclasses
	 * 
	 * @throws NoSuchFieldException
	 */
	public Field getField(String name) throws NoSuchFieldException {
		// Declared fields of this class are checked first; only a miss goes to the superclass
		// cache, so a field here hides a parent's field of the same name.
		if (fieldsByName.isEmpty()) {
			populateFields();
		}
		Field result = fieldsByName.get(name);
		if (result == null) {
			if (this.superClass != null) {
				log.debug("Could not find field in " + forClass.getName()
						+ ".  Trying parent.");
				return ReflectionCache.getCache(superClass).getField(name);
			} else {
				// Reached only at the top of the chain, where superClass is null.
				throw new NoSuchFieldException("No such field: "
						+ forClass.getName() + "." + name);
			}
		}
		return result;
	}

	private void populateFields() {
		Field[] fields = forClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			fieldsByName.put(fields[i].getName(), fields[i]);
		}
	}

	/**
	 * @return whether a method by this signature is declared on this class or
	 *         a superclass; <br>
	 *         does not mean it is actually callable
	 */
	public boolean hasDeclaredMethod(String name, Class<?>[] params) {
		try {
			getDeclaredMethod(name, params);
			return true;
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fetches method from class and invokes it using cache
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public Object invokeStaticMethod(String name, Class<?>[] paramClasses,
			Object[] paramInstances) throws IllegalArgumentException,
			SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// Static methods ignore the target passed to invoke, so forClass serves only as a
		// placeholder; the method is resolved with assignable parameter matching through
		// superclasses.
		return getDeclaredMethod(name, paramClasses).invoke(forClass,
				paramInstances);
	}

	public Collection<Field> getDeclaredFields() {
		if (fieldsByName.isEmpty()) {
			populateFields();
		}

		return fieldsByName.values();
	}

	/**
	 * Public member classes of this class whose direct superclass is parent
	 */
	public List<Class<?>> getClasses(Class<?> parent) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		Class<?>[] classes = getClasses();
		if (classes.length > 0) {
			for (int i = 0; i < classes.length; i++) {
				Class<?> curr = classes[i];
				if (parent.equals(curr.getSuperclass())) {
					result.add(curr);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null rather than throwing, and checks only this class, unlike getField.
	 */
	public Field getDeclaredField(String name) {
		if (fieldsByName.isEmpty()) {
			populateFields();
		}
		return fieldsByName.get(name);
	}

	public boolean eventuallyImplements(Class<?> interfaceClass) {
		if (implementsClasses.containsKey(interfaceClass)) {
			return implementsClasses.get(interfaceClass);
		}
		Class<?> curr = forClass;
		boolean result = false;
		while (curr != null && !result) {
			// isAssignableFrom already covers superclasses and superinterfaces, so the first pass
			// with forClass settles the result; the answer is memoized afterwards.
			if (interfaceClass.isAssignableFrom(curr)) {
				log.debug(curr.getName() + " implements " + interfaceClass);
				result = true;
				break;
			}
			curr = curr.getSuperclass();
		}
		implementsClasses.put(interfaceClass, result);
		return result;
	}

	public Method getAnyFirstNamedMethod(String methodName)
			throws NoSuchMethodException {
		return getAnyFirstNamedMethod(methodName, new ArrayList<String>());
	}

	/**
	 * Fetches the first method it finds of this name, regardless of parameters.
	 * Names of methods checked along the way are added to misses.
	 */
	public Method getAnyFirstNamedMethod(String methodName, List<String> misses)
			throws NoSuchMethodException {
		Method[] methods = getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				return methods[i];
			} else {
				// Each non-matching method name is recorded as "ClassName.method" for the debug
				// dump at the top of the chain.
				misses.add(this.forClass.getName() + "." + methods[i].getName());
			}
		}
		// The search goes up one superclass per recursion through that class's cache and stops
		// with NoSuchMethodException at the root.
		Class<?> superclass = forClass.getSuperclass();
		if (superclass != null) {
			return getCache(superclass).getAnyFirstNamedMethod(methodName,
					misses);
		} else {
			if (log.isDebugEnabled()) {
				String missStr = "";
				Iterator<String> i = misses.iterator();
				while (i.hasNext()) {
					missStr += "  " + i.next() + "\n";
				}
				log.debug("When searching for:" + methodName
						+ ", tried methods:\n" + missStr);
				log.debug("If methods differ from source (ie method added, "
						+ "but not in scanned list), it could be a "
						+ "classpath problem.");
			}
			throw new NoSuchMethodException("No such method: "
					+ forClass.getName() + "." + methodName);
		}
	}

	/**
	 * Indicates whether any method of this name exists, regardless of
	 * parameters.
	 */
	public boolean hasAnyFirstNamedMethod(String methodName) {
		Method[] methods = getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				return true;
			}
		}
		Class<?> superclass = forClass.getSuperclass();
		if (superclass != null) {
			return getCache(superclass).hasAnyFirstNamedMethod(methodName);
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether forClass is or extends eventualClass
	 */
	public boolean eventuallyExtends(Class<?> eventualClass) {
		Class<?> currClass = forClass;
		// Only the superclass chain is followed, so passing an interface always yields false.
		while (currClass != null) {
			if (currClass.equals(eventualClass)) {
				return true;
			}
			currClass = currClass.getSuperclass();
		}
		return false;

	}

	public Long getVersion() {
		if (fetchedVersion) {
			return version;
		}
		ReflectionCache cache = getCache(forClass);
		// The field is read only for Serializable classes; otherwise version stays null, and
		// fetchedVersion still stops a repeat lookup.
		if (cache.eventuallyImplements(Serializable.class)) {
			Field verField = cache.getDeclaredField("serialVersionUID");
			if (verField != null) {
				verField.setAccessible(true);
				try {
					// serialVersionUID is static, so the object argument to getLong is ignored;
					// any failure is printed and leaves version null.
					version = verField.getLong(forClass);
				} catch (Throwable e) {
					e.printStackTrace(System.err);
				}
			} else {
				System.err.println("WARN: A serialVersionUID field is missing for "
						+ forClass.getName());
			}
		}
		fetchedVersion = true;
		return version;
	}

	public Object construct(Class<?> paramClass, Object paramValue)
			throws InstantiationException {
		return construct(paramClass, paramValue, useAccessibility);
	}

	public Object construct(Class<?> paramClass, Object paramValue,
			boolean useAccessibility) throws InstantiationException {
		// Wraps a single argument in one-element arrays for the main construct.
		return construct(new Class[] { paramClass },
				new Object[] { paramValue }, useAccessibility);
	}

	public Class<?>[] getInterfaces() {
		return forClass.getInterfaces();
	}

	/**
	 * Interfaces visible by this impl through superclasses, i.e., all
	 * interfaces by this implementation and superclasses
	 */
	public Class<?>[] getAllInterfaces() {
		// allInterfaces stays null for a class with no interfaces anywhere in its hierarchy, and
		// that null is returned on every call.
		if (resolvedInterfaces) {
			return allInterfaces;
		}
		List<Class<?>> intList = new ArrayList<Class<?>>();
		getAllInterfaces(this.forClass, intList);
		if (!intList.isEmpty()) {
			String msg = "";
			allInterfaces = new Class[intList.size()];
			for (int i = 0; i < allInterfaces.length; i++) {
				allInterfaces[i] = intList.get(i);
				msg += "\t" + allInterfaces[i].getName() + "\n";
			}
			if (log.isDebugEnabled()) {
				log.debug("Resolved interfaces of: " + this.forClass.getName()
						+ " to\n" + msg);
			}
		}
		resolvedInterfaces = true;
		return allInterfaces;
	}

	/**
	 * Depth-first: this type's own interfaces and their superinterfaces come before the
	 * superclass's. The contains check both drops duplicates and keeps shared superinterfaces from
	 * being walked twice.
	 */
	private void getAllInterfaces(Class<?> implClass, List<Class<?>> intList) {
		Class<?>[] currInts = implClass.getInterfaces();
		for (Class<?> currInt : currInts) {
			if (!intList.contains(currInt)) {
				intList.add(currInt);
				getAllInterfaces(currInt, intList);
			}
		}
		Class<?> superImpl = implClass.getSuperclass();
		if (superImpl != null) {
			getAllInterfaces(superImpl, intList);
		}

	}

	public static ReflectionCache getCache(String className)
			throws ClassNotFoundException {
		// Class.forName here loads through the class loader that defined ReflectionCache.
		return ReflectionCache.getCache(Class.forName(className));
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(forClass.getModifiers());
	}

	public boolean isInterface() {
	    return Modifier.isInterface(forClass.getModifiers()); 
    }

    /**
     * No-arg instantiation, similar to the Class.newInstance() method
     * 
     * @return instance of the object
     * @throws InstantiationException when unable to instantiate this class
     */
	public D newInstance() throws InstantiationException {
	    return construct();
    }

}
