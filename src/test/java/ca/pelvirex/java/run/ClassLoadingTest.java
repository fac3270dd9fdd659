/*
 * Exercises the run package's class loaders. A SuperLoader over a JarDirClassReloader must notice
 * each rewrite of a jar folder, and TestLoader and ManifestBuilder are then checked on their own.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ClassLoadingTest {
	/**
	 * Each version of the jar holds a resource of its own name, which only a loader that opened
	 * that version finds.
	 */
	private static void writeJar(File jar, String resource, long modified) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry(resource));
			out.write(resource.getBytes());
		}
		// Each call sets an explicit, later modification time, so every rewrite is dated after the
		// one before, however quickly the writes follow each other.
		jar.setLastModified(modified);
	}

	private static boolean await(SuperLoader loader, String resource) throws Exception {
		// Polls up to 150 times at 100 ms each, about 15 seconds, and reports whether the resource
		// appeared. Three such waits fit inside the 60 second test timeout.
		for (int i = 0; i < 150 && loader.getResource(resource) == null; i++)
			Thread.sleep(100);
		return loader.getResource(resource) != null;
	}

	@Test(timeout = 60000)
	public void superLoaderPicksUpEachChangeOfAJarFolder() throws Exception {
		File dir = Files.createTempDirectory("jars").toFile();
		File jar = new File(dir, "app.jar");
		writeJar(jar, "v1.txt", 1000000000000L);
		SuperLoader loader = new SuperLoader();
		loader.addLoader(new JarDirClassReloader(dir));
		assertTrue(await(loader, "v1.txt"));
		// Core classes still resolve through the combined loader.
		assertEquals(String.class, loader.loadClass("java.lang.String"));

		writeJar(jar, "v2.txt", 1100000000000L);
		assertTrue(await(loader, "v2.txt"));
		writeJar(jar, "v3.txt", 1200000000000L);
		assertTrue(await(loader, "v3.txt"));
	}

	@Test
	public void testLoaderAndManifest() throws Exception {
		TestLoader loader = new TestLoader();
		assertEquals("org.apache.commons.codec.digest.DigestUtils",
				loader.loadClass("org.apache.commons.codec.digest.DigestUtils").getName());
		File dir = Files.createTempDirectory("manifest").toFile();
		// The main class must be set before write for the Main-Class line that the test expects.
		ManifestBuilder.setMainClass(AppSwitcher.class);
		ManifestBuilder.write(dir);
		String manifest = new String(Files.readAllBytes(new File(dir, "MANIFEST.MF").toPath()));
		assertTrue(manifest, manifest.contains("Main-Class: ca.pelvirex.java.run.AppSwitcher"));
	}
}
