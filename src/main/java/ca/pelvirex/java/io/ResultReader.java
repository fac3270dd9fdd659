/*
 * Wraps a Reader so a character stream can travel with a MIME type and an optional suggested file
 * name, while reads and close go straight to the wrapped reader. Without a MIME type it uses plain
 * text, and without a name the suggested name is null.
 */
package ca.pelvirex.java.io;

import ca.pelvirex.java.mime.MimeType;

import java.io.IOException;
import java.io.Reader;

public class ResultReader extends Reader {
	private final Reader toDeliver;
	private final MimeType mime;
	private final String suggestedName;

	public ResultReader(Reader toDeliver) {
		this(toDeliver, MimeType.TEXT_PLAIN);
	}
	public ResultReader(Reader toDeliver, MimeType mimeType) {
		this(toDeliver, mimeType, null);
	}

	public ResultReader(Reader toDeliver, MimeType mimeType, String suggestedName) {
		this.toDeliver = toDeliver;
		this.mime = mimeType;
		this.suggestedName = suggestedName;
	}

	public MimeType getMimeType() {
		return this.mime;
	}
	public String getSuggestedFileName() {
		return this.suggestedName;
	}

	@Override
	public void close() throws IOException {
		this.toDeliver.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return this.toDeliver.read(cbuf, off, len);
	}

}
