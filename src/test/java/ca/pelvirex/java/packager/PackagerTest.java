/*
 * Runs the Packager in child JVMs on one shared project folder and checks what it writes: the
 * registry, config list, manifest, listed and copied resource files and the md5 list. The folder
 * is packed once before all tests, so a test that adds files there must remove them. The last test
 * serves an md5 list over local HTTP and checks which files MD5PackagerHandler downloads and
 * keeps.
 */
package ca.pelvirex.java.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackagerTest {
	/**
	 * Shared by all tests; set once by pack().
	 */
	private static File project;
	private static Launched pack;

	@BeforeClass
	public static void pack() throws Exception {
		project = Launched.project();
		write(new File(project, "res/a.txt"), "alpha");
		write(new File(project, "res/sub/b.txt"), "beta");
		// Writes the output under out, adds the res folder as packaged files and includes res in
		// the md5 list.
		pack = Launched.launch(project, Packager.class.getName(), "-o", "out", "--file-add", "res", "--md5-include", "res");
	}

	@Test
	public void packagerFillsTheRegistryAndTheOutputFolder() throws Exception {
		assertEquals(pack.toString(), 0, pack.exit);
		String registry = read(new File(project, "etc/resources.list"));
		assertTrue(registry, registry.contains("Application:ca.pelvirex.java.packager.Packager"));
		assertTrue(registry, registry.contains("ProxyPlugin:test.ca.pelvirex.java.proxy.SomeInterfaceProxyPlugin"));
		// The registry copied into the output must match etc/resources.list exactly.
		assertEquals(registry, read(new File(project, "out/META-INF/etc/resources.list")));
		assertTrue(read(new File(project, "out/META-INF/etc/config.list")).contains("ca.pelvirex.java.config.Configuration.rootDir"));
		assertTrue(read(new File(project, "build/java/META-INF/MANIFEST.MF")).contains("Main-Class: ca.pelvirex.java.run.AppSwitcher"));
		assertTrue(new File(project, "build/java/META-INF/app_switcher.properties").exists());
		String listed = read(new File(project, "out/META-INF/etc/resource_files.list"));
		// Each entry is path:size:… and alpha is 5 bytes, beta 4.
		assertTrue(listed, listed.contains("res/a.txt:5:") && listed.contains("res/sub/b.txt:4:"));
		assertEquals("beta", read(new File(project, "out/WEB-INF/res/sub/b.txt")));
		File a = new File(project, "res/a.txt");
		String md5s = read(new File(project, "etc/md5.list"));
		// An md5 list line is path:lastModified:md5 in hex.
		assertTrue(md5s, md5s.contains("res/a.txt:" + a.lastModified() + ":" + DigestUtils.md5Hex("alpha")));
	}

	@Test
	public void listNamesTheHandlersAndBuildsNothing() throws Exception {
		Launched run = Launched.launch(project, Packager.class.getName(), "-o", "listed", "--list");
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("ca.pelvirex.java.packager.resource.ResourcePkgrHandler: Adds and extracts extra files in jar"));
		assertTrue(run.out, run.out.contains("ca.pelvirex.java.packager.MD5PackagerHandler"));
		// --list only names the handlers and prints each one's description; the listed output
		// folder gets no registry.
		assertFalse(new File(project, "listed/META-INF/etc/resources.list").exists());
	}

	public static class LateHandler extends PackagerHandlerImpl {
		public LateHandler(Packager pkgr) {
			super(pkgr);
			// Sets this handler's priority to 100.
			priority = 100;
		}
	}

	@Test
	public void handlersRunInNumericPriorityOrder() throws Exception {
		File list = new File(project, "etc/packager.list");
		// The list names LateHandler before MD5PackagerHandler.
		write(list, LateHandler.class.getName() + "\n" + MD5PackagerHandler.class.getName() + "\n");
		try {
			Launched run = Launched.launch(project, Packager.class.getName(), "-o", "ordered", "--list");
			String used = run.out.substring(run.out.indexOf("Packaging using handlers"));
			// MD5PackagerHandler is still expected before LateHandler in the handlers used, so
			// list order does not decide the run order.
			assertTrue(used, used.indexOf("MD5PackagerHandler") < used.indexOf("LateHandler"));
		} finally {
			// The project folder is shared, so the handler list is removed for the other tests.
			list.delete();
		}
	}

	@Test
	public void md5UpdaterDownloadsTheNewerFiles() throws Exception {
		// a.txt is old with an old time and its listed md5 is for "new", so it should be replaced.
		File local = new File(project, "a.txt");
		write(local, "old");
		local.setLastModified(1000000000000L);
		// same.txt already matches its listed md5.
		write(new File(project, "same.txt"), "kept");
		new File(project, "same.txt").setLastModified(1000000000000L);
		// bad.txt is listed with the md5 of "listed", but the server sends "new" for it.
		File bad = new File(project, "bad.txt");
		write(bad, "old");
		bad.setLastModified(1000000000000L);
		String list = "# served\na.txt:" + System.currentTimeMillis() + ":" + DigestUtils.md5Hex("new") + "\n"
				+ "same.txt:" + System.currentTimeMillis() + ":" + DigestUtils.md5Hex("kept") + "\n"
				+ "bad.txt:" + System.currentTimeMillis() + ":" + DigestUtils.md5Hex("listed") + "\n";
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/project/web/dev-template/", exchange -> {
			// The context path holds "web", the value passed with --with below. etc/md5.list
			// returns the list, and every other path returns "new".
			String path = exchange.getRequestURI().getPath().substring("/project/web/dev-template/".length());
			byte[] body = (path.equals("etc/md5.list") ? list : "new").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The templateServer property points the handler at this local server.
			Launched run = Launched.launch(project, "-Dca.pelvirex.java.packager.MD5PackagerHandler.templateServer=http://localhost:"
					+ server.getAddress().getPort(), MD5PackagerHandler.class.getName(), "--with", "web");
			assertEquals(run.toString(), 0, run.exit);
			assertTrue(run.out, run.out.contains("Will update a.txt") && run.out.contains("is same: same.txt"));
			assertEquals("new", read(local));
			assertEquals("kept", read(new File(project, "same.txt")));
			// Served content that does not match its listed md5 is not kept.
			assertEquals("old", read(bad));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Creates missing parent folders before writing.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
