package zenvizo.port.dmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** NetDebugProcess: the HTTP exchange of a DMP call taken back out of a javax.net.debug hex dump. */
public class NetDebugProcessTest {
	// A JSSE-style dump: "0000: " 8 bytes, 3 spaces, 8 bytes, then the ASCII column.
	static String dump(String text) {
		StringBuilder sb = new StringBuilder();
		byte[] b = text.getBytes();
		for (int off = 0; off < b.length; off += 16) {
			StringBuilder hex = new StringBuilder(), asc = new StringBuilder();
			for (int i = off; i < off + 16 && i < b.length; i++) {
				hex.append(String.format("%02X", b[i])).append(i - off == 7 ? "   " : " ");
				asc.append(b[i] >= 32 && b[i] < 127 ? (char) b[i] : '.');
			}
			sb.append(String.format("%04X: %-51s%s%n", off, hex, asc));
		}
		return sb.toString();
	}

	@Test
	public void requestAndResponseFromTheDump() throws Exception {
		String log = "--uuid:1234\n" + dump("POST /dmp HTTP/1.1\r\nContent-Type: text/xml\r\n\r\n<doc/>")
				+ "main, READ\n" + dump("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n<ok/>  and the rest") + "main, called close()\n";
		File in = PortRun.write("ssl.log", log);
		PortRun.run("zenvizo.port.dmp.NetDebugProcess", in.getPath());
		String http = PortRun.read(new File(in.getPath() + ".http"));
		assertTrue(http, http.contains("POST /dmp HTTP/1.1\nContent-Type: text/xml"));
		assertTrue(http, http.contains("HTTP/1.1 200 OK"));
		assertTrue(http, http.contains("text/xml\n\n<doc/>")); // a last dump line of 4 bytes
		// a 404 answer ends the extraction after the request
		File nf = PortRun.write("nf.log", log.replace("HTTP/1.1 200 OK", "HTTP/1.1 404 NF"));
		PortRun.run("zenvizo.port.dmp.NetDebugProcess", nf.getPath());
		assertFalse(PortRun.read(new File(nf.getPath() + ".http")).contains("Content-Length"));
	}
}
