/*
 * Describes one field and renders it as a single Java declaration line.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.util.TextUtil;

public class FieldSource extends MemberSource {

	private Class<?> type;
	public String value;
	public boolean isFinal;
	public boolean isStatic;

	public FieldSource(String visibility, Class<?> fieldType, String fieldName) {
		super(fieldName, visibility);
		this.type = fieldType;
	}

	public Class<?> getType() {
		return type;
	}

	public String toString(int indent) {
		String pad = TextUtil.repeat(" ", indent);
		// Example: private, static, final, int, x, value "3" gives "private static final int
		// x=3;\n"; value is inserted verbatim and dropped when null.
		return pad + visibility + " " + (isStatic ? "static " : "") + (isFinal ? "final " : "") + type.getSimpleName() + " " + getName() + (value != null  ? "=" + value : "") + ";\n";
	}

	public String toString() {
		return toString(0);
	}

}
