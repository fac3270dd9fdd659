/*
 * Connects the class scanner to the registered Mappings. Start and finish events bracket a scan,
 * and each StateEvent carries one scanned Class in its payload, which handle offers to every
 * Mappings from MappingsManager. For each Mappings that accepts the class, the package mapping is
 * fetched or created and asked for the class mapping, which creates it. Packages that gain a
 * mapping are recorded per Mappings in modifiedPkgsByMapping, which the start of each scan clears.
 * main forwards its arguments to the scanner with this class added as handler.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.FinishEvent;
import ca.pelvirex.java.notify.event.StartEvent;
import ca.pelvirex.java.notify.event.StateEvent;
import ca.pelvirex.java.scanner.ScannerHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Listens to class scan events and creates a mapping for each scanned class
 * with every registered {@link Mappings}. Run through main, which hands this
 * class to ca.pelvirex.java.scanner.ClassScanner as handler (-h).
 */
@Deprecated
public class MappingRegistrar extends ScannerHandler {
	private final static Logger log = Logger.getLogger(MappingRegistrar.class);

	/**
	 * For each Mappings, maps package name to the package mapping touched during the current scan.
	 * A package appears once however many of its classes were mapped.
	 */
	private Map<Mappings, Map<String, PackageMapping>> modifiedPkgsByMapping = new HashMap<Mappings, Map<String, PackageMapping>>();

	@Override
	public void onScanStart() {
		modifiedPkgsByMapping.clear();
	}

	@Override
	public boolean onEvent(Object notifier, Event event) {
		if (event instanceof StartEvent) {
			onScanStart();
		} else if (event instanceof FinishEvent) {
			onScanEnd();
		} else if (event instanceof StateEvent) {
			StateEvent evt = (StateEvent) event;
			Class<?> scanned = (Class<?>) evt.payload;
			try {
				handle(scanned);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	@Override
	public void handle(Class<?> currClass) {
		Iterator<Mappings> m = MappingsManager.getMappings().iterator();
		while (m.hasNext()) {
			Mappings currMappings = m.next();

			// Deprecated classes, interfaces and abstract classes get no mapping from any
			// Mappings. The deprecated check continues, so it logs once per Mappings, while the
			// other two checks return at once.
			if (currClass.isAnnotationPresent(Deprecated.class)) {
				log.info("Skipping " + currClass.getName()
						+ " as it is deprecated.");
				continue;
			}

			if (currClass.isInterface()) {
				log.debug("Skipping interface: " + currClass.getName());
				return;
			}

			if (Modifier.isAbstract(currClass.getModifiers())) {
				log.debug("Skipping abstract class: " + currClass.getName());
				return;
			}

			if (!currMappings.isMapable(currClass)) {
				log.debug(currMappings.getClass().getName()
						+ " refused class: " + currClass.getName());
				continue;
			}

			PackageMapping pkgMapping = currMappings
					.getPackageMapping(currClass.getPackage());
			try {
				if (log.isDebugEnabled()) {
					log.debug("---\nCreating " + currMappings.getClass().getName()
							+ " mapping for: " + currClass.getName());
				}
				// getClassMapping creates the mapping as a side effect. The null branch covers
				// package mappings that return null instead.
				if (pkgMapping.getClassMapping(currClass) == null) {
					log.info(currMappings.getClass().getName() + " rejected "
							+ currClass.getName());
				} else {
					log.debug("Adding: " + pkgMapping.getClass().getName());
					getModListByMappings(currMappings).put(
							pkgMapping.getForPackage().getName(), pkgMapping);
					if (log.isDebugEnabled()) {
						log.debug("Created " + currMappings.getClass().getName()
								+ " mapping for: " + currClass.getName());
					}
				}
			} catch (MappingException e) {
				System.err.println("Error: " + e.getMessage());
				log.error(e.getMessage(), e);
			} catch (Throwable e) {
				System.err.println("Error creating mapping for: "
						+ currClass.getSimpleName() + ". Skipping.  See log.");
				log.error("Error creating mapping for: "
						+ currClass.getName(), e);
			} finally {
				if (log.isDebugEnabled())
					log.debug("---");
			}
		}
		return;
	}

	private Map<String, PackageMapping> getModListByMappings(Mappings currMappings) {
		Map<String, PackageMapping> mods = modifiedPkgsByMapping.get(currMappings);
		if (mods == null) {
			mods = new HashMap<String, PackageMapping>();
			modifiedPkgsByMapping.put(currMappings, mods);
		}
		return mods;
	}

	@Override
	public void onScanEnd() {
	}

	public static void main(String[] args) {

		// Example: arguments "a b" become "a b -h ca.pelvirex.java.mapping.MappingRegistrar".
		String[] scannerArgs = new String[args.length + 2];
		for (int i = 0; i < args.length; i++)
			scannerArgs[i] = args[i];

		scannerArgs[scannerArgs.length - 2] = "-h";
		scannerArgs[scannerArgs.length - 1] = MappingRegistrar.class.getName();
		try {
			// The scanner's static main is found by name at run time, and the receiver passed to
			// invoke is ignored. Wrapping scannerArgs in an Object array passes it as the single
			// String[] argument.
			Class<?> cls = Class.forName("ca.pelvirex.java.scanner.ClassScanner");
			Method method = cls.getDeclaredMethod("main", String[].class);
			method.invoke(cls, new Object[] { scannerArgs });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
