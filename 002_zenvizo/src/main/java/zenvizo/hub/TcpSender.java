/*
 * Sends each file as one framed message over a TCP socket and waits for a framed reply. configure
 * turns the hex header and footer settings into byte buffers and creates the acknowledgement
 * directory. connect opens the socket, put reuses it for every file, and disconnect closes it. put
 * frames the file as header, data and footer and writes it in one call. It then reads the reply
 * and can save it as ACK_<name> and log it. With ignoreErrorOnRead set, read errors and a missing
 * reply do not fail the send.
 */
package zenvizo.hub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.HexaString;
import zenvizo.util.StringUtility;

/**
 * this class allow a file to be sent through TCP
 */
@ClassVersion(
		date={"04/09/2019", "13/09/2019"},
		reason={"ignoreErrorOnRead", "bug fixed on header / footer"})
public class TcpSender extends AbstractSender {
	
	String host;
	int port;
	// Given in seconds; connect multiplies it by 1000 for both the connect timeout and the default
	// read timeout.
	int timeout = 10;	
	// Given in milliseconds and passed straight to setSoTimeout. It is used only when
	// ignoreErrorOnRead is set and the value is positive.
	int readTimeout;
	String footer;
	String header;
	String outputdir;
	boolean logAck;
	boolean ignoreErrorOnRead;
	
	Socket socket;
	File outputDirectory;
	// Left null when the matching setting is empty; put then sends no header and uses the default
	// footer.
	private byte[] headerBuff = null;
	private byte[] footBuff = null;
			
	public TcpSender() {
		super();		
	}
	
	public static void main(String args[]) throws Exception {
		TcpSender test = new TcpSender();
		test.setPropFile(args[0]);
		test.run();
	}
	
	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, this, false);
	}
	
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
		}
		
		// The directory path may contain system property references, which are expanded before
		// use; the directory is created if missing.
		if (!StringUtility.isEmpty(outputdir)) {
			outputDirectory = new File(StringUtility.parseSystemProperty(outputdir));
			if (!outputDirectory.exists()) outputDirectory.mkdirs();
		}
		
		if (!StringUtility.isEmpty(header)) {
			// Header and footer are configured as hex text and decoded through HexaString.fromHexa
			// before being turned into bytes.
			headerBuff = HexaString.fromHexa(header).getBytes();
		}
		
		if (!StringUtility.isEmpty(footer)) {
			footBuff = HexaString.fromHexa(footer).getBytes();
		}		
	}
	
	public void put(File file) throws IOException {
				
		OutputStream outputStream = socket.getOutputStream();
		FileInputStream fileInputStream = new FileInputStream(file);
		int length = (int)file.length();
				
		int headerLength = headerBuff == null ? 0 : headerBuff.length;
		int footerLength = footBuff == null ? 0 : footBuff.length;
		// A null footer reserves two bytes for the default terminator. For example, a 100-byte
		// file with a 3-byte header and no footer gives a 105-byte buffer, with data at 3..102 and
		// the terminator at 103 and 104.
		if ((footerLength == 0) && (footBuff == null)) footerLength = 2;
		byte[] buff = new byte[length + headerLength + footerLength];
		int writePos = headerLength;
		
		if (headerBuff != null) {
			System.arraycopy(headerBuff, 0, buff, 0, headerLength);			
		}		
		
		// Reads fill the buffer from just after the header, each sized by available(), until
		// length bytes are in or the end of the stream is reached.
		int available = fileInputStream.available();
		int readCount = 0;
		int totalRead = 0;
		while ((totalRead < length) && (readCount != -1)) {
			readCount = fileInputStream.read(buff, writePos, available);
			totalRead += readCount;
			writePos += readCount;
			available = fileInputStream.available();			
		}		
		fileInputStream.close();
		
		if (footBuff != null) {
			if (footerLength > 0) {
				System.arraycopy(footBuff, 0, buff, length + headerLength, footerLength);				
			}
		} else {
			// default footer: FS + CR after the data
			buff[length + headerLength] = (byte)28;
			buff[length + headerLength + 1] = (byte)13;
		}
		
		printDebug("writing " + buff.length + " bytes...");
		outputStream.write(buff);
		outputStream.flush();
		printDebug("write OK");
		
		// Once applied, this timeout stays on the socket for later puts over the same connection.
		if ((ignoreErrorOnRead) && (readTimeout > 0)) {
			socket.setSoTimeout(readTimeout);
		}
		
		try {
			InputStream inputStream = socket.getInputStream();
			buff = new byte[4096];
			// Reads until the reply ends with the footer (FS + CR by default) or the peer closes.
			String end = footBuff != null ? new String(footBuff) : "\u001c\r";
			int read = 0;
			// Each pass appends into the free part of the 4096-byte buffer. The loop also stops
			// when read returns -1 or the buffer is full, so a longer reply is cut at that point.
			for (int n = 0; n != -1 && (read == 0 || !new String(buff, 0, read).endsWith(end)) && read < buff.length; read += n > 0 ? n : 0)
				n = inputStream.read(buff, read, buff.length - read);
			printDebug(read + " bytes read");
			// An empty reply is an error. It is thrown inside the try, so ignoreErrorOnRead can
			// swallow it as well.
			if (read > 0) {
				String ack = new String(buff, 0, read);
				if (outputDirectory != null) {
					// One acknowledgement file is written per sent file; it is overwritten if the
					// same name is sent again.
					File out = new File(outputDirectory, "ACK_" + file.getName());
					FileWriter fw = new FileWriter(out);
					fw.write(ack);
					fw.flush();
					fw.close();
				}
				if (logAck) {
					printDebug("ACK read : [" + ack + "]");
				}
			} else throw new IOException("no acknowledgement from " + getDestination());
		} catch (IOException e) {
			// Read timeouts also end up here, since SocketTimeoutException is an IOException.
			if (!ignoreErrorOnRead) throw e;
		}
	}
	
	public boolean putLink(File link, File root) throws IOException {
		put(link);
		return true;
	}
	
	public void connect() throws IOException {
		// The host is resolved first so that the debug log shows the address actually dialled.
		InetAddress addr = InetAddress.getByName(host);
		printDebug("got addr " + addr.getHostAddress());
		InetSocketAddress iaddr = new InetSocketAddress(addr, port);
		socket = new Socket();
		printDebug("trying to connect...");
		// For example, a timeout of 10 gives 10000 ms for the connect and the same default for
		// later reads.
		socket.connect(iaddr, timeout * 1000);
		printDebug("connect OK");
		socket.setSoTimeout(timeout * 1000);		
	}
	
	public void disconnect() {
		try { if (socket != null) socket.close(); } catch (Exception ee) {}		
	}
	
	public String getDestination() {		
		return "tcp://" + host + ":" + port;
	}
	
	public String getFullDestination() {
		return "tcp://" + host + ":" + port;
	}
	
	public String getSenderName() {
		return "TcpSender";
	}
	
	public String checkConnection() {		
		return "?";
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getOutputdir() {
		return outputdir;
	}
	
	public void setOutputdir(String outputdir) {
		this.outputdir = outputdir;
	}
	
	public boolean isLogAck() {
		return logAck;
	}
	
	public void setLogAck(boolean logAck) {
		this.logAck = logAck;
	}
	
	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
	
	public boolean isIgnoreErrorOnRead() {
		return ignoreErrorOnRead;
	}
	
	public void setIgnoreErrorOnRead(boolean ignoreErrorOnRead) {
		this.ignoreErrorOnRead = ignoreErrorOnRead;
	}
}
