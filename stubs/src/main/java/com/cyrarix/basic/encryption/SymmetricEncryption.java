/*
 * Stand-in for the host framework's symmetric encryption: AES-GCM with a random nonce in front of
 * each cipher text.
 */
package com.cyrarix.basic.encryption;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts under one key; decrypting a changed cipher text fails.
 */
public class SymmetricEncryption {

	private static final int NONCE_BYTES = 12;

	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey _key;

	/** Creates the encryption under the given AES key. */
	public SymmetricEncryption(SecretKey key) {
		_key = key;
	}

	/** The nonce followed by the cipher text of the bytes. */
	public byte[] encrypt(byte[] plain) {
		byte[] nonce = new byte[NONCE_BYTES];
		RANDOM.nextBytes(nonce);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, nonce));
			byte[] encrypted = cipher.doFinal(plain);
			return ByteBuffer.allocate(NONCE_BYTES + encrypted.length).put(nonce).put(encrypted).array();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Encryption failed.", ex);
		}
	}

	/** The plain bytes of a cipher text from {@link #encrypt(byte[])}. */
	public byte[] decrypt(byte[] data) {
		if (data.length < NONCE_BYTES) {
			throw new IllegalArgumentException("Not an encrypted value.");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
			return cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
		} catch (GeneralSecurityException ex) {
			throw new IllegalArgumentException("Decryption failed: wrong key or changed data.", ex);
		}
	}
}
