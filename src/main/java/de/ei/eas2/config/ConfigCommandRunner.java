/*
 * Base for config commands: each splits its tab-separated command line into tokens and works on a
 * Database of its own.
 */
package de.ei.eas2.config;

import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

public abstract class ConfigCommandRunner implements Runnable {

	protected final IOHandler h;
	protected final String[] commandTokens;
	protected final Database db = new Database();

	protected ConfigCommandRunner(final IOHandler h, final String command) {
		this.h = h;
		// A line of five tab-separated fields gives five tokens with the command name first; split
		// drops trailing empty fields.
		commandTokens = command.split("\t");
	}

	/**
	 * Carries a checked failure out of run, which cannot declare one.
	 */
	public static class CommandRunnerException extends RuntimeException {
		public CommandRunnerException(final Throwable cause) {
			super(cause);
		}
	}
}
