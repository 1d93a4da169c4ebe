package zenvizo.tools;

import java.io.File;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;

/**
 * Converts documents through an OpenOffice/LibreOffice service listening on host:port
 * (soffice --accept="socket,host=localhost,port=8100;urp;"), the formats given by the file
 * extensions. The connection is opened on the first conversion and kept until disconnect().
 */
public class JodConverter {

	private String host = "localhost";
	private int port = 8100;
	private boolean debug;
	private OpenOfficeConnection connection;

	public void convert(File inputFile, File outputFile) throws Exception {
		if (connection == null || !connection.isConnected()) {
			connection = new SocketOpenOfficeConnection(host, port);
			if (debug) System.err.println("JodConverter: connecting to " + host + ":" + port);
			connection.connect();
		}
		DocumentConverter converter = new OpenOfficeDocumentConverter(connection);
		converter.convert(inputFile, outputFile);
		if (debug) System.err.println("JodConverter: " + inputFile + " converted in " + outputFile);
	}

	public void disconnect() {
		if (connection != null) connection.disconnect();
		connection = null;
	}

	public void setHost(String host) { this.host = host; }
	public void setPort(int port) { this.port = port; }
	public void setDebug(boolean debug) { this.debug = debug; }
}
