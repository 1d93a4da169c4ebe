/*
 * Runs an interactive console that reads commands from standard input and compiles single classes,
 * whole directories or directory trees through a Javac5 instance, which also holds the current
 * directory. Built-in commands are matched on the first word of a line. Any other word is first
 * looked up in a sorted alias map, and a match replaces the line so the loop runs it again without
 * prompting; otherwise the word is compiled as a class name. letCompile wraps each compile and
 * returns 0, 1 or 2, which the batch loops read to go on, leave the current directory or stop.
 * lsDir walks subdirectories to build the list that the recursive commands visit.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.util.StringFormatter;

//+------------------------------------------------------------------------------
// Function : Simple Java2 compiler tools
//+------------------------------------------------------------------------------

public class FastComp6 {
	/**
	 * Compiler wrapper that every command goes through; its current directory is the shell's
	 * current directory and is shown in the prompt.
	 */
	Javac5 javac;
	/**
	 * Last compile target typed; an empty input line compiles it again, and a successful cd clears
	 * it.
	 */
	String lastComp;
	boolean verbose = false;
	boolean deprecation = false;
	TreeMap alias = new TreeMap();
	/**
	 * When true, letCompile prints a single error banner instead of paging errors and asking
	 * whether to continue.
	 */
	boolean forceError = false;
	/**
	 * Flipped by the warn command and handed to javac.setNowarn each time.
	 */
	boolean noWarn = true;
	/**
	 * Alias properties file; replaced by -a, and by load or save when they are given a name, so
	 * later bare load/save use the new name.
	 */
	String aliasProp = "jcomp.prop";
	/**
	 * Overwritten before every prompt with the target version or the default.
	 */
	String version = System.getProperty("version");
	String defaultTargetVersion;
	/**
	 * When non-null, shown in the prompt in place of defaultTargetVersion.
	 */
	String targetVersion;

	//____________________________________________________________________________
  
	public FastComp6() throws Exception {
		this.javac = new Javac5();
	}

	//____________________________________________________________________________
  
	public FastComp6(String[] args) throws Exception {
		// Unknown arguments are ignored; -a followed by nothing keeps the default file name.
		boolean internal = false;
		for (int i = 0 ; i < args.length ; i++) {
			if (args[i].equals("-v")) 
				verbose = true;
			else if (args[i].equals("-d"))
				deprecation = true;
			else if (args[i].equals("-i"))
				internal = true;
			else if (args[i].equals("-a")) {
				if (i < args.length-1)
					aliasProp = args[++i];
			}
	    }
		// A missing or unreadable alias file is ignored, so start-up goes on with an empty alias
		// map.
		try {
			loadAlias(aliasProp);
		}
		catch (Exception e) {
		}
		// Created after the flags are parsed so that -v and -d reach the compiler.
		this.javac = new Javac5(verbose, deprecation);
		// The -i aliases are added after the file is loaded, so they replace file entries with the
		// same key; most expand to a cd command, the rest to a bare name that falls through to
		// compilation.
		if (internal) {
			alias.put("T","cd /tests");
			alias.put("TO","cd /tools");
			alias.put("SE","cd /server");
			alias.put("SU","cd /server/util");
			alias.put("SR","cd /server/resource");
			alias.put("SL","cd /server/log");
			alias.put("SD","cd /server/deploy");
			alias.put("SM","cd /server/management");
			alias.put("SDR","cd /server/deploy/runtime");
			alias.put("SS","cd /server/security");
			alias.put("SSS","cd /server/system");
			alias.put("SSC","cd /server/system/connectorgw");
			alias.put("SSR","cd /server/system/repository");
			alias.put("SSM","cd /server/system/management");
			alias.put("SSJ","cd /server/system/jwt");
			alias.put("SSD","cd /server/system/data");
			alias.put("SSP","cd /server/system/printer");
			alias.put("SSQ","cd /server/system/sql");
			alias.put("F","cd /jms/gw");
			alias.put("V","cd /convert");
			alias.put("C","cd /connector");
			alias.put("CV","cd /connector/convert");
			alias.put("D","cd /connector/data");
			alias.put("CIO","cd /connector/io");
			alias.put("CMA","cd /connector/manager");
			alias.put("MA","cd /manager");
			alias.put("TR","cd /transaction");
			alias.put("U","cd /util");
			alias.put("UI","cd /ui");
			alias.put("JWT","cd /jwt");
			alias.put("EX","cd /repository/apps/examples");
			alias.put("EX2","cd /example/search/bean/search");
			alias.put("DEMO","cd /repository/apps/demo/order/bean/order");
			alias.put("P","cd /printer");
			alias.put("SC","cd /scheduler");
			alias.put("TN","cd /tnserver");
			alias.put("TMC","TerminalManagedConnection");
			alias.put("SMC","SocketManagedConnection");
			alias.put("PV","ProcessVIP");
			alias.put("PD","ProcessDEC");
			alias.put("PI","Process3270");
			alias.put("VS","VirtualScreen");
			alias.put("X","ConnectorTest");
			alias.put("L","cd /license");
			alias.put("LS","cd /license/server");
			alias.put("LSS","cd /license/servlet");
			alias.put("LC","cd /license/client");
			alias.put("CPR","cd /example/cpr/bean/cpr");
		}
  }

	//____________________________________________________________________________

	public static void main(String[] argv) throws Exception {
		FastComp6 fastComp = new FastComp6(argv);
		fastComp.processCommand();
	}

	//____________________________________________________________________________

	public void processCommand() throws IOException {
		String line = null;
		String toCompile = null;
		boolean doAlias = false;
		// Keeps java.version up to its last dot, e.g. "1.8.0" becomes "1.8" and "11.0.2" becomes
		// "11.0".
		defaultTargetVersion = System.getProperty("java.version");
		defaultTargetVersion = defaultTargetVersion.substring(0,defaultTargetVersion.lastIndexOf("."));
		System.out.println ("FastComp version 1.6 - type ? for help");
		System.out.println (System.getProperty("java.vendor")+" "+System.getProperty("java.version"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			// When doAlias is set, line already holds the alias expansion, so no prompt is printed
			// and nothing is read.
			if (! doAlias) {
				String prompt = javac.getCwd();
				// The root directory is held as "./" and shown as "/".
				if (prompt.equals("./"))
					prompt = "/";
				version = defaultTargetVersion;
				if (targetVersion != null)
					version = targetVersion;
				System.out.print("javac-"+version+":");
				if (! prompt.startsWith("/"))
					System.out.print("/");
				System.out.print(prompt+">");
				if (lastComp != null)
					System.out.print("("+lastComp+")");
				System.out.flush();
				line = in.readLine();
		  }
		  else
		  	doAlias = false;
			// End of input ends the shell.
			if (line == null)
				return;
			toCompile = null;
			// Only the first token picks the command; cd, load and save read one more token.
			StringTokenizer st = new StringTokenizer(line);
			if (st.hasMoreTokens()) {
				String cmd = st.nextToken();
				if (cmd.equals("?")) {
					help();
				}
				else if (cmd.equals("q")|| cmd.equals("quit")) {
					return;
				}
				else if (cmd.equals("clear")) {
					// ANSI escape sequence that clears the terminal.
					System.out.print("\u001B[2J");
				}
				else if (cmd.equals("cd")) {
					// cd with no argument, or with "/", returns to the root "."; lastComp is
					// cleared only when javac.cd reports success.
					if (st.hasMoreTokens()) {
						cmd = st.nextToken();
						if (cmd.equals("/")) {
							if (javac.cd("."))
								lastComp = null;
						}
						else if (javac.cd(cmd))
							lastComp = null;
					}
					else if (javac.cd("."))
						lastComp = null;
				}
				else if (cmd. equals("ls") || cmd.equals("ll")) {
					// Column width is the longest name plus one, plus two in the format; e.g. a
					// longest name of 10 gives max 11 and the format "%-13s".
					String lsLine = null;
					int max = 0;
					Calendar calendar = new GregorianCalendar();
					String[] list = javac.list(true);
					if (list != null) {
						for (int i = 0 ; i < list.length ; i++) {
								if (list[i].length() > max)
									max = list[i].length();
						}
						max++;
					}
					String form = "%-"+(max+2)+"s";
					// files first
					lsLine = null;
					// Two passes over the same list: plain files first, then directories, each
					// group printed separately.
					for (int i = 0 ; list != null && i < list.length ; i++) {
						// Absolute path is built from the working directory, the relative current
						// directory and the entry name, with '/' turned into the platform
						// separator.
						String pathName = System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
						File fp = new File(pathName.replace('/',File.separatorChar)+File.separator);
						if (! fp.isDirectory()) {
							String str = list[i]+(fp.isDirectory() ? "/" : "");
							if (cmd. equals("ll")) {
								if (fp.isDirectory()){
									System.out.println(str);
								}
								else {
									// Long format adds the size and the modification time as MM/DD
									// hh:mm:ss; Calendar.MONTH is zero-based, so it adds 1 and
									// pads months below 9.
									calendar.setTime(new Date(fp.lastModified()));
									System.out.println(StringFormatter.printf(str,form)+
										StringFormatter.printf(fp.length(),"%7d")+"  "+
										(calendar.get(calendar.MONTH)<9 ? "0" : "")+(calendar.get(calendar.MONTH)+1)+"/"+
										(calendar.get(calendar.DAY_OF_MONTH)<10 ? "0" : "")+calendar.get(calendar.DAY_OF_MONTH)+" "+
										(calendar.get(calendar.HOUR_OF_DAY)<10 ? "0" : "")+calendar.get(calendar.HOUR_OF_DAY)+":"+
										(calendar.get(calendar.MINUTE)<10 ? "0" : "") +calendar.get(calendar.MINUTE)+":"+
										(calendar.get(calendar.SECOND)<10 ? "0" : "") +calendar.get(calendar.SECOND));
								}
							}
							else {
								// Short format packs names on one line; when adding a name pushes
								// it past 78 characters, the line without it is printed and the
								// name starts a new line.
								String oldLsLine = lsLine;
								if (lsLine == null)
									lsLine = StringFormatter.printf(str,form);
								else
									lsLine += " "+StringFormatter.printf(str,form);
								if (lsLine.length() > 78) {	
									System.out.println(oldLsLine);
									lsLine = StringFormatter.printf(str,form);
								}
							}
						}
					}
					if (lsLine != null)
						System.out.println(lsLine);
					// then directories
					lsLine = null;
					// Same layout as the file pass, applied to directories.
					for (int i = 0 ; list != null && i < list.length ; i++) {
						String pathName = System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
						File fp = new File(pathName.replace('/',File.separatorChar)+File.separator);
						if (fp.isDirectory()) {
							String str = list[i]+(fp.isDirectory() ? "/" : "");
							if (cmd. equals("ll")) {
								if (fp.isDirectory()){
									System.out.println(str);
								}
								else {
									calendar.setTime(new Date(fp.lastModified()));
									System.out.println(StringFormatter.printf(str,form)+
										StringFormatter.printf(fp.length(),"%7d")+"  "+
										(calendar.get(calendar.MONTH)<9 ? "0" : "")+(calendar.get(calendar.MONTH)+1)+"/"+
										(calendar.get(calendar.DAY_OF_MONTH)<10 ? "0" : "")+calendar.get(calendar.DAY_OF_MONTH)+" "+
										(calendar.get(calendar.HOUR_OF_DAY)<10 ? "0" : "")+calendar.get(calendar.HOUR_OF_DAY)+":"+
										(calendar.get(calendar.MINUTE)<10 ? "0" : "") +calendar.get(calendar.MINUTE)+":"+
										(calendar.get(calendar.SECOND)<10 ? "0" : "") +calendar.get(calendar.SECOND));
								}
							}
							else {
								String oldLsLine = lsLine;
								if (lsLine == null)
									lsLine = StringFormatter.printf(str,form);
								else
									lsLine += " "+StringFormatter.printf(str,form);
								if (lsLine.length() > 78) {	
									System.out.println(oldLsLine);
									lsLine = StringFormatter.printf(str,form);
								}
							}
						}
					}
					if (lsLine != null)
						System.out.println(lsLine);
				}
				else if (cmd. equals("ls") || cmd.equals("lll")) {
					String lsLine = null;
					int max = 0;
					Calendar calendar = new GregorianCalendar();
					String[] list = javac.list(true);
					if (list != null) {
						for (int i = 0 ; i < list.length ; i++) {
								if (list[i].length() > max)
									max = list[i].length();
						}
						max++;
					}
					String form = "%-"+(max+2)+"s";
					lsLine = null;
					for (int i = 0 ; list != null && i < list.length ; i++) {
						String pathName = System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
						File fp = new File(pathName.replace('/',File.separatorChar)+File.separator);
						if (! fp.isDirectory()) {
							String str = list[i]+(fp.isDirectory() ? "/" : "");
							if (cmd. equals("ll")) {
								if (fp.isDirectory()){
									System.out.println(str);
								}
								else {
									calendar.setTime(new Date(fp.lastModified()));
									String heure = (calendar.get(calendar.HOUR_OF_DAY)<10 ? "0" : "")+calendar.get(calendar.HOUR_OF_DAY)+":"+
										(calendar.get(calendar.MINUTE)<10 ? "0" : "") +calendar.get(calendar.MINUTE)+":"+
										(calendar.get(calendar.SECOND)<10 ? "0" : "") + calendar.get(calendar.SECOND);
									System.out.println(StringFormatter.printf(str,form)+
										StringFormatter.printf(fp.length(),"%7d")+"  "+
										(calendar.get(calendar.MONTH)<9 ? "0" : "")+(calendar.get(calendar.MONTH)+1)+"/"+
										(calendar.get(calendar.DAY_OF_MONTH)<10 ? "0" : "")+calendar.get(calendar.DAY_OF_MONTH)+" "+
										(calendar.get(calendar.HOUR_OF_DAY)<10 ? "0" : "")+calendar.get(calendar.HOUR_OF_DAY)+":"+
										(calendar.get(calendar.MINUTE)<10 ? "0" : "") +calendar.get(calendar.MINUTE));
								}
							}
							else {
								String oldLsLine = lsLine;
								if (lsLine == null)
									lsLine = StringFormatter.printf(str,form);
								else
									lsLine += " "+StringFormatter.printf(str,form);
								if (lsLine.length() > 78) {	
									System.out.println(oldLsLine);
									lsLine = StringFormatter.printf(str,form);
								}
							}
						}
					}
					if (lsLine != null)
						System.out.println(lsLine);
				}
				else if (cmd. equals("fe")) {
					// Flips error handling between interactive paging and a one-line banner per
					// failed file.
					forceError = ! forceError;
					System.out.println("forceError="+forceError);
				}
				else if (cmd. equals("tvv")) {
					javac.toggleVeryVerbose();
				}
				else if (cmd. equals("warn")) {
					noWarn = ! noWarn;
					javac.setNowarn(noWarn);
				}
				else if (cmd. equals("pwd")) {
					String str = javac.getCwd();
					System.out.println(System.getProperty("user.dir")+"/"+(str.equals("./") ? "" : str));
				}
				else if (cmd. equals("*")) {
					// Compiles each listed file in the current directory, dropping the last five
					// characters of its name (e.g. "Foo.java" becomes "Foo"), and stops at the
					// first nonzero result from letCompile.
					String[] list = javac.list(false);
					for (int i = 0 ; list != null && i < list.length ; i++) {
						if (letCompile(true,list[i].substring(0,list[i].length()-5))==0)
							continue;
						break;
					}
					// Storing "*" means an empty line later recompiles the whole directory through
					// the block after the command dispatch.
					lastComp = new String(cmd);
				}
				else if (cmd. equals("*r")) {
					// Collects every subdirectory below the current one, compiles each in turn,
					// then returns and compiles the starting directory itself; a result of 2 stops
					// everything, while 1 only leaves the current directory.
					String current = "/"+javac.getCwd();
					ArrayList todo = new ArrayList();
					lsDir(todo,null);
					int ret = 0;
					for (int i = 0 ; i < todo.size() ; i++) {
						System.out.println("Entering directory `"+todo.get(i)+"'");
						javac.cd((String)todo.get(i));
						String[] list = javac.list(false);
						for (int j = 0 ; list != null && j < list.length ; j++) {
							if ((ret=letCompile(true,list[j].substring(0,list[j].length()-5)))==0)
								continue;
							break;
						}
						if (ret==2)
							break;
						System.out.println("Leaving directory `"+todo.get(i)+"'");
					}
					javac.cd(current);
					if (ret != 2) {
						System.out.println("Entering directory `"+current+"'");
						String[] list = javac.list(false);
						for (int j = 0 ; list != null && j < list.length ; j++) {
							if (letCompile(true,list[j].substring(0,list[j].length()-5))==0)
								continue;
							break;
						}
					}
				}
				else if (cmd. equals("*R") || cmd.equals("make") || cmd. equals("*S") || cmd. equals("*G")) {
					// Fixed top-level directory sets; isIn matches by prefix, so their
					// subdirectories are included.
					String[] alldir = {
						"/acp","/adt","/cadapter","/client","/connector","/convert","/data",
						"/helper","/install","/jms","/jwt","/license",
						"/manager","/printer","/scheduler","/server","/tnserver",
						"/tools","/transaction","/util"
					};
					String[] server = {
						"/acp","/client","/connector","/convert","/data","/helper",
						"/install","/jms","/license",
						"/manager","/printer","/scheduler","/server","/tnserver",
						"/tools","/transaction","/util"
					};
					String[] gui = {
						"/adt","/jwt"
					};
					// Batch builds always start from the root, whatever the current directory was.
					javac.cd(".");
					String current = "/"+javac.getCwd();
					ArrayList todo = new ArrayList();
					if (cmd.equals("*R") || cmd.equals("make"))
						lsDir(todo,alldir);
					else if (cmd. equals("*S"))
						lsDir(todo,server);
					else if (cmd. equals("*G"))
						lsDir(todo,gui);
					int ret = 0;
					// Errors do not stop the build here: forceError suppresses prompting, failing
					// files are collected in bad and listed at the end, and the flag is reset to
					// false afterwards.
					forceError = true;
					ArrayList bad = new ArrayList();
					for (int i = 0 ; i < todo.size() ; i++) {
						System.out.println("Entering directory `"+todo.get(i)+"'");
						javac.cd((String)todo.get(i));
						String[] list = javac.list(false);
						for (int j = 0 ; list != null && j < list.length ; j++) {
							if ((ret=letCompile(true,list[j].substring(0,list[j].length()-5)))==0)
								continue;
							bad.add(list[j]);
						}
						System.out.println("Leaving directory `"+todo.get(i)+"'");
					}
					forceError = false;
					if (bad.size() > 0)
						System.out.println("*** FOUND ERRORS IN: ***");
					for (int i = 0 ; i < bad.size() ;i++) {
						System.out.println(bad.get(i));
					}
					javac.cd(".");
				}
				else if (cmd. equals("alias")) {
					// Lists aliases only when the whole line is exactly "alias".
					if (line.equals("alias")) {
						Iterator it = alias.keySet().iterator();
						while (it.hasNext()) {
							String k = (String)it.next();
							System.out.println("\t"+StringFormatter.printf(k,"%-5s")+" = '"+alias.get(k)+"'");
						}
					}
				}
				else if (cmd. equals("load")) {
					if (st.hasMoreTokens()) {
						aliasProp = st.nextToken();
					}
					// A failed load prints the error and leaves the current aliases unchanged.
					try {
						loadAlias(aliasProp);
					}
					catch (Exception e) {
						System.err.println(aliasProp+": "+e.getMessage());
					}
				}
				else if (cmd. equals("save")) {
					if (st.hasMoreTokens()) {
						aliasProp = st.nextToken();
					}
					try {
						saveAlias(aliasProp);
					}
					catch (Exception e) {
						System.err.println(aliasProp+": "+e.getMessage());
					}
				}
				else {
					// The expansion becomes the next line and is parsed again at the top of the
					// loop, so an alias can expand to a built-in command, a cd or a class name.
					String aliasCommand = (String)alias.get(cmd);
					if (aliasCommand != null) {
						line = aliasCommand;
						doAlias = true;
					}
					else {
						// Any other word is taken as a class name and remembered for empty-line
						// recompiles.
						toCompile = cmd;
						lastComp = new String(cmd);
					}
				}
			}
			else
				toCompile = lastComp;
			if (toCompile != null) {
				// lastComp may be "*", set by the whole-directory command, in which case the whole
				// directory is compiled again.
				if (toCompile.equals("*")) {
					String[] list = javac.list(false);
					for (int i = 0 ; list != null && i < list.length ; i++) {
						if (letCompile(true,list[i].substring(0,list[i].length()-5))==0)
							continue;
						break;
					}
				}
				else
					letCompile(false,toCompile);
			}
		}
	}

	//____________________________________________________________________________
  
	void lsDir(ArrayList todo, String[] only) {
		String[] list = javac.list(true);
		for (int i = 0 ; list != null && i < list.length ; i++) {
			String pathName = System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
			File fp = new File(pathName.replace('/',File.separatorChar)+File.separator);
			if (fp.isDirectory()) {
				String old = "/"+javac.getCwd();
				String s = old+list[i];
				// At the root the current directory is "./", which gives "/./util"; dropping two
				// characters yields "/util".
				if (s.startsWith("/./"))
					s = s.substring(2);
				// A null filter accepts every directory; otherwise a directory outside the filter
				// is skipped along with everything below it.
				if (only == null || isIn(s,only)) {
					javac.cd(s);
					lsDir(todo,only);
					javac.cd(old);
					todo.add(s);
				}	
			}
		}
	}

	//____________________________________________________________________________
  
	private boolean isIn(String s, String[] tab) {
		// Prefix test, so "/util" also accepts "/util/x" and any sibling whose name begins the
		// same way.
		for (int i = 0 ; i < tab.length ; i++) {
			if (s.startsWith(tab[i]))
				return true;
		}
		return false;
	}

	//____________________________________________________________________________
  
	int letCompile(boolean multiple, String toCompile) throws IOException {
		// Returns 0 to go on, 1 to stop compiling this directory and 2 to stop a recursive run; a
		// successful compile always gives 0.
		int ret = 0;
		boolean ok;
		try {
			ok = javac.compile(toCompile);
		}
		catch (IOException e) {
			// An I/O failure counts as 0 unless, in multiple mode, the user answers 'q'; skip(1)
			// drops the character typed after the key.
			System.out.println(e.toString());
			if (multiple){
				System.out.print("Continue ? ");
				int x = System.in.read();
				if (x == 'q'){
					System.in.skip(1);
					return 1;
				}
			}
			return 0;
		}
		if (verbose) {
			ArrayList wrote = javac.getWroteFiles();
			if (wrote != null) {
				int j = wrote.size();
				for (int i = 0 ; i < j ; i++)
					System.out.println(wrote.get(i));
				System.out.flush();
			}
		}
		if (! ok && ! forceError) {
			String[] errors = javac.getErrors();
			int i = 0;
			int j = 0;
			// page through the errors, about 20 lines at a time
			while (true) {
				// i counts screen lines: each error takes one line plus one per full 80
				// characters, e.g. a 170-character error counts as 3.
				for (i = 0 ; i < 20 && j < errors.length ; ) {
					i += errors[j].length()/80;
					System.out.println(errors[j++]);
					i++;
				}
				// A page that does not fill 20 lines means the errors are used up; otherwise wait
				// for a key, and any key other than q, Q or S shows the next page.
				if (i < 20)
					break;
				System.out.print(":");
				System.out.flush();
				int x = System.in.read();
				if (x == 'q') {
					System.in.skip(1);
					break;
				}
				else if (multiple && x == 'Q') {
					System.in.skip(1);
					ret = 1;
					break;
				}
				else if (multiple && x == 'S') {
					System.in.skip(1);
					ret = 2;
					break;
				}
			}
			// In a batch run, after the errors the user is asked whether to go on: q, Q, n or N
			// give 1, S gives 2, anything else gives 0.
			if (multiple && ret == 0) {
				System.out.print("Continue ? ");
				int x = System.in.read();
				if (x == 'q' || x == 'Q' || x == 'n' || x == 'N') {
					System.in.skip(1);
					ret = 1;
				}
				else if (x == 'S') {
					System.in.skip(1);
					ret = 2;
				}
			}
		}
		// Only the forceError path prints this banner, because the interactive path has already
		// shown the errors.
		if (! ok && forceError)
			System.out.println("*** ERROR IN "+toCompile+" !!! ***");
		return ret;
	}

	//____________________________________________________________________________
  
	void loadAlias(String fileName) throws IOException {
		// Properties.load runs before the map is replaced, so a read failure leaves the previous
		// aliases in place; on success the old aliases are dropped entirely.
		Properties prop = new Properties();
		prop.load(new FileInputStream(fileName));
		alias = new TreeMap();
		Enumeration keys = prop.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)prop.get(key);
			alias.put(key,value);
		}
	}

	//____________________________________________________________________________
  
	void saveAlias(String fileName) throws IOException {
		// Writes every alias as a key/value pair with a one-line header comment; key order in the
		// file follows Properties, not the sorted map.
		Properties prop = new Properties();
		Iterator it = alias.keySet().iterator();
		while (it.hasNext()) {
			String k = (String)it.next();
			String value = (String)alias.get(k);
			prop.put(k,value);
		}
		prop.save(new FileOutputStream(fileName)," Format: Alias Command");
	}

	//____________________________________________________________________________
  
	void help() {
		// Prints the command summary and the key meanings used while paging compile errors.
		System.out.println ("FastComp version 1.6");
		System.out.println ("root directory is "+System.getProperty("user.dir"));
		System.out.println ("Commands:");
		System.out.println ("  ClassName           compile ClassName.java");
		System.out.println ("  *                   compile all .java in the current directory");
		System.out.println ("  *r                  compile all .java recursively  in all directories");
		System.out.println ("  make                compile all .java recursively  in all Zenvizo directory");
		System.out.println ("  fe                  toggle the force error flag (don't stop on compiling error)");
		System.out.println ("  cd [[/]dir]         change directory");
		System.out.println ("  ls                  list .java files in directory (short format)");
		System.out.println ("  ll                  list .java files in directory (long format)");
		System.out.println ("  pwd                 display current directory");
		System.out.println ("  clear               clear screen");
		System.out.println ("  alias [name [cmd]]  show/set aliases");
		System.out.println ("  unalias name        unset aliases");
		System.out.println ("  save [name]         save aliases in named propertiy file");
		System.out.println ("  load [name]         load aliases from named propertiy file");
		System.out.println ("  q(uit)              quit FastComp");
		System.out.println();
		System.out.println("  on compiling errors :");
		System.out.println("    'q' quits errors list");
		System.out.println("    'Q' stops compiling into directory");
		System.out.println("    'S' stops recursive compiling");
		System.out.println();
	}
}
