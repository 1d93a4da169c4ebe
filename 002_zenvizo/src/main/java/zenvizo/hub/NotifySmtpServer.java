/*
 * Tells a line-based command service on the local machine to process a finished file, by walking a
 * fixed prompt-and-reply dialogue over a socket. messageProcessed drives the exchange through read
 * and write, which echo each line to standard error when debug is set. The user and password set
 * on the bean are sent as the login.
 */
package zenvizo.hub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import zenvizo.jms.filter.MessageProcessed;

/**
 * notify the local smtp server that a file has been processed
 */
public class NotifySmtpServer implements MessageProcessed {
	
	int port;	
	String user;
	String password;
	boolean debug;
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void messageProcessed(File file) {
		
		Socket socket = null;
		try {
			
			// Only the loopback address is dialled, so port is the sole address setting, and it is
			// 0 until set.
			socket = new Socket("127.0.0.1", port);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String s;
			// Each expected prompt is matched by prefix; if any line differs, the remaining steps
			// are skipped and the socket is just closed, with nothing reported.
			s = read(in);
			if (s.startsWith("220")) {
				
				s = read(in);
				if (s.startsWith("login:")) {
					
					write(out, user);
					out.flush();
					s = read(in);
					if (s.startsWith("password:")) {
						
						// The password goes out as is, but the debug trace shows asterisks in its
						// place.
						write(out, password, "********");
						out.flush();						
						s = read(in);
						if (s.startsWith("Command ?")) {
							
							write(out, "process " + file.getAbsolutePath());
							out.flush();
							// Two reply lines are consumed after the process command before quit
							// is sent; their content is not checked.
							s = read(in);
							s = read(in);								
							write(out, "quit");
							out.flush();
							s = read(in);
							
							in.close();
							out.close();
						}
					}
				}
			}
			
		} catch (Exception e) {			
			// Errors are printed and not rethrown, so the caller gets no signal that the
			// notification failed. This includes the exception caused by a null line when the peer
			// closes early.
			e.printStackTrace();
		
		} finally {
			try {
				if (socket != null) socket.close();
			} catch (Exception ee) {}
		}
	}
	
	private String read(BufferedReader in) throws IOException {
		String s = in.readLine();
		if (debug) System.err.println("<-- " + s);
		return s;		
	}
	
	private void write(PrintWriter out, String s) throws IOException {
		write(out, s, s);
	}
	
	// "logged" is what the debug trace shows instead of the sent line
	private void write(PrintWriter out, String s, String logged) throws IOException {
		if (debug) System.err.println("--> " + logged);
		out.println(s);
		out.flush();		
	}
}
