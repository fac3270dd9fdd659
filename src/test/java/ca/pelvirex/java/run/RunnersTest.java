/*
 * Tests SimpleRunner, which runs shell commands with optional capture, a time limit and kills, and
 * then tests Runner and a RestartableRunner subclass. The kill tests rely on the later helper,
 * which acts from another thread after 300 ms while the test thread blocks in waitFor.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.notify.event.FinishEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class RunnersTest {
	@Test
	public void simpleRunnerCapturesOutputAndExitCode() throws Exception {
		SimpleRunner runner = new SimpleRunner(new String[]{"sh", "-c", "echo out; echo err 1>&2; printf end; exit 3"});
		runner.captureOutput();
		assertEquals(3, runner.run());
		// The final printf has no line end, yet "end" is expected followed by a newline, so the
		// last partial line is completed in the captured text.
		assertTrue(runner.getCapturedOutput(), runner.getCapturedOutput().contains("end\n"));
		assertTrue(runner.getCapturedOutput(), runner.getCapturedOutput().contains("out\n"));
		assertTrue(runner.getCapturedOutput(), runner.getCapturedOutput().contains("err\n"));

		// Lines longer than a pipe holds are read while they arrive.
		SimpleRunner longLines = new SimpleRunner(new String[]{"sh", "-c", "printf '%070000d\\n' 0; printf '%0300000d\\n' 0; echo done"});
		longLines.captureOutput();
		assertEquals(0, longLines.setMaxTime(5000).run());
		// The output is 70000 zeros plus a newline, 300000 zeros plus a newline, and "done" with
		// its newline: 70001 + 300001 + 5 = 370007.
		assertEquals(370007, longLines.getCapturedOutput().length());
	}

	@Test(timeout = 10000)
	public void simpleRunnerStopsAtItsMaximumTime() throws Exception {
		// A prompt without a line end does not hold up the time check.
		SimpleRunner runner = new SimpleRunner(new String[]{"sh", "-c", "printf 'Password: '; sleep 20"}).setMaxTime(300);
		runner.captureOutput();
		try {
			runner.run();
			fail("Expected the run to be killed");
		} catch (SimpleRunner.KilledException e) {
			// The 300 in the message is the limit set above.
			assertTrue(e.getMessage(), e.getMessage().contains("Maximum time of: 300"));
		}
	}

	@Test(timeout = 10000)
	public void uncapturedRunDropsLargeOutputAndAMissingCommandFails() throws Exception {
		// Debug logging would make the runner verbose, and so read the output.
		Logger.getLogger(SimpleRunner.class).setLevel(Level.INFO);
		// Each stream gets 200000 bytes, which must not stall a run that captures nothing.
		SimpleRunner runner = new SimpleRunner(new String[]{"sh", "-c", "yes out | head -c 200000; yes err | head -c 200000 1>&2"});
		assertEquals(0, runner.setMaxTime(5000).run());
		try {
			new SimpleRunner("no-such-command-here").run();
			fail("Expected the missing command to fail");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no-such-command-here"));
		}
	}

	/**
	 * Runs action on a new thread after 300 ms. An interrupted sleep just runs it sooner.
	 */
	private static void later(Runnable action) {
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			action.run();
		}).start();
	}

	@Test(timeout = 10000)
	public void killedCapturedRunReportsItsOwnExitCode() throws Exception {
		SimpleRunner runner = new SimpleRunner("sleep 30");
		runner.captureOutput();
		runner.start();
		later(runner::kill);
		// The kill shows up as the process's exit status from waitFor rather than as an exception.
		assertEquals(143, runner.waitFor());
	}

	@Test(timeout = 10000)
	public void killedRunnerThrowsTheGivenReason() throws Exception {
		SimpleRunner runner = new SimpleRunner("sleep 20");
		runner.captureOutput();
		runner.start();
		Exception reason = new Exception("stopped by test");
		later(() -> runner.killAndThrow(reason));
		try {
			runner.waitFor();
			fail("Expected the kill to be thrown");
		} catch (SimpleRunner.KilledException e) {
			assertEquals(reason, e.getCause());
		}
		// After a thrown kill, the runner is expected to report itself stopped.
		assertFalse(runner.isRunning());
	}

	@Test(timeout = 10000)
	public void runnerWaitsForShortRunsAndTellsItsListener() throws Throwable {
		List<String> ran = new ArrayList<String>();
		Runner runner = new Runner();
		for (int i = 0; i < 50; i++)
			runner.run((Runnable) () -> ran.add("ran"));
		// This is checked straight after the loop, so each short run must finish before run
		// returns.
		assertEquals(50, ran.size());
		List<Object> events = new ArrayList<Object>();
		runner.run((Runnable) () -> ran.add("again"), (notifier, event) -> events.add(event));
		// The listener is polled, with no assumption that its event arrives before run returns.
		while (events.isEmpty())
			Thread.sleep(10);
		assertTrue(events.get(0) instanceof FinishEvent);
	}

	/**
	 * Counts runBody calls under its own lock, and notifyAll wakes awaitBodies. When again is set,
	 * runBody pauses 50 ms and asks to go on.
	 */
	static class Counting extends RestartableRunner {
		int bodies;
		boolean again;

		Counting() {
			super("counting");
		}

		@Override
		protected boolean runBody() {
			synchronized (this) {
				bodies++;
				notifyAll();
			}
			if (again) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			return again;
		}

		synchronized void awaitBodies(int count) throws InterruptedException {
			while (bodies < count)
				wait();
		}
	}

	@Test(timeout = 10000)
	public void restartableRunnerRestartsAndDies() throws Exception {
		Counting runner = new Counting();
		runner.start();
		runner.awaitBodies(1);
		runner.restart();
		runner.awaitBodies(2);
		// The pause gives a third body time to appear, so a count of exactly two shows that
		// restart ran the body once more and no further.
		Thread.sleep(100);
		runner.die();
		runner.getThread().join(5000);
		assertFalse(runner.getThread().isAlive());
		assertEquals(2, runner.bodies);
	}

	@Test(timeout = 10000)
	public void restartableRunnerStopsABodyThatWantsToGoOn() throws Exception {
		Counting runner = new Counting();
		runner.again = true;
		runner.start();
		runner.awaitBodies(5);
		runner.stop();
		int stoppedAt;
		synchronized (runner) {
			stoppedAt = runner.bodies;
		}
		// This waits four body lengths of 50 ms. At most one more body may follow stop, namely the
		// one already under way.
		Thread.sleep(200);
		synchronized (runner) {
			assertTrue(runner.bodies + " after " + stoppedAt, runner.bodies <= stoppedAt + 1);
		}
		runner.die();
	}
}
