/*
 * Mappings for the classes of one Java package: a listing of them, the package itself, a lookup
 * that may throw InvalidClassException and a test that does not throw.
 */
package ca.pelvirex.java.mapping;

import java.io.InvalidClassException;
import java.util.Collection;

public interface PackageMapping {

	public abstract Collection<ClassMapping> getClassMappings();

	public Package getForPackage();

	public ClassMapping getClassMapping(Class<?> classToMap)
			throws InvalidClassException;

	public boolean hasClassMapping(Class<?> classToMap);

}
