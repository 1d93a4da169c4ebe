/*
 * Decides whether a request context is covered by a license, and serves the stored license entries
 * over HTTP. checkLicense tries these in order: exempt contexts, a system-property override, a
 * 14-day temporary license from the config "serial", a cache of expiry dates, and then a license
 * from request headers or from license.conf. A decoded license is colon-separated: field 0 is the
 * MD5 of module, dash and client id, field 1 a user count of at least 1, field 3 a yyyyMMdd
 * expiry. Failures store a message per context in errorCause, which getErrorCause returns, and
 * processService lists entries or validates and saves new ones.
 */
package zenvizo.clisante;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.tools.MD5Sum;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DiskSN;
import zenvizo.util.StringUtility;

@ClassVersion(date = "23/07/2021", reason = "CLIENT_ID_HEADER + LICENSE_HEADER")
public class LicenseContainer extends ServiceHandler {
	/**
	 * licensesdf parses the yyyyMMdd dates inside decoded licenses and serials; sdf only formats
	 * dates for messages.
	 */
	static SimpleDateFormat licensesdf = new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Maps a module key (a context or "all") to the expiry date of a license that passed
	 * validation, so later calls skip decryption and file reads until that date.
	 */
	HashMap<String, Date> licensedCache = new HashMap<String, Date>();
	/**
	 * Holds the last failure message per context; a later success does not remove it, only a later
	 * failure replaces it.
	 */
	HashMap<String, String> errorCause = new HashMap<String, String>();
	
	public LicenseContainer(Container container) {
		super(container);
	}
	
