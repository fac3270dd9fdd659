/*
 * Models a Java class or interface and renders it as source text. Callers add fields, constants,
 * methods, constructors, annotations, a superclass and interfaces. Each call that receives a
 * qualified type name records the full name through addImport and keeps only the simple name for
 * the declaration. generateSource and generateInterfaceSource print the package, sorted imports
 * and the declaration with its members, and the ...SourceFile methods write that text under a
 * directory derived from pkg.
 */
package ca.pelvirex.java.def;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ClassDef extends SourceDef {
	
	private static final Logger log = Logger.getLogger(ClassDef.class);
	/**
	 * Every ClassDef constructed is added here; nothing removes one.
	 */
	public static final List<ClassDef> knownClasses = new ArrayList<ClassDef>();
	
	/**
	 * Keyed by the upper-cased name, so fields print in that sorted order, and a name that differs
	 * only in case replaces the earlier field.
	 */
	private final Map<String,FieldDef> _fieldsByName = new TreeMap<String,FieldDef>();
	/**
	 * The TreeSet keeps imports unique and prints them in alphabetical order.
	 */
	private final Set<String> _imports = new TreeSet<String>();
	private final List<String> _implement = new ArrayList<String>();
	private String _extend;
	
	/**
	 * Class-wide switches set by outputGetters and outputSetters; they apply on top of each
	 * field's own getter and setter flags.
	 */
	private boolean getters, setters;
	
	public String pkg;
	private final List<MethodDef> methods = new ArrayList<MethodDef>();
	private final List<MethodDef> constructors = new ArrayList<MethodDef>();
	private final List<FieldDef> constants = new ArrayList<FieldDef>();
	
	public ClassDef(String cname) {
		super(cname);
		// Registers the new object in knownClasses during construction, before the two-argument
		// constructor sets pkg.
		knownClasses.add(this);
	}
	
	public ClassDef(String pkg,String cname) {
		this(cname);
		this.pkg = pkg;
	}
	
	/**
	 * A qualified type such as "java.util.Date" is imported and stored as "Date"; a simple or
	 * primitive type is kept as given.
	 */
	public FieldDef addField(String name, String type) {
		if (type.contains(".")) {
			
			addImport(type);
			int pos = type.lastIndexOf(".");
			type = type.substring(pos+1);
		}
		FieldDef def = new FieldDef(this,name,type);
		_fieldsByName.put(name.toUpperCase(),def);
		return def;
	}
	
	public void addImplement(String implement) {
		if (implement.contains(".")) {
			addImport(implement);
			int pos = implement.lastIndexOf(".");
			implement = implement.substring(pos+1);
		}
		_implement.add(implement);
	}
	
	/**
	 * Turns a fully qualified name into an import entry. For example "java.util.Map$Entry" is
	 * stored as "java.util.Map.Entry", "java.lang.String[]" is dropped as a java.lang class, and
	 * "java.lang.reflect.Method" is kept.
	 */
	public void addImport(String toImport) {
		boolean addImport = true;
		if (pkg == null) {
			int pos = toImport.lastIndexOf(".");
			if (pos > -1) {
				String thatpkg = toImport.substring(0,pos);
				addImport &= ! thatpkg.equals(pkg);
			}
		}
		// An array imports its element type.
		toImport = toImport.replace("[]", "");
		// Only classes directly in java.lang need no import, not those of java.lang.reflect and
		// other subpackages. The check runs on the name before '$' is replaced.
		addImport &= ! toImport.matches("java\\.lang\\.[^.]+");
		
		// Nested class binary names use '$', while source import statements need '.'.
		toImport = toImport.replace("$",".");
		
		if (addImport && ! _imports.contains(toImport))
			_imports.add(toImport);
	}
	
	public String getFullName() {
		return (pkg != null ? pkg + "." : "") + name;
	}
	
	public Set<String> getImports() {
		return _imports;
	}
	public List<FieldDef> getFields() {
		return new ArrayList<FieldDef>(_fieldsByName.values());
	}
	public List<String> getImplements() {
		return _implement;
	}
	public String getExtend() {
		return _extend;
	}
	
	public void setExtend(String toExtend) {
		if (toExtend.contains(".")) {
			addImport(toExtend);
			int pos = toExtend.lastIndexOf(".");
			toExtend = toExtend.substring(pos+1);
		}
		_extend = toExtend;
	}

	/**
	 * Interface output lists method signatures and then accessor signatures; fields, constants,
	 * constructors and annotations are not printed.
	 */
	public String generateInterfaceSource() throws IOException {
		StringWriter strWriter = new StringWriter();
		PrintWriter out = new PrintWriter(strWriter);
		
		out.println("// generated from " + ClassDef.class.getName() + " - Sam Writer - http://codegen.example");
		out.println();
		if (pkg != null) {
			out.println("package " + pkg + ";");
			out.println();
		}
		
		for (String imp : getImports())
			out.println("import " + imp + ";");
		if (!getImports().isEmpty())
			out.println();
		
		//jd
		//visibility 
		//interface name
		out.println(super.getJavadocSrc() + getVisibilityAsString() + "interface " + name + " {");						
		
		for (MethodDef method : methods) {
			out.println(method.generateInterfaceSource() + "\n");
		}
		
		// Per-field getter and setter flags are read only when a class-wide flag is on; with both
		// class-wide flags off, no accessor signatures are printed.
		if (getters || setters) {
			for (FieldDef currField : getFields()) {
				if  (getters || currField.getter)
					out.println(currField.generateGetterInterface() + "\n");
				if  (setters || currField.setter)
					out.println(currField.generateSetterInterface() + "\n");
			}
		}
		out.println("}");
		out.close();
		return strWriter.toString();
	}
	
	public void outputGetters() {
		this.getters = true;
	}
	
	public void outputSetters() {
		this.setters = true;
	}
	
	/**
	 * Dots in pkg become directories, so pkg "a.b" with class Foo writes baseDir/a/b/Foo.java and
	 * replaces any existing file.
	 */
	public void generateInterfaceSourceFile(File baseDir) throws IOException {
		if (pkg != null) {
			baseDir = new File(baseDir, pkg.replace(".","/"));
			baseDir.mkdirs();
		}
		File srcFile = new File(baseDir,name + ".java");
		PrintWriter out = new PrintWriter(new FileWriter(srcFile));
		try {
			out.println(generateInterfaceSource());
		} finally {
			out.close();
		}
		
		log.info("Wrote interface: " + srcFile.getAbsolutePath());
	}
	/**
	 * Prints, in order: header, package, imports, annotations, declaration, constants, fields,
	 * constructors, methods, accessors. It also copies the class-wide accessor flags onto each
	 * field, so calling this method or toString changes field state.
	 */
	public String generateSource() {
		StringWriter strWriter = new StringWriter();
		PrintWriter out = new PrintWriter(strWriter);
		
		//header
		out.println("// generated by " + ClassDef.class.getName() + " - Sam Writer - http://codegen.example");
		out.println();
		if (pkg != null) {
			out.println("package " + pkg + ";");
			out.println();
		}
		
		for (String imp : getImports())
			out.println("import " + imp + ";");
		if (!getImports().isEmpty())
			out.println();
		
		for (String annot : annotations)
			out.println(annot);
		
		//jd
		//visibility 
		//classname
		String decl = getJavadocSrc(0);
		decl += getVisibilityAsString() + "class " + name + " ";
		
		if (getExtend() != null)
		decl += "extends " + getExtend() + " ";
		List<String> implementsList = getImplements();
		if (!implementsList.isEmpty()) {
			decl += "implements ";
			// Interfaces are joined by commas, so ["Serializable","Runnable"] gives "implements
			// Serializable,Runnable {".
			for (int i = 0; i < implementsList.size(); i++) {
				String impl = implementsList.get(i);
				decl +=  impl;
				if (i+1 < implementsList.size())
					decl += ",";
				decl += " ";
			}
		}
		decl += "{";
		
		out.println(decl); out.println();
		
		if (!constants.isEmpty()) {
			for (FieldDef constant : constants) {
				out.println("  " + constant.generateSource());
			}
			out.println();
		}
		
		if (!getFields().isEmpty()) {
			// The flags copied here matter twice: FieldDef.generateSource then defaults the field
			// to private, and the accessor loop below reads these per-field flags.
			for (FieldDef currField : getFields()) {
				if (getters)
					currField.getter = true;
				if (setters)
					currField.setter = true;
				out.println("  " + currField.generateSource());
			}
			out.println();
		}
		
		for (MethodDef method : constructors) {
			out.println(method.generateSource() + "\n");
		}
				
		for (MethodDef method : methods) {
			out.println(method.generateSource() + "\n");
		}
		
		for (FieldDef currField : getFields()) {
			if (currField.getter)
				out.println(currField.generateGetter() + "\n");
			if (currField.setter)
				out.println(currField.generateSetter() + "\n");
		}
		out.println();
		
		out.println("}");
		out.close();
		return strWriter.toString();
	}
	
	public void generateClassSourceFile(File baseDir) throws IOException {
		if (pkg != null) {
			baseDir = new File(baseDir, pkg.replace(".","/"));
			baseDir.mkdirs();
		}
		File srcFile = new File(baseDir,name + ".java");
		PrintWriter out = new PrintWriter(new FileWriter(srcFile));
		try {
			out.println(generateSource());
		} finally {
			out.close();
		}
		
		log.info("Wrote interface: " + srcFile.getAbsolutePath());		
	}

	@Override
	public void addAnnotation(String annotClass, String annotDecl) {
		addImport(annotClass);
		super.addAnnotation(annotClass, annotDecl);
	}
	
	/**
	 * An array type imports its element type unless that type is primitive, and is named by the
	 * element's canonical name plus "[]", so String[].class becomes "java.lang.String[]". The
	 * String overload then shortens every parameter type and the return type.
	 */
	public MethodDef addMethod(String mName, String[] pNames, Class<?>[] pTypes, Class<?> returns) {
		String[] typeStrs = new String[pTypes.length];
		for (int i = 0; i < pTypes.length; i++) {
			//array handling
			if (pTypes[i].isArray()) {
				if (!pTypes[i].getComponentType().isPrimitive())
					addImport(pTypes[i].getComponentType().getName());
				typeStrs[i] = pTypes[i].getComponentType().getCanonicalName() + "[]";
			}
			else
				typeStrs[i] = pTypes[i].getCanonicalName();
		}
		return addMethod(mName, pNames, typeStrs, returns.getCanonicalName());
	}
	
	public MethodDef addMethod(String mName, String[] pNames, String[] pTypes, String returns) {
		
		//pTypes handling
		for (int i = 0; i < pTypes.length; i++) {
			// Each type containing a dot is imported and replaced in the caller's array by its
			// simple name, so "java.util.List" becomes "List"; the array passed in is changed in
			// place.
			String curr = pTypes[i];
			int pos = curr.lastIndexOf(".");
			if (pos > -1 || (pkg != null && curr.startsWith(pkg))) {
				addImport(curr);
				pTypes[i] = curr.substring(pos+1); 
			}
		}
		
		//returns handling
		int pos = returns.lastIndexOf(".");
		if (pos > -1) {
			addImport(returns);
			returns = returns.substring(pos+1);
		}
		MethodDef m = new MethodDef(this, mName, pNames,pTypes,returns);
		methods.add(m);
		return m;
	}
	
	/**
	 * Uses the same array handling as the Class-based addMethod, then delegates to the String
	 * overload.
	 */
	public MethodDef addConstructor(Class[] pTypes, String[] names) {
		String[] typeStrs = new String[pTypes.length];
		for (int i = 0; i < pTypes.length; i++) {
			//array handling
			if (pTypes[i].isArray()) {
				if (!pTypes[i].getComponentType().isPrimitive())
					addImport(pTypes[i].getComponentType().getName());
				typeStrs[i] = pTypes[i].getComponentType().getCanonicalName() + "[]";
			}
			else
				typeStrs[i] = pTypes[i].getCanonicalName();
		}
		return addConstructor(typeStrs,names);
	}
	
	public MethodDef addConstructor(String[] pTypes, String[] pNames) {
		for (int i = 0; i < pTypes.length; i++) {
			String curr = pTypes[i];
			int pos = curr.lastIndexOf(".");
			if (pos > -1 || (pkg != null && curr.startsWith(pkg))) {
				addImport(curr);
				pTypes[i] = curr.substring(pos+1); 
			}
		}
		// A null name and a null return type mark a constructor; MethodDef prints the class name
		// in place of a return type and method name.
		MethodDef m = new MethodDef(this, null, pNames, pTypes,null);
		constructors.add(m);
		return m;
	}

	public FieldDef addField(String name, Class<?> ofClass) {
		return addField(name,ofClass.getCanonicalName());
	}
	
	/**
	 * Constants are kept apart from the field map: they print before fields, are always static
	 * final, and the accessor loops never reach them.
	 */
	public FieldDef addConstant(String name, Class<?> type, String value) {
		return addConstant(name,type.getCanonicalName(),value);
	}
	
	private FieldDef addConstant(String name, String type, String value) {
		if (type.contains(".")) {
			addImport(type);
			int pos = type.lastIndexOf(".");
			type = type.substring(pos+1);
		}
		
		FieldDef def = new FieldDef(this,name,type);
		def.setStatic();
		def.setFinal();
		// The value is inserted as source text after "=", so a String constant needs its quotes
		// included.
		def.initializedWith = value;
		constants.add(def);
		return def;
	}
	
	@Override
	public String toString() {
		return generateSource();
	}

	public MethodDef addConstructor(Class<?> singleParamClass, String singleParamName) {
		return addConstructor(new Class[] {singleParamClass},new String[]  {singleParamName});
	}

	public void setExtend(Class<?> extendedClass) {
		setExtend(extendedClass.getCanonicalName());
	}
}
