package com.cyrarix.tl.ai.core.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads server-sent events from a stream.
 */
public class SSEReader implements AutoCloseable {

	/**
	 * One event.
	 *
	 * @param event
	 *        The {@code event:} name, or {@code null}.
	 * @param data
	 *        The {@code data:} lines joined by newlines, or {@code null} if there were none.
	 */
	public record Event(String event, String data) {
		// Record.
	}

	private final BufferedReader _reader;

	/**
	 * Creates a {@link SSEReader}.
	 */
	public SSEReader(InputStream input) {
		_reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
	}

	/**
	 * The next event, or {@code null} at the end of the stream.
	 */
	public Event next() throws IOException {
		String event = null;
		StringBuilder data = null;
		boolean any = false;
		String line;
		while ((line = _reader.readLine()) != null) {
			if (line.isEmpty()) {
				if (any) {
					return new Event(event, data == null ? null : data.toString());
				}
				continue;
			}
			any = true;
			if (line.startsWith(":")) {
				// A comment.
				continue;
			}
			int colon = line.indexOf(':');
			String field = colon < 0 ? line : line.substring(0, colon);
			String value = colon < 0 ? "" : line.substring(colon + 1);
			if (value.startsWith(" ")) {
				value = value.substring(1);
			}
			if ("event".equals(field)) {
				event = value;
			} else if ("data".equals(field)) {
				data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
			}
		}
		return any ? new Event(event, data == null ? null : data.toString()) : null;
	}

	@Override
	public void close() throws IOException {
		_reader.close();
	}
}
