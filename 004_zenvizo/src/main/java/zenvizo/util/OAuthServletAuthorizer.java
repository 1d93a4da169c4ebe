/*
 * Checks the Authorization header of a request. It must start with "Bearer ", and the token after
 * that prefix is passed to an AuthenticationServlet's getCookie, using the servlet's jndiName when
 * one is set. A returned cookie of the form process=username is split on '=', and the username is
 * written to the HTTP session and, when a logger is set, to the log4j MDC. getCause repeats the
 * same checks to give a text reason for a rejection. The debug and log4j fields only steer
 * tracing.
 */
package zenvizo.util;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * la validation du cookie bearer ecrit dans la session ejb
 */
public class OAuthServletAuthorizer implements ServletAuthorize {
	Logger log4j;
	boolean debug;

	@Override
	public void setDebug(boolean b) {
		debug = b;
	}

	@Override
	public void setLog4j(Logger l) {
		log4j = l;
	}

	@Override
	public boolean authorize(ServletConfig servletConfig, HttpServletRequest req) {

		// The prefix test below is case-sensitive, so "bearer x" is rejected.
		String bearer = req.getHeader("authorization");

		if (debug)
			if (log4j != null)
				log4j.debug(servletConfig.getServletName() + ": bearer-auth="
						+ (bearer == null ? null : "[hidden]"));
			else
				System.err.println("==> Servlet " + servletConfig.getServletName()
						+ ": bearer-auth=" + (bearer == null ? null : "[hidden]"));

		// pas d'autorization
		if (StringUtility.isEmpty(bearer))
			return false;

		// pas bearer
		if (!bearer.startsWith("Bearer "))
			return false;

		// 7 is the length of "Bearer ", so only the token is kept.
		bearer = bearer.substring(7);

		// remonte le bearer d'authentification (session ejb securisee)
		AuthenticationServlet as = new AuthenticationServlet();
		if (servletConfig.getInitParameter("jndiName") != null)
			as.setJndiName(servletConfig.getInitParameter("jndiName"));

		// A result of "401" means the bearer no longer exists, and one starting with "500" carries
		// an error; any other result is read as process=username.
		String cookieFromBearer = as.getCookie(bearer);

		// erreur
		if ("401".equals(cookieFromBearer))
			// bearer n'existe plus
			return false;

		if (cookieFromBearer.startsWith("500"))
			// erreur sql, jndi ?
			return false;

		// resolve le username
		String[] components = StringUtility.toArray(cookieFromBearer, "=", true);

		// recupere le context du servlet
		String context = req.getServletPath();
		// The trimmed context is only used in the debug trace.
		if (context.startsWith("/"))
			context = context.substring(1);
		if (context.endsWith("/"))
			context = context.substring(0, context.length() - 1);

		// For example, a cookie "proc=user1" gives process "proc" and username "user1".
		String username = components[1];

		// ecrit le username dans la session
		HttpSession session = req.getSession(true);
		// getSession(true) creates a session if none exists, so the username is always stored.
		session.setAttribute("username", username);
		if (log4j != null)
			MDC.put("userName", username);

		if (debug)
			if (log4j != null)
				log4j.debug(servletConfig.getServletName() + " - context="
						+ context + " - process=" + components[0]
								+ " - username=" + username + " - value=[hidden]");
			else
				System.err.println("OAuthServletAuthorizer: servletName="
						+ servletConfig.getServletName() + " - context=" + context
						+ " - process=" + components[0] + " - username=" + username
						+ " - value=[hidden]");

		return true;
	}

	@Override
	public String getCause(ServletConfig servletConfig,
			HttpServletRequest request) {

		String bearer = request.getHeader("authorization");

		// pas de bearer
		if (StringUtility.isEmpty(bearer))
			return "no bearer authorization found";

		// pas bearer
		if (!bearer.startsWith("Bearer "))
			return "no bearer authorization found";

		bearer = bearer.substring(7);

		// remonte le bearer d'authentification (session ejb securisee)
		AuthenticationServlet as = new AuthenticationServlet();
		if (servletConfig.getInitParameter("jndiName") != null)
			as.setJndiName(servletConfig.getInitParameter("jndiName"));

		// The same result codes as in authorize are mapped to messages; substring(4) drops the
		// "500" prefix and the character after it.
		String cookieFromBearer = as.getCookie(bearer);

		// erreur
		if ("401".equals(cookieFromBearer))
			// bearer n'existe plus
			return "bearer authorization expired";

		else if (cookieFromBearer.startsWith("500"))
			// erreur sql, jndi ?
			return "no bearer authorization found ("
					+ cookieFromBearer.substring(4) + ")";

		// "OK" means the bearer resolved to a cookie.
		return "OK";
	}
}
