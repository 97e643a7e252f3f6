/*
 * Database clean-up thread that runs a fixed sequence. It deletes old transactions, trims the
 * transaction count, deletes old log lines and obsolete MDN messages, stops retries on old
 * transactions, force-stops old open ones, and reports overdue retrieved transactions and delivery
 * reports. A static flag lets only one run proceed at a time across all instances. Each
 * per-transaction loop checks stopRequest before every row. Iterator SQL or IO errors trigger a
 * panic shutdown, while other exceptions end the run with an error log and an operator mail.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMaintenance extends Eas2Thread {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseMaintenance.class);

	private final Database db;
	/**
	 * These limits are parsed once when the class loads. A non-numeric property makes class
	 * initialization fail.
	 */
	private static final int maxQueueAge;
	private static final long maxQueueCount;
	private static final int maxLogAge;
	private static final int maxRetryAge;
	private static final int maxOpenAge;
	private static final int maxOverdueAge;
	
	/**
	 * Static, so the single-run rule covers every DatabaseMaintenance instance, not just this one.
	 */
	private static final AtomicBoolean maintenanceIsRunning = new AtomicBoolean(false);


	static {
		maxQueueAge = Integer.parseInt(PropertyReader.getMaxQueueAge());
		maxQueueCount = Long.parseLong(PropertyReader.getMaxQueueCount());
		maxLogAge = Integer.parseInt(PropertyReader.getMaxDbLogAge());
		maxRetryAge = Integer.parseInt(PropertyReader.getMaxRetryAge());
		maxOpenAge = Integer.parseInt(PropertyReader.getMaxOpenAge());
		maxOverdueAge = Integer.parseInt(PropertyReader.getMaxOverDueAge());
	}

	public DatabaseMaintenance(final Database db) {
		this.db = db;
	}

	@Override
	protected String getThreadName() {
		return "DBMAINT";
	}

	@Override
	public void run() {
		boolean ok = register();
		if (!ok) {
			return;
		}
		// A run that finds the flag already set must still unregister, because register succeeded
		// above.
		if (!maintenanceIsRunning.compareAndSet(false, true)) {
			logger.debug("# database maintenance is still running #");
			unregister();
			return;
		}
		try {
			logger.debug("# running database maintenance #");

			logger.debug("# deleting old transactions in db #");
			// stopRequest is handed to the bulk deletes so a shutdown can cut them short.
			long num = db.delOldTransactions(maxQueueAge, stopRequest);
			logger.debug("# {} transactions deleted #", num);
			logger.debug("# reducing transactions to max count #");
			num = db.reduceTransactionCount(maxQueueCount, stopRequest);
			logger.debug("# {} transactions deleted #", num);
			logger.debug("# deleting log lines older than {} in db #", maxLogAge);
			db.delOldLogLines(maxLogAge);
			logger.debug("# old log lines deleted #");
			logger.debug("# deleting obsolete MDN messages in db #");
			db.delObsoleteMdnMessages();
			logger.debug("# obsolete MDN messages deleted #");
			logger.debug("# stop retries for transactions older than {} days #", maxRetryAge);
			num = stopRetriesForOldTransactions();
			logger.debug("# retries stopped for {} transactions #", num);
			logger.debug("# force stop for transactions older than {} days #", maxOpenAge);
			num = stopOldOpenTransactions();
			logger.debug("# stop forced for {} transactions #", num);
			logger.debug("# check for overdue transaction older than {} minutes #", maxOverdueAge);
			num = reportOverDueTransactions();
			logger.debug("# reported {} overdue transactions #", num);
			logger.debug("# check for overdue delivery reports older than {} minutes #", maxOverdueAge);
			num = reportOverDueDeliveryReports();
			logger.debug("# reported {} overdue delivery reports #", num);
		} catch (Exception e) {
			logger.error("Database maintenance failed.", e);
			OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.ERROR, String.format("Database maintenance failed: %s", e.getMessage()));
		} finally {
			logger.debug("# database maintenance finished #");
			// Cleared in finally so a failed run does not block every later run.
			maintenanceIsRunning.set(false);
			unregister();
		}
	}

	private int reportOverDueTransactions() {
		// Zero or a negative age turns this check off; the same holds for the other age-based
		// steps.
		if (maxOverdueAge <= 0) {
			return 0;
		}
		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getOverDueTransactionsDeliveredIterator(maxOverdueAge)) {
			Transaction transaction;
			while ((transaction = transactionIterator.next()) != null) {
				// Breaking leaves the remaining rows for a later run; the count covers only the
				// rows handled so far.
				if (stopRequest.booleanValue()) {
					break;
				}
				if (isOverdueNotReported(transaction)) {
					reportOverdueTransaction(transaction);
					count++;
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		} finally {
			// The report helpers set the logging context per transaction without clearing it, so
			// it is reset once here.
			Logging.resetTransactionParameter();
		}
		return count;
	}

	private boolean isOverdueNotReported(Transaction transaction) {
		// Both report texts contain "was not cleared afterwards", so a reported transaction is
		// skipped on later runs. A null description counts as not yet reported.
		return transaction.getDescr() == null || !transaction.getDescr().contains("was not cleared afterwards");
	}

	private void reportOverdueTransaction(Transaction transaction) {
		Logging.setTransactionParameter(transaction);
		logger.warn("The transaction was retrieved more than {} minutes ago but was not cleared afterwards.", maxOverdueAge);
		transaction.setDescr("The transaction was retrieved more than " + maxOverdueAge + " minutes ago was not cleared afterwards. The transaction was probably not processed further by the retrieving system.");
		// The description is persisted before the mail, so the marker stays even if sending the
		// mail throws.
		db.updateTransaction(transaction);
		sendOperatorMailIgnoreLimitedErrorHandling(transaction, "Transaction was retrieved but not cleared");
	}

	private int reportOverDueDeliveryReports() {
		if (maxOverdueAge <= 0) {
			return 0;
		}
		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getOverDueDeliveryReportDeliveredIterator(maxOverdueAge)) {
			Transaction transaction;
			while ((transaction = transactionIterator.next()) != null) {
				if (stopRequest.booleanValue()) {
					break;
				}
				if (isOverdueNotReported(transaction)) {
					reportOverdueDeliveryReport(transaction);
					count++;
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		} finally {
			Logging.resetTransactionParameter();
		}
		return count;
	}

	private void reportOverdueDeliveryReport(Transaction transaction) {
		Logging.setTransactionParameter(transaction);
		logger.warn("The delivery report for this transaction was retrieved more than {} minutes ago but was not cleared afterwards.", maxOverdueAge);
		transaction.setDescr("The delivery report for this transaction was retrieved more than " + maxOverdueAge + " minutes ago but was not cleared afterwards. " +
				"The delivery report was probably not processed further by the retrieving system.");
		db.updateTransaction(transaction);
		sendOperatorMailIgnoreLimitedErrorHandling(transaction, "Delivery report was retrieved but not cleared");
	}


	private void sendOperatorMailIgnoreLimitedErrorHandling(Transaction transaction, String subject) {
		Partner partner = db.getPartner(transaction.getPid());
		OperatorMailCreator.forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(partner, transaction, subject);
	}

	private int stopRetriesForOldTransactions() {
		if (maxRetryAge <= 0) {
			return 0;
		}
		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getStopRetriesForOldTransactionsIterator(maxRetryAge)) {
			Transaction transaction;
			while ((transaction = transactionIterator.next()) != null) {
				if (stopRequest.booleanValue()) {
					break;
				}
				if (stopRetries(transaction)) {
					count++;
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return count;
	}

	private boolean stopRetries(Transaction transaction) {
		try {
			Logging.setTransactionParameter(transaction);
			// Locked transactions are skipped and not counted, leaving them for a later run.
			if (transaction.isLocked()) {
				return false;
			}
			Transaction.RetryStatus retryStatus = transaction.checkForRetry();
			// Only endlessly retrying transactions are stopped; all others return false and are
			// not counted.
			if (!retryStatus.isEndlessStillTrying()) {
				return false;
			}
			stopRetries(transaction, maxRetryAge);
			// Mail is sent only when the property is on and the transaction was created within
			// maxRetryAge+10 days. For example, 30 gives a 40-day window, so very old transactions
			// are stopped silently.
			if (PropertyReader.isOperatorMailRetryAgeMax() && isTransactionMoreRecentThan(transaction, maxRetryAge+10)) {
				sendOperatorMail(transaction);
			}
			logger.warn("Stop retries after {} days.", maxRetryAge);
		} finally {
			Logging.resetTransactionParameter();
		}
		return true;
	}

	private static boolean isTransactionMoreRecentThan(Transaction transaction, long days) {
		// 86,400,000 fits in an int, and multiplying by the long days promotes the result to long,
		// so large day counts do not overflow.
		long milliSecondsPerDay = (1000 * 60 * 60 * 24);
		return transaction.getCreated().after(new Date(System.currentTimeMillis() - (milliSecondsPerDay * days)));
	}

	private void stopRetries(Transaction transaction, int maxRetryAge) {
		// -1 is the value written to mark retries as stopped.
		transaction.setRetries(-1);
		String descr = (transaction.getDescr() == null)
				? String.format("Retries stopped after %s days. ", maxRetryAge)
				: String.format("Retries stopped after %s days. %s", maxRetryAge, transaction.getDescr());
		// The new note goes first, so when the text exceeds 1024 characters it is the older
		// description that gets cut, ending with an ellipsis.
		transaction.setDescr(StringUtils.abbreviate(descr, 1024));
		db.updateTransaction(transaction);
	}

	private void sendOperatorMail(Transaction transaction) {
		Partner partner = db.getPartner(transaction.getPid());
		OperatorMailCreator.createTransactionErrorOperatorMail(partner, transaction);
	}

	private int stopOldOpenTransactions() {
		if (maxOpenAge <= 0) {
			return 0;
		}
		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getStopOldTransactionsIterator(maxOpenAge)) {
			Transaction transaction;
			while ((transaction = transactionIterator.next()) != null) {
				if (stopRequest.booleanValue()) {
					break;
				}
				if (stopTransaction(transaction)) {
					count++;
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return count;
	}

	private boolean stopTransaction(Transaction transaction) {
		try {
			Logging.setTransactionParameter(transaction);
			if (transaction.isLocked()) {
				return false;
			}
			// Unlike TransactionStopper, this never yields -1: an old open transaction is always
			// stopped, at worst with code 0.
			int statement = canBeStoppedWithStatement(transaction);
			try {
				String descr = String.format("Stop forced after %s days.", maxOpenAge);
				db.forceStopTransaction(transaction, descr, statement);
				// Only the in-memory description changes here, and only after the database stop
				// succeeded, so the mail and the event see the new note.
				transaction.setDescr(StringUtils.abbreviate(transaction.getDescr() == null ? descr : descr + " " + transaction.getDescr(), 1024));
				if (PropertyReader.isOperatorMailOpenAgeMax() && isTransactionMoreRecentThan(transaction, maxOpenAge+20)) {
					sendOperatorMail(transaction);
				}
				logger.warn("Stop forced after {} days.", maxOpenAge);
				final TTEvent event = TTEventFactory.createStopTransEvent(transaction);
				TTHandler.queueEvent(event);
			} catch (final OptimisticLockingException oe) {
				return false;
			}
		} finally {
			Logging.resetTransactionParameter();
		}
		return true;
	}

	// 0 forced stop
	// 1 send transaction not in process
	// 2 send transaction with status 2 that is not done
	// 3 receive transaction not in process
	private int canBeStoppedWithStatement(final Transaction t) {
		// A null direction is treated as empty and surrounding spaces are trimmed. Later matches
		// overwrite earlier ones, so a send with inprocess 0, status 2 and done 0 yields 2.
		int result = 0;
		if (StringUtils.defaultString(t.getDir()).trim().equals("S") && t.getInprocess() == 0) {
			result = 1;
		}
		if (StringUtils.defaultString(t.getDir()).trim().equals("S") && t.getStatus() == 2 && t.getDone() == 0) {
			result = 2;
		}
		if (StringUtils.defaultString(t.getDir()).trim().equals("R") && t.getInprocess() == 0) {
			result = 3;
		}
		return result;
	}
}
