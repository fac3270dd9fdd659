/*
 * Static factory that builds Streamables from source objects. A File is wrapped with the MIME type
 * looked up for it.
 */
package ca.pelvirex.java.mime;

import ca.pelvirex.java.throwable.NotImplementedException;

import java.io.File;

public class StreamableManager {
	private StreamableManager(){
		
	}
	
	public static Streamable getStreamableFor(Object source) throws CouldNotDivineMimeTypeException, ClassNotFoundException{
		if(source instanceof File){
			File file = (File)source;
			return new FileStreamable(MimeTypeManager.getMimeTypeFor(file),file);				
		}
		// Any source that is not a File is rejected, with its class name in the message.
		throw new ClassNotFoundException("Could not create streamables for objects of class: "+source.getClass().getName());
	}
	/** Return an array of possible mime types based on convertability */
	public static MimeType[] getPossibleTypesFor(MimeType type){
		// Returns just the given type, as a one-element array.
		MimeType result[] = {type};
		return result;
	}
	public static Streamable getStreamableFor(Object obj, MimeType asType){
		throw new NotImplementedException("Conversion goes here");
	}
}
