/*
 * Static registry of one Mappings instance per implementing class. It is filled once, at class
 * initialisation, from the objects ResourceValue.instantiateValues returns for the "mapped" key.
 * Lookup by class throws a NullPointerException with a classpath hint when that class was not
 * discovered, and the no-argument getMappings returns all instances.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.resource.ResourceValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MappingsManager {

	private static final Logger log = Logger.getLogger(MappingsManager.class);

	private static Map<Class<? extends Mappings>, Mappings> mappingsByClass = new HashMap<Class<? extends Mappings>, Mappings>();
	static {
		List<Object> mappingClasses = ResourceValue.instantiateValues("mapped");
		for (Object m : mappingClasses) {
			Mappings curr = (Mappings) m;
			log.debug("Discovered mappings class: " + curr.getClass().getName());
			// If two discovered objects share a class, only the later one is kept.
			mappingsByClass.put(curr.getClass(), curr);
		}
	}

	public static Mappings getMappings(Class<? extends Mappings> mappingsClass) {
		Mappings mappings = mappingsByClass.get(mappingsClass);
		if (mappings == null) {
			throw new NullPointerException(
					"Not a mappings class: " + mappingsClass.getName()
							+ ".  Ensure jar containing: "
							+ mappingsClass.getSimpleName()
							+ " is on the classpath.");
		}
		return mappings;
	}

	public static Collection<Mappings> getMappings() {
		// Live values view of the static map.
		return mappingsByClass.values();
	}
}
