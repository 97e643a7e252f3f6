/*
 * Runs every query on a fresh connection from the configured URL. update executes one statement,
 * list maps all rows into memory, and Rows keeps a cursor open for callers to iterate and close.
 * Stopping a transaction uses the version column as an optimistic lock, and the maintenance
 * deletes check a shared stop flag between rows.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.PropertyReader;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

// Plain JDBC access, a connection per call; SQLExceptions of callers without a checked exception are wrapped.
public class Database {

	// the rule of canBeStoppedWithStatement's number, checked again by the UPDATE
	private static final String[] STOP_CONDITIONS = {
			"",
			" AND TRIM(dir) = 'S' AND inprocess = 0",
			" AND TRIM(dir) = 'S' AND status = 2 AND done = 0",
			" AND TRIM(dir) = 'R' AND inprocess = 0" };

	/**
	 * Maps the current row; it is called once for each row that next() has moved to.
	 */
	interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	/**
	 * Binds params to the 1-based placeholders in order, letting setObject pick the SQL type from
	 * each value.
	 */
	private static PreparedStatement prepare(final Connection c, final String sql, final Object... params) throws SQLException {
		final PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * Returns the affected row count. Each call opens, uses and closes its own connection, so two
	 * calls are separate statements on separate connections.
	 */
	private static int update(final String sql, final Object... params) {
		try (Connection c = DriverManager.getConnection(PropertyReader.getDbUrl()); PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops at the first null from next(). That null marks the end of the rows, but it also comes
	 * from any row the mapper maps to null.
	 */
	private static <T> List<T> list(final RowMapper<T> mapper, final String sql, final Object... params) {
		final List<T> rows = new ArrayList<>();
		try (Rows<T> r = new Rows<>(mapper, sql, params)) {
			for (T row = r.next(); row != null; row = r.next()) {
				rows.add(row);
			}
		} catch (SQLException | IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/**
	 * Reads every matching row before picking the first, so it suits queries that match a single
	 * row.
	 */
	private static <T> T first(final RowMapper<T> mapper, final String sql, final Object... params) {
		final List<T> rows = list(mapper, sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static List<String> ids(final String sql, final Object... params) {
		return list(rs -> rs.getString(1), sql, params);
	}

	/**
	 * For example, 2 DAYS gives the current time minus 172,800,000 ms.
	 */
	private static Timestamp ago(final long amount, final TimeUnit unit) {
		return new Timestamp(System.currentTimeMillis() - unit.toMillis(amount));
	}

	public Transaction getTransactionFromId(final String id) {
		return first(Transaction::new, "SELECT * FROM transactions WHERE id = ?", id);
	}

	/**
	 * The version is the one the caller read earlier, so the stop fails if the row changed since
	 * then.
	 */
	public void stopTransaction(final Transaction t, final String username, final long version, final int statement) throws OptimisticLockingException {
		stop(t, "Stopped by " + username + ".", version, statement);
	}

	/**
	 * Checks against the version t was loaded with.
	 */
	public void forceStopTransaction(final Transaction t, final String descr, final int statement) throws OptimisticLockingException {
		stop(t, descr, t.getVersion(), statement);
	}

	private void stop(final Transaction t, final String note, final long version, final int statement) throws OptimisticLockingException {
		// The note goes before any old description, and abbreviate cuts the result to 1024
		// characters. For example, "Stopped by op." and "old" give "Stopped by op. old".
		final String descr = StringUtils.abbreviate(t.getDescr() == null ? note : note + " " + t.getDescr(), 1024);
		// The row is stopped only if both the version and the condition for statement match. A
		// statement outside the array's range throws ArrayIndexOutOfBoundsException before any SQL
		// runs.
		if (update("UPDATE transactions SET done = 1, inprocess = 0, retries = -1, version = version + 1, descr = ? WHERE id = ? AND version = ?"
				+ STOP_CONDITIONS[statement], descr, t.getId(), version) == 0) {
			// Zero rows means a changed version, a missing row (reported as -1) or a failed
			// condition. In the last case the reported version equals the given one: a send
			// transaction stopped with the receive-only statement 3 gives CONFLICT for S1 with 0.
			final Long current = first(rs -> rs.getLong(1), "SELECT version FROM transactions WHERE id = ?", t.getId());
			throw new OptimisticLockingException(t.getId(), current == null ? -1 : current);
		}
	}

	/**
	 * Writes back descr and retries without a version check, but still bumps version so later
	 * optimistic stops see the change.
	 */
	public void updateTransaction(final Transaction t) {
		update("UPDATE transactions SET descr = ?, retries = ?, version = version + 1 WHERE id = ?", t.getDescr(), t.getRetries(), t.getId());
	}

	/**
	 * The caller must close the returned iterator to release its connection.
	 */
	public MultifileIterator getMultifilesForTransaction(final Transaction t) throws IOException {
		try {
			return new MultifileIterator("SELECT name FROM multifile WHERE tid = ?", t.getId());
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A non-positive age deletes nothing and returns 0.
	 */
	public long delOldTransactions(final int days, final MutableBoolean stopRequest) {
		return days <= 0 ? 0 : delTransactions(stopRequest, ids("SELECT id FROM transactions WHERE created < ?", ago(days, TimeUnit.DAYS)));
	}

	public long reduceTransactionCount(final long max, final MutableBoolean stopRequest) {
		// Skips the newest max rows and deletes all older ones; for example, max 1000 with 1200
		// rows deletes the 200 oldest.
		return max <= 0 ? 0 : delTransactions(stopRequest, ids("SELECT id FROM transactions ORDER BY created DESC OFFSET ? ROWS", max));
	}

	/**
	 * The stop flag is checked before each id, so a stop leaves the remaining rows in place. The
	 * count covers transaction rows only, not their multifile rows.
	 */
	private static long delTransactions(final MutableBoolean stopRequest, final List<String> ids) {
		long count = 0;
		for (String id : ids) {
			if (stopRequest.booleanValue()) {
				break;
			}
			// Deletes the dependent multifile rows before the transaction row itself.
			update("DELETE FROM multifile WHERE tid = ?", id);
			count += update("DELETE FROM transactions WHERE id = ?", id);
		}
		return count;
	}

	/**
	 * A non-positive age deletes nothing.
	 */
	public void delOldLogLines(final int days) {
		if (days > 0) {
			update("DELETE FROM log WHERE created < ?", ago(days, TimeUnit.DAYS));
		}
	}

	/**
	 * Removes mdn rows whose tid matches no transaction, such as rows left behind by the
	 * transaction deletes above.
	 */
	public void delObsoleteMdnMessages() {
		update("DELETE FROM mdn WHERE NOT EXISTS (SELECT 1 FROM transactions WHERE id = mdn.tid)");
	}

	/**
	 * Selects unfinished transactions that are still retrying (retries >= 0) and were created more
	 * than the given days ago. The caller must close the iterator.
	 */
	public TransactionIterator getStopRetriesForOldTransactionsIterator(final int days) throws SQLException {
		return new TransactionIterator("SELECT * FROM transactions WHERE done = 0 AND retries >= 0 AND created < ?", ago(days, TimeUnit.DAYS));
	}

	public TransactionIterator getStopOldTransactionsIterator(final int days) throws SQLException {
		return new TransactionIterator("SELECT * FROM transactions WHERE done = 0 AND created < ?", ago(days, TimeUnit.DAYS));
	}

	/**
	 * Selects unfinished receive transactions delivered more than the given minutes ago.
	 */
	public TransactionIterator getOverDueTransactionsDeliveredIterator(final int minutes) throws SQLException {
		return new TransactionIterator("SELECT * FROM transactions WHERE TRIM(dir) = 'R' AND done = 0 AND delivered < ?", ago(minutes, TimeUnit.MINUTES));
	}

	/**
	 * Selects send transactions whose delivery report is not done and was delivered more than the
	 * given minutes ago.
	 */
	public TransactionIterator getOverDueDeliveryReportDeliveredIterator(final int minutes) throws SQLException {
		return new TransactionIterator("SELECT * FROM transactions WHERE TRIM(dir) = 'S' AND drdone = 0 AND drdelivered < ?", ago(minutes, TimeUnit.MINUTES));
	}

	public String[] listPartners() {
		return ids("SELECT pid FROM partner ORDER BY pid").toArray(new String[0]);
	}

	public List<String> listPartners(final String customerNumber) {
		return ids("SELECT pid FROM partner WHERE customernumber = ? ORDER BY pid", customerNumber);
	}

	public List<String> listPartnersByCertAliasLike(final String pattern) {
		return ids("SELECT pid FROM partner WHERE certalias LIKE ? ORDER BY pid", pattern);
	}

	public Partner getPartner(final String pid) {
		return first(Partner::new, "SELECT * FROM partner WHERE pid = ?", pid);
	}

	/**
	 * Tries the exact as2From first. If none matches and the wildcard is allowed, it retries with
	 * as2From "*" and the same as2To.
	 */
	public Partner getPartner(final String as2From, final String as2To, final boolean allowWorldWildcard) {
		final String sql = "SELECT * FROM partner WHERE as2from = ? AND as2to = ?";
		final Partner p = first(Partner::new, sql, as2From, as2To);
		return p == null && allowWorldWildcard ? first(Partner::new, sql, "*", as2To) : p;
	}

	// Keeps its connection open until closed; next() gives the next row or null at the end.
	public static class Rows<T> implements Closeable {

		private final Connection connection;
		private final ResultSet resultSet;
		private final RowMapper<T> mapper;

		/**
		 * Closes the connection itself when the query fails, since no caller holds the object yet
		 * to close it.
		 */
		Rows(final RowMapper<T> mapper, final String sql, final Object... params) throws SQLException {
			this.mapper = mapper;
			connection = DriverManager.getConnection(PropertyReader.getDbUrl());
			try {
				resultSet = prepare(connection, sql, params).executeQuery();
			} catch (SQLException e) {
				connection.close();
				throw e;
			}
		}

		/**
		 * Returns null once the cursor is past the last row; SQL errors are rethrown as
		 * IOException.
		 */
		public T next() throws IOException {
			try {
				return resultSet.next() ? mapper.map(resultSet) : null;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				connection.close();
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	public static class TransactionIterator extends Rows<Transaction> {

		TransactionIterator(final String sql, final Object... params) throws SQLException {
			super(Transaction::new, sql, params);
		}
	}

	public static class MultifileIterator extends Rows<Multifile> {

		MultifileIterator(final String sql, final Object... params) throws SQLException {
			super(Multifile::new, sql, params);
		}
	}
}
