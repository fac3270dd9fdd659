/*
 * A raw ArrayList whose getString casts each element back to String, so a non-String element
 * throws ClassCastException there.
 */
package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Category;

/**
 * <p>A list that keeps a list of boxed strings.</p>
 *
 */
public class StringListImpl extends ArrayList implements
		StringList {
	private static Category log = Category.getInstance(StringListImpl.class
			.getName());

	public StringListImpl() {
	}

	private void addString(String someString) {
		add(someString);
	}

	private Collection getStrings() {
		return this;
	}

	public String getString(int pos) {
		return (String) get(pos);
	}

	/**
	 * Renders the same as ArrayList: the elements in brackets, separated by a comma and a space.
	 */
	public String toString() {
		return super.toString();
	}

}
