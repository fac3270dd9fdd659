/*
 * Reaches an optional transformer class through reflection, loading it by name once when this
 * class initialises, so this package still runs without it. Each instance builds one transformer
 * for a target class and turns on its ignore-case and secure modes. The three from overloads then
 * forward to it. If loading or construction fails, a warning is logged and the instance stays
 * empty.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.reflect.ReflectionCache;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ReflectClassTransformer {

	private static final Logger log = Logger.getLogger(ReflectClassTransformer.class);

	/**
	 * Stays null when the class cannot be loaded; the constructor checks it before any use.
	 */
	private static ReflectionCache cache;
	static {
		try {
			cache = ReflectionCache.getCache("org.pelvirex.xml.io.ClassTransformer");
		} catch (ClassNotFoundException e) {
			dumpWarn();
		}
	}
	
	private Object inst;
	
	public ReflectClassTransformer(Class<?> ofClass) {
		// Without the outside transformer, inst stays null and every from() returns null.
		if (cache == null) {
			return;
		}
		try {
			// If construction fails, inst stays null, so every from returns null, the same as when
			// the class is missing.
			inst = cache.construct(Class.class, ofClass, false);
			// Each setter is invoked separately, so a failing call is logged without discarding
			// the instance already built.
			try {
				cache.getMethod("setIgnoreCase").invoke(inst);
			} catch (Exception e) {
				log.warn("Error calling ignoreCase", e);
			}
			try {
				cache.getMethod("setSecure").invoke(inst);
			} catch (Exception e) {
				log.warn("Error calling ignoreCase", e);
			}
		} catch (InstantiationException e) {
			dumpWarn();
		}
	}

	private static void dumpWarn() {
		log.warn("XML is not found.   XML transformation will not be performed.  Ensure" +
					" pelvirex-xml.jar in classpath.");
	}
	
	public Object from(String valStr) {
		if (inst == null) {
			return null;
		}
		// Any reflective or transformer failure is rethrown unchecked, with the original exception
		// kept as the cause.
		try {
			return cache.getMethod("from", new Class[]{String.class}).invoke(inst, valStr);
		} catch (Exception e) {
			throw new RuntimeException("Error unmarshalling", e);
		}
	}

	public Object from(Document doc) {
		if (inst == null) {
			return null;
		}
		try {
			return cache.getMethod("from", new Class[]{Document.class}).invoke(inst, doc);
		} catch (Exception e) {
			throw new RuntimeException("Error unmarshalling", e);
		}
	}

	public Object from(Element elem) {
		if (inst == null) {
			return null;
		}
		try {
			return cache.getMethod("from", new Class[]{Element.class}).invoke(inst, elem);
		} catch (Exception e) {
			throw new RuntimeException("Error unmarshalling", e);
		}
	}


}
