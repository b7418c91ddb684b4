package com.cyrarix.tl.ai.core.provider.bedrock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Reads the frames of the binary event-stream format: a prelude of total length, headers length
 * and prelude CRC, typed headers, the payload and a CRC of the whole frame.
 */
public class EventStreamReader implements AutoCloseable {

	/**
	 * One frame.
	 *
	 * @param headers
	 *        The headers by name, all values as text.
	 */
	public record Message(Map<String, String> headers, byte[] payload) {

		/**
		 * The payload as UTF-8 text.
		 */
		public String payloadString() {
			return new String(payload, StandardCharsets.UTF_8);
		}
	}

	private final DataInputStream _in;

	/**
	 * Creates a {@link EventStreamReader}.
	 */
	public EventStreamReader(InputStream in) {
		_in = new DataInputStream(in);
	}

	/**
	 * The next frame, or {@code null} at the end of the stream.
	 *
	 * @throws IOException
	 *         if the stream breaks off or a checksum does not match.
	 */
	public Message next() throws IOException {
		byte[] prelude = new byte[12];
		int first = _in.read();
		if (first < 0) {
			return null;
		}
		prelude[0] = (byte) first;
		_in.readFully(prelude, 1, 11);
		ByteBuffer preludeBuffer = ByteBuffer.wrap(prelude);
		int totalLength = preludeBuffer.getInt();
		int headersLength = preludeBuffer.getInt();
		if ((int) crc(prelude, 8) != preludeBuffer.getInt() || totalLength < 16 + headersLength) {
			throw new IOException("Corrupt event-stream prelude.");
		}
		byte[] frame = new byte[totalLength];
		System.arraycopy(prelude, 0, frame, 0, 12);
		_in.readFully(frame, 12, totalLength - 12);
		ByteBuffer buffer = ByteBuffer.wrap(frame);
		if ((int) crc(frame, totalLength - 4) != buffer.getInt(totalLength - 4)) {
			throw new IOException("Corrupt event-stream frame.");
		}
		buffer.position(12);
		Map<String, String> headers = new LinkedHashMap<>();
		while (buffer.position() < 12 + headersLength) {
			byte[] name = new byte[buffer.get() & 0xFF];
			buffer.get(name);
			headers.put(new String(name, StandardCharsets.UTF_8), headerValue(buffer));
		}
		byte[] payload = new byte[totalLength - 16 - headersLength];
		buffer.get(payload);
		return new Message(headers, payload);
	}

	private static String headerValue(ByteBuffer buffer) throws IOException {
		int type = buffer.get();
		switch (type) {
			case 0:
				return "true";
			case 1:
				return "false";
			case 2:
				return String.valueOf(buffer.get());
			case 3:
				return String.valueOf(buffer.getShort());
			case 4:
				return String.valueOf(buffer.getInt());
			case 5:
			case 8:
				return String.valueOf(buffer.getLong());
			case 6:
			case 7: {
				byte[] value = new byte[buffer.getShort() & 0xFFFF];
				buffer.get(value);
				return new String(value, StandardCharsets.UTF_8);
			}
			case 9:
				return new UUID(buffer.getLong(), buffer.getLong()).toString();
			default:
				throw new IOException("Unknown event-stream header type " + type + ".");
		}
	}

	private static long crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}

	@Override
	public void close() throws IOException {
		_in.close();
	}
}
