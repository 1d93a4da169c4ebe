package zenvizo.jms.gw;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import zenvizo.util.ServletAuthorize;

/**
 * Base of the server's servlets: init parameters "debug", "logger" (a log4j category),
 * "authClass" (a zenvizo.util.ServletAuthorize that checks each request) and
 * "dontSend403OnAuthError"; the request traces and the error answers.
 */
public abstract class AbstractServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected boolean debug;
	protected Logger log4j;
	protected String servletName;
	protected String requestMethod;
	/** true once the current request has been authorized */
	protected boolean auth;
	protected boolean dontSend403OnAuthError;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/** why the last authorization failed */
	protected String authCause;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		servletName = config.getServletName();
		debug = "true".equalsIgnoreCase(config.getInitParameter("debug"));
		dontSend403OnAuthError = "true".equalsIgnoreCase(config.getInitParameter("dontSend403OnAuthError"));
		String logger = config.getInitParameter("logger");
		if (logger != null && logger.length() > 0)
			log4j = Logger.getLogger(logger);
	}

	/** the class name of the ServletAuthorize of this servlet (init parameter authClass), or null */
	protected String getAuthClass() {
		return getServletConfig() == null ? null : getServletConfig().getInitParameter("authClass");
	}

	/**
	 * checks the request with the authClass; without one every request is authorized. Nothing is
	 * answered here: the caller decides what a refused request gets.
	 */
	protected boolean checkAuthorized(HttpServletRequest request, HttpSession session, HttpServletResponse response) {
		boolean ok = false;
		String cause = null;
		String cl = getAuthClass();
		if (cl == null || cl.length() == 0) {
			auth = true;
			authCause = null;
			return true;
		}
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = getClass().getClassLoader();
			ServletAuthorize sa = (ServletAuthorize) Class.forName(cl, true, loader).newInstance();
			sa.setDebug(debug);
			sa.setLog4j(log4j);
			ok = sa.authorize(getServletConfig(), request);
			if (!ok)
				cause = sa.getCause(getServletConfig(), request);
		}
		catch (Exception e) {
			cause = e.toString();
			trace("authorization by " + cl + " failed", e);
		}
		auth = ok;
		authCause = cause;
		if (debug)
			trace("==> Servlet " + servletName + ": authorized=" + ok + (cause == null ? "" : " (" + cause + ")"), null);
		return ok;
	}

	/** the header name, whatever its case */
	/** The request being served, as the servlet's service keeps it. */
	protected HttpServletRequest getRequest() {
		return request;
	}

	protected String getHeader(HttpServletRequest request, String name) {
		String v = request.getHeader(name);
		if (v != null)
			return v;
		for (Enumeration<String> en = request.getHeaderNames(); en != null && en.hasMoreElements(); ) {
			String h = en.nextElement();
			if (h.equalsIgnoreCase(name))
				return request.getHeader(h);
		}
		return null;
	}

	/** the user of the request: session attribute "username", else the container's remote user */
	protected String getUsername(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null)
			return session.getAttribute("username").toString();
		return request.getRemoteUser();
	}

	protected void sendError(HttpServletResponse response, int code, String message) throws IOException {
		if (debug)
			trace("==> Servlet " + servletName + ": error " + code + " " + message, null);
		if (response.isCommitted())
			return;
		response.sendError(code, message);
	}

	protected void printDebug(String msg) {
		printDebug(msg, null);
	}

	protected void printDebug(String msg, Throwable t) {
		if (debug)
			trace(msg, t);
	}

	public boolean isDebug() {
		return debug;
	}

	void trace(String msg, Throwable t) {
		if (log4j != null)
			log4j.debug(msg, t);
		else {
			System.err.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	protected void printRequest(HttpServletRequest request, PrintWriter out) {
		printRequest(request, out, true);
	}

	/** writes the request line and headers to out (or the traces when out is null) */
	protected void printRequest(HttpServletRequest request, PrintWriter out, boolean print) {
		if (!print)
			return;
		StringBuilder sb = new StringBuilder("==> Servlet ").append(servletName).append(": ");
		sb.append(request.getMethod()).append(' ').append(request.getRequestURI());
		if (request.getQueryString() != null)
			sb.append('?').append(request.getQueryString());
		sb.append(" from ").append(request.getRemoteAddr());
		for (Enumeration<String> en = request.getHeaderNames(); en != null && en.hasMoreElements(); ) {
			String h = en.nextElement();
			String v = "authorization".equalsIgnoreCase(h) || "cookie".equalsIgnoreCase(h) ? "[hidden]" : request.getHeader(h);
			sb.append("\n    ").append(h).append(": ").append(v);
		}
		if (out != null) {
			out.println(sb);
			out.flush();
		}
		else
			trace(sb.toString(), null);
	}
}
