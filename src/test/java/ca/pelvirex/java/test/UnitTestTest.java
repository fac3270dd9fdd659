/*
 * Runs a UnitTest subclass through JUnitCore while capturing System.out. It then checks both the
 * single JUnit failure and the printed section tree and summary that UnitTest writes.
 */
package ca.pelvirex.java.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class UnitTestTest {
	/**
	 * Sections nest, and each level indents its lines by two more spaces. The check lines are
	 * prefixed with the current section name.
	 */
	public static class Checks extends UnitTest {
		@Test
		public void run() {
			testSection("outer");
			test("passes", true);
			testSection("inner");
			// A passing check with a warning text counts as passed but is listed "with 1 warnings"
			// in the summary.
			test("warns", true, null, "careful");
			test("fails", false, "wrong value");
			testsFinish();
		}
	}

	@Test
	public void resultsAndSummaryArePrinted() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing run cannot
		// leave the console redirected.
		System.setOut(new PrintStream(printed, true));
		Result result;
		try {
			result = JUnitCore.runClasses(Checks.class);
		} finally {
			System.setOut(out);
		}
		// Three checks ran and one failed, yet JUnit sees a single failure, raised by testsFinish
		// with the message "Some Tests Failed".
		assertEquals(1, result.getFailureCount());
		assertEquals("Some Tests Failed", result.getFailures().get(0).getMessage());
		String text = printed.toString();
		for (String part : new String[]{"TESTING: outer\n", "  outer: passes\n", "  TESTING: inner\n",
				"    inner: warns (Warning: careful)\n", "    inner: fails FAILED! wrong value\n", "Tests run   : 3\n",
				"Tests passed: 2 (with 1 warnings)\n", "Tests failed: 1\n", "Failed Tests:\n  inner: fails FAILED! wrong value\n"})
			assertTrue(part + " in:\n" + text, text.contains(part));
	}
}
