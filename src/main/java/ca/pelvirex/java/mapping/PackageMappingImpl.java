/*
 * Base package mapping that holds its class mappings twice. classMappings is a list annotated for
 * XML under "class" nodes and filled through addClassMapping, and the transient
 * classMappingsByClass index serves lookups. getClassMapping creates a missing mapping through
 * constructClassMapping, registers it in both places, links it back to this package, and runs init
 * and afterCreateClassMapping. If either of those throws InvalidClassException, the registration
 * is undone. getClassMappings reads the index and sorts the result by class name.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;

import java.io.File;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class PackageMappingImpl implements PackageMapping {
	private static Logger log = Logger.getLogger(PackageMappingImpl.class);

	@GetMethod("getClassMappings")
	@AddMethod("addClassMapping")
	@XMLNodeName("class")
	private Collection<ClassMapping> classMappings = new ArrayList<ClassMapping>();

	/**
	 * Holds one entry per class. The list may hold the same class more than once if
	 * addClassMapping is called for it twice.
	 */
	protected transient Map<Class<?>, ClassMapping> classMappingsByClass = new HashMap<Class<?>, ClassMapping>();

	protected transient File source;
	protected transient Package forPackage = null;
	transient MappingsImpl mappings = null;

	protected PackageMappingImpl() { }

	public PackageMappingImpl(Package forPackage) {
		this.forPackage = forPackage;
	}

	@Override
	public boolean hasClassMapping(Class<?> forClass) {
		return classMappingsByClass.get(forClass) != null;
	}

	@Override
	public ClassMapping getClassMapping(Class<?> classToMap)
			throws InvalidClassException {
		ClassMappingImpl classMapping = (ClassMappingImpl) classMappingsByClass
				.get(classToMap);
		if (classMapping == null) {
			// Registering before init means code reached from init or the hook finds this mapping
			// through the index instead of building a second one.
			classMapping = constructClassMapping(classToMap);
			classMappingsByClass.put(classToMap, classMapping);
			classMapping.pkgMapping = this;
			classMappings.add(classMapping);
			try {
				classMapping.init();
				afterCreateClassMapping(classMapping);
				log.debug("Added class mapping: " + classMapping);
			} catch (InvalidClassException e) {
				// The rollback removes both entries, so the same class can be tried again later.
				classMappingsByClass.remove(classToMap);
				classMappings.remove(classMapping);
				throw e;
			}
		}

		return classMapping;
	}

	protected void afterCreateClassMapping(ClassMapping classMapping)
			throws InvalidClassException {
		// override to manipulate mapping
	}

	protected abstract ClassMappingImpl constructClassMapping(Class<?> forClass)
			throws InvalidClassException;

	@Override
	public Collection<ClassMapping> getClassMappings() {
		// sorted by class name
		Map<String, ClassMapping> result = new TreeMap<String, ClassMapping>();
		Iterator<ClassMapping> i = classMappingsByClass.values().iterator();
		while (i.hasNext()) {
			ClassMapping curr = i.next();
			result.put(curr.getForClass().getName(), curr);
		}
		return result.values();
	}

	/**
	 * Adds a mapping made elsewhere, as @AddMethod on classMappings names it, to the list and the
	 * index.
	 */
	public void addClassMapping(ClassMapping toAdd) {
		classMappings.add(toAdd);
		classMappingsByClass.put(toAdd.getForClass(), toAdd);
		// Only a ClassMappingImpl gets a back-reference. Other implementations are indexed but not
		// linked to this package.
		if (toAdd instanceof ClassMappingImpl)
			((ClassMappingImpl) toAdd).pkgMapping = this;
	}

	public void removeClassMapping(ClassMapping toRemove) {
		// Removes from the list first, and for a null argument only that step runs.
		classMappings.remove(toRemove);
		if (toRemove != null)
			classMappingsByClass.remove(toRemove.getForClass());
	}

	public void setForPackage(Package forPackage) {
		this.forPackage = forPackage;
	}

	public String getPackageName() {
		return forPackage != null ? forPackage.getName() : null;
	}

	public void setPackageName(String name) {
		// Package.getPackage returns null for a package the class loader has not defined, which
		// leaves getPackageName and getForPackage returning null.
		this.forPackage = Package.getPackage(name);
	}

	@Override
	public Package getForPackage() {
		return forPackage;
	}

	public ClassMapping getClassMappingFor(Class<?> forClass)
			throws NoSuchMappingException {
		// Unlike getClassMapping, this never creates a mapping.
		ClassMapping result = classMappingsByClass.get(forClass);
		if (result == null) {
			throw new NoSuchMappingException(forClass);
		}
		return result;
	}

	@Override
	public String toString() {
		String msg = "";
		Iterator<ClassMapping> i = getClassMappings().iterator();
		while (i.hasNext()) {
			ClassMapping c = i.next();
			msg += c.toString();
			if (i.hasNext()) {
				msg += "\n";
			}
		}
		// Prints "unknown" when no package is set, then one class mapping per line in class-name
		// order.
		return "package:" + (getForPackage() != null ? (getForPackage().getName()) : "unknown")
				+ "\nClasses:\n" + msg ;
	}

	/**
	 * Called by MappingsImpl.getPackageMapping right after construction, and empty by default.
	 */
	public void init() {
	}
}
