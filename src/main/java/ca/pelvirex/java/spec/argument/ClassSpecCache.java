/*
 * Keeps one ClassSpecification per class in a map shared across the program, building it from the
 * class on the first request and returning that same instance on later requests.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.spec.SpecificationException;

import java.util.HashMap;
import java.util.Map;

public class ClassSpecCache {

	private static Map<Class<?>, ClassSpecification> specByClass = new HashMap<Class<?>, ClassSpecification>();

	public static ClassSpecification getSpecification(Class<?> reqClass) throws SpecificationException {
		ClassSpecification spec = specByClass.get(reqClass);
		if (spec == null) {
			spec = new ClassSpecification(reqClass);
			specByClass.put(reqClass, spec);
		}
		return spec;
	}

}
