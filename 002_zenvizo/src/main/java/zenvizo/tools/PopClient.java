/*
 * A command-line POP3 client that opens a socket, logs in with user and pass, then runs one of
 * three modes. In interactive mode ("-") it relays typed lines to the server, in "date" mode it
 * scans message Date headers, and in any other case it sends one command, optionally followed by
 * deleting the listed messages. All traffic goes through read and write, which echo to stderr
 * while the static debug flag is set. Because read turns any "-ERR" reply into an IOException, a
 * failed step ends main. Multi-line replies are consumed until a line holding only ".".
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import zenvizo.util.DateUtil;
import zenvizo.util.StringParser;

/**
 * PopClient Zenvizo Client.
 */

public class PopClient {

	/**
	 * Shared by main, read and write; "-q" clears it. When true, traffic is echoed to stderr,
	 * while several prints of server output in main run only when it is false.
	 */
	static boolean debug = true;

	private static void usage() {
		System.err
				.println("usage : [-h host][-port port]<-u user><-p password>[-c command][-p1 par1][-p2 par2]");
	}

	public static void main(String[] args) throws Exception {

		// arguments --------------------------------------------

		if (args.length == 0) {
			usage();
			return;
		}

		String host = "localhost";
		String user = null;
		String pass = null;
		String cmd = "stat";

		String p1 = null;
		String p2 = null;
		int port = 110;
		boolean delete = false;

		// A value-taking flag consumes the next argument only if one exists, so "-h" given last
		// leaves host at "localhost"; unknown arguments are ignored.
		for (int i = 0; i < args.length; i++) {

			if ("-q".equals(args[i])) {
				debug = false;
			} else if ("-delete".equals(args[i])) {
				delete = true;
			} else if ("-h".equals(args[i]) && i < args.length - 1) {
				host = args[++i];
			} else if ("-u".equals(args[i]) && i < args.length - 1) {
				user = args[++i];
			} else if ("-p".equals(args[i]) && i < args.length - 1) {
				pass = args[++i];
			} else if ("-c".equals(args[i]) && i < args.length - 1) {
				cmd = args[++i];
			} else if ("-p1".equals(args[i]) && i < args.length - 1) {
				p1 = args[++i];
			} else if ("-p2".equals(args[i]) && i < args.length - 1) {
				p2 = args[++i];
			} else if ("-port".equals(args[i]) && i < args.length - 1) {
				// A non-numeric port makes parseInt throw NumberFormatException, ending main.
				port = Integer.parseInt(args[++i]);
			}
		}

		if (user == null || pass == null) {
			usage();
			return;
		}

		ArrayList<String> l = new ArrayList<String>();
		Socket socket = new Socket(host, port);

		BufferedReader in = new BufferedReader(new InputStreamReader(socket
				.getInputStream()));

		PrintWriter out = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(socket.getOutputStream())), true);

		// come back after welcome message
		String s = read(in);

		// User
		write("user " + user, out);
		// A "-ERR" reply to user or pass makes read throw, so a refused login stops main before
		// any command is sent.
		s = read(in);

		// Pass
		write("pass " + pass, out);
		s = read(in);

		if ("-".equals(cmd)) {

			BufferedReader stdin = new BufferedReader(new InputStreamReader(
					System.in));

			String line = null;
			System.out.print("POP> ");
			// Typing "q" or reaching end of stdin ends the loop without sending anything to the
			// server.
			while ((line = stdin.readLine()) != null && !line.equals("q")) {

				line = line.trim();
				if (line.length() > 0) {

					write(line, out);
					cmd = line.toLowerCase();

					// Only these commands have their reply read as multiple lines up to the "."
					// terminator. Since list and uidl are matched exactly, "list 3" is read as a
					// single line.
					if (cmd.equals("list") || cmd.startsWith("top")
							|| cmd.startsWith("retr") || cmd.equals("uidl")) {
						while ((s = read(in)) != null) {
							if (".".equals(s)) {
								break;
							}
							
							if (!debug) {
								System.out.println(s);
							}
						}

					} else {

						s = read(in);

						if (!debug) {
							System.out.println(s);
						}
					}
				}

				System.out.print("POP> ");
			}

			// cmd holds the last lowercased line, so quit is sent here only if the user did not
			// already type it.
			if (!"quit".equals(cmd)) {
				write("quit", out);
				s = read(in);
			}

		} else if ("date".equals(cmd)) {

			MailDateFormat df = new MailDateFormat();

			long t0 = System.currentTimeMillis();
			// The default window is three days in milliseconds (86400000 per day). p1 replaces it
			// through DateUtil.getDuration, and a period of 0 sets minTime to 0, which turns off
			// the age test at the comparison below.
			long period = 86400000L * 3;
			if (p1 != null) {
				period = DateUtil.getDuration(p1);
			}

			long minTime = t0 - period;
			if (period == 0) {
				minTime = 0;
			}

			// don't display commands and responses
			boolean savedDebug = debug;
			// Silences the echo during the uidl and top exchanges; the saved value is restored
			// after the scan.
			debug = false;

			write("uidl", out);
			s = read(in);

			ArrayList<String> list = new ArrayList<String>();
			while ((s = read(in)) != null) {
				if (".".equals(s)) {
					break;
				} else {

					list.add(s);
				}
			}
			System.out.println(list.size() + " messages : ");

			boolean older = false;
			ArrayList<String> uidls = new ArrayList<String>();

			// Walks from the last message backward. Once a date older than minTime sets older, no
			// further top requests are sent, and every earlier uidl is added to the list.
			for (int i = list.size() - 1; i >= 0; i--) {
				String line = list.get(i);
				StringParser sp = new StringParser(line);
				String num = sp.nextToken();
				String uidl = sp.nextToken();

				boolean ignore = false;

				if (!older) {

					// "top n 0" requests headers with no body lines; the reply is read to the "."
					// line.
					write("top " + num + " 0", out);

					boolean dateFound = false;
					while ((s = read(in)) != null) {

						if (".".equals(s)) {
							break;
						} else if (s.toLowerCase().startsWith("date: ")) {

							dateFound = true;
							s = s.substring(6).trim();

							try {

								Date date = df.parse(s);
								if (date != null) {

									// A date before minTime sets older. Any other parsed date sets
									// ignore, which keeps its uidl out of the list. A parse
									// exception leaves ignore false, so that uidl is added.
									if (minTime > 0 && date.getTime() < minTime) {

										older = true;

									} else {
										ignore = true;
									}

								} else {
									System.out.println();
									System.out.println("date " + num + " ( " + s
											+ " ) unparsable...");
									ignore = true;
								}

							} catch (Exception e) {

								System.out.println();
								System.out.println("date " + num + " ( " + s
										+ " ) : " + e.getMessage());

							}
						}
					}

					if (!dateFound) {
						System.out.println();
						System.out.println("date " + num + " not found");
					}
				}

				// its seems to be ok : ignore it with next messages
				if (!ignore) {
					uidls.add(uidl);
				}
			}

			System.out.println();
			System.out.println(uidls.size() + " messages in Pop3Checker list");

			debug = savedDebug; // restore

			// see you later
			write("quit", out);
			s = read(in);

		} else {

			write(cmd, out);
			s = read(in);
			if (!debug) {
				System.out.println("command [" + cmd + "] returns [" + s + "]");
			}

			// Only for uidl and list is the first token of each line, the message number,
			// collected into l. For other commands l stays empty, so -delete sends nothing.
			if ("uidl".equals(cmd) || "list".equals(cmd)) {

				while ((s = read(in)) != null) {

					if (".".equals(s)) {
						break;
					}
					if (!debug) {
						System.out.println(s);
					}

					StringParser sp = new StringParser(s);
					String num = sp.nextToken();
					l.add(num);
				}

			}

			if (delete) {

				for (int i = 0; i < l.size(); i++) {

					// A "-ERR" reply to any dele throws and skips the remaining deletions and the
					// quit.
					write("dele " + l.get(i), out);
					s = read(in);
				}
			}

			write("quit", out);
			s = read(in);
		}

		socket.close();

	}

	/**
	 * The "-err" test ignores case; the reply line is echoed before it is checked.
	 */
	private static String read(BufferedReader in) throws IOException {

		String s = in.readLine();
		if (debug) {
			System.err.println("<-- " + s);
		}

		if (s.toLowerCase().startsWith("-err")) {
			throw new IOException(s);
		}
		return s;
	}

	/**
	 * Each command ends with CRLF and is flushed at once, so the following read sees the server's
	 * reply to it.
	 */
	private static void write(String cmd, PrintWriter out) throws IOException {

		if (debug) {
			// never echo the password
			if (cmd.toLowerCase().startsWith("pass ")) {
				System.err.println("--> pass xxxxxxxx");
			} else {
				System.err.println("--> " + cmd);
			}
		}

		out.print(cmd + "\r\n");
		out.flush();

	}

}
