/*
 * Snapshot of one partner row read by column name, so every query that builds it must select pid,
 * name and limitederrorhandling.
 */
package de.ei.eas2.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Partner {

	private final String pid;
	private final String name;
	private final boolean limitedErrorHandling;

	Partner(final ResultSet rs) throws SQLException {
		pid = rs.getString("pid");
		name = rs.getString("name");
		// Any non-zero value counts as limited error handling, which suppresses transaction error
		// mails.
		limitedErrorHandling = rs.getInt("limitederrorhandling") != 0;
	}

	public String getPid() { return pid; }
	public String getName() { return name; }
	public boolean isLimitedErrorHandling() { return limitedErrorHandling; }
}
