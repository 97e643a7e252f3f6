/*
 * Creates the event that is queued when a transaction is stopped.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

public final class TTEventFactory {

	public static TTEvent createStopTransEvent(final Transaction t) {
		return new TTEvent("STOPTRANS", t);
	}
}
