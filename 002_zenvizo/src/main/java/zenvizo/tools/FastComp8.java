/*
 * Runs a console loop that reads lines from standard input and drives a Javac5 compiler object,
 * which also holds the current directory used for prompts, listings and compiles. processCommand
 * tokenizes each line: built-in words change directory, list sources, toggle flags or manage the
 * alias map; an alias key is swapped for its stored line and re-dispatched; any other word is
 * compiled through letCompile. Batch commands gather directories with listDir or lsDir and file
 * names with listJava or the compiler's listing. letCompile's result of 0, 1 or 2 then decides
 * whether to go on, leave a directory or stop. With the SOURCEPATH system property set, file
 * lookups search each of its roots.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.util.StringFormatter;

/**
 * Fast interactive compiling tool.
 */
public class FastComp8 {
    /**
     * Java compiler
     */
    Javac5 javac;

    /**
     * Last compile file name
     */
    String lastComp;


    /**
     * Verbose output
     */
    boolean verbose = false;

    /**
     * Show deprecation
     */
    boolean deprecation = false;

    /**
     * Alias prperties
     */
    TreeMap alias = new TreeMap();

    /**
     * Force to continue after compile error
     */
    boolean forceError = false;

    /**
     * No compiler warnings
     */
    boolean noWarn = true;


    /**
     * Alias filename
     */
    String aliasProp = "jcomp.prop";

    /**
     * Java version
     */
    String version = System.getProperty("version");

    /**
     * Default target version
     */
    String defaultTargetVersion;

    /**
     * Target version (default: see defaultTargetVersion)
     */
    String targetVersion;

    /**
     * Default constructor
     */
    public FastComp8() throws Exception {
        // The no-argument form builds the compiler with its own defaults and neither loads an
        // alias file nor adds built-in aliases.
        javac = new Javac5();
    }

