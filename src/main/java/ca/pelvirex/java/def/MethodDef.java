/*
 * Holds a method or constructor signature and an optional body. It renders either the full method
 * for a class or a bare signature for an interface. Thrown types are imported into the owning
 * ClassDef and kept by simple name.
 */
package ca.pelvirex.java.def;

import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a method signature from a java class/interface.  To get 
 * an instance of this, call the addMethod method on an ClassDef.  To 
 * generate the source for the method, call generateInterfaceSource();
 */
public class MethodDef extends SourceDef {
	private final ClassDef inClass;
	/**
	 * Parallel arrays of parameter types and names; names must have at least as many entries as
	 * classes.
	 */
	private final String[] classes, names;
	/**
	 * Source text placed between the braces, indented four spaces through TextUtil.indent; null
	 * leaves the body empty.
	 */
	public String body;
	private final String returns;
	private final List<String> toThrow = new ArrayList<String>();
	
	MethodDef(ClassDef inClass, String name, String[] names, String[] classes, String returns) {
		super(name);
		this.inClass = inClass;
		this.names = names;
		this.classes = classes;
		this.returns = returns;
	}
	
	public void addThrowable(String throwable) {
		int pos = throwable.lastIndexOf(".");
		if (pos > -1) {
			inClass.addImport(throwable);
			throwable = throwable.substring(pos+1);
		}
		toThrow.add(throwable);
	}
	
	public String generateSource() {
		String decl = getJavadocSrc(2);
		decl += generateMethodSig() + " {\n";
		if (body != null)
			decl += TextUtil.indent(body,4);
		decl += "  }";
		return decl;
	}
	/**
	 * Builds the shared signature, for example "  public int add(int a, int b) throws
	 * IOException". A null name means a constructor, and the owning class name is printed instead.
	 */
	private String generateMethodSig() {
		String decl = "  " + getVisibilityAsString();
		if (name == null) 
			decl += inClass.name + "("; //constructor 
		else 
			decl += (returns != null ? returns : "void") + " " + name + "(";
		for (int i = 0; i < classes.length; i++) {
			decl += classes[i] + " "; 
			decl += names[i];
			if (i+1 < classes.length)
				decl += ", ";
		}
		decl+= ")";
		if (!toThrow.isEmpty()) {
			decl += " throws ";
			for (int i = 0; i < toThrow.size(); i++) {
				String curr = toThrow.get(i);
				decl +=  curr;
				if (i+1 < toThrow.size())
					decl += ", ";
			}
		}
		return decl;
	}
	public String generateInterfaceSource() {
		String decl = super.getJavadocSrc(2);
		decl += generateMethodSig() + ";";
		return decl;
	}

	@Override
	public String toString() {
		return generateSource();
	}
}
