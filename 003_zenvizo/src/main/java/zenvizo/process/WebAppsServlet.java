/*
 * A servlet that answers GET with an HTML page linking to the servlet paths from
 * DynamicWebAppManager, and answers POST with a fixed refusal text. init reads the debug and
 * hideMappings parameters, and doGet checks both flags on every request.
 */
package zenvizo.process;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.server.DynamicWebAppManager;

public class WebAppsServlet extends HttpServlet {

	static final String[] header = {
		"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\""+
			" \"http://www.w3.org/TR/html4/loose.dtd\">",
		"<html lang=\"en\">",
		"<head>",
		"<meta http-equiv=\"Content-Type\" "+
			"content=\"text/html; charset=UTF-8\">",
		"<title></title>",
		"</head>",
		"<body>",
	};

	static final String[] footer = {
		"</body>",
		"</html>",
	};

	/**
	 * Both flags are false unless set in init. When hideMappings is true, the page shows the
	 * marker "^^" instead of the list.
	 */
	boolean debug = false, hideMappings;

	public void init(ServletConfig config) throws ServletException {
		String s;

		// A parameter value other than "true", in any letter case, sets the flag to false.
		if ((s = config.getInitParameter("debug")) != null)
			debug = new Boolean(s);

		if ((s = config.getInitParameter("hideMappings")) != null)
			hideMappings = new Boolean(s);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		String pathInfo = request.getPathInfo();

		if (debug) {
			System.err.println("doGet():" + request);
			System.err.println("Query:" + request.getQueryString());
			System.err.println("CONTEXT-PATH:" + request.getContextPath());
			System.err.println("PATH-INFO:" + pathInfo);
			System.err.println("PATH-TRANSLATED:" + request.getPathTranslated());
			System.err.println("SERVLET-PATH:" + request.getServletPath());
		}

		response.setContentType("text/html");
		OutputStream out = response.getOutputStream();

		for (String line: header) {
			// The header's empty title element is replaced with a fixed page title. Every other
			// header line is written as it is.
			if (line.startsWith("<title>")) {
				out.write("<title>".getBytes());
				out.write("Servlets for Zenvizo Processes".getBytes());
				out.write("</title>".getBytes());
			} else {
				out.write(line.getBytes());
			}

			out.write("\n".getBytes());
		}

		if (!hideMappings) {
			String[] spaths = DynamicWebAppManager.getServletPath();

			// An empty array gives a "Nothing found" paragraph instead of an empty list.
			if (spaths.length == 0) {
				out.write("<p><b>Nothing found</b></p>".getBytes());
			} else {
				out.write("<b>Available process servlets :</b><br>\n".getBytes());
				out.write("<ul>\n".getBytes());

				StringBuilder sb = null;

				for (String sp: spaths) {
					// The first character of each path is dropped, so the link is relative. For
					// example, "/orders" becomes href "orders" and is resolved against the page's
					// own URL.
					sp = sp.substring(1);

					sb = new StringBuilder("<li><a href=\"");
						sb.append(sp).append("\">").append(sp).append("</a></li>\n");

					out.write(sb.toString().getBytes());
				}

				out.write("</ul>\n".getBytes());
			}
		} else
			out.write("^^\n".getBytes());

		for (String line: footer) {
			out.write(line.getBytes());
			out.write("\n".getBytes());
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		request.getInputStream();

		if (debug)
			System.err.println("TestServlet: doPost");

		// No content type is set for this response. The stream is closed after the text is
		// written, so nothing more can be added.
		OutputStream out = response.getOutputStream();

		String answer = "POST is not supported.";

		out.write(answer.getBytes());
		out.flush();
		out.close();
	}
}
