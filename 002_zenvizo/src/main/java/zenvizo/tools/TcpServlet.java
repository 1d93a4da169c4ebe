/*
 * Forwards the body of each HTTP POST or PUT request to a TCP port on localhost and copies the TCP
 * reply back into the HTTP response. init reads every setting once from the servlet parameters,
 * and execute reads them per request. Before forwarding, execute applies four gates in order: the
 * enable flag, Basic authentication with role or group checks, the presence of a client
 * certificate, and a required header value. Multipart bodies are reduced to the data of their last
 * part. Listed request headers can be sent ahead of the body, followed by a separator, and the
 * reply is relayed until a footer byte sequence is matched.
 */
package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.server.Manager;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Servlet which send data to a TCP socket
 * 
 *
 * The following initialization parameters can be used :
<pre>
&lt;servlet&gt;
    &lt;servlet-name&gt;TcpServlet&lt;/servlet-name&gt;
    &lt;servlet-class&gt;zenvizo.tools.TcpServlet&lt;/servlet-class&gt;
    &lt;init-param&gt;
        &lt;description&gt;debug mode&lt;/description&gt;
        &lt;param-name&gt;debug&lt;/param-name&gt;
        &lt;param-value&gt;false&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;mandatoryHeader (format name=value)&lt;/description&gt;
        &lt;param-name&gt;mandatoryHeader&lt;/param-name&gt;
        &lt;param-value&gt;name=value&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;tcp port to send data to&lt;/description&gt;
        &lt;param-name&gt;port&lt;/param-name&gt;
        &lt;param-value&gt;80&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;client headers to be sent (comma separated)&lt;/description&gt;
        &lt;param-name&gt;clientHeaders&lt;/param-name&gt;
        &lt;param-value&gt;x-certificate&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;enable the service&lt;/description&gt;
        &lt;param-name&gt;enable&lt;/param-name&gt;
        &lt;param-value&gt;true&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;activate authentication for the role specified&lt;/description&gt;
        &lt;param-name&gt;auth&lt;/param-name&gt;
        &lt;param-value&gt;true&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;the authorized role&lt;/description&gt;
        &lt;param-name&gt;roleName&lt;/param-name&gt;
        &lt;param-value&gt;operator&lt;/param-value&gt;
    &lt;/init-param&gt;
	&lt;init-param&gt;
	    &lt;description&gt;the authorize certificate&lt;/description&gt;
	    &lt;param-name&gt;mandatoryCertificate&lt;/param-name&gt;
	    &lt;param-value&gt;true&lt;/param-value&gt;
	&lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;the authorized group&lt;/description&gt;
        &lt;param-name&gt;groupName&lt;/param-name&gt;
        &lt;param-value&gt;default&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;header sent to server&lt;/description&gt;
        &lt;param-name&gt;header&lt;/param-name&gt;
        &lt;param-value&gt;&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;init-param&gt;
        &lt;description&gt;footer sent to server&lt;/description&gt;
        &lt;param-name&gt;footer&lt;/param-name&gt;
        &lt;param-value&gt;&lt;/param-value&gt;
    &lt;/init-param&gt;
    &lt;load-on-startup&gt;0&lt;/load-on-startup&gt;
&lt;/servlet&gt;
&lt;servlet-mapping&gt;
    &lt;servlet-name&gt;TcpServlet&lt;/servlet-name&gt;
    &lt;url-pattern&gt;/TcpServlet&lt;/url-pattern&gt;
&lt;/servlet-mapping&gt;
</pre>
 */
@ClassVersion(date = "28/03/2018", reason = "new")
public class TcpServlet extends HttpServlet
{
    int port;
    /**
     * Byte forms of the header and footer parameters after XML unescaping, converted with the
     * platform default charset; a null footer selects the built-in two-byte terminator in execute.
     */
    byte[] header, footer;
    String servletName, contextPath;
    ServletContext servletContext;
    boolean debug;
    boolean enable = true;
    String httpError;
    boolean auth;
    String roleName, groupName;
    /**
     * Split from the "mandatoryHeader" parameter at its first '=', so "X-Key=a=b" gives the name
     * "X-Key" and the value "a=b".
     */
    String mandatoryHeaderName, mandatoryHeaderValue;
    boolean mandatoryCertificate;
    /**
     * Comma-separated names of request headers whose values are sent to the TCP port ahead of the
     * body.
     */
    String clientHeaders;
    
