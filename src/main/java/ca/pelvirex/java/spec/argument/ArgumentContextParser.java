package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.Register;

/**
 * Defines an interface which can turn a string into a ArgumentContext.
 */
@Register("argParser")
public interface ArgumentContextParser
{
	/**
	 * Can accept certain types of inputs, StringBuilder, String[], String,
	 * etc...
	 * 
	 * @param data
	 * @return true if this parser can parse data from the given object
	 */
	public boolean canParseFrom(Object data);

	/**
	 * Turn the given data into an {@link ArgumentContext}
	 * 
	 * @param spec
	 * @param data
	 * @return if data is understood then the resulting ArgumentContext for the
	 *         given arguments
	 * @throws SpecificationError
	 */
	public ArgumentContext parse(ArgumentSpecification spec, Object data) throws SpecificationError;

}
