/*
 * Runs programs through Launched in separate JVMs against one copied project folder and checks
 * their exit codes and output. The class setup scans the copied build/java once with
 * CountingHandler and writes the registry that the other launches read, so every test depends on
 * that scan having run first. The last test instead starts ExitApp inside this JVM.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Launch, the ClassScanner and the AppSwitcher, run as the README starts them in a project whose
 * registry the scanner fills.
 */
public class LaunchTest {
	/**
	 * Every test shares this folder, so a test that writes into it must undo the change.
	 */
	private static File project;
	private static Launched scan;

	@BeforeClass
	public static void scan() throws Exception {
		project = Launched.project();
		// The leading -D setting becomes a JVM option placed before Launch. -b names the folder to
		// scan, and -h adds the handler whose total the first test reads.
		scan = Launched.launch(project, "-DdefaultAppClass=ca.pelvirex.java.config.ConfigUtil",
				"ca.pelvirex.java.scanner.ClassScanner", "-b", "build/java", "-h", "ca.pelvirex.java.scanner.CountingHandler");
	}

	@Test
	public void scannerFillsTheRegistryFromTheGivenFolder() throws Exception {
		assertTrue(scan.out, scan.out.contains("Will scan build directory: build/java"));
		Matcher counted = Pattern.compile("counted (\\d+) classes").matcher(scan.out);
		assertTrue(scan.out, counted.find());
		// The test requires more than 300 classes, so an empty or partly copied folder fails here.
		assertTrue(scan.out, Integer.parseInt(counted.group(1)) > 300);
		String registry = new String(Files.readAllBytes(new File(project, "etc/resources.list").toPath()));
		assertTrue(registry, registry.contains("PackagerHandler:ca.pelvirex.java.packager.MD5PackagerHandler"));
	}

	@Test
	public void withNoArgumentListsTheRegisteredApplications() throws Exception {
		Launched run = Launched.launch(project);
		assertEquals(run.toString(), 0, run.exit);
		// Each application is expected on its own line, indented by a tab.
		for (String app : new String[]{"ca.pelvirex.java.packager.Packager", "ca.pelvirex.java.config.ConfigApp",
				"ca.pelvirex.java.config.ConfigUtil", "test.ca.pelvirex.java.config.ConfigTester"})
			assertTrue(run.out, run.out.contains("\t" + app + "\n"));
	}

	@Test
	public void applicationHelpPrintsItsUsage() throws Exception {
		Launched run = Launched.launch(project, "ca.pelvirex.java.config.ConfigApp", "--help");
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("Extracts the given entry to etc/config/"));
	}

	@Test
	public void badArgumentPrintsTheMessageAndFails() throws Exception {
		Launched run = Launched.launch(project, "ca.pelvirex.java.config.ConfigApp", "--bogus");
		assertNotEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("--bogus"));
	}

	@Test
	public void exitsWithTheApplicationsExitCode() throws Exception {
		Launched run = Launched.launch(project, ExitApp.class.getName(), "--code", "3");
		assertEquals(run.toString(), 3, run.exit);
	}

	@Test
	public void consoleLoggingPrintsEachLineOnce() throws Exception {
		Launched run = Launched.launch(project, "ca.pelvirex.java.config.ConfigApp", "--prefix", "none");
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences. One occurrence gives two parts and passes.
		assertEquals(run.out, 1, run.out.split("Using configuration persister", -1).length - 1);
	}

	@Test
	public void appSwitcherRunsTheApplicationOfAKeyOrTheDefault() throws Exception {
		Launched byKey = Launched.launch(project, AppSwitcher.class.getName(), "config");
		assertEquals(byKey.toString(), 0, byKey.exit);
		assertTrue(byKey.out, byKey.out.contains("Classes with configuration entries"));
		Launched byDefault = Launched.launch(project, AppSwitcher.class.getName(), "--list");
		assertEquals(byDefault.toString(), 0, byDefault.exit);
		assertTrue(byDefault.out, byDefault.out.contains("Using classpath:"));
		Launched defaultByKey = Launched.launch(project, AppSwitcher.class.getName(), "configutil", "--list");
		assertTrue(defaultByKey.out, defaultByKey.out.contains("Using classpath:"));
	}

	@Test
	public void appSwitcherWithNoDefaultListsTheKeys() throws Exception {
		// The file is written into the project's build/java, which Launched puts first on the
		// class path. The finally block removes it so the other tests sharing the folder see the
		// usual keys.
		File own = new File(project, "build/java/" + AppSwitcher.PROPERTIES_NAME);
		Files.write(own.toPath(), "config=ca.pelvirex.java.config.ConfigApp\n".getBytes());
		try {
			Launched run = Launched.launch(project, AppSwitcher.class.getName(), "unknown");
			assertNotEquals(run.toString(), 0, run.exit);
			assertTrue(run.out, run.out.contains("Expected one of:\n\nconfig"));
		} finally {
			own.delete();
		}
	}

	@Test
	public void startedApplicationParsesItsArguments() throws Exception {
		ExitApp app = new ExitApp();
		// Joining the started run before reading exit makes sure run has stored the code.
		app.start(new String[]{"--code", "4"}).join();
		assertEquals(4, app.exit);
	}
}
