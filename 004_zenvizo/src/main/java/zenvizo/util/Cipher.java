package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets kept in configuration files and exchanged between the product's own
 * programs (passwords, tokens), under a short key name such as "WL". The text is encrypted with
 * AES-GCM under a 128-bit key derived by SHA-256 from the key name, with a random IV written in
 * front; the result is written in hexadecimal so that it fits in any file, URL or header.
 * decrypt(key, crypt(key, text)) gives text back; decrypt refuses anything else (a plain text, a
 * value made under another key or changed) with an UnsupportedOperationException, which the
 * callers catch to fall back on the raw value.
 */
@ClassVersion(date = {"01/01/2024"}, reason = {"creation"})
public class Cipher
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec deriveKey(String key) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] h = md.digest(("zenvizo.util.Cipher/" + (key == null ? "" : key)).getBytes(StandardCharsets.UTF_8));
		byte[] k = new byte[16];
		System.arraycopy(h, 0, k, 0, k.length);
		return new SecretKeySpec(k, "AES");
	}

	/** The text encrypted under the key, in hexadecimal; null gives null. */
	public static String crypt(String key, String text) {
		if (text == null) return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(TRANSFORMATION);
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, deriveKey(key), new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return StringUtility.toHexa(all);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("crypt: " + e, e);
		}
	}

	/**
	 * The text that crypt(key, text) encrypted; null gives null. A value that crypt did not make
	 * under this key throws UnsupportedOperationException.
	 */
	public static String decrypt(String key, String crypted) {
		if (crypted == null) return null;
		String s = crypted.trim();
		if (s.length() < 2 * (IV_LENGTH + TAG_BITS / 8) || s.length() % 2 != 0 || !StringUtility.isHexa(s))
			throw new UnsupportedOperationException("not an encrypted value");
		byte[] all = new byte[s.length() / 2];
		for (int i = 0; i < all.length; i++) all[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(TRANSFORMATION);
			c.init(javax.crypto.Cipher.DECRYPT_MODE, deriveKey(key), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
			return new String(c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new UnsupportedOperationException("not an encrypted value for this key", e);
		}
	}
}
