/*
 * A typed event about one transaction, rendered as type, id and pid joined by tabs, for example
 * STOPTRANS, T1 and P1.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

public class TTEvent {

	private final String type;
	private final Transaction transaction;

	public TTEvent(final String type, final Transaction transaction) {
		this.type = type;
		this.transaction = transaction;
	}

	@Override
	public String toString() {
		return type + "\t" + transaction.getId() + "\t" + transaction.getPid();
	}
}
