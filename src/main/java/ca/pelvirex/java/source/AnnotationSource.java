/*
 * Parses one annotation line into a name plus either a raw argument list or a value after a space;
 * toString rebuilds the text from those parts.
 */
package ca.pelvirex.java.source;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

/**
 * TODO: make one that contains source of the annotation.
 */

public class AnnotationSource
{

	@XMLNodeType("attribute")
	public String name;

	@XMLNodeType("attribute")
	public String value;

	private String[] args;

	public AnnotationSource(String line)
	{
		line = line.trim();
		int pos = line.indexOf("(");
		if (pos != -1)
		{
			// The name skips the leading '@', and the arguments assume the line ends with ')', so
			// "@A(x,y)" gives name A and args [x, y].
			this.name = line.substring(1, pos);
			args = line.substring(pos + 1, line.length() - 1).split(",");
			for (int i = 0; i < args.length; i++)
			{
				String val = args[i];
				if (val.startsWith("\""))
				{
					val = val.substring(1);
				}
				if (val.endsWith("\""))
				{
					val = val.substring(0, val.length() - 1);
				}
			}
		} else
		{
			// Without parentheses, the text after the first space becomes the value, so "@A b c"
			// gives name A and value "b c".
			pos = line.indexOf(" ");
			if(pos > -1) {
				this.name = line.substring(1, pos);
				this.value = line.substring(pos+1);
			} else
			{
				this.name = line.substring(1);	
			}
		}
	}

	@Override
	public String toString()
	{
		String snippet = "@" + name;
		if (args != null)
		{
			snippet += "(";
			for (int i = 0; i < args.length; i++)
			{
				snippet += args[i];
				if (i + 1 < args.length)
				{
					snippet += ",";
				}
			}
			snippet += ")";
		} else if( value != null)
		{
			snippet += " " + value;
		}
		return snippet;
	}

}
