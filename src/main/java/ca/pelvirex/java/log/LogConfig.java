package ca.pelvirex.java.log;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Snapshot of the log4j setup: the first file appender's file and pattern, plus the full text of
 * the config file.
 */
public class LogConfig {

	private final String contents ;
	
	/**
	 * null unless a FileAppender or RollingFileAppender with a PatternLayout is configured in the logging xml
	 */
	private String pattern;
	private final String logConfig;
	private String sourceFile;
	private String[] patternSplit;
	
	/**
	 * Reads the log4j configuration values
	 * @throws IOException if no FileAppender is configured
	 */
	public LogConfig() throws IOException {
		Logger rootLogger = getRootLogger();
		Enumeration appenders = rootLogger.getAllAppenders();
		while (appenders.hasMoreElements()){
			Appender appender = (Appender) appenders.nextElement();
			// Only the first matching appender is used; any later file appenders are ignored.
			if (appender instanceof FileAppender || appender instanceof RollingFileAppender){
				sourceFile = ((FileAppender)appender).getFile();
				Layout layout = ((FileAppender)appender).getLayout();
				// With any other layout, pattern stays null.
				if (layout instanceof PatternLayout){
					pattern = ((PatternLayout)layout).getConversionPattern();
				}
				break;
			}
		}
		// Throwing here means a constructed LogConfig always has a sourceFile.
		if (sourceFile==null){
			throw new IOException("Could not find a FileAppender in the logging config.");
		}
		// Null when the config did not come from etc/logging.xml. Whole config file read into
		// memory once; later edits are not seen.
		File configFile = LogManager.getConfigurationFile();
		logConfig = configFile == null ? null : configFile.getAbsolutePath();
		contents = configFile == null ? null : IOUtil.readFromFile(configFile);
		
	}

	public Logger getRootLogger() {
		return LogManager.getRootLogger();
	}

	/**
	 * Get the log file read from the Log4j config
	 */
	public String getLogFile() throws IOException {
		if (sourceFile==null){
			throw new IOException("A FileAppender was not used in: " + logConfig + " and so the log file cannot be read.  Please specify a file appender to read the log file.");
		}
		File log = new File(sourceFile);
		// The path can be configured before log4j has created the file, so it is checked here.
		if (!log.exists()){
			throw new FileNotFoundException("Could not find logging file: " + log.getAbsolutePath() + " as specified in: " + logConfig);
		}
		return sourceFile;
	}
	
}
