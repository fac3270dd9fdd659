/*
 * Holds one log entry's level, time and message, mapped to XML as two attributes and text.
 */
package ca.pelvirex.java.log;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

import java.util.Date;

public class LogItem {

	@XMLNodeType("attribute")
	public String level;

	@XMLNodeType("attribute")
	public Date time;

	@XMLNodeType("text")
	public String message;

}
