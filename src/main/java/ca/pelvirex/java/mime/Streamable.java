package ca.pelvirex.java.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content with a mime type, readable as a stream. Unknown size is -1 and unknown modification time
 * is 0.
 */
public interface Streamable {
	
	public MimeType getMimeType();
	/** all streamables may be converted to an input stream */
	public InputStream getStream() throws IOException;
	/** Should return the size, -1 if unknown */
	public long getSize();
	
	/** Deletes the streamable, there is no requirement 
	 * that the deleted streamble obey the last state, indeed
	 * it is only required to delete the biggest bits
	 * @return true if all files referenced in the streamable are deleted, false otherwise*/
	public boolean delete();
	/** Should return 0 if we do not know */
	public long getLastModified();
}
