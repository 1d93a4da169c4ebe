package zenvizo.jms.gw;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import zenvizo.util.StringUtility;

/**
 * Lets a client read files of a folder (init parameter "directory") by HTTP POST: without
 * parameter "file", the list of the files (JSON array of name, size, date); with it, the file's
 * content, deleted once sent unless parameter "keep" is true. filter restricts the names:
 * "startsWith(X)", "endsWith(X)", or a regular expression, where $[username] is the user;
 * createDir creates the folder when missing.
 */
public class HttpReadClient extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	protected String directory;
	protected String filter;
	protected boolean createDir;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		directory = config.getInitParameter("directory");
		filter = config.getInitParameter("filter");
		createDir = "true".equals(config.getInitParameter("createDir"));
	}

	protected boolean accepted(String name, String username) {
		if (filter == null || filter.length() == 0)
			return true;
		String f = filter.replace("$[username]", username == null ? "" : username);
		if (f.startsWith("startsWith(") && f.endsWith(")"))
			return name.startsWith(f.substring(11, f.length() - 1));
		if (f.startsWith("endsWith(") && f.endsWith(")"))
			return name.endsWith(f.substring(9, f.length() - 1));
		return name.matches(f);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		requestMethod = "post";
		if (!checkAuthorized(request, request.getSession(false), response)) {
			sendError(response, 403, servletName + " : " + (authCause == null ? "Forbidden" : authCause));
			return;
		}
		String username = getUsername(request);
		File dir = new File(StringUtility.parseSystemProperty(directory == null ? "${zenvizo.base}/http" : directory));
		if (!dir.isDirectory()) {
			if (!createDir) {
				sendError(response, 404, servletName + " : no directory");
				return;
			}
			dir.mkdirs();
		}
		String file = request.getParameter("file");
		if (file == null) {
			JSONArray a = new JSONArray();
			File [] l = dir.listFiles();
			if (l != null) {
				Arrays.sort(l);
				for (File f : l)
					if (f.isFile() && accepted(f.getName(), username))
						a.put(new JSONObject().put("name", f.getName()).put("size", f.length()).put("date", f.lastModified()));
			}
			response.setContentType("application/json");
			response.getWriter().print(a.toString());
			return;
		}
		File f = new File(dir, new File(file).getName());
		if (!f.isFile() || !accepted(f.getName(), username)) {
			sendError(response, 404, servletName + " : " + file + " not found");
			return;
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		response.setContentLength((int) f.length());
		OutputStream os = response.getOutputStream();
		Files.copy(f.toPath(), os);
		os.flush();
		if (!"true".equals(request.getParameter("keep")))
			f.delete();
	}
}
