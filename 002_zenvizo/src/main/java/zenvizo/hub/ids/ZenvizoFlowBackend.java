package zenvizo.hub.ids;

import javax.servlet.http.HttpServletRequest;

/**
 * Reading of the request headers that a front web server forwards to the flows: a header may
 * come with '-' or '_' in its name (ssl-client-nav-cert or ssl_client_nav_cert).
 */
public class ZenvizoFlowBackend {

	/** The header's value under its name, or else under the name with '-' and '_' swapped. */
	public static String getHeader(HttpServletRequest request, String name) {
		String v = request.getHeader(name);
		if (v == null && name.indexOf('_') >= 0) v = request.getHeader(name.replace('_', '-'));
		else if (v == null && name.indexOf('-') >= 0) v = request.getHeader(name.replace('-', '_'));
		return v;
	}
}
