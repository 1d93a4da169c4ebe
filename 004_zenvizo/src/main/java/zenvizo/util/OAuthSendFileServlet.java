/*
 * Builds on HttpGateway for uploads. After the parent's init it clears the inherited user and
 * password and may default the output file name to a user, date and file pattern. It forces a
 * millisecond timestamp format, limits input to checked JSON, and scans the file name for a
 * numeric %<size>d field. GET and PUT are refused, and authentication goes through
 * OAuthServletAuthorizer.
 */
package zenvizo.util;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.HttpGateway;

/**
 * <b>OAuthSendFileServlet </b> : envoi de fichiers (json), autorise par un
 * bearer OAuth
 */
@ClassVersion(date = "07/08/2019", reason = "new")
public class OAuthSendFileServlet extends HttpGateway {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		user = null;
		pass = null;
		// The default applies only when no fileName init parameter is given; otherwise fileName
		// keeps its value from super.init.
		if (config.getInitParameter("fileName") == null)
			fileName = "$[username]_%D_%f";

		dateFormat = "yyyyMMddHHmmssSSS";
		// The SimpleDateFormat is rebuilt so that it matches the forced pattern.
		sdf = new SimpleDateFormat(dateFormat);

		jsonOnly = true;
		checkJsonContent = true;

		// recherche un format numerique (%<taille>d) dans fileName
		int pos = 0;
		try {
			// Walks each '%' and skips the digits after it; the first one followed by 'd' wins.
			// For example, "$[username]_%05d" gives numberFormat "%05d" and numberSize 5, while
			// "%D" and "%f" are passed over.
			while ((pos = fileName.indexOf("%", pos)) != -1) {
				int i = pos + 1;
				while (i < fileName.length() && fileName.charAt(i) >= '0'
						&& fileName.charAt(i) <= '9')
					i++;

				// A '%' at the end, or one followed only by digits, has no type letter, so the
				// scan stops.
				if (i == fileName.length())
					break;
				if (fileName.charAt(i) == 'd') {
					numberFormat = fileName.substring(pos, i + 1);
					try {
						// For a bare "%d" the digit run is empty, parseInt throws, and numberSize
						// keeps its earlier value.
						numberSize = Integer.parseInt(fileName.substring(
								pos + 1, i));

					} catch (Exception e) {

					}
					break;

				}
				pos = i;
			}
		} catch (Exception e) {
		}

		httpResponse = "%n file received (%f)";
		httpError = "ERR %e";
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

		sendError(response, 400, servletName + " : Method PUT Not Supported");
	}

}
