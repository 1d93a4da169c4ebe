/*
 * Checks whether a mail account exists by POSTing {"account":name} as JSON to a context path on an
 * HTTP or HTTPS server, and treats status 200 as a valid account. exists() may first rewrite the
 * domain of the name. It then builds the request from proxy system properties, the host (which
 * falls back to the parent SMTP host) and the credentials. After each call, the status code, the
 * response body and any "info" object are left in fields that getCode, getResponse and getInfo
 * return, and every call overwrites them.
 */
package zenvizo.tools;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/** 
 * Plugin pour vérifier si une adresse eMail est valide sur un serveur HTTP
 * exposant le contexte "checkaccount" prenant en POST un objet JSON {"account":...}
 * HTTP code=200 si adresse valide
 * Tous les autres codes doivent être considérés comme invalid
 */
@ClassVersion(date = {"01/02/2022",  "16/02/2022", "21/02/2022",  "02/03/2022"}
, reason = { "new",  "add info", "fd", "code + response"})
public class HttpAccountPlugin
{
	// Set by setCaller; its SMTP host is used when no host is configured.
	SmtpServer parent;
	boolean debug;
	String context="checkaccount";
	String host;
	// When true, certificate errors are ignored on HTTPS requests.
	boolean aac;
	String user;
	String password;
	// domaine d'interrogation par defaut. 
	String fd; // remplace ou complete la partie @domaine du nom de compte
	// Status, body and info left by the latest exists() call.
	int code;
	String response;
	JsonObject info;

	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host=host;
	}
	public String getContext()
	{
		return context;
	}
	public void setContext(String context)
	{
		this.context=context;
	}
	public boolean isAac()
	{
		return aac;
	}
	public void setAac(boolean aac)
	{
		this.aac=aac;
	}
	public boolean isDebug()
	{
		return debug;
	}
	public void setDebug(boolean debug)
	{
		this.debug=debug;
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user=user;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password=password;
	}
	public String getFd()
	{
		return fd;
	}
	public void setFd(String fd)
	{
		this.fd=fd;
	}
	public boolean exists(String username)
	{
		// Si un domaine d'interrogation est defini
		if (!StringUtility.isEmpty(getFd()))
		{
			// verifier si une partie @domaine existe
       int at=username.indexOf('@');
       if (at>0)
       {
       	// remplacer la partie domaine
      	 String s=username.substring(0,at)+"@"+getFd();
      	 if (isDebug())
      	 {
      	 	System.err.println();
      	 }
      	 username=s;
       } else
       {
     	  // ajoute un domaine par defaut
     	 String s=username+"@"+getFd();
     	 if (isDebug())
     	 {
     	 	System.err.println();
     	 }
     	 username=s;
       }
		}
		// The anonymous subclass suppresses Http debug output unless this plugin's debug flag is
		// set.
		Http http=new Http(){
			protected void printDebug(String msg, Throwable t)
		  {
			  	if (!HttpAccountPlugin.this.isDebug()) return;
			  	super.printDebug(msg, t);
		  }
		
		};
		
	// Proxy settings are taken from system properties only when they are present. A non-numeric
	// port throws NumberFormatException, which the catch below turns into a false result.
	try
	{
		// gestion generale proxy
		if (System.getProperty("jeebox.proxy.type")!=null)
			http.setProxyType(System.getProperty("jeebox.proxy.type"));
		if (System.getProperty("jeebox.proxy.host")!=null)
			http.setProxyHost(System.getProperty("jeebox.proxy.host"));
		if (System.getProperty("jeebox.proxy.port")!=null)
			http.setProxyPort(Integer.parseInt(System.getProperty("jeebox.proxy.port")));
		if (System.getProperty("jeebox.proxy.user")!=null)
			http.setProxyUser(System.getProperty("jeebox.proxy.user"));
		if (System.getProperty("jeebox.proxy.pass")!=null)
			http.setProxyPassword(System.getProperty("jeebox.proxy.pass"));
		
		http.setVerbose(isDebug());
		http.setOutputFile( "+");
		http.setConfirm(false);
		http.setQuiet(true);
		http.setRawData(true);
		
 	  String host=getHost();
 	  // An empty configured host falls back to the parent's SMTP host; a null host is concatenated
 	  // into the URL as the text "null".
 	  if (StringUtility.isEmpty(host) && parent!=null)
 	  {
 	  	host=parent.getMtaAgent().getSmtpHost();
 	  }
 	  // A host starting with "localhost", such as "localhost:8080", uses plain HTTP; any other
 	  // host uses HTTPS restricted to TLSv1.2 and the listed ECDHE-RSA suites.
 	  if (host!=null && host.startsWith("localhost"))
 	  {
 	  	   http.setUrl("http://"+host+"/"+context+"/");
 	  } else
 	  {
 	    http.setUrl("https://"+host+"/"+context+"/");
 	    http.setEnabledProtocols("TLSv1.2");
 	    http.setEnabledCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384;TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
 	    if (isAac()) http.setIgnoreBadCertificate(true);
 	  }
    if (!StringUtility.isEmpty(getUser())) http.setUser(getUser());
    if (!StringUtility.isEmpty(getPassword())) 
    {
    	String pass=getPassword();
    	try
    	{
      // The stored password is run through Cipher.decrypt. If the result starts with the
      // two-character "WL" marker, the rest is sent; on failure or no marker, the stored value is
      // sent unchanged.
      String s=Cipher.decrypt("WL",pass);
      if (s.startsWith("WL")) pass=s.substring(2);
    	} catch (Exception e1){};
    	http.setPassword(pass);
    }
 	  
 	  http.setContentType("application/json"); // via POST
 	  JsonObject json=new JsonObject();
    json.add("account", username);
 	  http.setJsonRawData(true);
 	  // The request body is the JSON text encoded as UTF-8 bytes.
 	  http.setInputByteArray(json.toString().getBytes("UTF-8"));
 	  http.post();
 	  response=http.getResponse();
 	  try
 	  {
  	  // info is taken from the "info" member of the response object; if parsing fails or the
  	  // member is missing, info keeps its earlier value.
  	  JsonObject jret=Json.parse(response).asObject();
  	  info=jret.get("info").asObject();
      } catch (Exception e1)
      {}
			if (isDebug()) System.err.println("http code="+http.getCode()+" resp="+http.getResponse());
			code=http.getCode();
	    // Only 200 counts as an existing account, so 201 or 204 also give false.
	    return (code==200);
	} catch (Exception e)
	{
		
		// On an exception, code and response are read from Http, and info is parsed from the whole
		// body rather than from an "info" member.
		code=http.getCode();
		response=http.getResponse();
    try
    {
    	info=Json.parse(response).asObject();
    } catch (Exception e1){}
    
		if (isDebug()) System.err.println("error http : code="+http.getCode()+" resp="+http.getResponse());
 	  if (isDebug()) System.err.println("ERROR exists using "+http);
		if (isDebug()) e.printStackTrace();
		return false;
    }
 }
  /** Retourne le code HTTP utilise lors de l'appel checkaccount
   */
  public int getCode()
  {
    return code;
  }
  /** Retourne la reponse HTTP
   */
  public String getResponse()
  {
  	return response;
  }
  /** Retourne les informations complementaires renvoyees par le serveur
   */
  public JsonObject getInfo()
  {
  	return info;
  }
  
  public void setCaller(Object caller)
  {
  	// The caller must be an SmtpServer, since the cast throws ClassCastException for any other
  	// non-null object.
  	parent=(SmtpServer) caller;
  }
  
}
