/*
 * Launches DanglingStreamCulprit from the current working directory and expects its failure
 * verdict and exit code 254.
 */
package test.ca.pelvirex.java.javassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;

import org.junit.Test;

public class DanglingStreamCulpritTest {
	@Test
	public void runsToItsVerdictFromTheProjectRoot() throws Exception {
		Launched run = Launched.launch(new File("").getAbsoluteFile(), DanglingStreamCulprit.class.getName());
		assertTrue(run.out, run.out.contains("Waiting 20s to simulate unclosed stream."));
		assertTrue(run.out, run.out.contains("Failed. Should have been automatically closed."));
		// Exit 254 together with the "Failed" line is the outcome this run expects.
		assertEquals(run.toString(), 254, run.exit);
	}
}
