/*
 * Parses raw Javadoc text into plain comment text plus a list of @ lines, and renders both back as
 * a Javadoc block at a given indent.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class JavadocSource extends CommentSource {

	private List<AnnotationSource> annotations = new ArrayList<AnnotationSource>();

	public JavadocSource(String comment) {
		String[] lines =  comment.split("\n");
		String cmt = "";
		for ( int i = 0 ; i < lines.length; i ++) {
			String line = lines[i];
			line = line.trim();
			if (line.startsWith("*")) {
				line = line.substring(1);
			}
			line = line.trim();

			if (line.startsWith("@")) {
				annotations.add(new AnnotationSource(line));
			} else {
				cmt +=  line + (i+1 < lines.length ? "\n" : "");
			}
		}

		this.comment = cmt;
	}

	protected String toString(int indent) {
		if (comment == null) {
			return "";
		}
		String pad = TextUtil.repeat(" ", indent);
		String[] split = comment.split("\n");
		if (split.length == 1) {
			return pad + "/** " + split[0] + " */";
		}
		String cmt = pad + "/**\n";
		for ( int i = 0 ; i < split.length; i ++) {
			cmt += pad + " * " + split[i] + "\n";
		}
		if (!annotations.isEmpty()) {
			cmt += pad + " *\n";
			for (AnnotationSource curr : annotations) {
				cmt += pad + " * " + curr + "\n";
			}
		}
		cmt += pad + " */";
		return cmt;
	}

	public String toString() {
		return toString(0);
	}
}
