/*
 * Accepts connections on the configured config port and serves each one on its own thread, reading
 * commands until the client closes. Only STOPTRANS is dispatched, to a TransactionStopper that
 * runs synchronously on that connection's thread.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.queue.TransactionStopper;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Listens for config commands, one a line; each connection gets a thread of its own.
public class ConfigServer extends Eas2Thread {

	private static final Logger logger = LoggerFactory.getLogger(ConfigServer.class);

	private final ServerSocket serverSocket;

	public ConfigServer() throws IOException {
		// Binding happens in the constructor, so a port already in use makes main fail before
		// maintenance is scheduled.
		serverSocket = new ServerSocket(Integer.parseInt(PropertyReader.getConfigPort()));
	}

	@Override
	protected String getThreadName() {
		return "CONFIG";
	}

	@Override
	public void run() {
		if (!register()) {
			return;
		}
		try (serverSocket) {
			// The stop flag is checked only between accepts, so a stop takes effect after the next
			// connection arrives or the socket fails.
			while (!stopRequest.booleanValue()) {
				final Socket socket = serverSocket.accept();
				new Thread(() -> handle(socket), "CONFIG-" + socket.getPort()).start();
			}
		} catch (IOException e) {
			logger.error("Config listener failed.", e);
		} finally {
			unregister();
		}
	}

	private static void handle(final Socket socket) {
		try (IOHandler h = new IOHandler(socket)) {
			// readString returns null when the client closes, which ends the loop. Any failure
			// ends only this connection.
			for (String command = h.readString(); command != null; command = h.readString()) {
				if (command.split("\t")[0].equals("STOPTRANS")) {
					new TransactionStopper(h, command).run();
				} else {
					h.writeString("ERROR\tunknown command");
				}
			}
		} catch (Exception e) {
			logger.error("Config command failed.", e);
		}
	}
}
