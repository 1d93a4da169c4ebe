/*
 * Accepts POSTed payloads, authenticates the caller and writes the request body to a temporary
 * file. The body is then copied into an input directory, where another process is expected to pick
 * it up. Unless configured to answer at once, it polls an output directory for a matching result
 * file, streams that file back and then applies an on-ack action to it. Configuration comes from
 * init parameters read once in init and from dynamic properties re-read on each request.
 * Subclasses can take over through the processed, computeInputFileName and processResponseFile
 * hooks.
 */
package zenvizo.tools;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.util.AuthenticationServlet;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.apache.log4j.MDC;

public class ProcessServlet extends AbstractServlet 
{
  /**
   * Bean name resolved through BeanProperties and cast to SshAuthentication when container
   * authorization fails; if empty, a failed check is refused with no second attempt.
   */
  protected String altAuth;

  /**
   * Directory that receives the payload copy; it is expanded with parseSystemProperty on each
   * request and created if missing.
   */
  protected String inputDir;
  /**
   * Either a fixed file name or a pattern whose '*' splits it into a temp-file prefix and suffix.
   */
  protected String inputName;

  /**
   * When false, the servlet answers 200 right after the copy and never looks in outputDir.
   */
  protected boolean waitResponse = true;

  protected String outputDir;
  /**
   * Template for the result file name; %f is the full input name, %n the part before its first dot
   * and %e the part after it.
   */
  protected String outputName;

  /**
   * Number of one-second polls for the result file; stays 30 when the init parameter is absent or
   * not an integer.
   */
  protected int timeout = 30;

  protected String responseContentType;

  /**
   * Body sent only on the immediate reply used when waitResponse is false.
   */
  protected String responseContent;

  protected String defaultOnAck;
  /**
   * Effective on-ack action, recomputed by setDynamicConfig from the dynamic property or else
   * defaultOnAck.
   */
  protected String onAck;
  
  public void init(ServletConfig config) throws ServletException 
  {
    super.init(config);

    altAuth = config.getInitParameter("altAuth");
    inputDir = config.getInitParameter("inputDir");
    inputName = config.getInitParameter("inputName");
    outputDir = config.getInitParameter("outputDir");
    outputName = config.getInitParameter("outputName");
    try { timeout = Integer.parseInt(config.getInitParameter("timeout")); } catch (Exception x) {}
    // Only a non-empty parameter overrides the default, and parseBoolean turns anything other than
    // "true" (any case) into false.
    try { if (!StringUtility.isEmpty(config.getInitParameter("waitResponse"))) waitResponse = Boolean.parseBoolean(config.getInitParameter("waitResponse")); } catch (Exception x) {}
    responseContentType = config.getInitParameter("responseContentType");
    responseContent = config.getInitParameter("responseContent");
    defaultOnAck = config.getInitParameter("onAck");
  }

  /**
   * Runs at the start of every execute and responseError, so changes to the dynamic properties
   * apply to the next request without a restart; debug is touched only when its property is
   * present.
   */
  protected void setDynamicConfig()
  {
    if (!StringUtility.isEmpty(DynamicConfigProperties.getProperty("tools.process-servlet.on-ack")))
        onAck = DynamicConfigProperties.getProperty("tools.process-servlet.on-ack");
    else
        onAck = defaultOnAck;
    if (DynamicConfigProperties.getProperty("tools.process-servlet.debug") != null)
        debug = "true".equals(DynamicConfigProperties.getProperty("tools.process-servlet.debug"));
  }

