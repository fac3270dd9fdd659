package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;

import java.util.List;

public interface Validate {
	/**
	 * Assert that this object is valid, and throw validation error if it is not.
	 * 
	 * @throws ValidationException
	 */
	public void validateAssert() 
		throws ValidationException;
	
	/**
	 * @return a list of messages describing any errors or empty if there are none. 
	 */
	public List<String> validate();
	
	/**
	 * In ValidateImpl, true makes validateAssert return without throwing even when validate
	 * reports errors.
	 */
	public void setIgnoreErrors(boolean ignoreErrors);
}
