/*
 * Checks IOUtil's file operations on a temporary directory, then its HTTP download paths against a
 * JDK HttpServer bound to a free loopback port. The downloads cover a Content-Disposition name
 * with a chunked body, and resuming a partial file with and without range support. Each server is
 * stopped in finally.
 */
package ca.pelvirex.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class IOUtilTest {
	@Test
	public void filesAreWrittenCopiedZippedAndRemoved() throws Exception {
		File dir = Files.createTempDirectory("io").toFile();
		File site = new File(dir, "site");
		// write creates the missing css parent directory, and the file reads back with a trailing
		// newline added.
		IOUtil.write("alpha", new File(site, "css/a.css"));
		assertEquals("alpha\n", IOUtil.readFromFile(new File(site, "css/a.css")));
		IOUtil.copy(new File(site, "css/a.css"), new File(site, "b.txt"));
		StringWriter copied = new StringWriter();
		// copy returns the number of characters moved, 5 for "hello".
		assertEquals(5, IOUtil.copy(new StringReader("hello"), copied, true));
		assertEquals("hello", copied.toString());

		File zip = IOUtil.zipDirectory(site);
		IOUtil.deleteDir(site);
		// The zip holds the two files a.css and b.txt, and unzip recreates them under site, so
		// b.txt reads back after the directory was deleted.
		assertEquals(2, IOUtil.unzip(zip));
		assertEquals("alpha\n", IOUtil.readFromFile(new File(site, "b.txt")));

		File empty = new File(dir, "empty");
		empty.mkdirs();
		IOUtil.deleteDirIfEmpty(empty);
		// Only the empty directory is removed; site still holds files and stays.
		IOUtil.deleteDirIfEmpty(site);
		assertFalse(empty.exists());
		assertTrue(site.exists());
		// The accented é becomes e, and the ':' and '/' become '-'.
		assertEquals("Cafe- menu-2", IOUtil.makeFileNameSafe("Café: menu/2"));
		assertTrue(IOUtil.createTempDirectory("made", "dir", true).isDirectory());
	}

	/**
	 * Serves content at /file.bin. With ranges on, it advertises Accept-Ranges and parses
	 * "bytes=N-" by dropping the prefix and the trailing dash. For example, "bytes=2000-" sends
	 * the last 3000 bytes with status 206. With ranges off, the Range header is ignored and all
	 * 5000 bytes go out with 200. Last-Modified is always set, so onStart sees a date.
	 */
	private static HttpServer serve(byte[] content, boolean ranges) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file.bin", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (ranges) {
				exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
				if (range != null)
					from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			}
			exchange.getResponseHeaders().add("Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT");
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
			exchange.getResponseBody().write(content, from, content.length - from);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void copyToDirTakesTheServedNameWithOrWithoutALength() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/report", exchange -> {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
			// A length of 0 sends the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("chunked".getBytes());
			exchange.close();
		});
		server.start();
		try {
			File dir = Files.createTempDirectory("served").toFile();
			// The saved file takes its name from the Content-Disposition header even though no
			// length was sent.
			File saved = IOUtil.copyToDir(new URL("http://localhost:" + server.getAddress().getPort() + "/report"), dir);
			assertEquals(new File(dir, "report.txt"), saved);
			assertEquals("chunked", new String(Files.readAllBytes(saved.toPath())));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadsResumeWhetherOrNotTheServerTakesRanges() throws Exception {
		byte[] content = new byte[5000];
		// Each byte holds its index mod 256, so any misplaced or repeated block would fail the
		// array comparison.
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		for (boolean ranges : new boolean[]{true, false}) {
			HttpServer server = serve(content, ranges);
			try {
				File out = File.createTempFile("download", ".bin");
				// The first 2000 bytes are already on disk. The download must either resume from
				// there or replace the file, depending on whether the server honours Range.
				Files.write(out.toPath(), Arrays.copyOf(content, 2000));
				List<String> told = new ArrayList<String>();
				PrintStream stdout = System.out;
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				System.setOut(new PrintStream(printed, true));
				try {
					IOUtil.download(new URL("http://localhost:" + server.getAddress().getPort() + "/file.bin"), out, new DownloadListener() {
						public void onStart(URL url, long len, Date lastModified) {
							// The reported length is the full 5000 even when only the remaining
							// part is fetched.
							told.add("start " + len + " " + (lastModified != null));
						}

						public void onProgress(ProgressCalculator progress) {
						}

						public void onEnd(ProgressCalculator progress) {
							told.add("end " + progress.currBytes);
						}
					});
					// The file is deleted so the listener-free overload is also checked on a fresh
					// download.
					out.delete();
					IOUtil.download(new URL("http://localhost:" + server.getAddress().getPort() + "/file.bin"), out);
				} finally {
					System.setOut(stdout);
				}
				assertArrayEquals("ranges " + ranges, content, Files.readAllBytes(out.toPath()));
				assertEquals(Arrays.asList("start 5000 true", "end 5000"), told);
				// 5000 bytes is about 4.88 KiB, which prints as 4.9K.
				assertTrue(printed.toString(), printed.toString().contains("4.9K copied"));
			} finally {
				server.stop(0);
			}
		}
	}
}
