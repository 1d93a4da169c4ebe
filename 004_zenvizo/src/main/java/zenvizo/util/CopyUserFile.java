/*
 * Moves files between each user's home directory and shared system directories, in two directions.
 * copyFrom takes files from user-relative source folders into a system folder and prefixes them
 * with the user name; copyTo takes user-prefixed files from system folders back into the users'
 * folders and strips the prefix. Both methods build the user list with getUser, from principals,
 * an optional SshAuthentication bean or a single userDir fallback. Then, per user and per
 * configured pair, they list eligible files, copy each one, delete the source, apply optional AES
 * decryption or encryption and optionally create a ctrl-file. The compiled fromFilter patterns sit
 * in a field that copyFrom fills before listing and that accepted and matchesFilter read, while
 * diagnostics go to the err writer and to a log4j logger set up lazily when a loggerName is given.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshUserBean;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * This class moves files between users home directories and system directories,
 * with optional control files, AES encryption and log4j daily rolling tracking.
 * -quiet to not output debugging information
 **/
@ClassVersion(
  date = { "26/06/2019", "03/07/2019", "11/02/2020" }, 
  reason = { "ctrl-file (test/create) + aes", "bug fixed : add user options as parameters", "added log4j" }
  )
public class CopyUserFile {
  public final static boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone")); // standalone mode: principals read from conf file
  // Stays null unless initLog finds a loggerName; every log4j call below is guarded by a null
  // check, so without a name logging is simply skipped.
  Logger log4j;
  String name = "CopyUserFile"; // bean name property
  String userFilter; // user home directory must contain this filter (optional)
  ArrayList<String[]> from = new ArrayList<String[]>(); // copyFrom pairs: user relative source, system destination
  ArrayList<String[]> to = new ArrayList<String[]>(); // copyTo pairs: system source, user relative destination
  int delay; // minimum file age in millisec before copy
  boolean preserveDate; // copy file date from orig file to dest
  // Enables detailed messages on err, including per-file filter decisions and stack traces for
  // filter and authenticator errors.
  boolean debug;
  // Only copyFrom uses verbose, for its user-skip messages and the fromFilter notice; copyTo
  // reports the same skips under debug instead.
  boolean verbose;
  boolean trace; // trace copy operations
  String authenticator; // optional SshAuthentication bean providing additional users
  String fromFilter; // copyFrom file name filters separated by ';' (prefix regex= for a raw regex)
  // Filled by copyFrom and kept after it returns; null lets every name pass, while an empty array,
  // left when every entry was rejected, lets no name pass.
  Pattern[] patterns; // compiled fromFilter, no getter/setter
  boolean unzip; // unzip zip files containing a single file on copyFrom
  boolean disablePrincipals; // do not read users from principals
  String userDir; // home directory used when no user is found
  // control files
  String fromControlFile; // copyFrom: extension for file control name (relative to data file name)
  String fromCreateCtrl; // copyFrom: extension of the ctrl-file created after copy
  String fromCreateCtrlFilter; // copyFrom: filters on files for which a ctrl-file is created
  String toControlFile; // copyTo: extension for file control name (relative to data file name)
  String toCreateCtrl; // copyTo: extension of the ctrl-file created after copy
  String toCreateCtrlFilter; // copyTo: filters on files for which a ctrl-file is created
  // aes encryption
  String aesKey; // AES secret key
  String aesIv; // AES initialization vector
  // Serves as the log4j logger name, the appender name and the log file base name; when it is
  // empty, no logging is set up.
  String loggerName;
  String loggerDir; // default ${zenvizo.base}${/}logs${/}
  // Autoflushing writer over System.err that receives all diagnostics, including copy errors,
  // which are printed even when debug is off.
  PrintWriter err=new PrintWriter(System.err,true);

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  public String getUserFilter() {
    return userFilter;
  }
  public void setUserFilter(String userFilter) {
    this.userFilter = userFilter;
  }

  public int getDelay() {
    return delay;
  }
  public void setDelay(int delay) {
    this.delay = delay;
  }

  public boolean isPreserveDate() {
    return preserveDate;
  }
  public void setPreserveDate(boolean preserveDate) {
    this.preserveDate = preserveDate;
  }

  public boolean isDebug() {
    return debug;
  }
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean isVerbose() {
    return verbose;
  }
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public String getAuthenticator() {
    return authenticator;
  }
  public void setAuthenticator(String authenticator) {
    this.authenticator = authenticator;
  }

  public String getFromFilter() {
    return fromFilter;
  }
  public void setFromFilter(String fromFilter) {
    this.fromFilter = fromFilter;
  }

  public boolean isUnzip() {
    return unzip;
  }
  public void setUnzip(boolean unzip) {
    this.unzip = unzip;
  }

  public boolean isDisablePrincipals() {
    return disablePrincipals;
  }
  public void setDisablePrincipals(boolean disablePrincipals) {
    this.disablePrincipals = disablePrincipals;
  }

  public String getUserDir() {
    return userDir;
  }

  public void setUserDir(String userDir) {
    this.userDir = userDir;
  }

