/*
 * Snapshot of one transactions row, read by column name from SELECT * results. Only descr and
 * retries can change, and updateTransaction writes just those back. version is the value
 * Database.stop compares for its optimistic lock.
 */
package de.ei.eas2.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Transaction {

	private final String id;
	private final String pid;
	private final String msgid;
	private final String name;
	private final String dir;
	private final int status;
	private final int done;
	private final int inprocess;
	private final int requestdr;
	private final int mdnerror;
	private final int multifile;
	private final int primaryRestInterfaceUsed;
	private final int secondaryRestInterfaceUsed;
	private final int tertiaryRestInterfaceUsed;
	private final int quaternaryRestInterfaceUsed;
	private String descr;
	private int retries;
	private final int maxretries;
	private final int locked;
	private final Date created;
	private final long version;

	/**
	 * getInt returns 0 for SQL NULL, so unset flag columns read as 0; an unset created comes back
	 * as null.
	 */
	Transaction(final ResultSet rs) throws SQLException {
		id = rs.getString("id");
		pid = rs.getString("pid");
		msgid = rs.getString("msgid");
		name = rs.getString("name");
		dir = rs.getString("dir");
		status = rs.getInt("status");
		done = rs.getInt("done");
		inprocess = rs.getInt("inprocess");
		requestdr = rs.getInt("requestdr");
		mdnerror = rs.getInt("mdnerror");
		multifile = rs.getInt("multifile");
		primaryRestInterfaceUsed = rs.getInt("primaryrestinterfaceused");
		secondaryRestInterfaceUsed = rs.getInt("secondaryrestinterfaceused");
		tertiaryRestInterfaceUsed = rs.getInt("tertiaryrestinterfaceused");
		quaternaryRestInterfaceUsed = rs.getInt("quaternaryrestinterfaceused");
		descr = rs.getString("descr");
		retries = rs.getInt("retries");
		maxretries = rs.getInt("maxretries");
		locked = rs.getInt("locked");
		created = rs.getTimestamp("created");
		version = rs.getLong("version");
	}

	public String getId() { return id; }
	public String getPid() { return pid; }
	public String getMsgid() { return msgid; }
	public String getName() { return name; }
	public String getDir() { return dir; }
	public int getStatus() { return status; }
	public int getDone() { return done; }
	public int getInprocess() { return inprocess; }
	public int getRequestdr() { return requestdr; }
	public int getMdnerror() { return mdnerror; }
	public int getMultifile() { return multifile; }
	public int getPrimaryRestInterfaceUsed() { return primaryRestInterfaceUsed; }
	public int getSecondaryRestInterfaceUsed() { return secondaryRestInterfaceUsed; }
	public int getTertiaryRestInterfaceUsed() { return tertiaryRestInterfaceUsed; }
	public int getQuaternaryRestInterfaceUsed() { return quaternaryRestInterfaceUsed; }
	public String getDescr() { return descr; }
	public void setDescr(final String descr) { this.descr = descr; }
	public int getRetries() { return retries; }
	public void setRetries(final int retries) { this.retries = retries; }
	public Date getCreated() { return created; }
	public long getVersion() { return version; }

	/**
	 * dir is trimmed, as in the SQL filters, so a space-padded "S" still counts. A null dir is
	 * neither send nor receive.
	 */
	public boolean isSend() {
		return "S".equals(StringUtils.trim(dir));
	}

	public boolean isReceive() {
		return "R".equals(StringUtils.trim(dir));
	}

	public boolean isLocked() {
		return locked != 0;
	}

	/**
	 * Endless retry means not done, retries not disabled (stopping sets -1) and maxretries 0. For
	 * example, done 0, retries 3 and maxretries 0 give true, while retries -1 gives false.
	 */
	public RetryStatus checkForRetry() {
		return new RetryStatus(done == 0 && retries >= 0 && maxretries == 0);
	}

	public static class RetryStatus {

		private final boolean endlessStillTrying;

		RetryStatus(final boolean endlessStillTrying) {
			this.endlessStillTrying = endlessStillTrying;
		}

		public boolean isEndlessStillTrying() {
			return endlessStillTrying;
		}
	}
}
