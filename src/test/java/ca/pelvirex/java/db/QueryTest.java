/*
 * Checks that QueryHelper binds parameters of several Java types, namely String, null, Double,
 * Boolean, java.util.Date and Integer, when executing statements and queries against an in-memory
 * Derby table, and that onResults sees the matching rows.
 */
package ca.pelvirex.java.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class QueryTest {
	@Test
	public void queriesBindTheirParameters() throws Exception {
		Connection conn = DBUtil.connect("jdbc:derby:memory:queries;create=true", null, null);
		new QueryHelper("create table item (name varchar(20), note varchar(20), price double, ok boolean, made timestamp, count int)").execute(conn);
		// A fixed instant, so the timestamp read back can be compared as exact milliseconds.
		Date made = new Date(1000000000000L);
		new QueryHelper("insert into item values (?, ?, ?, ?, ?, ?)", Arrays.asList("box", null, 2.5, true, made, 3)).execute(conn);
		List<String> rows = new ArrayList<String>();
		// Binding both filter values selects the one row, and its null note reads back as null.
		new QueryHelper("select name, note, price, ok, made, count from item where price > ? and ok = ?", Arrays.asList(1.0, true)) {
			@Override
			public void onResults(Connection conn, ResultSet rs) throws SQLException {
				while (rs.next())
					rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getDouble(3) + " " + rs.getBoolean(4) + " "
							+ rs.getTimestamp(5).getTime() + " " + rs.getInt(6));
			}
		}.executeQuery(conn);
		assertEquals(Arrays.asList("box null 2.5 true 1000000000000 3"), rows);
	}
}
