package ca.pelvirex.java.mapping;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

/**
 * Reflection-based description of a Java class and its fields.
 */
public interface ClassMapping {

	/**
	 * Retrieves the Java class represented by this mapping.
	 */
	Class<?> getForClass();

	FieldMapping createFieldMapping(Field currField);

	/**
	 * All fields (order guaranteed)
	 */
	Collection<FieldMapping> getFieldMappings();

	/**
	 * New instance of the type described.
	 * 
	 * @throws InstantiationException
	 */
	Object createInstance() throws InstantiationException;

	/**
	 * Throws NoSuchFieldError instead of returning null for an unknown name.
	 */
	FieldMapping getFieldMapping(String field) throws NoSuchFieldError;

	/**
	 * Get all field mappings for the given class
	 */
	Collection<FieldMapping> getFieldMappings(Class<?> ofClass);

	List<String> getFieldPaths();

}
