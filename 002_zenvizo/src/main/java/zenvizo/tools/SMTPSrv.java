/*
 * Runs a minimal SMTP receiver that stores incoming message bodies as files. run opens a plain or
 * TLS listening socket and serves clients one after another on the calling thread. handleCommand
 * reads one command line at a time, answers with fixed reply texts and tracks lastCommand so that
 * MAIL, RCPT and DATA arrive in order. A connection can upgrade to TLS through STARTTLS. Recipient
 * and credential checks approve everything. Each accepted body goes to its own temp file in
 * directory, and the debug and secured fields decide what log writes to stderr.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.Base64Coder;

public class SMTPSrv extends Thread {

	File directory;
	int port=25;
	/**
	 * Delay in milliseconds slept before each command is read; 0 or less disables it.
	 */
	int pause;
	boolean debug=true;
	ServerSocket server;
	boolean ssl;
	/**
	 * 27*1024*1024 = 28,311,552. The value is compared with a count of body characters, taken
	 * after dot-unstuffing and without line breaks, not encoded bytes. A value of 0 or less
	 * disables the check.
	 */
	int maxSize=27*1024*1024; // max. message size in bytes
	/**
	 * Holds the host name from InetAddress.getLocalHost, not a numeric address, and is sent in the
	 * HELO and EHLO replies.
	 */
	String myIpAddress;
	
	/**
	 * Set to true on the SSL listener or after any STARTTLS and never cleared, so every later log
	 * line from this instance carries the secured suffix.
	 */
	boolean secured; // for debugging purpose

	/**
	 * An option that takes a value is ignored when it is the last argument, unknown words are
	 * skipped, and a non-numeric value throws NumberFormatException. run is called directly, so
	 * the server occupies the main thread.
	 */
	public static void main(String args[]) {
		SMTPSrv smtp = new SMTPSrv();
		for (int i=0; i<args.length; i++) {
			if ("-p".equals(args[i]) && i<args.length-1) {
				smtp.setPort(Integer.parseInt(args[++i]));
			}
			else if ("-t".equals(args[i]) && i<args.length-1) {
				smtp.setPause(Integer.parseInt(args[++i]));				
			}
			else if ("-f".equals(args[i]) && i<args.length-1) {
				smtp.setDirectory(new File(args[++i]));				
			}
			else if ("-q".equals(args[i])) {
				smtp.setDebug(false);
			}
			else if ("-ssl".equals(args[i])) {
				smtp.setSsl(true);
			}
			else if ("-size".equals(args[i]) && i<args.length-1) {
				smtp.setMaxSize(Integer.parseInt(args[++i]));
			}
		}
		smtp.run();
	}

	public SMTPSrv() {
		// default directory
		directory = new File("SMTP");
	}

	public void setPort(int port) {this.port=port;}
	public int getPort() {return this.port;}
	public void setPause(int pause) {this.pause=pause;}
	public int getPause() {return this.pause;}
	public void setDebug(boolean debug) {this.debug=debug;}
	public boolean getDebug() {return this.debug;}
	public void setSsl(boolean ssl) {this.ssl=ssl;}
	public boolean getSsl() {return this.ssl;}
	public int getMaxSize() {return maxSize;}
	public void setMaxSize(int maxSize) {this.maxSize=maxSize;}
	public void setDirectory(File directory) {this.directory=directory;}
	public File getDirectory() {return this.directory;}

	/**
	 * handleCommand runs on this same thread, so a second client waits in the accept backlog until
	 * the current session ends. A setup failure, including failure to resolve the local host name,
	 * prints an error and returns.
	 */
	public void run() {
		Socket client = null;
		SSLServerSocketFactory ssf = null;
		try {
			if (!ssl) {
				server = new ServerSocket(port);
			}
			else {
				ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault() ;
				server = ssf.createServerSocket(port);
				((SSLServerSocket) server).setEnabledCipherSuites(ssf.getDefaultCipherSuites());
				secured=true;
				if (ssf.getSupportedCipherSuites()!=null) {
					for (int i=0; i<ssf.getSupportedCipherSuites().length; i++) {
						System.err.println("supported ["+ssf.getSupportedCipherSuites()[i]+"]");
					}				
				}
				else {
					System.err.println("no CipherSuites supported");
				}
			}
			myIpAddress = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e) {
			System.err.println("SMTP: error: cannot create server socket ("+e.getMessage()+")");
			return;
		}
		log("listening on port "+port);
		while(true) {
			try {
				client = server.accept();
				if (ssl) {
					SSLSocket sslsocket=(SSLSocket) client;
				}
				log("accepted connection from "+client.getInetAddress().getHostName());
				handleCommand(client);
			}
			catch(Exception e) {
				log("SMTP error: accept connection failed : "+e.toString());
				if (ssl) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * false if you dont like an address
	 */
	private boolean acceptAddress(String address) {
		// Returns true for every recipient, so the 550 reply is never sent.
		log("accept address ["+address+"]");
		return true;
	}
	
	/**
	 * false if you dont like an user
	 */
	private boolean authUser(String user, String pass) {
		// Accepts any credentials, so AUTH LOGIN always answers 235.
		return true;
	}
	
	/**
	 * protocol entry point
	 */
	private void handleCommand(Socket socket) {
		PrintWriter out = null;
		BufferedReader in = null;
		// Ordering rules: MAIL needs NONE, HELO, EHLO or RSET before it, RCPT needs MAIL or RCPT,
		// and DATA needs RCPT. Any other order gets a 503 reply.
		int lastCommand=NONE;
		String inputString;
		String command;
		String fromAddress=null;
		String toAddress=null;
		boolean tlsStarted=false;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			write(out, MESSAGE_WELCOME);
	
			while (true) {
				if (pause>0) {
						Thread.currentThread().sleep(pause);
				}
				// If the client closes the connection, readLine returns null and trim throws
				// NullPointerException. The RuntimeException catch below treats that like QUIT.
				inputString=read(in);
				command=parseCommand(inputString);
				parseArgument(inputString);
				if (command.equals(COMMAND_HELO)) {
					write(out, "250 " + myIpAddress);
					lastCommand=HELO;
				}
				else if (command.equals(COMMAND_EHLO)) {
					// Multi-line reply: every line except the last uses "250-" to tell the client
					// that more lines follow.
					write(out, "250-"+myIpAddress);
					write(out, "250-SIZE "+maxSize); // max. size in bytes
					if (!tlsStarted) {
						write(out, "250-STARTTLS");
					}
					else {
						write(out, "250-AUTH LOGIN PLAIN");
					}
					write(out, "250 ENHANCEDSTATUSCODES");
					lastCommand=EHLO;
				}
				else if (command.equals(COMMAND_STARTTLS)) {
					write(out, "220 2.0.0 Ready to start TLS");
					// switch to secure 
					SSLSocket securedSocket;
					Socket old=socket;
		            SSLSocketFactory sfact = (SSLSocketFactory) SSLSocketFactory.getDefault() ;
		            // Layers TLS over the existing plain socket. autoClose=true also closes the
		            // underlying socket, and setUseClientMode(false) makes this side the TLS
		            // server.
		            securedSocket = (SSLSocket) sfact.createSocket(old, old.getInetAddress().getHostName(), old.getPort(), true);
		            securedSocket.setEnabledCipherSuites(sfact.getDefaultCipherSuites());
		            securedSocket.setUseClientMode(false);
		            // The handshake must finish first; the old reader and writer are still bound
		            // to the plaintext streams, so both are rebuilt.
		            securedSocket.startHandshake();
		            socket = securedSocket;
		            out = new PrintWriter(socket.getOutputStream(), true);
		            secured=true;
		            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		            tlsStarted=true;
					// MAIL does not accept the STARTTLS state, so the client must send EHLO, HELO
					// or RSET again after the upgrade.
					lastCommand=STARTTLS;
				}
				else if (command.equals("AUTH") && inputString.toUpperCase().startsWith(COMMAND_AUTH_LOGIN)) {
					write(out, "334 "+Base64Coder.encode("Username:"));
					String user=Base64Coder.decode(read(in));
					write(out, "334 "+Base64Coder.encode("Password:"));
					String password=Base64Coder.decode(read(in));
					if (authUser(user,password)) {
						write(out, "235 2.7.0 Accepted");
					}
					else {
						write(out, "535 5.7.1 Credentials Rejected");
					}
					lastCommand=RSET;
				}
				else if (command.equals(COMMAND_NOOP)) {
					write(out, MESSAGE_OK);
				}
				else if (command.equals(COMMAND_RSET)) {
					write(out, MESSAGE_OK);
					lastCommand=RSET;
				}
				else if (command.equals(COMMAND_MAIL_FROM) && inputString.toUpperCase().startsWith("MAIL FROM:")) {
					if (lastCommand==HELO || lastCommand==EHLO || lastCommand==NONE || lastCommand==RSET) {
						fromAddress=parseAddress(inputString.substring(10));
						write(out, MESSAGE_OK);
						lastCommand=MAIL_FROM;
					}
					else {
						write(out, MESSAGE_COMMAND_ORDER_INVALID);
					}
				}
				else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")) {
					if (lastCommand==MAIL_FROM || lastCommand==RCPT_TO) {
						// Each RCPT overwrites toAddress. The stored file gets only body lines,
						// never the sender or recipients.
						toAddress=parseAddress(inputString.substring(8));
						if (acceptAddress(toAddress)) {
							write(out, MESSAGE_OK);
						}
						else {
							write(out, MESSAGE_USER_NOT_LOCAL);
						}
						lastCommand=RCPT_TO;
					}
					else {
						write(out, MESSAGE_COMMAND_ORDER_INVALID);
					}
				}
				else if (command.equals(COMMAND_DATA)) {
					if (lastCommand==RCPT_TO) {
						write(out, MESSAGE_SEND_DATA);
						PrintWriter pw=null;
						File file=null;
						// With no directory set, the body is still read up to the dot, then
						// discarded.
						if (directory != null) {
							// create file
							if (!directory.exists()) {
								directory.mkdirs();
							}
							file = File.createTempFile("pop", ".msg", directory);
							// create output stream
							pw = new PrintWriter(new FileOutputStream(file),true);
						}
						// read data and write to file
						int bytes=0;
						String line;
						boolean old = debug;
						// Only write, used for the 552 reply, would log during the body, and that
						// is silenced here.
						debug=false;
						boolean error = false;
						while ((line=in.readLine())!=null) {
							if (".".equals(line)) {
								break;
							}
							// Undoes dot-stuffing, so "..x" becomes ".x".
							if (line.startsWith("..")) line=line.substring(1);
							// Example with maxSize 10: "hello" brings the count to 5, "world!"
							// brings it to 11, which is over 10. A single 552 is sent, later lines
							// are skipped, the file is deleted and no 250 follows.
							bytes+=line.length();
							if (maxSize>0 && bytes>maxSize) {
								if (!error) write(out,MESSAGE_MESSAGE_TOO_LARGE);
								error = true;
								// read on up to "." so the rest of the body is not taken as commands
								continue;
							}
							if (pw!=null) {
								pw.println(line);
							}
						}
						debug=old;
						// The stream ended before the dot, so the partial file is removed and the
						// RuntimeException ends the session like QUIT.
						if (line==null) {
							if (pw!=null) {
								pw.close();
								file.delete();
							}
							throw new RuntimeException("read null string");
						}
						log(bytes+" bytes received");
						if (pw!=null) {
							// close output stream
							pw.close();
							if (!error) {
								log("message saved in "+file.getAbsolutePath());
							}
							else {
								file.delete();
								log("message deleted because max size reached");								
							}
						}
						if (!error) {
							write(out, MESSAGE_OK);
						}
						// Resets to RSET so the client can start another message with MAIL FROM.
						lastCommand=RSET;
					}
					else {
						write(out, MESSAGE_COMMAND_ORDER_INVALID);						
					}
				}
				else {
					write(out, MESSAGE_INVALID_COMMAND+command);
				}
			}		
		}
		catch (RuntimeException e) {
			// quit
		}
		catch (Exception e) {
			// system error
			e.printStackTrace();
		}
		finally {
			// Best effort: out may still be null if stream setup failed, and every exception here
			// is dropped.
			try { write(out, MESSAGE_DISCONNECT); } catch (Exception ee) {}
			try { socket.close(); } catch (Exception e) {}
		}
	}

	private void write(PrintWriter out, String message) throws IOException {
		log("--> "+message);
		// SMTP needs CRLF line endings, so the terminator is written explicitly instead of using
		// println, whose separator depends on the platform.
		out.print( message + "\r\n" );
		out.flush();
	}

	private String read(BufferedReader bufferReader) throws IOException {
		String inputString=bufferReader.readLine().trim();
		log("<-- "+inputString);
		return inputString;
	}

	/**
	 * Returns the uppercased word before the first space, or the whole line, so "quit" becomes
	 * "QUIT" and makes checkQuit throw.
	 */
	private String parseCommand(String inputString) {
		String command=null;
		int index = inputString.indexOf(" ");
		if (index==-1) {
			command=inputString.toUpperCase();
			checkQuit(command);
			return command;
		}
		command=inputString.substring(0,index).toUpperCase();
		checkQuit(command);
		return command;
	}

	private String parseArgument(String inputString) {
		int index = inputString.indexOf(" ");
		if (index==-1) {
			return "";
		}
		return inputString.substring(index+1);
	}

	private void checkQuit(String command) {
		if (command.equals(COMMAND_QUIT)) {
			// handleCommand treats every RuntimeException as this exit signal, so any unexpected
			// one also ends the session without a trace.
			throw new RuntimeException("(quit)");
		}
	}

	private String parseAddress(String address) {
		// strip the enclosing < and >
		int index = address.indexOf("<");
		if (index!=-1) {
			address=address.substring(index+1);
		}
		index = address.indexOf(">");
		if (index!=-1) {
			address=address.substring(0, index);
		}
		return address;
	}

	void log(String msg){
		if (debug) {
			System.err.println(msg+(secured?" (secured)":""));
		}
	}

	/**
	 * Values for lastCommand, compared only with ==.
	 */
	public int NONE             =  0;
	public int HELO             =  1;
	public int QUIT             =  2;
	public int MAIL_FROM        =  3;
	public int RCPT_TO          =  4;
	public int DATA             =  5;
	public int DATA_FINISHED    =  6;
	public int RSET             =  7;
	public int EHLO             =  8;
	public int STARTTLS         =  9;
	public int AUTH_LOGIN       = 10;

	/**
	 * Each reply starts with the three-digit SMTP status code, and write appends the CRLF.
	 */
	private static final String MESSAGE_WELCOME = "220 Welcome to SMTP Server.";
	private static final String MESSAGE_DISCONNECT = "221 SMTP server signing off.";
	private static final String MESSAGE_OK = "250 OK";
	private static final String MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.";
	private static final String MESSAGE_USER_NOT_LOCAL = "550 User does not exist.";
	private static final String MESSAGE_SEND_DATA = "354 Start mail input; end with <CRLF>.<CRLF>";
	private static final String MESSAGE_INVALID_COMMAND = "500 Command Unrecognized: ";
	private static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";
	private static final String MESSAGE_AUTH_OK = "235 2.7.0 Accepted";
	private static final String MESSAGE_AUTH_KO = "535 5.7.1 Credentials Rejected";
	private static final String MESSAGE_USER_INVALID = "451 Address is invalid.";
	private static final String MESSAGE_SAVE_MESSAGE_ERROR = "500 Error handling message.";

	/**
	 * Compared with the uppercased first word from parseCommand. COMMAND_AUTH_LOGIN contains two
	 * words and is instead tested as a prefix of the whole uppercased line.
	 */
	private static final String COMMAND_HELO = "HELO";
	private static final String COMMAND_EHLO = "EHLO";
	private static final String COMMAND_RSET = "RSET";
	private static final String COMMAND_NOOP = "NOOP";
	private static final String COMMAND_QUIT = "QUIT";
	private static final String COMMAND_MAIL_FROM = "MAIL";
	private static final String COMMAND_RCPT_TO = "RCPT";
	private static final String COMMAND_DATA = "DATA";
	private static final String COMMAND_STARTTLS = "STARTTLS";
	private static final String COMMAND_AUTH_LOGIN = "AUTH LOGIN";
}
