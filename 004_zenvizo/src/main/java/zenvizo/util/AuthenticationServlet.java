/*
 * Issues bearer tokens to REST clients that present HTTP Basic credentials, and stores each token
 * in a JDBC table shared with the rest of the server. A request flows from doGet/doPost through
 * execute, which decodes the Basic header, into createJsonResponse, which reduces the path to its
 * first segment, checks credentials through checkAuth, applies the hourly and daily token quotas
 * and then calls createJsonBearerResponse to insert or recycle a BEARER_AUTH row. Credentials come
 * either from a pluggable SshAuthentication or from a static in-memory cache reloaded from
 * auth_servlet.txt. Other components look tokens up through the getInstance singleton with
 * getCookie, getAuth, updateBearer and removeOlder. Each database method opens its own connection,
 * ensures the table exists, and closes the connection in a finally block.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.server.DynamicWebAppManager;
import zenvizo.server.Manager;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SqlLess;
import zenvizo.tools.SshAuthentication;

import org.apache.log4j.MDC;

/**
 * Servlet qui fait l'authentification et retourne un bearer token ou erreur
 * authentication.txt : username;userpass;password;token-expiration-time
 * auth_servlet.txt : context;user;password
 * Parameters de configuration optionnels (web.xml ou ${zenvizo.base}/conf/auth-servlet.properties) :
 * debug - true/false
 * baseDir - chemin d'acces au repertoire config/authentication.txt (utilise par un authenticator SshAuthentication)
 * jndiName - le JDNIName du connecteur jdbc (par default "jdbc/work")
 * tokenExpirationTime - la duree de validite des tokens
 * maxTokenPerHour et maxTokenPerDay - pas plus de x tokens delivres par heure et par jour par user
 * enableRestServices - faut-il verifier que le path requested est bien un path RestServices (false par default)
 * authenticator - le nom d une classe derivee de SshAuthentication pour faire l authentification (db ou LDAP)
 * recycle - true/false (false par default : le process peut requerir plusieurs bearer tokens avec un seul user
 * 	si recycle est true les bearer attribues aux ressources sont reutilises)
 * @see SshAuthentication
 */
@ClassVersion(date={"07/08/2019","01/12/2021"}, reason={"new","recycle"})
public class AuthenticationServlet extends AbstractServlet
{

	// One day expressed in seconds (86400), the unit used for tokenExpirationTime and for maxAge.
	public static final long ONE_DAY = 60*60*24;
	// Table name used by every SQL statement in this class and by checkTable when it creates the
	// table.
	public static String tableName = "BEARER_AUTH";
	// Column list appended to "create table" when neither the upper-case nor the lower-case table
	// name is found; EXPIRATION_DATE drives expiry, quotas and purging.
	private static String tableDescr = "(PROCESS_NAME varchar(128), BEARER varchar(128), TOKEN_NAME varchar(128), TOKEN_VALUE varchar(128), USER_NAME varchar(128), USER_PASS varchar(128), EXPIRATION_DATE TIMESTAMP)";

	/**
	 * les '{nom application}/{user}/{password}'; reloadCache la remplace par une liste complete
	 */
	protected static volatile ArrayList<String[]> authenticationCache = new ArrayList<String[]>();

	// JNDI name handed to getConnection; init can replace it with the jndiName parameter.
	String jndiName = "jdbc/work";
	// Token lifetime in seconds; createJsonBearerResponse multiplies it by 1000 to get
	// milliseconds.
	long tokenExpirationTime = ONE_DAY;
	
	// When non-null, checkAuth delegates to it and the file cache is never consulted.
	protected SshAuthentication sshAuthentication;

	// Created lazily by getInstance for callers outside the servlet container.
	static AuthenticationServlet singleton = null;
	
	// When true, createJsonResponse rejects contexts that do not match a registered servlet path.
	boolean enableRestServices;
	
	// Zero (the default) or a negative value disables the hourly quota check.
	int maxTokenPerHour;
	// Zero (the default) or a negative value disables the daily quota check.
	int maxTokenPerDay;
	
	// When true, createJsonBearerResponse hands back an existing unexpired bearer for the same
	// context, user and password instead of inserting a new row.
	protected boolean recycle;

	/** la requete servie par chaque thread, pour getRequest() (le champ request est commun aux requetes concurrentes) */
	private final ThreadLocal<HttpServletRequest> threadRequest = new ThreadLocal<HttpServletRequest>();

