/*
 * Checks the file monitors end to end on real folders. Listeners append each event's class name
 * and text to a synchronized Vector, and await polls such a list every 100 ms for up to 300
 * rounds, about 30 seconds, for an entry containing the expected text. The first test goes through
 * FileMonitor.createFor, expecting a JNotify monitor for a folder and a polling one for a path
 * that does not exist yet, then uses FAMFileMonitor directly; the second uses PollingFileMonitor
 * on a relative folder.
 */
package ca.pelvirex.java.file;

import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.notify.Listener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class FileMonitorTest {
	private static boolean await(List<String> events, String expected) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			// Copies to an array first so listener threads can keep adding while this loop reads.
			for (String event : events.toArray(new String[0]))
				if (event.contains(expected))
					return true;
			Thread.sleep(100);
		}
		return false;
	}

	private static Listener recording(List<String> events) {
		return (notifier, event) -> events.add(event.getClass().getSimpleName() + " " + event);
	}

	@Test(timeout = 60000)
	public void monitorsReportChangesInAFolder() throws Exception {
		File dir = Files.createTempDirectory("watched").toFile();
		// A Vector, because monitor threads add to it while the test thread reads.
		List<String> events = new Vector<String>();
		FileMonitor monitor = FileMonitor.createFor(recording(events), dir, true);
		// A second listener on the same folder hears of it too.
		List<String> alsoHeard = new Vector<String>();
		FileMonitor.createFor(recording(alsoHeard), dir, true);
		File file = new File(dir, "a.txt");
		Files.write(file.toPath(), "one".getBytes());
		// The expected text fixes the event format: file name, then the folder it appeared in.
		assertTrue(events.toString(), await(events, "FileCreateEvent file created: a.txt within: " + dir.getAbsolutePath()));
		Files.write(file.toPath(), "two".getBytes());
		assertTrue(events.toString(), await(events, "FileChangeEvent file changed: " + file.getAbsolutePath()));
		assertTrue(alsoHeard.toString(), await(alsoHeard, "FileChangeEvent file changed: " + file.getAbsolutePath()));
		File renamed = new File(dir, "b.txt");
		file.renameTo(renamed);
		// The rename event is expected to report the new full path and the old bare name.
		assertTrue(events.toString(), await(events, "FileRenameEvent file renamed: " + renamed.getAbsolutePath() + " old name: a.txt"));
		renamed.delete();
		assertTrue(events.toString(), await(events, "FileDeleteEvent file deleted: " + renamed.getAbsolutePath()));
		assertTrue(monitor.getClass().getName(), monitor instanceof JNotifyFileMonitor);
		// A file that neither JNotify nor FAM can watch, in a folder not there yet, is polled.
		FileMonitor missing = FileMonitor.createFor(recording(events), new File(dir, "later/d.txt"));
		assertTrue(missing.getClass().getName(), missing instanceof PollingFileMonitor);

		List<String> famEvents = new Vector<String>();
		new FAMFileMonitor(recording(famEvents)).monitorFile(dir, false);
		Files.write(new File(dir, "c.txt").toPath(), "fam".getBytes());
		assertTrue(famEvents.toString(), await(famEvents, "FileChangeEvent file changed: " + new File(dir, "c.txt").getAbsolutePath()));
	}

	@Test(timeout = 60000)
	public void pollingReportsChangesUnderARelativeFolder() throws Exception {
		File dir = new File("build/polled");
		new File(dir, "sub").mkdirs();
		File file = new File(dir, "sub/p.txt");
		Files.write(file.toPath(), "one".getBytes());
		// Backdates the file so the rewrite's modification time clearly differs from what the
		// poller first records.
		file.setLastModified(1000000000000L);
		List<String> events = new Vector<String>();
		new PollingFileMonitor(recording(events)).monitorFile(dir, true);
		// Gives the poller time for its first look before the change.
		Thread.sleep(1000);
		Files.write(file.toPath(), "two".getBytes());
		assertTrue(events.toString(), await(events, "FileChangeEvent file changed: " + file.getAbsolutePath()));
		// Exactly one event: the file that existed before monitoring began is not reported as
		// created.
		assertTrue(events.toString(), events.size() == 1);
	}
}
