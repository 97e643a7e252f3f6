/*
 * Runs a config command that stops one transaction. It reads the user name, transaction id, force
 * flag and expected version from the command tokens, then derives a stop statement code. It asks
 * the database to stop the transaction with that version check. On success it clears receive-side
 * cache files and queues a stop event. The handler gets "DONE\t0" when the transaction cannot be
 * stopped, "DONE\t1" on success, or the lock exception's dump when the version check fails.
 */
package de.ei.eas2.config.queue;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// stops a send or receive transaction on request
public class TransactionStopper extends ConfigCommandRunner {

	private static final Logger logger = LoggerFactory.getLogger(TransactionStopper.class);

	public TransactionStopper(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {

		// Tokens 1 to 4 must all be present. parseBoolean yields true only for "true" in any case,
		// and a non-numeric version throws NumberFormatException before any database work.
		final String username = commandTokens[1];
		final String id = commandTokens[2];
		final boolean force = Boolean.parseBoolean(commandTokens[3]);
		final long version = Long.parseLong(commandTokens[4]);

		// May be null for an unknown id, which canBeStoppedWithStatement maps to -1 and so to the
		// "DONE\t0" reply.
		final Transaction t = db.getTransactionFromId(id);

		try {
			Logging.setTransactionParameter(t);

			final int statement = canBeStoppedWithStatement(force, t);
			if (statement < 0) {
				h.writeString("DONE\t0");

				return;
			}
			try {
				// The stop must succeed first: on an OptimisticLockingException the files stay in
				// place and no stop event is queued.
				db.stopTransaction(t, username, version, statement);
				cleanupFilesystem(t);
				final TTEvent event = TTEventFactory.createStopTransEvent(t);
				TTHandler.queueEvent(event);
			} catch (final OptimisticLockingException oe) {
				h.writeString(oe.dump());
				return;
			}
			h.writeString("DONE\t1");
		} catch (final IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		} finally {
			// Runs on every path, including both early returns, so the logging context never leaks
			// into the next command.
			Logging.resetTransactionParameter();
		}
	}

	// -1 cannot be stopped
	// 0 forced stop
	// 1 send transaction not in process
	// 2 send transaction with status 2 that is not done
	// 3 receive transaction not in process
	private int canBeStoppedWithStatement(final boolean force, final Transaction t) {
		// Each later match overwrites the earlier one, so the order sets precedence. A forced stop
		// yields 0 only when no other rule matches, and a send transaction with inprocess 0,
		// status 2 and done 0 yields 2 rather than 1.
		int result = -1;
		if (t == null) {
			return result;
		}
		if (force) {
			result = 0;
		}
		if (t.isSend() && t.getInprocess() == 0) {
			result = 1;
		}
		if (t.isSend() && t.getStatus() == 2 && t.getDone() == 0) {
			result = 2;
		}
		if (t.isReceive() && t.getInprocess() == 0) {
			result = 3;
		}
		return result;
	}

	/**
	 * Send transactions leave the filesystem untouched.
	 */
	private void cleanupFilesystem(Transaction t) {
		if (t.isReceive()) {
			if (t.getMdnerror() != 0) {
				FileIOInterfaceDirs.removeMdnFileFromErrorsDir(t.getPid(), t.getMsgid());
			}
			List<Path> inputDirectories = getInputDirectories(t);
			if (t.getMultifile() == 0) {
				removeFilesFromInputDirectoriesSingleFileMode(t, inputDirectories);
			} else {
				removeFilesFromInputDirectoriesMultiFileMode(t, inputDirectories);
			}
		}
	}

	/**
	 * A cache directory counts only when its flag is exactly 1 and the directory is configured. An
	 * empty list makes both removal modes delete nothing.
	 */
	private List<Path> getInputDirectories(Transaction t) {
		List<Path> inputDirectories = new ArrayList<>();
		if (t.getPrimaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectoryPrimary() != null) {
			inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryPrimary());
		}
		if (t.getSecondaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectorySecondary() != null) {
			inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectorySecondary());
		}
		if (t.getTertiaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectoryTertiary() != null) {
			inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryTertiary());
		}
		if (t.getQuaternaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectoryQuaternary() != null) {
			inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryQuaternary());
		}
		return inputDirectories;
	}

	private void removeFilesFromInputDirectoriesSingleFileMode(Transaction t, List<Path> inputDirectories) {
		for (Path inputDirectory : inputDirectories) {
			if (!StringUtil.isEmpty(t.getName())) {
				// getFileName keeps only the last name element, so "/a/b/order.xml" becomes
				// "order.xml" inside each cache directory.
				Path filename = Path.of(t.getName()).getFileName();
				removeFilesFromInputDirectory(inputDirectory, filename);
			}
		}
	}

	private void removeFilesFromInputDirectoriesMultiFileMode(Transaction t,
			List<Path> inputDirectories) {
		ArrayList<Path> multiFileList = new ArrayList<>();
		// If reading fails, a warning is logged and the names collected before the failure are
		// still deleted.
		try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(t)) {
			Multifile multifile;
			while ((multifile = mfi.next()) != null) {
				multiFileList.add(Path.of(multifile.getName()).getFileName());
			}
		} catch (IOException e) {
			logger.warn("Error while reading multifiles for transaction.", e);
		}
		// This guard is required, because the list overload reads element 0 to build the shared
		// result file name.
		if (!multiFileList.isEmpty())
			for (Path inputDirectory : inputDirectories) {
				removeFilesFromInputDirectory(inputDirectory, multiFileList);
			}
	}

	private void removeFilesFromInputDirectory(Path inputDirectory, Path filename) {
		Path dataFile = inputDirectory.resolve(filename);
		Path resFile = inputDirectory.resolve(filename + ".res");
		deleteFile(dataFile);
		deleteFile(resFile);
	}

	private void removeFilesFromInputDirectory(Path inputDirectory, List<Path> multiFileList) {
		for (Path multiFile : multiFileList) {
			Path dataFile = inputDirectory.resolve(multiFile);
			deleteFile(dataFile);
		}
		// One shared result file is named after the first file's name up to its last hyphen, e.g.
		// "order-1.xml" gives "order.res". A name without a hyphen keeps the whole name, as in
		// single-file mode: "order.xml" gives "order.xml.res".
		String filename = multiFileList.get(0).getFileName().toString();
		int hyphen = filename.lastIndexOf("-");
		String basename = hyphen < 0 ? filename : filename.substring(0, hyphen);
		deleteFile(inputDirectory.resolve(basename + ".res"));
	}

	/**
	 * Failures are logged rather than thrown, so one undeletable file does not stop the remaining
	 * deletions or the reply.
	 */
	private static void deleteFile(Path dataFile) {
		if (Files.exists(dataFile)) {
			try {
				Files.delete(dataFile);
			} catch (IOException e) {
				logger.warn("Error while deleting file {}", dataFile, e);
			}
		} else {
			logger.debug("File {} does not exist.", dataFile);
		}
	}
}