    /**
     * Constructor usinng argument to set compiler
     */
    public FastComp8(String argv[]) throws Exception {
        // Set by -i. The built-in aliases are added only after the alias file has been read and
        // the compiler exists.
        boolean internal = false;

        // Arguments are matched exactly and unknown ones are ignored. A -a given as the last
        // argument is ignored too, because the i < argv.length - 1 test finds no file name after
        // it.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-v")) {
                verbose = true;
            } else if (argv[i].equals("-d")) {
                deprecation = true;
            } else if (argv[i].equals("-i")) {
                internal = true;
            } else if (argv[i].equals("-a") && i < argv.length - 1) {
                i++;
                aliasProp = argv[i];
            }
        }
        try {
            // A missing or unreadable alias file is silently skipped, leaving the map empty.
            // loadAlias replaces the whole map, so it must run before the -i entries below or they
            // would be discarded.
            loadAlias(aliasProp);
        } catch (Exception e) {
        }
        // Verbose and deprecation are fixed here from -v and -d. Later commands only reach the
        // compiler's settings through tvv and warn.
        javac = new Javac5(verbose, deprecation);

        if (internal) {
            // Entries put here override any same-named keys loaded from the alias file. Most
            // expand to a cd command. The few without cd expand to a bare word, which
            // processCommand then treats as a class name to compile.
            alias.put("T", "cd /tests");
            alias.put("TO", "cd /tools");
            alias.put("SE", "cd /server");
            alias.put("SU", "cd /server/util");
            alias.put("SR", "cd /server/resource");
            alias.put("SL", "cd /server/log");
            alias.put("SD", "cd /server/deploy");
            alias.put("SM", "cd /server/management");
            alias.put("SDR", "cd /server/deploy/runtime");
            alias.put("SS", "cd /server/security");
            alias.put("SSS", "cd /server/system");
            alias.put("SSC", "cd /server/system/connectorgw");
            alias.put("SSR", "cd /server/system/repository");
            alias.put("SSM", "cd /server/system/management");
            alias.put("SSJ", "cd /server/system/jwt");
            alias.put("SSD", "cd /server/system/data");
            alias.put("SSP", "cd /server/system/printer");
            alias.put("SSQ", "cd /server/system/sql");
            alias.put("F", "cd /jms/gw");
            alias.put("V", "cd /convert");
            alias.put("C", "cd /connector");
            alias.put("CV", "cd /connector/convert");
            alias.put("D", "cd /connector/data");
            alias.put("CIO", "cd /connector/io");
            alias.put("CMA", "cd /connector/manager");
            alias.put("MA", "cd /manager");
            alias.put("TR", "cd /transaction");
            alias.put("U", "cd /util");
            alias.put("UI", "cd /ui");
            alias.put("JWT", "cd /jwt");
            alias.put("EX", "cd /repository/apps/examples");
            alias.put("EX2", "cd /example/search/bean/search");
            alias.put("DEMO", "cd /repository/apps/demo/order/bean/order");
            alias.put("P", "cd /printer");
            alias.put("SC", "cd /scheduler");
            alias.put("TN", "cd /tnserver");
            alias.put("TMC", "TerminalManagedConnection");
            alias.put("SMC", "SocketManagedConnection");
            alias.put("PV", "ProcessVIP");
            alias.put("PD", "ProcessDEC");
            alias.put("PI", "Process3270");
            alias.put("VS", "VirtualScreen");
            alias.put("X", "ConnectorTest");
            alias.put("L", "cd /license");
            alias.put("LS", "cd /license/server");
            alias.put("LSS", "cd /license/servlet");
            alias.put("LC", "cd /license/client");
            alias.put("CPR", "cd /example/cpr/bean/cpr");
        }
    }

    /**
     * Builds the tool from the command-line flags and runs the prompt loop until quit or end of
     * input.
     */
    public static void main(String argv[]) throws Exception {
        FastComp8 fastComp = new FastComp8(argv);
        fastComp.processCommand();
    }

    public void processCommand() throws IOException {
        String line = null;
        String toCompile = null;
        boolean doAlias = false;
        // The default version shown in the prompt is java.version with its last dot-separated part
        // dropped. For example, 1.8.0_292 becomes 1.8 and 17.0.2 becomes 17.0; a value with no dot
        // is kept whole.
        defaultTargetVersion = System.getProperty("java.version");
        int lastDot = defaultTargetVersion.lastIndexOf(".");
        if (lastDot >= 0) {
            defaultTargetVersion = defaultTargetVersion.substring(0, lastDot);
        }

        System.out.println("FastComp version 1.8 - type ? for help");
        System.out.println(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        BufferedReader in =
                new BufferedReader(new InputStreamReader(System.in));
        // Each pass either reads a new line or, when doAlias is set, re-runs the line an alias
        // just produced. An alias value is therefore parsed exactly like typed input, including
        // further alias lookups.
        do {
            if (!doAlias) {
                /* Display current directory */
                String prompt = javac.getCwd();
                // The compiler reports its root as ./, which is shown here as /, so the prompt
                // reads like javac-1.8:/> at the root.
                if (prompt.equals("./")) {
                    prompt = "/";
                }

                // Recomputed on every prompt so that targetVersion, when present, wins over the
                // default derived above.
                version = defaultTargetVersion;
                if (targetVersion != null) {
                    version = targetVersion;
                }
                System.out.print("javac-" + version + ":");
                if (!prompt.startsWith("/")) {
                    System.out.print("/");
                }
                System.out.print(prompt + ">");

                /* Display last compile name */
                if (lastComp != null) {
                    // Shows which name a blank line would recompile.
                    System.out.print("(" + lastComp + ")");
                }
                /* Get command */
                System.out.flush();
                // End of input (null) leaves the loop just like q.
                line = in.readLine();
            } else {
                doAlias = false;
            }
            if (line == null) {
                break;
            }
            // Reset on each pass. Only the class-name branch and the blank-line branch set it, so
            // built-in commands never trigger a compile here.
            toCompile = null;
            StringTokenizer st = new StringTokenizer(line);
            if (st.hasMoreTokens()) {
                String cmd = st.nextToken();
                if (cmd.equals("?")) {
                    help();
                } else if (cmd.equals("q") || cmd.equals("quit")) {
                    break;
                } else if (cmd.equals("clear")) {
                    // ANSI escape sequence that clears the terminal.
                    System.out.print("\u001b[2J");
                } else if (cmd.equals("cd")) {
                    if (st.hasMoreTokens()) {
                        cmd = st.nextToken();
                        // Both cd / and a bare cd pass "." to reach the compiler's root. lastComp
                        // is cleared only when javac.cd returns true, so a refused cd keeps the
                        // last name for blank-line recompiles.
                        if (cmd.equals("/")) {
                            if (javac.cd(".")) {
                                lastComp = null;
                            }
                        } else if (javac.cd(cmd)) {
                            lastComp = null;
                        }
                    } else if (javac.cd(".")) {
                        lastComp = null;
                    }
                } else if (cmd.equals("ls") || cmd.equals("ll")) {
                    String[] list;
                    String lsLine = null;
                    int max = 0;
                    Calendar calendar = new GregorianCalendar();

                    // Lists .java names plus subdirectory names of the current directory, merged
                    // across SOURCEPATH roots when that property is set.
                    list = listJava("", true);
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
                            if (list[i].length() > max) {
                                max = list[i].length();
                            }
                        }
                        // Column width is the longest name plus one, then plus two more in the
                        // format. With Foo.java as the longest entry, max becomes 9 and form is
                        // %-11s.
                        max++;
                    }
                    String form = "%-" + (max + 2) + "s";

                    // Files
                    lsLine = null;
                    // Two passes over the same list print plain files first and directories
                    // second. getFile resolves each name against the SOURCEPATH roots before
                    // falling back to user.dir.
                    for (int i = 0; list != null && i < list.length; i++) {
                        File fp = getFile(list[i]);
                        if (!fp.isDirectory()) {
                            String str = list[i] + (fp.isDirectory() ? "/" : "");
                            // ll prints one file per line with a seven-wide size and a month/day
                            // hour:minute:second stamp. Calendar.MONTH counts from zero, so the
                            // test < 9 pads months one to nine; MONTH 2 prints as 03.
                            if (cmd.equals("ll")) {
                                if (fp.isDirectory()) {
                                    System.out.println(str);
                                } else {
                                    calendar.setTime(new Date(fp.lastModified()));
                                    System.out.println(StringFormatter.printf(str, form) + StringFormatter.printf(fp.length(), "%7d") + "  " +
                                            ((calendar.get(Calendar.MONTH) < 9) ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "/" +
                                            ((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" : "") + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                                            ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                                            ((calendar.get(Calendar.MINUTE) < 10) ? "0" : "") + calendar.get(Calendar.MINUTE) + ":" +
                                            ((calendar.get(Calendar.SECOND) < 10) ? "0" : "") + calendar.get(Calendar.SECOND));
                                }
                            } else {
                                // The short form packs padded names into rows. When adding a name
                                // pushes the row past 78 characters, the row without it is printed
                                // and the name starts the next row.
                                String oldLsLine = lsLine;
                                if (lsLine == null) {
                                    lsLine = StringFormatter.printf(str, form);
                                } else {
                                    lsLine += " " + StringFormatter.printf(str, form);
                                }
                                if (lsLine.length() > 78) {
                                    System.out.println(oldLsLine);
                                    lsLine = StringFormatter.printf(str, form);
                                }
                            }
                        }
                    }
                    // Prints the last partial row, which the width test above only prints once it
                    // overflows.
                    if (lsLine != null) {
                        System.out.println(lsLine);
                    }

                    // Directories
                    lsLine = null;
                    // Directories get a trailing slash and are printed one per line under ll, or
                    // packed into rows otherwise.
                    for (int i = 0; list != null && i < list.length; i++) {
                        File fp = getFile(list[i]);
                        if (fp.isDirectory()) {
                            String str = list[i] + (fp.isDirectory() ? "/" : "");
                            if (cmd.equals("ll")) {
                                if (fp.isDirectory()) {
                                    System.out.println(str);
                                } else {
                                    calendar.setTime(new Date(fp.lastModified()));
                                    System.out.println(StringFormatter.printf(str, form) + StringFormatter.printf(fp.length(), "%7d") + "  " +
                                            ((calendar.get(Calendar.MONTH) < 9) ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "/" +
                                            ((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" : "") + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                                            ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                                            ((calendar.get(Calendar.MINUTE) < 10) ? "0" : "") + calendar.get(Calendar.MINUTE) + ":" +
                                            ((calendar.get(Calendar.SECOND) < 10) ? "0" : "") + calendar.get(Calendar.SECOND));
                                }
                            } else {
                                String oldLsLine = lsLine;
                                if (lsLine == null) {
                                    lsLine = StringFormatter.printf(str, form);
                                } else {
                                    lsLine += " " + StringFormatter.printf(str, form);
                                }
                                if (lsLine.length() > 78) {
                                    System.out.println(oldLsLine);
                                    lsLine = StringFormatter.printf(str, form);
                                }
                            }
                        }
                    }
                    if (lsLine != null) {
                        System.out.println(lsLine);
                    }
                } else if (cmd.equals("ls") || cmd.equals("lll")) {
                    String[] list;
                    String lsLine = null;
                    int max = 0;
                    Calendar calendar = new GregorianCalendar();

                    list = listJava("", true);
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
                            if (list[i].length() > max) {
                                max = list[i].length();
                            }
                        }
                        max++;
                    }
                    String form = "%-" + (max + 2) + "s";

                    // Files
                    lsLine = null;
                    for (int i = 0; list != null && i < list.length; i++) {
                        String pathName = System.getProperty("user.dir") + "/" + javac.getCwd() + list[i];
                        File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
                        if (!fp.isDirectory()) {
                            String str = list[i] + (fp.isDirectory() ? "/" : "");
                            if (cmd.equals("ll")) {
                                if (fp.isDirectory()) {
                                    System.out.println(str);
                                } else {
                                    calendar.setTime(new Date(fp.lastModified()));
                                    String heure = ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                                            ((calendar.get(Calendar.MINUTE) < 10) ? "0" : "") + calendar.get(Calendar.MINUTE) + ":" +
                                            ((calendar.get(Calendar.SECOND) < 10) ? "0" : "") + calendar.get(Calendar.SECOND);
                                    System.out.println(StringFormatter.printf(str, form) + StringFormatter.printf(fp.length(), "%7d") + "  " +
                                            ((calendar.get(Calendar.MONTH) < 9) ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "/" +
                                            ((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" : "") + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                                            ((calendar.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                                            ((calendar.get(Calendar.MINUTE) < 10) ? "0" : "") + calendar.get(Calendar.MINUTE));
                                }
                            } else {
                                String oldLsLine = lsLine;
                                if (lsLine == null) {
                                    lsLine = StringFormatter.printf(str, form);
                                } else {
                                    lsLine += " " + StringFormatter.printf(str, form);
                                }
                                if (lsLine.length() > 78) {
                                    System.out.println(oldLsLine);
                                    lsLine = StringFormatter.printf(str, form);
                                }
                            }
                        }
                    }
                    if (lsLine != null) {
                        System.out.println(lsLine);
                    }
                } else if (cmd.equals("fe")) {
                    // While set, letCompile skips the paged error display and its prompts and
                    // prints a one-line error banner instead.
                    forceError = !forceError;
                    System.out.println("forceError=" + forceError);
                } else if (cmd.equals("tvv")) {
                    // tvv is forwarded to the compiler as a toggle, and this class keeps no copy
                    // of that state.
                    javac.toggleVeryVerbose();
                } else if (cmd.equals("warn")) {
                    // noWarn starts true, so the first warn command turns warnings on.
                    noWarn = !noWarn;
                    javac.setNowarn(noWarn);
                } else if (cmd.equals("pwd")) {
                    String str = javac.getCwd();
                    // At the root, the compiler's ./ is dropped so the printed path ends in
                    // user.dir/.
                    System.out.println(System.getProperty("user.dir") + "/" + (str.equals("./") ? "" : str));
                } else if (cmd.equals("*")) {
                    // Compiles every .java file in the current directory in listed order. The loop
                    // body is empty because the condition does the work: substring drops the
                    // five-character .java suffix, and the loop stops at the first nonzero result
                    // from letCompile.
                    String[] list = listJava("", false);
                    for (int i = 0;
                         list != null && i < list.length &&
                                 letCompile(true, list[i].substring(0, list[i].length() - 5)) == 0;
                         i++) {
                    }
                    // Recording * lets a blank line repeat the whole-directory compile through the
                    // toCompile handling at the bottom of the loop.
                    lastComp = new String(cmd);
                } else if (cmd.equals("*r")) {
                    // Saved so the compiler can be sent back here after the walk, because
                    // letCompile builds paths from the compiler's current directory.
                    String current = "/" + javac.getCwd();
                    ArrayList todo = new ArrayList();
                    listDir(todo);

                    int ret = 0;
                    for (int i = 0; i < todo.size(); i++) {
                        String javadir = (String) todo.get(i);
                        // Any directory whose path contains the text test is skipped entirely.
                        if (!javadir.contains("test")) {
                            System.out.println("Entering directory `" + javadir + "'");
                            String[] list = listJava(javadir, false);
                            for (int j = 0; list != null && j < list.length; j++) {
                                String toComp = javadir + File.separator + list[j].substring(0, list[j].length() - 5);
                                // A result of 1 ends only this directory's files. A result of 2
                                // also ends the directory loop below and skips the final
                                // current-directory pass.
                                if ((ret = letCompile(true, toComp)) != 0) {
                                    break;
                                }
                            }
                            if (ret == 2) {
                                break;
                            }
                            System.out.println("Leaving directory `" + todo.get(i) + "'");
                        }
                    }
                    javac.cd(current);
                    if (ret != 2) {
                        // Current directory
                        System.out.println("Entering directory `" + current + "'");
                        // The current directory itself is compiled last, using the compiler's
                        // plain listing rather than listJava.
                        String[] list = javac.list(false);
                        for (int j = 0; list != null && j < list.length &&
                                letCompile(true, list[j].substring(0, list[j].length() - 5)) == 0; j++) {
                        }
                    }
                } else if (cmd.equals("*R") || cmd.equals("make") || cmd.equals("*S") || cmd.equals("*G")) {
                    // Fixed top-level prefixes: make and *R use all of them, *S the server set and
                    // *G the gui set. lsDir keeps any directory whose path starts with one of the
                    // chosen prefixes.
                    String[] alldir = new String[]{
                            "/acp",
                            "/adt",
                            "/cadapter",
                            "/client",
                            "/connector",
                            "/convert",
                            "/data",
                            "/helper",
                            "/install",
                            "/jms",
                            "/jwt",
                            "/license",
                            "/manager",
                            "/printer",
                            "/scheduler",
                            "/server",
                            "/tnserver",
                            "/tools",
                            "/transaction",
                            "/util",
                    };
                    String[] server = new String[]{
                            "/acp",
                            "/client",
                            "/connector",
                            "/convert",
                            "/data",
                            "/helper",
                            "/install",
                            "/jms",
                            "/license",
                            "/manager",
                            "/printer",
                            "/scheduler",
                            "/server",
                            "/tnserver",
                            "/tools",
                            "/transaction",
                            "/util",
                    };
                    String[] gui = new String[]{
                            "/adt",
                            "/jwt",
                    };

                    int ret = 0;
                    // The walk always starts at the compiler's root, whatever directory the user
                    // was in, and the cd at the end returns there too.
                    javac.cd(".");
                    String current = "/" + javac.getCwd();
                    ArrayList todo = new ArrayList();
                    if (cmd.equals("*R") || cmd.equals("make")) {
                        lsDir(todo, alldir);
                    } else
                        if (cmd.equals("*S")) {
                            lsDir(todo, server);
                        } else
                            if (cmd.equals("*G")) {
                                lsDir(todo, gui);
                            }

                    // Forced on for the whole batch so that one failing file does not pause the
                    // run to page errors. It is set to false afterwards, regardless of what fe had
                    // set before.
                    forceError = true;
                    ArrayList bad = new ArrayList();
                    for (int i = 0; i < todo.size(); i++) {
                        System.out.println("Entering directory `" + todo.get(i) + "'");
                        javac.cd((String) todo.get(i));
                        String[] list = javac.list(false);
                        for (int j = 0; list != null && j < list.length; j++) {
                            // Every file in the directory is tried. A nonzero result only records
                            // the file name in bad instead of breaking out.
                            if ((ret = letCompile(true, list[j].substring(0, list[j].length() - 5))) != 0) {
                                bad.add(list[j]);
                            }
                        }
                        System.out.println("Leaving directory `" + todo.get(i) + "'");
                    }
                    forceError = false;

                    // Names in bad are printed without their directories.
                    if (bad.size() > 0) {
                        System.out.println("*** FOUND ERRORS IN: ***");
                    }
                    for (int i = 0; i < bad.size(); i++) {
                        System.out.println(bad.get(i));
                    }
                    javac.cd(".");
                } else if (cmd.equals("alias")) {
                    // Only the bare word alias, with nothing else on the line, lists the map. Keys
                    // come out in the TreeMap's sorted order and are padded to five columns.
                    if (line.equals("alias")) {
                        Iterator it = alias.keySet().iterator();
                        while (it.hasNext()) {
                            String k = (String) it.next();
                            System.out.println("\t" + StringFormatter.printf(k, "%-5s") + " = '" + alias.get(k) + "'");
                        }
                    }
                } else if (cmd.equals("load")) {
                    if (st.hasMoreTokens()) {
                        // The optional name also becomes the default for later load and save
                        // commands, even if loading it fails.
                        aliasProp = st.nextToken();
                    }
                    try {
                        // Errors are reported on stderr and the current map is kept, because
                        // loadAlias only replaces the map after the file has been read.
                        loadAlias(aliasProp);
                    } catch (Exception e) {
                        System.err.println(aliasProp + ": " + e.getMessage());
                    }
                } else if (cmd.equals("save")) {
                    if (st.hasMoreTokens()) {
                        aliasProp = st.nextToken();
                    }
                    try {
                        // Writes the current map to the named file. A failure is printed and
                        // leaves the map untouched.
                        saveAlias(aliasProp);
                    } catch (Exception e) {
                        System.err.println(aliasProp + ": " + e.getMessage());
                    }
                } else {
                    // Lookup uses the first token only. When an alias matches, the rest of the
                    // typed line is dropped in favour of the alias value.
                    String a = (String) alias.get(cmd);
                    if (a != null) {
                        line = a;
                        doAlias = true;
                    } else {
                        // Any other word is taken as a class name and remembered for blank-line
                        // recompiles.
                        toCompile = cmd;
                        lastComp = new String(cmd);
                    }
                }
            } else {
                // A blank or whitespace-only line recompiles lastComp. If nothing has been
                // compiled yet, toCompile stays null and nothing happens.
                toCompile = lastComp;
            }
            if (toCompile != null) {
                // The * marker left by the * command recompiles the current directory from the
                // compiler's listing, stopping at the first nonzero result.
                if (toCompile.equals("*")) {
                    String[] list = javac.list(false);
                    for (int i = 0;
                         list != null && i < list.length &&
                                 letCompile(true, list[i].substring(0, list[i].length() - 5)) == 0;
                         i++) {
                    }
                } else {
                    // Single compiles pass multiple=false, so letCompile offers no Continue prompt
                    // and only q ends its error pager.
                    letCompile(false, toCompile);
                }
            }
        } while (true);
    }

    /**
     * Get recursive directories
     */
    void listDir(ArrayList todo) {
        // Starts the recursive walk from the compiler's current directory.
        listDir(todo, javac.getCwd());
    }

    /**
     * Get recursive directories
     */
    private void listDir(ArrayList todo, String subd) {
        // Avoids a doubled separator when subd already ends with one.
        String separator = File.separator;
        if (subd.endsWith(separator)) {
            separator = "";
        }

        // If sourcepath, list all floors
        String srcp = System.getProperty("SOURCEPATH");
        // Each SOURCEPATH root is searched for subd and the subdirectories found are merged, so a
        // relative path that exists under two roots is recorded once.
        if (srcp != null) {
            int cwdl = javac.getCwd().length();
            StringTokenizer st = new StringTokenizer(srcp, System.getProperty("path.separator"));
            while (st.hasMoreTokens()) {
                File cur = new File(st.nextToken(), subd);
                if (!cur.exists()) {
                    continue;
                }
                // Names ending in .java are skipped even when they are directories.
                for (String dir : cur.list()) {
                    if (!dir.endsWith(".java") && new File(cur, dir).isDirectory()) {
                        // origDir keeps the plain name for the recursive call, because dir may be
                        // rewritten into a relative path below.
                        String origDir = dir;
                        // Convert directory name
                        int subdl = subd.length();
                        // Paths are made relative to the compiler's current directory by cutting
                        // its length off subd. At the starting level subd is no longer than the
                        // current directory, so the bare name is used.
                        if (subdl > cwdl) {
                            dir = subd.substring(cwdl) + separator + dir;
                        }

                        // If not already in todo, add it
                        if (!todo.contains(dir)) {
                            todo.add(dir);
                        }

                        // List this doirectory
                        listDir(todo, subd + separator + origDir);
                    }
                }
            }
        } else {
            // Without SOURCEPATH the walk falls back to the compiler's own listing with no prefix
            // filter. Its paths start at the root, so they too are made relative to the current
            // directory.
            lsDir(todo, null);
            // cwdl covers the leading slash lsDir adds plus the current directory. At the root
            // (./) it is 1, so /server/util becomes server/util. If getCwd() returned server/,
            // cwdl would be 8 and /server/util would become util.
            int cwdl = javac.getCwd().equals("./") ? 1 : javac.getCwd().length() + 1;
            for (int i = 0; i < todo.size(); i++) {
                todo.set(i, ((String) todo.get(i)).substring(cwdl));
            }
        }
    }

    /**
     * Get java file with sourcepath
     */
    private File getFile(String name) {
        // If sourcepath, list all floors
        String subd = javac.getCwd() + File.separator + name;
        // Returns the file under the first SOURCEPATH root where cwd/name exists. Otherwise, or
        // when the property is unset, it returns the file under user.dir, whether or not it
        // exists.
        String srcp = System.getProperty("SOURCEPATH");
        if (srcp != null) {
            StringTokenizer st = new StringTokenizer(srcp, System.getProperty("path.separator"));
            while (st.hasMoreTokens()) {
                File cur = new File(st.nextToken(), subd);
                if (cur.exists()) {
                    return cur;
                }
            }
        }
        return new File(System.getProperty("user.dir"), subd);
    }

    /**
     * Get java file list with sourcedir
     */
    private String[] listJava(String where, boolean dirs) {
        // where is appended to the compiler's current directory. The * command passes an empty
        // string to mean the current directory itself, while *r passes a relative subdirectory.
        String subd = javac.getCwd() + File.separator + where;

        // If sourcepath, list all floors
        String srcp = System.getProperty("SOURCEPATH");
        // Names from all roots are merged without duplicates and sorted, so a class present under
        // several roots appears once.
        if (srcp != null) {
            ArrayList java1 = new ArrayList();
            StringTokenizer st = new StringTokenizer(srcp, System.getProperty("path.separator"));
            while (st.hasMoreTokens()) {
                File cur = new File(st.nextToken(), subd);
                if (!cur.exists() || !cur.isDirectory()) {
                    continue;
                }
                // A .java name is always kept. Other entries are added only when dirs is true and
                // they are directories under this root.
                for (String dir : cur.list()) {
                    if (dir.endsWith(".java") && !java1.contains(dir)) {
                        java1.add(dir);
                    } else
                        if (dirs && new File(cur, dir).isDirectory() && !java1.contains(dir)) {
                            java1.add(dir);
                        }
                }
            }
            String[] list = (String[]) java1.toArray(new String[java1.size()]);
            Arrays.sort(list);
            return list;
        }
        // Without SOURCEPATH the dirs flag is ignored and only the compiler's file list of where
        // is returned.
        String cwd = "/" + javac.getCwd();
        // The compiler's current directory is moved to where only for the listing, then moved back
        // to the absolute path saved just above.
        javac.cd(where);
        String[] list = javac.list(false);
        javac.cd(cwd);
        return list;
    }

    void lsDir(ArrayList todo, String[] only) {
        String[] list = javac.list(true);
        for (int i = 0; list != null && i < list.length; i++) {
            String pathName = System.getProperty("user.dir") + "/" + javac.getCwd() + list[i];
            File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
            if (fp.isDirectory()) {
                String old = "/" + javac.getCwd();
                String s = old + list[i];
                // At the root the path would be /./name. Dropping two characters gives /name,
                // which is the form the prefix lists use, so /./acp becomes /acp.
                if (s.startsWith("/./")) {
                    s = s.substring(2);
                }
                if (only == null || isIn(s, only)) {
                    javac.cd(s);
                    lsDir(todo, only);
                    javac.cd(old);
                    todo.add(s);
                }
            }
        }
    }

    /**
     * A plain prefix test against each entry, so /server accepts /server/util and also any path
     * that merely begins with /server. An empty tab accepts nothing.
     */
    private boolean isIn(String s, String[] tab) {
        for (int i = 0; i < tab.length; i++) {
            if (s.startsWith(tab[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compile class name
     * return
     * 0   OK
     * 1   Stop compiling directory
     * 2   Stop recursive compiling
     */
    int letCompile(boolean multiple, String toCompile) throws IOException {
        // ret follows the codes in the comment above and is changed only by the prompts below.
        int ret = 0;

        // Get files with sourcepath
        String srcp = System.getProperty("SOURCEPATH");
        // With SOURCEPATH, the name is resolved to cwd/name.java under the first root where it
        // exists, and that full path is what gets compiled. If no root has it, toCompile is passed
        // on unchanged.
        if (srcp != null) {
            String javaFile = javac.getCwd() + File.separator + toCompile;
            if (!toCompile.endsWith(".java")) {
                javaFile += ".java";
            }
            StringTokenizer st = new StringTokenizer(srcp, System.getProperty("path.separator"));
            File jf = null;
            while (st.hasMoreTokens()) {
                String srcDir = st.nextToken();
                jf = new File(srcDir, javaFile);
                if (jf.exists()) {
                    toCompile = jf.toString();
                    break;
                }
            }
        }

        boolean ok;
        try {
            // An IOException from the compiler is printed instead of propagated. In batch mode,
            // typing q at Continue returns 1 to leave the directory; any other answer, or a single
            // compile, returns 0.
            ok = javac.compile(toCompile);
        } catch (IOException e) {
            System.out.println(e.toString());
            if (multiple) {
                System.out.print("Continue ? ");
                int x = System.in.read();
                if (x == 'q') {
                    // skip(1) discards the character typed after the answer key, so it is not read
                    // as the next reply.
                    System.in.skip(1);
                    return 1;
                }
            }
            return 0;
        }

        // With -v, each entry from getWroteFiles is echoed after the compile, whether or not it
        // succeeded.
        if (verbose) {
            ArrayList v = javac.getWroteFiles();
            if (v != null) {
                int j = v.size();
                for (int i = 0; i < j; i++) {
                    System.out.println(v.get(i));
                }
                System.out.flush();
            }
        }

        // Display detail of compile errors
        if (!ok && !forceError) {
            // Errors are paged 20 screen lines at a time. A message counts one line plus one per
            // full 80 characters, so a 170-character error counts as 3.
            String[] errors = javac.getErrors();
            int i = 0;
            int j = 0;
            while (true) {
                i = 0;

                // Display the next page of errors
                while (i < 20) {
                    if (j >= errors.length) {
                        break;
                    }
                    i += errors[j].length() / 80;
                    System.out.println(errors[j++]);
                    i++;
                }

                // A full page waits for a key: q ends the listing, and Q or S in batch mode end it
                // with 1 or 2. Any other key, including Q or S in single mode, shows the next
                // page.
                if (i >= 20) {
                    System.out.print(":");
                    System.out.flush();
                    int x = System.in.read();
                    if (x == 'q') {
                        System.in.skip(1);
                    } else
                        if (multiple && x == 'Q') // Stop compile in subdirectory
                        {
                            System.in.skip(1);
                            ret = 1;
                        } else
                            if (multiple && x == 'S') // Stop recursive compile
                            {
                                System.in.skip(1);
                                ret = 2;
                            } else {
                                // Any other key shows the next page
                                continue;
                            }
                }
                // When the errors ended before a full page, or q was typed, batch mode asks
                // whether to continue: q, Q, n or N give 1, S gives 2, and anything else keeps 0.
                if (multiple && ret == 0) {
                    System.out.print("Continue ? ");
                    int x = System.in.read();
                    if (x == 'q' || x == 'Q' || x == 'n' || x == 'N') // Stop compile in subdirectory
                    {
                        System.in.skip(1);
                        ret = 1;
                    } else
                        if (x == 'S') // Stop recursive compile
                        {
                            System.in.skip(1);
                            ret = 2;
                        }
                }
                break;
            }
        }
        // With forceError set, the paging is skipped, this banner alone marks the failure, and ret
        // stays 0.
        if (!ok && forceError) {
            System.out.println("*** ERROR IN " + toCompile + " !!! ***");
        }
        return ret;
    }

    void loadAlias(String fileName) throws IOException {
        Properties prop = new Properties();
        // The file is read before the map is replaced, so a failing load leaves the old aliases in
        // place. On success every old entry is discarded, not merged.
        prop.load(new FileInputStream(fileName));
        alias = new TreeMap();
        for (Enumeration en = prop.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            String value = (String) prop.get(key);
            alias.put(key, value);
        }
    }

    /**
     * Copies the sorted map into a Properties object and writes it with a fixed header comment.
     * The output stream replaces any existing file of that name.
     */
    void saveAlias(String fileName) throws IOException {
        Properties prop = new Properties();
        Iterator it = alias.keySet().iterator();
        while (it.hasNext()) {
            String k = (String) it.next();
            String v = (String) alias.get(k);
            prop.put(k, v);
        }

        prop.save(new FileOutputStream(fileName), " Format: Alias Command");
    }

    /**
     * Prints the command summary, including the keys letCompile accepts while paging compile
     * errors.
     */
    void help() {
        System.out.println("FastComp version 1.6");
        System.out.println("root directory is " + System.getProperty("user.dir"));
        System.out.println("Commands:");
        System.out.println("  ClassName           compile ClassName.java");
        System.out.println("  *                   compile all .java in the current directory");
        System.out.println("  *r                  compile all .java recursively  in all directories");
        System.out.println("  make                compile all .java recursively  in all Zenvizo directory");
        System.out.println("  fe                  toggle the force error flag (don't stop on compiling error)");
        System.out.println("  cd [[/]dir]         change directory");
        System.out.println("  ls                  list .java files in directory (short format)");
        System.out.println("  ll                  list .java files in directory (long format)");
        System.out.println("  pwd                 display current directory");
        System.out.println("  clear               clear screen");
        System.out.println("  alias [name [cmd]]  show/set aliases");
        System.out.println("  unalias name        unset aliases");
        System.out.println("  save [name]         save aliases in named propertiy file");
        System.out.println("  load [name]         load aliases from named propertiy file");
        System.out.println("  q(uit)              quit FastComp");
        System.out.println();
        System.out.println("  on compiling errors :");
        System.out.println("    'q' quits errors list");
        System.out.println("    'Q' stops compiling into directory");
        System.out.println("    'S' stops recursive compiling");
        System.out.println();
    }
}
