/*
 * Registry of long-running server threads that stop cooperatively: each run loop checks
 * stopRequest, and stopAll sets it for every registered thread.
 */
package de.ei.eas2.threads;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Eas2Thread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(Eas2Thread.class);
	private static final Set<Eas2Thread> running = new HashSet<>();
	private static boolean shutdown;

	protected final MutableBoolean stopRequest = new MutableBoolean(false);

	protected abstract String getThreadName();

	/**
	 * Returns false once stopAll has run, so threads started during shutdown exit at once.
	 */
	protected boolean register() {
		setName(getThreadName());
		synchronized (running) {
			return !shutdown && running.add(this);
		}
	}

	protected void unregister() {
		synchronized (running) {
			running.remove(this);
		}
	}

	/**
	 * Also marks shutdown, so later register calls fail.
	 */
	public static void stopAll() {
		synchronized (running) {
			shutdown = true;
			running.forEach(t -> t.stopRequest.setTrue());
		}
	}

	/**
	 * Exits with status 1, after which the JVM runs the shutdown hooks.
	 */
	public static void doPanicShutdown(final Exception e) {
		logger.error("Panic shutdown.", e);
		stopAll();
		System.exit(1);
	}
}