  public boolean isTrace() {
    return trace;
  }
  public void setTrace(boolean trace) {
    this.trace = trace;
  }
  // control file
  public String getFromControlFile() {
    return fromControlFile;
  }
  public void setFromControlFile(String fromControlFile) {
    this.fromControlFile = fromControlFile;
  }

  public String getFromCreateCtrl() {
    return fromCreateCtrl;
  }
  public void setFromCreateCtrl(String fromCreateCtrl) {
    this.fromCreateCtrl = fromCreateCtrl;
  }

  public String getFromCreateCtrlFilter() {
    return fromCreateCtrlFilter;
  }
  public void setFromCreateCtrlFilter(String fromCreateCtrlFilter) {
    this.fromCreateCtrlFilter = fromCreateCtrlFilter;
  }

  public String getToControlFile() {
    return toControlFile;
  }
  public void setToControlFile(String toControlFile) {
    this.toControlFile = toControlFile;
  }

  public String getToCreateCtrl() {
    return toCreateCtrl;
  }
  public void setToCreateCtrl(String toCreateCtrl) {
    this.toCreateCtrl = toCreateCtrl;
  }

  public String getToCreateCtrlFilter() {
    return toCreateCtrlFilter;
  }
  public void setToCreateCtrlFilter(String toCreateCtrlFilter) {
    this.toCreateCtrlFilter = toCreateCtrlFilter;
  }

  public String getAesKey() {
    return aesKey;
  }
  public void setAesKey(String aesKey) {
    this.aesKey = aesKey;
  }

  public String getAesIv() {
    return aesIv;
  }
  public void setAesIv(String aesIv) {
    this.aesIv = aesIv;
  }

