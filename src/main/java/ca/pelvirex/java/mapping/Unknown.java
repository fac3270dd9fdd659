/*
 * Plain class whose only behaviour is a fixed toString text.
 */
package ca.pelvirex.java.mapping;

public class Unknown {

	@Override
	public String toString() {
		return "I dunno";
	}

}
