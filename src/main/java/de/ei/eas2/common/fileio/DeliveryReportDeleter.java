/*
 * Deletes a transaction's delivery-report data files from the "dr" data directory, once for each
 * path spec the builder returns. When requestdr is above 1, it also deletes the sibling file whose
 * name is the data file's path plus "_MDN". Missing files are skipped quietly.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Transaction;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DeliveryReportDeleter extends FileIO {

	public void deleteDeliveryReport(Transaction transaction) {
		FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();
		filePathSpecificationBuilder.withInDataDir("dr");
		filePathSpecificationBuilder.withTransaction(transaction);
		filePathSpecificationBuilder.withFileName("DR_" + transaction.getId());
		for (FilePathSpecification filePathSpecification : filePathSpecificationBuilder.build()) {
			deleteDeliveryReport(filePathSpecification);
			// Only requestdr values of 2 or more have a companion file, so a value of 0 or 1
			// leaves only the report file to delete.
			if (transaction.getRequestdr() > 1) {
				deleteMdnMessage(filePathSpecification);
			}
		}
	}

	private void deleteDeliveryReport(FilePathSpecification filePathSpecification) {
		Path drPath = filePathSpecification.getDataFile();
		if (!drPath.toFile().exists()) {
			return;
		}
		FileIOInterfaceDirs.deleteFile(drPath);
	}

	private void deleteMdnMessage(FilePathSpecification filePathSpecification) {
		Path mdnPath = Paths.get(filePathSpecification.getDataFile() + "_MDN");
		if (!mdnPath.toFile().exists()) {
			return;
		}
		FileIOInterfaceDirs.deleteFile(mdnPath);
	}

}
