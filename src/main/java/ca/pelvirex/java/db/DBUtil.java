/*
 * Loads JDBC drivers and opens connections. A static block maps URL substrings such as "mysql" to
 * driver class names and tries to load all four when the class initializes. When the caller gives
 * no driver, connect picks one from that map, records in loadedURLs each URL whose driver it
 * loaded, and then defers to DriverManager. connectSafe makes the same DriverManager call on a
 * separate thread and, after join, hands back that thread's connection or error.
 */
package ca.pelvirex.java.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DBUtil {
	public static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver"; 
	public static final String DRIVER_POSTGRES = "org.postgresql.Driver";
	public static final String DRIVER_FIREBIRD = "org.firebirdsql.jdbc.FBDriver";
	public static final String DRIVER_DERBY =  "org.apache.derby.jdbc.EmbeddedDriver"; 
	
	/**
	 * Keys are substrings looked for in a JDBC URL; each value is the driver class to load for a
	 * URL containing that key.
	 */
	private static Map<String, String> driverClassByContains = new HashMap<String, String>(); 
	
	private static Logger log;
	static {
		driverClassByContains.put("mysql", DRIVER_MYSQL);
		driverClassByContains.put("postgres", DRIVER_POSTGRES);
		driverClassByContains.put("firebird", DRIVER_FIREBIRD);
		driverClassByContains.put("derby", DRIVER_DERBY);
		
		log = Logger.getLogger(DBUtil.class);
		
		// loadedURLs is assigned here, before its declaration further down, so it exists before
		// any connect call reads it.
		loadedURLs = new Vector<String>();
		// ClassNotFoundException is swallowed, so a driver missing from the classpath is skipped
		// and class initialization does not fail because of it.
		for (String dName : driverClassByContains.keySet()) {
			try {
				String cn = driverClassByContains.get(dName);
				if (cn != null)
					Class.forName(cn);
			} catch (ClassNotFoundException e) { }
		}
	}
	/**
	 * Initiates a connection on its own thread, keeping the
	 * resulting connection or error for the caller.
	 *
	 */
	public static class DBConnectorThread extends Thread {
		/**
		 * Set by run; the caller reads connection or exception only after join returns, which
		 * makes the thread's writes visible to the caller.
		 */
		public SQLException exception;
		public Connection connection;
		private final String db_connect_string;
		private final String db_password;
		private final String db_userid;
		
		public DBConnectorThread(String db_connect_string, 
				String db_userid, String db_password) {
			super();
			this.db_connect_string = db_connect_string;
			this.db_password = db_password;
			this.db_userid = db_userid;
		}		 
		
		public void run() {
			try {
				connection = DriverManager.getConnection(
							db_connect_string,db_userid,
							db_password);
				log.debug("Connected to: " + db_connect_string);
	        } catch (SQLException e) {
	        	log.warn("Error connecting to: " + db_connect_string,e);
	        	exception = e;
	        } catch (Throwable e) {
	        	exception = new SQLException("Error connecting to: " + db_connect_string,e);
	        }
		}
	}
	
	/**
	 * Connects on a separate thread and waits for it to finish, rethrowing
	 * any error it hit.
	 */
	public static Connection connectSafe(String dbURL, String dbUser,String dbPass) throws SQLException {
		DBConnectorThread t = new DBConnectorThread(dbURL,dbUser,dbPass);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {}
		if (t.exception != null)
			throw t.exception;
		return t.connection;
	}
	
	public static String determineDriverFromURL(String dbURL) throws SQLException {
		Iterator<String> it = driverClassByContains.keySet().iterator();
		while (it.hasNext()) {
			String contains = it.next();
			if (dbURL.contains(contains)) {
				return driverClassByContains.get(contains);
			}
		}
		throw new SQLException("Unknown driver class for url: " + dbURL);
	}
		
	
	
	/**
	 * Records URLs, not driver names, so each distinct URL triggers one Class.forName the first
	 * time it is seen.
	 */
	private static List<String> loadedURLs;
	
	/**
	 * "guesses" the driver class to load based on what the provided jdbc url contains.
	 * You should instead call connect(String, String, String, String) with a specific
	 * driver classname.
	 */
	public static Connection connect(String url, String user, String pass) throws SQLException {
		// Only an unseen URL needs a driver lookup; the four-argument overload loads that driver
		// and records the URL.
		if (!loadedURLs.contains(url)) {
			String cn = determineDriverFromURL(url);
			return connect(url,user,pass,cn);
		}
		return DriverManager.getConnection(url,user,pass);
	}
	
	/**
	 * Loads the driver for the passed driverClassName if it has not yet been loaded.
	 */
	public static Connection connect(String url, String user, String pass, String driverClassName) throws SQLException {
		if (!loadedURLs.contains(url)) {
			try {
				Class.forName(driverClassName);
			} catch (ClassNotFoundException e) {
				throw new SQLException("Error loading driver: " + driverClassName,e);
			}
			// The URL is added only after the driver class has loaded, so a failed load leaves it
			// unrecorded and the next call tries again.
			loadedURLs.add(url);
		}
		return DriverManager.getConnection(url,user,pass);
	}
}
