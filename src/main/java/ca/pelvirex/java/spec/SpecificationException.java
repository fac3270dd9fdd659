package ca.pelvirex.java.spec;

/**
 * Thrown when there is an error during the introspection of a definition
 */
public class SpecificationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no cause is attached.
	 */
	public SpecificationException(String msg)
	{
		super(msg);
	}
}
