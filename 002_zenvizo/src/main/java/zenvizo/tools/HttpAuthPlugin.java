/*
 * Checks a mail user's name and password against a remote HTTP endpoint and answers true only when
 * it replies with status 200. The caller first sets the target host, path context, aac mode, HTTP
 * credentials and debug flag through the setters, and must call setCaller with the SMTP server
 * before authenticate. authenticate builds an HTTPS POST carrying the user name and encrypted
 * password as JSON. It adds a certificate header taken from the server's per-domain keystore map,
 * a system property, or the server keystore file, in that order of preference.
 */
package zenvizo.tools;

import com.eclipsesource.json.JsonObject;

import java.io.File;

import zenvizo.util.AuthenticationPlugin;
import zenvizo.util.CertificateUtility;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion (
    date={"08/10/2021", "19/10/2021", "09/11/2021"},
	reason={"new", "aac + user + password", "use proxy if defined in jeebox-client"}
)
public class HttpAuthPlugin implements AuthenticationPlugin {
	// Set only by setCaller; authenticate dereferences it for every request, so without it the
	// resulting exception is caught and authenticate returns false.
	SmtpServer parent;
	boolean debug;
	// context is the URL path segment, "userauth" unless changed; user and password are the HTTP
	// credentials for the endpoint, not the mail user's.
	String context = "userauth", host, user, password;
	boolean aac;
	
    public String getHost() {
         return host;
    }
    public void setHost(String s) {
         host = s;
    }
	public String getContext() {
		return context;
	}
	public void setContext(String s) {
		context = s;
	}
	public boolean isAac() {
	    return aac;
	}
	public void setAac(boolean b) {
	    aac = b;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean b) {
		debug = b;
	}
	public String getUser() {
	    return user;
	}
	public void setUser(String s) {
	    user = s;
	}
	public String getPassword() {
	    return password;
	}
	public void setPassword(String s) {
	    password = s;
	}
	// The password parameter shadows the field, so inside this method getPassword() is the
	// endpoint credential and password is the mail user's.
	public boolean authenticate(String username,String password,boolean log) {
		// Routes the client's debug output through this plugin's debug flag, read at each call.
		Http http = new Http() {
				protected void printDebug(String msg,Throwable t) {
					if (!HttpAuthPlugin.this.isDebug()) {
						return;
					}
					super.printDebug(msg,t);
				}
		};
		try {
		    // Each proxy setting is applied only when its system property is set; a non-numeric
		    // port throws NumberFormatException, which the catch below turns into false.
		    if (System.getProperty("jeebox.proxy.type") != null) {
                http.setProxyType(System.getProperty("jeebox.proxy.type"));
		    }
		    if (System.getProperty("jeebox.proxy.host") != null) {
                http.setProxyHost(System.getProperty("jeebox.proxy.host")); 
		    }
		    if (System.getProperty("jeebox.proxy.port") != null) {
                http.setProxyPort(Integer.parseInt(System.getProperty("jeebox.proxy.port")));
		    }
		    if (System.getProperty("jeebox.proxy.user") != null) {
                http.setProxyUser(System.getProperty("jeebox.proxy.user"));
		    }
		    if (System.getProperty("jeebox.proxy.pass") != null) {
                http.setProxyPassword(System.getProperty("jeebox.proxy.pass"));
		    }
			http.setVerbose(isDebug());
			http.setOutputFile("+");
			http.setConfirm(false);
			http.setQuiet(true);
			http.setRawData(true);
			
			String host = getHost();
			if (StringUtility.isEmpty(host)) {
			    host = parent.getMtaAgent().getSmtpHost();
			}
			http.setUrl("https://" + host + "/" + context + "/");
			// Limits the connection to TLS 1.2 and a semicolon-separated list of four ECDHE-RSA
			// AES suites.
			http.setEnabledProtocols("TLSv1.2");
			
            http.setEnabledCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384;TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
            if (isAac())  {
            	http.setIgnoreBadCertificate(true);
            }
            if (!StringUtility.isEmpty(getUser())) {
            	http.setUser(getUser());
            }
            // The stored password is tried through Cipher.decrypt with key "WL"; only a result
            // starting with "WL" is used, minus those two characters, otherwise the stored text is
            // sent unchanged.
            if (!StringUtility.isEmpty(getPassword())) {
            	String pass = getPassword();
            	try {
            		String s = Cipher.decrypt("WL",pass);
            		if (s.startsWith("WL")) {
            			pass = s.substring(2);
            		}
            	} catch (Exception x) {
            		
            	}
            	http.setPassword(pass);
            }
		
            String domain = username.substring(username.indexOf('@') + 1);
            String[] tab = parent.getMtaAgent().getKeystoreMap(domain, false);
            if (tab != null)  {
            	// A keystore map entry for the domain wins, and its third element is sent as the
            	// header value.
            	http.addRequestHeader("X-JB-CERT-AUTH",tab[2]);            	
            } else if (System.getProperty("jeebox.cert.auth") != null)  {
            	http.addRequestHeader("X-JB-CERT-AUTH",System.getProperty("jeebox.cert.auth"));
            } else {
	            if (!StringUtility.isEmpty(parent.getMtaAgent().getKeystore()) && !StringUtility.isEmpty(parent.getMtaAgent().getKeystorePassword())) {
	                File ks = new File(parent.getMtaAgent().getKeystore());
	                // A relative keystore path that does not exist is looked up under the conf
	                // directory of zenvizo.base.
	                if (!ks.exists() && !ks.isAbsolute()) {
	                    ks = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"),parent.getMtaAgent().getKeystore());
	                }
	                String certData = null;
	                try {
	                	String pass = parent.getMtaAgent().getKeystorePassword();
	                	try {
	                		String s = Cipher.decrypt("WL",pass);
	                		if (s.startsWith("WL")) {
	                			pass = s.substring(2);
	                		}
	                	} catch (Exception x) {
	                		
	                	}
	                    certData = CertificateUtility.getCertificateData(ks.getAbsolutePath(), pass);
	                } catch (Exception e1) {
	                    e1.printStackTrace();
	                }
	                if (certData != null)  {
	                    // Stored as a system property so later calls in this JVM take the branch
	                    // above and skip reading the keystore again.
	                    System.setProperty("jeebox.cert.auth", certData);
	                    http.addRequestHeader("X-JB-CERT-AUTH",System.getProperty("jeebox.cert.auth"));
	                }
	            }
            }
			
			http.setContentType("application/json");
			JsonObject json = new JsonObject();
			json.add("username", username);
			// The mail password is prefixed with "WL" and encrypted with the same key, the same
			// form the decrypt steps above accept.
			json.add("password", Cipher.crypt("WL", "WL" + password));
			http.setJsonRawData(true);
			
			http.setInputByteArray(json.toString().getBytes("UTF-8"));
			
			http.post();
			
			if (isDebug()) {
				System.err.println("http code=" + http.getCode() + " resp=" + http.getResponse());
			}
			// Any status other than 200 is a plain rejection, with no exception and no log entry.
			if (http.getCode() != 200) {   
				return false;
			}
			parent.log(3,"user authenticated thru http-auth-plugin");
			return true;
		} catch (Exception e) {
		    System.err.println("error http : code=" + http.getCode() + " resp=" + http.getResponse());
		    System.err.println("ERROR auth using " + http);
			e.printStackTrace();
			return false;
		}
	}
	public void setCaller(Object obj) {
		// The cast throws ClassCastException for anything other than an SmtpServer.
		parent = (SmtpServer)obj;
	}
}
