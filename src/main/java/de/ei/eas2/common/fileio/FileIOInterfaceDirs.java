/*
 * Resolves the cache-in directories of the four interfaces from settings, and deletes files
 * without letting I/O errors reach the caller.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileIOInterfaceDirs {

	private static final Logger logger = LoggerFactory.getLogger(FileIOInterfaceDirs.class);

	public static Path getCacheInDirectoryPrimary() {
		return getCacheInDirectory("Primary");
	}

	public static Path getCacheInDirectorySecondary() {
		return getCacheInDirectory("Secondary");
	}

	public static Path getCacheInDirectoryTertiary() {
		return getCacheInDirectory("Tertiary");
	}

	public static Path getCacheInDirectoryQuaternary() {
		return getCacheInDirectory("Quaternary");
	}

	/**
	 * Returns null when the interface has no directory configured, so callers must check before
	 * resolving files against it.
	 */
	private static Path getCacheInDirectory(final String interfaceName) {
		final String dir = PropertyReader.getCacheInDirectory(interfaceName);
		return dir == null ? null : Path.of(dir);
	}

	/**
	 * Any IOException, including one for a file that is already gone, is logged as a warning and
	 * swallowed.
	 */
	public static void deleteFile(final Path file) {
		try {
			Files.delete(file);
		} catch (IOException e) {
			logger.warn("Error while deleting file {}", file, e);
		}
	}

	/**
	 * Builds errorsDir/pid/msgid_MDN, so pid P1 and msgid M1 give errorsDir/P1/M1_MDN. A file
	 * removed between the check and the delete only produces a warning.
	 */
	public static void removeMdnFileFromErrorsDir(final String pid, final String msgid) {
		final Path mdnFile = Path.of(PropertyReader.getErrorsDir(), pid, msgid + "_MDN");
		if (Files.exists(mdnFile)) {
			deleteFile(mdnFile);
		}
	}
}
