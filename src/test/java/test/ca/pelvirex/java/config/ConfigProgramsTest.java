/*
 * Runs the configuration programs as separate processes against a scanned project and checks their
 * printed output and the files they write under etc/config.
 */
package test.ca.pelvirex.java.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigApp, ConfigUtil and ConfigTester, started as the README starts them after a scan.
 */
public class ConfigProgramsTest {
	private static final String APP = "ca.pelvirex.java.config.ConfigApp";
	private static final String UTIL = "ca.pelvirex.java.config.ConfigUtil";
	private static final String TESTER = ConfigTester.class.getName();
	private static File project;

	/**
	 * The class scan runs once before any test, so the programs can find the declared entries.
	 * Every test depends on it.
	 */
	@BeforeClass
	public static void scan() throws Exception {
		project = Launched.project();
		Launched.launch(project, "ca.pelvirex.java.scanner.ClassScanner");
	}

	@Test
	public void configAppListsSearchesAndExtracts() throws Exception {
		Launched classes = Launched.launch(project, APP);
		assertTrue(classes.out, classes.out.contains("\t" + TESTER + "\n") && classes.out.contains("\tca.pelvirex.java.notify.Timer\n"));
		// A plain listing shows classes only, without entry descriptions.
		assertFalse(classes.out, classes.out.contains("Multi value entry test"));
		Launched search = Launched.launch(project, APP, "--search", "cache");
		assertTrue(search.out, search.out.contains("\tca.pelvirex.java.cache.CacheManager.cacheFile: File in which cache is stored."));
		Launched prefix = Launched.launch(project, APP, "--prefix", "test.");
		assertTrue(prefix.out, prefix.out.contains("\t" + TESTER + ".multiValue: Multi value entry test (java.lang.String)"));

		Launched extract = Launched.launch(project, APP, "--extract", TESTER + ".referenceTest");
		assertEquals(extract.toString(), 0, extract.exit);
		assertTrue(extract.out, extract.out.contains("Extracted 1 entries to: " + new File(project, "etc/config").getCanonicalPath()));
		// The -D option comes before the class name, so it sets a system property. With barfIfTrue
		// set, referenceTest resolves to "Barf is: true".
		Launched barf = Launched.launch(project, "-D" + TESTER + ".barfIfTrue=true", TESTER);
		assertTrue(barf.out, barf.out.contains("referenceTest is 'Barf is: true'"));
	}

	@Test
	public void configUtilListsAndExtracts() throws Exception {
		Launched usage = Launched.launch(project, UTIL);
		// With no arguments, ConfigUtil prints the error followed by its usage.
		assertTrue(usage.out, usage.out.contains("Expected an argument\nusage:"));
		Launched list = Launched.launch(project, UTIL, "--list");
		assertTrue(list.out, list.out.contains("ca.pelvirex.java.notify.Timer.interval") && list.out.contains(": Time between timer checks in ms"));
		Launched extract = Launched.launch(project, UTIL, "--extract", "ca.pelvirex.java.notify.Timer.interval");
		assertTrue(extract.out, extract.out.contains("Extracted entry to: "));
		assertTrue(new File(project, "etc/config/ca.pelvirex.java.notify.Timer.interval.xml").exists());
	}

	@Test
	public void configTesterReadsBackWhatItChanged() throws Exception {
		// Runs in the project that Launched.project() returns here, as in the other tests.
		File own = Launched.project();
		for (String persister : new String[]{"XMLConfigurationPersister", "PropertiesConfigurationPersister"}) {
			String setting = "-Dca.pelvirex.java.config.Configuration.persisterClass=ca.pelvirex.java.config.persist." + persister;
			// The first run writes the changed values and the second reads them back, once for
			// each persister class.
			Launched first = Launched.launch(own, setting, TESTER);
			assertTrue(first.out, first.out.contains("multiValue is 'val1 val2 val3'"));
			Launched second = Launched.launch(own, setting, TESTER);
			assertTrue(second.out, second.out.contains("testName is 'Changed Value!!'"));
			assertTrue(second.out, second.out.contains("multiValue is 'changedVal1 changedVal2 changedVal3'"));
		}
		// A properties file that can't be read whole is not written over.
		File props = new File(own, "etc/config.properties");
		Files.write(props.toPath(), "broken=\\uZZZZ\nkept=yes\n".getBytes(), StandardOpenOption.APPEND);
		Launched.launch(own, "-Dca.pelvirex.java.config.Configuration.persisterClass=ca.pelvirex.java.config.persist.PropertiesConfigurationPersister", TESTER);
		assertTrue(new String(Files.readAllBytes(props.toPath())).contains("kept=yes"));
	}
}
