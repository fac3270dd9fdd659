package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This is used to indicate that the node-name of a field is different from the name of the field
 * If this annotation exists then the XMLNodeNameMethod will be skipped
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface XMLNodeName 
{
	/**
	 ** Example: 
	 *  This value:
	 * <pre><code>&lt;param name="myParam">
	 * &lt;childafter/>
	 * &lt;childbefore/>
	 * &lt;child/><pre><code>
	 * 
	 * May cause nodes to appear like this:
	 * <pre><code>
	 * &lt;param id="myParam">
	 * &lt;childbefore/>
	 * &lt;child/>
	 * &lt;child/>
	 * &lt;childafter/>
	 * <pre><code>
	 * 
	 * @return What this should be output as. "%/@/name" indicates that
	 *  the value getXMLNodeName on the field value with a parameter of "name"
	 * ends up as the attribute on the parent
	 */
	public String value();
}
