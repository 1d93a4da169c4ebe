package zenvizo.jms.gw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.FSStore;
import zenvizo.util.StringUtility;

/**
 * A gateway that receives files by HTTP POST (the request body) and puts each into a JeeFS
 * queue (init parameter "queue", as a bytes message with property FileName) or a folder
 * ("directory"). Init parameters: user and pass (Basic authentication asked when set);
 * fileName, the name given to the file: $[username] the user, %D the date (dateFormat),
 * %f the name sent by the client (Content-Disposition filename, or parameter "file"),
 * %Nd a counter on N digits; jsonOnly and checkJsonContent refuse a body that is not JSON;
 * httpResponse (%n count, %f name) and httpError (%e error) are the answers.
 */
public class HttpGateway extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	protected String user;
	protected String pass;
	protected String fileName = "%f";
	protected String dateFormat = "yyyyMMddHHmmss";
	protected SimpleDateFormat sdf;
	protected boolean jsonOnly;
	protected boolean checkJsonContent;
	protected String numberFormat;
	protected int numberSize;
	protected String httpResponse = "%n file received (%f)";
	protected String httpError = "ERR %e";
	protected String queue;
	protected String directory;
	protected long counter;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		user = config.getInitParameter("user");
		pass = config.getInitParameter("pass");
		if (config.getInitParameter("fileName") != null)
			fileName = config.getInitParameter("fileName");
		Matcher nm = Pattern.compile("%(\\d+)d").matcher(fileName);
		if (nm.find()) {
			numberFormat = nm.group();
			numberSize = Integer.parseInt(nm.group(1));
		}
		if (config.getInitParameter("dateFormat") != null)
			dateFormat = config.getInitParameter("dateFormat");
		sdf = new SimpleDateFormat(dateFormat);
		jsonOnly = "true".equals(config.getInitParameter("jsonOnly"));
		checkJsonContent = "true".equals(config.getInitParameter("checkJsonContent"));
		if (config.getInitParameter("httpResponse") != null)
			httpResponse = config.getInitParameter("httpResponse");
		if (config.getInitParameter("httpError") != null)
			httpError = config.getInitParameter("httpError");
		queue = config.getInitParameter("queue");
		directory = config.getInitParameter("directory");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		requestMethod = "post";
		if (!checkAuthorized(request, request.getSession(false), response)) {
			sendError(response, 403, servletName + " : " + (authCause == null ? "Forbidden" : authCause));
			return;
		}
		if (user != null && !basicMatches(getHeader(request, "authorization"))) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + servletName + "\"");
			sendError(response, 401, servletName + " : Unauthorized");
			return;
		}
		File tmp = null;
		try {
			String ct = request.getContentType();
			if (jsonOnly && (ct == null || ct.toLowerCase().indexOf("json") == -1))
				throw new IllegalArgumentException("content type " + ct + " is not json");
			tmp = File.createTempFile("httpgw_", ".tmp");
			InputStream is = request.getInputStream();
			Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (checkJsonContent) {
				String s = new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8).trim();
				Object o = new JSONTokener(s).nextValue();
				if (!(o instanceof JSONObject || o instanceof JSONArray))
					throw new IllegalArgumentException("the content is not json");
			}
			String name = makeName(request, originalName(request));
			store(tmp, name);
			tmp = null;
			response.setContentType("text/plain");
			response.getWriter().print(httpResponse.replace("%n", "1").replace("%f", name));
		}
		catch (Exception e) {
			printDebug("==> Servlet " + servletName + ": error", e);
			response.setStatus(e instanceof IllegalArgumentException || e instanceof org.json.JSONException ? 400 : 500);
			response.setContentType("text/plain");
			response.getWriter().print(httpError.replace("%e", String.valueOf(e.getMessage())));
		}
		finally {
			if (tmp != null)
				tmp.delete();
		}
	}

	boolean basicMatches(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		return up.equals(user + ":" + (pass == null ? "" : pass));
	}

	String originalName(HttpServletRequest request) {
		String cd = getHeader(request, "content-disposition");
		if (cd != null) {
			int i = cd.indexOf("filename=");
			if (i != -1)
				return cd.substring(i + 9).replace("\"", "").trim();
		}
		String f = request.getParameter("file");
		return f != null ? f : "data";
	}

	/** the name of the received file, from the fileName pattern */
	protected String makeName(HttpServletRequest request, String original) {
		String n = fileName;
		String u = getUsername(request);
		n = n.replace("$[username]", u == null ? "" : u);
		synchronized (this) {
			if (n.indexOf("%D") != -1)
				n = n.replace("%D", (sdf == null ? new SimpleDateFormat(dateFormat) : sdf).format(new Date()));
			if (numberFormat != null)
				n = n.replace(numberFormat, String.format("%0" + Math.max(1, numberSize) + "d", ++counter));
		}
		n = n.replace("%f", new File(original).getName());
		return n.replace('/', '_').replace('\\', '_');
	}

	/** puts the file into the queue or the directory */
	protected void store(File f, String name) throws Exception {
		if (queue != null) {
			FSBroker b = FSBroker.getInstance();
			if (b == null)
				throw new IllegalStateException("JeeFS is not started");
			FSStore s = b.getQueueStore(queue);
			if (s == null)
				throw new IllegalStateException("no queue " + queue);
			FSBytesMessage m = new FSBytesMessage(true);
			m.setContent(f);
			m.setStringProperty("FileName", name);
			m.setJMSTimestamp(System.currentTimeMillis());
			s.put(m, false);
		}
		else {
			File dir = new File(StringUtility.parseSystemProperty(directory == null ? "${zenvizo.base}/http" : directory));
			dir.mkdirs();
			Files.move(f.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
