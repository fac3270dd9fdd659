/*
 * Serves a file on disk as a Streamable. Its type is either given or looked up from the file.
 * Size, modification time, deletion and every opened stream go straight to the wrapped File.
 */
package ca.pelvirex.java.mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public class FileStreamable implements Streamable {
	private static final SimpleDateFormat FMT_LAST_MODIFIED = new SimpleDateFormat("HH:mm MMM dd yy");
	private MimeType type;
	protected File src;
	
	public FileStreamable(MimeType type, File src){
		this.type = type;
		this.src = src;
	}
	/**
	 * If the lookup throws, the type falls back to plain text, so this constructor never fails
	 * over an unknown type.
	 */
	public FileStreamable(File src){
		try {
			this.type = MimeTypeManager.getMimeTypeFor(src);
		} catch (CouldNotDivineMimeTypeException e) {
			this.type = MimeType.TEXT_PLAIN;
		}
		this.src = src;
	}
	
	public MimeType getMimeType() {
		return type;
	}

	/**
	 * Each call opens a fresh buffered stream on the file, which the caller must close.
	 */
	public InputStream getStream() throws IOException {
		return new BufferedInputStream(new FileInputStream(src));
	}

	public long getSize() {
		return src.length();
	}
	@Override
	public long getLastModified(){
		return src.lastModified();
	}
	protected String getLastModifiedAsString(){
		return FMT_LAST_MODIFIED.format(src.lastModified());
	}

	public boolean delete() {
		return src.delete();
	}
	@Override
	public String toString(){
		return "FileStreamable file:"+src.getAbsolutePath();
	}
}
