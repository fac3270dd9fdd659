/*
 * Keeps a registry of ClassMapping objects, indexed first by Java package and then by class, and
 * fills it at construction time. The constructor calls init, which reads every resource named by
 * getListingsResourceName and resolves each listed line as a class-loader resource. It then hands
 * those URLs to the subclass's doLoadPackageMappingImpl and indexes each class mapping that comes
 * back. Lookups by package or class throw NoSuchMappingException when nothing is registered.
 * createClassMapping lets the subclass build a mapping on demand and registers it.
 */
package ca.pelvirex.java.mapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class MappingFactory {
	private static Logger log = Logger.getLogger(MappingFactory.class);
	/**
	 * Two-level index from package to class to mapping. Inner maps are created on first use, and a
	 * later mapping for the same class replaces the earlier one.
	 */
	private Map<Package, Map<Class<?>, ClassMapping>> classMappingsByPackage = new HashMap<Package, Map<Class<?>, ClassMapping>>();

	protected MappingFactory() {
		init();
	}

	/**
	 * Loads each URL in iteration order. The first MappingException stops the loop and propagates,
	 * and mappings from earlier URLs stay registered.
	 */
	public void doLoadPackageMappings(Collection<URL> packageMappingFiles)
			throws MappingException {
		Iterator<URL> i = packageMappingFiles.iterator();
		while (i.hasNext()) {
			doLoadPackageMapping(i.next());
		}
	}

	public PackageMapping doLoadPackageMapping(URL pkgMappingURL)
			throws MappingException {
		log.debug("Loading package mapping from: " + pkgMappingURL);
		// The subclass parses the resource, and every class mapping it reports is then indexed so
		// that getClassMapping can find it.
		PackageMapping pMapping = doLoadPackageMappingImpl(pkgMappingURL);
		Iterator<ClassMapping> c = pMapping.getClassMappings().iterator();
		while (c.hasNext()) {
			ClassMapping cMapping = c.next();
			Class<?> currClass = cMapping.getForClass();
			log.debug("Added class mapping: " + currClass.getPackage() + "->"
					+ cMapping);
			addClassMapping(cMapping);
		}
		return pMapping;
	}

	protected abstract PackageMapping doLoadPackageMappingImpl(URL packageXML)
			throws MappingException;

	/**
	 * Creates the inner map for the mapping's package on first use, then stores the entry for the
	 * class or replaces an existing one.
	 */
	public void addClassMapping(ClassMapping mapping) {
		Map<Class<?>, ClassMapping> classMappingsByClass = classMappingsByPackage
				.get(mapping.getForClass().getPackage());
		if (classMappingsByClass == null) {
			classMappingsByClass = new HashMap<Class<?>, ClassMapping>();
			classMappingsByPackage.put(mapping.getForClass().getPackage(),
					classMappingsByClass);
		}
		classMappingsByClass.put(mapping.getForClass(), mapping);
	}

	public Collection<ClassMapping> getClassMappingsForPackage(Package pkg)
			throws NoSuchMappingException {
		Map<Class<?>, ClassMapping> classMappingsByClass = classMappingsByPackage
				.get(pkg);
		if (classMappingsByClass == null) {
			throw new NoSuchMappingException(pkg);
		}
		// Returns the live values view of the inner map, so later additions for this package show
		// up in it.
		return classMappingsByClass.values();
	}

	public ClassMapping getClassMapping(Class<?> forClass)
			throws NoSuchMappingException {
		Map<Class<?>, ClassMapping> classMappingsByClass = classMappingsByPackage
				.get(forClass.getPackage());

		// For an unknown package, the exception created in the try propagates only after the
		// finally block has logged every known class name at info level, one per line with a
		// leading space.
		if (classMappingsByClass == null) {
			try {
				throw new NoSuchMappingException(forClass.getPackage());
			} finally {
				String msg = "";
				Iterator<Package> i = classMappingsByPackage.keySet()
						.iterator();
				while (i.hasNext()) {
					Package pkg = i.next();
					Map<Class<?>, ClassMapping> cbp = classMappingsByPackage
							.get(pkg);
					Iterator<Class<?>> p = cbp.keySet().iterator();
					while (p.hasNext())
						msg += " " + p.next().getName() + "\n";
				}
				log.info("The following "
						+ this.getClass().getSimpleName()
						+ " class mappings are known:\n" + msg);
			}
		}
		// Reached when the package is known but this class is not, e.g. a class of an already
		// loaded package that no mapping file listed.
		ClassMapping result = classMappingsByClass.get(forClass);
		if (result == null) {
			throw new NoSuchMappingException(forClass);
		}
		return result;
	}

	public ClassMapping createClassMapping(Class<?> forClass) {
		// Unlike addClassMapping, the key is forClass itself rather than what the mapping reports,
		// and any existing mapping for that class is overwritten.
		ClassMapping mapping = doCreateClassMapping(forClass);
		Map<Class<?>, ClassMapping> classMappingsByClass = classMappingsByPackage
				.get(forClass.getPackage());
		if (classMappingsByClass == null) {
			classMappingsByClass = new HashMap<Class<?>, ClassMapping>();
			classMappingsByPackage.put(forClass.getPackage(),
					classMappingsByClass);
		}
		classMappingsByClass.put(forClass, mapping);
		return mapping;
	}

	protected abstract ClassMapping doCreateClassMapping(Class<?> forClass);

	protected void init() {
		loadPackageMappings();
	}

	/**
	 * Reads every resource on the class path that carries the listing name, one per jar or
	 * directory, and treats each line as a resource path. Lines starting with "#" are skipped, and
	 * paths the class loader cannot find are dropped without a message.
	 */
	protected void loadPackageMappings() throws MappingException {
		log.info("Loading mappings: " + getClass().getName());
		Collection<URL> packageMappingURLs = new ArrayList<URL>();
		try {
			String name = getListingsResourceName();
			if (name != null) {
				Enumeration<URL> urls = getClass().getClassLoader()
						.getResources(name);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					log.info("Loading package mappings from:" + url);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()));
					String line = in.readLine();
					while (line != null) {
						line = line.trim();
						if (!line.startsWith("#")) {
							URL res = getClass().getClassLoader().getResource(
									line);
							if (res != null) {
								log.info(" Loading from resource:" + line);
								packageMappingURLs.add(res);
							}
						}
						line = in.readLine();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		doLoadPackageMappings(packageMappingURLs);
	}

	// override this if you have a resource that lists mappings.
	protected String getListingsResourceName() {
		return null;
	}

	/**
	 * Matches names ending in ".xml" in any letter case, e.g. "Orders.Xml".
	 */
	protected boolean isPackageMappingFile(File currEntry) {
		return currEntry.getName().toUpperCase().endsWith(".XML");
	}

	protected abstract PackageMappingImpl doCreatePackageMapping(
			Package forPackage);

}