	/**
	 * Returns true if the context is licensed; httpHeaders must not be null because it is read
	 * directly.
	 */
	public boolean checkLicense(String context, Properties httpHeaders) {
		// contexts exempt from the license check
		if ("/".equals(context) || "license".equals(context) || "cps".equals(context)) { 
			return true;
		}
		
		// global override through system property
		try {
			// If the property is absent or decryption throws, the empty catch below falls through
			// to the normal checks.
			String pass = Cipher.decrypt("WL", System.getProperty("JEEBOX_SANTE_LICENSE"));
			if ("ALWAYS_TRUE".equals(pass)) { 
				return true;
			}
		} catch(Exception e) {
		}
		
		Date now = new Date();		
		
		if (!"true".equals(System.getProperty("DISABLE_JEEBOX_SANTE_TEMP_LICENSE"))) {
			// licence temporaire d'installation
			try {
				String s = config.getProperty("serial");
				String unc = Cipher.decrypt("WL", s);
				if (unc.startsWith("WL")) {
					// The decrypted serial carries an install date after its two-character prefix;
					// the license is valid until that date plus 14 days, and an unparsable serial
					// is silently ignored.
					Date date = licensesdf.parse(unc.substring(2));
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.add(Calendar.DAY_OF_MONTH, 14);
					date = cal.getTime();
					if (now.before(date)) 
					{ 
						System.err.println("Caution ! The temporary license will expire after " + sdf.format(date));
						return true; 
					}
				}
			}
			catch(Exception e) { }
		}
		
		// The cache is looked up by context first, then by "all"; key follows the entry actually
		// found so that the removal below targets it.
		String key = context;
		Date moduleDate = licensedCache.get(key);
		if (moduleDate == null) {
			key = "all";
			moduleDate = licensedCache.get(key);
		}
		// An expired cached entry is dropped so that this call and later ones re-validate from
		// headers or the file.
		if (moduleDate != null && now.before(moduleDate)) {
			return true;
		}
		else {
			if (moduleDate != null) {
				licensedCache.remove(key);
			}
		}
		
		File file = null;
		try {
			String s = null;
			String module = null;
			String clientId = null;
			// The header path is used only when both client id and license headers are present;
			// Jbxs-module defaults to "vitale".
			if (httpHeaders.getProperty("Jbxs-client-id") != null && httpHeaders.getProperty("Jbxs-license") != null) {
				// check license with headers information
				module = httpHeaders.getProperty("Jbxs-module", "vitale");
				clientId = httpHeaders.getProperty("Jbxs-client-id");
				try {
					String unc = Cipher.decrypt("WL", httpHeaders.getProperty("Jbxs-license"));
					if (unc.startsWith("WL"))
						s = unc.substring(2);
					else
						throw new Exception("Licence incorrecte");
				}
				catch(Exception e) {
					e.printStackTrace();
	    			errorCause.put(context, "La licence du module '"+context+"' est invalide ("+httpHeaders.getProperty("Jbxs-license")+")");
	    			return false;
				}
			}
			else {
				// check license with local container file "license.conf"
				clientId = DiskSN.getSerialNumber();
				// On the file path the client id is the disk serial number of this machine, and
				// the license is read from conf/license.conf under zenvizo.base.
				file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}license.conf"));
				if (!file.exists()) {
		    		errorCause.put(context, "Fichier de licence "+file+" non trouvé");
		    		System.err.println("license file "+file+" not found");
		    		return false;
				}
				Properties p = new Properties();
				p.load(new FileInputStream(file));
				module = context;
				// module switches to "all" when the context has no entry, so the hash below must
				// have been built for "all".
				s = p.getProperty(module);
				if (StringUtility.isEmpty(s)) {
					module = "all";
					s = p.getProperty(module);
				}
				if (StringUtility.isEmpty(s)) {
		    		errorCause.put(context, "Pas d'entrée touvée pour le module '"+context+"' dans le fichier de licence");
		    		System.err.println("no entry found for module '"+context+"' in license file "+file);
		    		return false;
				}	
				
				try {
					String unc = Cipher.decrypt("WL", s);
					if (unc.startsWith("WL"))
						s = unc.substring(2);
					else
						throw new Exception("Licence incorrecte");
				}
				catch(Exception e) {
					e.printStackTrace();
	    			errorCause.put(context, "La licence du module '"+context+"' est invalide ("+s+")");
	    			return false;
				}
			}

			// tab[2] is not read; a license with fewer than four fields throws, and the outer
			// catch records the error.
			String[] tab = StringUtility.toArray(s, ":", true);
			String md5sum = MD5Sum.md5Sum(module+"-"+clientId);
			// The hash binds the license to both the module name and the client id, so it cannot
			// be reused for another module or client.
			if  (md5sum.equals(tab[0])) {
				int maxuser = Integer.parseInt(tab[1]);
				if (maxuser < 1) {
		    		errorCause.put(context, "Utilisateur non défini pour le module '"+context+"'");
		    		return false;
				}
				// The parsed date is midnight at the start of the expiry day, so the license is
				// rejected from that moment on.
				Date date = licensesdf.parse(tab[3]);
				if (now.after(date)) {
		    		errorCause.put(context, "La licence du module '"+context+"' a expirée ("+sdf.format(date)+")");
		    		return false;
				}
	    		if (file == null) System.err.println("La licence envoyée par le header 'Jbxs-license' expirera le " + date);
				// Cached under module, which may be "all", so contexts without their own entry
				// reuse it via the "all" lookup.
				licensedCache.put(module, date);
		    	return true;
			}		
			else {
				errorCause.put(context, "La licence du module '"+context+"' est invalide ("+s+")");
		    	return false;
			}
		}
		catch(Exception e) {
			// file is non-null only on the local-file path, which selects which error message is
			// recorded.
			if (file != null)
				errorCause.put(context, "Erreur lors du traitement du fichier de licence "+file+" pour le module '"+context+"' : "+e.getMessage());
			else
				errorCause.put(context, "Erreur lors du traitement de la licence pour le module '"+context+"' : "+e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
	
	public String getErrorCause(String context) {
		// Returns null when no failure has been recorded for the context.
		if (errorCause.get(context) != null) return errorCause.get(context);
		return null;		
	}

	public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException {
		try {
			// A missing file leaves p empty: GET then lists nothing from the file, and POST
			// creates the file if anything is accepted.
			File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}license.conf"));
			Properties p = new Properties();
			if (file.exists()) p.load(new FileInputStream(file));
			
			if ("get".equalsIgnoreCase(method)) {
				JsonArray lic = new JsonArray();
				// Each property becomes a one-key object, so the response is an array such as
				// [{"all": "..."}].
				Enumeration en = p.propertyNames();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String value = p.getProperty(key);
					JsonObject jo = new JsonObject();
					jo.add(key, value);
					lic.add(jo);
				}
				
				// While the temporary license lasts, it is appended as an extra "all" entry for
				// display only.
				try {
					Date now = new Date();
					String s = config.getProperty("serial");
					String unc = Cipher.decrypt("WL", s);
					if (unc.startsWith("WL")) {
						Date date = licensesdf.parse(unc.substring(2));
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DAY_OF_MONTH, 14);
						date = cal.getTime();
						if (now.before(date)) {
							JsonObject jo = new JsonObject();
							jo.add("all", "Licence temporaire d'installation - expire le "+sdf.format(date));
							lic.add(jo);
						}
					}
				}
				catch(Exception e) { /* no action */ }
				
				response.add("license", lic);
			}
			else if ("post".equalsIgnoreCase(method) && request.get("license") != null) {
				// The POST body's "license" array holds objects whose keys are module names and
				// whose values are encrypted licenses.
				JsonArray lic = request.get("license").asArray();
				
				Date now = new Date();
				boolean done = false; 
				for (int i=0; i < lic.size(); i++) {
					JsonObject entry = lic.get(i).asObject();
					List<String> keys = entry.names();
					for (int j=0; j < keys.size(); j++) {
						String key =  keys.get(j);
						String value = entry.getString(keys.get(j), "");
						try {
							String unc = null;
							try {
								unc = Cipher.decrypt("WL", value);
							}
							catch(UnsupportedOperationException e) {
								throw new RuntimeException("erreur de chiffrement", e);
							}
							if (unc == null || !unc.startsWith("WL")) throw new RuntimeException("erreur de chiffrement");
							unc = unc.substring(2);
							String[] tab = StringUtility.toArray(unc, ":", true);
							// Unlike header validation, the client id here is always the disk
							// serial number of this machine.
							String md5sum = MD5Sum.md5Sum(key+"-"+DiskSN.getSerialNumber());
							// An entry whose hash does not match is skipped with no error added to
							// the response.
							if  (md5sum.equals(tab[0])) {
								int maxuser = Integer.parseInt(tab[1]);
								if (maxuser < 1) {
									throw new RuntimeException("mauvais format : pas d'utilisateur");
								}
								Date date = licensesdf.parse(tab[3]);
								if (now.after(date)) {
									throw new RuntimeException("licence expirée ("+tab[3]+")");
								}
								// An accepted entry replaces any stored value for the same module;
								// licensedCache is not updated here.
								p.put(key, value);
								done = true;
							}
						}
						catch(Exception e) {
							// RuntimeExceptions carry the validation messages thrown above, so
							// only unexpected exceptions print a stack trace; processing continues
							// with the next entry.
							if (!(e instanceof RuntimeException)) e.printStackTrace();
							String msg = e.getMessage();
							if (msg == null) msg = e.toString();
							response.add("Status", "FAILED");
							response.add("Code", 603);
							response.add("Message", "Erreur de traitement de la licence '"+value+"' pour le module '"+key+"' : "+msg);
							System.err.println("error processing license '"+value+"' for module '"+key+"' : "+msg);
						}
					}
				}
				
				// The file is rewritten only if at least one entry was accepted, so rejected
				// entries do not stop valid ones from being saved.
				if (done) {
					p.store(new FileOutputStream(file), "last modification date "+sdf.format(new Date()));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any I/O, parse or JSON shape failure outside the per-entry handling becomes an
			// HttpException for the caller.
			throw new HttpException(e); 
		}
	}

}
