/*
 * IOException whose message names, by its string form, the object for which no MIME type was
 * found.
 */
package ca.pelvirex.java.mime;

import java.io.IOException;

public class CouldNotDivineMimeTypeException extends IOException {

	private static final long serialVersionUID = 1L;

	
	public CouldNotDivineMimeTypeException(Object obj){
		super("Could not determine mime type for: "+obj);
	}
}
