/*
 * Deprecated unchecked exception whose message starts "Not yet implemented: " and names either the
 * given text or the creating code location.
 */
package ca.pelvirex.java.throwable;

@Deprecated
public class NotImplementedException extends RuntimeException {

	private String message;
	public NotImplementedException() {
		// frame 2 is the caller that constructed this exception
        message = "Not yet implemented: " + Thread.currentThread().getStackTrace()[2].toString();
		
	}
	public NotImplementedException(String message) {
		this.message = "Not yet implemented: " + message;
	}
	
	/**
	 * Returns the field built in the constructors, because they never pass a message to the
	 * superclass.
	 */
	public String getMessage()
	{
		return this.message;
	}

}
