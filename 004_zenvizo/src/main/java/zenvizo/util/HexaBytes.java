package zenvizo.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Tools class to handle Byte arrays (encoding string and byte arrays)
 */
public class HexaBytes {

	/**
	 * implements a MD5Digest for a string
	 * 
	 */
	public static String MD5Digest(String s){
		String route = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = md.digest(s.getBytes());
			route = toHexa(buffer);
		} catch (NoSuchAlgorithmException nsae) {
			// should never happen
			System.err.println(nsae.toString());
		}
		return route;
	}

	/**
	 * returns the corresponding hexadecimal string of the long parameter 
	 */
	public static String toHexa(long val) {
		byte[] buffer = new byte[8];
		// Bytes are written least significant first, so toHexa(1L) gives "0100000000000000", not
		// the usual big-endian form.
		for (int i=0;i<8;i++)
			buffer[i] = (byte)(val >>> (i*8));
		return toHexa(buffer, 0, buffer.length);
	}
	
	/**
	 * return the corresponding hexadecimal string of the int parameter 
	 */
	public static String toHexa(int val){
		byte[] buffer = new byte[4];
		for (int i=0;i<4;i++)
			buffer[i] = (byte)(val >>> (i*8));
		return toHexa(buffer,0,buffer.length);
	}

	/**
	 * return the corresponding hexadecimal string of the string parameter 
	 * 
	 * @param val string to encode
	 * @return null if input value is null
	 */
	public static String toHexa(String val){
		if (val == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<val.length();i++) {
			// A char above 0xFF gives three or four hex digits with no separator, so the output
			// only decodes back for chars below 256.
			int x = val.charAt(i);
			if (x < 16) sb.append("0");	
			sb.append(Integer.toHexString(x));
		}
		return sb.toString();
	}

	/**
	 * return the corresponding hexadecimal string of the byte array parameter 
	 */
	public static String toHexa(byte[] buffer){
		return toHexa(buffer,0,buffer.length);
	}
	
	/**
	 * return the corresponding hexadecimal string of the byte array parameter 
	 * 
	 * @param buffer array of bytes to be encoded
	 * @param offset first element of the array to consider
	 * @param length index after the last element to encode
	 * @return 'hexadecimally' encoded string
	 */
	public static String toHexa(byte[] buffer, int offset, int length){
		String hexits = "0123456789abcdef";
		StringBuffer buf = new StringBuffer();
		// The length parameter is an end index, not a count, and the loop also stops at the end of
		// the array, so an oversized end never throws.
		for (int i=offset;i < length && i < buffer.length;i++){
			// Shift before masking: >>> binds tighter than &, and the mask drops the sign bits,
			// e.g. (byte)0xA5 gives "a5".
			buf.append(hexits.charAt(buffer[i] >>> 4 & 0x0f)); // highest nibble
			buf.append(hexits.charAt(buffer[i] & 0x0f)); // lowest nibble
		}
		return buf.toString();
	}

	/**
	 * decode a string containing hexadecimal values to a byte array 
	 * ("0161" will be decoded as [(^A)("a")]
	 * ("61" will be decoded as [("a")]
	 * 
	 * @param hexa hexa code to decode : shall not be null
	 * @return byte array of decoded data
	 */
	public static byte[] fromHexa(String hexa) {
		// An odd-length input gets a leading zero, so "161" decodes like "0161" to two bytes.
		// Non-hex digits throw NumberFormatException.
		if (hexa.length()%2 == 1) hexa = "0"+hexa;
		byte[] result = new byte[hexa.length()/2];
		for (int i=0,j=0;i<hexa.length();i+=2) {
			result[j++] = (byte)Integer.parseInt(hexa.substring(i,i+2), 16);
		}
		return result;
	}

	/**
	 * decode a string containing hexadecimal values to a byte array and return a 
	 * string if possible.
	 * If decoding fails, returns the original string
	 * 
	 * @param hexa hexa code to decode : shall not be null
	 * @return decoded string
	 */
	public static String tryFromHexa(String hexa) {
		String result = hexa;
		if (hexa.length()%2 == 1) hexa = "0"+hexa;
		StringBuilder sb = new StringBuilder();
		try {
			// Any bad pair aborts the whole decode and the original input is returned unchanged,
			// including an added leading zero being dropped.
			for (int i=0,j=0;i<hexa.length();i+=2) {
				char c = (char)Integer.parseInt(hexa.substring(i,i+2), 16);
				sb.append(c);
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * decode a string containing hexadecimal values to a pseudo string 
	 * In case of decoding problems, the original characters are kept (whether remove=false), surrounded by brackets []
	 * 
	 * @param hexa hexa code to decode : shall not be null
	 * @param remove {@code true} to remove erroneous fields
	 * @return mix of decodable hexa items and original data
	 */
	public static String tryWhatYouCanFromHexa(String hexa, boolean remove) {
		String result = hexa;
		if (hexa.length() % 2 == 1)
			hexa = "0" + hexa;
		StringBuilder sb = new StringBuilder();
		for (int i = 0, j = 0; i < hexa.length(); i += 2) {
			String sub = hexa.substring(i, i + 2);
			// Bad pairs are handled one at a time: kept in brackets, e.g. "zz" becomes "[zz]", or
			// dropped when remove is true.
			try {
				char c = (char) Integer.parseInt(sub, 16);
				sb.append(c);
			} catch (Exception e) {
				if (!remove) sb.append("[").append(sub).append("]");
			}
		}
		result = sb.toString();
		return result;
	}

	/**
	 * decode a string into a byte array and display result on System.out
	 * 
	 * @param hexa
	 */
	public static void fromHexaDebug(String hexa) {
		if (hexa.length()%2 == 1) hexa = "0"+hexa;
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		for (int i=0,j=0;i<hexa.length();i+=2) {
			String sub = hexa.substring(i,i+2);
			sb2.append(' ').append(sub);
			sb.append(' ');
			try {
				char c = (char)Integer.parseInt(sub, 16);
				sb.append(' ').append(c);
			} catch (Exception e) {
				sb.append(sub);
			}
		}
		System.out.println("ORIG : "+sb2.toString());
		System.out.println("DECO : "+sb.toString());
	}

	/**
	 * decode a string into a byte array 
	 * 
	 * @param hexa string to decode
	 * @param dest destination byte array
	 * @param offset first item of the destination array to be modified
	 * @return number of items decoded
	 */
	public static int fromHexa(String hexa, byte[] dest, int offset) {
		if (hexa.length()%2 == 1) hexa = "0"+hexa;
		int j = offset;
		for (int i=0;i<hexa.length();i+=2) {
			// The caller must size dest to hold at least (length+1)/2 bytes from offset, or
			// ArrayIndexOutOfBoundsException is thrown part way through the write.
			dest[j++] = (byte)Integer.parseInt(hexa.substring(i,i+2), 16);
		}
		return (j-offset);
	}	
	
    public static void main(String[] args) throws Exception {

    	String line = null;
		String cmd = null;
		String value = "coucou\ttintin";
		boolean fromFile = false;
		boolean remove = false;
		
		for (int i=0;i<args.length;i++) {
			if ("-e".equals(args[i])) {
				cmd = "encode";
			} else if ("-d".equals(args[i])) {
				cmd = "decode";
			} else if ("-D".equals(args[i])) {
				cmd = "debug";
			} else if ("-t".equals(args[i])) {
				cmd = "try";
			} else if ("-T".equals(args[i])) {
				cmd = "try";
				remove = true;
			} else if ("-v".equals(args[i]) && i < args.length-1) {
				value = args[++i];
			} else if ("-f".equals(args[i]) && i < args.length-1) {
				// With -f each line of the file is processed on its own, so line breaks are not
				// encoded.
				value = zenvizo.util.FileContent.getContentAsString(args[++i]);
				fromFile = true;
			}
		}
		
		if ("encode".equals(cmd)) {
			if (fromFile) {
				BufferedReader stdin = new BufferedReader(new StringReader(value));
				while ((line = stdin.readLine()) != null) {
					System.out.println(toHexa(line));
				}
			} else {
				System.out.println(toHexa(value));
			}
		} else if ("decode".equals(cmd)) {
			if (fromFile) {
				BufferedReader stdin = new BufferedReader(new StringReader(value));
				while ((line = stdin.readLine()) != null) {
					System.out.println(new String(fromHexa(line)));
				}
			} else {
				System.out.println(new String(fromHexa(value)));
			}
		} else if ("try".equals(cmd)) {
			if (fromFile) {
				BufferedReader stdin = new BufferedReader(new StringReader(value));
				while ((line = stdin.readLine()) != null) {
					System.out.println(tryWhatYouCanFromHexa(line, remove));
				}
			} else {
				System.out.println(tryWhatYouCanFromHexa(value, remove));
			}
		} else if ("debug".equals(cmd)) {
			if (fromFile) {
				BufferedReader stdin = new BufferedReader(new StringReader(value));
				while ((line = stdin.readLine()) != null) {
					fromHexaDebug(line);
				}
			} else {
				fromHexaDebug(value);
			}
		}
	}

}
