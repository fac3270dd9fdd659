/*
 * Holds a MIME type as a major part and an optional minor part. It is built from the two parts or
 * parsed from a "major/minor" string, and equality and hashing both use the rendered string.
 */
package ca.pelvirex.java.mime;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

public class MimeTypeImpl implements MimeType {
	@XMLNodeType("attribute")
	protected String major = null;
	@XMLNodeType("attribute")
	protected String minor = null;
	@GetMethod("toString")
	@SetMethod("fromString")
	@XMLNodeType("text")
	protected String full;
	private MimeTypeImpl(){
	}
	public MimeTypeImpl(String mimeString){
		fromString(mimeString);
	}
	/**
	 * Splits at the first slash, so "text/html" gives text and html. With no slash the whole
	 * string becomes the major part and minor stays null.
	 */
	private void fromString(String mimeString){
		int pos = mimeString.indexOf("/");
		if(pos == -1){
			this.major = mimeString;
		}else{
			this.major = mimeString.substring(0,pos);
			this.minor = mimeString.substring(pos+1);
		}
	}
	public MimeTypeImpl(String major, String minor){
		this.major = major;
		this.minor = minor;
	}
	@Override
	public String getMajor() {
		return major;
	}

	@Override
	public String getMinor() {
		return minor;
	}
	
	public String toString(){
		return major + (minor != null ? "/" + minor : "");
	}
	@Override
	public boolean equals(Object obj){
		// Only another MimeTypeImpl can be equal, compared by rendered string, so "text" and
		// "text/plain" differ.
		return (obj instanceof MimeTypeImpl && toString().equals(""+obj));
	}
	@Override
	public int hashCode(){
		// From the same string as equals, so equal types hash alike.
		return toString().hashCode();
	}

}
