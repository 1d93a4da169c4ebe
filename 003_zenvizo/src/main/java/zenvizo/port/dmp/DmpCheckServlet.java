/*
 * Answers whether a fixed device submitter is authorized to reach a patient's DMP, for one `ins`
 * or an `insarray`, and replies in JSON. `doGet` builds the request object from the query
 * parameters, while `doPost` leaves it null so that `execute` parses the JSON body. Both first
 * take a permit from a semaphore sized by `nbsessions`, waiting up to `waitTimeout` seconds.
 * `execute` then authenticates, validates, borrows a non-busy `DmpChecker` from the pool, calls
 * `dmpTestAutorisation` and writes the result with status OK or ERR. `init` must run first, since
 * it loads the properties, builds `authPort` and fills the checker pool whose members copy
 * `authPort`'s auth on first use.
 */
package zenvizo.port.dmp;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.license.LicenseException;
import zenvizo.process.FaultException;
import zenvizo.util.AuthenticationServlet;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;

import org.apache.log4j.MDC;

/**
 * ajouter dans le web.xml
 * <pre>
	&lt;servlet&gt;
		&lt;servlet-name&gt;DmpCheck&lt;/servlet-name&gt;
		&lt;servlet-class&gt;zenvizo.port.dmp.DmpCheckServlet&lt;/servlet-class&gt;
		&lt;init-param&gt;
			&lt;param-name&gt;nbsessions&lt;/param-name&gt;
			&lt;param-value&gt;5&lt;/param-value&gt;
		&lt;/init-param&gt;
		&lt;init-param&gt;
			&lt;param-name&gt;waitTimeout&lt;/param-name&gt;
			&lt;param-value&gt;15&lt;/param-value&gt;
		&lt;/init-param&gt;
	&lt;/servlet&gt;
 * </pre>
 */
@ClassVersion(date = "11/01/2021", reason = "new")
public class DmpCheckServlet extends AbstractServlet {

	/**
	 * Level codes passed to `log`; the order matches `logLevels`, and any value other than ERROR
	 * or WARN is logged at info.
	 */
	public static final int INFO = 0;
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final String[] logLevels = { "INFO", "ERROR", "WARN" };

	/**
	 * Set only when the `logUip` init parameter is exactly "true"; it adds user and IP to each log
	 * line even when log4j is present.
	 */
	boolean logUip;
	/**
	 * Sizes both the semaphore and the checker pool; it stays 0 when the init parameter is missing
	 * or not an integer.
	 */
	int nbsessions;
	/**
	 * Seconds to wait for a permit; when the parameter is absent it stays 0, so `tryAcquire` does
	 * not wait at all.
	 */
	long waitTimeout;
	/**
	 * Null when `nbsessions` is not positive; `doGet` and `doPost` then skip throttling entirely.
	 */
	Semaphore semaphore;

	/**
	 * Built only when the configuration file exists; its auth object is handed to each checker the
	 * first time that checker is borrowed.
	 */
	DmpPort authPort;
	/**
	 * Default path with placeholders that `StringUtility.parseSystemProperty` resolves; a
	 * non-empty `dmpConfigFile` init parameter replaces it.
	 */
	String dmpConfigFile = "${zenvizo.base}${/}conf${/}DMP${/}dmpCHECK.properties";
	/**
	 * One static submitter identity, shared by every request and every checker, that is passed to
	 * each `dmpTestAutorisation` call.
	 */
	static Submitter submitter;

	static {
		submitter = new Submitter();
		submitter.setIdNatUtilisateur("/ZENVIZO DMP");
		submitter.setNomUtilisateur("ZENVIZO DMP");
		submitter.setPrenomUtilisateur("ZENVIZO DMP");
		submitter.setCodeProfession("DISPOSITIF");
		submitter.setCodeSpecialite("DISPOSITIF");
	}