  public String getLoggerName() {
    return loggerName;
  }
  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }

  public String getLoggerDir() {
    return loggerDir;
  }
  public void setLoggerDir(String loggerDir) {
    this.loggerDir = loggerDir;
  }

  public PrintWriter getErr() {
    return err;
  }
  public void setErr(PrintWriter err) {
    this.err = err;
  }

  // Adds one copyFrom pair by splitting at the first ';', so "in;${zenvizo.base}/spool" gives
  // source "in" and destination "${zenvizo.base}/spool"; null or a value without ';' is ignored,
  // and each call appends a pair rather than replacing the list.
  public void setFrom(String s) {
    if (s != null && s.indexOf(';') != -1) {
      int sep = s.indexOf(';');
      addFrom(s.substring(0, sep), s.substring(sep + 1));
    }
  }
  // Returns null when no pair is set; otherwise each pair is rendered by StringUtility.ToString
  // with ';' and the pairs are joined by '|'.
  public String getFrom() {
    if (from.size() == 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < from.size(); i++) {
      if (i > 0) sb.append("|");
      sb.append(StringUtility.ToString(from.get(i), ";"));
    }
    return sb.toString();
  }
  // Returns the live list, so changes made by a caller alter the pairs that copyFrom processes.
  public ArrayList<String[]> getFromList() {
    return from;
  }
  public ArrayList<String[]> getToList() {
    return to;
  }
  // The source is relative to each user's home and the destination is a system path; both pass
  // through StringUtility.parseSystemProperty at copy time.
  public void addFrom(String src, String dest) {
    from.add(new String[] { src, dest });
  }
  // Bean XML setting
  public void setTo(String s) {
    if (s != null && s.indexOf(';') != -1) {
      int sep = s.indexOf(';');
      addTo(s.substring(0, sep), s.substring(sep + 1));
    }
  }
  public String getTo() {
    if (to.size() == 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < to.size(); i++) {
      if (i > 0) sb.append("|");
      sb.append(StringUtility.ToString(to.get(i), ";"));
    }
    return sb.toString();
  }
  // The source is a system directory scanned for user-prefixed files; the destination is relative
  // to the user's home.
  public void addTo(String src, String dest) {
    to.add(new String[] { src, dest });
  }

  // Sets up logging once per instance and only when loggerName is set; looking up the appender by
  // name keeps a second instance with the same loggerName from adding a duplicate appender to the
  // shared log4j logger.
  private void initLog() {
    if (!StringUtility.isEmpty(getLoggerName()) && log4j == null) {
      log4j = Logger.getLogger(getLoggerName());
      if (log4j.getAppender(getLoggerName()) == null) {
        if (StringUtility.isEmpty(getLoggerDir()))
          setLoggerDir("${zenvizo.base}${/}logs${/}");
        String logFilename = StringUtility.parseSystemProperty(getLoggerDir() + getLoggerName() + ".log");
        File f = new File(logFilename);
        // Creates the directory chain so the appender can open the file; mkdirs just returns false
        // when the directories already exist.
        f.getParentFile().mkdirs(); // if not exists create required dirs
        FileAppender appender;
        try {
          // On Windows JBDailyRollingFileAppender is used; any exception while choosing, such as a
          // missing os.name property, falls back to the standard DailyRollingFileAppender.
          if (System.getProperty("os.name").toLowerCase().contains("windows")) // check if using windows
            appender = new JBDailyRollingFileAppender();
          else
            appender = new DailyRollingFileAppender();
        } catch (Exception e) {
          appender = new DailyRollingFileAppender();
        }
        appender.setName(getLoggerName());
        appender.setFile(logFilename);
        appender.setLayout(new PatternLayout("%d %-5p %m%n"));
        appender.setThreshold(Level.INFO);
        appender.setAppend(true);
        // activateOptions must follow the setters, because it opens the file with the configured
        // name, layout and append mode.
        appender.activateOptions();
        log4j.addAppender(appender);
        // The logger level matches the appender threshold, so the info and error messages from the
        // copy methods are written.
        log4j.setLevel(Level.INFO);
      }
    }
  }
  // return list of files to copy according to delay
  protected String[] getCopyFromList(final File dir, final int delay){
    // One timestamp serves the whole listing, so every file is aged against the same instant; with
    // delay 60000, a file modified 90000 ms before now passes and one modified 30000 ms before
    // does not.
    final long now=System.currentTimeMillis();
    String[] list=dir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The age test comes first and && short-circuits, so accepted, which consumes the
        // ctrl-file, runs only for files that are already old enough; a file that is too young
        // keeps its ctrl-file for a later run.
        boolean accepted = (delay <= 0 || (now - new File(dir, name).lastModified()) > delay) && CopyUserFile.this.accepted(dir, name);
        if (accepted && delay > 0) {
          File f = new File(dir, name);
          return (now - f.lastModified()) > delay; // only files older than delay
        } else {
          return accepted;
        }
      }
    });
    // Orders the names with FileComparator in DATE_ASC mode, so files are handled in that order
    // rather than in the file system's listing order.
    Arrays.sort(list, new FileComparator(dir, FileComparator.DATE_ASC));
    return list;
  }
  // Failures on a single file are printed, and the loops continue with the next file, pair and
  // user.
  public void copyFrom() {
    this.initLog();
    User[] users = getUser();
    // check filter
    if (!StringUtility.isEmpty(getFromFilter())) {
      if (isVerbose())
        getErr().println(getName() + ".copyFrom: processing fromFilter=" + getFromFilter());
      ArrayList<Pattern> list = new ArrayList<Pattern>();
      String[] tab = StringUtility.toArray(getFromFilter(), ";", true);
      for (int i = 0; i < tab.length; i++) {
        try {
          Pattern pattern;
          if (tab[i].startsWith("regex="))
            pattern = Pattern.compile(tab[i].substring(6), 0);
          else
            pattern = StringUtility.getPattern(tab[i], true);
          if (pattern != null) {
            list.add(pattern);
            if (isDebug())
              getErr().println(getName() + ".copyFrom: add fromFilter " + pattern.toString());
          } else
            if (isDebug())
              getErr().println(getName() + ".copyFrom: fromFilter pattern " + tab[i] + " bad format");
        } catch (Exception e) {
          if (isDebug())
            e.printStackTrace();
        }
      }
      // Kept in the field rather than a local, because accepted and matchesFilter read it during
      // listing and unzipping.
      patterns = list.toArray(new Pattern[list.size()]);
    } else if (isDebug())
      getErr().println(getName() + ".copyFrom: no fromFilter defined");
    // precompile ctrl-file creation patterns
    Pattern[] ctrlPatterns = null;
    // Uses the same entry syntax as fromFilter but is tested against the destination name, user
    // prefix included; when no entry compiles, ctrlPatterns stays null and a ctrl-file is made for
    // every copied file.
    if (!StringUtility.isEmpty(getFromCreateCtrlFilter())) {
      if (isDebug())
        getErr().println(getName() + ".copyFrom: processing fromCreateCtrlFilter=" + getFromCreateCtrlFilter());
      ArrayList<Pattern> list = new ArrayList<Pattern>();
      String[] tab = StringUtility.toArray(getFromCreateCtrlFilter(), ";", true);
      for (int i = 0; i < tab.length; i++) {
        try {
          Pattern pattern;
          if (tab[i].startsWith("regex="))
            pattern = Pattern.compile(tab[i].substring(6), 0);
          else
            pattern = StringUtility.getPattern(tab[i], true);
          if (pattern != null) {
            list.add(pattern);
            if (isDebug())
              getErr().println(getName() + ".copyFrom: add fromCreateCtrlFilter " + pattern.toString());
          } else if (isDebug())
            getErr().println(getName() + ".copyFrom: fromCreateCtrlFilter pattern " + tab[i] + " bad format");
        } catch (Exception e) {
          if (isDebug())
            e.printStackTrace();
        }
      }
      if (list.size() > 0)
        ctrlPatterns = list.toArray(new Pattern[list.size()]);
    }
    // A user with a disabled=true parameter gets a null directory from getUserProperty and is
    // skipped by the check below.
    for (int i = 0; i < users.length; i++) {
      String username = users[i].getName();
      String directory = getUserProperty(users[i], "directory");
      if (StringUtility.isEmpty(directory)) {
        if (isVerbose())
          getErr().println(getName() + ".copyFrom: user '" + username + "' has no home directory defined - ignored");
        continue;
      }
      // userFilter is a plain substring test on the unexpanded directory value; for example, the
      // filter "sftp" keeps the directory "/data/sftp/alice".
      if (!StringUtility.isEmpty(getUserFilter()) && !directory.contains(getUserFilter())) {
        if (isVerbose())
          getErr().println(getName() + ".copyFrom: user '" + username + "' not in filter - ignored");
        continue;
      }
      // Placeholders are expanded only here, so the filter above and this path may see different
      // strings.
      File userDirectory = new File(StringUtility.parseSystemProperty(directory));
      if (!userDirectory.exists()) {
        if (isDebug())
          getErr().println(getName() + ".copyFrom: home directory of user '" + username + "' does not exists (" + userDirectory.getAbsolutePath() + ") - ignored");
        continue;
      }
      if (isDebug())
        getErr().println(getName() + ".copyFrom: processing files for user '" + username + "'");
      for (int j = 0; j < getFromList().size(); j++) {
        // The source folder lies under the user's home and the destination is a shared system
        // folder; both must already exist, because nothing here creates them.
        File dir = new File(userDirectory.getAbsolutePath() + "/" + StringUtility.parseSystemProperty(getFromList().get(j)[0]));
        File dest = new File(StringUtility.parseSystemProperty(getFromList().get(j)[1]));
        if (!dir.exists() || !dest.exists()) {
          if (isDebug())
            getErr().println(getName() + ".copyFrom: dir " + dir + " exists=" + dir.exists() + " - dest " + dest + " exists=" + dest.exists() + " - ignored");
          continue;
        }
        // With delay 0 the age test is skipped, and only the fromFilter patterns and the control
        // file decide which files are listed.
        String[] list = getCopyFromList(dir, getDelay());
        if (isDebug())
          getErr().println(getName() + ".copyFrom: " + list.length + " file(s) of user '" + username + "' to process in " + dir.getAbsolutePath());
        if (log4j != null && list.length > 0)
          log4j.info("copyFrom: " + list.length + " file(s) of user '" + username + "' to process in " + dir.getAbsolutePath());
        for (int ii = 0; ii < list.length; ii++) {
          File f = new File(dir, list[ii]);
          // The destination name is the user name, an underscore and the original name, so alice's
          // data.csv becomes alice_data.csv, the prefix that copyTo later looks for.
          File d = new File(dest, username + "_" + f.getName());
          try {
            boolean unzipped = false;
            File r; // CopyFile return
            // A zip is unpacked only when it holds exactly one entry, that entry passes fromFilter
            // and its target stays inside dest; otherwise the .zip file itself is copied under its
            // prefixed name.
            if (isUnzip() && f.getName().endsWith(".zip")) {
              List l = ZipUtility.ListZip(f);
              // Example: for user alice, report.zip holding only report.csv is written as
              // dest/alice_report.csv.
              if (l.size() == 1 && matchesFilter((String) l.get(0)) && isInside(dest, new File(dest, username + "_" + l.get(0)))) { // only unzip if zip has got only one file
                d = new File(dest, username + "_" + l.get(0));
                ZipUtility.UnzipFile(f, null, d);
                unzipped = true;
                r = d; // unzip ok
              } else {
                r = FileUtility.CopyFile(f, d);
              }
            } else {
              r = FileUtility.CopyFile(f, d);
            }
            // The follow-up steps run only when the copy or unzip yields a file; when r is null,
            // the original stays in place.
            if (r != null) {
              if (isPreserveDate())
                d.setLastModified(f.lastModified());
              // The source is deleted only after a successful copy; the result b is reported but
              // does not stop the remaining steps.
              boolean b = f.delete();
              if (isDebug() || isTrace())
                getErr().println(getName() + ".copyFrom: file " + f.getName() + " " + (unzipped ? "unzipped" : "moved") + " in " + d.getParent() + " - orig file deleted=" + b);
              if (log4j != null)
                log4j.info("copyFrom: file " + f.getName() + " " + (unzipped ? "unzipped" : "moved") + " in " + d.getParent() + " - orig file deleted : " + b);
              // encryption support, user key takes precedence
              String myAesKey = getAesKey();
              String myAesIv = getAesIv();
              if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-key"))) {
                myAesKey = getUserProperty(users[i], "aes-key");
              }
              if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-iv"))) {
                myAesIv = getUserProperty(users[i], "aes-iv");
              }
              // Decrypts the delivered file in the system folder; a RuntimeException is logged,
              // the file stays as copied, and the ctrl-file step below still runs.
              if (!StringUtility.isEmpty(myAesKey) && !StringUtility.isEmpty(myAesIv)) {
                try {
                  AesEncryption.uncrypt(d, null, myAesKey, myAesIv);
                  if (isDebug() || isTrace())
                    getErr().println(getName() + ".copyFrom: file " + d.getName() + " uncrypted using aes-key");
                  if (log4j != null)
                    log4j.info("copyFrom: file " + d.getName() + " uncrypted using aes-key");
                } catch (RuntimeException e) {
                  if (isDebug() || isTrace())
                    getErr().println(getName() + ".copyFrom: error AES uncrypt " + d + " : " + e.getMessage());
                  if (log4j != null) {
                    log4j.error("copyFrom: error AES uncrypt " + d.getName() + " : " + e.getMessage());
                  }
                }
              }
              // create ctrl file, optional at global level and user level
              if (!StringUtility.isEmpty(getFromCreateCtrl()) && !"true".equals(getUserProperty(users[i], "disable-copyfrom-ctrl"))) {
                boolean create = true;
                // When filters are compiled, at least one pattern must find a match in the
                // destination name.
                if (ctrlPatterns != null) {
                  create = false;
                  for (int jj = 0; jj < ctrlPatterns.length; jj++) {
                    Matcher pm = ctrlPatterns[jj].matcher(d.getName());
                    if (pm.find()) {
                      create = true; // accept filter
                      if (isDebug())
                        getErr().println(getName() + ".copyFrom: ctrl-file " + d.getName() + " accepted by filter");
                      break;
                    }
                  }
                }
                if (create) { // create ctrl file relative to copied file in repository
                  // The ctrl-file name replaces the last extension, so alice_data.csv with
                  // fromCreateCtrl ".ok" gives alice_data.ok; a name whose only dot is at index 0
                  // keeps its whole name.
                  String fn = d.getName();
                  int dot = fn.lastIndexOf('.');
                  if (dot > 0) {
                    fn = fn.substring(0, dot);
                  }
                  fn = fn + getFromCreateCtrl();
                  File ctrl = new File(d.getParentFile(), fn);
                  // createNewFile returns false when the ctrl-file already exists, which is
                  // reported as can't be created; the ctrl-file is made last, after the copy, the
                  // delete and the decryption.
                  b = ctrl.createNewFile();
                  if (isDebug() || isTrace())
                    getErr().println(getName() + ".copyFrom: ctrl-file " + ctrl.getName() + " " + (b ? "created" : "can't be created"));
                  if (log4j != null)
                    log4j.info("copyFrom: ctrl-file " + ctrl.getName() + " " + (b ? "created" : "can't be created"));
                } else if (isDebug())
                  getErr().println(getName() + ".copyFrom: ctrl-file not created due to filter");
              }
            }
          } catch (IOException e) {
            // Printed even when debug is off; processing moves on to the next file.
            getErr().println(getName() + ".copyFrom: error moving file " + f + " of user '" + username + "' to " + d + " : " + e.getMessage());
          }
        }
      }
    }
  }
  // true if file resolves to a location below base directory
  private static boolean isInside(File base, File file) throws IOException {
    // Compares canonical paths, so '..' segments and symbolic links are resolved first; the
    // trailing separator stops a sibling such as /spool2 from counting as inside /spool.
    String b = base.getCanonicalPath();
    if (!b.endsWith(File.separator))
      b = b + File.separator;
    return file.getCanonicalPath().startsWith(b);
  }
  // true if no filter is set or a filter pattern matches the name (the control file is not looked at)
  private boolean matchesFilter(String name) {
    // Reads the patterns field filled by copyFrom, so it reflects the fromFilter compiled last.
    if (patterns == null)
      return true;
    // find() accepts a match anywhere in the name, so regex=csv also matches data.csv.bak.
    for (int ii = 0; ii < patterns.length; ii++)
      if (patterns[ii].matcher(name).find())
        return true;
    return false;
  }
  // Decides whether a listed user file is taken: fromFilter first, then the control file, which is
  // deleted when found, so a later listing of the same file without a new ctrl-file refuses it.
  protected boolean accepted(File dir, String name) {
    // check compiled patterns
    boolean accepted = patterns == null;
    if (patterns != null) {
      for (int ii = 0; ii < patterns.length; ii++) {
        Matcher pm = patterns[ii].matcher(name);
        if (pm.find()) {
          accepted = true;
          if (isDebug())
            getErr().println(getName() + ".copyFrom: dir " + dir + " - file " + name + " accepted by filter");
          break;
        } else if (isDebug())
          getErr().println(getName() + ".copyFrom: dir " + dir + " - file " + name + " refused by filter");
      }
    }
    // check control file
    if (accepted && !StringUtility.isEmpty(getFromControlFile())) {
      // The control-file name drops the last extension, so data.csv with fromControlFile ".ctl"
      // needs data.ctl next to it, and ".profile" keeps its whole name because its dot is at index
      // 0.
      String n = name;
      int dot = n.lastIndexOf('.');
      if (dot > 0)
        n = n.substring(0, dot);
      File ctrl = new File(dir, n + getFromControlFile());
      if (isDebug())
        getErr().println(getName() + ".copyFrom: dir " + dir + " - file " + name + " " + (ctrl.exists() ? "accepted" : "refused") + " by ctrl-file " + ctrl.getName());
      accepted = ctrl.exists();
      // The ctrl-file is consumed here, at listing time, before its data file is copied.
      if (ctrl.exists()) {
        boolean b = ctrl.delete();
        if (isDebug())
          getErr().println(getName() + ".copyFrom: ctrl-file " + ctrl.getName() + " deleted=" + b);
      }
    }
    return accepted;

  }
  // copies back from system to users directory with the following rule:
  // * dir is system
  // * dest is user
  // * files to copy are system files prefixed with username_
  public void copyTo() {
    // Same user loop as copyFrom, but fromFilter, unzip and sorting are not applied here; the only
    // name rule is the username_ prefix.
    this.initLog();
    final User[] users = getUser();
    // A single timestamp serves the whole run; now and username are read by the anonymous filter
    // below, which is why they are declared final.
    final long now=System.currentTimeMillis();
    Pattern[] ctrlPatterns = null;
    // Uses the same entry syntax as in copyFrom, and the patterns are tested against the user-side
    // name after the prefix is removed.
    if (!StringUtility.isEmpty(getToCreateCtrlFilter())) {
      if (isDebug())
        getErr().println(getName() + ".copyTo: processing toCreateCtrlFilter=" + getToCreateCtrlFilter());
      ArrayList<Pattern> list = new ArrayList<Pattern>();
      String[] tab = StringUtility.toArray(getToCreateCtrlFilter(), ";", true);
      for (int i = 0; i < tab.length; i++) {
        try {
          Pattern pattern;
          if (tab[i].startsWith("regex="))
            pattern = Pattern.compile(tab[i].substring(6), 0);
          else
            pattern = StringUtility.getPattern(tab[i], true);
          if (pattern != null) {
            list.add(pattern);
            if (isDebug())
              getErr().println(getName() + ".copyTo: add toCreateCtrlFilter " + pattern.toString());
          } else if (isDebug())
            getErr().println(getName() + ".copyTo: toCreateCtrlFilter pattern " + tab[i] + " bad format");
        } catch (Exception e) {
          if (isDebug())
            e.printStackTrace();
        }
      }
      if (list.size() > 0)
        ctrlPatterns = list.toArray(new Pattern[list.size()]);
    }
    for (int i = 0; i < users.length; i++) {
      final String username = users[i].getName();
      String directory = getUserProperty(users[i], "directory");
      if (StringUtility.isEmpty(directory)) {
        if (isDebug())
          getErr().println(getName() + ".copyTo: user '" + username + "' has no home directory defined - ignored");
        continue;
      }
      // Applies the same substring rule to the unexpanded directory value as copyFrom.
      if (!StringUtility.isEmpty(getUserFilter()) && !directory.contains(getUserFilter())) {
        if (isDebug())
          getErr().println(getName() + ".copyTo: user '" + username + "' not in filter - ignored");
        continue;
      }
      File userDirectory = new File(StringUtility.parseSystemProperty(directory));
      if (!userDirectory.exists()) {
        if (isDebug())
          getErr().println(getName() + ".copyTo: home directory of user '" + username + "' does not exists - ignored");
        continue;
      }
      if (isDebug())
        getErr().println(getName() + ".copyTo: processing files for user '" + username + "'");
      for (int j = 0; j < getToList().size(); j++) {
        final File dir = new File(StringUtility.parseSystemProperty(getToList().get(j)[0]));
        // Here the source is the shared system folder and the destination lies under the user's
        // home; both must already exist.
        File dest = new File(userDirectory.getAbsolutePath() + "/" + StringUtility.parseSystemProperty(getToList().get(j)[1]));
        if (!dir.exists() || !dest.exists()) {
          if (isDebug())
            getErr().println(getName() + ".copyTo: dir " + dir + " exists=" + dir.exists() + " - dest " + dest + " exists=" + dest.exists() + " - ignored");
          continue;
        }
        String[] list = dir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            // Only files carrying this user's prefix are taken, for example alice_data.csv for
            // user alice.
            boolean b = name.startsWith(username + "_");
            if (delay>0 && b) {
              File f = new File(dir, name);
              b = (now - f.lastModified()) > delay; // only files older than delay
            }
            // require control file
            if (b && !StringUtility.isEmpty(getToControlFile())) {
              String n = name;
              int dot = n.lastIndexOf('.');
              if (dot > 0)
                n = n.substring(0, dot);
              File ctrl = new File(dir, n + getToControlFile());
              if (isDebug())
                getErr().println(getName() + ".copyTo: dir " + dir + " - file " + name + " " + (ctrl.exists() ? "accepted" : "refused") + " by ctrl-file " + ctrl.getName());
              b = ctrl.exists();
              if (ctrl.exists())
                ctrl.delete();
            }
            return b;
          }
        });
        if (isDebug())
          getErr().println(getName() + ".copyTo: " + list.length + " file(s) of user '" + username + "' to process in " + dir.getAbsolutePath());
        if (log4j != null && list.length > 0)
          log4j.info("copyTo: " + list.length + " file(s) of user '" + username + "' to process in " + dir.getAbsolutePath());
        for (int ii = 0; ii < list.length; ii++) {
          File f = new File(dir, list[ii]);
          // Strips the prefix by skipping username.length()+1 characters, so alice_data.csv
          // becomes data.csv.
          File d = new File(dest, f.getName().substring(username.length() + 1));
          try {
            File r = FileUtility.CopyFile(f, d); // return created file if success
            if (r != null) {
              if (preserveDate)
                d.setLastModified(f.lastModified());
              // The source is removed after a successful copy, and the result of the delete is not
              // checked.
              f.delete();
              if (isDebug() || isTrace())
                getErr().println(getName() + ".copyTo: file " + f + " moved in " + d);
              if (log4j != null)
                log4j.info("copyTo: file " + f.getName() + " moved in " + d.getName());
              // encryption support, user key takes precedence
              String myAesKey = getAesKey();
              String myAesIv = getAesIv();
              if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-key"))) {
                myAesKey = getUserProperty(users[i], "aes-key");
              }
              if (!StringUtility.isEmpty(getUserProperty(users[i], "aes-iv"))) {
                myAesIv = getUserProperty(users[i], "aes-iv");
              }
              // Encrypts the file now in the user's folder; errors are caught as in copyFrom, and
              // the ctrl-file step still runs.
              if (!StringUtility.isEmpty(myAesKey) && !StringUtility.isEmpty(myAesIv)) {
                try {
                  AesEncryption.encrypt(d, null, myAesKey, myAesIv);
                  if (isDebug() || isTrace()) {
                    getErr().println(getName() + ".copyTo: file " + d + " encrypted using aes-key");
                  }
                  if (log4j != null)
                    log4j.info("copyTo: file " + d.getName() + " encrypted using aes-key");
                } catch (RuntimeException e) {
                  if (isDebug() || isTrace())
                    getErr().println(getName() + ".copyTo: error AES encrypt " + d + " : " + e.getMessage());
                  if (log4j != null)
                    log4j.error("copyTo: error AES encrypt " + d.getName() + " : " + e.getMessage());
                }
              }
              // create ctrl file, optional at global level and user level
              if (!StringUtility.isEmpty(getToCreateCtrl()) && !"true".equals(getUserProperty(users[i], "disable-copyto-ctrl"))) {
                boolean create = true;
                if (ctrlPatterns != null) {
                  create = false;
                  for (int jj = 0; jj < ctrlPatterns.length; jj++) {
                    Matcher pm = ctrlPatterns[jj].matcher(d.getName());
                    if (pm.find()) {
                      create = true; // accept filter
                      if (isDebug())
                        getErr().println(getName() + ".copyTo: ctrl-file " + d.getName() + " accepted by filter");
                      break;
                    }
                  }
                }
                if (create) { // create ctrl file relative to copied file in repository
                  // Naming works as in copyFrom, so data.csv with toCreateCtrl ".ok" gives data.ok
                  // in the user's folder.
                  String fn = d.getName();
                  int dot = fn.lastIndexOf('.');
                  if (dot > 0) {
                    fn = fn.substring(0, dot);
                  }
                  fn = fn + getToCreateCtrl();
                  File ctrl = new File(d.getParentFile(), fn);
                  boolean b = ctrl.createNewFile();
                  if (isDebug() || isTrace()) {
                    getErr().println(getName() + ".copyTo: ctrl-file " + ctrl + " " + (b ? "created" : "can't be created"));
                  }
                  if (log4j != null) {
                    log4j.info("copyTo: ctrl-file " + ctrl.getName() + " " + (b ? "created" : "can't be created"));
                  }
                } else if (isDebug())
                  getErr().println(getName() + ".copyTo: ctrl-file not created due to filter");
              }
            }
          } catch (IOException e) {
            // Printed even when debug is off; the next file is processed.
            getErr().println(getName() + ".copyTo: error moving file " + f + " of user '" + username + "' to " + d + " : " + e.getMessage());
          }
        }
      }
    }
  }
  // users from principals, authenticator and userDir
  private User[] getUser() {
    // Takes principals users unless they are disabled, then adds one User per account from the
    // authenticator bean; a single fallback user with userDir as its directory is built only when
    // users is still null after both steps.
    User[] users = null;
    if (!isDisablePrincipals()) {
      Principals p = getPrincipals();
      users = p != null ? p.getUser() : null;
    }
    if (!StringUtility.isEmpty(getAuthenticator())) {
      try {
        // Any exception here, including a bean of the wrong type, leaves the users gathered so far
        // unchanged, because users is reassigned only after the loop completes.
        SshAuthentication auth = (SshAuthentication) BeanProperties.GetInitializedObject(getAuthenticator());
        SshUserBean[] list = auth.listUsers();
        if (list != null) {
          ArrayList<User> l = new ArrayList<User>();
          // Principals users are added first, so they come ahead of the authenticator's accounts.
          if (users != null)
            for (int i = 0; i < users.length; i++)
              l.add(users[i]);
          for (int i = 0; i < list.length; i++) {
            User u = new User();
            u.setName(list[i].getUsername());
            ArrayList<String> parameters = new ArrayList<String>();
            parameters.add("directory=" + list[i].getHomeDirectory());
            parameters.add("ipaddr=" + list[i].getIpaddress());
            // add user options as parameters
            if (list[i].getProperties() != null && !StringUtility.isEmpty(list[i].getProperties().getProperty("options"))) {
              String[] t = StringUtility.toArray(list[i].getProperties().getProperty("options"), ";", true);
              for (int j = 0; j < t.length; j++) {
                parameters.add(t[j]);
              }
            }
            u.setParameters(parameters.toArray(new String[parameters.size()]));
            l.add(u);
            if (isDebug())
              getErr().println(CopyUserFile.this.getName() + " add " + auth.getClass().getName() + " user '" + list[i].getUsername() + "'");
          }
          users = l.toArray(new User[l.size()]);
        }
      } catch (Exception e) {
        if (isDebug()) {
          getErr().println(CopyUserFile.this.getName() + " error while adding users from " + getAuthenticator());
          e.printStackTrace();
        }
      }
    }
    if (!StringUtility.isEmpty(getUserDir()) && users == null) { // fallback on userDir
      User u = new User();
      // The fallback user is named after userFilter, which may be null.
      u.setName(getUserFilter());
      u.setParameters(new String[] { "directory=" + getUserDir() });
      users = new User[] { u };
    }
    return users;
  }
  // principals read from conf file when standalone, else from manager
  private Principals getPrincipals() {
    if (external) {
      Principals principals = null;
      try {
        // The path is zenvizo.base/conf/principals.xml; a missing or empty file returns null, and
        // any error while loading is printed and also returns null.
        File pr = new File(System.getProperty("zenvizo.base") + File.separator + "conf" + File.separator + "principals.xml");
        if (pr.exists() && pr.length() > 0) {
          principals = new Principals();
          principals.load(pr.getAbsolutePath());
          principals.setPath(pr.getAbsolutePath());
        }
      } catch (Throwable e) {
        getErr().println("Error reading principals.xml :");
        e.printStackTrace();
        principals = null;
      }
      return principals;
    } else {
      // Outside standalone mode, the Manager singleton supplies the principals.
      return Manager.getInstance().getPrincipals();
    }
  }
  // get user property in user parameters (null if user disabled)
  private String getUserProperty(User jbuser, String propertyName) {
    String s = null;
    boolean disabled = false;
    // Scans every parameter: the last name=value entry wins, the name must be followed by '=' so
    // directory does not match directoryX=..., and disabled=true anywhere makes every property
    // null.
    for (int i = 0; jbuser.getParameters() != null && i < jbuser.getParameters().length; i++) {
      if ("disabled=true".equals(jbuser.getParameters()[i]))
        disabled = true;
      else if (jbuser.getParameters()[i].startsWith(propertyName + "="))
        s = StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length() + 1));
    }
    return disabled ? null : s;
  }
  // test
  public static void main(String[] args) throws Exception {
    // Command-line driver: -f sets userFilter, -from and -to take src=dest split at the first '=',
    // -bean loads a configured instance, -prop loads a properties file, and -quiet and -v adjust
    // output. Debug starts on, and only copyFrom runs.
    CopyUserFile test = new CopyUserFile();
    test.setDebug(true);
    for (int i = 0; i < args.length; i++) {
      if ("-f".equals(args[i]) && i < args.length - 1)
        test.setUserFilter(args[++i]);
      else if ("-from".equals(args[i]) && i < args.length - 1) {
        String s = args[++i];
        int sep = s.indexOf('=');
        if (sep > 0)
          test.addFrom(s.substring(0, sep), s.substring(sep + 1));
      } else if ("-to".equals(args[i]) && i < args.length - 1) {
        String s = args[++i];
        int sep = s.indexOf('=');
        if (sep > 0)
          test.addTo(s.substring(0, sep), s.substring(sep + 1));
      } else if ("-bean".equals(args[i]) && i < args.length - 1)
        test = (CopyUserFile) BeanProperties.GetInitializedObject(args[++i]);
      else if ("-prop".equals(args[i]) && i < args.length - 1) { // add file properties
        Properties p = new Properties();
        p.load(new FileInputStream(StringUtility.parseSystemProperty(args[++i])));
        // Properties are first applied to the bean; then every key starting with from. or to. adds
        // a pair, and its value must hold both parts separated by ';'.
        BeanProperties.setProperties(p, test, false);
        Enumeration en = p.propertyNames();
        while (en.hasMoreElements()) {
          String name = (String) en.nextElement();
          String value = p.getProperty(name);
          if (name.startsWith("from.")) {
            String[] tab = StringUtility.toArray(value, ";", true);
            test.addFrom(tab[0], tab[1]);
          } else if (name.startsWith("to.")) {
            String[] tab = StringUtility.toArray(value, ";", true);
            test.addTo(tab[0], tab[1]);
          }
        }
      } else if ("-quiet".equals(args[i]))
        test.setDebug(false);
      else if ("-v".equals(args[i]))
        test.setVerbose(true);
    }
    System.out.println("copy from...");
    test.copyFrom();
  }
}
