/*
 * Parses the argument's string value as an int; getValue returns it boxed, and a default can stand
 * in when the argument is absent.
 */
package ca.pelvirex.java.spec.argument;

public class IntegerArgument extends Argument {

	protected IntegerArgument() {}

	public IntegerArgument(String[] names, String description) {
		super(names, description, Integer.class);
	}

	
	protected String getTypeName() {
		return Integer.class.getName();
	}
	
	
	public int getIntValue(ArgumentContext ctx) throws NumberFormatException {
		// For example, "42" gives 42, while "4x" throws NumberFormatException.
		return Integer.parseInt(this.getValueAsString(ctx));
	}

	public Object getValue(ArgumentContext ctx) {
		return getIntValue(ctx);
	}

	public int getIntValue(ArgumentContext ctx, int defaultVal) {
		// Parsing only happens when the argument is provided, so a bad value still throws instead
		// of falling back to the default.
		if (isProvided(ctx)) {
			return getIntValue(ctx);
		}
		return defaultVal;
	}

	
}
