/*
 * Unchecked exception for cases the calling code treats as impossible; two constructors supply
 * fixed messages.
 */
package ca.pelvirex.java.throwable;

public class NotBloodyLikelyException extends RuntimeException {

	public NotBloodyLikelyException(Throwable t) {
		super("The ompossible iccured.  {insert coder blame here}", t);
	}

	public NotBloodyLikelyException(String s) {
		super(s);
	}
	
	public NotBloodyLikelyException() {
		super("This shouldn't have happened.");
	}

}
