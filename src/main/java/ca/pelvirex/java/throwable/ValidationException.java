/*
 * Checked exception that keeps each validation message in the public errs list and joins them all
 * into its message.
 */
package ca.pelvirex.java.throwable;

import java.util.ArrayList;
import java.util.List;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The single-message constructor makes a new list holding msg; the list constructor stores the
	 * caller's list itself.
	 */
	public final List<String> errs;
	
	public ValidationException(String msg) {
		super(msg);
		this.errs = new ArrayList<String>();
		errs.add(msg);
	}
	
	public ValidationException(List<String> errs) {
		// Example: errors "a" and "b" give "Validation failed with 2 errors:\n\ta\n\tb\n"; a
		// single error gives "1 error".
		super("Validation failed with " + errs.size() + " error" + (errs.size() > 1? "s" : "") +":\n" + dumpErrors(errs));
		this.errs = errs;
	}

	private static String dumpErrors(List<String> errs) {
		String msg = "";
		for(String err : errs) {
			msg = msg + "\t" + err + "\n";
		}
		return msg;
	}
}
