/*
 * Static helpers that turn classes, methods and constructors into readable strings and answer
 * simple reflection questions. Most createMethodSignature overloads pass their arguments on to the
 * three-argument form. That form prints the class name, an optional method name and a
 * comma-separated list of parameter type names, with "?" for a null entry. The other helpers
 * shorten class and package names, check interface implementation along the superclass chain, and
 * locate the classpath or a class file.
 */
package ca.pelvirex.java.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;

public class ClassUtil {

	/**
	 * Takes the text after the last "$" if there is one, otherwise after the last ".", so nested
	 * class a.B$C gives "C" and a.B gives "B".
	 */
	public static String getShortClassName(Class<?> fromClass) {
		String result = fromClass.getName();
		
		int dotPos = fromClass.getName().lastIndexOf("$");
		if (dotPos > -1) {
			return result.substring(dotPos+1);
		}
		dotPos = fromClass.getName().lastIndexOf(".");
		if (dotPos > -1) {
			return result.substring(dotPos+1);
		}
		return result;
	}

	/**
	 * Matches only interfaces a class declares directly, then repeats the check up the superclass
	 * chain until getSuperclass returns null; the superinterfaces of those interfaces are not
	 * searched.
	 */
	public static boolean implementsInterface(Class<?> inQuestion, Class<?> interfaceClass) {
		boolean result = false;
		Class<?>[] interfaces = inQuestion.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].equals(interfaceClass)) {
				result = true;
				break;
			}
		}
		
		if (!result) {
			Class<?> superclass = inQuestion.getSuperclass();
			if (superclass != null) {
				result = implementsInterface(superclass, interfaceClass);
			}
		}
		
		return result;
	}

	public static void implementsInterfaceAssert(Class<?> src, Class<?> toCheck) throws ClassCastException {
		if (!implementsInterface(src, toCheck)) {
			throw new ClassCastException(src.getName() + " does not implement " + toCheck.getName());
		}
	}

	/**
	 * Keeps only the last dotted segment: "java.util" gives "util".
	 */
	public static String getPackageName(Package toExtract) {
		String result = toExtract.getName();
		int dotPos = toExtract.getName().lastIndexOf(".");
		if (dotPos != -1) {
			result = result.substring(dotPos+1);
		}
		return result;
	}

	public static String createMethodSignature(Class<?> ofClass, String methodName) {
		// Casting null to Class makes a one-element array, so the signature ends "(?)", for
		// example "java.lang.String.trim(?)".
		return createMethodSignature(ofClass, methodName, (Class<?>)null);
	}

	public static String createMethodSignature(Method m) {
		return createMethodSignature(m.getDeclaringClass(), m.getName(), m.getParameterTypes());
	}
	public static String methodSignature(Method m) {
		return createMethodSignature(m);
	}

	/**
	 * With a null method name, only the class name and the parameter list are printed, the form
	 * used for constructors.
	 */
	public static String createMethodSignature(Class<?> forClass, Class<?>[] params) {
		return createMethodSignature(forClass, null, params);
	}

	public static String createMethodSignature(Class<?> inClass, String methodName, Class<?> type) {
		return createMethodSignature(inClass, methodName, new Class[]{type});
	}
	public static String createMethodSignature(Class<?> forClass, String methodName, Class<?>[] params) {
		String paramStr = "";
			
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (params[i] != null) {
					paramStr = paramStr + params[i].getName();
				} else {
					paramStr = paramStr + "?";
				}
				if (i + 1 < params.length) {
					paramStr += ", ";
				}
			}
		}
		// Example: String.class, "indexOf", {String, int} gives
		// "java.lang.String.indexOf(java.lang.String, int)".
		return forClass.getName() + (methodName != null ? "." + methodName : "") + "(" + paramStr + ")";
	}

	/**
	 * Removes a trailing "Impl" in any letter case: "FooImpl" gives "Foo".
	 */
	public static String getShorterClassName(Class<?> currClass) {
		String className = ClassUtil.getShortClassName(currClass);
		if (className.toUpperCase().endsWith("IMPL")) {
			className = className.substring(0, className.length() - 4);
		}
		return className;
	}

	/**
	 * Puts each classpath entry on its own tab-indented line, splitting on ";" or ":" as chosen by
	 * Util.isWindows and keeping the separator at each line's end.
	 */
	public static String getClasspathLong() {
		String cp = System.getProperty("java.class.path");
		if(Util.isWindows()) {
			cp = "\t" + cp.replaceAll("\\;", "\\;\n\t");
		} else {
			cp = "\t" + cp.replaceAll("\\:", "\\:\n\t");
		}
		return cp;
	}

	public static String createMethodSignature(Constructor<?> c) {
		return createMethodSignature(c.getDeclaringClass(), c.getParameterTypes());
	}

	/**
	 * Unlike createMethodSignature, params must be non-null and hold no null entries.
	 */
	public static String constructorToString(Class<?> toConstruct,
			Class<?>[] params) {
		String result = toConstruct.getName() + "(";
		for (int i = 0; i < params.length; i++) {
			result += params[i].getName();
			if (i < params.length - 1) {
				result += ", ";
			}
		}
		return result + ")";
	}

	/**
	 * Builds the resource path "a/b/C.class" for class a.b.C and asks the class's own loader for
	 * it.
	 */
	public static URL getLoadLocation(Class<?> aClass) {
		String res = aClass.getName().replace(".", "/") + ".class";
		return aClass.getClassLoader().getResource(res);
	}

	/**
	 * Same parameter formatting as the three-argument form, but with no class-name prefix.
	 */
	public static String createMethodSignature(String methodName,
			Class<?>[] params) {
		String paramStr = "";
			
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (params[i] != null) {
					paramStr = paramStr + params[i].getName();
				} else {
					paramStr = paramStr + "?";
				}
				if (i + 1 < params.length) {
					paramStr += ", ";
				}
			}
		}
		return methodName + "(" + paramStr + ")";
	}
	
}
