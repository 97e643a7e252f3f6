/*
 * Holds one resolved data file path, as produced by FilePathSpecificationBuilder.build.
 */
package de.ei.eas2.common.fileio;

import java.nio.file.Path;

public class FilePathSpecification {

	private final Path dataFile;

	public FilePathSpecification(final Path dataFile) {
		this.dataFile = dataFile;
	}

	public Path getDataFile() {
		return dataFile;
	}
}
