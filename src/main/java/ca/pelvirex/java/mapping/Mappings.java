/*
 * Contract for one family of mappings, looked up per package and per class, where isMapable lets
 * an implementation refuse a class. The "mapped" key is the one MappingsManager passes to
 * ResourceValue.instantiateValues.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.Register;

import java.io.InvalidClassException;

@Register("mapped")
public interface Mappings {
	boolean hasPackageMapping(Package forPackage);

	PackageMapping getPackageMapping(Package forPackage);

	ClassMapping getClassMapping(Class<?> forClass) throws InvalidClassException;

	boolean hasClassMapping(Class<?> forClass);

	boolean isMapable(Class<?> currClass);
}
