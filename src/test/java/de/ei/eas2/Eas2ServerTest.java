/*
 * Starts the whole server once and checks it end to end over HTTP and the config port. The tests
 * cover unknown requests, stopping transactions with optimistic version checks, and removal of
 * their cache, result and MDN files. Fixture rows go in through TestDb.sql, and each test uses its
 * own transaction ids.
 */
package de.ei.eas2;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class Eas2ServerTest {

	/**
	 * Requires eas2.cacheInDirectoryPrimary to be set, or Path.of fails when the class loads.
	 */
	private static final Path cacheIn = Path.of(PropertyReader.getCacheInDirectory("Primary"));

	@BeforeAll
	static void start() throws IOException {
		Eas2Server.main(new String[0]);
	}

	/**
	 * Opens a fresh connection per command and returns the single reply line.
	 */
	private static String send(final String command) throws IOException {
		try (IOHandler h = new IOHandler(new Socket("localhost", Integer.parseInt(PropertyReader.getConfigPort())))) {
			h.writeString(command);
			return h.readString();
		}
	}

	/**
	 * Creates empty files along with their parent directories, and returns them for later checks.
	 */
	private static List<Path> touch(final Path... files) throws IOException {
		for (Path file : files) {
			Files.createDirectories(file.getParent());
			Files.write(file, new byte[0]);
		}
		return List.of(files);
	}

	@Test
	void servesWebAndConfigPortsAndLogsRequests(final CapturedOutput output) throws IOException {
		// server.port must be set as a system property for this URL to work.
		final HttpURLConnection c = (HttpURLConnection) URI.create("http://localhost:" + System.getProperty("server.port") + "/nothing").toURL().openConnection();
		assertEquals(404, c.getResponseCode());
		// The interceptor line records the request after the 404.
		assertTrue(output.getOut().contains("RequestLoggingInterceptor [] GET /nothing 404"));
		assertEquals("ERROR\tunknown command", send("FOO"));
	}

	@Test
	void stopsReceiveTransactionAndRemovesItsFiles(final CapturedOutput output) throws Exception {
		// A receive transaction with an MDN error that used the primary interface, with descr set
		// to old.
		TestDb.sql("INSERT INTO transactions (id, pid, msgid, name, dir, mdnerror, primaryrestinterfaceused, descr) VALUES ('T1', 'P1', 'M1', 'in/order.xml', 'R', 1, 1, 'old')");
		final List<Path> files = touch(cacheIn.resolve("order.xml"), cacheIn.resolve("order.xml.res"), Path.of(PropertyReader.getErrorsDir(), "P1", "M1_MDN"));
		// The fields are command, user, transaction id, a flag and the statement number; the
		// expected reply is DONE with 1.
		assertEquals("DONE\t1", send("STOPTRANS\top\tT1\tfalse\t0"));
		final Transaction t = new Database().getTransactionFromId("T1");
		// The user name prefixes the old descr, retries becomes -1, and version goes from 0 to 1.
		assertEquals(List.of(1, -1, "Stopped by op. old", 1L), List.of(t.getDone(), t.getRetries(), t.getDescr(), t.getVersion()));
		files.forEach(f -> assertFalse(Files.exists(f), f.toString()));
		// The TT thread writes asynchronously, so the test waits for its log line.
		await().until(() -> output.getOut().contains("TT [] STOPTRANS\tT1\tP1"));
	}

	@Test
	void refusesStopsThatNoRuleAllowsAndVersionConflicts() throws Exception {
		// A send transaction that is still in process.
		TestDb.sql("INSERT INTO transactions (id, dir, inprocess) VALUES ('S1', 'S', 1)");
		// With the flag false and statement 0 this stop is refused, just as the next one is for an
		// unknown id.
		assertEquals("DONE\t0", send("STOPTRANS\top\tS1\tfalse\t0"));
		assertEquals("DONE\t0", send("STOPTRANS\top\tnone\ttrue\t0"));
		// Statement 3 only allows receive transactions, so the update matches no row and the
		// conflict reports the unchanged version 0.
		assertEquals("CONFLICT\tS1\t0", send("STOPTRANS\top\tS1\ttrue\t3"));
		assertEquals("DONE\t1", send("STOPTRANS\top\tS1\ttrue\t0"));
		// A second stop of the same row now reports the bumped version 1.
		assertEquals("CONFLICT\tS1\t1", send("STOPTRANS\top\tS1\ttrue\t0"));
	}

	@Test
	void removesMultiFilesWithSharedResultFile() throws Exception {
		// Two multifile receive transactions: MF1 has two parts that share a.res, and MF2 has one
		// part with its own b.xml.res.
		TestDb.sql("INSERT INTO transactions (id, dir, multifile, primaryrestinterfaceused) VALUES ('MF1', 'R', 1, 1), ('MF2', 'R', 1, 1)");
		TestDb.sql("INSERT INTO multifile VALUES ('MF1', 'a-1.xml'), ('MF1', 'a-2.xml'), ('MF2', 'b.xml')");
		final List<Path> files = new ArrayList<>();
		for (String name : List.of("a-1.xml", "a-2.xml", "a.res", "b.xml", "b.xml.res")) {
			files.addAll(touch(cacheIn.resolve(name)));
		}
		assertEquals("DONE\t1", send("STOPTRANS\top\tMF1\tfalse\t0"));
		assertEquals("DONE\t1", send("STOPTRANS\top\tMF2\tfalse\t0"));
		// All five files, the shared result file included, must be gone after both stops.
		files.forEach(f -> assertFalse(Files.exists(f), f.toString()));
	}
}
