/*
 * Base state shared by field, method and constructor descriptions: name, visibility, attached
 * Javadoc and comment, annotations and the enclosing ClassSource.
 */
package ca.pelvirex.java.source;

import java.util.ArrayList;
import java.util.List;

class MemberSource {

	/**
	 * Null for constructors, which take their name from inClass instead.
	 */
	protected String name;
	protected String visibility;
	protected JavadocSource javadoc;
	protected CommentSource comment;
	protected List<AnnotationSource> annotations = new ArrayList<AnnotationSource>();
	protected ClassSource inClass;

	public MemberSource(String name, String visibility) {
		this.name = name;
		this.visibility = visibility;
	}

	public String getName() {
		return name;
	}

	public void setInClass(ClassSource inClass) {
		this.inClass = inClass;
	}

	public void setJavadoc(JavadocSource javadoc) {
		this.javadoc = javadoc;
	}

}
