/*
 * Serves files under a configured base directory over GET or POST, either streaming one file as an
 * attachment or writing a plain-text listing of a directory. init reads the servlet settings once
 * and, when a logger name is set, attaches a daily rolling file appender to that log4j logger.
 * execute resolves the dir and file parameters against rootDir or root, rejects paths that
 * normalize outside that base, then takes the listing branch or the download branch. For a
 * download with a remote parameter and a txparam template, the file is first copied by SCP or SFTP
 * into a temporary file, which is deleted after streaming. Each outcome is recorded through mylog,
 * which prefixes client addresses and userName.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.tools.Scp;
import zenvizo.tools.Sftp;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Effectue une sortie d'un fichier (buffer binaire) ou la liste du contenu d'un dossier (parametre listdir)
 * Si AES est defini, decodage du contenu du fichier
 * Si SCP ou SFTP est defini, telechargement du fichier vers le repertoire ${java.io.tmpdir}
 *
 * <pre>
 
  web.xml description :
  
  *****************************************************************************************
  * * param                                                                               *
  * activer la classe (true/false)                                                        *
  * enable                                                                                *
  * * param                                                                               *
  * repertoire racine de recuperation des fichiers                                        *
  * root                                                                                  *
  * * param                                                                               *
  * parametres de connexion si on nous demande de recuperer un fichier distant            *
  * (le pattern %h est remplace par le hostname du parametre remote)                      *
  * txparam                                                                               *
  * * param                                                                               *
  * url de redirection (pour le retour d'erreur)                                          *
  * redirectUrl                                                                           *
  * * param                                                                               *
  * cle AES pour dechiffrer le contenu du fichier                                         *
  * (optionnel, uniquement si la cle AES utilisee pour crypter est connue)                *
  * aesKey                                                                                *
  * * param                                                                               *
  * vecteur d'initialisation AES pour dechiffrer le contenu du fichier                    *
  * aesIv                                                                                 *
  * * param                                                                               *
  * traces de debug (true/false)                                                          *
  * debug                                                                                 *
  * * param                                                                               *
  * type MIME de la reponse                                                               *
  * mimeType                                                                              *
  * * param                                                                               *
  * nom du logger                                                                         *
  * loggerName                                                                            *
  * * param                                                                               *
  * repertoire des logs                                                                   *
  * loggerDir                                                                             *
  * [default = ${zenvizo.base}${/}logs${/}txfiles${/}]                                     *
  ****************************************************************************************
 
  url.properties
global
  loggerName=BopsDownload
  loggerDir=${zenvizo.base}${/}logs${/}txfiles${/}
  txparam=scp://user:XYZ@%h/data?pk=/opt/jboss/conf/pki/id_rsa&pp=XXXXX
  root = ${zenvizo.base}${/}data${/}
  redirectUrl=/jsp/messageboard.jsp
  enable=true
  debug=false
download
  class=zenvizo.util.DownloadServlet
  mimeType=application/octet-stream
  loggerName=%loggerName%
  loggerDir=%loggerDir%
  txparam=%txparam%
  root=%root%
  redirectUrl=%redirectUrl%
  enable=%enable%
  debug=%debug%
private
  class=zenvizo.util.DownloadServlet
  mimeType=application/octet-stream
  root = ${zenvizo.base}${/}download-private${/}
  loggerName=%loggerName%
  enable=%enable%
  debug=%debug%
 
  web.xml
  /download/*=download
  /private-download/*=private
 
 </pre>
 */

@ClassVersion(date = "31/07/2020",
              reason = "aesKey + aesIv")