    /** Returns specified parameter value. */
    public String getInitParameter (String name)
    {
        return super.getInitParameter(name);
    }

    /**
     * init method
     */
    public void init (ServletConfig config) throws ServletException
    {
        String s;

        // Boolean.parseBoolean does not throw; any value other than "true", in any letter case,
        // gives false.
        if ((s = config.getInitParameter("enable")) != null)
        {
            try
            {
                enable = Boolean.parseBoolean (s);
            }
            catch (Exception e) { } // ignore
        }

        // A non-numeric port makes Integer.parseInt throw NumberFormatException, which leaves
        // init; an absent parameter keeps the port at 0.
        if ((s = config.getInitParameter("port")) != null) port = Integer.parseInt (s);

        try
        {
            servletName = config.getServletName();
            servletContext = config.getServletContext();
            contextPath = servletContext.getRealPath ("/");
        }
        catch (Exception e) {}

        if ((s = config.getInitParameter("debug")) != null)
        {
            try { debug = Boolean.parseBoolean (s); } catch (Exception e) {}
        }

        if ((s = config.getInitParameter("auth")) != null)
        {
            try { auth = Boolean.parseBoolean (s); } catch (Exception e) {}
        }
        
		if ((s = config.getInitParameter("mandatoryCertificate")) != null)
		{
             try { mandatoryCertificate = Boolean.parseBoolean(s); } catch (Exception e) {}
		}
		
        if ((s = config.getInitParameter("roleName")) != null) roleName = s;

        if ((s = config.getInitParameter("groupName")) != null) groupName = s;

        if ((s = config.getInitParameter("mandatoryHeader")) != null)
        {
            int sep = s.indexOf('=');
            // Requiring sep > 0 ignores values with no '=' or with an empty name such as "=abc",
            // which leaves the header check off.
            if (sep > 0)
            {
                mandatoryHeaderName = s.substring(0, sep);
                mandatoryHeaderValue = s.substring (sep + 1);
            }
        }

        if ((s = config.getInitParameter("header")) != null) header = StringUtility.unescapeXml(s).getBytes();

        if ((s = config.getInitParameter("footer")) != null) footer = StringUtility.unescapeXml(s).getBytes();

        if ((s = config.getInitParameter("clientHeaders")) != null) clientHeaders = s;
    }

    /**
     * doGet method
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // GET is always refused with 503, whatever the enable flag says, so only POST and PUT
        // reach execute.
        response.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE, servletName + " : Service Unavailable");
    }

    /**
     * doPost method
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // A request header "debug: true" turns on logging for this request only and leaves the
        // servlet-wide flag unchanged.
        boolean debug = this.debug || "true".equals (request.getHeader("debug"));
        if (debug) System.err.println("doPost " + servletName);
        // A null input makes execute read the request's own input stream.
        execute (request, response, null);
    }

    public void doPut (HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        boolean debug = this.debug || "true".equals (request.getHeader("debug"));
        if (debug) System.err.println("doPut " + servletName);
        execute (request, response, null);
    }
    
    /**
     * Runs the gates, forwards the body, then relays the reply; every refusal sends an error and
     * returns before any socket is opened.
     */
    private void execute (HttpServletRequest request, HttpServletResponse response, InputStream input)
            throws IOException, ServletException
    {
        String msg = null;
        // Each request recomputes its own debug flag, because the field holds only the configured
        // default.
        boolean debug = this.debug || "true".equals (request.getHeader("debug"));

        if (debug)
        {
            String l, v;
            for (Enumeration<String> en = request.getHeaderNames (); en.hasMoreElements (); )
            {
                l = en.nextElement ();
                v = request.getHeader (l);
                // credentials are not written to the log
                if ("authorization".equalsIgnoreCase (l)) v = "***";
                System.err.println("==> Servlet " + servletName + ": header [" + l + "]=[" + v + "]");
            }

            for (Enumeration<String> en = request.getAttributeNames (); en.hasMoreElements (); )
            {
                l = en.nextElement ();
                Object v1 = request.getAttribute (l);
                System.err.println("==> Servlet " + servletName + ": attribute [" + l + "]=[" + v1 + "]");
            }
        }

        // The disabled check comes after the header dump, so debug output still appears for
        // refused requests.
        if (!enable)
        {
            response.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE, servletName + " : Service Unavailable");
            return;
        }

        // checkAuth has already sent the 401 or 403 when it returns false.
        if (!checkAuth(request, response)) return;

