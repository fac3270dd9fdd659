/*
 * Class loader whose search path is every java.class.path entry that exists on disk, followed by
 * each file ending in .jar (any case) directly inside lib/java, or inside lib/ when lib/java is
 * absent. The URLs are gathered by static helpers before the URLClassLoader constructor runs, and
 * each class requested through loadClass is echoed to standard output with the loader that defined
 * it.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TestLoader extends URLClassLoader {

	/** Class logger. */
	private static final Logger log = LogManager.declareLogger();

	public TestLoader() {
		super(getInitialURLs());
	}

	private static URL[] getInitialURLs() {
		List<URL> toAdd = new ArrayList<URL>();

		String classPath = System.getProperty("java.class.path");
		addFromClasspath(toAdd, classPath);

		File libDir = new File("lib/java");
		// lib/ is only a fallback; when lib/java exists, lib/ itself is not scanned.
		if (!libDir.exists()) {
			libDir = new File("lib/");
		}

		if (libDir.exists()) {
			log.debug("Loading jars from lib dir: " + libDir.getAbsolutePath());
			addJarsIn(toAdd, libDir);
		}
		URL[] urls = new URL[toAdd.size()];
		int pos = 0;
		for (URL url : toAdd) {
			urls[pos++] = url;
		}
		return urls;
	}

	private static void addFromClasspath(List<URL> toAdd, String classPath) {
		String pre = new File(".").getAbsolutePath();
		// Drops the trailing "." from the working directory's absolute path, e.g. "/work/proj/."
		// becomes "/work/proj/", so class path entries under it print relative to it.
		pre = pre.substring(0, pre.length() - 1);
		String[] items;
		if (Util.isWindows()) {
			items = classPath.split(";");
		} else {
			items = classPath.split(":");
		}
		for (String item : items) {
			File itemFile = new File(item);
			if (itemFile.exists()) {
				try {
					toAdd.add(itemFile.toURL());
					String path = itemFile.getAbsolutePath();
					if (path.startsWith(pre)) {
						path = path.substring(pre.length());
					}
					System.out.println("Added from cp: " + path);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void addJarsIn(List<URL> toAdd, File libDir) {
		// Adding one skips the separator after the directory path, so printed jar names are
		// relative to libDir.
		int trim = libDir.getAbsolutePath().length() + 1;
		File[] files = libDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File curr = files[i];

			if (curr.getName().toUpperCase().endsWith(".JAR")) {
				try {
					toAdd.add(curr.toURL());
					System.out.println("Added jar: " + curr.getAbsolutePath().substring(trim));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// URLClassLoader asks its parent first, so the loader printed may be the parent rather
		// than this one.
		Class<?> loaded = super.loadClass(name);
		System.out.println("Loaded: " + name + " from: " + loaded.getClassLoader());
		return loaded;
	}
}
