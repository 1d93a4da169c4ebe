/*
 * Turns a captured network trace made of hex-dump lines into a readable file named after the input
 * with ".http" added. main runs process twice on the same reader. The first pass goes from the
 * first line containing "--uuid:" up to an HTTP status line. Unless the input ended or the status
 * was 404, a second pass goes from that status line to one of the listed end markers. process
 * decodes the hex columns of each dump line into raw bytes.
 */
package zenvizo.port.dmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class NetDebugProcess {

	public static void main(String args[]) throws Exception {
		File fin = new File(args[0]);
		File fout = new File(args[0] + ".http");
		InputStreamReader isr = new InputStreamReader(new FileInputStream(fin));
		LineNumberReader in = new LineNumberReader(isr);
		FileOutputStream out = new FileOutputStream(fout);
		String[] end1 = { "HTTP/1.1 200 OK", "HTTP/1.1 404", "HTTP/1.1 500", "HTTP/1.1 403" };
		// Returns the status line that stopped the pass, or null when the file ended first.
		String line = process(in, out, "--uuid:", end1, null);
		System.err.println("Last line " + line);
		if (line == null || line.indexOf("HTTP/1.1 404") != -1)
		{
			out.flush();
			out.close();
			in.close();
			return;
		}
		String[] end2 = { "called close()", "RegistryResponseType", "ReplaceRegistryResponseType", "AdhocQueryResponse return", "updAuthorization retour",
				"Exception in thread", "DMP existant", "createPatientAccess status", "updatePatientOTP status", "Erreur d'alimentation",
				"closeDMP response" };
		// Passing the status line makes process write a separator and the tail of that line first,
		// and then decode at once without searching for a start marker.
		process(in, out, "HTTP/1.1 ", end2, line);
		out.flush();
		out.close();
		in.close();
	}

	/**
	 * Copies decoded bytes from the first line containing start up to, but not including, the
	 * first line containing any end marker. It returns that marker line, or null at end of input.
	 * lastChar is local, so the newline logic starts afresh in each call.
	 */
	private static String process(LineNumberReader in, OutputStream out, String start, String[] end, String line) throws Exception {
		boolean doit = false;
		if (line != null) {
			out.write("\n===========================================".getBytes());
			out.write("====================================\n\n".getBytes());
			// Keeps only the text from column 57 onward of the status line.
			line = line.substring(57);
			out.write(line.getBytes());
			doit = true;
		}
		int lastChar = 0;
		while ((line = in.readLine()) != null) {
			if (!doit && line.indexOf(start) != -1) {
				doit = true;
			}
			if (doit) {
				boolean quit = false;
				for (int i = 0; i < end.length; i++) {
					if (line.indexOf(end[i]) != -1) {
						quit = true;
						break;
					}
				}
				// The loop breaks with line still holding the marker line, and that is why it is
				// returned.
				if (quit) {
					break;
				}
				// Hex dump line: decode the bytes between columns 6 and 56
				if (line.length() > 57 && line.charAt(4) == ':') {
					line = line.substring(6, 56);
					StringTokenizer st = new StringTokenizer(line);
					while (st.hasMoreTokens()) {
						// Each token is one hex byte. For example, "3e 3c" writes '>', then a
						// newline, then '<', which splits adjacent XML tags onto separate lines.
						int c = Integer.parseInt(st.nextToken(), 16);
						// Carriage returns are dropped, so only the line feeds remain.
						if (c == 0x0D) {
							continue;
						}
						if (c == '<' && lastChar == '>') {
							out.write(0x0A);
						}
						lastChar = c;
						out.write((byte) c & 0xff);
					}
				}
			}
		}
		return line;
	}
}
