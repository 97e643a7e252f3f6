/*
 * Base for file handlers that obtain path builders through this overridable factory method.
 */
package de.ei.eas2.common.fileio;

public class FileIO {

	protected FilePathSpecificationBuilder newFilePathSpecificationBuilder() {
		return new FilePathSpecificationBuilder();
	}
}
