/*
 * Drains a static event queue on one thread and writes each event to the TT log.
 */
package de.ei.eas2.threads;

import de.ei.eas2.threads.tt.TTEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Writes each queued event to the log "TT", which stands in for the tracking receiver.
public class TTHandler extends Eas2Thread {

	private static final Logger tt = LoggerFactory.getLogger("TT");
	/**
	 * The queue is unbounded and static, so queueEvent never blocks, and events queued before the
	 * thread starts are kept.
	 */
	private static final BlockingQueue<TTEvent> queue = new LinkedBlockingQueue<>();

	public static void queueEvent(final TTEvent event) {
		queue.add(event);
	}

	@Override
	protected String getThreadName() {
		return "TT";
	}

	@Override
	public void run() {
		if (!register()) {
			return;
		}
		try {
			while (!stopRequest.booleanValue()) {
				// The one-second timeout lets the loop notice a stop within about a second. Events
				// still queued at that point are not written.
				final TTEvent event = queue.poll(1, TimeUnit.SECONDS);
				if (event != null) {
					tt.info("{}", event);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			unregister();
		}
	}
}
