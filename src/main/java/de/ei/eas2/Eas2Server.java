/*
 * Boots the Spring web application, then starts the tracking and config threads and schedules
 * database maintenance on one shared Database. A shutdown hook asks every registered Eas2Thread to
 * stop.
 */
package de.ei.eas2;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigServer;
import de.ei.eas2.db.Database;
import de.ei.eas2.threads.DatabaseMaintenance;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Eas2Server {

	public static void main(final String[] args) throws IOException {
		SpringApplication.run(Eas2Server.class, args);
		new TTHandler().start();
		new ConfigServer().start();
		final Database db = new Database();
		// The first run starts at once and later runs follow every configured number of minutes.
		// Each tick only starts a new DatabaseMaintenance thread and does not wait for it. A
		// non-numeric interval throws NumberFormatException here.
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> new DatabaseMaintenance(db).start(),
				0, Long.parseLong(PropertyReader.getDbMaintenanceInterval()), TimeUnit.MINUTES);
		Runtime.getRuntime().addShutdownHook(new Thread(Eas2Thread::stopAll));
	}
}
