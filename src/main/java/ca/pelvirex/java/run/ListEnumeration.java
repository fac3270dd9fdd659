/*
 * Enumerates a list in index order by holding the list itself and a cursor that each nextElement
 * advances.
 */
package ca.pelvirex.java.run;

import java.util.Enumeration;
import java.util.List;

public class ListEnumeration<T> implements Enumeration<T>
{
	private List<T> list;
	private int pos = 0;
	public ListEnumeration(List<T> res)
	{
		list = res;
	}

	@Override
	public boolean hasMoreElements()
	{
		return pos < list.size();
	}

	@Override
	public T nextElement()
	{
		return list.get(pos++);
	}
}
