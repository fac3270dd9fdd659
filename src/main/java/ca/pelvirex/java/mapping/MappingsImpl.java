/*
 * Base Mappings that keeps package mappings keyed by package name and creates missing ones on
 * request. getPackageMapping builds one through the subclass's constructPackageMapping, runs its
 * init, stores it and then calls afterCreatePackageMapping. Class lookups delegate to the package
 * mapping, which creates class mappings the same way. isMapable accepts every class unless a
 * subclass overrides it.
 */
package ca.pelvirex.java.mapping;

import java.io.InvalidClassException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class MappingsImpl implements Mappings {
	private static final Logger log = Logger.getLogger(MappingsImpl.class);

	/**
	 * The TreeMap keeps keys in package-name order.
	 */
	private final Map<String, PackageMapping> packageMappingsByPackage = new TreeMap<String, PackageMapping>();

	protected MappingsImpl() {
	}

	/**
	 * A null mapping is ignored, and a mapping for an already known package replaces the old one.
	 */
	public void addPackageMapping(PackageMapping mapping) {
		if (mapping != null) {
			packageMappingsByPackage.put(mapping.getForPackage().getName(),
					mapping);
			log.debug("added package mapping for package: "
					+ mapping.getForPackage().getName());
		}
	}

	@Override
	public PackageMapping getPackageMapping(Package forPackage) {
		if (packageMappingsByPackage == null) {
			throw new NullPointerException(
					"Package mappings by package is null??!");
		}
		PackageMapping mapping = packageMappingsByPackage.get(forPackage
				.getName());
		if (mapping == null) {
			// The mapping is stored before afterCreatePackageMapping runs, so a hook that asks for
			// the same package gets this instance rather than a second one.
			mapping = constructPackageMapping(forPackage);
			((PackageMappingImpl) mapping).init();
			packageMappingsByPackage.put(forPackage.getName(), mapping);
			afterCreatePackageMapping(mapping);
		}
		return mapping;
	}

	protected void afterCreatePackageMapping(PackageMapping mapping) {
		// override to adjust a newly created package mapping.
	}

	@Override
	public boolean hasPackageMapping(Package forPackage) {
		return packageMappingsByPackage.containsKey(forPackage.getName());
	}

	@Override
	public boolean hasClassMapping(Class<?> forClass) {
		// Checking hasPackageMapping first means this test never creates an empty package mapping.
		return hasPackageMapping(forClass.getPackage())
				&& getPackageMapping(forClass.getPackage()).hasClassMapping(
						forClass);
	}

	@Override
	public ClassMapping getClassMapping(Class<?> forClass)
			throws InvalidClassException {
		// Unlike hasClassMapping, this creates both the package mapping and the class mapping when
		// either is missing. An InvalidClassException from building the class mapping propagates.
		return getPackageMapping(forClass.getPackage())
				.getClassMapping(forClass);
	}

	protected abstract PackageMappingImpl constructPackageMapping(
			Package forPackage);

	@Override
	public boolean isMapable(Class<?> currClass) {
		return true;
	}
}
