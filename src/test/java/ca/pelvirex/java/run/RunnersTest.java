package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.notify.event.FinishEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RunnersTest {
	@Test
	public void simpleRunnerCapturesOutputAndExitCode() throws Exception {
		SimpleRunner runner = new SimpleRunner(new String[]{"sh", "-c", "echo out; echo err 1>&2; exit 3"});
		runner.captureOutput();
		assertEquals(3, runner.run());
		assertTrue(runner.getCapturedOutput(), runner.getCapturedOutput().contains("out\n"));
		assertTrue(runner.getCapturedOutput(), runner.getCapturedOutput().contains("err\n"));
	}

	@Test(timeout = 10000)
	public void simpleRunnerStopsAtItsMaximumTime() throws Exception {
		SimpleRunner runner = new SimpleRunner("sleep 20").setMaxTime(300);
		runner.captureOutput();
		try {
			runner.run();
			fail("Expected the run to be killed");
		} catch (SimpleRunner.KilledException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Maximum time of: 300"));
		}
	}

	@Test(timeout = 10000)
	public void killedRunnerThrowsTheGivenReason() throws Exception {
		SimpleRunner runner = new SimpleRunner("sleep 20");
		runner.captureOutput();
		runner.start();
		Exception reason = new Exception("stopped by test");
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			runner.killAndThrow(reason);
		}).start();
		try {
			runner.waitFor();
			fail("Expected the kill to be thrown");
		} catch (SimpleRunner.KilledException e) {
			assertEquals(reason, e.getCause());
		}
		assertFalse(runner.isRunning());
	}

	@Test(timeout = 10000)
	public void runnerWaitsForShortRunsAndTellsItsListener() throws Throwable {
		List<String> ran = new ArrayList<String>();
		Runner runner = new Runner();
		for (int i = 0; i < 50; i++)
			runner.run((Runnable) () -> ran.add("ran"));
		assertEquals(50, ran.size());
		List<Object> events = new ArrayList<Object>();
		runner.run((Runnable) () -> ran.add("again"), (notifier, event) -> events.add(event));
		while (events.isEmpty())
			Thread.sleep(10);
		assertTrue(events.get(0) instanceof FinishEvent);
	}

	static class Counting extends RestartableRunner {
		int bodies;

		Counting() {
			super("counting");
		}

		@Override
		protected synchronized boolean runBody() {
			bodies++;
			notifyAll();
			return false;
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
		Thread.sleep(100);
		runner.die();
		runner.getThread().join(5000);
		assertFalse(runner.getThread().isAlive());
		assertEquals(2, runner.bodies);
	}
}
