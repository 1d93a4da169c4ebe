/*
 * Static helpers for JSP pages: resource-string lookup, request parameter defaults, tab-indented
 * output, servlet-context logging, session error messages, per-column search filtering driven by
 * columns[i][searchable] parameters, and cookie handling. Strings are looked up in a shared bundle
 * first, then in an application bundle loaded by initBundle, and setDefaultLocale reloads both
 * when the locale changes. The servlet context used for logging is static state set by
 * setServletContext. setError turns an error string or exception into a session message through
 * getErrorCode and the shared error.N keys.
 */
package zenvizo.util.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * Various functions used in JSP pages
 */
public class Utilities {

	/**
	 * Shared by every caller; until setServletContext runs, the one-argument log methods drop
	 * their messages.
	 */
	private static ServletContext servletContext = null;
	private static ResourceBundle sharedBundle = ResourceBundle.getBundle("zenvizo.util.web.resources.SharedResources", Locale.getDefault());
	/**
	 * Null until initBundle, and the resulting exception in getResourceString is caught, so
	 * lookups then yield null for keys the shared bundle lacks.
	 */
	private static ResourceBundle resBundle = null;
	private static String bundleBaseName = null;

	/**
	 * Changes the JVM-wide default locale and reloads bundles only when it really differs; the
	 * application bundle is reloaded only if initBundle ran before.
	 */
	public static void setDefaultLocale(String l) {
		Locale locale = new Locale(l);
		if(!locale.equals(Locale.getDefault())) {
			Locale.setDefault(locale);
			sharedBundle = ResourceBundle.getBundle("zenvizo.util.web.resources.SharedResources", Locale.getDefault());
			if(bundleBaseName != null) {
				initBundle(bundleBaseName);
			}
		}
	}

