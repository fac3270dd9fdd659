/*
 * Base Validate that finds no errors until validate is overridden; validateAssert throws on errors
 * unless a transient flag silences it.
 */
package ca.pelvirex.java.valid;

import ca.pelvirex.java.throwable.ValidationException;

import java.util.ArrayList;
import java.util.List;

public abstract class ValidateImpl implements Validate {
	private transient boolean ignoreErrors;
	
	public List<String> validate() {
		return new ArrayList<String>();
	}
	
	public void validateAssert() 
		throws ValidationException {
		List<String> errs = validate();
		// A null or empty error list passes.
		if (!ignoreErrors && errs != null && !errs.isEmpty())
			throw new ValidationException(errs);	
	}
	
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}
}
