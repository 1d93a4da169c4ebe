package zenvizo.tools.ftpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import zenvizo.server.deploy.runtime.User;

/**
 * The protocol interpreter of one FTP session of the daemon: login (anonymous when the server
 * allows it, else the principals' users), folders under the server's base directory (the user's
 * own folder, or the anonymous one when there are principals, is never left), active (PORT) and
 * passive (PASV) data connections, the ASCII and binary types, listings, transfers, renames and
 * deletions.
 */
public class ServerPI implements Runnable {

	private final Socket control;
	private final Server server;
	private BufferedReader in;
	private PrintWriter out;
	private File root;
	private String cwd = "/";
	private String user;
	private boolean logged;
	private Representation representation = Representation.ASCII;
	private InetSocketAddress activeAddress;
	private ServerSocket passive;
	private File renameFrom;

	public ServerPI(Socket socket, Server server) {
		this.control = socket;
		this.server = server;
	}

	public ServerPI(Socket socket) {
		this(socket, null);
	}

	public void run() {
		boolean counted = false;
		try {
			in = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
			out = new PrintWriter(new java.io.OutputStreamWriter(control.getOutputStream(), "UTF-8"), true);
			if (server != null) synchronized (server) {
				if (server.maxUser > 0 && server.nbUsers >= server.maxUser) {
					reply(421, "Too many users - try again later");
					return;
				}
				server.nbUsers++;
				counted = true;
			}
			reply(220, server != null ? server.getMessage() + " " + Server.VERSION : "JFTPD ready");
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				Logger.debug("<-- " + ("PASS".equals(cmd) ? "PASS ****" : line));
				if ("QUIT".equals(cmd)) {
					reply(221, "Goodbye");
					break;
				}
				try {
					execute(cmd, arg);
				} catch (IOException e) {
					reply(550, cmd + " : " + e.getMessage());
				}
			}
		} catch (IOException e) {
			Logger.warning("session error : " + e);
		} finally {
			if (counted) synchronized (server) {
				server.nbUsers--;
			}
			closePassive();
			try {
				control.close();
			} catch (IOException e) {
			}
		}
	}

	private void reply(int code, String text) {
		Logger.debug("--> " + code + " " + text);
		out.print(code + " " + text + "\r\n");
		out.flush();
	}

	private void execute(String cmd, String arg) throws IOException {
		if ("USER".equals(cmd)) {
			user = arg;
			logged = false;
			reply(331, "Password required for " + arg);
			return;
		}
		if ("PASS".equals(cmd)) {
			login(arg);
			return;
		}
		if ("SYST".equals(cmd)) { reply(215, "UNIX Type: L8"); return; }
		if ("NOOP".equals(cmd)) { reply(200, "NOOP ok"); return; }
		if ("FEAT".equals(cmd)) {
			out.print("211-Features:\r\n" + (disabled("size") ? "" : " SIZE\r\n") + (disabled("mdtm") ? "" : " MDTM\r\n") + " PASV\r\n UTF8\r\n211 End\r\n");
			out.flush();
			return;
		}
		if ("OPTS".equals(cmd)) { reply(200, "OPTS ok"); return; }
		if (!logged) {
			reply(530, "Please login with USER and PASS");
			return;
		}
		if ("PWD".equals(cmd) || "XPWD".equals(cmd)) reply(257, "\"" + cwd + "\" is the current directory");
		else if ("CWD".equals(cmd) || "XCWD".equals(cmd)) changeDir(arg);
		else if ("CDUP".equals(cmd) || "XCUP".equals(cmd)) changeDir("..");
		else if ("TYPE".equals(cmd)) {
			Representation r = arg.length() > 0 ? Representation.get(arg.charAt(0)) : null;
			if (r == null) reply(504, "Type " + arg + " not supported");
			else {
				representation = r;
				reply(200, "Type set to " + r.getCode());
			}
		} else if ("MODE".equals(cmd)) reply("S".equalsIgnoreCase(arg) ? 200 : 504, "Mode " + arg);
		else if ("STRU".equals(cmd)) reply("F".equalsIgnoreCase(arg) ? 200 : 504, "Structure " + arg);
		else if ("PORT".equals(cmd)) port(arg);
		else if ("PASV".equals(cmd)) pasv();
		else if ("LIST".equals(cmd) || "NLST".equals(cmd)) list(arg.startsWith("-") ? "" : arg, "LIST".equals(cmd));
		else if ("RETR".equals(cmd)) retrieve(arg);
		else if ("STOR".equals(cmd) || "APPE".equals(cmd)) store(arg, "APPE".equals(cmd));
		else if ("DELE".equals(cmd)) {
			File f = resolve(arg);
			if (f.isFile() && f.delete()) reply(250, "DELE command successful");
			else reply(550, arg + " : no such file");
		} else if ("MKD".equals(cmd) || "XMKD".equals(cmd)) {
			File f = resolve(arg);
			if (f.mkdirs()) reply(257, "\"" + virtual(f) + "\" directory created");
			else reply(550, arg + " : can't create directory");
		} else if ("RMD".equals(cmd) || "XRMD".equals(cmd)) {
			File f = resolve(arg);
			if (f.isDirectory() && !f.equals(root) && f.delete()) reply(250, "RMD command successful");
			else reply(550, arg + " : can't remove directory");
		} else if ("RNFR".equals(cmd)) {
			renameFrom = resolve(arg);
			if (renameFrom.exists()) reply(350, "Ready for RNTO");
			else {
				renameFrom = null;
				reply(550, arg + " : no such file");
			}
		} else if ("RNTO".equals(cmd)) {
			if (renameFrom != null && renameFrom.renameTo(resolve(arg))) reply(250, "RNTO command successful");
			else reply(550, "can't rename to " + arg);
			renameFrom = null;
		} else if ("SIZE".equals(cmd) && !disabled("size")) {
			File f = resolve(arg);
			if (f.isFile()) reply(213, "" + representation.sizeOf(f));
			else reply(550, arg + " : no such file");
		} else if ("MDTM".equals(cmd) && !disabled("mdtm")) {
			File f = resolve(arg);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (f.exists()) reply(213, sdf.format(new Date(f.lastModified())));
			else reply(550, arg + " : no such file");
		} else reply(502, cmd + " : command not implemented");
	}

	private boolean disabled(String what) {
		if (server == null) return false;
		return "size".equals(what) ? server.isDisableSize() : server.isDisableMdtm();
	}

	/** Anonymous login when the server allows it, else a principal's user and password. */
	private void login(String pass) throws IOException {
		boolean anonymous = "anonymous".equalsIgnoreCase(user) || "ftp".equalsIgnoreCase(user);
		File base = new File(server != null && server.baseDir != null ? server.baseDir : ".").getCanonicalFile();
		if (anonymous && (server == null || server.anonymous)) {
			// with principals, the base holds their folders: the anonymous session gets its own
			root = server != null && server.principals != null ? new File(base, "anonymous").getCanonicalFile() : base;
			root.mkdirs();
		} else if (server != null && server.principals != null && user != null) {
			User u = server.principals.getUser(user);
			if (u == null || !u.passwordMatch(pass)) {
				Logger.warning("login refused for user " + user);
				reply(530, "Login incorrect");
				return;
			}
			root = new File(base, user).getCanonicalFile();
			root.mkdirs();
		} else {
			reply(530, "Login incorrect");
			return;
		}
		logged = true;
		cwd = "/";
		Logger.info("user " + user + " logged in from " + control.getInetAddress().getHostAddress());
		reply(230, "User " + user + " logged in");
	}

	/** The file of a path of the session, never outside the user's root. */
	private File resolve(String path) throws IOException {
		String p = path.startsWith("/") ? path : (cwd.endsWith("/") ? cwd : cwd + "/") + path;
		File f = new File(root, p).getCanonicalFile();
		if (!f.getPath().equals(root.getPath()) && !f.getPath().startsWith(root.getPath() + File.separator)) throw new IOException(path + " : access denied");
		return f;
	}

	private String virtual(File f) {
		String v = f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
		return v.length() == 0 ? "/" : v;
	}

	private void changeDir(String arg) throws IOException {
		File f = resolve(arg.length() == 0 ? "/" : arg);
		if (!f.isDirectory()) {
			reply(550, arg + " : no such directory");
			return;
		}
		cwd = virtual(f);
		reply(250, "CWD command successful, \"" + cwd + "\" is the current directory");
	}

	private void port(String arg) {
		String[] t = arg.split(",");
		if (t.length != 6) {
			reply(501, "Syntax error in PORT");
			return;
		}
		InetSocketAddress a = new InetSocketAddress(t[0] + "." + t[1] + "." + t[2] + "." + t[3], Integer.parseInt(t[4].trim()) * 256 + Integer.parseInt(t[5].trim()));
		if (!control.getInetAddress().equals(a.getAddress())) {
			reply(501, "Illegal PORT command");
			return;
		}
		closePassive();
		activeAddress = a;
		reply(200, "PORT command successful");
	}

	private void pasv() throws IOException {
		if (server != null && !server.getPasv()) {
			reply(502, "PASV not allowed");
			return;
		}
		closePassive();
		activeAddress = null;
		passive = new ServerSocket(0, 1, control.getLocalAddress());
		passive.setSoTimeout(30000);
		String ip = server != null && server.pasvForcedIp != null ? server.pasvForcedIp : control.getLocalAddress().getHostAddress();
		if (ip.indexOf(':') >= 0) ip = InetAddress.getLoopbackAddress().getHostAddress();
		int p = passive.getLocalPort();
		reply(227, "Entering Passive Mode (" + ip.replace('.', ',') + "," + (p / 256) + "," + (p % 256) + ")");
	}

	private void closePassive() {
		if (passive != null) try {
			passive.close();
		} catch (IOException e) {
		}
		passive = null;
	}

	private Socket openData() throws IOException {
		if (passive != null) {
			try {
				return passive.accept();
			} finally {
				closePassive();
			}
		}
		if (activeAddress == null) throw new IOException("use PORT or PASV first");
		Socket s = new Socket();
		s.connect(activeAddress, 30000);
		return s;
	}

	private void list(String arg, boolean full) throws IOException {
		File dir = resolve(arg);
		if (!dir.exists()) {
			reply(550, arg + " : no such file or directory");
			return;
		}
		File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
		Arrays.sort(files);
		reply(150, "Opening " + (representation == Representation.ASCII ? "ASCII" : "BINARY") + " mode data connection for file list");
		Socket data = openData();
		PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(data.getOutputStream(), "UTF-8"));
		String dateFormat = server != null && server.getDateFormat() != null ? server.getDateFormat() : "MMM dd HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, new Locale(server != null && server.getDateLanguage() != null ? server.getDateLanguage() : "en"));
		if (full && server != null && server.isSendTotal()) pw.print("total " + files.length + "\r\n");
		for (File f : files) {
			if (!full) pw.print(f.getName() + "\r\n");
			else if (server != null && "dos".equalsIgnoreCase(server.getDirFormat()))
				pw.print(new SimpleDateFormat("MM-dd-yy  hh:mma", Locale.ENGLISH).format(new Date(f.lastModified())) + " "
						+ (f.isDirectory() ? "      <DIR>          " : String.format("%20d ", f.length())) + f.getName() + "\r\n");
			else pw.print((f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 ftp ftp " + String.format("%12d ", f.isDirectory() ? 0 : f.length())
					+ sdf.format(new Date(f.lastModified())) + " " + f.getName() + "\r\n");
		}
		pw.flush();
		data.close();
		reply(226, "Transfer complete");
	}

	private void retrieve(String arg) throws IOException {
		File f = resolve(arg);
		if (!f.isFile()) {
			reply(550, arg + " : no such file");
			return;
		}
		reply(150, "Opening data connection for " + arg + " (" + f.length() + " bytes)");
		Socket data = openData();
		FileInputStream fis = new FileInputStream(f);
		try {
			TransmissionMode.STREAM.sendFile(fis, data, representation);
		} finally {
			fis.close();
			data.close();
		}
		Logger.info("RETR " + virtual(f) + " by " + user);
		reply(226, "Transfer complete");
	}

	private void store(String arg, boolean append) throws IOException {
		File f = resolve(arg);
		reply(150, "Opening data connection for " + arg);
		Socket data = openData();
		OutputStream fos = new FileOutputStream(f, append);
		try {
			TransmissionMode.STREAM.receiveFile(data, fos, representation);
		} finally {
			fos.close();
			data.close();
		}
		Logger.info((append ? "APPE " : "STOR ") + virtual(f) + " (" + f.length() + " bytes) by " + user);
		reply(226, "Transfer complete");
	}
}
