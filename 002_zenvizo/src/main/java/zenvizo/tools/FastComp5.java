/*
 * An interactive console that compiles Java sources one class, one directory or one directory tree
 * at a time through a Javac5 instance, which also holds the current directory. processCommand
 * reads a line, expands aliases by feeding the alias text back through the same loop, and either
 * runs a built-in command or hands a class name to letCompile. letCompile returns 0 to go on, 1 to
 * stop the current file list and 2 to stop a whole tree walk, and the batch commands test those
 * codes. lsDir builds the tree order those batch commands walk, and aliases live in a sorted map
 * that can be loaded from and saved to a properties file.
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

public class FastComp5
{
  /**
   * Owns the working directory for every command: ls, cd, pwd and each compile go through this
   * object, so changing directory here changes what the next compile sees.
   */
  Javac5 javac;
  /**
   * Name shown in brackets in the prompt and compiled again when an empty line is entered; a cd
   * that returns true clears it.
   */
  String lastComp;
  boolean verbose=false;
  boolean deprecation=false;
  TreeMap alias=new TreeMap();
  /**
   * When true, a failed compile prints one error line instead of paging the messages, so batch
   * runs never wait on the keyboard.
   */
  boolean forceError=false;
  /**
   * Starts true; the warn command flips it and passes the new value to javac.
   */
  boolean noWarn=true;
  /**
   * Properties file used at startup and by load and save when they are given no name; a name given
   * to either replaces it for later calls.
   */
  String aliasProp="jcomp.prop";
  String version;

  /**
   * Builds a console with default javac settings, no aliases and no argument parsing.
   */
  public FastComp5() throws Exception
  {
    version=System.getProperty("version");
    javac=new Javac5();
  }

  /**
   * Reads the options -v, -d, -i and -a file; any other argument is ignored, and a trailing -a
   * with no file name leaves the default alias file.
   */
  public FastComp5(String[] args) throws Exception
  {
    version=System.getProperty("version");
    boolean internal=false;
    for(int i=0;i<args.length;i++)
    {
      if(args[i].equals("-v"))
        verbose=true;
      else
      if(args[i].equals("-d"))
        deprecation=true;
      else
      if(args[i].equals("-i"))
        internal=true;
      else
      if(args[i].equals("-a") && i<args.length-1)
        aliasProp=args[++i];
    }
    // A missing or unreadable alias file at startup is ignored, leaving the map empty.
    try 
    { 
      loadAlias(aliasProp); 
    }
    catch(Exception e) {}
    // Created after option parsing, so -v and -d reach the compiler.
    javac=new Javac5(verbose, deprecation);

    // These entries go in after the file is loaded, so they override file entries with the same
    // key; a later load replaces the whole map and drops them. Most values are cd commands, the
    // rest are class names that compile when expanded.
    if(internal)
    {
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

  public static void main(String[] argv) throws Exception
  {
    FastComp5 fastComp=null;

    fastComp=new FastComp5(argv);
    fastComp.processCommand();
  }

  /**
   * Main loop; it ends on q, quit or end of input. An alias sets doAlias and continues, so the
   * next pass skips reading and parses the alias text as if typed, and an alias that expands to
   * another alias is expanded again.
   */
  public void processCommand() throws IOException
  {
    String line=null;
    String toCompile=null;
    boolean doAlias=false;

    System.out.println("FastComp version 1.5 - type ? for help");

    BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
    while(true)
    {
      if(!doAlias)
      {
        String prompt=javac.getCwd();
        // The root is kept as "./" and shown as "/", so at the root the prompt reads
        // javac-<version>:/>, followed by the last compiled name in brackets if one is set.
        if(prompt.equals("./"))
          prompt="/";
        System.out.print("javac-"+version+":");
        if(!prompt.startsWith("/"))
          System.out.print("/");
        System.out.print(prompt+">");
        if(lastComp!=null)
          System.out.print("("+lastComp+")");
        System.out.flush();

        line=in.readLine();
      }
      else
        doAlias=false;
      // Also reached when an alias expanded to nothing, since line then holds the alias value.
      if(line==null)
        break;

      toCompile=null;
      StringTokenizer st=new StringTokenizer(line);
      if(st.hasMoreTokens())
      {
        String cmd=st.nextToken();
        if(cmd.equals("?"))
          help();
        else
        if(cmd.equals("q") || cmd.equals("quit"))
          break;
        else
        if(cmd.equals("clear"))
          System.out.print("\033[2J");
        else
        if(cmd.equals("cd"))
        {
          // A bare cd and cd / both go to "."; lastComp is cleared only when javac reports the
          // change worked.
          if(st.hasMoreTokens())
          {
            cmd=st.nextToken();
            if(cmd.equals("/"))
            {
              if(javac.cd("."))
                lastComp=null;
            }
            else
            if(javac.cd(cmd))
              lastComp=null;
          }
          else
          if(javac.cd("."))
            lastComp=null;
        }
        else
        if(cmd.equals("ls") || cmd.equals("ll"))
        {
          String lsLine=null;

          // find longuest name
          int max=0;
          Calendar calendar=new GregorianCalendar();
          String[] list=javac.list(true);
          if(list!=null)
          {
            for(int i=0;i<list.length;i++)
            {
              if(list[i].length()>max)
                max=list[i].length();
            }
            // Width is the longest name plus three: a longest name of 10 gives max 11 and the
            // format %-13s, so columns line up.
            max++;
          }
          String form="%-"+(max+2)+"s";

          // files first
          lsLine=null;
          for(int i=0;list!=null && i<list.length;i++)
          {
            
            // Entries from list are relative to the current directory, so the full path is rebuilt
            // from user.dir and the cwd before asking whether it is a directory.
            String pathName = System.getProperty("user.dir") + "/" +javac.getCwd() + list[i];
            File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
            // This pass prints plain files only; the second pass below prints directories, so
            // files always come first.
            if (!fp.isDirectory()) { 
                    
            	String str=list[i]+(fp.isDirectory()?"/":"");
            	if (cmd.equals("ll")) {
            		if (fp.isDirectory()) {
            			System.out.println(str);
            		} else {
            		           			
            			// The long form prints size and a MM/DD HH:MM:SS stamp; MONTH is
            			// zero-based, so index 2 is printed as 03 after the +1 and the <9 padding
            			// test.
            			calendar.setTime(new Date(fp.lastModified()));
            			System.out.println(StringFormatter.printf(str,form)+StringFormatter.printf(fp.length(), "%7d")+
        						"  "+(calendar.get(Calendar.MONTH)<9?"0":"")+(calendar.get(Calendar.MONTH)+1)+
        						"/"+(calendar.get(Calendar.DAY_OF_MONTH)<10?"0":"")+calendar.get(Calendar.DAY_OF_MONTH)+
        						" "+(calendar.get(Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(Calendar.HOUR_OF_DAY)+
        						":"+ (calendar.get(Calendar.MINUTE)<10?"0":"")+calendar.get(Calendar.MINUTE)+
        						":"+ (calendar.get(Calendar.SECOND)<10?"0":"")+calendar.get(Calendar.SECOND));

            		}
            	} else {
            		// The line before appending is kept so that, once the line passes 78
            		// characters, the old line is printed and the entry that overflowed starts the
            		// next one.
            		String oldLsLine=lsLine;
            		if(lsLine==null)
            			lsLine=StringFormatter.printf(str,form);
            		else
            			lsLine+=" "+StringFormatter.printf(str,form);
            		if(lsLine.length()>78)
            		{
            			System.out.println(oldLsLine);
            			lsLine=StringFormatter.printf(str,form);
            		}
            	}
            }
          }
          if(lsLine!=null)
            System.out.println(lsLine);
          
          // then directories
          lsLine=null;
          for(int i=0;list!=null && i<list.length;i++)
          {
            
            String pathName = System.getProperty("user.dir") + "/" +javac.getCwd() + list[i];
            File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
            if (fp.isDirectory()) { 
                    
            	String str=list[i]+(fp.isDirectory()?"/":"");
            	if (cmd.equals("ll")) {
            		if (fp.isDirectory()) {
            			System.out.println(str);
            		} else {
            		           			
            			calendar.setTime(new Date(fp.lastModified()));
            			System.out.println(StringFormatter.printf(str,form)+StringFormatter.printf(fp.length(), "%7d")+
        						"  "+(calendar.get(Calendar.MONTH)<9?"0":"")+(calendar.get(Calendar.MONTH)+1)+
        						"/"+(calendar.get(Calendar.DAY_OF_MONTH)<10?"0":"")+calendar.get(Calendar.DAY_OF_MONTH)+
        						" "+(calendar.get(Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(Calendar.HOUR_OF_DAY)+
        						":"+ (calendar.get(Calendar.MINUTE)<10?"0":"")+calendar.get(Calendar.MINUTE)+
        						":"+ (calendar.get(Calendar.SECOND)<10?"0":"")+calendar.get(Calendar.SECOND));

            		}
            	} else {
            		String oldLsLine=lsLine;
            		if(lsLine==null)
            			lsLine=StringFormatter.printf(str,form);
            		else
            			lsLine+=" "+StringFormatter.printf(str,form);
            		if(lsLine.length()>78)
            		{
            			System.out.println(oldLsLine);
            			lsLine=StringFormatter.printf(str,form);
            		}
            	}
            }
          }
          if(lsLine!=null)
            System.out.println(lsLine);
        }
        else
        if(cmd.equals("ls") || cmd.equals("lll"))
        {
          String lsLine=null;

          // find longuest name
          int max=0;
          Calendar calendar=new GregorianCalendar();
          String[] list=javac.list(true);
          if(list!=null)
          {
            for(int i=0;i<list.length;i++)
            {
              if(list[i].length()>max)
                max=list[i].length();
            }
            max++;
          }
          String form="%-"+(max+2)+"s";

          lsLine=null;
          for(int i=0;list!=null && i<list.length;i++)
          {
            
            String pathName = System.getProperty("user.dir") + "/" +javac.getCwd() + list[i];
            File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
            if (!fp.isDirectory()) { 
                    
            	String str=list[i]+(fp.isDirectory()?"/":"");
            	if (cmd.equals("ll")) {
            		if (fp.isDirectory()) {
            			System.out.println(str);
            		} else {
            			calendar.setTime(new Date(fp.lastModified()));
        				String heure = (calendar.get(Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(Calendar.HOUR_OF_DAY)+
        				":"+ (calendar.get(Calendar.MINUTE)<10?"0":"")+calendar.get(Calendar.MINUTE)+
        				":"+ (calendar.get(Calendar.SECOND)<10?"0":"")+calendar.get(Calendar.SECOND);
        				System.out.println(StringFormatter.printf(str,form)+StringFormatter.printf(fp.length(), "%7d")+
        						"  "+(calendar.get(Calendar.MONTH)<9?"0":"")+(calendar.get(Calendar.MONTH)+1)+
        						"/"+(calendar.get(Calendar.DAY_OF_MONTH)<10?"0":"")+calendar.get(Calendar.DAY_OF_MONTH)+
        						" "+(calendar.get(Calendar.HOUR_OF_DAY)<10?"0":"")+calendar.get(Calendar.HOUR_OF_DAY)+
        						":"+ (calendar.get(Calendar.MINUTE)<10?"0":"")+calendar.get(Calendar.MINUTE));
            		}
            	} else {
            		String oldLsLine=lsLine;
            		if(lsLine==null)
            			lsLine=StringFormatter.printf(str,form);
            		else
            			lsLine+=" "+StringFormatter.printf(str,form);
            		if(lsLine.length()>78)
            		{
            			System.out.println(oldLsLine);
            			lsLine=StringFormatter.printf(str,form);
            		}
            	}
            }
          }
          if(lsLine!=null)
            System.out.println(lsLine);
        }
        else
        if(cmd.equals("fe"))
        {
          // Only flips the flag for single and * compiles; the tree build commands below set it
          // themselves.
          forceError=!forceError;
          System.out.println("forceError="+forceError);
        }
        else
        if(cmd.equals("tvv"))
        {
          javac.toggleVeryVerbose();
        }
        else
        if(cmd.equals("warn"))
        {
          noWarn=!noWarn;
          javac.setNowarn(noWarn);
        }
        else
        if(cmd.equals("pwd"))
        {
          String str=javac.getCwd();
          // The root "./" is printed as an empty suffix, giving user.dir followed by a slash.
          System.out.println(System.getProperty("user.dir")+"/"+(str.equals("./")?"":str));
        }
        else
        if(cmd.equals("*"))       // compile all in current dir
        {
          // Each name has its last five characters removed before compiling, so Foo.java becomes
          // Foo; any non-zero return stops the list.
          String[] list=javac.list(false);
          for(int i=0;list!=null && i<list.length;i++)
          {
            if(letCompile(true,list[i].substring(0,list[i].length()-5))!=0)
              break;
          }
          lastComp=new String(cmd);
        }
        else
        if(cmd.equals("*r"))       // compile all folders tree
        {
          // The starting directory is saved so the walk can return to it and compile it last.
          String current="/"+javac.getCwd();
          ArrayList todo=new ArrayList();

          lsDir(todo,null);

          int ret=0;
          for(int i=0;i<todo.size();i++)
          {
            System.out.println("Entering directory `"+(String)todo.get(i)+"'");
            javac.cd((String)todo.get(i));

            String[] list=javac.list(false);
            for(int j=0;list!=null && j<list.length;j++)
            {
              if((ret=letCompile(true,list[j].substring(0,list[j].length()-5)))!=0)
                break;
            }
            // Code 1 only ends the current directory's list; code 2 also ends the walk and skips
            // compiling the starting directory.
            if(ret==2)
              break;
            System.out.println("Leaving directory `"+(String)todo.get(i)+"'");
          }
          javac.cd(current);
          if(ret!=2)
          {
            System.out.println("Entering directory `"+current+"'");
            String[] list=javac.list(false);
            for(int j=0;list!=null && j<list.length;j++)
            {
              if(letCompile(true,list[j].substring(0,list[j].length()-5))!=0)
                break;
            }
          }
        }
        else
        if(cmd.equals("*R") || cmd.equals("make") || cmd.equals("*S") || cmd.equals("*G")) // compile all folders tree with errors
        {
          // Entries are matched as prefixes of "/"-rooted paths in isIn.
          String[] alldir=
            {"/acp", "/adt", "/cadapter", "/client", "/connector", "/convert", "/data", "/helper", "/install", "/jms", "/jwt", "/license", "/manager", "/printer", "/scheduler", "/server", "/tnserver", "/tools", "/transaction", "/util"};
          String[] server=
            {"/acp", "/client", "/connector", "/convert", "/data", "/helper", "/install", "/jms", "/license", "/manager", "/printer", "/scheduler", "/server", "/tnserver", "/tools", "/transaction", "/util"};
          String[] gui=
            {"/adt", "/jwt"};

          // These commands always start from the root, whatever the current directory.
          javac.cd(".");
          String current="/"+javac.getCwd();

          ArrayList todo=new ArrayList();
          if(cmd.equals("*R") || cmd.equals("make"))
            lsDir(todo,alldir);
          else
          if(cmd.equals("*S"))
            lsDir(todo,server);
          else
          if(cmd.equals("*G"))
            lsDir(todo,gui);

          int ret=0;
          // Forced on so that errors do not page and each failing file is collected; afterwards
          // the flag is false whatever fe had set.
          forceError=true;
          ArrayList bad=new ArrayList();
          for(int i=0;i<todo.size();i++)
          {
            System.out.println("Entering directory `"+(String)todo.get(i)+"'");
            javac.cd((String)todo.get(i));
            String[] list=javac.list(false);
            for(int j=0;list!=null && j<list.length;j++)
            {
              // Unlike *r, a failure does not stop the list, so every file in every chosen
              // directory is tried.
              if((ret=letCompile(true,list[j].substring(0,list[j].length()-5)))!=0)
                bad.add(list[j]);
            }
            System.out.println("Leaving directory `"+(String)todo.get(i)+"'");
          }
          forceError=false;
          if(bad.size()>0)
            System.out.println("*** FOUND ERRORS IN: ***");
          for(int i=0;i<bad.size();i++)
          {
            System.out.println((String)bad.get(i));
          }
          javac.cd(".");
        }
        else
        if(cmd.equals("alias"))
        {
          // Only the bare word lists aliases; alias followed by anything prints nothing.
          if(line.equals("alias"))
          {
            Iterator it=alias.keySet().iterator();
            while(it.hasNext())
            {
              String k=(String)it.next();
              System.out.println("\t"+StringFormatter.printf(k,"%-5s")+" = '"+alias.get(k)+"'");
            }
          }
        }
        else
        if(cmd.equals("load"))
        {
          if(st.hasMoreTokens())
            aliasProp=st.nextToken();

          try 
          { 
            loadAlias(aliasProp); 
          }
          catch(Exception e) 
          {
            System.err.println(aliasProp+": "+e.getMessage());;
          }
        }
        else
        if(cmd.equals("save"))
        {
          if(st.hasMoreTokens())
            aliasProp=st.nextToken();

          try 
          { 
            saveAlias(aliasProp); 
          }
          catch(Exception e) 
          {
            System.err.println(aliasProp+": "+e.getMessage());;
          }
        }
        else
        {
          // Any other word is looked up as an alias first; if none matches it is taken as a class
          // name and remembered in lastComp.
          String aliasCmd=(String)alias.get(cmd);
          if(aliasCmd!=null)
          {
            line=aliasCmd;
            doAlias=true;
            continue;
          }

          toCompile=cmd;
          lastComp=new String(cmd);
        }
      }
      else
      {
        // An empty line repeats the last compile, including * when that was the last command.
        toCompile=lastComp;
      }

      if(toCompile!=null)
      {
        // lastComp can hold * from an earlier compile-all, so an empty line then compiles the
        // whole directory again.
        if(toCompile.equals("*"))
        {
          String[] list=javac.list(false);
          for(int i=0;list!=null && i<list.length;i++)
          {
            if(letCompile(true,list[i].substring(0,list[i].length()-5))!=0)
              break;
          }
        }
        else
          letCompile(false,toCompile);
      }
    }
  }

  void lsDir(ArrayList todo, String[] only)
  {
    String[] list=javac.list(true);

    for(int i=0;list!=null && i<list.length;i++)
    {
      
      String pathName = System.getProperty("user.dir") + "/" +javac.getCwd() + list[i];
      File fp = new File(pathName.replace('/', File.separatorChar) + File.separator);
      if (fp.isDirectory()) { 
              
      	String old="/"+javac.getCwd();
        String s=old+list[i];
        // At the root the cwd is "./", so "/./util" is cut to "/util" to match the prefixes in
        // only.
        if(s.startsWith("/./"))
          s=s.substring(2);
        // A directory that fails the filter is not entered, so nothing below it is listed either.
        if(only==null || isIn(s,only))
        {
          // recurse
          javac.cd(s);
          lsDir(todo,only);
          javac.cd(old);
  
          // add to list
          todo.add(s);
        }
      }
    }
  }

  /**
   * Plain prefix test: "/util" matches "/util/x" and also any path that only begins with those
   * characters, such as "/utility".
   */
  private boolean isIn(String s, String[] tab)
  {
    for(int i=0;i<tab.length;i++)
    {
      if(s.startsWith(tab[i]))
        return true;
    }
    return false;
  }

  /**
   * Compiles one class and returns 0 to go on, 1 to stop the current list or 2 to stop a tree
   * walk; the stop codes are only chosen when multiple is true or while answering the paging
   * prompt.
   */
  int letCompile(boolean multiple, String toCompile) throws IOException
  {
    int ret=0;
    boolean ok;

    try
    { 
      ok=javac.compile(toCompile);
    }
    catch(IOException e)
    { 
      System.out.println(e.toString()); 
      // In a batch the user is asked whether to go on; only q gives 1, and any other key, or a
      // single compile, gives 0.
      if(multiple) 
      {
        System.out.print("Continue ? ");
        int x=System.in.read();
        if(x=='q')
        {
          // Skips the one character that follows the key, such as the Enter that ended the answer.
          System.in.skip(1);
          return 1;
        }
      }
      return 0;
    }

    // With -v each file javac reports as written is listed after the compile.
    if(verbose)
    {
      ArrayList wrote=javac.getWroteFiles();
      for(int i=0,j=wrote.size();i<j;i++)
      {
        System.out.println("*** WROTE "+(String)wrote.get(i));
      }
      System.out.flush();
    }

    // Errors are shown only when the compile failed and forceError is off; with forceError on, the
    // one-line message below is printed instead.
    if(!ok && !forceError)
    {
      String[] errors=javac.getErrors();
      // page through the errors, 20 lines at a time
      for(int i=0,j=0;;i=0)
      {
        for(;i<20 && j<errors.length;)
        {
          // Each message counts as one line plus one more per full 80 characters, so a
          // 170-character message uses 3 of the 20 lines on a page.
          i=i+errors[j].length()/80;
          System.out.println(errors[j++]);
          i++;
        }
        // A full page waits for a key: q ends the list, Q or S give 1 or 2 in a batch, and any
        // other key shows the next page.
        if(i>=20)
        {
          i=0;
          System.out.print(":");
          System.out.flush();

          int x=System.in.read();
          if(x=='q')
          {
            System.in.skip(1);
          }
          else
          if(multiple && x=='Q')
          {
            System.in.skip(1);
            ret=1;
          }
          else
          if(multiple && x=='S')
          {
            System.in.skip(1);
            ret=2;
          }
          else
            continue;
        }

        // Reached once the list ends or paging is stopped; a batch still asks whether to go on
        // unless paging already chose a stop code, and S here also gives 2.
        if(multiple && ret==0)
        {
          System.out.print("Continue ? ");
          int x=System.in.read();
          if(x=='q' || x=='Q' || x=='n' || x=='N') 
          {
            System.in.skip(1);
            ret=1;
          }
          else
          if(x=='S')
          {
            System.in.skip(1);
            ret=2;
          }
        }
        break;
      }
    }
    if(!ok && forceError)
    {
      System.out.println("*** ERROR IN "+toCompile+" !!! ***");
    }

    return ret;
  }

  /**
   * Replaces the whole alias map with the file's entries, so aliases not in the file are lost; a
   * read failure leaves the map as it was, since it is only swapped after the load.
   */
  void loadAlias(String fileName) throws IOException
  {
    Properties prop=new Properties();
    prop.load(new FileInputStream(fileName));
    alias=new TreeMap();
    Enumeration en=prop.keys();
    while(en.hasMoreElements())
    {
      String key=(String)en.nextElement();
      String value=(String)prop.get(key);
      alias.put(key,value);
    }
  }

  /**
   * Writes every alias as a property, with a header comment giving the key = command form.
   */
  void saveAlias(String fileName) throws IOException
  {
    Properties prop=new Properties();
    Iterator it=alias.keySet().iterator();
    while(it.hasNext())
    {
      String k=(String)it.next();
      String v=(String)alias.get(k);
      prop.put(k,v);
    }
    prop.save(new FileOutputStream(fileName), " Format: Alias Command");
  }

  /**
   * Prints the command summary and the key meanings used while paging errors.
   */
  void help()
  {
    System.out.println("FastComp version 1.5");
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
