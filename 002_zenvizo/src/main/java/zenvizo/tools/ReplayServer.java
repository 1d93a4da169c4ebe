package zenvizo.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Server which send data from recorded TCPSPY file.
 *
 */
public class ReplayServer extends Thread {

	ServerSocket          serverSocket;
	private int           port;
	private String        file;
	private boolean       debug;
	private int           pause;
	private String        fileData;
	private int           totalLength;
	boolean               serve = true;

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public boolean isDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getPause() {
		return this.pause;
	}

	public void setPause(int interval) {
		this.pause = interval;
	}

	public String getMessage() {
		return "ReplayServer started on port " + port + " using file " + file;
	}

	public void setConfigProperty(ConfigProperty cf) {
		System.err.println("==> ReplayServer property ignored: name=" + cf.getConfigPropertyName() + " type=" + cf.getConfigPropertyType() + " value=" + cf.getConfigPropertyValue());
	}

	/**
	 * Closing the server socket makes the blocked accept throw, which ends run.
	 */
	public void stopServer() {
		serve = false;
		try {
			serverSocket.close();
		} catch (Exception e) {}
	}

	/**
	 * Main thread of the mock server.
	 * Socket is opened. For each incoming connection, client request is simulated by
	 * reading recorded TCPSPY file.
	 */
	@Override
	public void run() {
		System.err.println("/!\\ "+getMessage()+" /!\\");
		try {
			serverSocket = new ServerSocket(port);
			// The whole recording is loaded once and shared by every Replay thread.
			fileData = FileContent.getContentAsString(StringUtility.parseSystemProperty(file));
			totalLength = fileData.length();
			System.err.println("ReplayServer waiting connection on port "+serverSocket.getLocalPort()+" - read data from file "+file + " (" +totalLength + " bytes)");
			// Each accepted client gets its own Replay, which plays the recording from the start.
			while (serve) {
				Socket socket = null;
				socket = serverSocket.accept();
				System.err.println("server accepts new connection...");
				Replay replay = new Replay(socket);
				replay.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread to simulate incoming connection.
	 * For each incoming connection, recorded TCPSPY file is read and replayed to the client application.
	 * This provides replication of the client calling behaviour for debugging purpose.
	 *
	 */
	private class Replay extends Thread {

		Socket             socket;

		Replay(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream  in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				byte[] buff = new byte[32768];
				int offset = 0;
				int wframe = 0;
				int rframe = 0;
				// This walks the recording frame by frame. An "SsS_" frame waits for one read from
				// the client; what the client sends is not compared with the recording. An "RrR_"
				// frame sends its recorded payload to the client.
				while (offset < totalLength) {
					if (fileData.startsWith("SsS_", offset)) {
						// data received from TCPSPY
						int len = in.read(buff);
						wframe++;
						// Moves the offset past the 4-character footer.
						int pos = fileData.indexOf("#SsS", offset);
						offset = pos + 4;
						if (debug) System.err.println(len+" bytes read from client (frame "+wframe+") - offset="+offset);
					} else if (fileData.startsWith("RrR_", offset)) {
						// data sent by TCPSPY
						int sharp = fileData.indexOf('#', offset);
						int pos = fileData.indexOf("#RrR", offset);
						String data = fileData.substring(sharp + 1, pos);
						rframe++;
						out.write(data.getBytes());
						out.flush();
						offset = pos + 4;
						if (debug) System.err.println(data.length()+" bytes wrote to client (frame "+rframe+") - offset="+offset);
					}
					// The pause is applied after every frame, whichever direction it was.
					if (pause>0) {
						try {
							Thread.currentThread().sleep(pause);
						} catch (Exception e) {}
					}
				}
				out.flush();
				// wait 1s before closing the socket
				try {
					Thread.currentThread().sleep(1000);
				} catch (Exception e) {}
			} catch (Exception e) {
				if (debug) e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (Exception e) {}
			}
		}

	}

	/**
	 * Start server for client simulation.
	 * Options:
	 * 	-p port
	 * 	-f TCPSPY file
	 * 	-t pause between 2 frames in milliseconnds (to ease debugging of very short messages)
	 * 	-d debug console output
	 * @param args arguments of the server
	 */
	public static void main(String[] args) {
		ReplayServer srv = new ReplayServer();
		// An option that needs a value is ignored when it is the last argument. Unknown options
		// are ignored too.
		for (int i=0;i<args.length;i++) {
			if ("-p".equals(args[i]) && (i<args.length-1)) {
				srv.setPort(Integer.parseInt(args[++i]));
			} else if ("-f".equals(args[i]) && (i<args.length-1)) {
				srv.setFile(args[++i]);
			} else if ("-t".equals(args[i]) && (i<args.length-1)) {
				srv.setPause(Integer.parseInt(args[++i]));
			} else if ("-d".equals(args[i])) {
				srv.setDebug(true);
			}
		}
		// The server runs on the calling thread; no new thread is started.
		srv.run();
	}
}