public class DownloadServlet extends HttpServlet
{
/**
 * Servlet name from the config, shown in the 503 error text.
 */
protected String servletName;

/**
 * Enables the System.err traces of execute.
 */
protected boolean debug;
/**
 * When false, every request gets a 503 before any parameter is read.
 */
protected boolean enable;

/**
 * Base directory, already expanded by parseSystemProperty in init; used only when rootDir is
 * empty.
 */
protected String root;
/**
 * Connection URL template in which %h is replaced by the remote parameter; its part after the path
 * carries the pk and pp options.
 */
protected String txparam;
/**
 * Error page; when non-empty, errors become redirects carrying an error query parameter instead of
 * sendError.
 */
protected String redirectUrl;
/**
 * Content type of downloads; application/octet-stream is used when it is empty.
 */
protected String mimeType;
/**
 * When non-empty, takes precedence over root both for building the path and for the containment
 * check.
 */
protected String rootDir;
/**
 * Copied from redirectUrl on the first request that finds it empty, then reused for every error
 * response.
 */
protected String realRedirectUrl;
/**
 * Decryption happens only when both aesKey and aesIv are non-empty.
 */
protected String aesKey;
protected String aesIv;

/**
 * When empty, no logger is set up, log4j stays null and mylog writes nothing.
 */
protected String loggerName;
protected String loggerDir;
protected Logger log4j;

/**
 * Added to each log prefix by mylog when non-empty.
 */
protected String userName;

/**
 * Echoes each looked-up init parameter and its value to System.err before returning it unchanged.
 */
public String getInitParameter(String name)
  {
  String ret = super.getInitParameter(name);
  System.err.println("getInitParameter(" + name + ")=" + ret);
  return ret;
  }
  
/**
 * Only the exact string "true" turns enable or debug on, so a missing value or "TRUE" leaves them
 * false.
 */
public void init(ServletConfig config)
       throws ServletException
  {
  enable = "true".equals(config.getInitParameter("enable"));
  debug = "true".equals(config.getInitParameter("debug"));
  servletName = config.getServletName();
  root = StringUtility.parseSystemProperty(config.getInitParameter("root"));
  txparam = config.getInitParameter("txparam");
  redirectUrl = config.getInitParameter("redirectUrl");
  mimeType = config.getInitParameter("mimeType");
  aesKey = config.getInitParameter("aesKey");
  aesIv = config.getInitParameter("aesIv");

  loggerName = config.getInitParameter("loggerName");
  loggerDir = config.getInitParameter("loggerDir");

  if (!StringUtility.isEmpty(loggerName))
    {
    // The appender is named after the logger, so the lookup below finds an appender added by an
    // earlier init with the same logger name.
    log4j = Logger.getLogger(loggerName);
    // Skipping this when an appender exists keeps two servlet instances sharing a logger name,
    // such as download and private in the sample config, from writing every line twice.
    if (log4j.getAppender(loggerName) == null)
      {
      if (StringUtility.isEmpty(loggerDir))
        {
        loggerDir = "${zenvizo.base}${/}logs${/}txfiles${/}";
        }
      // With the default loggerDir and loggerName BopsDownload, this expands to the base directory
      // followed by logs/txfiles/BopsDownload.log.
      String logFilename = StringUtility.parseSystemProperty(loggerDir + loggerName + ".log");
      File f = new File(logFilename);
      // Creates the log directory so that activateOptions can open the file.
      f.getParentFile().mkdirs();

      // sous windows, on utilise JBDailyRollingFileAppender
      Object o;
      // The catch also covers System.getProperty returning null for os.name, which then falls back
      // to the standard appender.
      try
        {
        if (System.getProperty("os.name").toLowerCase().contains("windows"))
          {
          o = new JBDailyRollingFileAppender();
          }
        else
          {
          o = new DailyRollingFileAppender();
          }
        }
      catch (Exception e)
        {
        o = new DailyRollingFileAppender();
        }
      ((FileAppender)o).setName(loggerName);
      ((FileAppender)o).setFile(logFilename);
      ((FileAppender)o).setLayout(new PatternLayout("%d %-5p %m%n"));
      ((FileAppender)o).setThreshold(Level.INFO);
      ((FileAppender)o).setAppend(true);
      ((FileAppender)o).activateOptions();

      log4j.addAppender((Appender)o);
      log4j.setLevel(Level.INFO);
      }
    } 
  }

public void doGet(HttpServletRequest request, HttpServletResponse response)
       throws IOException, ServletException
  {
  execute(request, response);
  }

public void doPost(HttpServletRequest request, HttpServletResponse response)
       throws IOException, ServletException
  {
  execute(request, response);
  }

/**
 * Shared by doGet and doPost; every path ends in one response: an error or redirect, a listing, or
 * the file bytes.
 */
protected void execute(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException
  {
  if (!enable)
    {
    mylog(2, request, "503 : Service Unavailable");
    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, servletName + " : Service Unavailable");
    return;
    }

  // Filled on the first request only; a later change of redirectUrl is not picked up once this is
  // set.
  if (StringUtility.isEmpty(realRedirectUrl))
    {
    realRedirectUrl = redirectUrl;
    }
  String dir = request.getParameter("dir");
  String file = request.getParameter("file");
  String remote = request.getParameter("remote");
  // Listing is chosen by the mere presence of listdir, even with an empty value.
  boolean dolist = request.getParameter("listdir") != null;

  if (debug)
    {
    System.err.println("DownloadServlet:");
    System.err.println("     dir=[ " + dir + " ]");
    System.err.println("    file=[ " + file + " ]");
    System.err.println("  remote=[ " + remote + " ]");
    System.err.println("  dolist=[ " + dolist + " ]");
    }

  // A download needs a file name; without one the client gets a redirect or a 404.
  if (StringUtility.isEmpty(file) && !dolist)
    {
    if (request.getParameter("listdir") == null)
      {
      mylog(1, request, "404 : no 'file' parameter defined");
      if (!StringUtility.isEmpty(realRedirectUrl))
        {
        response.sendRedirect(realRedirectUrl + "?error=Nom+du+fichier+absent");
        }
      else
        {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no 'file' parameter defined");
        }
      return;
      }
    else
      {
      dolist = true;
      }
    }

  String filepath = "";
  String filename = null;
  boolean temporaryFile = false;

  // A listing uses dir alone (empty means the base itself); a download uses dir/file or just file,
  // while filename keeps the bare name for Content-Disposition.
  if (dolist)
    {
    if (!StringUtility.isEmpty(dir))
      {
      filepath = dir;
      }
    }
  else
    {
    filename = file;
    filepath = file;
    if (!StringUtility.isEmpty(dir))
      {
      filepath = dir + File.separator + file;
      }
    }
  // Example: root /srv/data, dir a and file b.txt give /srv/data/a/b.txt.
  if (!StringUtility.isEmpty(rootDir))
    {
    filepath = rootDir + File.separator + filepath;
    if (debug)
      {
      System.err.println("DownloadServlet: rootDir defined, setting filepath to " + filepath);
      }
    }
  else
    {
    if (!StringUtility.isEmpty(root))
      {
      filepath = root + File.separator + filepath;
      if (debug)
        {
        System.err.println("DownloadServlet: root defined, setting filepath to " + filepath);
        }
      }
    }
  // Placeholders are expanded over the whole built path, request values included, so the
  // containment check below sees the expanded form.
  File f = new File(StringUtility.parseSystemProperty(filepath));
  String baseDir = !StringUtility.isEmpty(rootDir) ? rootDir : root;
  // Example: dir ../etc normalizes to a path outside /srv/data and gets the same 404 as a missing
  // file; with no base at all, no check is made.
  if (!StringUtility.isEmpty(baseDir) && !isInside(f, StringUtility.parseSystemProperty(baseDir)))
    {
    mylog(1, request, "404 : " + f + " : file not found");
    if (!StringUtility.isEmpty(realRedirectUrl))
      {
      response.sendRedirect(realRedirectUrl + "?error=Fichier+introuvable");
      }
    else
      {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "file not found");
      }
    return;
    }
  if (dolist)
    {
    response.setContentType("text/plain");

    ServletOutputStream out = response.getOutputStream();
    ArrayList<String> list = new ArrayList<String>();
    int max = 0;
    // Directories are gathered first and sorted by name ascending; files follow, sorted by date
    // descending.
    String[] l = f.list
      (new FilenameFilter()
        {
        @Override public boolean accept(File dir, String name)
                  {
                  File f = new File(dir, name);
                  return (f.isDirectory());
                  }
        });
    // File.list returns null when f is not a readable directory; the listing then has zero
    // elements.
    if (l != null)
      {
      Arrays.sort(l, new FileComparator(f, FileComparator.NAME_ASC));
      for (int i=0; i<l.length; i++)
        {
        if (l[i].length() > max)
          {
          max = l[i].length();
          }
        list.add(l[i]);
        }
      // Directory names only set the starting column width, plus 2 of padding; for example dirs ab
      // and abcd give 6, and a file x.txt of length 5 leaves it at 6.
      if (max > 0)
        {
        max += 2;
        }
      }
    l = f.list
      (new FilenameFilter()
        {
        public boolean accept(File dir, String name)
               {
               File f = new File(dir, name);
               return (! f.isDirectory());
               }
        });
    if (l != null)
      {
      Arrays.sort(l, new FileComparator(f, FileComparator.DATE_DESC));
      for (int i=0; i<l.length; i++)
        {
        if (l[i].length() > max)
          {
          max = l[i].length();
          }
        list.add(l[i]);
        }
      }
    // Header with the folder name and count; the plural s is added only above one element.
    String s = "Contenu du dossier " + f.getName() + " (" + list.size() + " element" + (list.size() > 1 ? "s" : "") + ") :\n";
    // Text is encoded with the platform default charset.
    out.write(s.getBytes());

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    for (int i=0; i<list.size(); i++)
      {
      // Directories print as <name>; files print as the name padded to max, then date and
      // human-readable size.
      File fp = new File(f, list.get(i));
      if (fp.isDirectory())
        {
        s = "<" + fp.getName() + ">\n";
        }
      else
        {
        s = StringFormatter.format(fp.getName(), max, true, ' ') + "  " + sdf.format(new Date(fp.lastModified())) + "  " + StringUtility.humanReadableByteCount(fp.length()) + "\n";
        }
      out.write(s.getBytes());
      }
    out.flush();
    out.close();

    mylog(0, request, "200 : dir returns " + list.size() + " elements");
    }
  else
    {
    // The remote branch runs only when both remote and txparam are set; otherwise the local file
    // is served.
    if (!StringUtility.isEmpty(remote) && !StringUtility.isEmpty(txparam))
      {
      // Example: with remote=srv1, the template host %h becomes srv1.
      String url = txparam.replace("%h", remote);
      try
        {
        URLParser p = new URLParser(url);
        if ("scp".equalsIgnoreCase(p.getProtocol()))
          {
          Scp scp = new Scp();
          scp.setHost(p.getHost());
          if (p.getPort() > 0)
            {
            scp.setPort(p.getPort());
            }
          scp.setUser(p.getUser());
          if (!StringUtility.isEmpty(p.getPassword()))
            {
            scp.setPassword(p.getPassword());
            }
          // The part returned by getFile is read as &-separated key=value pairs: pk sets the
          // private key, pp the passphrase, and other keys or pairs without exactly two parts are
          // ignored.
          if (!StringUtility.isEmpty(p.getFile()))
            {
            String query = p.getFile();
            if (query.startsWith("&"))
              {
              query = query.substring(1);
              }
            String[] params = StringUtility.toArray(query, "&", true);
            if (params != null)
              {
              for (int i=0; i<params.length; i++)
                {
                String[] par = StringUtility.toArray(params[i], "=", true);
                if (par.length == 2)
                  {
                  if ("pk".equalsIgnoreCase(par[0]))
                    {
                    scp.setPrivateKey(par[1]);
                    }
                  else
                    {
                    if ("pp".equalsIgnoreCase(par[0]))
                      {
                      scp.setPassPhrase(par[1]);
                      }
                    }
                  }
                }
              }
            }
          // The remote path is the same absolute path resolved locally; url serves only the debug
          // trace.
          url = scp.toString() + "/" + f.getAbsolutePath();
          if (debug)
            {
            System.err.println("DownloadServlet: trying to DL file from " + url);
            }
          // le fichier distant est recupere dans ${java.io.tmpdir}
          String rfile = f.getAbsolutePath();
          // f is rebound to a new temporary file, so the existence check, streaming and deletion
          // below all act on the local copy; temporaryFile marks it for deletion.
          f = File.createTempFile("txfile", ".tmp");
          temporaryFile = true;
          // fait le telechargement
          scp.scpFrom(f.getAbsolutePath(), rfile);
          // The download name is prefixed with the host, for example srv1-b.txt.
          filename = remote + "-" + filename;
          }
        else
          {
          if ("sftp".equalsIgnoreCase(p.getProtocol()))
            {
            Sftp sftp = new Sftp();
            sftp.setHost(p.getHost());
            if (p.getPort() > 0)
              {
              sftp.setPort(p.getPort());
              }
            sftp.setUser(p.getUser());
            if (!StringUtility.isEmpty(p.getPassword()))
              {
              sftp.setPassword(p.getPassword());
              }
            if (!StringUtility.isEmpty(p.getFile()))
              {
              String query = p.getFile();
              if (query.startsWith("&"))
                {
                query = query.substring(1);
                }
              String[] params = StringUtility.toArray(query, "&", true);
              if (params != null)
                {
                for (int i=0; i<params.length; i++)
                  {
                  String[] par = StringUtility.toArray(params[i], "=", true);
                  if (par.length == 2)
                    {
                    if ("pk".equalsIgnoreCase(par[0]))
                      {
                      sftp.setPrivateKey(par[1]);
                      }
                     else
                      {
                      if ("pp".equalsIgnoreCase(par[0]))
                        {
                        sftp.setPassPhrase(par[1]);
                        }
                      }
                    }
                  }
                }
              }
            // SFTP works from the parent directory and fetches by bare name, then disconnects once
            // the copy is done.
            sftp.setDirectory(f.getParent());
            url = sftp.toString() + "/" + f.getName();
            String rname = f.getName();
            f = File.createTempFile("txfile", ".tmp");
            temporaryFile = true;
            if (debug)
              {
              System.err.println("DownloadServlet: trying to DL file from " + url);
              }
            sftp.get(rname, f);
            sftp.disconnect();
            filename = remote + "-" + filename;
            }
          }
        }
      catch (Exception e)
        {
        // Removes the temporary file if it was already created before the failure.
        if (temporaryFile)
          {
          f.delete();
          }
        // url peut contenir les identifiants de connexion de txparam
        if (debug)
          {
          System.err.println("DownloadServlet: error trying to DL file from " + remote);
          e.printStackTrace();
          }
        mylog(1, request, "500 : " + remote + " : can't download file", e);
        if (!StringUtility.isEmpty(realRedirectUrl))
          {
          // Spaces of the exception text become + so the text fits in the redirect query.
          response.sendRedirect(realRedirectUrl + "?error=Impossible+de+telecharger+le+fichier+" + file + "+:+" + e.toString().replace(' ', '+'));
          }
        else
          {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, remote + " : can't download file : " + e.toString());
          }
        return;
        }
      }
    // For a remote fetch, this checks the temporary copy rather than the remote path.
    if (!f.exists())
      {
      mylog(1, request, "404 : " + f + " : file not found");
      if (!StringUtility.isEmpty(realRedirectUrl))
        {
        response.sendRedirect(realRedirectUrl + "?error=Fichier+" + f.getName() + "+introuvable");
        }
      else
        {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, f.getName() + " : file not found");
        }
      return;
      }

    if (!StringUtility.isEmpty(mimeType))
      {
      response.setContentType(mimeType);
      }
    else
      {
      response.setContentType("application/octet-stream");
      }
    // The name is placed after filename= without quotes.
    response.setHeader("Content-Disposition", "attachment;filename="+ filename);

    FileInputStream fis = new FileInputStream(f);
    ServletOutputStream out = response.getOutputStream();
    // With key and IV, AesEncryption.uncrypt writes the decrypted stream; otherwise bytes are
    // copied raw in 4096-byte chunks until read returns -1.
    if (!StringUtility.isEmpty(aesKey) && !StringUtility.isEmpty(aesIv))
      {
      try
        {
        AesEncryption.uncrypt(fis, out, aesKey, aesIv);
        }
      catch (RuntimeException e)
        {
        mylog(1, request, "500 : can't uncrypt file " + file, e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "can't uncrypt file " + file + " : " + e.toString());
        }
      }
    else
      {
      byte[] outputByte = new byte[4096];

      int len;
      while((len = fis.read(outputByte, 0, outputByte.length)) != -1)
        {
        out.write(outputByte, 0, len);
        }
      }
    fis.close();
    out.flush();
    out.close();
    // Deletes the temporary copy after it has been streamed.
    if (temporaryFile)
      {
      f.delete();
      }

    mylog(0, request, "200 : file " + f.getAbsolutePath() + " downloaded");
    }
  }