        // the client certificate of the TLS connection, as the container gives it
        if (mandatoryCertificate && !(request.getAttribute("javax.servlet.request.X509Certificate") instanceof java.security.cert.X509Certificate[]))
        {
            response.sendError (HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
            return;
        }

        if (!StringUtility.isEmpty(mandatoryHeaderName))
        {
            String v = request.getHeader (mandatoryHeaderName);
            // Comparing from the configured value handles a missing header, because
            // equalsIgnoreCase(null) is false and the request gets 403.
            if (!mandatoryHeaderValue.equalsIgnoreCase(v))
            {
                response.sendError (HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                return;
            }
        }
        InputStream is;
        if (input == null) is = request.getInputStream ();
        else is = input;

        // to read the first data in specific cases
        String contentType = request.getHeader("content-type");
        // Stays 0 unless a multipart body is read, and is compared with the header's first byte
        // further down.
        byte firstReceived = 0;
        if (contentType != null && contentType.startsWith("multipart/form-data"))
        {
            String boundary = "???";
            int sep = contentType.indexOf("boundary=");
            // Takes everything after "boundary=", which is 9 characters; for "multipart/form-data;
            // boundary=xyz" the boundary is "xyz".
            if (sep > 0) boundary = contentType.substring(sep + 9);
            ByteArrayOutputStream baos = null;
            MultipartStream multipartStream = new MultipartStream (is, boundary.getBytes ());
            for (boolean nextPart = multipartStream.skipPreamble(); nextPart; nextPart = multipartStream.readBoundary())
            {
                String header = multipartStream.readHeaders().replace('\n', ' ').replace('\r',' ').trim();
                if (debug) System.err.println("==> Servlet " + servletName + ": multi-part Header [" + header + "]");
                // A new buffer for each part means only the last part's body is kept and
                // forwarded.
                baos = new ByteArrayOutputStream ();
                multipartStream.readBodyData (baos);
            }
            if (baos != null)
            {
                byte[] buf = baos.toByteArray();
                is = new ByteArrayInputStream (buf);
                // The first body byte lets the separator be skipped when the payload already
                // starts with it.
                if (buf.length > 0) firstReceived = buf[0];
            }
        }

        int len = 0, total = 0;
        byte[] buffer = new byte[4096];
        OutputStream os = null;

        Socket socket = null;
        try
        {
            // The target is always localhost; only the port is configurable.
            socket = new Socket("localhost", port);
            OutputStream tcpout = socket.getOutputStream();

            boolean headerSent = false;

            // resend protocol headers to a TCP protocol stack
            if (!StringUtility.isEmpty(clientHeaders))
            {
                StringBuilder sb = new StringBuilder ();
                // For clientHeaders "x-certificate,x-user", with only x-certificate present and
                // set to "abc", the bytes written are "x-certificate=abc"; several present headers
                // are joined with ';'.
                String[] headers = StringUtility.toArray(clientHeaders, ",", true);
                for (int i = 0; i < headers.length; i ++)
                {
                    String value = request.getHeader(headers[i]);
                    if (!StringUtility.isEmpty (value))
                    {
                        if (sb.length () > 0) sb.append (";");
                        sb.append (headers[i]).append ("=").append (value);
                    }
                }
                if (sb.length () > 0)
                {
                    byte[] hb = sb.toString().getBytes ();
                    tcpout.write (hb);
                    // Set only when at least one listed header had a non-empty value, so no
                    // separator is written otherwise.
                    headerSent = true;
                    total += hb.length;
                }
            }

            // With no configured header, a single 0x0B byte is used as the separator between the
            // client headers and the body.
            if (headerSent && (header == null || header.length == 0)) header = new byte[] {(byte)0x0B}; // VT in ASCII (undisplayable character)
            
            // put the header if the input does not starts with the header character
            if (headerSent && firstReceived != header[0])
            {
                // Skipped when the body's first byte equals the separator's first byte; for a
                // non-multipart body firstReceived is 0, so the separator is written unless it
                // begins with a zero byte.
                tcpout.write (header, 0, header.length);
                total += header.length;
            }
            // Copies the whole body in chunks of up to 4096 bytes until the stream reports end of
            // data.
            while ((len = is.read (buffer, 0, buffer.length)) > 0)
            {
                tcpout.write (buffer, 0, len);
                total += len;
            }
            // Only flushes the socket output; the socket stays open so the reply can be read on
            // it.
            is.close ();
            tcpout.flush ();

            // total at this point counts the client header bytes, the separator and the body.
            if (debug) System.err.println("==> Servlet " + servletName + ": data (" + total + " bytes) sent to port " + port);

            // send back the result
            InputStream tcpin = socket.getInputStream();
            os = response.getOutputStream();

            // The status is set before any reply byte is written, while the response is not yet
            // committed.
            response.setStatus(HttpServletResponse.SC_OK);

            int x, idx = 0;
            // The counter is reused for the reply byte count.
            total = 0;
            byte[] foot;
            // The footer is the byte sequence that ends the relayed reply; without a configured
            // one, the two bytes 28 and 13 are used.
            if (footer != null && footer.length > 0) foot = footer;
            else foot = new byte[] { 28, 13 };

            if (debug)
            {
                System.err.print("==> Servlet " + servletName + ": footer : ");
                for (int i = 0; i < foot.length; i ++) System.err.print(foot[i] + " ");
                System.err.println ();
            }
            // Reads one byte at a time and stops at end of stream or at a zero byte; each byte is
            // written out before the footer check, so the footer bytes are part of the response.
            while ((x = tcpin.read ()) > 0)
            {
                os.write (x);
                // search footer
                if (x == foot[idx])
                {
                    if (idx == (foot.length-1)) break;
                    idx ++;
                }
                else
                {
                    // On a mismatch the byte is tested again as a possible start of the footer, so
                    // a run such as 28, 28, 13 is still found.
                    idx = 0;
                    if (x == foot[idx])
                    {
                        idx ++;
                        if (idx == (foot.length-1)) break;
                    }
                }
                total ++;
            }

            os.flush ();
            os.close();
            // Nulling os keeps the finally block from closing the stream a second time.
            os = null;
            if (debug) System.err.println("==> Servlet " + servletName + ": data (" + total + " bytes) sent back");
        }
        catch (Exception e) {
            e.printStackTrace ();
            msg = "Couldn't send message to" + port + " port - reason: " + e.toString();
            // sendError may throw IllegalStateException if reply bytes were already committed to
            // the response.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
        }
        finally {
            try { if (os != null) os.close(); } catch (Exception e) {}
            // The socket is closed on every path, including the error path.
            try { if (socket != null) socket.close (); } catch (Exception e) {}
        }
    }

    /**
     * Returns true when access is allowed; on every false result it has already sent 401 or 403.
     */
    private boolean checkAuth(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // With auth off, no header is read and every request passes.
        if (!auth) return true;

        String authorization = request.getHeader("authorization");
        // A missing or empty Authorization header gets 401, while every other failure below gets
        // 403.
        if (StringUtility.isEmpty(authorization))
        {
            response.sendError (HttpServletResponse.SC_UNAUTHORIZED, servletName + " : Unauthorized");
            return false;
        }

        if (authorization.startsWith("Basic "))
        {
            try
            {
                // The text after "Basic " is decoded and split at its first ':', so a password may
                // contain ':' but the username must not be empty.
                String s = Base64Coder.decode (authorization.substring (6));
                int sep = s.indexOf(':');
                if (sep > 0)
                {
                    String username = s.substring(0, sep);
                    String password = s.substring(sep + 1);
                    ZenvizoSecurityAccess jsa = Manager.getInstance ().getZenvizoSecurityAccess();
                    boolean authenticated = jsa.login(username, password);
                    if (authenticated)
                    {
                        // Login alone is enough when neither a role nor a group is configured.
                        if (StringUtility.isEmpty (roleName) && StringUtility.isEmpty (groupName)) return true;
                        if (!StringUtility.isEmpty (roleName))
                        {
                            String[] roles = jsa.getRoles (username);
                            // A null role list ends with 403 right away, so the group check is not
                            // reached even if a group would match.
                            if (roles == null)
                            {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                                return false;
                            }
                            for (int i = 0; i < roles.length; i ++)
                            {
                                if (roles[i].equalsIgnoreCase (roleName)) return true;
                            }
                        }
                        // Reached when no role matched or no role is configured; if both are
                        // configured, a match on either one grants access.
                        if (!StringUtility.isEmpty (groupName)) {
                            String[] groups = jsa.getGroups (username);
                            if (groups == null) {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                                return false;
                            }
                            for (int i = 0; i < groups.length; i ++) {
                                if (groups[i].equalsIgnoreCase (groupName)) return true;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) { }
        }
        // Reached for a non-Basic scheme, failed login, no matching role or group, or any
        // exception during decoding or login.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
        return false;
    }
}
