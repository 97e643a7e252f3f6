/*
 * Line-based UTF-8 text exchange over one socket, used by both the config server and its test
 * client.
 */
package de.ei.eas2.tcpip;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IOHandler implements Closeable {

	private final Socket socket;
	private final BufferedReader reader;
	private final Writer writer;

	public IOHandler(final Socket socket) throws IOException {
		this.socket = socket;
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	public String readString() throws IOException {
		// Accepts LF or CRLF line ends, and returns null once the peer closes.
		return reader.readLine();
	}

	/**
	 * Each string is sent as one line and flushed at once, so it must not contain line breaks of
	 * its own.
	 */
	public void writeString(final String s) throws IOException {
		writer.write(s + "\n");
		writer.flush();
	}

	/**
	 * Closing the socket also closes its streams.
	 */
	@Override
	public void close() throws IOException {
		socket.close();
	}
}
