/*
 * Checked exception that Database.stop throws when its versioned update changes no row.
 */
package de.ei.eas2.db;

// The row changed since it was read: the version no longer matches, or the row is gone (-1).
public class OptimisticLockingException extends Exception {

	private final String id;
	private final long currentVersion;

	public OptimisticLockingException(final String id, final long currentVersion) {
		super("Transaction " + id + " has version " + currentVersion);
		this.id = id;
		this.currentVersion = currentVersion;
	}

	/**
	 * Forms the config reply line, for example CONFLICT, S1 and 0 joined by tabs.
	 */
	public String dump() {
		return "CONFLICT\t" + id + "\t" + currentVersion;
	}
}
