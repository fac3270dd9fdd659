/*
 * Packs a res folder with the Packager and adds a second packaged jar that also holds res/a.txt.
 * It then checks in child JVMs what ResourceListing and ResourceManagerTester see. A final run
 * with "reload" checks that a local file overrides the packaged one, that a deleted local file
 * falls back to the jar, and that jars rewritten or copied in are read again.
 */
package ca.pelvirex.java.packager.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Resources packaged by the Packager's --file-add, served from the class path.
 */
public class ResourceManagerTest {
	@Test
	public void servesAndListsPackagedResourcesWithLocalOverrides() throws Exception {
		File project = Launched.project();
		File a = new File(project, "res/a.txt");
		a.getParentFile().mkdirs();
		Files.write(a.toPath(), "alpha".getBytes());
		new File(project, "res/sub").mkdirs();
		Files.write(new File(project, "res/sub/b.txt").toPath(), "beta".getBytes());
		Launched pack = Launched.launch(project, "ca.pelvirex.java.packager.Packager", "--file-add", "res");
		assertEquals(pack.toString(), 0, pack.exit);
		// After packing, the local a.txt is removed, so the first listing sees only packaged
		// copies.
		a.delete();
		// A second packaged folder, in a jar, lists the same path.
		new File(project, "lib").mkdirs();
		ResourceListing.writeJar(new File(project, "lib/more.jar"), "res/a.txt", "jarred!", "res/extra.txt", "extra");

		Launched run = Launched.launch(project, ResourceListing.class.getName());
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("root: ResourceContainer res/\n"));
		// Exactly one root item is expected.
		assertEquals(run.out, 1, run.out.split("root: ").length - 1);
		assertTrue(run.out, run.out.contains("res: ResourceContainer res/sub/ sub\n"));
		assertTrue(run.out, run.out.contains("res: ResourceEntry res/a.txt a.txt\n"));
		// The packaged copy's text, alpha, is served for res/a.txt, not the jar's "jarred!".
		assertTrue(run.out, run.out.contains("a.txt: alpha\n"));
		// Three URLs are expected for res/a.txt, one of them inside more.jar.
		assertEquals(run.out, 3, run.out.split("from: ").length - 1);
		assertTrue(run.out, run.out.contains("more.jar!/WEB-INF/res/a.txt"));

		// A local a.txt is written again, and the reload run expects its text to win.
		Files.write(a.toPath(), "local".getBytes());
		Launched tester = Launched.launch(project, "test.ca.pelvirex.packager.resource.ResourceManagerTester");
		// The tester is expected to fetch three resources, including res/sub/b.txt.
		assertTrue(tester.out, tester.out.contains("Fetched 3 resources") && tester.out.contains("Resource: res/sub/b.txt"));
		// other.jar exists before the reload run so that run can delete it and copy a different
		// jar over it.
		ResourceListing.writeJar(new File(project, "lib/other.jar"), "res/other.txt", "other");
		run = Launched.launch(project, ResourceListing.class.getName(), "reload");
		assertTrue(run.out, run.out.contains("a.txt: local\n"));
		assertTrue(run.out, run.out.contains("after delete: jarred!\n"));
		assertTrue(run.out, run.out.contains("news: fresh\n"));
		// The jar's own monitor reads it again at once, before the 5 s reload round.
		String after = run.out.substring(run.out.indexOf("news after ms: ") + 15).trim();
		// The elapsed milliseconds come right after "news after ms: " and must be under 4000.
		assertTrue(run.out, Long.parseLong(after.split("\\s")[0]) < 4000);
		assertTrue(run.out, run.out.contains("news listed: true\n"));
		assertTrue(run.out, run.out.contains("later listed: true\n"));

	}
}
