/*
 * AES/CBC/PKCS5Padding encryption and decryption of files, streams and strings, plus a
 * command-line entry point that parses flags and either dispatches to them or prints generated key
 * and IV strings. Every method rebuilds the same cipher setup from a key string and an initVector
 * string. Each string is hex-decoded only when StringUtility.isHexa accepts it and it is longer
 * than 16 characters; otherwise its platform-charset bytes are used, and the IV spec takes the
 * first block-size bytes. String encryption Base64Coder-encodes the ciphertext and uncryptString
 * reverses that, so both sides need the same key and IV text.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

@ClassVersion(date={"18/02/2020", "19/01/2021", "17/08/2021"}, reason={"bug fixed : key and iv are hexa-decoded only if > 16 chars", "encrypt + uncrypt string", "uncryptString with charset"})
public class AesEncryption {

	public static void main(String[] args) throws Exception {
		
		String key = null;
		String iv = null;
		File input = null;
		File output = null;
		String cmd = null;
		String data = null;
		
		if (args.length == 0) {
			usage();
			return;
		}
		
		// A flag that takes a value consumes the next argument only when one exists; unknown
		// arguments are ignored, and a later command flag overrides an earlier one, so -e -d ends
		// in decrypt.
		for (int i=0; i<args.length; i++) {
			// -c sets the command verbatim, which is the only way to select genkey, crypt or
			// uncrypt.
			if ("-c".equals(args[i]) && i<args.length-1) {
				cmd = args[++i];
				continue;
			}
			if ("-d".equals(args[i])) {
				cmd = "decrypt";
				continue;
			}
			if ("-e".equals(args[i])) {
				cmd = "encrypt";
				continue;
			}		
			if ("-g".equals(args[i])) {
				cmd = "gen2key";
				continue;
			}		
			if ("-?".equals(args[i])) {
				usage();
				return;
			}
			if (("-key".equals(args[i]) || "-K".equals(args[i])) && i<args.length-1) {
				key = args[++i];
				continue;
			}
			if ("-iv".equals(args[i]) && i<args.length-1) {
				iv = args[++i];
				continue;
			}
			if (("-f".equals(args[i]) || "-in".equals(args[i])) && i<args.length-1) {
				input = new File(args[++i]);
				continue;
			}
			if (("-o".equals(args[i]) || "-out".equals(args[i])) && i<args.length-1) {
				output = new File(args[++i]);
				continue;
			}
			if ("-data".equals(args[i]) && i<args.length-1) {
				data = args[++i];
				continue;
			}		
		}
		
		// Outside the key generators, the run stops unless key and iv are both given or input and
		// data are both given.
		if (!"genkey".equals(cmd) && !"gen2key".equals(cmd)) {
			if ((key == null || iv == null) && (input == null || data == null)) {
				System.err.println("missing args...");
				usage();
				return;
			}
		}
		
		// With an input file but no output, the result goes to clear_ plus the input's name,
		// relative to the working directory.
		if (output == null && input != null)
			output = new File("clear_"+input.getName());
		
		
		if ("uncrypt".equals(cmd) || "decrypt".equals(cmd)) {
			// Inline data wins over the input file when both are set, and its result is printed
			// instead of written.
			if (!StringUtility.isEmpty(data))
				System.out.println("UNCRYPTED="+uncrypt(data, key, iv));
			else	
				uncrypt(input, output, key, iv);
		} else if ("encrypt".equals(cmd) || "crypt".equals(cmd)) {
			if (!StringUtility.isEmpty(data))
				System.out.println("ENCRYPTED="+encrypt(data, key, iv));
			else
				encrypt(input, output, key, iv);
		} else if ("genkey".equals(cmd)) {
			// genkey prints the key with StringUtility.toHexString; gen2key uses toHexa on the
			// key's bytes and also prints a second generated value as the IV.
			key = StringUtility.generatePassword(16, 3, 3, 0);
			String hexa = StringUtility.toHexString(key);
			System.out.println("Key : "+key+" - Hexa : "+hexa);
		} else if ("gen2key".equals(cmd)) {
			key = StringUtility.generatePassword(16, 3, 3, 0);
			String hexa = StringUtility.toHexa(key.getBytes());
			System.out.println("Key : "+key+" - Hexa : "+hexa);
			key = StringUtility.generatePassword(16, 3, 3, 0);
			hexa = StringUtility.toHexa(key.getBytes());
			System.out.println("IV  : "+key+" - Hexa : "+hexa);
		}
	}
	
	
	
	private static void usage() {
		System.err.println("usage : AesEncryption <-e (encrypt)|-d (decrypt)|-g (gen2key)> [-K key][-iv IV][-in input file][-out output file]");		
	}
	
	// Both paths go through StringUtility.parseSystemProperty first; a null outputFile makes the
	// File variant decrypt in place.
	public static void uncrypt(String inputFile, String outputFile, String key, String initVector) throws Exception {
		File fin = new File(StringUtility.parseSystemProperty(inputFile));
		File fout = null;
		if (outputFile != null)
			fout = new File(StringUtility.parseSystemProperty(outputFile));
		AesEncryption.uncrypt(fin, fout, key, initVector);
	}
	
	public static void uncrypt(File input, File output, String key, String initVector) {
		InputStream is = null;
		File tmp = null;
		try {
			// Opening a FileOutputStream on the input would truncate it before it is read, so
			// in-place runs (null output or the same absolute path) write to a temp file and copy
			// it back.
			if (output == null || output == input || input.getAbsolutePath().equals(output.getAbsolutePath()))
				tmp = File.createTempFile("aes_uncrypt_", ".tmp");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKey;
			byte[] initVectorBuff;
			// Hex decoding requires more than 16 characters, so a 16-character hex-looking key
			// such as 0123456789abcdef is used as 16 raw bytes, while 32 hex characters decode to
			// 16 bytes. The resulting byte count selects AES-128, 192 or 256, and any other length
			// makes cipher.init throw.
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKey = DatatypeConverter.parseHexBinary(key);
			else 
				secretKey = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
			// Only the first getBlockSize() bytes, 16 for AES, form the IV; a shorter buffer makes
			// this constructor throw IllegalArgumentException.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			
			is = new CipherInputStream(new FileInputStream(input), cipher);

			byte[] buffer = new byte[8192];
			int l;
			FileOutputStream fos;
			if (tmp != null)
				fos = new FileOutputStream(tmp);
			else
				fos = new FileOutputStream(output);
			
			// The padding is removed when the stream reaches its end, so the plaintext written is
			// shorter than the file read.
			while ((l = is.read(buffer)) > -1)
				fos.write(buffer, 0, l);
			fos.flush();
			fos.close();
			
			// The copy back runs only after fos is closed, so the temp file is complete; the
			// finally block deletes the temp file in every case.
			if (tmp != null)
				FileUtility.CopyFile(tmp, input);
			
		} catch (Exception e) {
			// Every failure, including a bad key length, is rethrown unchecked with only the file
			// name and the exception text.
			throw new RuntimeException("error uncrypting file "+input.getName()+" : "+e.toString());
		} finally {
			if (tmp != null)
				tmp.delete();
			
			try { if (is != null) is.close(); } catch (Exception e2) {}
		}
	}

	// Uses the same cipher setup as the file variant and streams from in to out; both streams are
	// closed here, so callers cannot reuse them.
	public static void uncrypt(InputStream in, OutputStream out, String key, String initVector) {
		InputStream is = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKey;
			byte[] initVectorBuff;
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKey = DatatypeConverter.parseHexBinary(key);
			else 
				secretKey = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			
			is = new CipherInputStream(in, cipher);

			byte[] buffer = new byte[8192];
			int l;
			while ((l = is.read(buffer)) > -1)
				out.write(buffer, 0, l);
			out.flush();
			out.close();
			
		} catch (Exception e) {
			throw new RuntimeException("error uncrypting stream : "+e.toString());
		} finally {			
			try { if (is != null) is.close(); } catch (Exception e2) {}
			try { if (in != null) in.close(); } catch (Exception e2) {}
		}
	}
	
	// Mirrors the file decryption: in-place runs encrypt into a temp file that then replaces the
	// input.
	public static void encrypt(File input, File output, String key, String initVector) {
		InputStream is = null;
		File tmp = null;
		try {
			if (output == null || output == input || input.getAbsolutePath().equals(output.getAbsolutePath()))
				tmp = File.createTempFile("aes_encrypt_", ".tmp");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKeyBuff;
			byte[] initVectorBuff;
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKeyBuff = DatatypeConverter.parseHexBinary(key);
			else 
				secretKeyBuff = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKey = new SecretKeySpec(secretKeyBuff, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			
			FileOutputStream fos;
			if (tmp != null)
				fos = new FileOutputStream(tmp);
			else
				fos = new FileOutputStream(output);
			CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, cipher);

			is = new FileInputStream(input);
			byte[] buffer = new byte[8192];
			int l;
			while ((l = is.read(buffer)) > -1) {
				cipherOutputStream.write(buffer, 0, l);
			}
			// CipherOutputStream only finishes the cipher and writes the last padded block on
			// close, not on flush, so the output is incomplete until this line; close also closes
			// fos.
			cipherOutputStream.flush();
			cipherOutputStream.close();
			
			if (tmp != null)
				FileUtility.CopyFile(tmp, input);
			
		} catch (Exception e) {
			throw new RuntimeException("error encrypting file "+input.getName()+" : "+e.toString());
		} finally {
			if (tmp != null)
				tmp.delete();
			
			try { if (is != null) is.close(); } catch (Exception e2) {}
		}
	}

		
	// Stream variant: out is closed through cipherOutputStream.close on success, and in is closed
	// in finally.
	public static void encrypt(InputStream in, OutputStream out, String key, String initVector) {
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKeyBuff;
			byte[] initVectorBuff;
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKeyBuff = DatatypeConverter.parseHexBinary(key);
			else 
				secretKeyBuff = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKey = new SecretKeySpec(secretKeyBuff, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			
			CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);

			byte[] buffer = new byte[8192];
			int l;
			while ((l = in.read(buffer)) > -1) {
				cipherOutputStream.write(buffer, 0, l);
			}
			cipherOutputStream.flush();
			cipherOutputStream.close();
			
		} catch (Exception e) {
			throw new RuntimeException("error encrypting stream : "+e.toString());
		} finally {			
			try { if (in != null) in.close(); } catch (Exception e2) {}
		}
	}
	
	
	
	// With PKCS5 padding the ciphertext is the input byte length rounded up to the next multiple
	// of 16, plus a full block when already aligned: 5 bytes give 16 and 16 bytes give 32, before
	// Base64Coder encoding.
	public static String encrypt(String input, String key, String initVector) {
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKeyBuff;
			byte[] initVectorBuff;
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKeyBuff = DatatypeConverter.parseHexBinary(key);
			else 
				secretKeyBuff = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKey = new SecretKeySpec(secretKeyBuff, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, cipher);

			// getBytes uses the platform charset; uncryptString can decode with an explicit
			// charset to match.
			cipherOutputStream.write(input.getBytes());
			cipherOutputStream.flush();
			cipherOutputStream.close();
			
			return new String(Base64Coder.encode(baos.toByteArray()));
			
		} catch (Exception e) {
			throw new RuntimeException("error encrypting string : "+e.toString());
		} 
	}
	
	// Passes a null charset, so the text is decoded with the platform default.
	public static String uncrypt(String input, String key, String initVector) {
		return uncryptString(input, key, initVector, null);
	}
	
	public static String uncryptString(String input, String key, String initVector, String charset) {
		InputStream is = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] secretKey;
			byte[] initVectorBuff;
			if (StringUtility.isHexa(key) && key.length() > 16)
				secretKey = DatatypeConverter.parseHexBinary(key);
			else 
				secretKey = key.getBytes();
			if (StringUtility.isHexa(initVector) && initVector.length() > 16)
				initVectorBuff = DatatypeConverter.parseHexBinary(initVector);
			else
				initVectorBuff = initVector.getBytes();

			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initVectorBuff, 0, cipher.getBlockSize());  
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			
			// input must be the Base64Coder text produced by encrypt(String); decodeBlock restores
			// the raw ciphertext before decryption.
			ByteArrayInputStream bais = new ByteArrayInputStream(    
			        Base64Coder.decodeBlock(input));
			is = new CipherInputStream(bais, cipher);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[8192];
			int l;
			while ((l = is.read(buffer)) > -1)
				baos.write(buffer, 0, l);
			baos.flush();
			
			// A non-empty charset name decodes the text, otherwise the platform default is used;
			// an unknown name ends in the wrapped RuntimeException below.
			if (!StringUtility.isEmpty(charset))
				return new String(baos.toByteArray(), charset);
			else
				return new String(baos.toByteArray());
			
		} catch (Exception e) {
			throw new RuntimeException("error uncrypting string : "+e.toString());
		} finally {			
			try { if (is != null) is.close(); } catch (Exception e2) {}
		}
	}
}