/**
 * Same as the four-argument form with no throwable.
 */
public void mylog(int level, HttpServletRequest request, String msg)
  {
  this.mylog(level, request, msg, null);
  }

/**
 * Both paths are made absolute and normalized, so .. segments are resolved before comparing;
 * Path.startsWith compares whole name elements, so /srv/data2 is not inside /srv/data, and an
 * invalid path counts as outside.
 */
private static boolean isInside(File file, String base)
  {
  try
    {
    Path b = Paths.get(base).toAbsolutePath().normalize();
    Path p = file.toPath().toAbsolutePath().normalize();
    return p.startsWith(b);
    }
  catch (InvalidPathException e)
    {
    return false;
    }
  }

// level : 3 = debug, 2 = warn, 1 = error, autre = info
public void mylog(int level, HttpServletRequest request, String msg, Throwable t)
  {
  // Without a configured logger, nothing is logged.
  if (log4j == null)
    {
    return;
    }
  String header = "";
  if (!"127.0.0.1".equals(request.getRemoteAddr()) || StringUtility.isEmpty(request.getHeader("X-Forwarded-For")))
    {
    header += "[" + request.getRemoteAddr() + "] ";
    }
  if (!StringUtility.isEmpty(request.getHeader("X-Forwarded-For")))
    {
    header += "[" + request.getHeader("X-Forwarded-For") + "] ";
    }
  if (!StringUtility.isEmpty(userName))
    {
    header += "[" + userName + "] ";
    }
  msg = header + msg;

  // The same level mapping applies with or without a throwable; with one, log4j also records its
  // stack trace.
  if (t == null)
    {
    if (3 == level)
      {
      log4j.debug(msg);
      }
    else if (2 == level)
      {
      log4j.warn(msg);
      }
    else if (1 == level)
      {
      log4j.error(msg);
      }
    else
      {
      log4j.info(msg);
      }
    }
  else
    {
    if (3 == level)
      {
      log4j.debug(msg, t);
      }
    else if (2 == level)
      {
      log4j.warn(msg, t);
      }
    else if (1 == level)
      {
      log4j.error(msg, t);
      }
    else
      {
      log4j.info(msg, t);
      }
    }
  }

/**
 * Returns the X-Forwarded-For header as it stands when present, otherwise the socket's remote
 * address.
 */
protected String getIpaddress(HttpServletRequest request)
  {
  if (!StringUtility.isEmpty(request.getHeader("X-Forwarded-For")))
    {
    return request.getHeader("X-Forwarded-For");
    }
  else
    {
    return request.getRemoteAddr();
    }
  }
}
