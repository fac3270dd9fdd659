package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void applicationHelpPrintsItsUsage() throws Exception {
		Launched run = Launched.launch(new File("."), "ca.pelvirex.java.config.ConfigApp", "--help");
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.out, run.out.contains("Extracts the given entry to etc/config/"));
	}
}