	/**
	 * This override and the next five reject GET, PUT, DELETE, HEAD, OPTIONS and TRACE with 405,
	 * so POST is the only method that reaches execute.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method GET Not Supported");
  }

  @Override
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method PUT Not Supported");
  }

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method DELETE Not Supported");
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method HEAD Not Supported");
  }

  @Override
  public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method OPTIONS Not Supported");
  }

  @Override
  public void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method TRACE Not Supported");
  }

  /**
   * Returns true for any request.
   */
  protected boolean allowsClientDebug(HttpServletRequest request) {return true;}

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // Request, response and method are stored on the instance for use by the inherited base-class
    // code before the shared execute path runs.
    this.request = request;
    this.response = response;
    requestMethod = "post";
    if (debug) System.err.println("doPost " + servletName);
    execute(request, response, null);
  }

  /**
   * Steps run in this order: authorization, temp copy, optional subclass handling, input drop,
   * optional wait, reply, on-ack. Any exception escaping these steps becomes a 500 JSON reply.
   */
  private void execute(HttpServletRequest request, HttpServletResponse response, JsonObject req) throws IOException, ServletException
  {
    setDynamicConfig();

    try
    {
      // MDC logging keys are set only when log4j is configured; userName is the part of the Basic
      // credentials before the first colon.
      if (log4j != null)
      {
        String auth = request.getHeader("authorization");
        if (!StringUtility.isEmpty(auth) && auth.startsWith("Basic "))
        {
          try
          {
            auth = Base64Coder.decode(auth.substring(6));
            int sep = auth.indexOf(':');
            if (sep > 0)
              MDC.put("userName", auth.substring(0, sep));
          }
          catch (Exception x) {}
        }
        MDC.put("remoteIp", request.getRemoteAddr());
      }
      
      String username = request.getRemoteUser();
      String ipaddr = request.getRemoteAddr();
      HttpSession session = request.getSession(false);

      // On failure there are three outcomes: missing credentials, plain refusal when no altAuth is
      // set, or a second attempt through altAuth.
      if (!checkAuthorized(request, session, response))
      {
        String authorization = getHeader(request, "authorization");
        // With dontSend403OnAuthError set, a request with no authorization header gets HTTP 200
        // carrying a JSON Code of 401.
        if (StringUtility.isEmpty(authorization) && dontSend403OnAuthError)
        {
          responseError(response, 200, HttpServletResponse.SC_UNAUTHORIZED, "FAILED", "Authentication missing");
          return;
        }
  
        // Non-JSON requests get a 403 error page and JSON requests get HTTP 200 with Code 403;
        // when dontSend403OnAuthError is false, it returns with nothing written.
        if (StringUtility.isEmpty(altAuth))
        {
          if (debug) System.err.println("==> Servlet " + servletName + " not authorized");
          if (dontSend403OnAuthError)
          {
            if (!"application/json".equals(request.getHeader("content-type")))
            {
              sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
              return;
            }
            responseError(response, 200, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
          }
          return;
        }
  
        try
        {
          // If the header is not Basic or has no user part, username keeps the container's remote
          // user and password stays null.
          String password = null;
          if (authorization != null && authorization.startsWith("Basic ")) 
          {
            String s = Base64Coder.decode(authorization.substring(6));
            int sep = s.indexOf(':');
            if (sep > 0)
            {
              username = s.substring(0, sep);
              password = s.substring(sep + 1);
            }
          }
  
          if (debug) System.err.println("==> Servlet " + servletName + " trying auth from " + altAuth + " using username=" + username + " password=" + StringUtility.hidePassword(password) + " ipaddr=" + ipaddr);
          // A failure in the lookup, the cast or authenticate lands in the catch below and is
          // refused the same way as a false result.
          SshAuthentication sshAuthentication = (SshAuthentication) BeanProperties.GetInitializedObject(altAuth);
          boolean b = sshAuthentication.authenticate(username, password, ipaddr);
          if (debug) System.err.println("==> Servlet " + servletName + " altAuth returns " + b);
          if (!b)
          {
            if (debug) System.err.println("==> Servlet " + servletName + " not authorized");
            if (dontSend403OnAuthError)
            {
              if (!"application/json".equals(request.getHeader("content-type")))
              {
                sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                return;
              }
              responseError(response, 200, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
            }
            return;
          }
        }
        catch (Exception e)
        {
          if (debug) 
          {
            System.err.println("==> Servlet " + servletName + " not authorized");
            e.printStackTrace();
          }
          if (dontSend403OnAuthError)
          {
            if (!"application/json".equals(request.getHeader("content-type")))
            {
              sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
              return;
            }
            responseError(response, 200, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
          }
          return;
        }
      }
      
      if (!StringUtility.isEmpty(responseContentType))
          response.setContentType(responseContentType);

      // The body is copied in 4096-byte chunks until read returns 0 or -1, so hooks and the input
      // directory always work from a complete file.
      File tmp = File.createTempFile("http_", ".data");
      FileOutputStream fos = new FileOutputStream(tmp);
      byte[] buf = new byte[4096];
      int len;
      while ((len = request.getInputStream().read(buf)) > 0)
        fos.write(buf, 0, len);
      fos.flush();
      fos.close();
      if (debug) System.err.println("==> Servlet " + servletName + ": payload saved in file " + tmp + " (" + tmp.length() + " bytes)");
      
      // If a subclass reports the payload as handled, execution stops here; the temp file is kept
      // and nothing reaches the input directory.
      if (processed(tmp, response)) return;

      File dir = new File(StringUtility.parseSystemProperty(inputDir));
      if (!dir.exists()) dir.mkdirs();
      
      File infile = computeInputFileName(tmp, dir, inputName);
      
      // A null from the hook means the name is derived from inputName.
      if (infile == null) 
      {
        if (!StringUtility.isEmpty(inputName))
        {
          int star = inputName.indexOf('*');
          // Example: "job_*.xml" gives createTempFile("job_", ".xml", dir) and so a unique name; a
          // name with no '*', or one starting with '*', is used as a literal file name.
          if (star > 0)
          {
            infile = File.createTempFile(inputName.substring(0, star), inputName.substring(star+1), dir);
          }
          else {
            infile = new File(dir, inputName);
          }
        }
        else 
        {
          infile = File.createTempFile("input_", ".data", dir);
        }
      }
      File ret = FileUtility.CopyFile(tmp, infile, true);
      if (debug) System.err.println("==> Servlet " + servletName + ": temp file copied in " + infile + " (" + (ret != null ? "OK" : "KO") + ") - waitResponse=" + waitResponse);
      // This IOException reaches the outer catch and is returned as a 500 JSON reply.
      if (ret == null)
        throw new IOException("Cannot copy payload to input directory");
      // The temp copy is deleted unless the dynamic keep-file property is exactly "true".
      if (!"true".equals(DynamicConfigProperties.getProperty("tools.process-servlet.keep-file")))
        tmp.delete();

      if (!waitResponse)
      {
        response.setStatus(HttpServletResponse.SC_OK);
        if (!StringUtility.isEmpty(responseContent))
          response.getOutputStream().write(responseContent.getBytes());
        return;
      }

      dir = new File(StringUtility.parseSystemProperty(outputDir));
      if (!dir.exists()) dir.mkdirs();

      File outfile;
      if (!StringUtility.isEmpty(outputName))
      {
        String fn = outputName;
        fn = fn.replaceAll("%f", infile.getName());
        // Example: an input named "job_12.xml" with outputName "%n.out" gives "job_12.out".
        // Because the first dot is used, "a.b.c" gives %n "a" and %e "b.c". With no dot, or a
        // leading dot, %n and %e stay literal.
        if (infile.getName().indexOf('.') > 0)
        {
          int dot = infile.getName().indexOf('.');
          String n = infile.getName().substring(0, dot);
          String e = infile.getName().substring(dot+1);
          fn = fn.replaceAll("%n", n);
          fn = fn.replaceAll("%e", e);
        }
        outfile = new File(dir, fn);
      }
      else
      {
        outfile = new File(dir, infile.getName());
      }
      
      if (debug) System.err.println("==> Servlet " + servletName + ": waiting " + timeout + " seconds for file " + outfile);
      long t0 = System.currentTimeMillis();
      // Waits at most timeout seconds, checking once per second, so 30 gives about 30 s; a timeout
      // of 0 or less does a single exists check. An interrupted sleep is printed and polling
      // continues.
      for (int i = 0; i < timeout && !outfile.exists(); i++)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      if (outfile.exists())
      {
        // The status is set before the hook runs, and the file is read only after it, so
        // processResponseFile may rewrite the file that gets streamed.
        response.setStatus(HttpServletResponse.SC_OK);
        processResponseFile(outfile);
        if (debug) System.err.println("==> Servlet " + servletName + ": response file " + outfile + " processed in " + (System.currentTimeMillis()-t0) + " ms");
        FileInputStream fis = new FileInputStream(outfile);
        while ((len = fis.read(buf)) > 0)
          response.getOutputStream().write(buf, 0, len);
        fis.close();
        
        // The body has already been written, so an on-ack failure is only printed in debug mode
        // and does not change the reply.
        try {
          if (!StringUtility.isEmpty(onAck)) {
              if ("delete".equalsIgnoreCase(onAck)) {
                  boolean b = outfile.delete();
                  if (debug) System.err.println("==> Servlet " + servletName + ": response file " + outfile + " deleted : " + b);
              } else if (onAck.startsWith("move ")) {
                  File savedir = new File(StringUtility.parseSystemProperty(onAck.substring(5)));
                  if (!savedir.exists()) savedir.mkdirs();
                  File f = FileUtility.CopyFile(outfile, savedir);
                  outfile.delete();
                  if (debug) System.err.println("==> Servlet " + servletName + ": response file " + outfile.getName() + " moved in  " + f);
              } else if (onAck.startsWith("gzmove ")) {
                  File savedir = new File(StringUtility.parseSystemProperty(onAck.substring(7)));
                  if (!savedir.exists()) savedir.mkdirs();
                  File f = new File(savedir, outfile.getName() + ".gz");
                  ZipUtility.Gzip(outfile, f);
                  outfile.delete();
                  if (debug) System.err.println("==> Servlet " + servletName + ": response file " + outfile.getName() + " gzipped-moved in  " + f);
              } else if (onAck.startsWith("zip ")) {
                  String filename = outfile.getName();
                  String extension = "";
                  int dot = filename.lastIndexOf('.');
                  if (dot != -1) {
                      filename = filename.substring(0, dot);
                  }
                  if (dot != -1) extension = outfile.getName().substring(dot + 1);
                  
                  String zip = onAck.substring(4);
                  zip = zip.replace("%f", outfile.getName());
                  zip = zip.replace("%n", filename);
                  zip = zip.replace("%e", extension);
                  int d1, d2;
                  String df, date;
                  // Each %d[pattern] becomes the current time in that SimpleDateFormat pattern, so
                  // "%n_%d[yyyyMM].zip" inserts a six-digit year and month; an unclosed "%d["
                  // stops the loop and stays literal.
                  while ((d1 = zip.indexOf("%d[")) != -1) {
                      d2 = zip.indexOf("]", d1);
                      if (d2 == -1) {
                          break;
                      }
                      df = zip.substring(d1 + 3, d2);
                      SimpleDateFormat sdf = new SimpleDateFormat(df);
                      date = sdf.format(new Date());
                      zip = zip.substring(0, d1) + date + zip.substring(d2 + 1);
                  }
                  
                  File zf = new File(StringUtility.parseSystemProperty(zip));
                  if (zf.getParentFile() != null && !zf.getParentFile().exists()) zf.getParentFile().mkdirs();
                  
                  ZipUtility.AddToZip(outfile, outfile.getName(), zf, false);
              }
          }
        } catch (Exception x1) {
          if (debug) {
            System.err.println("==> Servlet " + servletName + ": error onAck '" + onAck + "' :");
            x1.printStackTrace();
          }
        }
        
        return;
      }
      else
      {
        if (debug) System.err.println("==> Servlet " + servletName + ": response file " + outfile + " not found in " + (System.currentTimeMillis()-t0) + " ms");
        // When no result file appears, the reply is HTTP 404 with Code 404 and message "timeout".
        responseError(response, 404, 404, "FAILED", "timeout");
        return;
      }
    }
    catch (Exception e)
    {
      if (debug) 
      {
        System.err.println("==> Servlet " + servletName + ": ERROR");
        e.printStackTrace();
      }
      // Example: IOException("Cannot copy payload to input directory") has toString
      // "java.io.IOException: Cannot copy ..." and is trimmed to "IOException: Cannot copy ...";
      // only a bare RuntimeException loses its class name entirely.
      String msg = StringUtility.toAscii(e.toString());
      if (msg.startsWith("java.lang.")) msg = msg.substring(10);
      else if (msg.startsWith("java.io.")) msg = msg.substring(8);
      if (msg.startsWith("RuntimeException: ")) msg = msg.substring(18);
      responseError(response, 500, 500, "FAILED", msg);
    }
  }
  
  /**
   * Hook for subclasses: returning true means the subclass has written the response itself.
   */
  protected boolean processed(File data, HttpServletResponse response) throws IOException
  {
      return false;
  }

  /**
   * Hook for subclasses: a non-null file is used as the copy target exactly as returned.
   */
  protected File computeInputFileName(File data, File dir, String inputName) throws IOException
  {
    return null;
  }

  protected void processResponseFile(File outfile) throws IOException
  {
      // nothing by default !
  }

  /**
   * httpCode becomes the HTTP status while code goes only into the body, which is how a 200 reply
   * can carry Code 403. The body is a minimal JSON object with Message, Status and Code.
   */
  protected void responseError(HttpServletResponse response, int httpCode, int code, String status, String message) throws IOException
  {
    setDynamicConfig();

    PrintWriter out = response.getWriter();
    response.setStatus(httpCode);
    if (!StringUtility.isEmpty(responseContentType))
        response.setContentType(responseContentType);
    JsonObject json = new JsonObject();
    json.add("Message", message);
    json.add("Status", status);
    json.add("Code", code);
    out.println(json.toString(WriterConfig.MINIMAL)); 
    out.flush();
  }

  @Override
  protected String getUsername(HttpServletRequest request)
  {
      // Applies only when auth is false and the configured authorizer is OAuthServletAuthorizer. A
      // Bearer token is resolved by AuthenticationServlet.getAuth, and the user is the part before
      // the first colon of the result. A Basic header is decoded directly; any other case falls
      // back to the base class.
      if (!auth && "zenvizo.util.OAuthServletAuthorizer".equals(getAuthClass()))
      {
          String authorization = request.getHeader("authorization");
          if (authorization != null && authorization.startsWith("Bearer "))
          {
              String bearer = authorization.substring(7);
              AuthenticationServlet as = new AuthenticationServlet();
              String up = as.getAuth(bearer);
              if (up != null)
              {
                  return up.substring(0, up.indexOf(':'));
              }
          }
          else if (authorization != null && authorization.startsWith("Basic ")) 
          {
              String s = Base64Coder.decode(authorization.substring(6));
              int sep = s.indexOf(':');
              if (sep > 0)
              {
                  return s.substring(0, sep);
              }
          }
      }
      
      return super.getUsername(request);
  }
}
