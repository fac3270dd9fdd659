/*
 * Base for scan handlers that collect each concrete class implementing a given type and record
 * their names as ResourceValue entries under a tag. Names gather in vals during a scan, are
 * dropped when a scan starts, and go to ResourceValue.add in one call when it finishes.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ImplementInterfaceScanner extends ScannerHandler {

	/** Class logger */
	private Logger log;
	private Class<?> interfaceClass;
	private String tag;
	private List<ResourceValue> vals = new ArrayList<ResourceValue>();

	protected ImplementInterfaceScanner(Class<?> interfaceClass) {
		this.interfaceClass = interfaceClass;
		// The tag defaults to the interface's simple name, e.g. Runnable gives "Runnable"; the
		// second constructor replaces it.
		this.tag = interfaceClass.getSimpleName();
		this.log = Logger.getLogger(getClass());
	}

	protected ImplementInterfaceScanner(Class<?> interfaceClass,
			String resourceValueTag) {
		this(interfaceClass);
		this.tag = resourceValueTag;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public boolean canHandle(Class<?> found) {
		if (found.equals(interfaceClass)) {
			// Don't handle the interface exactly
			return false;
		}
		// The base filters such as @Ignore are not applied, because this override does not call
		// super.canHandle.
		if (!ReflectionCache.getCache(found).eventuallyImplements(
				interfaceClass)) {
			// Not of interface
			return false;
		}
		if (Modifier.isAbstract(found.getModifiers())) {
			log.debug("REJECTED: " + found.getName()
					+ " is abstract implementation of "
					+ interfaceClass.getName());
			return false;
		} else {
			log.debug("Accepting: " + found.getName()
					+ " as is full implementation of "
					+ interfaceClass.getName());
			return true;
		}

	}

	@Override
	public void handle(Class<?> found) throws Exception {
		log.info("Found " + interfaceClass.getSimpleName() + ": "
				+ found.getName());
		vals.add(new ResourceValue(tag, found.getName()));
	}

	@Override
	public void onScanStart() {
		vals.clear();
	}

	@Override
	public void onScanEnd() {
		try {
			ResourceValue.add(vals);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
