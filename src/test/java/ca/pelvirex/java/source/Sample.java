/*
 * A plain class laid out for the parser, with an initialized field, generic types, a two-name
 * field declaration, braces on their own lines and parameters split over two lines. SourceTest
 * expects each of these rendered in a fixed form.
 */
package ca.pelvirex.java.source;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * A class whose source the parser reads back.
 */
public class Sample {
	private int count = 3;
	protected static final String NAME = "sample";
	public List<String> names;
	public boolean paid, sent;

	public Sample()
	{
		count = 1;
	}

	public Sample(int count, String[] labels)
	{
		this.count = count;

		paid = labels.length > 0;
	}

	public static void main(String[] args)
	{
		System.out.println(new Sample().describe());
	}

	public static int total(int a,
			int b)
	{
		return a + b;
	}

	public String describe()
	{
		return NAME + count;
	}

	public Method first(Method[] methods)
	{
		return methods[0];
	}

	public String count(Map<String, Integer> counts, int at)
	{
		return counts + " " + at;
	}
}
