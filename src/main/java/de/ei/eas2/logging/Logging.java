/*
 * Tags the current thread's log lines with the transaction id through the MDC until reset.
 */
package de.ei.eas2.logging;

import de.ei.eas2.db.Transaction;

import org.slf4j.MDC;

public final class Logging {

	public static void setTransactionParameter(final Transaction t) {
		// A null transaction leaves any earlier tid in place.
		if (t != null) {
			MDC.put("tid", t.getId());
		}
	}

	public static void resetTransactionParameter() {
		MDC.remove("tid");
	}
}
