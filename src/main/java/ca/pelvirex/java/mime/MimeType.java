/*
 * Contract for a MIME type split into major and minor parts, with shared constants for common
 * types built on MimeTypeImpl.
 */
package ca.pelvirex.java.mime;

public interface MimeType {
	public static final MimeType TEXT_HTML = new MimeTypeImpl("text","html");
	public static final MimeType TEXT_PLAIN = new MimeTypeImpl("text","plain");
	public static final MimeType TEXT_CSV = new MimeTypeImpl("text","csv");
	public static final MimeType IMAGE_JPEG = new MimeTypeImpl("image","jpeg");
	public static final MimeType IMAGE_PNG = new MimeTypeImpl("image","png");
	public static final MimeType APPLICATION_XML = new MimeTypeImpl("application","xml");
	public static final MimeType APPLICATION_OCTET_STREAM = new MimeTypeImpl("application","octet-stream");
	public String getMajor();
	public String getMinor();
	/**
	 * MimeTypeImpl renders this as "major/minor", or as the major part alone when minor is null.
	 */
	public String toString();
}
