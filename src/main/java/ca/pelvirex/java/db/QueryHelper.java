/*
 * Runs one or more SQL statements on a caller's connection and binds the same parameter list to
 * each. executeQuery prepares each statement in list order, binds it, runs it as a query and
 * passes the result set to onResults, which subclasses override. execute does the same for
 * statements that return no rows. The result set and statement are closed after each run,
 * including when the run fails.
 */
package ca.pelvirex.java.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryHelper {
	private static final Logger log = Logger.getLogger(QueryHelper.class);
	
	/**
	 * Statements run in insertion order; the list constructor below replaces this list with the
	 * caller's own list.
	 */
	List<String> sqls = new ArrayList<String>();
	public Object data;
	private List<Object> params;
	public QueryHelper(String sql) {
		sqls.add(sql);
	}
	
	public QueryHelper(String sql, List<Object> params) {
		this(sql);
		// The same params are bound to every statement this helper runs.
		this.params = params;
	}
	
	public QueryHelper(List<String> sqls) {
		this.sqls = sqls;
	}
	
	/**
	 * Called once per statement while rs is still open; rs is closed as soon as this returns, so
	 * rows must be read here.
	 */
	public void onResults(Connection conn, ResultSet rs) throws SQLException {
		// override to handle results; does nothing by default
	}
	
	public void executeQuery(Connection conn) throws SQLException {
		for (String sql : sqls) {
			executeQuery(conn,sql);
		}
	}
	
	private void executeQuery(Connection conn,String sql) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled())
				log.debug("exec'ing: " + sql);
			stmt = conn.prepareStatement(sql);
			
			bind(stmt);
			rs = stmt.executeQuery();
			onResults(conn,rs);
		} catch (SQLException e) {
			log.warn("Error running: " + sql,e);
			// Logged at warn and rethrown, so the statements after this one in sqls are not run.
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * JDBC indices start at 1 and follow list order: params ["a", 5L, null] give setString(1,"a"),
	 * setLong(2,5), and setNull(3, type of parameter 3 from the statement metadata).
	 */
	protected void bind(PreparedStatement pstmt) throws SQLException {
		if (params == null)
			return;
		int count = 1;
		for (Object param : params) {
			// Type checks run in order. Any java.util.Date, including its java.sql subclasses, is
			// sent as a Timestamp with the same milliseconds. A type not listed throws
			// RuntimeException rather than SQLException.
			if (param == null)
				pstmt.setNull(count, pstmt.getParameterMetaData().getParameterType(count));
			else if (param instanceof String)
				pstmt.setString(count,(String) param);
			else if (param instanceof Long)
				pstmt.setLong(count,(Long) param);
			else if (param instanceof Integer)
				pstmt.setInt(count,(Integer) param);
			else if (param instanceof Double)
				pstmt.setDouble(count,(Double) param);
			else if (param instanceof Boolean)
				pstmt.setBoolean(count,(Boolean) param);
			else if (param instanceof java.util.Date)
				pstmt.setTimestamp(count, new java.sql.Timestamp(((java.util.Date) param).getTime()));
			else if (param instanceof InputStream)
				pstmt.setBlob(count, (InputStream) param);
			else
				throw new RuntimeException("I know not how to bind a: " + param.getClass().getName() + " (" + param + ")");
			count++;
		}
	}

	public void execute(Connection conn) throws SQLException {
		for (String sql : sqls)
			execute(conn,sql);
	}
	
	private void execute(Connection conn, String sql)  throws SQLException {
		PreparedStatement stmt = null;
		try {
			if (log.isDebugEnabled())
				log.debug("exec'ing: " + sql);
			stmt = conn.prepareStatement(sql);
			bind(stmt);
			
			stmt.execute();
		} catch (SQLException e) {
			// Unlike executeQuery, a failure here is logged only at debug level before it is
			// rethrown.
			if (log.isDebugEnabled())
				log.debug("Error running: " + sql,e);
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
		}
		
	}
}
