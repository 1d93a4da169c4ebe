/*
 * Relays bytes one way, from localSocket to remoteSocket, on a thread of its own, and can append
 * each chunk read to a trace stream wrapped in marker text. Two instances are paired through
 * couple(). Each loop stops when its companion is cleared or its input ends. It then closes both
 * sockets and decouples its companion, so the peer loop also ends.
 */
package zenvizo.tools;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

class Redirector implements Runnable {

	/**
	 * While this is non-null the read loop keeps going; couple() sets it and decouple() clears it.
	 */
	private Redirector companion = null;
	private Socket localSocket;
	private Socket remoteSocket;
	private InputStream from;
	private OutputStream to;
	private OutputStream answer;
	private byte[] buffer = new byte[4096];
	/**
	 * A value of 1 selects the RrR markers; any other value selects SsS.
	 */
	private int type;
	private FileOutputStream dbg;
	private int counter;
	private boolean autoReply;
	SimpleDateFormat formatter = new SimpleDateFormat("kk:mm:ss:SSS");

	public Redirector(Socket ls, Socket rs, int type, FileOutputStream dbg, int cpt, boolean ar) {
		try {
			localSocket = ls;
			remoteSocket = rs;
			this.type = type;
			this.dbg = dbg;
			counter = cpt;
			autoReply = ar;
			from = localSocket.getInputStream();
			answer = localSocket.getOutputStream();
			to = remoteSocket.getOutputStream();
		} catch (Exception e) {
			System.err.println("Redirector: cannot get streams");
		}
	}

	/**
	 * This is the only place the thread starts; run() with a null companion exits at once.
	 */
	public void couple(Redirector s) {
		companion = s;
		Thread T = new Thread(this);
		T.start();
	}

	public void decouple() {
		companion = null;
	}

	public void run() {
		int nbyte;
		byte[] header;
		byte[] footer;
		if (type == 1) {
			header = "RrR#".getBytes();
			footer = "#RrR".getBytes();
		} else {
			header = "SsS#".getBytes();
			footer = "#SsS".getBytes();
		}
		try {
			// The companion is checked only between reads, so a decouple() takes effect after a
			// blocked read returns.
			while ((companion != null) && ((nbyte = from.read(buffer)) >= 0)) {
				if (dbg != null) {
					String d = formatter.format(new Date());
					if (type == 1) {
						if (!TcpSpy.uniqueTrace) {
							// For example, the header becomes "RrR_14:03:07:123#"; with
							// uniqueTrace set, the counter is appended, as in
							// "RrR_14:03:07:123_5#".
							header = ("RrR_" + d + "#").getBytes();
						} else {
							header = ("RrR_" + d + "_" + counter + "#").getBytes();
						}
					} else {
						if (!TcpSpy.uniqueTrace) {
							header = ("SsS_" + d + "#").getBytes();
						} else {
							header = ("SsS_" + d + "_" + counter + "#").getBytes();
						}
					}
					writeTrace(buffer, nbyte, header, footer);
				}
				boolean byPass = false;
				if (autoReply) {
					// Only a read of exactly these three bytes matches. If they are split across
					// reads or merged with other data, they are forwarded unchanged.
					if (nbyte == 3) {
						if (((buffer[0] & 0xFF) == 0xFF) && ((buffer[1] & 0xFF) == 0xFD)
								&& ((buffer[2] & 0xFF) == 0x06)) {
							int i = 0;
							buffer[i++] = (byte) 0xFF;
							buffer[i++] = (byte) 0xFC;
							buffer[i++] = 0x06;
							answer.write(buffer, 0, i);
							byPass = true;
						}
					}
				}
				if (!byPass) {
					to.write(buffer, 0, nbyte);
				}
			}
		} catch (Exception e) {
			System.err.println("Redirector: connection lost");
		}
		try {
			from.close();
			to.close();
			localSocket.close();
			remoteSocket.close();
			if (companion != null) {
				companion.decouple();
			}
			if (!TcpSpy.uniqueTrace) {
				dbg.close();
			}
		} catch (Exception e) {
			System.err.println("Redirector: error closing streams and sockets");
			e.printStackTrace();
		}
	}

	private void writeTrace(byte[] buffer, int nbyte, byte[] header, byte[] footer) throws Exception {
		// The shared lock keeps the header, data and footer of concurrent redirectors together in
		// the trace.
		synchronized (TcpSpy.traceMutex) {
			dbg.write(header);
			dbg.write(buffer, 0, nbyte);
			dbg.write(footer);
			dbg.flush();
		}
	}
}
