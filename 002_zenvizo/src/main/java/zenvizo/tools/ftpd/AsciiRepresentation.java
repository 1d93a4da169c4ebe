package zenvizo.tools.ftpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Classe de gestion des fichiers ascii<br/>
 * 
 * Sends or retreives data in ASCII mode : replace "\r\n" by "\n" for inputs and
 * "\n" by "\r\n" for outputs
 */
public class AsciiRepresentation extends Representation {

	/**
	 * Instanciation de l'objet: Initialisation du type de représentation, ici Ascii.
	 */
	AsciiRepresentation() {
		super("ascii", 'A');
	}

	@Override
	public InputStream getInputStream(Socket socket) throws IOException {
		return new AsciiInputStream(socket.getInputStream());
	}

	@Override
	public OutputStream getOutputStream(Socket socket) throws IOException {
		return new AsciiOutputStream(socket.getOutputStream());
	}

	@Override
	public long sizeOf(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			long count = 0;
			int c;

			while ((c = in.read()) != -1) {
				switch (c) {
				// Carriage returns are not counted and each newline counts twice, matching the
				// CRLF form sent in ASCII mode: "a\r\nb\n" gives 6.
				case '\r':
					break;
				case '\n':
					// Falls through on purpose into default, adding the second byte for the CR
					// that output will insert.
					count++;
				default:
					count++;
				}
			}
			return count;
		} finally {
			in.close();
		}
	}
}
