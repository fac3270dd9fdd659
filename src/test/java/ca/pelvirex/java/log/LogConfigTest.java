/*
 * Writes a log4j.xml into a fresh project folder and runs LogConfigMain there in a child JVM. It
 * checks both what the child prints and what the file appender wrote.
 */
package ca.pelvirex.java.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.run.Launched;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogConfigTest {
	@Test
	public void log4jXmlOfTheWorkingFolderIsReadBack() throws Exception {
		File dir = Launched.project();
		// The FILE appender writes to logs/app.log, relative to the working folder, with the
		// pattern "%p %m%n". BUFF is the BufferedAppender. The root logger, at info, sends to both
		// appenders.
		Files.write(new File(dir, "log4j.xml").toPath(), ("<?xml version='1.0'?>"
				+ "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'>"
				+ "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ "<appender name='FILE' class='org.apache.log4j.FileAppender'><param name='File' value='logs/app.log'/>"
				+ "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%p %m%n'/></layout></appender>"
				+ "<appender name='BUFF' class='" + BufferedAppender.class.getName() + "'/>"
				+ "<root><priority value='info'/><appender-ref ref='FILE'/><appender-ref ref='BUFF'/></root>"
				+ "</log4j:configuration>").getBytes());
		Launched run = Launched.launch(dir, LogConfigMain.class.getName());
		assertEquals(run.toString(), 0, run.exit);
		// The child must read logs/app.log back as its log file and find exactly one buffered
		// event, the single info line it logged.
		assertTrue(run.out, run.out.contains("log file: logs/app.log\nbuffered: 1\n"));
		String logged = new String(Files.readAllBytes(new File(dir, "logs/app.log").toPath()));
		// With the "%p %m%n" pattern, the one info call becomes "INFO logged once" plus a newline.
		assertEquals("INFO logged once\n", logged);
	}
}
