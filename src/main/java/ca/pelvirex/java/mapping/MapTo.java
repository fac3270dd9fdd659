/*
 * Derives the XML node name that a class maps to, and holds an optional table name beside it. A
 * class annotated with the nested XMLMapTo annotation takes its value as given. Any other class
 * has its simple name, minus a trailing "Impl", converted by TextUtil.makeXMLName. Both fields
 * carry XMLNodeType and XMLNodeName annotations, which name them as the "table" and "xml"
 * attributes.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.log4j.Logger;

public class MapTo {

	/**
	 * Runtime retention on a type lets the constructor read this value through reflection.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface XMLMapTo {
		String value();
	}

	private static final Logger log = Logger.getLogger(MapTo.class);

	@XMLNodeType("attribute")
	@XMLNodeName("table")
	private String tableName;

	@XMLNodeType("attribute")
	@XMLNodeName("xml")
	private String nodeName;

	/**
	 * Leaves both names null.
	 */
	@SuppressWarnings("unused")
	private MapTo() {
	}

	public MapTo(Class<?> forClass) {
		if (forClass.isAnnotationPresent(XMLMapTo.class)) {
			nodeName = forClass.getAnnotation(XMLMapTo.class).value();
			log.debug("Overrided mapTo of:"
					+ forClass.getSimpleName() + " to:" + nodeName);
		} else {
			String name = forClass.getSimpleName();
			// Example: "OrderItemImpl" becomes "OrderItem" before conversion, and a class named
			// only "Impl" becomes the empty string.
			if (name.endsWith("Impl")) {
				name = name.substring(0, name.length() - 4);
			}
			nodeName = TextUtil.makeXMLName(name);
		}
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": tableName:" + tableName
				+ " nodeName:" + nodeName;
	}
}
