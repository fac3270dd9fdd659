/*
 * Child-JVM program for ResourceManagerTest. It prints the root items, the items under res/, the
 * text of res/a.txt and each URL that holds it. With any argument it then changes the files on
 * disk and polls the ResourceManager until it sees each change. This shows a local file deleted,
 * one jar rewritten with a new entry, and another jar deleted and copied back with a new entry.
 */
package ca.pelvirex.java.packager.resource;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Prints what the ResourceManager serves from the packaged folders on the class path. Given
 * "reload", it then deletes the local res/a.txt, rebuilds lib/more.jar with res/news.txt, and
 * prints what it serves for both; then it copies a jar with res/later.txt over lib/other.jar.
 */
public class ResourceListing {
	public static void main(String[] args) throws Exception {
		for (ResourceItem item : ResourceManager.getRootResourceItems())
			System.out.println("root: " + item.getClass().getSimpleName() + " " + item.getPath());
		for (ResourceItem item : ResourceManager.getResourceItems("res/"))
			System.out.println("res: " + item.getClass().getSimpleName() + " " + item.getPath() + " " + item.getName());
		System.out.println("a.txt: " + IOUtil.readFromURL(ResourceManager.getResource("res/a.txt")));
		for (URL url : ResourceManager.getResources("res/a.txt"))
			System.out.println("from: " + url);
		// Without arguments, only the listing is printed.
		if (args.length == 0)
			return;
		new File("res/a.txt").delete();
		// Waits one second after the local file is removed before asking again, so the next copy
		// of res/a.txt can be served.
		Thread.sleep(1000);
		System.out.println("after delete: " + read(ResourceManager.getResourceEntry("res/a.txt")));
		writeJar(new File("lib/more.jar"), "res/a.txt", "jarred!", "res/news.txt", "fresh");
		// Taken after the jar is written, so the elapsed time printed below is how long the new
		// entry took to appear.
		long written = System.currentTimeMillis();
		ResourceEntry news = null;
		// Polls every 100 ms for up to 200 tries, about 20 s, and stops at the first non-null
		// entry.
		for (int i = 0; i < 200 && news == null; i++) {
			Thread.sleep(100);
			news = ResourceManager.getResourceEntry("res/news.txt");
		}
		System.out.println("news: " + read(news));
		System.out.println("news after ms: " + (System.currentTimeMillis() - written));
		System.out.println("news listed: " + listed("res/news.txt"));
		// A jar copied over the old one with REPLACE_EXISTING is deleted first; the pause lets the
		// monitor find it absent, as it can at any time, before the new one is written.
		writeJar(new File("copied.jar"), "res/other.txt", "other", "res/later.txt", "later");
		Files.delete(new File("lib/other.jar").toPath());
		Thread.sleep(500);
		Files.copy(new File("copied.jar").toPath(), new File("lib/other.jar").toPath());
		// Polls the same way until res/later.txt is listed.
		for (int i = 0; i < 200 && !listed("res/later.txt"); i++)
			Thread.sleep(100);
		System.out.println("later listed: " + listed("res/later.txt"));
	}

	/**
	 * True when any entry has exactly this path.
	 */
	private static boolean listed(String path) throws Exception {
		for (ResourceEntry entry : ResourceManager.getResourceEntries())
			if (entry.getPath().equals(path))
				return true;
		return false;
	}

	private static String read(ResourceEntry entry) throws Exception {
		// A missing entry prints as null instead of failing the run.
		if (entry == null)
			return null;
		try (InputStream in = entry.getStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * Writes a packaged jar, as the Packager's --file-add lays it out, holding each path with its
	 * text; it takes the place of the old jar at once, as a rebuilt jar does.
	 */
	static void writeJar(File jar, String... pathsAndTexts) throws Exception {
		// The jar is built beside its target under a ".new" name, so it is complete before it
		// takes the target's place.
		File written = new File(jar.getPath() + ".new");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(written))) {
			// The list comes first, one line per path, as path:length:1000. The length is the
			// text's character count, which matches its bytes for ASCII text.
			out.putNextEntry(new ZipEntry("META-INF/etc/resource_files.list"));
			for (int i = 0; i < pathsAndTexts.length; i += 2)
				out.write((pathsAndTexts[i] + ":" + pathsAndTexts[i + 1].length() + ":1000\n").getBytes());
			for (int i = 0; i < pathsAndTexts.length; i += 2) {
				// Each file is stored under WEB-INF/ followed by its path.
				out.putNextEntry(new ZipEntry("WEB-INF/" + pathsAndTexts[i]));
				out.write(pathsAndTexts[i + 1].getBytes());
			}
		}
		Files.move(written.toPath(), jar.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}
}
