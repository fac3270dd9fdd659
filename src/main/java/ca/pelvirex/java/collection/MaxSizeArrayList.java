package ca.pelvirex.java.collection;

import java.util.ArrayList;

/**
 * Array list that drops its oldest items so that it never holds more
 * than a maximum number of items.
 */
public class MaxSizeArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private int maxLength;

	public MaxSizeArrayList(int maxLength) {
		this.maxLength = maxLength;
	}
	
	@Override
	public boolean add(E e) {
		// Only add(E) enforces the limit. With maxLength 3 and three items, the first item is
		// dropped before the new one is appended.
		while(size() >= maxLength) {
			super.remove(0);
		}
		return super.add(e);
	}
}
