package com.cyrarix.tl.ai.core.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import com.cyrarix.tl.ai.core.message.Message;

/**
 * What a compaction put in place of the history before it: the replacement messages, and a
 * fingerprint of the history they replaced, so that a replay can tell whether it rebuilt the same
 * history.
 *
 * @param fingerprintVersion
 *        The version of the way the fingerprint is computed.
 * @param fingerprint
 *        The fingerprint of the replaced history.
 * @param replacementMessages
 *        The messages that replace the history.
 */
public record CompactionSidecar(int fingerprintVersion, String fingerprint, List<Message> replacementMessages) {

	/** The current version of {@link #fingerprint(List)}. */
	public static final int FINGERPRINT_VERSION = 1;

	/**
	 * The sidecar of a compaction that replaced the given history with the given messages.
	 */
	public static CompactionSidecar of(List<Message> replayedHistory, List<Message> replacement) {
		return new CompactionSidecar(FINGERPRINT_VERSION, fingerprint(replayedHistory), List.copyOf(replacement));
	}

	/** The fingerprint of a history: a hash of the ids of its messages, in order. */
	public static String fingerprint(List<Message> history) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (Message message : history) {
				digest.update(String.valueOf(message.id()).getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
