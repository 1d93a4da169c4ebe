/*
 * Converts between EBCDIC byte buffers and Java strings one unit at a time through a CharacterSet
 * chosen by name in the constructor; an unknown name throws IllegalArgumentException. main decodes
 * a file with the named map and prints it.
 */
package zenvizo.convert;

import java.io.UnsupportedEncodingException;

import zenvizo.connector.convert.CharacterSet;
import zenvizo.connector.convert.EbcdicAscii;
import zenvizo.connector.convert.EbcdicIsoFR;
import zenvizo.connector.convert.EbcdicIsoGB;
import zenvizo.connector.convert.EbcdicIsoUS;
import zenvizo.util.FileContent;

/**
 *  Convert a buffer (byte[]) containing EBCDIC to ASCII and vice versa.
 */
public class Ebcdic {
	
	CharacterSet charSet;

	public Ebcdic(String map) {
		if (map.equals("EbcdicAscii")) {
			charSet = new EbcdicAscii();
		}
		else if (map.equals("EbcdicIsoFR")) {
			charSet = new EbcdicIsoFR();
		}
		else if (map.equals("EbcdicIsoUS")) {
			charSet = new EbcdicIsoUS();
		}
		else if (map.equals("EbcdicIsoGB")) {
			charSet = new EbcdicIsoGB();
		}
		else {
			throw new IllegalArgumentException(map+ ": not supported");
		}
	}
	

	/**
	 * Each input byte gives exactly one char, so the string is as long as the buffer.
	 */
	public  String Ebcdic2Ascii(byte[] ebcdic) throws UnsupportedEncodingException {

		char[] buff;
		buff = new char[ebcdic.length];
		for (int i=0; i<buff.length; i++) {
			buff[i] = charSet.fromExternal(ebcdic[i]);			
		}
		return new String(buff);
	}
	
	
	public  byte[] Ascii2Ebcdic(String ascii)  throws UnsupportedEncodingException {
		// getBytes uses the platform default charset, so a character that encodes to several bytes
		// gives several EBCDIC bytes.
		byte[] e = ascii.getBytes();
		byte[] buff = new byte[e.length];		
		for (int i=0; i<buff.length; i++) {
			buff[i] = charSet.toExternal(e[i]);			
		}
		return buff;
	} 

	/**
	 * args[0] names the map, args[1] is the path of the file to decode.
	 */
	public static void main(String[] args) throws Exception {
		Ebcdic e = new Ebcdic(args[0]);
		byte[] buff = FileContent.getContent(args[1]);
		System.out.println(e.Ebcdic2Ascii(buff));
	}
}
