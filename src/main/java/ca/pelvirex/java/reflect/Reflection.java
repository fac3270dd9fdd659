package ca.pelvirex.java.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class Reflection {

	public static final Logger log = Logger.getLogger(Reflection.class);

	/** Used to resolve generics, of the return type alone, not of the parameters */
	public static Class<?> getGenericReturnClass(Method m) {
		String decl = m.getGenericReturnType().getTypeName();
		return classFromGenericString(decl);
	}

	/** Used to resolve generics */
	public static Class<?> getGenericClass(Field f) {
		String decl = f.toGenericString();
		return classFromGenericString(decl);
	}

	/**
	 * Resolves the first generic type argument named in a generic declaration
	 * string, or null if it cannot be found or loaded.
	 */
	public static Class<?> classFromGenericString(String decl) {
		Class<?> result = null;
		// Takes the text between the first '<' and the first '>' after it. For
		// "java.util.List<java.lang.String> Foo.bar()" that gives "java.lang.String".
		int pos = decl.indexOf("<");
		if (pos > -1) {
			int pos2 = decl.indexOf(">", pos + 1);
			if (pos2 > -1) {
				String className = decl.substring(pos + 1, pos2).trim();
				pos = className.indexOf("<");
				if (pos > -1) {
					className = className.substring(0, pos);
				}
				// Of several type arguments, as in a Map, the first is taken.
				pos = className.indexOf(",");
				if (pos > -1) {
					className = className.substring(0, pos);
				}
				// A bounded wildcard such as "? extends java.lang.Number" resolves to its bound,
				// java.lang.Number.
				pos = className.indexOf("extends ");
				if (pos > -1) {
					className = className.substring(pos + "extends ".length());
				}
				try {
					result = Class.forName(className);
				} catch (ClassNotFoundException e) {
					log.warn("could not resolve: " + className);
				}
			}
		}
		if (result == null) {
			log.warn("Could not find generic in declaration: " + decl);
		}
		return result;
	}

}
