/*
 * Describes one method, built from explicit arrays or from a MethodSpecification, and renders it
 * as Java source with an optional throws clause and body. Only the specification constructor
 * stores a ClassSource, which setExceptionTypes then uses to add imports.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.util.TextUtil;

import java.util.Iterator;
import java.util.List;

public class MethodSource extends MemberSource {

	public Class<?>[] params;
	public String[] names;
	public String  src;
	private Class<?> returned = null;
	private Class<? extends Throwable>[] exceptions;
	private ClassSource classSource;
	public MethodSource(String name, String visibility, Class<?>[] params, String[] names, Class<?> returned, String src) {
		super(name, visibility);
		this.params = params;
		this.names = names;
		this.src = src;
		this.returned = returned;
	}

	/**
	 * Parameter types and names are copied from the specification's arguments in list order, each
	 * using its primary name; exception types are kept only when non-empty, leaving exceptions
	 * null otherwise.
	 */
	public MethodSource(ClassSource classSource, MethodSpecification spec, String visibility, Class<?> returned, String src) {
		super(spec.getName(), visibility);
		this.classSource = classSource;
		this.returned = returned;
		List<Argument> args = spec.getArguments();
		this.params = new Class[args.size()];
		this.names = new String[args.size()];
		int curr = 0;
		for ( Iterator<Argument> i = args.iterator(); i.hasNext(); ) {
			Argument arg = i.next();
			this.params[curr] = arg.getType();
			this.names[curr] =  arg.getPrimaryName();
			curr++;
		}

		this.src = src;

		Class<? extends Throwable>[] exceptionTypes = spec.getExceptionTypes();
		if (exceptionTypes != null && exceptionTypes.length > 0) {
			this.exceptions = exceptionTypes;
		}
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int indent) {
		String pad = TextUtil.repeat(" ", indent);
		// A null return type is written as void.
		String src = pad + visibility + " " + (returned == null ? "void ": returned.getSimpleName() + " ") +  getName() + "(";
		for ( int i = 0 ; i < params.length; i++) {
			Class<?> currParam = params[i];
			if (Integer.class.equals(int.class)) {
				currParam = int.class;
			}
			String currName = names[i];
			src +=  currParam.getSimpleName() + " " + currName;
			if(i+1 < params.length) {
				src += ",";
			}
		}
		src += ")\n";
		// Example: indent 0, public, int sum with int a and int b, throwing IOException, gives
		// "public int sum(int a,int b)\n" then "throws IOException\n" before the body.
		if (exceptions != null && exceptions.length > 0) {
			src += pad + "throws ";
			for ( int i = 0 ; i < exceptions.length; i++) {
				src += exceptions[i].getSimpleName();
				if(i+1 < exceptions.length) {
					src += ",";
				}
			}
			src += "\n";
		}

		// A method without a body, abstract or in an interface, ends with ";".
		if (this.src == null) {
			return src + pad + ";\n";
		}
		// Each body line is indented two spaces beyond the header, and the closing brace is
		// followed by a newline, unlike in ConstructorSource.
		src += pad + "{\n";
		String[] split = this.src.split("\n");
		String srcPad = TextUtil.repeat(" ", indent + 2);
		for ( int i = 0 ; i < split.length; i++) {
			src += srcPad + split[i] + "\n";
		}
		src += pad + "}\n";
		return src;
	}

	public Class<?>[] getExceptionTypes() {
		return exceptions;
	}

	/**
	 * classes must not be null. Types directly in java.lang are left unimported because they need
	 * no import; those of its subpackages, such as java.lang.reflect, are imported.
	 */
	public void setExceptionTypes(Class<? extends Throwable>[] classes) {
		this.exceptions = classes;
		for (Class<? extends Throwable> eClass : classes) {
			// With a null classSource, as after the array constructor, no imports are added,
			// though exceptions is still replaced.
			if (!eClass.getPackageName().equals("java.lang") && classSource != null) {
				classSource.addImport(eClass);
			}
		}
	}

	public ClassSource getClassSource() {
		return classSource;
	}


}
