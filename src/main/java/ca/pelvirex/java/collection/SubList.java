package ca.pelvirex.java.collection;

import java.util.List;

public interface SubList<E> extends List<E> {

	public static final int FROM_START = 0;
	/**
	 * SPANNING_ALL takes every item from the start position on. SUPERSET_SIZE_UNKNOWN shares the
	 * value -1.
	 */
	public static final int SPANNING_ALL = -1;
	public static final int SUPERSET_SIZE_UNKNOWN = -1;

	/**
	 * <p>
	 * Returns the size of the superset from which this sublist was chosen.
	 * </p>
	 * 
	 * @return Superset size.
	 */
	public int getSuperSetSize();

	/**
	 * getStartPos.
	 * 
	 * @return The starting position of the list from the superset of this list,
	 *         zero indexed: ie, if the number of items being asked for is one
	 *         and this function returns 0 then this list starts from the first
	 *         item.
	 */
	public int getStartPos();

}
