package ca.pelvirex.java.mapping;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Describes how one field of a mapped class is typed, read and written, either through accessor
 * methods or directly.
 */
public interface FieldMapping {

	/**
	 * @return the type of object held in the field
	 * @throws RuntimeException
	 *             where no runtime type has been determined nor explicitly
	 *             declared (as runtime types are only evaluated where directly
	 *             encountered)
	 */
	public String getType();

	public Class<?> getTypeAsClass() throws MappingException;

	public Field getField();

	/**
	 * Converts the string to the field type before assigning it to the instance.
	 */
	public void setFromString(Object instanceToSet, String value)
			throws MappingException, IllegalArgumentException,
			IllegalAccessException;

	public String getName();

	public String getFullName();

	public Object get(Object src) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchFieldException;

	public boolean isSettable();

	public boolean isCollection();

	/**
	 * Creates a new value for the field, assigns it to the instance and returns it.
	 */
	public Object constructInstanceValue(Object instance)
			throws InstantiationException, IllegalArgumentException,
			IllegalAccessException;

	public boolean isComplex();

	public void set(Object src, Object val) throws IllegalArgumentException,
			IllegalAccessException;
}
