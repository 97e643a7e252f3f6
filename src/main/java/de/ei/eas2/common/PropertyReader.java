/*
 * Gives typed access to the server's settings, all read through one lookup so every getter follows
 * the same override rule. Numeric settings come back as strings that callers parse themselves. The
 * boolean getters turn anything but a case-insensitive "true", including a missing key, into
 * false.
 */
package de.ei.eas2.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

// Reads application.properties from the classpath; a system property of the same name wins.
public final class PropertyReader {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = PropertyReader.class.getResourceAsStream("/application.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns null when neither a system property nor the file defines the key.
	 */
	private static String get(final String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public static String getDbUrl() {
		return get("eas2.dbUrl");
	}

	public static String getDataDir() {
		return get("eas2.dataDir");
	}

	public static String getErrorsDir() {
		return get("eas2.errorsDir");
	}

	/**
	 * The interface name is appended directly, so "Primary" looks up eas2.cacheInDirectoryPrimary.
	 */
	public static String getCacheInDirectory(final String interfaceName) {
		return get("eas2.cacheInDirectory" + interfaceName);
	}

	public static String getConfigPort() {
		return get("eas2.configPort");
	}

	public static String getDbMaintenanceInterval() {
		return get("eas2.dbMaintenanceInterval");
	}

	public static String getMaxQueueAge() {
		return get("eas2.maxQueueAge");
	}

	public static String getMaxQueueCount() {
		return get("eas2.maxQueueCount");
	}

	public static String getMaxDbLogAge() {
		return get("eas2.maxDbLogAge");
	}

	public static String getMaxRetryAge() {
		return get("eas2.maxRetryAge");
	}

	public static String getMaxOpenAge() {
		return get("eas2.maxOpenAge");
	}

	public static String getMaxOverDueAge() {
		return get("eas2.maxOverDueAge");
	}

	public static boolean isOperatorMailRetryAgeMax() {
		return Boolean.parseBoolean(get("eas2.operatorMailRetryAgeMax"));
	}

	public static boolean isOperatorMailOpenAgeMax() {
		return Boolean.parseBoolean(get("eas2.operatorMailOpenAgeMax"));
	}

	public static boolean isSmtpRecvEnableWorldWildcard() {
		return Boolean.parseBoolean(get("eas2.smtpRecvEnableWorldWildcard"));
	}

	public static String getSmtpHost() {
		return get("eas2.smtpHost");
	}

	public static String getSmtpPort() {
		return get("eas2.smtpPort");
	}

	public static String getOperatorMailFrom() {
		return get("eas2.operatorMailFrom");
	}

	public static String getOperatorMailTo() {
		return get("eas2.operatorMailTo");
	}
}
