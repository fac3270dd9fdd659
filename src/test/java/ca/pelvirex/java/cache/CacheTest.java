/*
 * Checks CacheManager, MRUCache and URLCache. The first test covers dependants dropped with their
 * parent, refused keys, an item of a foreign CacheItem type built with a dynamic Proxy, timed
 * expiry, and a file-watched item on the shared manager; its loops wait for background removal and
 * rely on the timeout to fail. The others check that a saved cache loads into a fresh manager and
 * that URLCache answers a repeat request from its folder, against a local HttpServer that counts
 * its hits.
 */
package ca.pelvirex.java.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheTest {
	@Test(timeout = 30000)
	public void managerServesExpiresRemovesAndRefusesItems() throws Exception {
		CacheManager cache = new CacheManager();
		CacheItem parent = cache.addItem("parent", "p");
		CacheItem child = cache.addItem("child", "c");
		// Making child depend on parent means removing parent must drop child too.
		parent.addDependant(child);
		assertEquals("p", cache.getValue("parent"));
		cache.removeItem("parent");
		assertNull(cache.getValue("child"));
		assertFalse(cache.getItems().contains(child));

		// Refusing the key first means the later addItem under it stores nothing.
		cache.refuseItem("refused");
		cache.addItem("refused", "value");
		assertNull(cache.getValue("refused"));

		// An item of another CacheItem type is served, and does not stop the timed ones expiring.
		cache.addItem((CacheItem) Proxy.newProxyInstance(CacheItem.class.getClassLoader(), new Class<?>[]{CacheItem.class},
				(proxy, method, args) -> method.getName().equals("getKey") ? "other"
						: method.getName().equals("getExpireDuration") ? 60000L
								: method.getReturnType() == boolean.class ? Boolean.FALSE : null));
		// Each method the proxy does not name returns null, or false for booleans, so the value is
		// null while hasItem still finds the key.
		assertNull(cache.getValue("other"));
		assertTrue(cache.hasItem("other"));
		CacheItem lived = cache.addItem("short", "lived");
		// A 100 ms expiry; the loop polls until the manager's background removal drops the item.
		lived.setExpireDuration(100);
		// Polls instead of sleeping a fixed time; the 30 second timeout fails the test if expiry
		// never comes.
		while (cache.getItems().contains(lived))
			Thread.sleep(200);
		assertNull(cache.getValue("short"));

		File watched = File.createTempFile("watched", ".txt");
		CacheManager.getManager().addWatchedFileItem(CacheTest.class, "watched", "content", watched);
		assertEquals("content", CacheManager.getManager().getValue(CacheTest.class, "watched"));
		// Waits over a second so the rewrite gets a later modification time on file systems that
		// keep whole seconds.
		Thread.sleep(1100);
		Files.write(watched.toPath(), "changed".getBytes());
		// A null value shows that the manager dropped the item after the file changed.
		while (CacheManager.getManager().getValue(CacheTest.class, "watched") != null)
			Thread.sleep(100);
	}

	@Test
	public void savedCacheLoadsAgain() throws Exception {
		File file = File.createTempFile("cache", ".ser");
		CacheManager first = new CacheManager();
		first.addItem("kept", "value");
		// Written to a file and read into a separate manager, so the item can only reach the
		// second manager through the saved form.
		first.saveCache(file.getPath());
		CacheManager second = new CacheManager();
		second.loadCache(file.getPath());
		assertEquals("value", second.getValue("kept"));

		// Capacity one is still enough to hold the single key it is asked for.
		MRUCache mru = new MRUCache(1);
		mru.put("k", "v");
		assertEquals("v", mru.get("k"));
	}

	@Test
	public void urlCacheServesTheSecondRequestFromItsFolder() throws Exception {
		AtomicInteger served = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port; each hit increments served, so the
		// body shows which hit answered.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/page", exchange -> {
			byte[] body = ("page " + served.incrementAndGet()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		File dir = Files.createTempDirectory("urls").toFile();
		// Points URLCache at the temp folder; the finally block clears the property so other tests
		// are unaffected.
		System.setProperty(URLCache.class.getName() + ".cacheDir", dir.getPath());
		try {
			URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/page");
			// setStagger(300, 0) is expected to space out network requests, which the timing check
			// at the end verifies.
			URLCache cache = new URLCache().setStagger(300, 0);
			long start = System.currentTimeMillis();
			// The fetched text is expected to end with a newline, although the server sends none.
			assertEquals("page 1\n", cache.fetch(url));
			assertEquals("page 1\n", cache.fetch(url));
			// A single hit on the server proves the second fetch was served from the folder.
			assertEquals(1, served.get());
			// Two files are expected in the folder for the one cached URL.
			assertTrue(dir.list().length == 2);
			URLCache.Response cached = cache.request(url);
			// Only the headers are inspected, so the body stream is closed unread.
			cached.in.close();
			assertTrue(cached.responseHeaders.toString(), cached.responseHeaders.get("Date").endsWith(" GMT"));
			cache.clear();
			// After clear the next fetch must reach the server again, so the body now reads page
			// 2.
			assertEquals("page 2\n", cache.fetch(url));
			// At least 300 ms in total shows the stagger delayed the second network request.
			assertTrue(System.currentTimeMillis() - start >= 300);
		} finally {
			System.clearProperty(URLCache.class.getName() + ".cacheDir");
			server.stop(0);
		}
	}
}