	// Returns the shared instance, building it on first call from auth-servlet.properties rather
	// than from web.xml.
	public static AuthenticationServlet getInstance()
	{
		if (singleton == null)
		{
			singleton = new AuthenticationServlet();
			singleton.initializeSingleton();
		}
		return singleton;
	}
	
	// Loads ${zenvizo.base}/conf/auth-servlet.properties when that file exists, then wraps the
	// properties in a ServletConfig so the normal init path can read them. A missing or unreadable
	// file leaves the properties empty, and every field keeps its default value.
	private void initializeSingleton()
	{
		final Properties p = new Properties();
		//
		try
		{
			// The ${...} placeholders are resolved through StringUtility.parseSystemProperty, with
			// ${/} standing for the path separator.
			File config = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}auth-servlet.properties"));
			if (config.exists()) p.load(new FileInputStream(config));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		//
		ServletConfig cfg = new ServletConfig()
		{
			// Only getInitParameter is backed by data; the other methods return null, so init must
			// read parameters by name alone.
			@Override
			public String getInitParameter(String name)
			{
				return p.getProperty(name);
			}
			@Override
			public String getServletName()
			{
				return null;
			}
			@Override
			public ServletContext getServletContext()
			{
				return null;
			}
			@Override
			public Enumeration<String>
			getInitParameterNames()
			{
				return null;
			}
		};
		try
		{
			// Uses the same parsing as container startup, so container and singleton instances
			// read the same parameter names.
			init(cfg);
		}
		catch(ServletException e)
		{
			e.printStackTrace();
		}
		//
		checkTable();
	}

