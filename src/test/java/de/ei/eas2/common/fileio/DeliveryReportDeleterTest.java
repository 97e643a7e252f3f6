/*
 * Checks that deleting a delivery report removes files named DR_<id> and DR_<id>_MDN under the
 * data directory's dr/<pid> folder. Whether the MDN file goes depends on the transaction's
 * requestdr value. A repeated deletion must not fail.
 */
package de.ei.eas2.common.fileio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ei.eas2.TestDb;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeliveryReportDeleterTest {

	@Test
	void deletesReportAndMdnFileOnlyWhenRequested() throws Exception {
		// D2 asks with requestdr 2 and D1 with requestdr 1, so the expected outcome differs
		// between them.
		TestDb.sql("INSERT INTO transactions (id, pid, requestdr) VALUES ('D2', 'PD', 2), ('D1', 'PD', 1)");
		final Path dir = Files.createDirectories(Path.of(PropertyReader.getDataDir(), "dr", "PD"));
		final List<String> names = List.of("DR_D2", "DR_D2_MDN", "DR_D1", "DR_D1_MDN");
		for (String name : names) {
			Files.write(dir.resolve(name), new byte[0]);
		}
		final Database db = new Database();
		final DeliveryReportDeleter deleter = new DeliveryReportDeleter();
		deleter.deleteDeliveryReport(db.getTransactionFromId("D2"));
		// The second call finds both D2 files already gone, and any exception here would fail the
		// test.
		deleter.deleteDeliveryReport(db.getTransactionFromId("D2"));
		deleter.deleteDeliveryReport(db.getTransactionFromId("D1"));
		// Expected result: requestdr 2 removed DR_D2 and DR_D2_MDN, while requestdr 1 removed only
		// DR_D1 and kept DR_D1_MDN.
		assertEquals(List.of(false, false, false, true), names.stream().map(n -> Files.exists(dir.resolve(n))).toList());
	}
}