	/**
	 * Pool of checkers, one per permit, claimed through their busy flags in `execute`.
	 */
	DmpChecker[] dmpCheckers;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		logUip = "true".equals(config.getInitParameter("logUip"));
		try {
			if (!StringUtility.isEmpty(config.getInitParameter("dmpConfigFile"))) {
				dmpConfigFile = config.getInitParameter("dmpConfigFile");
			}
			// The configured path is resolved before the existence check, so an unresolved
			// placeholder simply yields a file that is not found.
			File conf = new File(StringUtility.parseSystemProperty(dmpConfigFile));
			if (conf.exists()) {
				Properties authProperties = new Properties();
				authProperties.load(new FileInputStream(conf));
				// The anonymous subclass sends the port's debug output to stderr, tagged so that
				// it can be told apart from checker output.
				authPort = new DmpPort() {
					@Override
					protected void logDebug(String msg, Throwable t) {
						printDebug(msg, t);
					}

					@Override
					public void printDebug(String msg, Throwable t) {
						System.err.println("[AUTH-PORT] " + msg);
						if (t != null) {
							t.printStackTrace();
						}
					}
				};
				// Order matters: the file path is set, then the properties are loaded from it,
				// then the auth is built from them; any exception in this block is printed and
				// startup continues.
				authPort.setPropertiesFile(conf.getAbsolutePath());
				authPort.setProperties();
				authPort.setAuth();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Parse failures are swallowed, leaving the field default of 0.
		try {
			nbsessions = Integer.parseInt(config.getInitParameter("nbsessions"));
		} catch (Exception e) {
		}
		try {
			waitTimeout = Long.parseLong(config.getInitParameter("waitTimeout"));
		} catch (Exception e) {
		}
		if (nbsessions > 0) {
			semaphore = new Semaphore(nbsessions);
		}
		// With `nbsessions`=5 this creates five checkers, indexed 1 to 5.
		dmpCheckers = new DmpChecker[nbsessions];

		for (int i = 0; i < dmpCheckers.length; i++) {
			// Each checker's debug output goes through the servlet's log4j when it has one: at
			// error level with a throwable, at debug level without one, and only when the
			// checker's debug flag is on. A `FaultException` is first trimmed by
			// `ZenvizoOnlyThrowable`.
			dmpCheckers[i] = new DmpChecker() {

				@Override
				protected void logDebug(String msg, Throwable t) {
					printDebug(msg, t);
				}

				@Override
				public void printDebug(String msg, Throwable t) {
					if (!isDebug()) {
						return;
					}
					if (t != null && t instanceof FaultException) {
						t = StringUtility.ZenvizoOnlyThrowable(t);
					}
					if (DmpCheckServlet.this.log4j == null) {
						System.err.println("=> " + msg);
						if (t != null) {
							t.printStackTrace();
						}
					} else if (t != null) {
						DmpCheckServlet.this.log4j.error(msg, t);
					} else {
						DmpCheckServlet.this.log4j.debug(msg);
					}
				}
			};
			// The index is 1-based; it is reported as `port-index` in the response and as `index`
			// in the log, where -1 means no checker was used.
			dmpCheckers[i].setIndex(i + 1);
		}
	}

	/**
	 * PUT, DELETE, HEAD, OPTIONS and TRACE are each answered with a 405 JSON body through
	 * `sendError`.
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		sendError(response, 405, servletName + " : Method PUT Not Supported");
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		sendError(response, 405, servletName + " : Method DELETE Not Supported");
	}

	public void doHead(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		sendError(response, 405, servletName + " : Method HEAD Not Supported");
	}

	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		sendError(response, 405, servletName + " : Method OPTIONS Not Supported");
	}

	public void doTrace(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		sendError(response, 405, servletName + " : Method TRACE Not Supported");
	}

	protected boolean allowsClientDebug(HttpServletRequest request) {
		return true;
	}

	/**
	 * Turns the query string into a check request. When `ins` is absent or empty, `insc` is used
	 * instead and stored under the key `ins`.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		long t0 = System.currentTimeMillis();
		this.request = request;
		this.response = response;
		requestMethod = "get";
		JsonObject req = new JsonObject();
		req.add("action", "check");
		String etab = request.getParameter("etab");
		String ins = request.getParameter("ins");
		if (!StringUtility.isEmpty(etab)) {
			req.add("etab", etab);
		}
		if (!StringUtility.isEmpty(ins)) {
			req.add("ins", ins);
		} else {
			ins = request.getParameter("insc");
			if (!StringUtility.isEmpty(ins)) {
				req.add("ins", ins);
			}
		}

		// `t0` is taken before waiting, so the wait counts toward the reported durations; a
		// timeout or an interrupt yields a 503 and no checker is touched.
		if (semaphore != null) {
			try {
				if (debug) {
					System.err.println("DmpCheckServlet: waiting for " + waitTimeout + " seconds for semaphore");
				}
				boolean b = semaphore.tryAcquire(waitTimeout, TimeUnit.SECONDS);
				if (debug) {
					System.err.println("DmpCheckServlet: semaphore " + (b ? "acquired" : "not acquired"));
				}
				if (!b) {
					sendError(response, 503, "too busy - try again later");
					return;
				}
			} catch (InterruptedException e) {
				if (debug) {
					System.err.println("DmpCheckServlet: semaphore not acquired");
				}
				sendError(response, 503, "too busy - try again later");
				return;
			}
		}
		// The release sits in `finally` and is reached only after a permit was acquired, because
		// every failed acquire returns before this point; the permit count therefore stays
		// balanced.
		try {
			execute(request, response, req, t0);
		} finally {
			try {
				if (semaphore != null) {
					semaphore.release();
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Passes a null request object, which forces `execute` to require a JSON content type and
	 * parse the body.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		long t0 = System.currentTimeMillis();
		this.request = request;
		this.response = response;
		requestMethod = "post";
		if (semaphore != null) {
			try {
				if (debug) {
					System.err.println("DmpCheckServlet: waiting for " + waitTimeout + " seconds for semaphore");
				}
				boolean b = semaphore.tryAcquire(waitTimeout, TimeUnit.SECONDS);
				if (debug) {
					System.err.println("DmpCheckServlet: semaphore " + (b ? "acquired" : "not acquired"));
				}
				if (!b) {
					sendError(response, 503, "too busy - try again later");
					return;
				}
			} catch (InterruptedException e) {
				if (debug) {
					System.err.println("DmpCheckServlet: semaphore not acquired");
				}
				sendError(response, 503, "too busy - try again later");
				return;
			}
		}
		try {
			execute(request, response, null, t0);
		} finally {
			try {
				if (semaphore != null) {
					semaphore.release();
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Pretty-prints the response bodies; minimal form is used for the short authentication errors.
	 */
	private String toString(JsonObject json, boolean indent) {
		return json.toString(indent ? WriterConfig.PRETTY_PRINT : WriterConfig.MINIMAL);
	}

	/**
	 * Runs one check once the permit is held. The steps are: put user and IP into the log4j MDC,
	 * check authorization, require JSON, read and parse the body, validate, borrow a checker, run
	 * the check, then write the JSON and one log line.
	 */
	private void execute(HttpServletRequest request, HttpServletResponse response, JsonObject req, long t0) throws java.io.IOException, ServletException {
		boolean loguser = false;
		// Time spent waiting for the semaphore; for example, `t0`=1000 and entry at 1250 gives
		// wait=250.
		long waitTime = System.currentTimeMillis() - t0;
		if (log4j != null) {
			String auth = request.getHeader("authorization");
			if (!StringUtility.isEmpty(auth)) {
				// Skips the 6-character "Basic " prefix and decodes the rest. For "user:pw" the
				// MDC userName becomes "user"; `sep > 0` means an empty name before the colon is
				// not recorded.
				if (auth.startsWith("Basic ")) {
					try {
						auth = Base64Coder.decode(auth.substring(6));
						int sep = auth.indexOf(':');
						if (sep > 0) {
							MDC.put("userName", auth.substring(0, sep));
							loguser = true;
						}
					} catch (Exception e0) {
					}
				}
			}
			MDC.put("remoteIp", request.getRemoteAddr());
		}

		String username = request.getRemoteUser();
		String ipaddr = request.getRemoteAddr();
		// Falls back to the container's remote user only when the header did not supply a name.
		if (log4j != null && !loguser) {
			try {
				MDC.put("userName", username);
			} catch (Exception e) {
			}
		}
		HttpSession session = request.getSession(false);
		// With no authorization header and `dontSend403OnAuthError` set, the client gets a 401
		// with a Basic challenge. Otherwise the failure is logged and, still only under that flag,
		// a 403 page or JSON body is written; when the flag is false nothing more is written here.
		if (!checkAuthorized(request, session, response)) {

			String authorization = this.getHeader(request, "authorization");
			if (StringUtility.isEmpty(authorization) && this.dontSend403OnAuthError) {
				PrintWriter out = response.getWriter();
				response.setStatus(401);
				response.addHeader("WWW-Authenticate", "Basic realm=\"Zenvizo DMP\"");
				response.setContentType("application/json");
				JsonObject json = new JsonObject();
				json.add("Message", "Authentication missing");
				json.add("Status", "FAILED");
				json.add("Code", "401");
				out.println(toString(json, false));
				out.flush();
				out.close();
				return;
			}

			if (debug) {
				System.err.println("DmpCheckServlet not authorized");
			}
			log(ERROR, null, username, ipaddr, t0, waitTime, -1, "DmpCheckServlet not authorized");
			if (dontSend403OnAuthError) {
				if (!"application/json".equals(request.getHeader("content-type"))) {
					sendError(response, 403, servletName + " : Forbidden");
				} else {
					PrintWriter out = response.getWriter();
					response.setContentType("application/json");
					JsonObject json = new JsonObject();
					json.add("Message", "Forbidden");
					json.add("Status", "FAILED");
					json.add("Code", "403");
					out.println(toString(json, false));
					out.flush();
					out.close();
				}
			}
			return;
		}

		String etab = null;
		String ins = null;
		int level = 0;
		String status;
		String msg = "";
		JsonObject json = new JsonObject();
		// A new formatter per call means that no `SimpleDateFormat` instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		json.add("time", sdf.format(new Date(t0)));

		response.setContentType("application/json");
		PrintWriter out = response.getWriter();

		// Only requests without a prebuilt object (POST) are checked; the prefix test is
		// case-insensitive, so "application/json; charset=UTF-8" passes.
		if ((request.getContentType() == null || !request.getContentType().toLowerCase().startsWith("application/json")) && req == null) {
			json.add("error", "content-type '" + request.getContentType() + "' is not application/json");
			json.add("transactionDuration", System.currentTimeMillis() - t0);
			json.add("status", "ERR");
			out.println(toString(json, true));
			log(ERROR, ins, username, ipaddr, t0, waitTime, -1, "content-type '" + request.getContentType() + "' is not application/json");
			return;
		}

		String rawMsg = "";
		JsonArray insarray = null;
		try {
			// Reads the whole body in 4 KB chunks and stops once `read` returns 0 or -1.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[4096];
			int len;
			while ((len = request.getInputStream().read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			rawMsg = baos.toString();
			// For GET, an empty body keeps the query-built object, while a non-empty body replaces
			// it entirely. A body that is not a JSON object fails the cast and ends in the catch
			// below.
			if (req == null || !StringUtility.isEmpty(rawMsg)) {
				req = (JsonObject) Json.parse(rawMsg);
			}
			if (debug) {
				if (log4j != null) {
					log4j.debug("<== DMP request=\n" + req.toString(WriterConfig.PRETTY_PRINT));
				} else {
					System.err.println("<== DMP request=\n" + req.toString(WriterConfig.PRETTY_PRINT));
				}
			}
			etab = req.getString("etab", null);
			ins = req.getString("ins", null);
			// When both are given, `insarray` takes precedence later on; `insc` is consulted only
			// when neither `ins` nor `insarray` is present.
			JsonValue jv = req.get("insarray");
			if (jv != null) {
				insarray = jv.asArray();
			}
			if (ins == null && jv == null) {
				ins = req.getString("insc", null);
			}
		} catch (Exception ex) {
			// Trims package names from the exception text: the lengths 10, 8 and 23 match
			// "java.lang.", "java.io." and "com.eclipsesource.json.", so a parse error reads
			// "ParseException: ...". The raw body is echoed back under `raw`.
			msg = StringUtility.toAscii(ex.toString());
			if (msg.startsWith("java.lang.")) {
				msg = msg.substring(10);
			} else if (msg.startsWith("java.io.")) {
				msg = msg.substring(8);
			} else if (msg.startsWith("com.eclipsesource.json.")) {
				msg = msg.substring(23);
			}
			if (msg.startsWith("RuntimeException: ")) {
				msg = msg.substring(18);
			}
			json.add("error", msg);
			json.add("raw", rawMsg);
			json.add("transactionDuration", System.currentTimeMillis() - t0);
			json.add("status", "ERR");
			if (debug) {
				if (log4j != null) {
					log4j.debug("==> DMP response=\n" + json.toString(WriterConfig.PRETTY_PRINT));
				} else {
					System.err.println("==> DMP response=\n" + json.toString(WriterConfig.PRETTY_PRINT));
				}
			}
			out.println(toString(json, true));
			log(ERROR, ins, username, ipaddr, t0, waitTime, -1, msg);
			return;
		}

		// Because `ins` is null here, "missing ins" is always added. A missing `etab` produces
		// "missing etab / missing ins", so `etab` alone never suffices, while `etab` is optional
		// once `ins` is given.
		if (ins == null && insarray == null) {
			boolean error = false;
			if (etab == null) {
				msg += "missing etab";
				error = true;
			}
			if (ins == null) {
				if (etab == null) {
					msg += " / ";
				}
				msg += "missing ins";
				error = true;
			}
			if (error) {
				json.add("error", msg);
				json.add("transactionDuration", System.currentTimeMillis() - t0);
				json.add("status", "ERR");
				if (debug) {
					if (log4j != null) {
						log4j.debug("==> DMP response=\n" + json.toString(WriterConfig.PRETTY_PRINT));

					} else {
						System.err.println("==> DMP response=\n" + json.toString(WriterConfig.PRETTY_PRINT));
					}
				}
				out.println(toString(json, true));
				log(ERROR, ins, username, ipaddr, t0, waitTime, -1, msg);
				return;
			}
		}

		// Trimming happens after validation, so a whitespace-only `etab` is accepted and becomes
		// empty.
		if (etab != null) {
			etab = etab.trim();
		}
		// Checkers are picked by scanning for the first one not busy and marking it busy at once;
		// the isBusy/setBusy pair is done under a lock on the array, so two threads cannot pick the
		// same checker.
		DmpChecker port = null;
		for (int i = 0; i < dmpCheckers.length; i++) {
			synchronized (dmpCheckers) {
				if (dmpCheckers[i].isBusy()) {
					continue;
				}
				dmpCheckers[i].setBusy(true);
			}
			// Lazy first-use setup: the checker copies `authPort`'s auth, loads its own properties
			// and is flagged so that later borrows skip this step.
			if (!dmpCheckers[i].isCheckedInitialized()) {
				dmpCheckers[i].setAuth(authPort.getAuth());
				dmpCheckers[i].setPropertiesFile(StringUtility.parseSystemProperty(dmpConfigFile));
				dmpCheckers[i].setProperties();
				dmpCheckers[i].setCheckedInitialized(true);
			}
			port = dmpCheckers[i];
			// The debug flag is re-read on every borrow, so the checker follows the property's
			// current value.
			if ("true".equals(DynamicConfigProperties.getProperty("dmp.check-servlet.debug", "false"))) {
				port.setDebug(true);
			} else {
				port.setDebug(false);
			}
			break;
		}
		// Every checker was busy even though a permit was held; the reply is a 503 with a JSON
		// error written through the writer.
		if (port == null) {
			if (debug) {
				System.err.println("DmpCheckServlet: no dmpCheckers availabled");
			}
			response.setStatus(503);
			out.println("{ \"error\": \"too busy - try again later\" }");
			out.flush();
			return;
		}

		// Tells the client which pooled checker served the request.
		json.add("port-index", port.getIndex());
		if (ins != null)
			json.add("ins", ins);
		if (etab != null)
			json.add("etab", etab);

		try {
			// Array mode adds one result object per element to `retours` before calling the port,
			// so a failing element still appears with its own `error`. The loop then moves on, and
			// the overall status remains OK.
			if (insarray != null) {
				JsonArray outsarray = new JsonArray();
				json.add("retours", outsarray);
				for (Iterator<JsonValue> it = insarray.iterator(); it.hasNext();) {
					JsonValue element = it.next();
					ins = element.asString();
					JsonObject j = new JsonObject();
					j.add("ins", ins);
					outsarray.add(j);
					long t1 = System.currentTimeMillis();
					try {
						boolean authorized = port.dmpTestAutorisation(submitter, ins);
						TraitsStricts ts = port.getTraitsStrictsFromTestAutorisation();
						msg = StringUtility.toAscii(port.getStatus() + " auth=" + authorized);
						j.add("authorized", authorized);
						j.add("exists", true);
						j.add("transactionDuration", System.currentTimeMillis() - t1);
						if (!StringUtility.isEmpty(port.getMessageFromDmp())) {
							j.add("messageFromDmp", port.getMessageFromDmp());
						}
						if (ts != null) {
							if (ts.getNomUsage() != null)
								j.add("nomUsage", ts.getNomUsage());
							if (ts.getNomPatronymique() != null)
								j.add("nomPatronymique", ts.getNomPatronymique());
							j.add("prenom", ts.getPrenomsAsString());
							j.add("dateNaissance", ts.getDateNaissance());
							j.add("sexe", ts.getSexe());
							if (!StringUtility.isEmpty(ts.getPrefix())) {
								j.add("prefix", ts.getPrefix());
							}
						}
					} catch (Throwable ex) {
						j.add("transactionDuration", System.currentTimeMillis() - t1);
						if (ex instanceof FaultException) {
							// pas de stack dans le msg
							ex = StringUtility.ZenvizoOnlyThrowable(ex);
						}
						// A port status of "NF" or "DMPPatientNotFound" marks the element as both
						// not authorized and not existing; any other status apart from "INS-C OK"
						// is copied to the top-level `message`.
						if ("NF".equals(port.getStatus())) {
							msg = "DMP inexistant";
							j.add("authorized", false);
							j.add("exists", false);
						} else {
							if (port.getStatus() != null && !"INS-C OK".equals(port.getStatus())) {
								json.add("message", StringUtility.toAscii(port.getStatus()));
								if ("DMPPatientNotFound".equals(port.getStatus())) {
									j.add("authorized", false);
									j.add("exists", false);
								}
							}
							// Strips package and exception prefixes, then a leading copy of `ins`
							// and a colon, so that `error` keeps mainly the message text.
							msg = StringUtility.toAscii(ex.toString());
							if (msg.startsWith("java.lang.")) {
								msg = msg.substring(10);
							} else if (msg.startsWith("java.io.")) {
								msg = msg.substring(8);
							} else if (msg.startsWith("zenvizo.process.FaultException:")) {
								msg = msg.substring(30).trim();
							}
							if (msg.startsWith("RuntimeException: ")) {
								msg = msg.substring(18).trim();
							}
							if (msg.startsWith(ins)) {
								msg = msg.substring(ins.length());
							}
							if (msg.startsWith(":")) {
								msg = msg.substring(1).trim();
							}
							j.add("error", StringUtility.toAscii(msg.trim()));
						}
					}
				}
				json.add("totalDuration", System.currentTimeMillis() - t0);
			} else {
				// Single mode places the result fields directly on the top-level object;
				// `transactionDuration` here counts from `t0`, so it includes the semaphore wait.
				boolean authorized = port.dmpTestAutorisation(submitter, ins);
				TraitsStricts ts = port.getTraitsStrictsFromTestAutorisation();
				msg = StringUtility.toAscii(port.getStatus() + " auth=" + authorized);
				json.add("authorized", authorized);
				json.add("exists", true);
				if (!StringUtility.isEmpty(port.getMessageFromDmp())) {
					json.add("messageFromDmp", port.getMessageFromDmp());
				}
				if (ts != null) {
					if (ts.getNomUsage() != null)
						json.add("nomUsage", ts.getNomUsage());
					if (ts.getNomPatronymique() != null)
						json.add("nomPatronymique", ts.getNomPatronymique());
					json.add("prenom", ts.getPrenomsAsString());
					json.add("dateNaissance", ts.getDateNaissance());
					json.add("sexe", ts.getSexe());
					if (!StringUtility.isEmpty(ts.getPrefix())) {
						json.add("prefix", ts.getPrefix());
					}
				}
				json.add("transactionDuration", System.currentTimeMillis() - t0);
			}
			status = "OK";
			json.add("status", status);
		} catch (LicenseException ex) {
			if (debug) {
				if (log4j != null) {
					log4j.error("Erreur DMP-WEB : " + ex.getMessage());
				} else {
					System.err.println("Erreur DMP-WEB : " + ex.getMessage());
				}
			}
			json.add("error", StringUtility.toAscii(ex.getMessage().trim()));
			json.add("transactionDuration", System.currentTimeMillis() - t0);
			json.add("status", "ERR");
			level = 1;
		} catch (Throwable ex) {
			if (ex instanceof FaultException) {
				// pas de stack dans le msg
				ex = StringUtility.ZenvizoOnlyThrowable(ex);
			}
			// A "NF" status is reported as "DMP inexistant" with level left at 0, so it is logged
			// at info. Every other failure sets level 1.
			if ("NF".equals(port.getStatus())) {
				msg = "DMP inexistant";
				json.add("authorized", false);
				json.add("exists", false);
			} else {
				if (debug) {
					String inputMsg;
					try {
						inputMsg = req.toString(WriterConfig.PRETTY_PRINT);
					} catch (Exception e1) {
						inputMsg = "? (err=" + e1.toString() + ")";
					}

					if (log4j != null) {
						log4j.error("Erreur DMP-WEB - parametres :\n" + inputMsg, ex);
					} else {
						System.err.println("Erreur DMP-WEB - parametres :\n" + inputMsg);
						ex.printStackTrace();
					}
				}
				if (port.getStatus() != null && !"INS-C OK".equals(port.getStatus())) {
					json.add("message", StringUtility.toAscii(port.getStatus()));
					if ("DMPPatientNotFound".equals(port.getStatus())) {
						json.add("authorized", false);
						json.add("exists", false);
					}
				}
				msg = StringUtility.toAscii(ex.toString());
				if (msg.startsWith("java.lang.")) {
					msg = msg.substring(10);
				} else if (msg.startsWith("java.io.")) {
					msg = msg.substring(8);
				} else if (msg.startsWith("zenvizo.process.FaultException:")) {
					msg = msg.substring(30).trim();
				}
				if (msg.startsWith("RuntimeException: ")) {
					msg = msg.substring(18).trim();
				}
				if (msg.startsWith(ins)) {
					msg = msg.substring(ins.length());
				}
				if (msg.startsWith(":")) {
					msg = msg.substring(1).trim();
				}
				json.add("error", StringUtility.toAscii(msg.trim()));
				level = 1;
			}
			status = "ERR";
			// Any message returned by the DMP is passed on even when the check failed.
			if (!StringUtility.isEmpty(port.getMessageFromDmp())) {
				json.add("messageFromDmp", port.getMessageFromDmp());
			}
			json.add("transactionDuration", System.currentTimeMillis() - t0);
			json.add("status", status);
		} finally {
			try {
				// The checker is closed on every path once it has been borrowed, and close
				// failures are ignored.
				port.close();
			} catch (Exception e) {
			}
		}

		if (debug) {
			// Logs a copy so that the response is not altered. A 5000-character `pdf` value is
			// shown as its first 10 characters, "...", its last 10 and "(5000 bytes)".
			JsonObject dbg = new JsonObject(json);
			String pdf = dbg.getString("pdf", null);
			if (pdf != null) {
				dbg.set("pdf", pdf.substring(0, 10) + "..." + pdf.substring(pdf.length() - 10) + " (" + pdf.length() + " bytes)");
			}
			if (log4j != null) {
				log4j.debug("==> DMP response=\n" + dbg.toString(WriterConfig.PRETTY_PRINT));
			} else {
				System.err.println("==> DMP response=\n" + dbg.toString(WriterConfig.PRETTY_PRINT));
			}
		}
		out.println(toString(json, true));
		out.flush();
		// Uses the checker's index, unlike the earlier exits, which log -1.
		log(level, ins, username, ipaddr, t0, waitTime, port.getIndex(), msg);
	}

	/**
	 * Used only when `auth` is false and the auth class is the OAuth authorizer. A Bearer token is
	 * resolved through `AuthenticationServlet.getAuth`, and the name before the first ':' of its
	 * result is returned. A Basic header is decoded the same way as in `execute`. Every other case
	 * defers to the parent class.
	 */
	@Override
	protected String getUsername(HttpServletRequest request) {
		if (!auth && "zenvizo.util.OAuthServletAuthorizer".equals(this.getAuthClass())) {
			String authorization = request.getHeader("authorization");
			if (authorization != null && authorization.startsWith("Bearer ")) {
				String bearer = authorization.substring(7);
				AuthenticationServlet as = new AuthenticationServlet();
				String up = as.getAuth(bearer);
				if (up != null) {
					return up.substring(0, up.indexOf(':'));
				}
			} else if (authorization != null && authorization.startsWith("Basic ")) {
				String s = Base64Coder.decode(authorization.substring(6));
				int sep = s.indexOf(':');
				if (sep > 0) {
					return s.substring(0, sep);
				}
			}
		}
		return super.getUsername(request);
	}

	private void log(int level, String ins, String username, String ipaddr, long t0, long waitTime, int index, String msg) {
		// Example: "[check] wait=250 time=1300 ins=X index=2 : OK auth=true", where `time` counts
		// from `t0` and so includes the wait.
		String s = "[check] wait=" + waitTime + " time=" + (System.currentTimeMillis() - t0) + " ins=" + ins + " index=" + index + " : " + msg;
		// User and IP are prepended when log4j is absent or when `logUip` is set.
		if (log4j == null || logUip) {
			s = "[" + username + "] [" + ipaddr + "] " + s;
		}
		if (log4j != null) {
			if (level == ERROR) {
				log4j.error(s);
			} else if (level == WARN) {
				log4j.warn(s);
			} else {
				log4j.info(s);
			}
		} else {
			System.err.println("DMP-LOG: " + s);
		}
	}

	/**
	 * Writes a one-field JSON error through the output stream and closes it, which finishes the
	 * response.
	 */
	protected void sendError(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		OutputStream os = response.getOutputStream();
		String msg = "{ \"error\": \"" + message + "\" }";
		os.write(msg.getBytes());
		os.flush();
		os.close();
	}
}
