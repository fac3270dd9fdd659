/*
 * Holds one field's simple type name, its modifiers and optional initializer text, and renders its
 * declaration plus getter and setter methods or signatures. It keeps the owning ClassDef so that
 * annotation classes are added to that class's imports.
 */
package ca.pelvirex.java.def;

public class FieldDef extends SourceDef {
	
	final String type;
	public boolean getter, setter;
	
	private final transient ClassDef container;
	
	private boolean isStatic;	
	public String initializedWith;
	private boolean isFinal;
	
	public FieldDef(ClassDef container,String name, String type) {
		super(name);
		this.container = container;
		this.type = type;
	}


	public String generateSetterInterface() {
		// Accessor names upper-case the first character, so field "count" gives setCount; an empty
		// name would throw on charAt(0).
		String suffix = ("" + name.charAt(0)).toUpperCase() + name.substring(1);
		return "  public void set" + suffix + "(" + type + " " + name + ");";
	}

	public String generateGetterInterface() {
		String suffix = ("" + name.charAt(0)).toUpperCase() + name.substring(1);
		return "  public " + type + " get" + suffix + "();";
	}

	@Override
	public void addAnnotation(String annotClass, String annotDecl) {
		container.addImport(annotClass);
		super.addAnnotation(annotClass, annotDecl);
	}
	public String generateSource() {
		String decl = getJavadocSrc(2);
		
		//annotations
		for (String annot : annotations)
			decl += "  " + annot + "\n";
		
		//visibility
		if (getter || setter) {
			// A field with an accessor defaults to private unless a visibility was set explicitly;
			// from then on this call itself counts as explicit.
			if (!visibilityWasSet()) 
				setVisibility(VISIBILITY.PRIVATE);
		}
		
		decl += getVisibilityAsString();
		
		if (isStatic) decl += "static ";
		if (isFinal) decl += "final ";
		
		//initialized
		decl += type + " " + name;
		// With initializedWith "5", a static final int X renders as "public static final int
		// X=5;"; a value already ending in ";" gets no second one.
		if (initializedWith != null) decl += "=" + initializedWith;
		if (initializedWith == null || !initializedWith.trim().endsWith(";"))
			decl += ";";
		
		return decl;
	}

	public String generateGetter() {
		String suffix = ("" + name.charAt(0)).toUpperCase() + name.substring(1);
		String out = "  public " + type + " get" + suffix + "() {\n";
		out += "    return this." + name + ";\n";
		out += "  }\n";
		return out;
	}
	
	public String generateSetter() {
		String suffix = ("" + name.charAt(0)).toUpperCase() + name.substring(1);
		String out = "  public void set" + suffix + "(" + type + " " + name + ") {\n";
		out += "    this." + name + "=" + name + ";\n";
		out += "  }\n";
		return out;
	}
	
	public void setStatic() {
		isStatic = true;
	}
	
	public void setFinal() {
		this.isFinal = true;
	}
	
	@Override
	public String toString() {
		return generateSource();
	}
}