	public static String getSharedResourceString(String key) {
		try {
			return sharedBundle.getString(key);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * The base name is remembered so setDefaultLocale can reload the bundle, which is resolved
	 * through the calling thread's context class loader.
	 */
	public static void initBundle(String baseName) {
		bundleBaseName = baseName;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		resBundle = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(), classLoader);
	}

	/**
	 * Shared keys win, so an application entry with the same key is never seen; a missing key
	 * gives null instead of throwing.
	 */
	public static String getResourceString(String key) {
		String res  = getSharedResourceString(key);
		if(res == null) {
			try {
				res = resBundle.getString(key);
			} catch(Exception e) {
				res = null;
			}
		}
		return res;
	}

	public static String getNotnullParameter(HttpServletRequest request, String parameter) {
		String s = request.getParameter(parameter);
		return s != null ? s : "";
	}

	public static String getNotNull(String param) {
		return param == null ? "" : param;
	}

	/**
	 * A null or empty array or name gives false, so an empty name never matches even an empty
	 * element.
	 */
	public static boolean contains(String data[], String name) {
		boolean res = false;
		if(data != null && data.length != 0 && name != null && name.length() != 0) {
			for(int idx = 0; idx < data.length && !res; idx++) {
				if(name.equals(data[idx])) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Writes level tabs before the text; zero or a negative level writes none.
	 */
	public static void write(JspWriter out, String data, int level) throws Exception {
		int idx;
		for(idx = 0; idx < level; idx++) {
			out.write("\t");
		}
		out.write(data);
	}

	public static void writeln(JspWriter out, String data, int level) throws Exception {
		int idx;
		for(idx = 0; idx < level; idx++) {
			out.write("\t");
		}
		out.write(data+"\n");
	}

	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}

	public static void log(String msg) {
		log(servletContext, msg);
	}

	public static void log(String msg, Throwable t) {
		log(servletContext, msg, t);
	}

	public static void log(ServletContext context, String msg) {
		if(context != null) {
			context.log(msg);
		}
	}

	public static void log(ServletContext context, String msg, Throwable t) {
		if(context != null) {
			context.log(msg, t);
		}
	}
 
	/**
	 * Reads a leading integer code: null gives 0, "404: not found" gives 404, "500" gives 500, and
	 * anything unparsable, such as "oops" or ": x", gives 1.
	 */
	public static int getErrorCode(String error) {

		int code = 0;
		if(error != null) {
			code = 1;
			int idx = error.indexOf(':');
			try {
				if(idx > 0) {
					code = Integer.parseInt(error.substring(0, idx).trim());
				} else {
					code = Integer.parseInt(error.trim());
				}
			} catch(Exception e) {
				code = 1;
			}
		}
		return code;
	}

	public static void setMessage(HttpSession session, String msg) {

		session.setAttribute("message", msg);
	}

	/**
	 * The message comes from the shared key error.N for the code parsed from the error string, or
	 * from the exception message when no string is given; failing that it falls back to the error
	 * string, a parsed 400 body, or the error.unknown text.
	 */
	public static void setError(HttpSession session, String error, Throwable t) {

		String err = null, mess = null;
		if(error != null) {
			err = error;
		} else if(t != null) {
			err = t.getMessage();
		}

		int code = getErrorCode(err);

		mess = getSharedResourceString("error."+code);

		if(mess == null) {
			if(error != null) {
				if(t != null && t.getMessage() != null) {
					// An empty error string is dropped so the message does not begin with " : ".
					if(!"".equals(error)) {
						mess = error+" : "+t.getMessage();
					} else {
						mess = t.getMessage();
					}
				} else {
					mess = error;
				}
			} else {
				// Here the code came from t's message, e.g. "400: {\"error\":\"field:bad value\"}"
				// yields "bad value"; any parse failure leaves mess null for the fallback below.
				if(code == 400) {//bad Request
					try {
						ObjectMapper mapper = new ObjectMapper();
						// the JSON body starts at the first '{' of the message
						int idx = t.getMessage().indexOf("{");
						String json = t.getMessage().substring(idx);
						Error400 err400 = mapper.readValue(json, Error400.class);
						mess = err400.getError();
						idx = mess.indexOf(":");
						if(idx >= 0)
							mess = mess.substring(idx+1);
					} catch(Exception e) {}
				}
				// Last resort: the shared error.unknown text, followed by the exception message
				// when there is one.
				if(mess == null) {
					mess = getSharedResourceString("error.unknown");
					if(t != null && t.getMessage() != null) {
						mess += " : "+t.getMessage();
					}
				}
			}
		}
		session.setAttribute("error", mess);
		// The stack trace goes to standard error, not to the servlet log.
		if(t != null) {
			t.printStackTrace();
		}
	}

	/**
	 * Anything but a case-insensitive "true", including a missing parameter, counts as not
	 * searchable.
	 */
	public static boolean isColumnSearchable(HttpServletRequest request, int index) {
		boolean res = false;
		try {
			String isSearchable = request.getParameter("columns["+index+"][searchable]");
			res = Boolean.parseBoolean(isSearchable);
		} catch(Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * Strips leading and trailing '|' so "|abc|" becomes "abc" rather than having an empty
	 * alternative that matches every row; the rest compiles case-insensitively, and invalid regex
	 * syntax throws.
	 */
	public static Pattern getPattern(String search) {
		Pattern pattern = null;
		if(search != null) {
			char delim = '|';
			while(search.indexOf(delim) == 0) {
				search = search.substring(1);
			}
			while(search.length() > 0 && search.charAt(search.length()-1) == delim) {
				search = search.substring(0, search.length()-1);
			}
			pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE);
		}
		return pattern;
	}
	/**
	 * A row shows when no pattern or no row is given, or when some non-null searchable cell, cut
	 * at its first '^', contains a match; the loop stops at the first match.
	 */
	public static boolean isDisplayable(HttpServletRequest request, Pattern pattern, String data[]) {

		boolean res = true;

		if(pattern == null || data == null) {
			return res;
		}
		res = false;
		try {
			for(int idx = 0; idx < data.length && !res; idx++) {
				if(data[idx] != null && isColumnSearchable(request, idx)) {
					try {
						String text = data[idx];
						int v;
						if((v = text.indexOf('^')) >= 0) {
							text = text.substring(0, v);
						}
						res = pattern.matcher(text).find();
					} catch(Exception e) {
					}
				}
			}
		} catch(Exception e) {}
		return res;
	}

	/**
	 * If several cookies share the name the last one in the array is returned; null when none
	 * match or the request has no cookies.
	 */
	public static Cookie getCookie(HttpServletRequest request, String name) {

		Cookie cook = null;
		Cookie cooks[] = request.getCookies();
		if(cooks != null) {
			int i;
			for(i = 0; i < cooks.length; i++) {
				if(cooks[i].getName() != null && cooks[i].getName().equals(name)) {
					cook = cooks[i];
				}
			}
		}
		return cook;
	}

	/**
	 * Each matching cookie is sent back empty with max age 0 and the context path, and a browser
	 * removes it only if that path matches the one it was set with.
	 */
	public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie cooks[] = request.getCookies();
		if(cooks != null) {
			int i;
			for(i = 0; i < cooks.length; i++) {
				if(name.equals(cooks[i].getName())) {
					cooks[i].setValue("");
					cooks[i].setMaxAge(0);
					cooks[i].setPath(request.getContextPath());
					response.addCookie(cooks[i]);
				}
			}
		}
	}

	public static void displayCookie(JspWriter out, HttpServletRequest request, String name) {
		Cookie cook = getCookie(request, name);
		displayCookie(out, request, cook, name);
	}

	public static void displayCookies(JspWriter out, HttpServletRequest request) {
		Cookie cooks[] = request.getCookies();
		if(cooks != null) {
			int i;
			for(i = 0; i < cooks.length; i++) {
				displayCookie(out, request, cooks[i], cooks[i].getName());
			}
		}
	}

	/**
	 * Builds an HTML debug box of the cookie's fields with each text value escaped; write failures
	 * are ignored.
	 */
	public static void displayCookie(JspWriter out, HttpServletRequest request, Cookie cook, String name) {
		StringBuilder buff = new StringBuilder("<div class=\"w3-padding ms-debug\">");
		buff.append("Cookie [").append(escapeHtml(name)).append("] : ");
		if(cook != null) {
			buff.append("<table>");
			buff.append("<tr><th style=\"text-align:right;padding:5px;border:solid 1px;\">Name</th><td style=\"padding:5px;border:solid 1px;\">").append(escapeHtml(cook.getName())).append("</td></tr>");
			buff.append("<tr><th style=\"text-align:right;padding:5px;border:solid 1px;\">Domain</th><td style=\"padding:5px;border:solid 1px;\">").append(escapeHtml(cook.getDomain())).append("</td></tr>");
			buff.append("<tr><th style=\"text-align:right;padding:5px;border:solid 1px;\">MaxAge</th><td style=\"padding:5px;border:solid 1px;\">").append(cook.getMaxAge()).append("</td></tr>");
			buff.append("<tr><th style=\"text-align:right;padding:5px;border:solid 1px;\">Path</th><td style=\"padding:5px;border:solid 1px;\">").append(escapeHtml(cook.getPath())).append("</td></tr>");
			buff.append("<tr><th style=\"text-align:right;padding:5px;border:solid 1px;\">Value</th><td style=\"padding:5px;border:solid 1px;\">").append(escapeHtml(cook.getValue())).append("</td></tr>");
			buff.append("</table>");
		} else {
			buff.append(" null");
		}
		buff.append("</div>");
		try {
			out.println(buff.toString());
		} catch(Exception e) {}
	}

	/**
	 * Escapes the five HTML special characters; null is returned as is, and StringBuilder.append
	 * then prints it as "null".
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Jackson target for a 400 error body; only its error property is read.
	 */
	private static class Error400 {

		String error;

		public void setError(String err) {
			error = err;
		}
		public String getError() {
			return error;
		}
	}
}
