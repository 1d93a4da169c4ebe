/*
 * Encrypts and decrypts strings with Triple DES (ECB mode, PKCS5 padding) and exchanges the
 * ciphertext as Base64 text. The public encrypt and decrypt methods call private workers and
 * return null on failure, leaving the message for getLastError. Both workers derive the key the
 * same way. The charSet field governs key bytes, plaintext encoding and decoding, so both sides
 * must use the same value.
 */
package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Encrypter {
	/**
	 * Cleared at the start of each public call; after a failure it holds the exception message,
	 * otherwise it stays null.
	 */
	String lastError;
	/**
	 * ISO-8859-1 encodes each char as one byte, so a 16-character password prefix gives exactly 16
	 * key bytes.
	 */
	String charSet = "ISO-8859-1";

	public String encrypt(String data, String password) {
		lastError = null;
		try {
			return Encrypt(data, password, false);
		} catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
	}

	public String decrypt(String data, String password) {
		lastError = null;
		try {
			return Decrypt(data, password, false);
		} catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getLastError() {
		return lastError;
	}

	private String Encrypt(String clearText, String password, boolean useHashing) {
		byte[] key = null, dataToEncrypt = null;
		try {
			// An unknown charset is only printed here, and the method carries on.
			dataToEncrypt = clearText.getBytes(charSet);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// A password of 16 or more characters, such as "abcdefghijklmnopXYZ", uses its first 16
		// characters as the key. A shorter one is hashed with MD5 into 16 bytes. A multi-byte
		// charSet can make the prefix longer than 16 bytes, and the key builder rejects any length
		// other than 16 or 24.
		if (useHashing == false && password.length() >= 16) {
			try {
				key = password.substring(0, 16).getBytes(charSet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			key = getMD5(password);
		try {
			javax.crypto.Cipher tdes = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");
			SecretKey secretkey = get24bytesSecretKeyFrom16bytesArray(key);
			tdes.init(javax.crypto.Cipher.ENCRYPT_MODE, secretkey);
			byte[] result = tdes.doFinal(dataToEncrypt);
			return new String(Base64Coder.encode(result));
		} catch (Exception e) {
			e.printStackTrace();
			lastError = e.getMessage();
			return null;
		}
	}

	private String Decrypt(String encodedText, String password, boolean useHashing) {
		byte[] key = null;
		if (useHashing == false && password.length() >= 16) {
			try {
				key = password.substring(0, 16).getBytes(charSet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			key = getMD5(password);
		try {
			javax.crypto.Cipher tdes = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");
			SecretKey secretkey = get24bytesSecretKeyFrom16bytesArray(key);
			tdes.init(javax.crypto.Cipher.DECRYPT_MODE, secretkey);
			// The Base64 text is decoded to cipher bytes before decryption. The clear bytes are
			// then read with charSet, mirroring the encoding step in Encrypt.
			byte[] result = tdes.doFinal(Base64Coder.decode(encodedText.toCharArray()));
			return new String(result, charSet);
		} catch (Exception e) {
			e.printStackTrace();
			lastError = e.getMessage();
			return null;
		}
	}

	private byte[] getMD5(String password) {
		try {
			byte[] uniqueKey = password.getBytes(charSet);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(uniqueKey);
			return digest.digest();
		} catch (Exception e) {
			e.printStackTrace();
			// The empty array fails the length check in the key builder, which throws. The caller
			// catches this and records it in lastError.
			return new byte[0];
		}
	}

	private SecretKey get24bytesSecretKeyFrom16bytesArray(byte[] encryptionKey) {
		if (encryptionKey == null)
			return null;
		byte[] keyValue = new byte[24];
		// A 16-byte key K1K2 becomes K1K2K1: bytes 0 to 7 are copied again at offset 16, giving
		// two-key Triple DES. A 24-byte key is used as given.
		if (encryptionKey.length == 16) {
			System.arraycopy(encryptionKey, 0, keyValue, 0, 16);
			System.arraycopy(encryptionKey, 0, keyValue, 16, 8);
		} else if (encryptionKey.length == 24)
			keyValue = encryptionKey;
		else
			throw new IllegalArgumentException("A TripleDES key should be 24 bytes long");
		try {
			DESedeKeySpec keySpec = new DESedeKeySpec(keyValue);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			return keyFactory.generateSecret(keySpec);
		} catch (Exception e) {
			throw new RuntimeException("Error in key Generation", e);
		}
	}

	public static void main(String[] args) throws Exception {
		String data = null;
		String password = null;
		Encrypter encrypter = new Encrypter();
		boolean encrypt = true, verbose = false;
		// -p, -d and -cs each consume the next argument. If one of them is the last argument, it
		// is ignored. -D switches to decryption and -v adds labels. Any recorded error is printed
		// after the result.
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]) && i < args.length - 1)
				password = args[++i];
			else if ("-d".equals(args[i]) && i < args.length - 1)
				data = args[++i];
			else if ("-cs".equals(args[i]) && i < args.length - 1)
				encrypter.setCharSet(args[++i]);
			else if ("-D".equals(args[i]))
				encrypt = false;
			else if ("-v".equals(args[i]))
				verbose = true;
		}
		if (encrypt) {
			String encrypted = encrypter.encrypt(data, password);
			if (verbose)
				System.out.println("encrypted data : [ " + encrypted + " ]");
			else
				System.out.println(encrypted);
			if (encrypter.getLastError() != null)
				System.out.println("Last error = " + encrypter.getLastError());
		} else {
			String clear = encrypter.decrypt(data, password);
			if (verbose)
				System.out.println("uncrypted data : [ " + clear + " ]");
			else
				System.out.println(clear);
			if (encrypter.getLastError() != null)
				System.out.println("Last error = " + encrypter.getLastError());
		}
	}
}
