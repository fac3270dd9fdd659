/*
 * Holds raw comment text; toString wraps it in a block comment, putting multi-line text on lines
 * of its own.
 */
package ca.pelvirex.java.source;

public class CommentSource
{

	public String comment;

	protected CommentSource()
	{
		// only for parse functions.
	}
	
	public CommentSource(String comment)
	{
		this.comment = comment;
	}

	@Override
	public String toString()
	{
		if(comment.contains("\n")) {
			return "/*\n" + comment + "\n*/";
		} else {
			return "/* " + comment + " */";
		}
	}
	
}
