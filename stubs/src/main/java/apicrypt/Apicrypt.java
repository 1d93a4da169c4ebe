package apicrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Apicrypt engine (the medical mail encryption software installed beside the
 * server), which can't be had: its own cipher and key format are not rebuilt. Here a user's key is
 * the file &lt;keyDir&gt;/&lt;name&gt;.key; a text is encrypted for a destination with AES/GCM (key: the
 * SHA-256 of the destination's key file) and written as a text block
 * "-----APICRYPT sender destination-----", base64 lines, "-----FIN APICRYPT-----"; the destination
 * decrypts it with its own key file (GCM: another key fails).
 */
public class Apicrypt {
	static final String BEGIN = "-----APICRYPT ";
	static final String END = "-----FIN APICRYPT-----";

	final File keyDir;

	public Apicrypt(File keyDir) {
		this.keyDir = keyDir;
	}

	public File keyFile(String name) {
		return new File(keyDir, name + ".key");
	}

	public boolean hasKey(String name) {
		return name != null && name.length() > 0 && keyFile(name).isFile();
	}

	Cipher cipher(int mode, String name, byte[] iv) throws Exception {
		if (!hasKey(name))
			throw new Exception("no Apicrypt key '" + name + "' in " + keyDir);
		byte[] k = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(keyFile(name).toPath()));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	/** data encrypted for destination, as the text block */
	public String crypt(byte[] data, String sender, String destination) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, destination, iv).doFinal(data);
		byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return BEGIN + (sender == null || sender.length() == 0 ? "-" : sender) + " " + destination + "-----\r\n"
			+ Base64.getMimeEncoder().encodeToString(all) + "\r\n" + END + "\r\n";
	}

	/** whether the text holds an encrypted block */
	public static boolean isCrypted(String text) {
		return text != null && text.indexOf(BEGIN) != -1 && text.indexOf(END) != -1;
	}

	/** { sender, destination } named by the block of text */
	public static String[] getNames(String text) {
		int b = text.indexOf(BEGIN) + BEGIN.length();
		String[] n = text.substring(b, text.indexOf("-----", b)).trim().split(" ");
		return new String[] { "-".equals(n[0]) ? "" : n[0], n.length > 1 ? n[1] : "" };
	}

	/** the block of text decrypted with the key name (the block's destination when null or empty) */
	public byte[] uncrypt(String text, String name) throws Exception {
		if (!isCrypted(text))
			throw new Exception("not an Apicrypt block");
		if (name == null || name.length() == 0)
			name = getNames(text)[1];
		int b = text.indexOf("\n", text.indexOf(BEGIN)) + 1;
		byte[] all = Base64.getMimeDecoder().decode(text.substring(b, text.indexOf(END)).trim().getBytes(StandardCharsets.US_ASCII));
		if (all.length < 28)
			throw new Exception("Apicrypt block too short");
		try {
			return cipher(Cipher.DECRYPT_MODE, name, Arrays.copyOf(all, 12)).doFinal(all, 12, all.length - 12);
		} catch (java.security.GeneralSecurityException e) {
			throw new Exception("Apicrypt block not for key '" + name + "'", e);
		}
	}
}
