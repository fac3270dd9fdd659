/*
 * Wraps each annotation as a pair of its annotation type and the result of its value() element.
 * The node name is derived from the type's simple name, and the value is emitted as text.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@XMLNodeNameMethod
public class AnnotationPair
{
	private static final Logger log = Logger.getLogger(AnnotationPair.class);

	@XMLNodeType("attribute")
	protected Class<?>          atype;

	@XMLNodeType("text")
	protected Object            value;

	private AnnotationPair(Annotation annotation, Object value)
	{
		this.atype = annotation.annotationType();
		this.value = value;
	}

	public String getXMLNodeName()
	{
		// The simple name is passed with "-" to TextUtil.separateUpcases and the result is
		// lowercased.
		return TextUtil.separateUpcases(atype.getSimpleName(), "-").toLowerCase();
	}

	public static List<AnnotationPair> getPairs(Annotation[] annotationArray)
	{
		// A null or empty array gives null rather than an empty list, so Argument.setAnnotations
		// then stores null.
		if (annotationArray == null || annotationArray.length == 0)
			return null;

		List<AnnotationPair> annotations = new ArrayList<AnnotationPair>();

		for (Annotation annotation : annotationArray)
		{
			Object v = null;
			try
			{
				// An annotation without a value() element, or whose call fails, still gets a pair
				// with a null value; the two cases differ only in log level.
				Method m = annotation.getClass().getDeclaredMethod("value");
				v = m.invoke(annotation);
			}
			catch (NoSuchMethodException e)
			{
				log.debug("No value() method for annotation: " + annotation.annotationType().getName());
			}
			catch (Exception e)
			{
				log.warn("Error getting value for annotation: " + annotation.annotationType().getName(), e);
			}
			annotations.add(new AnnotationPair(annotation, v));
		}

		return annotations;
	}
}