	/**
	 * initialise param. Mettre les params system a true (sauf jndiName et tokenExpirationTime) pour traces a stderr
	 * debug, jndiName, tokenExpirationTime
	 */
	@Override
    public void init(ServletConfig config)
    throws
    	ServletException
    {
		super.init(config);

		// The REST_AUTH_DEBUG system property can only switch debug on; it never turns off a debug
		// flag set by super.init.
		if ("true".equals(System.getProperty("REST_AUTH_DEBUG"))) debug = true;

		if (!StringUtility.isEmpty(config.getInitParameter("jndiName"))) jndiName = config.getInitParameter("jndiName");
		// An unparsable value is ignored and the previous value (ONE_DAY by default) is kept; the
		// same applies to the two quota parameters below.
		if (!StringUtility.isEmpty(config.getInitParameter("tokenExpirationTime")))
		{
			try
			{
				tokenExpirationTime = Long.parseLong(config.getInitParameter("tokenExpirationTime"));
			}
			catch(Exception e){}
		}
		if (!StringUtility.isEmpty(config.getInitParameter("maxTokenPerHour")))
		{
			try
			{
				maxTokenPerHour = Integer.parseInt(config.getInitParameter("maxTokenPerHour"));
			}
			catch(Exception e){}
		}
		if (!StringUtility.isEmpty(config.getInitParameter("maxTokenPerDay")))
		{
			try
			{
				maxTokenPerDay = Integer.parseInt(config.getInitParameter("maxTokenPerDay"));
			}
			catch(Exception e){}
		}
		// The class named here is instantiated by BeanProperties; any failure is swallowed, which
		// leaves sshAuthentication null so that authentication falls back to the auth_servlet.txt
		// cache.
		if (!StringUtility.isEmpty(config.getInitParameter("authenticator")))
		{
			try
			{
				sshAuthentication = (SshAuthentication) BeanProperties.GetInitializedObject(config.getInitParameter("authenticator"));
				sshAuthentication.setLogger(log4j);
				sshAuthentication.setDebug(debug);
				if (log4j!=null) log4j.info("==> Servlet " +servletName+ ": authentication mechanism : " +sshAuthentication.getName());
			}
			catch(Exception  e){}
		}
		
		// Only the exact string "true" enables either option; an absent or differently spelled
		// value means false.
		enableRestServices = "true".equals(config.getInitParameter("enableRestServices"));
		recycle = "true".equals(config.getInitParameter("recycle"));
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws
		IOException,
		ServletException
	{
		// All three HTTP methods share execute, which uses the method name to skip authentication
		// for OPTIONS.
		execute(request, response, "get");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws
		IOException,
		ServletException
	{
		execute(request, response, "post");
	}

	@Override
	public void doOptions(HttpServletRequest request, HttpServletResponse response)
	throws
		IOException,
		ServletException
	{
		execute(request, response, "options");
	}

	/**
	 * Execute la requete et produit la reponse.
	 */
	protected void execute(HttpServletRequest request, HttpServletResponse response, String method)
	throws
		IOException,
		ServletException
	{
		// The request, response and requestMethod fields are shared by concurrent requests, so
		// getRequest reads the per-thread copy stored just after.
		this.request = request;
		threadRequest.set(request);
		this.response = response;
		this.requestMethod = method;

		String username = null;
		String password = null;
		String ipaddress = null;

		//debug
		boolean debug = this.debug;
		// A dynamic property, when present, overrides the configured debug flag in either
		// direction for this call only; every other method repeats this check.
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug")!=null) debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		//
		if (debug)
		{
			if (log4j!=null) log4j.debug(servletName +" execute...");
			else System.err.println("==> Servlet " +servletName+ ": execute...");
		}

		// OPTIONS requests skip the Basic header, leaving username and password null, and
		// createResponse later returns an empty body for them.
		if (!"options".equals(method)) // option ne demande pas d'authent
		{
			// Set content-type of response
			response.setContentType("application/json");

			// Basic authentication
			String auth = request.getHeader("authorization");
			// A missing header or a scheme other than Basic is rejected with 403 before any
			// decoding.
			if (StringUtility.isEmpty(auth)||!auth.startsWith("Basic "))
			{
				sendError(response, HttpServletResponse.SC_FORBIDDEN, "no Basic authorization found");
				return;
			}
			try
			{
				//login and password as Base64
				auth = Base64Coder.decode(auth.substring(6));
				// Splits at the first colon, so "alice:pw:x" gives user "alice" and password
				// "pw:x". With no colon, indexOf returns -1, substring throws, and the catch below
				// answers 403.
				int sep = auth.indexOf(':');
				username = auth.substring(0, sep);
				password = auth.substring(sep+1);
			}
			catch(Exception e)
			{
				sendError(response, HttpServletResponse.SC_FORBIDDEN, "Malformatted Basic authorization");
				return;
			}
		}

		// get ip address
		try { ipaddress = request.getRemoteAddr(); } catch(Exception e){}

		// log context info
		if (log4j!=null)
		{
			// notNull is applied here because OPTIONS requests carry no username.
			MDC.put("userName", StringUtility.notNull(username)); // pas de username pour options
			MDC.put("remoteIp", ipaddress);
		}
		this.printRequest(request, null);

		// generate response
		try
		{
			// Only the path after the servlet mapping is passed on; a null path becomes the value
			// returned by notNull, and createJsonResponse reduces it to its first segment.
			String res = this.createResponse(username, password, StringUtility.notNull(request.getPathInfo()), ipaddress, method);
			setHeaders(response);
			OutputStream os = response.getOutputStream();
			os.write(res.getBytes());
			os.flush();
			os.close();
		}
		catch (HttpException e)
		{
			if (debug)
			{
				if (log4j!=null) log4j.debug(servletName + " execute error", e);
				else
				{
					System.err.println("==> Servlet " +servletName+ ": execute error");
					e.printStackTrace();
				}
			}
			sendError(response, e.getHttpCode(), e.getMessage());
		}
	}
	
	/**
	 * La requete servie par le thread courant
	 */
	@Override
	protected HttpServletRequest getRequest()
	{
		// Returns the request that execute stored for the current thread, not the shared request
		// field.
		return threadRequest.get();
	}

	/**
	 * Ne fait rien, A redefinir pour specifier des headers
	 */
	protected void setHeaders(HttpServletResponse response)
	{}

	/**
	 * Verifie l'authentification.
	 * Faut-il que les 3 soient identiques ?
	 */
	protected boolean checkAuth(String pathInfo, String username, String password, String ipaddress, boolean retry)
	{
		//debug
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug")!=null) debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		//

		if (debug)
		{
			if (log4j!=null) log4j.debug("checkAuth: pathInfo=" +pathInfo+ " username=" +username+ " password=" +StringUtility.hidePassword(password)+ " ipaddress=" +ipaddress+ " sshAuthentication="+sshAuthentication);
			else System.err.println("==> Servlet " +servletName+ ": checkAuth: pathInfo=" +pathInfo+ " username=" +username+ " password=" +StringUtility.hidePassword(password)+ " ipaddress=" +ipaddress+" sshAuthentication="+sshAuthentication);
		}

		// An external authenticator decides on user, password and IP alone; the requested context
		// plays no part in that case.
		if (sshAuthentication!=null) return sshAuthentication.authenticate(username, password, ipaddress);

		// Copies the volatile reference so that the whole loop scans one list, even if reloadCache
		// swaps in a new one meanwhile.
		ArrayList<String[]> authenticationCache = AuthenticationServlet.authenticationCache;
		for (int i=0; i<authenticationCache.size(); i++)
		{
			// An entry matches only when context, user and password all match exactly, case
			// included.
			if (     authenticationCache.get(i)[0].equals(pathInfo )
				 &&  authenticationCache.get(i)[1].equals(username)
				 && (authenticationCache.get(i)[2]).equals(password)
				) return true;
		}
		// On a miss the file is reloaded once and the check repeated with retry false, so one
		// request triggers at most one reload. This is also how the initially empty cache gets
		// filled.
		if (retry)
		{
			reloadCache();
			return checkAuth(pathInfo, username, password, ipaddress, false);
		}
		return false;
	}

	/**
	 * Recharge la liste des utilisateurs autorises a utiliser le service.
	 */
	protected void reloadCache()
	{
		BufferedReader br;
		String l;
		String tab[];
		
		//debug
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug")!=null) debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		//

		try
		{
			File conf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}auth_servlet.txt"));
			if (!conf.exists()) return;
			ArrayList<String[]> cache = new ArrayList<String[]>();
			br = new BufferedReader(new FileReader(conf));
			l = br.readLine();
			while (l!=null)
			{
				l = l.trim();
				// Blank lines and lines starting with '#' after trimming are skipped.
				if (!l.startsWith("#")&&l.length()!=0)
				{
					tab = StringUtility.toArray(l,";",true);
					// Lines with fewer than three fields are dropped; extra fields are kept in the
					// array but never compared.
					if (tab.length>=3)
					{
						try
						{
							// A password that decrypts to text starting with "WL" is stored
							// without that prefix; otherwise, or if decryption throws, the field
							// is kept exactly as written in the file.
							String s = Cipher.decrypt("WL", tab[2]);
							if (s.startsWith("WL")) tab[2] = s.substring(2);
						}
						catch(Exception e){}
						cache.add(tab);
					}
				}
				l = br.readLine();
			}
			br.close();
			// Swaps in the whole list at once through the volatile field, so readers see either
			// the old list or the complete new one.
			authenticationCache = cache;
		}
		catch(Exception e)
		{
			if (debug)
			{
				if (log4j!=null) log4j.error(servletName + " ERROR reading auth_servlet.txt", e);
				else
				{
					System.err.println("==> Servlet " +servletName+ ": ERROR reading auth_servlet.txt");
					e.printStackTrace();
				}
			}
		}
	}
	
	// Returns the first cache entry for this user under any context, or null. It does not reload
	// the file, so the result reflects only what checkAuth has loaded so far.
	public String[] getCacheInfo(String username)
	{
		ArrayList<String[]> authenticationCache = AuthenticationServlet.authenticationCache;
		for (int i=0; i<authenticationCache.size(); i++)
		{
			if (authenticationCache.get(i)[1].equals(username)) return authenticationCache.get(i);
		}
		return null;
	}

	/**
	 * Renvoie le bearer token
	 */
	public String
   	createResponse(String username, String password, String pathInfo, String ipaddress, String method)
   	throws
   		HttpException
    {
		// OPTIONS produces an empty body, so no token is created and no database access happens.
		if ("options".equals(method)) return ""; // option ne demande pas d'authent, pas de bearer
		return createJsonResponse(username, password, pathInfo, ipaddress, method).toString(WriterConfig.PRETTY_PRINT);
    }
	
	// Validates the context, credentials and quotas, then creates the token. A failure is thrown
	// as an HttpException: 404 when the context is unknown, and 403 when authentication or a quota
	// fails or any other exception occurs.
	public JsonObject
   	createJsonResponse(String username, String password, String pathInfo, String ipaddress, String method)
   	throws
   		HttpException
    {
		//debug
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug")!=null) debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		//

		if (debug)
		{
			if (log4j!=null) log4j.debug(servletName +" createJsonResponse: pathInfo=" +pathInfo+ " username=" +username+ " password=" +StringUtility.hidePassword(password)+ " ipaddress=" +ipaddress);
			else System.err.println("==> Servlet " +servletName+ ": createResponse: pathInfo=" +pathInfo+ " username=" +username+ " password=" +StringUtility.hidePassword(password)+ " ipaddress=" +ipaddress);
		}

		try
		{
			// retire le / initial
			if (pathInfo.startsWith("/")) pathInfo = pathInfo.substring(1);

			//deduce le context du chemin demande
			int slash = pathInfo.indexOf('/');
			// Only the first path segment names the context; for example "/orders/v1/list" becomes
			// "orders". A path without a slash stays whole.
			if (slash>0) pathInfo = pathInfo.substring(0,slash);

			if (enableRestServices)
			{
				// verifie que le servlet context est bien un RestService
				String paths[] = getServletPath();
				// A null path list (standalone mode) skips the registration check entirely.
				if (paths!=null)
				{
					boolean found = false;
					for (int i=0; i<paths.length; i++)
					{
						String path = paths[i];
						if (path.startsWith("/")) path = path.substring(1);
						//deduce le context du chemin enregistre
						slash = path.indexOf('/');
						if (slash>0) path = path.substring(0,slash);
						//
						if (pathInfo.equals(path))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						throw new HttpException(HttpServletResponse.SC_NOT_FOUND, pathInfo+" : context not found");
					}
				}
			}

			// authentication
			if (!checkAuth(pathInfo, username, password, ipaddress, true)) throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "not allowed");

			// check max token per hour
			if (maxTokenPerHour>0)
			{
				// The window is now plus one day minus one hour, compared against expiration
				// dates. With one-day tokens, a token issued at 10:00 expires at 10:00 the next
				// day; at 10:30 the threshold is 09:30 the next day, so it is counted as one
				// issued within the past hour.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.HOUR, -1);
				int count = getTokenCount(username, cal.getTime());
				if (count>=maxTokenPerHour)
				{
					String msg = "max token number per hour ("+maxTokenPerHour+") exceeded";
					// Takes the earliest expiration inside the window and subtracts one day to
					// report a time in the message; the request is refused whether or not such a
					// date is found.
					Date d = getLastToken(username, cal.getTime());
					if (d!=null)
					{
						cal.setTime(d);
						cal.add(Calendar.DAY_OF_MONTH, -1);
						d = cal.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						msg = msg + " - try again after "+sdf.format(d);
					}
					throw new HttpException(HttpServletResponse.SC_FORBIDDEN, msg);
				}
			}
			// check max token per day
			if (maxTokenPerDay>0)
			{
				// Counts the user's tokens whose expiration is still in the future, whatever
				// context they were issued for.
				Calendar cal = Calendar.getInstance();
				int count = getTokenCount(username, cal.getTime());
				if (count>=maxTokenPerDay)
				{
					String msg = "max token number per day ("+maxTokenPerDay+") exceeded";
					Date d = getLastToken(username, cal.getTime());
					if (d!=null)
					{
						cal.setTime(d);
						cal.add(Calendar.DAY_OF_MONTH, -1);
						d = cal.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						msg = msg + " - try again after "+sdf.format(d);
					}
					throw new HttpException(HttpServletResponse.SC_FORBIDDEN, msg);
				}
			}

			// The random 32-character value makes the JSON, and so the bearer hash, differ for
			// each call.
			JsonObject json = new JsonObject();
			json.add("name", username);
			json.add("value", StringUtility.randomString(32));
			json.add("maxAge", tokenExpirationTime);
			
			// The context becomes the PROCESS_NAME of the stored row.
			JsonObject resp = createJsonBearerResponse(pathInfo, username, password, json);
			
			if (debug)
			{
				if (log4j!=null) log4j.debug(servletName +" response="+resp.toString(WriterConfig.PRETTY_PRINT));
				else System.err.println("==> Servlet " +servletName+ ": response="+resp.toString(WriterConfig.PRETTY_PRINT));
			}

			return resp;
		}
		catch(HttpException e)
		{
			if (debug)
			{
				if (log4j!=null) log4j.error(servletName + " ERROR path=" +pathInfo+ " - user=" +username+ " - pass=" +StringUtility.hidePassword(password)+ " : "+e.getHttpCode()+" : "+e.getMessage());
				else System.err.println("==> Servlet " +servletName+ ": ERROR path=" +pathInfo+ " - user=" +username+ " - pass=" +StringUtility.hidePassword(password)+ " : "+e.getHttpCode()+" : "+e.getMessage());
			}
			// HttpExceptions keep their own code; any other exception, such as a SQLException,
			// becomes the 403 below carrying its message.
			throw e;
		}
		catch(Exception e)
		{
			if (debug)
			{
				if (log4j!=null) log4j.error(servletName + " ERROR path=" +pathInfo+ " - user=" +username+ " - pass=" +StringUtility.hidePassword(password), e);
				else {
					System.err.println("==> Servlet " +servletName+ ": ERROR path=" +pathInfo+ " - user=" +username+ " - pass=" +StringUtility.hidePassword(password));
					e.printStackTrace();
				}
			}
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
    }
	
	// Returns the registered servlet paths from DynamicWebAppManager, or null when the
	// zenvizo.connector.standalone system property is "true".
	protected String[] getServletPath()
	{
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) return DynamicWebAppManager.getServletPath();
		return null;
	}
	
