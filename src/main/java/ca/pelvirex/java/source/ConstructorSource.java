/*
 * Holds a constructor's parameter types, parameter names and body text, and renders them as Java
 * source at a given indent. The name comes from the enclosing ClassSource, so setInClass must have
 * been called before getName or toString(int) is used.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.util.TextUtil;

public class ConstructorSource extends MemberSource {


	public Class<?>[] params;
	public String[] names;
	public String src;

	public ConstructorSource(String visibility, Class<?>[] params, String[] names, String src) {
		super(null, visibility);
		this.params = params;
		this.names = names;
		this.src = src;
	}

	public String getName() {
		return inClass.getName();
	}

	/**
	 * Example: indent 2, public, one int parameter n, body "x=n;" and enclosing class name Foo
	 * give "  public Foo(int n)\n  {\n    x=n;\n  }", with no trailing newline; names needs at
	 * least as many entries as params.
	 */
	public String toString(int indent) {
		String pad = TextUtil.repeat(" ", indent);
		String src = pad + visibility + " " + getName() + "(";
		for ( int i = 0 ; i < params.length; i++) {
			Class<?> currParam = params[i];
			String currName = names[i];
			src +=  currParam.getSimpleName() + " " + currName;
			if(i+1 < params.length) {
				src += ",";
			}
		}
		src += ")\n" + pad + "{\n";
		String[] split = this.src.split("\n");
		String srcPad = TextUtil.repeat(" ", indent + 2);
		for ( int i = 0 ; i < split.length; i++) {
			src += srcPad + split[i] + "\n";
		}
		src += pad + "}";
		return src;
	}

}
