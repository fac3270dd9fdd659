/*
 * Logs one info line, then prints the log file that LogManager's configuration names and how many
 * events the BufferedAppender holds.
 */
package ca.pelvirex.java.log;

import org.apache.log4j.Logger;

/**
 * Logs a line, then prints what LogConfig and BufferedAppender read of the logging set up.
 */
public class LogConfigMain {
	public static void main(String[] args) throws Exception {
		Logger log = LogManager.declareLogger();
		log.info("logged once");
		System.out.println("log file: " + LogManager.getConfiguration().getLogFile());
		System.out.println("buffered: " + BufferedAppender.getInstance().getEvents().size());
	}
}
