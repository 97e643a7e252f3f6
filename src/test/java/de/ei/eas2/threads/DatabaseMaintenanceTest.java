/*
 * Runs DatabaseMaintenance once against seeded rows before any test, with a GreenMail SMTP server
 * catching the mails it sends. The tests then inspect the resulting rows and mails.
 * withPerMethodLifecycle(false) keeps one server for the whole class, so mails sent in the
 * @BeforeAll method are still there when runsEveryStep reads them. All tests share the static
 * Database and the same seeded rows.
 */
package de.ei.eas2.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.ei.eas2.TestDb;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class DatabaseMaintenanceTest {

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	private static final Database db = new Database();

	@BeforeAll
	static void runMaintenance() throws Exception {
		TestDb.sql("INSERT INTO partner (pid, name, limitederrorhandling) VALUES ('PM', 'Mailed', 0), ('PL', 'Limited', 1)");
		// OLD is 100 days old and must be deleted. R1, R2, L1 and LIM are past 30 days, but L1 is
		// locked and LIM's partner has limited error handling.
		TestDb.sql("INSERT INTO transactions (id, pid, dir, created, locked) VALUES ('OLD', 'PM', 'S', DATEADD('DAY', -100, NOW()), 0),"
				+ " ('R1', 'PM', 'S', DATEADD('DAY', -35, NOW()), 0), ('R2', 'PM', 'S', DATEADD('DAY', -55, NOW()), 0),"
				+ " ('L1', 'PM', 'S', DATEADD('DAY', -35, NOW()), 1), ('LIM', 'PL', 'S', DATEADD('DAY', -35, NOW()), 0)");
		// Delivered or drdelivered two hours ago is past the 60-minute limit. ODR already has a
		// description, so maintenance must leave it alone.
		TestDb.sql("INSERT INTO transactions (id, pid, dir, delivered, drdelivered, descr) VALUES ('OD', 'PL', 'R', DATEADD('HOUR', -2, NOW()), NULL, NULL),"
				+ " ('ODR', 'PM', 'R', DATEADD('HOUR', -2, NOW()), NULL, 'was not cleared afterwards'), ('DR', 'PM', 'S', NULL, DATEADD('HOUR', -2, NOW()), NULL)");
		// Only the 40-day-old log row is removed, leaving a count of 1.
		TestDb.sql("INSERT INTO log VALUES ('x', DATEADD('DAY', -40, NOW()), 'old'), ('x', NOW(), 'new')");
		// The mdn row for tid 'gone' has no transaction and is removed, while R1's row is kept.
		TestDb.sql("INSERT INTO mdn VALUES ('gone', 'm', NOW()), ('R1', 'm', NOW())");
		new DatabaseMaintenance(db).run();
	}

	private static String descr(final String id) {
		return db.getTransactionFromId(id).getDescr();
	}

	@Test
	void runsEveryStep() throws Exception {
		assertNull(db.getTransactionFromId("OLD"));
		assertEquals(1L, TestDb.sql("SELECT COUNT(*) FROM log"));
		assertEquals("R1", TestDb.sql("SELECT tid FROM mdn"));
		final Transaction r1 = db.getTransactionFromId("R1");
		// R1 gets done 1 and retries -1, and both stop messages are appended in this order.
		assertEquals(List.of(1, -1, "Stop forced after 30 days. Retries stopped after 30 days. "), List.of(r1.getDone(), r1.getRetries(), r1.getDescr()));
		assertEquals("The transaction was retrieved more than 60 minutes ago was not cleared afterwards. The transaction was probably not processed further by the retrieving system.", descr("OD"));
		assertEquals(0, db.getTransactionFromId("OD").getDone());
		assertEquals(true, descr("DR").startsWith("The delivery report for this transaction was retrieved more than 60 minutes ago"));
		final List<String> mails = new ArrayList<>();
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			// The regex cuts each body down to the id after "Transaction: ", so subject plus id
			// sorts into a stable list. R1 appears twice, once per stop message.
			mails.add(m.getSubject() + " " + GreenMailUtil.getBody(m).replaceAll("(?s).*Transaction: (\\S+).*", "$1"));
		}
		Collections.sort(mails);
		// R2 (55 days) and LIM get no mail, although both were stopped, as the next test shows.
		assertEquals(List.of("[ERROR] Delivery report was retrieved but not cleared DR", "[ERROR] Transaction error R1", "[ERROR] Transaction error R1",
				"[ERROR] Transaction was retrieved but not cleared OD"), mails);
	}

	@Test
	void skipsLockedAndReportedRowsAndMailsOnlyInsideWindowAndWithoutLimitedErrorHandling() {
		final Transaction locked = db.getTransactionFromId("L1");
		// Version 0 shows the locked row was never updated.
		assertEquals(List.of(0, 0, 0L), List.of(locked.getDone(), locked.getRetries(), locked.getVersion()));
		assertEquals(0L, db.getTransactionFromId("ODR").getVersion());
		assertEquals(1, db.getTransactionFromId("R2").getDone());
		assertEquals(1, db.getTransactionFromId("LIM").getDone());
	}

	@Test
	void cutsTheOldestBeyondMaxCountUntilStopRequested() throws Exception {
		TestDb.sql("INSERT INTO transactions (id, created) VALUES ('OLDEST', DATEADD('DAY', -89, NOW()))");
		// max is one below the current count, so exactly one row has to go.
		final long max = (Long) TestDb.sql("SELECT COUNT(*) FROM transactions") - 1;
		// A stop flag that is already set makes the call delete nothing.
		assertEquals(0, db.reduceTransactionCount(max, new MutableBoolean(true)));
		assertEquals(1, db.reduceTransactionCount(max, new MutableBoolean(false)));
		// OLDEST (89 days) is the oldest remaining row now that OLD is gone, so it is the one
		// removed.
		assertNull(db.getTransactionFromId("OLDEST"));
	}
}
