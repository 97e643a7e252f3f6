/*
 * Test helper that opens a new connection from the configured database URL for each statement and
 * closes it afterwards, so tests can seed rows and read values directly.
 */
package de.ei.eas2;

import de.ei.eas2.common.PropertyReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class TestDb {

	// runs one statement; a query gives its first value
	public static Object sql(final String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(PropertyReader.getDbUrl()); PreparedStatement ps = c.prepareStatement(sql)) {
			if (!ps.execute()) {
				// For inserts and updates this is the affected row count, boxed as an Integer.
				return ps.getUpdateCount();
			}
			final ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
