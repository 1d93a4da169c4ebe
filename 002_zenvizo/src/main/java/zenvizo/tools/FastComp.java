/*
 * Runs an interactive console that reads one command per line from standard input and drives a
 * Javac object, which holds the current directory, lists entries and compiles classes. Commands
 * are checked in a fixed order, and any word that is not a command is looked up in an alias table;
 * otherwise it is compiled as a class name. Batch commands collect directories with lsDir and call
 * letCompile for each name; its return code (0 go on, 1 stop this directory, 2 stop the walk)
 * tells the loops when to stop. Aliases sit in a sorted map that can be loaded from or saved to a
 * properties file.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.util.StringFormatter;

public class FastComp {
  Javac javac;
  String lastComp;
  /**
   * Both flags are read by the constructor and handed to the Javac object it creates; verbose also
   * makes letCompile list the files written.
   */
  boolean verbose=false, deprecation=false;
  /**
   * Keys are command words and values are whole replacement lines; the TreeMap keeps listing and
   * saving in key order.
   */
  TreeMap alias=new TreeMap();
  /**
   * When true, letCompile prints one error marker line instead of paging the errors and asking
   * whether to continue, so batch runs never stop.
   */
  boolean forceError=false;
  /**
   * Starts true but is passed to javac only when the warn command toggles it.
   */
  boolean noWarn=true;
  String aliasProp="jcomp.prop"; // Property file for aliases

  /**
   * Read from the "version" system property; when it is null the prompt has no version suffix.
   */
  String version=System.getProperty("version");

  public
  FastComp() throws Exception {
    javac=new Javac();
  }
  
  /**
   * Options may come in any order; "-a" takes the next argument as the alias file, and a trailing
   * "-a" with nothing after it is ignored.
   */
  public
  FastComp(String argv[]) throws Exception {
    boolean internal=false;
    // get options
    for (int i=0;i<argv.length;i++)
      if (argv[i].equals("-v")) verbose=true;
      else if (argv[i].equals("-d")) deprecation=true;
      else if (argv[i].equals("-i")) internal=true;
      else if (argv[i].equals("-a") && i<argv.length-1) aliasProp=argv[++i];
    
    // load aliases...
    try { loadAlias(aliasProp); } catch (Exception e) {}
    
    // The Javac object is built only after all options are parsed, so "-v" and "-d" take effect
    // wherever they appear.
    javac=new Javac(verbose,deprecation);
    // These entries are added after the file is loaded, so they override file aliases with the
    // same key; a later load command replaces the whole map and drops them again.
    if (internal) {
      // add some aliases for Zenvizo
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

  public static void main(String argv[]) throws Exception {
    FastComp fastComp=new FastComp(argv);
    fastComp.processCommand();
  }

  public void
  processCommand() throws IOException {
    // line persists across iterations so that an alias can swap in its text and rerun the loop
    // without reading input.
    String line=null;
    String toCompile=null;
    boolean doAlias=false;
    // infinit loop over commands
    System.out.println("FastComp version "+"1.2"+" - type ? for help");
    BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
    while (true) {
      // After an alias expansion the prompt and the read are skipped, and the replacement text in
      // line is parsed as if typed.
      if (!doAlias) {
        String prompt=javac.getCwd();
        // A cwd of "./" means the root, shown as "/"; any other cwd gets a leading slash if it
        // lacks one, so "server/" prints as "javac:/server/>".
        if (prompt.equals("./")) prompt="/";
        System.out.print("javac");
        if (version!=null) System.out.print("-"+version);
        System.out.print(":");
        if (!prompt.startsWith("/")) System.out.print("/");
        System.out.print(prompt+">");
        if (lastComp!=null)
          System.out.print("("+lastComp+")");
        System.out.flush();
        line=in.readLine();
      } else doAlias=false;
      // End of input, such as Ctrl-D or a closed pipe, ends the loop like quit.
      if (line==null) return;
      toCompile=null;
      StringTokenizer st=new StringTokenizer(line);
      if (st.hasMoreTokens()) {
        String cmd=st.nextToken();
        if (cmd.equals("?")) {
          help();
        } else if (cmd.equals("q")||cmd.equals("quit")) {
          return;
        } else if (cmd.equals("clear")) {
          // Sends the ANSI escape ESC [2J, which clears the terminal screen.
          System.out.print((char) 27+"[2J");
        } else if (cmd.equals("cd")) {
          if (st.hasMoreTokens()) {
            cmd=st.nextToken();
            // if cd / then goto rootdir of variant...
            if (cmd.equals("/")) {
              // Both a bare "cd" and "cd /" go to ".", the root; the remembered class is forgotten
              // only when javac reports the change succeeded.
              if (javac.cd("."))
                lastComp=null;
            } else if (javac.cd(cmd))
              lastComp=null;
          } else {
            if (javac.cd("."))
              lastComp=null;
          }
        } else if (cmd.equals("ls") || cmd.equals("ll")) {
          // files first, then directories
          String lsLine=null;
          // max ends up one more than the longest name; with a 10-character longest name, max is
          // 11 and form is "%-13s".
          int max=0;
          Calendar calendar=new GregorianCalendar();
          String[] list=javac.list(true);
          if (list!=null) {
            for (int i=0;i<list.length;i++)
              if (list[i].length()>max)
                max=list[i].length();
            max++;
          }
          String form="%-"+(max+2)+"s";
          lsLine=null;
          for (int i=0;list!=null && i<list.length;i++) {
            // Each name is resolved against user.dir plus the current directory to decide whether
            // it is a directory; this pass skips directories so files print first.
            String pathName=System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
            File fp=new File(pathName.replace('/',File.separatorChar)+File.separator);
            if (fp.isDirectory()) continue;
            // Directories get a trailing slash, so in this pass the suffix is always empty.
            String str=list[i].concat(fp.isDirectory()?"/":"");
            if (cmd.equals("ll")) {
              // long format...
              if (fp.isDirectory()) {
                System.out.println(str);
              } else {
                // Calendar.MONTH is zero-based, hence the +1 below and the test "<9" for a leading
                // zero: October is 9 and prints "10", March is 2 and prints "03".
                calendar.setTime(new Date(fp.lastModified()));
                System.out.println(StringFormatter.printf(str,form)+
                                   StringFormatter.printf(fp.length(),"%7d")+"  "+
                                   (calendar.get(java.util.Calendar.MONTH)<9?"0":"")+(calendar.get(java.util.Calendar.MONTH)+1)+"/"+
                                   (calendar.get(java.util.Calendar.DATE)<10?"0":"")+calendar.get(java.util.Calendar.DATE)+" "+
                                   (calendar.get(java.util.Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(java.util.Calendar.HOUR_OF_DAY)+":"+
                                   (calendar.get(java.util.Calendar.MINUTE)<10?"0":"")+calendar.get(java.util.Calendar.MINUTE)+":"+
                                   (calendar.get(java.util.Calendar.SECOND)<10?"0":"")+calendar.get(java.util.Calendar.SECOND));
              }
            } else {
              String oldLsLine=lsLine;
              if (lsLine==null) lsLine=StringFormatter.printf(str,form);
              else lsLine+=" "+StringFormatter.printf(str,form);
              // Names are joined into a row until it passes 78 characters; then the row without
              // this name is printed and the name starts the next row. If each entry came out 13
              // wide, rows grow 13, 27, 41, 55, 69, 83, so five names fit per row.
              if (lsLine.length()>78) {
                System.out.println(oldLsLine);
                lsLine=StringFormatter.printf(str,form);
              }
            }
          }
          if (lsLine!=null)
            System.out.println(lsLine);

          // Second pass over the same list: only directories, each shown with a trailing slash,
          // laid out with the same column rule.
          lsLine=null;
          for (int i=0;list!=null && i<list.length;i++) {
            String pathName=System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
            File fp=new File(pathName.replace('/',File.separatorChar)+File.separator);
            if (!fp.isDirectory()) continue;
            String str=list[i].concat(fp.isDirectory()?"/":"");
            if (cmd.equals("ll")) {
              // long format...
              if (fp.isDirectory()) {
                System.out.println(str);
              } else {
                calendar.setTime(new Date(fp.lastModified()));
                System.out.println(StringFormatter.printf(str,form)+
                                   StringFormatter.printf(fp.length(),"%7d")+"  "+
                                   (calendar.get(java.util.Calendar.MONTH)<9?"0":"")+(calendar.get(java.util.Calendar.MONTH)+1)+"/"+
                                   (calendar.get(java.util.Calendar.DATE)<10?"0":"")+calendar.get(java.util.Calendar.DATE)+" "+
                                   (calendar.get(java.util.Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(java.util.Calendar.HOUR_OF_DAY)+":"+
                                   (calendar.get(java.util.Calendar.MINUTE)<10?"0":"")+calendar.get(java.util.Calendar.MINUTE)+":"+
                                   (calendar.get(java.util.Calendar.SECOND)<10?"0":"")+calendar.get(java.util.Calendar.SECOND));
              }
            } else {
              String oldLsLine=lsLine;
              if (lsLine==null) lsLine=StringFormatter.printf(str,form);
              else lsLine+=" "+StringFormatter.printf(str,form);
              if (lsLine.length()>78) {
                System.out.println(oldLsLine);
                lsLine=StringFormatter.printf(str,form);
              }
            }
          }
          if (lsLine!=null)
            System.out.println(lsLine);
        } else if (cmd.equals("ls") || cmd.equals("lll")) {
          // files only
          String lsLine=null;
          int max=0;
          Calendar calendar=new GregorianCalendar();
          String[] list=javac.list(true);
          if (list!=null) {
            for (int i=0;i<list.length;i++)
              if (list[i].length()>max)
                max=list[i].length();
            max++;
          }
          String form="%-"+(max+2)+"s";
          lsLine=null;
          // For lll, only the non-directory entries are listed, in rows built the same way as the
          // short listing.
          for (int i=0;list!=null && i<list.length;i++) {
            String pathName=System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
            File fp=new File(pathName.replace('/',File.separatorChar)+File.separator);
            if (fp.isDirectory()) continue;
            String str=list[i].concat(fp.isDirectory()?"/":"");
            if (cmd.equals("ll")) {
              // long format...
              if (fp.isDirectory()) {
                System.out.println(str);
              } else {
                calendar.setTime(new Date(fp.lastModified()));
                String heure=((calendar.get(java.util.Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(java.util.Calendar.HOUR_OF_DAY)+":"+
                              (calendar.get(java.util.Calendar.MINUTE)<10?"0":"")+calendar.get(java.util.Calendar.MINUTE)+":"+
                              (calendar.get(java.util.Calendar.SECOND)<10?"0":"")+calendar.get(java.util.Calendar.SECOND));
                System.out.println(StringFormatter.printf(str,form)+
                                   StringFormatter.printf(fp.length(),"%7d")+"  "+
                                   (calendar.get(java.util.Calendar.MONTH)<9?"0":"")+(calendar.get(java.util.Calendar.MONTH)+1)+"/"+
                                   (calendar.get(java.util.Calendar.DATE)<10?"0":"")+calendar.get(java.util.Calendar.DATE)+" "+
                                   (calendar.get(java.util.Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(java.util.Calendar.HOUR_OF_DAY)+":"+
                                   (calendar.get(java.util.Calendar.MINUTE)<10?"0":"")+calendar.get(java.util.Calendar.MINUTE));
              }
            } else {
              String oldLsLine=lsLine;
              if (lsLine==null) lsLine=StringFormatter.printf(str,form);
              else lsLine+=" "+StringFormatter.printf(str,form);
              if (lsLine.length()>78) {
                System.out.println(oldLsLine);
                lsLine=StringFormatter.printf(str,form);
              }
            }
          }
          if (lsLine!=null)
            System.out.println(lsLine);
	} else if (cmd.equals("fe")) {
          // Each "fe" flips the flag and echoes the new value.
          forceError=!forceError;
          System.out.println("forceError="+forceError);
        } else if (cmd.equals("tvv")) {
          javac.toggleVeryVerbose();
        } else if (cmd.equals("warn")) {
          noWarn=!noWarn;
          javac.setNowarn(noWarn);
        } else if (cmd.equals("pwd")) {
          String str=javac.getCwd();
          // Prints the absolute path, treating the root cwd "./" as empty so the result is
          // user.dir followed by "/".
          System.out.println(System.getProperty("user.dir")
                             +"/"+(str.equals("./")?"":str));
        } else if (cmd.equals("*")) {
          String[] list=javac.list(false);
          for (int i=0;list!=null && i<list.length;i++)
            if (letCompile(true,list[i].substring(0,list[i].length()-5))!=0) break;
          // Remembering "*" lets an empty line rerun the whole directory through the check further
          // down.
          lastComp=new String(cmd);
        } else if (cmd.equals("*r")) {
          // The starting directory is saved so the walk can return to it before compiling that
          // directory's own files.
          String current="/"+javac.getCwd();
          int ret=0;
          ArrayList todo=new ArrayList();
          // do recursive *
          lsDir(todo,null);
          // lsDir adds each child directory before its parent, so /a/b is compiled before /a.
          for(int i=0;i<todo.size();i++) {
          System.out.println("Entering directory `"+(String) todo.get(i)+"'");
          javac.cd((String) todo.get(i));
          String[] list=javac.list(false);
          // The empty-bodied loop compiles names until letCompile returns nonzero; ret keeps that
          // code for the checks below.
          for (int j=0;list!=null && j<list.length && (ret=letCompile(true,list[j].substring(0,list[j].length()-5)))==0;j++);
          // Return code 2 ends the whole walk; code 1 only ends the current directory and moves on
          // to the next.
          if (ret==2) break;
          System.out.println("Leaving directory `"+(String) todo.get(i)+"'");
        }
          javac.cd(current);
          // The starting directory's own files are compiled last, unless the walk was stopped with
          // code 2.
          if (ret!=2) {
          System.out.println("Entering directory `"+current+"'");
          String[] list=javac.list(false);
          for (int i=0;list!=null && i<list.length;i++)
            if (letCompile(true,list[i].substring(0,list[i].length()-5))!=0) break;
        }
        } else if (cmd.equals("*R") || cmd.equals("make") || cmd.equals("*S") || cmd.equals("*G")) {
          // Top-level directories that the make-style commands may enter; lsDir matches them as
          // path prefixes, so their subdirectories are included.
          String[] alldir={"/acp","/adt","/cadapter","/client",
			   "/connector","/convert",
			   "/data","/helper","/install","/jms",
			   "/jwt","/license","/manager","/printer",
			   "/scheduler","/server","/tnserver","/tools","/transaction",
			   "/util" };
	  String[] server={"/acp","/client",
			   "/connector","/convert",
			   "/data","/helper","/install","/jms",
			   "/license","/manager","/printer",
			   "/scheduler","/server","/tnserver","/tools","/transaction",
			   "/util" };
	  String[] gui={"/adt","/jwt"};

	  // These commands always start from the root, whatever the current directory was.
	  javac.cd(".");
	  String current="/"+javac.getCwd();
          ArrayList todo=new ArrayList();
	  if (cmd.equals("*R") || cmd.equals("make")) lsDir(todo,alldir);
	  else if (cmd.equals("*S")) lsDir(todo,server);
	  else if (cmd.equals("*G")) lsDir(todo,gui);
          int ret=0;
	  // Forcing errors keeps letCompile from paging or prompting, so every directory is compiled;
	  // failing names are collected instead.
	  forceError=true;
	  ArrayList bad=new ArrayList();
          for(int i=0;i<todo.size();i++) {
	    System.out.println("Entering directory `"+(String) todo.get(i)+"'");
	    javac.cd((String) todo.get(i));
	    String[] list=javac.list(false);
	    // Every file is attempted even after a failure, and each failing name is recorded without
	    // its directory.
	    for (int j=0;list!=null && j<list.length;j++)
	      if ((ret=letCompile(true,list[j].substring(0,list[j].length()-5)))!=0) {
		// bad file
		bad.add(list[j]);
	      }
	    System.out.println("Leaving directory `"+(String) todo.get(i)+"'");
        }
	  // The flag is left false afterwards, even if "fe" had turned it on before.
	  forceError=false;
	  if (bad.size()>0) System.out.println("*** FOUND ERRORS IN: ***");
	  for (int i=0;i<bad.size();i++) System.out.println(bad.get(i));

          javac.cd(".");
        } else if (cmd.equals("alias")) {
          // The table is listed only when the line is exactly "alias"; any other text after the
          // word is ignored.
          if (line.equals("alias")) {
            Iterator it=alias.keySet().iterator();
            while (it.hasNext()) {
              String k=(String) it.next();
              System.out.println("\t"+StringFormatter.printf(k,"%-5s")+" = '"+alias.get(k)+"'");
            }
          }
        } else if (cmd.equals("load")) {
          if (st.hasMoreTokens())
            aliasProp=st.nextToken();
          // A failed load is reported here, while at startup the same failure is silently ignored.
          try { loadAlias(aliasProp); }
          catch (Exception e) { System.err.println(aliasProp+": "+e.getMessage()); }
        } else if (cmd.equals("save")) {
          if (st.hasMoreTokens())
            aliasProp=st.nextToken();
          try { saveAlias(aliasProp); }
          catch (Exception e) { System.err.println(aliasProp+": "+e.getMessage()); }
        } else  {
          // The first token is looked up as an alias; on a hit the whole line is replaced by the
          // alias value, so any other tokens typed are dropped.
          String a=(String) alias.get(cmd);
          if (a!=null) {
            line=a;
            doAlias=true;
            continue; // redo loop with a new value
          }
          // we have to compile a class...
          toCompile=cmd;
          // remove the .java if any
          if (toCompile.endsWith(".java"))
            toCompile=toCompile.substring(0,toCompile.length()-5);
          // The name as typed, with any ".java" left on, becomes the class that an empty line
          // compiles again.
          lastComp=new String(cmd);
        }
      } else {
        // a carriage return, compile again the last class (if any)
        toCompile=lastComp;
      }
      
      // if a class we have to compile
      if (toCompile!=null) {
        // An empty line after "*" arrives here with lastComp equal to "*" and reruns the whole
        // directory.
        if (toCompile.equals("*")) {
          String[] list=javac.list(false);
          for (int i=0;list!=null && i<list.length;i++)
            if (letCompile(true,list[i].substring(0,list[i].length()-5))!=0) break;
        } else {
          // A single compile passes false, so letCompile never asks whether to continue.
          letCompile(false,toCompile);
        }
      }
    }
  }
  
  /**
   * Walks subdirectories depth-first by changing javac's directory down and back; each path is
   * added after its own subdirectories. When only is null every directory is taken, otherwise just
   * paths starting with one of its entries.
   */
  void lsDir(ArrayList todo,String[] only) {
    String[] list=javac.list(true);
    for (int i=0;list!=null && i<list.length;i++) {
      String pathName=System.getProperty("user.dir")+"/"+javac.getCwd()+list[i];
      File fp=new File(pathName.replace('/',File.separatorChar)+File.separator);
      if (fp.isDirectory()) {
        String s="/"+javac.getCwd();
	String old=s;

        s+=list[i];
	// At the root, getCwd gives "./", so "/./server" becomes "/server".
	if (s.startsWith("/./")) s=s.substring(2);
	if (only==null || isIn(s,only)) {
	  // The recursion depends on javac's current directory, so it must be restored to old before
	  // the next entry is checked.
	  javac.cd(s);
	  lsDir(todo,only);
	  javac.cd(old);
	  todo.add(s);
	}

      }
    }
  }

  /**
   * A prefix test, so "/server/util" matches the entry "/server".
   */
  private boolean isIn(String s,String[] tab) {
    for (int i=0;i<tab.length;i++)
      if (s.startsWith(tab[i])) return true;
    return false;
  }
  
  /**
     Compilles toCompile.
     
     @param multiple true when compiling several classes in a row
     @param toCompile name of the class to compile, without .java
     returns a value != 0 if you want to stop compiling
     (1 stops the directory, 2 stops recursive compiling)
  */
  int
  letCompile(boolean multiple,String toCompile) throws IOException {
    // Stays 0 unless the error pager or the continue prompt asks to stop.
    int ret=0;
    boolean ok;
    try {
      ok=javac.compile(toCompile);
    } catch (IOException e) {
      System.out.println(e.toString());
      // On an I/O failure during a batch, only 'q' stops the directory; any other key, or a single
      // compile, returns 0 and goes on.
      if (multiple) { // ask to continue compiling...
        System.out.print("Continue ? ");
        int x=System.in.read();
        if (x=='q') {  // note that read echo the 'q'
          // Skips one more character, meant to be the line end typed after the key.
          System.in.skip(1);
          return 1;
        }
      }
      return 0;
    }
    if (verbose) {
      ArrayList v=javac.getWroteFiles();
      int j=v.size();
      for (int i=0;i<j;i++)
        System.out.println("*** WROTE "+v.get(i));
      System.out.flush();
    }
    // Errors are paged only when compilation failed and forceError is off; with forceError on,
    // only the marker line below is printed.
    if (!ok && !forceError) {
      String[] errors=javac.getErrors();
      int i=0,j=0;
      for (;;) {
        // only display 20 lines at a time
        for (i=0;i<20;) {
          if (j>=errors.length) break;
          // Each error counts as one screen line plus one more per full 80 characters, so a
          // 170-character error counts as 3 of the 20 lines.
          i+=(errors[j].length()/80); // a line can be over 80 characters
          System.out.println(errors[j++]);
          i++;
        }
        // Fewer than 20 counted lines means the list ran out before the page filled, so there is
        // nothing left to page.
        if (i<20) break; // end errors
        // ask if continue to print errors...
        System.out.print(":");
        System.out.flush();
        int x=System.in.read();
        // stop errors output immediatly
        if (x=='q') {
          // 'q' only ends the listing; Q (code 1) and S (code 2) also stop the batch and count
          // only when several classes are being compiled.
          System.in.skip(1);
          break;
        } else if (multiple && x=='Q') {
          System.in.skip(1);
          ret=1;
          break;
        } else if (multiple && x=='S') {
          System.in.skip(1);
          ret=2;
          break;
        }
        // any other key shows the next page
      }
      // Asked only when the pager did not already choose a stop code; q, Q, n or N give 1, S gives
      // 2, and any other key continues.
      if (multiple && ret==0) {
        // ask to continue compiling...
        System.out.print("Continue ? ");
        int x=System.in.read();
        if (x!='q' && x!='Q' && x!='n' && x!='N') {
          if (x=='S') {
            System.in.skip(1);
            ret=2;
          }
        }
        else {
          System.in.skip(1);
          ret=1;
        }
      }
    }
    // In forced mode this marker line is the only error output, which lets batch runs go on
    // without pausing.
    if (!ok && forceError) System.out.println("*** ERROR IN "+toCompile+" !!! ***");
    return ret;
  }

  void loadAlias(String fileName) throws IOException {
    java.util.Properties prop=new java.util.Properties();
    prop.load(new java.io.FileInputStream(fileName));
    // The map is replaced rather than merged, so aliases not in the file are lost; values are
    // copied over with their keys unchanged.
    alias=new TreeMap();
    Enumeration en=prop.keys();
    while (en.hasMoreElements()) {
      String key=(String) en.nextElement();
      String value=(String) prop.get(key);
      alias.put(key,value);
    }
  }
  
  /**
   * Copies every alias into a Properties object and writes it with a header comment, in the
   * key=value form loadAlias reads back.
   */
  void saveAlias(String fileName) throws IOException {
    java.util.Properties prop=new java.util.Properties();
    Iterator it=alias.keySet().iterator();
    while (it.hasNext()) {
      String k=(String) it.next();
      String v=(String) alias.get(k);
      prop.put(k,v);
    }
    prop.save(new java.io.FileOutputStream(fileName), " Format: Alias Command");
  }
  
  /**
   * Prints the command summary and the root directory taken from user.dir.
   */
  void help() {
    System.out.println("FastComp version "+"1.2");
    System.out.println("root directory is "+System.getProperty("user.dir"));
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
