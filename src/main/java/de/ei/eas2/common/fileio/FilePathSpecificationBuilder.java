/*
 * Collects the parts of a data file path through setters and combines them in build.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Transaction;

import java.nio.file.Path;
import java.util.List;

public class FilePathSpecificationBuilder {

	private String inDataDir;
	private Transaction transaction;
	private String fileName;

	public void withInDataDir(final String inDataDir) {
		this.inDataDir = inDataDir;
	}

	public void withTransaction(final Transaction transaction) {
		this.transaction = transaction;
	}

	public void withFileName(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Yields dataDir/inDataDir/pid/fileName as a one-element list, for example
	 * data/in/P1/order.xml. The transaction must be set first, or getPid throws
	 * NullPointerException.
	 */
	public List<FilePathSpecification> build() {
		return List.of(new FilePathSpecification(Path.of(PropertyReader.getDataDir(), inDataDir, transaction.getPid(), fileName)));
	}
}
