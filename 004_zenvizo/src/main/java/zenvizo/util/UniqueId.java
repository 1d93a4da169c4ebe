/*
 * Builds byte identifiers from a shared 16-bit counter and the current time in milliseconds. The
 * long form adds an 8-byte per-JVM part computed once when the class loads. createId and
 * createShortId draw from the same counter under lock. toHexString turns an id into text, and
 * getIdTime and getIdCounter read its fields back from that text.
 */
package zenvizo.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

@ClassVersion(date = "19/11/2013", reason = "the first byte of the counter the mask was 0xF instead of 0xFF so the counter looped from 0 to 15 so for fast cpu this resulted in duplicate uniqueIds")
public class UniqueId {

	/**
	 * Guarded by lock and shared by both id forms; it wraps to 0 on reaching Short.MAX_VALUE, so
	 * values run from 0 to 32766.
	 */
	static short count;
	static Object lock = new Object();
	static byte[] commonId = createCommonId();


	public static byte[] createId() {
		byte[] uid = new byte[18];
		short myCount = 0;
		synchronized (lock) {
			if (count == Short.MAX_VALUE)
				count = 0;
			myCount = count++;
		}

		// Layout, all little-endian: bytes 0-1 hold the counter, 2-9 the time and 10-17 commonId.
		int offset = 0;
		uid[offset++] = (byte) (myCount & 0x00FF);
		uid[offset++] = (byte) (myCount >>> 8);
		long time = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
			uid[offset++] = (byte) (time >>> (i * 8));
		System.arraycopy(commonId, 0, uid, offset, commonId.length);
		return uid;
	}

	/**
	 * Same layout as createId but cut to 10 bytes, without the per-JVM part.
	 */
	public static byte[] createShortId() {
		byte[] uid = new byte[10];
		short myCount = 0;
		synchronized (lock) {
			if (count == Short.MAX_VALUE)
				count = 0;
			myCount = count++;
		}

		int offset = 0;
		uid[offset++] = (byte) (myCount & 0x00FF);
		uid[offset++] = (byte) (myCount >>> 8);
		long time = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
			uid[offset++] = (byte) (time >>> (i * 8));
		return uid;
	}

	private static byte[] createCommonId() {
		byte[] uid = new byte[8];

		InetAddress addr = null;
		try {
			addr = (InetAddress) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return InetAddress.getLocalHost();
					}
				});
		}
		catch (Exception e) {
		}

		// The first four bytes of the local address are used; if the lookup failed, addr is null
		// and these bytes stay zero.
		if (addr != null)
			System.arraycopy(addr.getAddress(), 0, uid, 0, 4);
		// Bytes 4-7 take, big-endian, the first ':'-separated token of a new java.rmi.server.UID
		// string, read as hexadecimal.
		int offset = 4;
		StringTokenizer st = new StringTokenizer( (new UID()).toString(), ":");
		int unique = Integer.parseInt(st.nextToken(), 16);
		uid[offset++] = (byte) (unique >>> 24);
		uid[offset++] = (byte) (unique >>> 16);
		uid[offset++] = (byte) (unique >>> 8);
		uid[offset++] = (byte) (unique & 0x00FF);
		return uid;
	}


	/**
	 * Writes two lowercase hex digits per byte, so an 18-byte id gives 36 characters.
	 */
	public static String toHexString(byte[] uid) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < uid.length; i++) {
			String hex = Integer.toHexString(uid[i] & 0x00FF);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}


	public static long getIdTime(String id) {
		byte[] uid = HexaBytes.fromHexa(id);
		byte[] time = new byte[8];
		for (int i=2, j=0; i < 10; i++, j++)
			time[7 - j] = uid[i];
		return ByteBuffer.wrap(time).getLong();
	}


	public static short getIdCounter(String id) {
		byte[] uid = HexaBytes.fromHexa(id);
		short count = 0;
		// Example: counter 300 is stored as bytes 2c 01, and 0x01*256 + 0x2c gives 300 back.
		count = (short) (uid[1] & 0x0FF);
		count *= 256;
		count += (short) (uid[0] & 0x0FF);
		return count;
	}


	public static void main(String[] args) {
		String uid = null;
		// Without an argument, a fresh id is decoded, which shows the current time and counter.
		if (args == null || args.length <= 0) uid = toHexString(createId());
		else uid = args[0];
		
		long t = getIdTime(uid);
		short count = getIdCounter(uid);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		System.out.println("uid = " + uid + " - time = " + t + " (" + sdf.format(new Date(t)) + ") counter " + count);
	}


}