	// Same as createJsonBearerResponse, rendered as pretty-printed JSON text.
	public String
   	createBearerResponse(String process, String username, String userpass, JsonObject json)
   	throws
   		SQLException
   	{
		return createJsonBearerResponse(process, username, userpass, json).toString(WriterConfig.PRETTY_PRINT);
   	}
	
	// Stores a new token row or recycles an existing one, and returns token_type, expires_in
	// (seconds), access_token and status. The name, value and maxAge keys of json are read with
	// defaults. SQL errors propagate to the caller, and the connection is closed in every case.
	public JsonObject
   	createJsonBearerResponse(String process, String username, String userpass, JsonObject json)
   	throws
   		SQLException
   	{
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug")!=null) debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		//

		if (debug)
		{
			if (log4j!=null) log4j.debug(servletName+ ": createJsonBearerResponse: process="+process+" username="+username+" userpass="+StringUtility.hidePassword(userpass)+" json="+json.toString(WriterConfig.PRETTY_PRINT));
			else System.err.println("==> Servlet " +servletName+ ": createJsonBearerResponse: process="+process+" username="+username+" userpass="+StringUtility.hidePassword(userpass)+" json="+json.toString(WriterConfig.PRETTY_PRINT));
		}

		Connection conn = null;
		try
		{
			String tokenName = json.getString("name","");
			String tokenValue = json.getString("value","");
			int maxAge = json.getInt("maxAge", 0);
			// A missing or zero maxAge falls back to tokenExpirationTime, narrowed to int.
			if (maxAge==0) maxAge = (int) tokenExpirationTime;
			
			// The bearer is the MD5 of the context and the full JSON text; recycling may replace
			// it with a stored bearer.
			String bearer = MD5Sum.md5Sum(process+"|"+json.toString());
			
			conn = this.getConnection();
			checkTable(conn);
			
			JsonObject resp = new JsonObject();
			resp.add("token_type", "bearer");
			
			// recycle
			if (recycle)
			{
				PreparedStatement ps = conn.prepareStatement("select BEARER,EXPIRATION_DATE from " +tableName+ " where PROCESS_NAME=? and USER_NAME=? and USER_PASS=? and EXPIRATION_DATE > ? order by EXPIRATION_DATE DESC");
				ps.setString(1, process);
				ps.setString(2, username);
				ps.setString(3, userpass);
				// Only rows expiring more than five minutes from now qualify, so a recycled token
				// always has some time left; the newest expiration is taken first.
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()+5*60*1000)); // plus 5' d avance
				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					bearer = rs.getString(1);
					Timestamp ts = rs.getTimestamp(2);
					
					// Remaining lifetime in seconds, computed from the stored expiration rather
					// than from maxAge.
					long t = ts.getTime() - System.currentTimeMillis();
					resp.add("expires_in", t/1000);
					resp.add("access_token", bearer);
					
					resp.add("recycle", true);
					resp.add("status", "OK");
				}
				rs.close();
				ps.close();
				// Returns early only when a row was found; otherwise execution falls through to
				// insert a new token.
				if ("OK".equals(resp.getString("status", null))) return resp;
			}
			
			//save to db
			PreparedStatement ps = conn.prepareStatement("insert into " +tableName+ " (PROCESS_NAME, BEARER, TOKEN_NAME, TOKEN_VALUE, USER_NAME, USER_PASS, EXPIRATION_DATE) values(?,?,?,?,?,?,?)");
			int idx = 1;
			ps.setString(idx++, process);
			ps.setString(idx++, bearer);
			ps.setString(idx++, tokenName);
			ps.setString(idx++, tokenValue);
			ps.setString(idx++, username);
			ps.setString(idx++, userpass);
			// The long multiplication keeps large lifetimes from overflowing int; 30 days is
			// 2592000 s, giving 2592000000 ms, which exceeds the int range.
			ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()+maxAge*1000L));
			ps.executeUpdate();
			ps.close();
			
			resp.add("expires_in", maxAge);
			resp.add("access_token", bearer);
			resp.add("status", "OK");
			return resp;
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
   	}
	
	// Maps a bearer to "process=tokenName=tokenValue". An unknown or expired bearer returns "401",
	// and a database error returns "500 " followed by the error message, so callers must tell
	// these strings apart from a real result.
	public String getCookie(String bearer)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			//
			PreparedStatement ps = conn.prepareStatement("select PROCESS_NAME,TOKEN_NAME,TOKEN_VALUE,EXPIRATION_DATE from " +tableName+ " where BEARER=?");
			ps.setString(1, bearer);
			ResultSet rs = ps.executeQuery();
			String processName = null, tokenName = null, tokenValue = null;
			Timestamp ts = null;
			if (rs.next())
			{
				processName = rs.getString(1);
				tokenName = rs.getString(2);
				tokenValue = rs.getString(3);
				ts = rs.getTimestamp(4);
			}
			rs.close();
			ps.close();
			// A missing row leaves ts null, so unknown and expired bearers both return "401".
			if (ts==null||System.currentTimeMillis()>ts.getTime()) return "401";
			return processName +"="+ tokenName +"="+ tokenValue;
		}
		catch(SQLException e)
		{
			return "500 "+e.getMessage();
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
	}

	// Maps a bearer to "user:password" from its row, whatever its EXPIRATION_DATE. An unknown
	// bearer yields "null:null" through string concatenation, and a database error yields null.
	public String getAuth(String bearer)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			//
			PreparedStatement ps = conn.prepareStatement("select USER_NAME,USER_PASS from " +tableName+ " where BEARER=?");
			ps.setString(1, bearer);
			ResultSet rs = ps.executeQuery();
			String username = null, userpass = null;
			if (rs.next())
			{
				username = rs.getString(1);
				userpass = rs.getString(2);
			}
			rs.close();
			ps.close();
			return username +":"+ userpass;
		}
		catch(SQLException e)
		{
			return null;
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
	}
	
	// Replaces TOKEN_VALUE on every row carrying this bearer. An unknown bearer updates nothing,
	// and SQL errors are ignored.
	public void updateBearer(String bearer, String tokenValue)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			//
			PreparedStatement ps = conn.prepareStatement("update " +tableName+ " set TOKEN_VALUE=? where BEARER=?");
			ps.setString(1, tokenValue);
			ps.setString(2, bearer);
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException e)
		{
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
	}
	
	// Counts the user's rows whose expiration is strictly after from; the quota checks pass
	// thresholds chosen so this selects recently issued or still-valid tokens. Returns 0 on a
	// database error.
	public int getTokenCount(String username, Date from)
	{
		Connection conn = null;
		int ret = 0;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			//
			PreparedStatement ps = conn.prepareStatement("select count(*) from " +tableName+ " where USER_NAME=? and EXPIRATION_DATE > ?");
			ps.setString(1, username);
			ps.setTimestamp(2, new Timestamp(from.getTime()));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ret = rs.getInt(1);
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
		return ret;
	}
	
	// Returns the earliest expiration at or after from for the user, or null when there is none or
	// on a database error.
	public Date getLastToken(String username, Date from)
	{
		Connection conn = null;
		Timestamp ret = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			//
			PreparedStatement ps = conn.prepareStatement("select EXPIRATION_DATE from " +tableName+ " where USER_NAME=? and EXPIRATION_DATE >= ? order by EXPIRATION_DATE asc");
			ps.setString(1, username);
			ps.setTimestamp(2, new Timestamp(from.getTime()));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ret = rs.getTimestamp(1);
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
		return ret;
	}

	/**
	 * Erreur sous forme JSON { status:FAILED, code:codeerreur, error:message }
	 * ex: {"status":"FAILED","code":403,"error":"not allowed"}
	 * - code 403 (authent), 404 (notFound)
	 * - message (texte complet ou sous format json avec cle 'error')
	 */
	protected void sendError(HttpServletResponse response, int status, String message)
	throws
		IOException
	{
		// The status is set before anything is written, since the body is written and the stream
		// closed afterwards.
		response.setStatus(status);

		JsonObject resp = new JsonObject();
		resp.add("status", "FAILED");
		resp.add("code", status);
		try
		{
			// A message that is a JSON object with an "error" key contributes only that value.
			// Plain text fails to parse, and a non-object value fails the cast; both land in the
			// catch, which logs the failure and keeps the whole message.
			JsonObject msg = (JsonObject) Json.parse(message);
			String err = msg.getString("error", null);
			if (err!=null) resp.add("error", err);
			else resp.add("error", message);
		}
		catch(Exception e)
		{
			System.err.println("Error in AuthenticationServlet.sendError for status="+status+" and message=["+message+"] :");
			e.printStackTrace();
			resp.add("error", message);
		}

		OutputStream os = response.getOutputStream();
		os.write(resp.toString(WriterConfig.PRETTY_PRINT).getBytes());
		os.flush();
		os.close();
	}
	
	// Creates the token table when metadata finds it under neither its given name nor its
	// lower-case name, which covers databases that store names in lower case. Every error is
	// swallowed, so a failure shows up later as an SQL error on the real statement.
	private void checkTable(Connection conn)
	{
		try
		{
			DatabaseMetaData dbmd = conn.getMetaData();
			ResultSet rs = dbmd.getTables(null, null, tableName, null);
			if (!rs.next())
			{
				rs.close();
				rs = dbmd.getTables(null, null, tableName.toLowerCase(), null);
				if (!rs.next())
				{
					Statement stmt = conn.createStatement();
					StringBuilder sb = new StringBuilder("create table " +tableName+ " " +tableDescr);
					stmt.executeUpdate(sb.toString());
					stmt.close();
				}
			}
			rs.close();
		}
		catch(Exception e)
		{}
	}
	
	// Opens a connection just to ensure the table exists; called once when the singleton is built.
	public void checkTable()
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
		}
		catch(Exception e){}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
	}
	
	// In the container, gets the connection from Manager by JNDI name; in standalone mode, builds
	// it through SqlLess. Non-SQL failures are wrapped, so callers only need to handle
	// SQLException.
	protected Connection getConnection() throws SQLException
	{
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) return Manager.getInstance().getConnection(jndiName);
		try
		{
			SqlLess sql = new SqlLess();
			sql.setJdbcSource(jndiName);
			sql.loadDataSource();
			return sql.getConnection();
		}
		catch(SQLException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	// Deletes every row that expired before the given date; the number of deleted rows is logged
	// only when it is positive.
	public void removeOlder(Date older)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("delete from " +tableName+ " where EXPIRATION_DATE < ?");
			ps.setTimestamp(1, new Timestamp(older.getTime()));
			int ret = ps.executeUpdate();
			ps.close();
			if (log4j!=null && ret>0)
			{
				String accord = "";
				// Adds "s" to the log text when more than one row was removed.
				if (ret>1) accord ="s";
				log4j.debug(servletName +": "+ret+" record"+accord+" removed from tabe "+tableName+" older than "+older);
			}
		}
		catch(SQLException e)
		{
			if (log4j!=null) log4j.error("removeOlder "+older, e);
		}
		finally
		{
			try{if (conn!=null) conn.close();}catch(Exception e){}
		}
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		// Replaces the configured flag; the dynamic property authentication.servlet.debug still
		// overrides it per call.
		this.debug = debug;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param servletName the servletName to set
	 */
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	/**
	 * @return the tokenExpirationTime
	 */
	public long getTokenExpirationTime() {
		return tokenExpirationTime;
	}

	/**
	 * @param tokenExpirationTime the tokenExpirationTime to set
	 */
	public void setTokenExpirationTime(long tokenExpirationTime) {
		// Value in seconds; it is used whenever a request's JSON carries no maxAge or a maxAge of
		// zero.
		this.tokenExpirationTime = tokenExpirationTime;
	}

	/**
	 * @return the jndiName
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * @param jndiName the jndiName to set
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * @return the sshAuthentication
	 */
	public SshAuthentication getSshAuthentication() {
		return sshAuthentication;
	}

	/**
	 * @param sshAuthentication the sshAuthentication to set
	 */
	public void setSshAuthentication(SshAuthentication sshAuthentication) {
		// A non-null value makes checkAuth ignore auth_servlet.txt and the requested context.
		this.sshAuthentication = sshAuthentication;
	}

	/**
	 * @return the enableRestServices
	 */
	public boolean isEnableRestServices() {
		return enableRestServices;
	}

	/**
	 * @param enableRestServices the enableRestServices to set
	 */
	public void setEnableRestServices(boolean enableRestServices) {
		this.enableRestServices = enableRestServices;
	}

	/**
	 * @return the maxTokenPerHour
	 */
	public int getMaxTokenPerHour() {
		return maxTokenPerHour;
	}

	/**
	 * @param maxTokenPerHour the maxTokenPerHour to set
	 */
	public void setMaxTokenPerHour(int maxTokenPerHour) {
		// A value of zero or below turns the hourly check off.
		this.maxTokenPerHour = maxTokenPerHour;
	}

	/**
	 * @return the maxTokenPerDay
	 */
	public int getMaxTokenPerDay() {
		return maxTokenPerDay;
	}

	/**
	 * @param maxTokenPerDay the maxTokenPerDay to set
	 */
	public void setMaxTokenPerDay(int maxTokenPerDay) {
		// A value of zero or below turns the daily check off.
		this.maxTokenPerDay = maxTokenPerDay;
	}

}
