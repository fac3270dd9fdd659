/*
 * Base for hand-written tests that record named pass/fail results under a stack of section names
 * and report them on standard output. Subclasses wrap groups in testSection/testSectionEnd and
 * make one test call per check. They end with testsFinish or testsExit, which print a totals
 * summary and fail through JUnit if any check failed. testRequired and testResultFail stop at the
 * first failure instead.
 */
package ca.pelvirex.java.test;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;

public abstract class UnitTest {

	public static final Logger log = LogManager.declareLogger();
	
	/**
	 * Immutable record of one check; section is the innermost open section at the time, or null
	 * outside any section.
	 */
	public class TestResult {
		public final String section;
		public final String name;
		public final boolean passed;
		public final String warnMsg;
		public final String failMsg;

		public TestResult(String section, String name, boolean passed, String failMsg, String warnMsg) {
			this.section = section;
			this.name = name;
			this.passed = passed;
			this.failMsg = failMsg;
			this.warnMsg = warnMsg;
		}

		@Override
		public String toString() {
			String msg = section+": "+name;
			if (!passed) {
				msg += " FAILED!";
				if (failMsg != null) {
					msg += " "+failMsg;
				}
			}
			if (warnMsg != null) {
				msg += " (Warning: "+warnMsg+")";
			}
			return msg;
		}

	}
	
	/**
	 * The innermost section is last in the list, and its depth sets the indentation at two spaces
	 * per level.
	 */
	private final List<String> sectionStack = new ArrayList<String>();
	private final List<TestResult> allTests = new ArrayList<TestResult>();
	private final List<TestResult> failedTests = new ArrayList<TestResult>();
	/**
	 * A passed result with a warning goes into both passedTests and warnTests; failed results
	 * never enter warnTests.
	 */
	private final List<TestResult> passedTests = new ArrayList<TestResult>();
	private final List<TestResult> warnTests = new ArrayList<TestResult>();
	/**
	 * Set when the object is constructed, so the reported duration runs from then until
	 * printSummary.
	 */
	private final long start = System.currentTimeMillis();

	protected void testSection(String name) {
		sectionStack.add(name);
		System.out.println(TextUtil.repeat(" ", 2*(sectionStack.size()-1))+"TESTING: "+name);
		
	}

	
	protected void testSectionEnd() {
		// Ending a section when none is open prints the summary instead of popping.
		if (sectionStack.isEmpty()) {
			printSummary();
			return;
		}
		sectionStack.remove(sectionStack.size()-1);
	}

	protected void printSummary() {

		String msg = "Tests run   : "+allTests.size()+"\n"
				+ "Tests passed: "+passedTests.size()+(warnTests.isEmpty()?"":
						" (with "+warnTests.size()+" warnings)")+"\n"
				+ "Tests failed: " + failedTests.size()+"\n";
		if (!warnTests.isEmpty()) {
			msg += "Warnings:\n";
			for (TestResult warn : this.warnTests) {
				msg += "  "+warn+"\n";
			}
		}
		
		if (!failedTests.isEmpty()) {
			msg += "Failed Tests:\n";
			for (TestResult fail : this.failedTests) {
				msg += "  "+fail+"\n";
			}
		}
		// This is also true when no test ran, because zero equals zero.
		if (passedTests.size() == allTests.size()) {
			msg += "Passed all tests!\n";
		}
		System.out.println("\n"+msg);
		long duration = System.currentTimeMillis() - start;
		System.out.println("Completed in: "+TextUtil.millisToString(duration)+" ("+duration+" ms)");
	}


	protected boolean test(String name, boolean passed) {
		return test(name, passed, null, null);
	}

	protected boolean testRequired(String name, boolean passed, String failMsg) {
		return testResultFail(name, passed, failMsg, null);
	}
	
	
	protected boolean test(String name, boolean passed, String failMsg) {
		return test(name, passed, failMsg, null);
	}

	protected boolean testResultFail(String name, boolean passed, String failMsg, String warnMsg) {
		test(name, passed, failMsg, warnMsg);
		if (!passed) {
			// Failed critical test
			printSummary();
			// The summary is printed first because Assert.fail throws and ends the run.
			Assert.fail("Critical failure: "+failMsg);
		}
		return passed;
	}
	
		
	
	protected boolean test(String name, boolean passed, String failMsg, String warnMsg) {
		String section = null;
		if (!sectionStack.isEmpty()) {
			section = sectionStack.get(sectionStack.size()-1);
		}
		TestResult result = new TestResult(section, name, passed, failMsg, warnMsg);
		allTests.add(result);
		if (passed) {
			passedTests.add(result);
			if (warnMsg != null) {
				warnTests.add(result);
			}
		} else {
			failedTests.add(result);
		}
		// Result lines are indented one level deeper than their section heading.
		System.out.println(TextUtil.repeat(" ", 2*sectionStack.size())+result);
		return passed;
	}

	

	protected boolean testPassed(String testName) {
		return test(testName, true, null);
	}

	protected void testsFinish() {
		// testSectionEnd is only called while a section is open, so it never prints a summary
		// here; the single summary follows the loop.
		while (!sectionStack.isEmpty()) {
			testSectionEnd();
		}

		printSummary();
		if (!failedTests.isEmpty()) {
			Assert.fail("Some Tests Failed");
		}
	}
	
	protected void testsExit() {

		testsFinish();
		if (!failedTests.isEmpty()) {
			Assert.fail("Some Tests Failed");
		}

		// Exit code 2 marks a passing run that had warnings, and 0 marks a clean one.
		if (!warnTests.isEmpty()) {
			System.exit(2);
		}
		System.exit(0);
	}


	
}
