/*
 * Checks MIME type lookup by file name, MimeTypeImpl equality and ResultReader. It also checks a
 * keep-alive stream that reads a file while another thread is still writing it.
 */
package ca.pelvirex.java.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.io.ResultReader;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MimeTest {
	@Test
	public void typesAreFoundByNameOrFallBackToText() throws Exception {
		// The extension matches regardless of case.
		assertEquals(MimeType.TEXT_HTML, MimeTypeManager.getMimeTypeFor("index.HTML"));
		assertEquals(MimeType.IMAGE_PNG, MimeTypeManager.getMimeTypeFor("photo.png"));
		assertEquals(MimeTypeManager.MIME_VOX, MimeTypeManager.getMimeTypeFor("message.vox"));
		// An extension found in no dictionary falls back to TEXT_PLAIN.
		assertEquals(MimeType.TEXT_PLAIN, MimeTypeManager.getMimeTypeFor("notes.zzqq"));
		// Each miss reads the dictionaries again and closes them.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 200; i++)
			MimeTypeManager.getMimeTypeFor("notes.zzqq");
		// After 200 misses there must be fewer than 100 extra descriptors open.
		assertTrue(new File("/proc/self/fd").list().length < open + 100);
		// A MimeTypeImpl built from "text/html" must equal, and hash like, one built from "text"
		// and "html", or the HashSet would not find it.
		assertTrue(new HashSet<MimeType>(Arrays.asList(new MimeTypeImpl("text/html"))).contains(new MimeTypeImpl("text", "html")));
		ResultReader result = new ResultReader(new StringReader("body"), MimeType.TEXT_CSV, "out.csv");
		StringWriter read = new StringWriter();
		IOUtil.copy(result, read);
		assertEquals("body", read.toString());
		// The ResultReader passes its reader's text through unchanged and keeps the suggested file
		// name.
		assertEquals("out.csv", result.getSuggestedFileName());
	}

	@Test(timeout = 20000)
	public void keepAliveStreamReadsAFileStillBeingWritten() throws Exception {
		File file = File.createTempFile("growing", ".txt");
		FileStreamable plain = new FileStreamable(file);
		KeepAliveFileStreamable streamable = new KeepAliveFileStreamable(MimeType.TEXT_PLAIN, file, 2);
		// The writer thread writes three lines with a 1.5 s pause after each one.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(file)) {
				for (int i = 0; i < 3; i++) {
					out.write(("line " + i + "\n").getBytes());
					out.flush();
					Thread.sleep(1500);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// The pause lets the writer start before reading begins.
		Thread.sleep(200);
		StringWriter read = new StringWriter();
		IOUtil.copy(new InputStreamReader(streamable.getStream()), read);
		// All three lines are expected, so the stream must wait through the writer's pauses
		// instead of ending at the first end of file.
		assertEquals("line 0\nline 1\nline 2\n", read.toString());
		// Each "line n\n" is 7 bytes, so 3 × 7 = 21.
		assertEquals(21, plain.getSize());
	}
}
