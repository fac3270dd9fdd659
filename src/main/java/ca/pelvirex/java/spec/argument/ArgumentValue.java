/*
 * Holds one parsed entry: the argument, the name it was given under, the raw value, and the type
 * used for conversion, which falls back to the argument's type when null.
 */
package ca.pelvirex.java.spec.argument;

public class ArgumentValue {

	Argument arg;
	Object value = null;
	String providedName;
	Class<?> type;

	public ArgumentValue(Argument arg) {
		this.arg = arg;
	}
	public ArgumentValue(Argument arg, String providedName, Object value) {
		this(arg, providedName, value, null);
	}	
	public ArgumentValue(Argument arg, String providedName, Object value, Class<?> type) {
		this.arg = arg;
		this.providedName = providedName;
		this.value = value;
		if (type != null) {
			this.type = type;
		} else {
			this.type = arg.getType();
		}
	}
}
