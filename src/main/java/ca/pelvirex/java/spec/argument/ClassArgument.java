/*
 * Argument whose value is a Class. The parser may supply a loaded Class directly, while defaults
 * and string input are kept as class names and loaded when read. getValue routes through
 * getClassValue, and getClassInstances and getClassInstance build objects from the resolved
 * classes through reflection.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassArgument extends Argument {

	protected ClassArgument() {

	}

	public ClassArgument(String names[], String description) {
		super(names, description, Class.class);
	}

	@Override
	protected String getTypeName() {
		return Class.class.getName();
	}

	/**
	 * Surrounding whitespace is trimmed before loading, so " java.util.List " resolves. A blank or
	 * missing name and an unknown class both become a SpecificationError, the latter quoting the
	 * untrimmed value. Loading uses the loader of this object's runtime class.
	 */
	public Class<?> getClassValue(ArgumentContext ctx) {
		// The parser hands over the class it loaded; a default is kept by name.
		if (super.getValue(ctx) instanceof Class) {
			return (Class<?>) super.getValue(ctx);
		}
		String className = getValueAsString(ctx);
		if (className != null) {
			className = className.trim();
		}
		if (className == null || className.length() == 0) {
			throw new SpecificationError("No value given for argument: " + getPrimaryName());
		}
		try {
			return getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new SpecificationError(
					"Unknown class: '" + getValueAsString(ctx) + "' for argument:" + getPrimaryName());
		}
	}

	@Override
	public Object getValue(ArgumentContext ctx) {
		return getClassValue(ctx);
	}

	public List<Object> getClassInstances(ArgumentContext ctx)
			throws InstantiationException, ArgumentException, ClassNotFoundException {
		List<Object> results = new ArrayList<Object>();
		Iterator<Class<?>> i = getClassValues(ctx).iterator();
		while (i.hasNext()) {
			Class<?> curr = i.next();
			results.add(ReflectionCache.getCache(curr).construct());
		}

		return results;
	}

	@Override
	public Argument setInstanceValue(Object value) {
		// A Class default is stored as its name, so reading it goes through the name-loading path
		// of getClassValue.
		if (value instanceof Class) {
			return super.setInstanceValue(((Class) value).getName());
		} else {
			return super.setInstanceValue(value);
		}
	}

	public List<Class<?>> getClassValues(ArgumentContext ctx, ClassLoader ldr)
			throws ArgumentException, ClassNotFoundException {
		List<Class<?>> results = new ArrayList<Class<?>>();
		if (super.getValue(ctx) instanceof Class) {
			results.add((Class<?>) super.getValue(ctx));
			return results;
		}
		// Each string value is loaded and initialized through the given loader, and the first
		// unknown name ends the call with ClassNotFoundException.
		String[] values = getValueAsStrings(ctx);
		for (int i = 0; i < values.length; i++) {
			results.add(Class.forName(values[i], true, ldr));
		}
		return results;
	}

	public List<Class<?>> getClassValues(ArgumentContext ctx) throws ArgumentException, ClassNotFoundException {
		return getClassValues(ctx, ClassArgument.class.getClassLoader());
	}

	public Object getClassInstance(ArgumentContext ctx) throws InstantiationException, IllegalAccessException {
		return getClassValue(ctx).newInstance();
	}
}
