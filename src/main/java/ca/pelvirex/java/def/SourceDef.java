/*
 * Base for the class, field and method models. It holds a name, a visibility that defaults to
 * PUBLIC, annotation declarations as raw text and an optional javadoc. It renders the visibility
 * keyword and the javadoc block that each subclass puts before its declaration.
 */
package ca.pelvirex.java.def;

import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SourceDef {
	public static enum VISIBILITY {
		DEFAULT,
		PUBLIC,
		PRIVATE,
		PROTECTED,
	}
	
	private VISIBILITY visibility = VISIBILITY.PUBLIC;
	public String name;
	protected List<String> annotations = new ArrayList<String>();
	
	/**
	 * Becomes true once setVisibility runs, even with PUBLIC, so FieldDef can tell an explicit
	 * choice from the default.
	 */
	private boolean visSet=false;
	protected SourceDef(String name) {
		this.name = name;
	}
	
	public void addAnnotation(Class<?> annotClass, String annotDecl) {
		addAnnotation(annotClass.getName(),annotDecl);
	}
	
	/**
	 * Stores only the declaration text; ClassDef and FieldDef override this to import annotClass
	 * as well.
	 */
	public void addAnnotation(String annotClass, String annotDecl) {
		annotations.add(annotDecl);
	}
	public List<String> getAnnotations() {
		return annotations;
	}
	
	public String javadoc;
	
	public void setVisibility(VISIBILITY vis) {
		this.visibility = vis;
		visSet = true;
	}
	
	public boolean visibilityWasSet() {
		return visSet;
	}
	
	protected String getVisibilityAsString() {
		// DEFAULT prints nothing, since package-private access has no keyword; PROTECTED prints
		// "protected ".
		return visibility == VISIBILITY.DEFAULT ? "" : visibility.toString().toLowerCase() + " ";
	}
	
	protected String getJavadocSrc(int indent) {
		if (javadoc == null || javadoc.trim().length() == 0) {
			return "";
		}
		String jd = "/**\n" + TextUtil.indent(javadoc, 2) + "\n*/\n";
		if (indent > 0)
			jd = TextUtil.indent(jd, indent);
		return jd;
	}
	protected String getJavadocSrc() {
		return getJavadocSrc(0);
	}
}
