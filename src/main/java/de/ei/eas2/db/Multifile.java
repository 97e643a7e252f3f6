/*
 * One multifile row reduced to its name column, read by Database's multifile iterator.
 */
package de.ei.eas2.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Multifile {

	private final String name;

	Multifile(final ResultSet rs) throws SQLException {
		name = rs.getString("name");
	}

	public String getName() {
		return name;
	}
}
