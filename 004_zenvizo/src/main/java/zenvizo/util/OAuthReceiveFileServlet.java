/*
 * Reuses the inherited HttpReadClient read behaviour, but names OAuthServletAuthorizer as its
 * authentication class and fixes its filter and directory settings after the parent's init. GET
 * and PUT are refused with an error response.
 */
package zenvizo.util;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.HttpReadClient;

/**
 * <b>OAuthReceiveFileServlet </b> : lecture de fichiers, autorisee par un
 * bearer OAuth
 */
@ClassVersion(date = "26/08/2019", reason = "new")
public class OAuthReceiveFileServlet extends HttpReadClient {

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// These are set after super.init, so they replace any values the parent set; the filter
		// embeds the $[username] placeholder.
		filter = "startsWith($[username])";
		createDir = true;

	}

	/**
	 * classe d'authentification a utiliser
	 */
	protected String getAuthClass() {
		return "zenvizo.util.OAuthServletAuthorizer";
	}

	/**
	 * GET n'est pas autorise
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		if (debug) {
			if (log4j != null)
				log4j.debug("doGet " + servletName);
			else
				System.err.println("doGet " + servletName);
		}

		// Only the debug trace runs before the refusal.
		sendError(response, 405, servletName + " : Method GET Not Supported");

	}

	/**
	 * PUT n'est pas autorise
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		if (debug) {
			if (log4j != null)
				log4j.debug("doPut " + servletName);
			else
				System.err.println("doPut " + servletName);
		}

		// PUT is refused with status 400, not the 405 that doGet sends.
		sendError(response, 400, servletName + " : Method PUT Not Supported");
	}
}
