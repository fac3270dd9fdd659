/*
 * Deprecated unchecked exception whose message starts "Not implemented: ", followed by the given
 * text or by the code location that created it.
 */
package ca.pelvirex.java.throwable;

@Deprecated
public class NotYetImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final String message;
	
	public NotYetImplementedException() {
		// Frame 0 is getStackTrace and frame 1 this constructor, so frame 2 is the line that
		// created the exception.
		message = "Not implemented: " + Thread.currentThread().getStackTrace()[2].toString();
	}

	public NotYetImplementedException(String message) {
		this.message = "Not implemented: " + message;
	}
	
	@Override
	public String getMessage()
	{
		return this.message;
	}
}
