package ca.pelvirex.java.collection;

import java.util.List;

/**
 * <p>A list that keeps a list of strings.</p>
 *
 */
public interface StringList extends List {
	/**
	 * Returns the element at pos typed as a String.
	 */
	public String getString(int pos);
}
