/*
 * Sends HTTP requests for a port component and returns the reply as a file or a string, along with
 * the status code and response headers. Configuration comes from the bean fields, and optionally
 * from a deployed URL resource, and is merged into one HttpParam held in params. readParams builds
 * that object once, on the first init or on the first URL accessor call. Request headers and
 * parameters collect in two ordered maps between calls. sendReceive and simpleSendReceive briefly
 * override the URL and build either the Apache commons client (buildApacheClient) or the in-house
 * Http client (buildClient). They reject any status that does not start with 2 and restore the URL
 * afterwards.
 */
package zenvizo.port.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import zenvizo.convert.JavaXML;
import zenvizo.port.AbstractPort;
import zenvizo.server.DeployedResources;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.tools.Http;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DebugTrustManager;
import zenvizo.util.ZenvizoTrustManager;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.TraceMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * The fields below are configuration inputs that readParams copies into params, and sending reads
 * only params. Calling a plain setter such as setUrl or setUser after params has been built
 * therefore has no effect on later requests. setAuthentication and the URL-part setters write to
 * params directly and do take effect.
 */
@ClassVersion(date={"24/08/2018","19/02/2019","10/04/2019","09/05/2019","24/06/2019","27/10/2020","16/11/2020","21/12/2020"}, 
reason={"Add addHeader()","bug fixed in buildClient (http.toString)","addParameter","getOption",
		"http.toString uses option http-string=xml or 'bean' - default is http.super.toString",
		"bug fixed : http response OK when starting with 2 (like 201), not only 200",
		"can use apacheClient (for NTLM auth) + url-resources",
		"bug fixed : uncrypt password"})
public class
SyncHttpClient extends AbstractPort 
implements Serializable 
{


	private static final long serialVersionUID = -6186548255660973833L;
	
	//params icluded in HttpParam
	String urlResource;
	// When a URL resource is found, this and the other string fields override the resource's value
	// only if they are non-empty.
	String url;
	// Milliseconds, applied to both clients. readParams treats the default 10000 as "not set" when
	// a URL resource supplies its own positive timeout.
	int timeout=10000;
	String proxyHost;
	// Overrides a resource's proxy port only when it is greater than 0.
	int proxyPort;
	String proxyType;
	String proxyUser;
	String proxyPassword;
	String user;
	String password;
	// Compared case-insensitively with "ntlm" and "basic". The value "ntlm" switches sending to
	// the Apache client for the current and every later call.
	String credentialType;
	String ntlmDomain;
	String ntlmHost;
	// An empty value or "any" selects AuthScope.ANY. Any other value is split on colons as
	// host:port, host:port:realm or host:port:realm:scheme.
	String authScope;
	// Chooses the Apache commons client instead of the in-house Http client.
	boolean apacheClient;
	// Passed only to the in-house client by buildClient. It is never read from a URL resource.
	String bearer;

	String charset;
	String keystoreFile;
	String keystorePass;
	String truststoreFile;
	String truststorePass;
	// Semicolon-separated key=value pairs read through getOption. The keys read here are
	// ramResponse, auth-preemptive and http-string, for example
	// "ramResponse=true;http-string=xml".
	String options;
	// Matched case-insensitively. The in-house client posts for any value other than get or put,
	// while buildApacheClient throws for any name it does not know.
	String method;
	boolean ignoreBadCertificate;
	// Holds "name=value;name=value" pairs, which may be stored in ciphered form. readParams parses
	// them into requestHeader.
	String headers;
	
	boolean rawData;
	
	// Holds the status of the last request. It is assigned before the 2xx check, so a caller can
	// still read it after that check has thrown.
	int code;
	// Set by the in-house branch of sendReceive and by both branches of simpleSendReceive, but not
	// by the Apache branch of sendReceive.
	String response;

	// Insertion-ordered and never cleared. Adding a header with an existing name replaces its
	// value in place, and the header is sent with every later request.
	LinkedHashMap<String,String> requestHeader = new LinkedHashMap<String,String>();
	// Values are either Strings or byte arrays. The map is cleared only after a successful send,
	// so parameters stay in place when a call fails.
	LinkedHashMap<String,Object> requestParameter = new LinkedHashMap<String,Object>();
	
	// Stays null until readParams runs. Its being non-null is what stops init and the accessors
	// from reading the configuration again.
	HttpParam params;
	// Entries have the form "name=value". The array is replaced only when a response returns a
	// header array, so otherwise the previous call's headers remain.
	String[] responseHeaders;
		
	// Runs the base initialisation every time, but builds params only once. Every public action
	// method calls this first.
	@Override
	protected void init()
	{
		super.init();
		if(params == null) readParams();
	}
	
	// Builds params from the URL resource named by urlResource when one is deployed, laying the
	// non-empty fields over it. Without a resource it copies every field as-is. It then parses the
	// header string into requestHeader.
	protected void readParams()
	{
		params = new HttpParam();
		// A null return, which includes an unknown or null name, falls through to the field-only
		// branch.
		UrlResource resource = (UrlResource)DeployedResources.getResource("http", urlResource);
		if(resource != null)
		{
			try 
			{
				// The parser is used only to validate the URL. A MalformedURLException skips all
				// of the resource's settings, although the field overrides further down still
				// apply.
				new URLParser(resource.getUrl()); //checks the resource url
				params.setUrl(resource.getUrl());
				params.setUser(resource.getUser());
				params.setPassword(resource.getPassword());
				// Each property is read on its own. A missing entry or a wrong type, such as a
				// cast failure, throws and is swallowed, which leaves that one setting at its
				// default.
				try { params.setTimeout((Integer)ConfigProperty.getValue("timeout", resource.getConfigProperty())); } catch (Exception e) {}
				try { params.setCharset(noNull((String)ConfigProperty.getValue("charset", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setProxyHost(noNull((String)ConfigProperty.getValue("proxyHost", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setProxyPort((Integer)ConfigProperty.getValue("proxyPort", resource.getConfigProperty())); } catch (Exception e) {}
				try { params.setProxyType(noNull((String)ConfigProperty.getValue("proxyType", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setProxyUser(noNull((String)ConfigProperty.getValue("proxyUser", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setProxyPassword(noNull((String)ConfigProperty.getValue("proxyPassword", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setKeystoreFile(noNull((String)ConfigProperty.getValue("keystoreFile", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setKeystorePass(noNull((String)ConfigProperty.getValue("keystorePass", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setTruststoreFile(noNull((String)ConfigProperty.getValue("truststoreFile", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setTruststorePass(noNull((String)ConfigProperty.getValue("truststorePass", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setOptions(noNull((String)ConfigProperty.getValue("options", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setMethod(noNull((String)ConfigProperty.getValue("method", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setHeaders(noNull((String)ConfigProperty.getValue("headers", resource.getConfigProperty()))); } catch (Exception e) {}
				try { params.setIgnoreBadCertificate((Boolean)ConfigProperty.getValue("ignoreBadCertificate", resource.getConfigProperty())); } catch (Exception e) {}
				try { params.setRawData((Boolean)ConfigProperty.getValue("rawData", resource.getConfigProperty())); } catch (Exception e) {}
				try { params.setCredentialType(noNull((String)ConfigProperty.getValue("credentialType", resource.getConfigProperty()))); } catch (Exception e) {}				
				try { params.setNtlmDomain(noNull((String)ConfigProperty.getValue("ntlmDomain", resource.getConfigProperty()))); } catch (Exception e) {}				
				try { params.setNtlmHost(noNull((String)ConfigProperty.getValue("ntlmHost", resource.getConfigProperty()))); } catch (Exception e) {}				
				try { params.setAuthScope(noNull((String)ConfigProperty.getValue("authScope", resource.getConfigProperty()))); } catch (Exception e) {}				
				// Converts the value with String.valueOf, so either a Boolean true or the string
				// "true" enables the Apache client.
				try { params.setApacheClient("true".equals(String.valueOf(ConfigProperty.getValue("apacheClient", resource.getConfigProperty())))); } catch (Exception e) {}								
				printDebug("parameters read from UrlResource " + resource.getJndiName());
			} 
			catch (MalformedURLException e)
			{
				printDebug("ERROR in UrlResource ["+resource.getUrl()+"]",e);
			}
			// The fields win over the resource only when they are set: non-empty for strings and
			// positive for the proxy port.
			if(!StringUtility.isEmpty(url)) params.setUrl(url);
			if(!StringUtility.isEmpty(proxyHost)) params.setProxyHost(proxyHost);
			if(proxyPort > 0) params.setProxyPort(proxyPort);
			if(!StringUtility.isEmpty(proxyType)) params.setProxyType(proxyType);
			if(!StringUtility.isEmpty(proxyUser)) params.setProxyUser(proxyUser);
			if(!StringUtility.isEmpty(proxyPassword)) params.setProxyPassword(proxyPassword);
			// Example: with the field left at 10000 and a resource timeout of 30000, the result
			// stays 30000. A field of 5000 replaces it with 5000. If params holds 0 or less, 10000
			// is applied.
			if(timeout > 0 && (timeout != 10000 || params.getTimeout() <= 0)) params.setTimeout(timeout);
			if(!StringUtility.isEmpty(keystoreFile)) params.setKeystoreFile(keystoreFile);
			if(!StringUtility.isEmpty(keystorePass)) params.setKeystorePass(keystorePass);
			if(!StringUtility.isEmpty(truststoreFile)) params.setTruststoreFile(truststoreFile);
			if(!StringUtility.isEmpty(truststorePass)) params.setTruststorePass(truststorePass);
			if(!StringUtility.isEmpty(user)) params.setUser(user);
			if(!StringUtility.isEmpty(password)) params.setPassword(password);
			if(!StringUtility.isEmpty(bearer)) params.setBearer(bearer);
			if(!StringUtility.isEmpty(charset)) params.setCharset(charset);
			if(!StringUtility.isEmpty(options)) params.setOptions(options);
			if(!StringUtility.isEmpty(method)) params.setMethod(method);
			// Unlike the strings, these two booleans always take the field value, so a resource's
			// true is replaced by a field left at false.
			params.setIgnoreBadCertificate(ignoreBadCertificate);
			params.setRawData(rawData);
			if(!StringUtility.isEmpty(headers)) params.setHeaders(headers);
			if(apacheClient) params.setApacheClient(true);
			if(!StringUtility.isEmpty(credentialType)) params.setCredentialType(credentialType);
			if(!StringUtility.isEmpty(ntlmDomain)) params.setNtlmDomain(ntlmDomain);
			if(!StringUtility.isEmpty(ntlmHost)) params.setNtlmHost(ntlmHost);
			if(!StringUtility.isEmpty(authScope)) params.setAuthScope(authScope);
		}
		else
		{
			// Without a resource every field is copied. noNull is applied to most strings, but
			// headers and the NTLM and scope values are copied exactly as stored, including null.
			params.setUrl(noNull(url));
			params.setProxyHost(noNull(proxyHost));
			params.setProxyPort(proxyPort);
			params.setProxyType(noNull(proxyType));
			params.setProxyUser(noNull(proxyUser));
			params.setProxyPassword(noNull(proxyPassword));
			params.setTimeout(timeout);
			params.setKeystoreFile(noNull(keystoreFile));
			params.setKeystorePass(noNull(keystorePass));
			params.setTruststoreFile(noNull(truststoreFile));
			params.setTruststorePass(noNull(truststorePass));
			params.setUser(noNull(user));
			params.setPassword(noNull(password));
			params.setBearer(noNull(bearer));
			params.setCharset(noNull(charset));
			params.setOptions(noNull(options));
			params.setMethod(noNull(method));
			params.setIgnoreBadCertificate(ignoreBadCertificate);
			params.setRawData(rawData);
			params.setHeaders(headers);
			params.setApacheClient(apacheClient);
			params.setCredentialType(credentialType);
			params.setNtlmDomain(ntlmDomain);
			params.setNtlmHost(ntlmHost);
			params.setAuthScope(authScope);
		}
		// Turns the header string into map entries once, at build time. Headers added later go
		// through addHeader or addHeaders.
		if(!StringUtility.isEmpty(params.getHeaders()))
		{
			String headers = params.getHeaders().trim();
			try { //cipher
				// Values may be ciphered. Decryption is attempted, and the result is used without
				// its first two characters only if it starts with that same prefix. On any other
				// result, or on an exception, the plain value is kept. Every later "cipher" block
				// works the same way.
				String pass = Cipher.decrypt("WL", headers);
				if(pass.startsWith("WL")) headers = pass.substring(2); 
			} catch (Exception e) {	}
			// Example: "Accept=text/xml; X-Id = 7" becomes Accept→text/xml and X-Id→7. An item
			// with no '=', or whose '=' is the first character, is skipped.
			String[] parts = StringUtility.toArray(headers,";",true);
			for(int i=0; i<parts.length; i++)
			{
				int eq = parts[i].indexOf('=');
				if(eq > 0)
				{
					requestHeader.put(parts[i].substring(0,eq).trim(), parts[i].substring(eq+1).trim());
				}
			}
		}
	}

	// Returns the value of the first stored header whose text starts with name followed by "=".
	// The match is case-sensitive. It returns null before any response, or when no header matches;
	// for example, "Content-Type" finds "text/html" in "Content-Type=text/html".
	@MethodParameterNames("headerName")
	@MethodReturnName("headerValue")
	public String getResponseHeader(String name)
	{
		init();
		if(responseHeaders == null) return null;
		for(int i=0;i<responseHeaders.length;i++)
			if(responseHeaders[i].startsWith(name+"=")) return responseHeaders[i].substring(name.length()+1);
		return null;
	}

	// Returns the stored array itself, or null before any response has been read.
	@MethodReturnName("responseHeaders")
	public String[] getResponseHeader()
	{
		return responseHeaders;
	}

	// The header persists for all later requests. A second call with the same name overwrites the
	// first value.
	@MethodParameterNames("name value")
	public void addHeader(String name, String value)
	{
		init();
		requestHeader.put(name, value);
	}

	// Accepts the same "name=value;..." format as the headers setting, but attempts no decryption.
	// Malformed items are skipped.
	@MethodParameterNames("values")
	public void addHeaders(String values)
	{
		init();
		String[] parts = StringUtility.toArray(values,";",true);
		for(int i=0; i<parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			if(eq > 0)
			{
				requestHeader.put(parts[i].substring(0,eq).trim(), parts[i].substring(eq+1).trim());
			}
		}
	}

	// Queues a request parameter. buildApacheClient sends it only for GET, while buildClient
	// passes it on for every method. A null value throws. A one-element array holding a String is
	// unwrapped to that String.
	@MethodParameterNames("name value")
	public void addParameter(String name, Object value)
	{
		init();
		if(value == null) throw new RuntimeException("value can't be null for parameter '"+name+"'");
		// For example, a String array containing just "abc" is stored as the String "abc", while
		// an array of two Strings goes through the byte path.
		if(value instanceof Object[]) { // a single String wrapped in an array is unwrapped
			Object[] o = (Object[])value;
			if(o.length == 1 && o[0] instanceof String) value = o[0];
		}
			
		printDebug("addParameter ["+name+"] is "+value.getClass().getName());
				
		if(value instanceof String)
		{
			requestParameter.put(name, value);
		}
		else //other values are stored as byte[]
		{
			// Any other type is turned into bytes through getInputStream using the params charset.
			// The bytes are Base64-encoded later, when the client is built.
			try
			{
				InputStream is = getInputStream(value, params.getCharset());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int len;
				// Reading stops when read returns 0 or -1. The whole stream is held in memory.
				while((len=is.read(buff))>0)
				{
					baos.write(buff, 0, len);
				}
				is.close();
				requestParameter.put(name, baos.toByteArray());
			}
			catch(Exception e)
			{
				// Wraps I/O and conversion failures so the method can keep its unchecked
				// signature.
				throw new RuntimeException(e);
			}
		}
	}
	
	// Sends one request and returns the file holding the response body. Only the POST and PUT
	// branches of the Apache client attach a body, while every branch of the in-house client can
	// carry one. The Apache branch uses only url, intputMessage and outputFile from the arguments.
	@MethodParameterNames("url fieldName fileName mimeType intputMessage outputMessageName outputFile")
	@MethodReturnName("file")
	public File sendReceive(String url, String fieldName, String fileName, String mimeType, 
			Object intputMessage, String outputMessageName, File outputFile)
	throws Exception
	{
		init();
		printDebug("sendReceive parameters: url="+url+" fieldName="+fieldName+" fileName="+fileName+" mimeType="+mimeType
				+" intputMessage="+intputMessage+" outputMessageName="+outputMessageName+" outputFile="+outputFile);
		// The saved URL is restored in the finally block, so a non-empty url argument overrides
		// the URL for this call only.
		String old = params.getUrl();
		File result = null;
		try
		{
		if(!StringUtility.isEmpty(url)) params.setUrl(url);
		// This is not undone afterwards, so once NTLM is configured every later call also uses the
		// Apache client.
		if("ntlm".equalsIgnoreCase(params.getCredentialType())) params.setApacheClient(true);
		if(params.isApacheClient())
		{
			Object[] cli = buildApacheClient();
			HttpClient client = (HttpClient)cli[0];
			HttpMethod httpMethod = (HttpMethod)cli[1];
			printDebug("HttpClient: "+client.toString());
			printDebug("HttpMethod: "+httpMethod.toString());
			
			try {
				// Only POST and PUT receive a request body. For the other methods intputMessage is
				// ignored on this branch.
				if("post".equalsIgnoreCase(params.getMethod()))
				{
					if(intputMessage != null) 
					{
						InputStreamRequestEntity re = new InputStreamRequestEntity(getInputStream(intputMessage, params.getCharset()));
						((PostMethod)httpMethod).setRequestEntity(re);
						printDebug("PostMethod setRequestEntity from "+intputMessage);
					}
				}
				else if("put".equalsIgnoreCase(params.getMethod()))
				{
					if(intputMessage != null) 
					{
						InputStreamRequestEntity re = new InputStreamRequestEntity(getInputStream(intputMessage, params.getCharset()));
						((PutMethod)httpMethod).setRequestEntity(re);
						printDebug("PutMethod setRequestEntity from "+intputMessage);
					}
				}
				code = client.executeMethod(httpMethod);
				printDebug("http returns code="+code+" status="+httpMethod.getStatusText());
				String cc = ""+code;
				// Example: 201 gives "201", which starts with "2" and is accepted. 304 or 404
				// throws, and the body is not read.
				if(!cc.startsWith("2")) throw new RuntimeException("http return code: "+cc+" : "+httpMethod.getStatusText());
				Header[] headers = httpMethod.getResponseHeaders();
				if(headers != null)
				{
					responseHeaders = new String[headers.length];
					for(int i=0;i<headers.length;i++) 
						responseHeaders[i] = headers[i].getName()+"="+headers[i].getValue();
				}
				// The caller's file is overwritten if one was given. Otherwise a new http_*.tmp
				// file is created, which the caller must delete.
				if(outputFile != null) result = outputFile;
				else result = File.createTempFile("http_", ".tmp");
				FileOutputStream fos = new FileOutputStream(result);
		        byte[] buff = new byte[4096];
		        int len;int total=0;
		        InputStream is = httpMethod.getResponseBodyAsStream();
		        while((len=is.read(buff,0,buff.length))>0)
		        {
		        	total+=len;
		        	fos.write(buff,0,len);
		        }	
		        fos.flush();
		        fos.close();
		        is.close();		        
		        printDebug("body stored in "+result+" ("+total+" bytes)");
			}
			finally {
				// Always releases the connection. Any error raised while releasing is swallowed so
				// it cannot hide the original exception.
				try{ httpMethod.releaseConnection(); }catch(Exception e){}
			}
		}
		else //zenvizo Http client 
		{
			Http http = buildClient();
			File tmp=null;
			// "+" is the output marker set by the ramResponse option, under which no temporary
			// file is created. An explicit outputFile takes precedence over it.
			if(outputFile != null) http.setOutputFile(outputFile.getAbsolutePath());
			else if(!"+".equals(http.getOutputFile()))
			{
				tmp = File.createTempFile("http_", ".tmp");
				http.setOutputFile(tmp.getAbsolutePath());			
			}
			http.setInputMimeType(mimeType);
			http.setFileAttributeName(fieldName);
			http.setRemoteFileName(fileName);
			if(intputMessage != null) http.setInputStream(getInputStream(intputMessage, params.getCharset()));
			// GET and PUT are chosen by name. Every other value, including empty, delete or head,
			// is sent as a POST.
			if("get".equalsIgnoreCase(params.getMethod()))
			{
				http.get();
			}
			else if("put".equalsIgnoreCase(params.getMethod()))
			{
				http.put();			
			}
			else http.post();
			// Copies the in-house client's header array, so later changes to its array do not
			// reach responseHeaders.
			if(http.getHeaders() != null)
			{
				responseHeaders = new String[http.getHeaders().length];
				System.arraycopy(http.getHeaders(), 0, responseHeaders, 0, http.getHeaders().length);
			}
			code = http.getCode();
			response = http.getResponse();
			if("+".equals(http.getOutputFile())) printDebug("http returns code="+http.getCode()+" response=["+http.getResponse()+"]");						
			else printDebug("http return code="+http.getCode());
			String cc = ""+http.getCode();
			if(!cc.startsWith("2")) throw new RuntimeException("http return code: "+http.getCode()+" : "+http.getResponse());
			result = new File(http.getOutputFile());
			
			// When an output message name is given, the result is also stored in a message using
			// the remote file name the client reports.
			if(outputMessageName!=null) storeInMessage(result, outputMessageName, http.getRemoteFileName());
			// Resets the in-house client's parameters only after a successful call. The failure
			// path throws before this line is reached.
			http.resetParameters();
		}
		// Runs only on success, so parameters queued for a request that failed are sent again on
		// the next call.
		requestParameter.clear();
		
		return result;
		}
		catch(Exception e)
		{
			// Logs the failure and rethrows it unchanged. The finally block still restores the
			// URL.
			printDebug("error in sendReceive",e);
			throw e;
		}
		finally {
			params.setUrl(old);
		}
	}
	
	// Sends one request and returns the body as a String, also storing it in response. mimeType is
	// not used. The charset argument converts the input only on the in-house branch, while the
	// Apache branch uses the params charset.
	@MethodParameterNames("url mimeType charset message")
	@MethodReturnName("content")
	public String simpleSendReceive(String url, String mimeType, String charset, Object intputMessage)
	throws Exception
	{
		init();
		printDebug("simpleSendReceive parameters: url="+url+" mimeType="+mimeType+" charset="+charset
				+" intputMessage="+intputMessage);
		String old = params.getUrl();
		try
		{
		if(!StringUtility.isEmpty(url)) params.setUrl(url);
		if("ntlm".equalsIgnoreCase(params.getCredentialType())) params.setApacheClient(true);
		if(params.isApacheClient())
		{
			Object[] cli = buildApacheClient();
			HttpClient client = (HttpClient)cli[0];
			HttpMethod httpMethod = (HttpMethod)cli[1];
			printDebug("HttpClient: "+client.toString());
			printDebug("HttpMethod: "+httpMethod.toString());

			try {
				// Attaches a body the same way as sendReceive, only for POST or PUT.
				if("post".equalsIgnoreCase(params.getMethod()))
				{
					if(intputMessage != null) 
					{
						InputStreamRequestEntity re = new InputStreamRequestEntity(getInputStream(intputMessage, params.getCharset()));
						((PostMethod)httpMethod).setRequestEntity(re);
						printDebug("PostMethod setRequestEntity from "+intputMessage);
					}
				}
				else if("put".equalsIgnoreCase(params.getMethod()))
				{
					if(intputMessage != null) 
					{
						InputStreamRequestEntity re = new InputStreamRequestEntity(getInputStream(intputMessage, params.getCharset()));
						((PutMethod)httpMethod).setRequestEntity(re);
						printDebug("PutMethod setRequestEntity from "+intputMessage);
					}
				}
				code = client.executeMethod(httpMethod);
				printDebug("http returns code="+code+" status="+httpMethod.getStatusText());
				String cc = ""+code;
				// Any status whose text does not start with 2 throws before the body is read.
				if(!cc.startsWith("2")) throw new RuntimeException("http return code: "+cc+" : "+httpMethod.getStatusText());

				Header[] headers = httpMethod.getResponseHeaders();
				if(headers != null)
				{
					responseHeaders = new String[headers.length];
					for(int i=0;i<headers.length;i++) 
						responseHeaders[i] = headers[i].getName()+"="+headers[i].getValue();
				}

				// Buffers the whole body in memory in 4096-byte reads.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] buff = new byte[4096];
		        int len;int total=0;
		        InputStream is = httpMethod.getResponseBodyAsStream();
		        while((len=is.read(buff,0,buff.length))>0)
		        {
		        	total+=len;
		        	baos.write(buff,0,len);
		        }	
		        baos.flush();
		        baos.close();
		        is.close();		        
		        printDebug("body read ("+total+" bytes)");
		        requestParameter.clear();
		        // ByteArrayOutputStream.toString decodes with the platform default charset, not
		        // with the configured charset.
		        response = baos.toString();
		        return response;
			}
			finally {
				try{ httpMethod.releaseConnection(); }catch(Exception e){}
			}
		}
		else //zenvizo Http client 
		{
			Http http = buildClient();
			// Forces in-memory output, whatever the options say, so that the body can be returned
			// through getResponse.
			http.setRawData(true);
			http.setOutputFile("+");
			if(intputMessage != null)
			{
				// Converts the input with the charset argument instead of the params charset.
				http.setInputStream(getInputStream(intputMessage, charset));
			}
			if("get".equalsIgnoreCase(params.getMethod()))
			{
				http.get();
			}
			else if("put".equalsIgnoreCase(params.getMethod()))
			{
				http.put();			
			}
			else http.post();
			if(http.getHeaders() != null)
			{
				responseHeaders = new String[http.getHeaders().length];
				System.arraycopy(http.getHeaders(), 0, responseHeaders, 0, http.getHeaders().length);
			}			
			printDebug("http return code="+http.getCode());

			code = http.getCode();
			String cc = ""+http.getCode();
			// Failure message includes the response body as well as the code.
			if(!cc.startsWith("2")) throw new RuntimeException("http return code="+http.getCode()+" response="+http.getResponse());
			printDebug("http response: ["+http.getResponse()+"]");
			http.resetParameters();
			requestParameter.clear();
			response = http.getResponse();
			return http.getResponse();
		}		
		}
		catch(Exception e)
		{
			printDebug("error in simpleSendReceive",e);
			throw e;
		}
		finally {
			params.setUrl(old);
		}
	}

	// Builds and returns a pair: index 0 holds the configured HttpClient and index 1 the
	// HttpMethod for params' method and URL. The method carries the query parameters (GET only),
	// the request headers and the authentication behaviour. The caller executes the method and
	// releases its connection.
	private Object[] buildApacheClient()
	{
		Object[] ret = new Object[2];
		HttpClient client = new HttpClient();
		printDebug("buildApacheClient: url="+params.getUrl());
		// A positive timeout sets the wait for a pooled connection, the socket read timeout and
		// the connect timeout. A value of 0 or less leaves the library defaults.
		if(params.getTimeout() > 0) client.getParams().setConnectionManagerTimeout(params.getTimeout());
		if(params.getTimeout() > 0) client.getParams().setSoTimeout(params.getTimeout());
		if(params.getTimeout() > 0) client.getHttpConnectionManager().getParams().setConnectionTimeout(params.getTimeout());
		if(!StringUtility.isEmpty(params.getProxyHost()))
		{
			client.getHostConfiguration().setProxy(params.getProxyHost(), params.getProxyPort());
			if(!StringUtility.isEmpty(params.getProxyUser()))
			{
				// The proxy password goes through the same optional decryption as the other
				// secrets before it is used.
				String ppass = params.getProxyPassword().trim();
				try {
					String pass = Cipher.decrypt("WL", ppass);
					if(pass.startsWith("WL")) ppass = pass.substring(2); 
				} catch (Exception e) {	}
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
						params.getProxyUser(),
						ppass);
				AuthScope scope = null;
				// The proxy realm has the format host:port, host:port:realm or
				// host:port:realm:scheme. An empty realm uses AuthScope.ANY, and a value with one
				// part or more than four parts leaves scope null.
				if(!StringUtility.isEmpty(params.getProxyRealm()))
				{
					String[] parts = StringUtility.toArray(params.getProxyRealm(),":",true);
					if(parts.length == 2) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]));
					else if(parts.length == 3) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]),parts[2]);
					else if(parts.length == 4) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]),parts[2],parts[3]);
				}
				else scope = AuthScope.ANY;
				client.getState().setProxyCredentials(scope, credentials);
			}
		}
		// TLS setup runs only when the URL starts with the lowercase prefix "https:".
		if(params.getUrl().startsWith("https:"))
		{
			try 
			{
				KeyManager[] keyManager = null;
				Object[] trustManagers = null;
				if(!StringUtility.isEmpty(params.getTruststoreFile()))
				{
					File f = new File(StringUtility.parseSystemProperty(params.getTruststoreFile()));
					KeyStore ts;
					// The store type follows the file extension: ".jks", in any case, loads as
					// JKS, and every other name loads as PKCS12 through the SunJSSE provider.
					if(f.getName().toLowerCase().endsWith(".jks"))
						ts = KeyStore.getInstance("JKS");
					else
						ts = KeyStore.getInstance("PKCS12", "SunJSSE");
					String keypass =  params.getTruststorePass();
					if(!StringUtility.isEmpty(keypass)) { //cipher
						try {
							String pass = Cipher.decrypt("WL", keypass);
							if(pass.startsWith("WL")) keypass = pass.substring(2); 
						} catch (Exception e) {	}		
					}
					// The password must be non-null here. Opening or loading the file can throw,
					// and the outer catch wraps that as an http-ssl-factory error.
					ts.load(new FileInputStream(f), keypass.toCharArray());
					TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
					tmf.init(ts);
					trustManagers = tmf.getTrustManagers();
					
					// In debug mode each trust manager is wrapped in a DebugTrustManager, and the
					// certificates in the truststore are logged.
					if(debug)
					{
						DebugTrustManager[] dtm = new DebugTrustManager[trustManagers.length];
						for(int i=0; i<dtm.length; i++)
						{
							dtm[i] = new DebugTrustManager((TrustManager)trustManagers[i]);
						}
						trustManagers = dtm;						
						printDebug("createConnection: trustManager built from truststore="+params.getTruststoreFile()+" trustpass="+StringUtility.hidePassword(keypass));
						printDebug(CertificateUtility.listCertificates(ts, false));
					}
				}
				else if(params.isIgnoreBadCertificate())
				{
					trustManagers = new TrustManager[1];
					trustManagers[0] = new ZenvizoTrustManager(true,debug); //accept server's certificate even if the CA is unknown
				}

				// Unlike the truststore, a missing or zero-length keystore fails at once. The
				// store password is also used as the password of the private key.
				if(!StringUtility.isEmpty(params.getKeystoreFile()))
				{
					File f = new File(StringUtility.parseSystemProperty(params.getKeystoreFile()));
					KeyStore ks;
					if(f.getName().toLowerCase().endsWith(".jks")) ks = KeyStore.getInstance("JKS");
					else ks = KeyStore.getInstance("PKCS12", "SunJSSE");
					if(!f.exists()) throw new Exception("keystore file '"+f.getAbsolutePath()+"' not found");
					if(f.length()==0) throw new Exception("keystore file '"+f.getAbsolutePath()+"' is an empty file");
					String keypass =  params.getKeystorePass();
					if(!StringUtility.isEmpty(keypass)) { //cipher
						try {
							String pass = Cipher.decrypt("WL", keypass);
							if(pass.startsWith("WL")) keypass = pass.substring(2); 
						} catch (Exception e) {	}		
					}
					ks.load(new FileInputStream(f), keypass.toCharArray());
					KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
					kmf.init(ks, keypass.toCharArray());
					keyManager =  kmf.getKeyManagers();
					if(debug){
						printDebug("createConnection: keyManager built from keystore="+params.getKeystoreFile()+" keypass="+StringUtility.hidePassword(keypass));
						printDebug(CertificateUtility.listCertificates(ks, true));
					}
				}
				
				// The trust and key managers are left null when nothing is configured. The null is
				// passed on to the socket factory unchanged.
				HttpsSocketFactory socketfactory = new HttpsSocketFactory();
				socketfactory.setSslType("TLS");
				socketfactory.setKeyManager(keyManager); // Client certificate authentication
				socketfactory.setTrustManager((TrustManager[])trustManagers);
				try {
					// Reads the host from the url field rather than from params. A null or
					// malformed value is ignored, and the host is then left unset.
					URLParser p = new URLParser(url.toString());
					socketfactory.setHost(p.getHost());
				}
				catch(Exception e){ }   

				// Protocol.registerProtocol stores the scheme in the library's static registry. It
				// therefore replaces the https handler for every commons HttpClient in the JVM,
				// not only for this client.
				Protocol.registerProtocol("https", new Protocol("https", socketfactory, 443));
			} catch (Exception e) {
				throw new RuntimeException("http-ssl-factory error",e);
			} 
		}

		// Credential choice: "ntlm" uses NTCredentials with the NTLM host and domain. "basic", or
		// a non-empty user together with a non-empty password, uses username and password
		// credentials. Otherwise no credentials are set.
		Object credentials = null;
		if("ntlm".equalsIgnoreCase(params.getCredentialType()))
		{
			String passwd = params.getPassword();
			if(!StringUtility.isEmpty(passwd)) { //cipher
				try {
					String pass = Cipher.decrypt("WL", passwd);
					if(pass.startsWith("WL")) passwd = pass.substring(2); 
				} catch (Exception e) {	}		
			}
			printDebug("NTLM: user="+params.getUser()+
					" - password="+StringUtility.hidePassword(passwd)+
					" - NtlmHost="+params.getNtlmHost()+" - NtlmDomain="+params.getNtlmDomain());
			credentials = new NTCredentials(
				params.getUser(),
				passwd,
				params.getNtlmHost(),
				params.getNtlmDomain());
		}
		else if("basic".equalsIgnoreCase(params.getCredentialType()) 
			|| (!StringUtility.isEmpty(params.getUser()) && !StringUtility.isEmpty(params.getPassword())))
		{
			String passwd = params.getPassword();
			if(!StringUtility.isEmpty(passwd)) { //cipher
				try {
					String pass = Cipher.decrypt("WL", passwd);
					if(pass.startsWith("WL")) passwd = pass.substring(2); 
				} catch (Exception e) {	}		
			}
			printDebug("BASIC: user="+params.getUser()+ " - password="+StringUtility.hidePassword(passwd));
			credentials = new UsernamePasswordCredentials(
				params.getUser(), passwd);
		}
		if(credentials != null) 
		{
			printDebug("SCOPE : "+params.getAuthScope());
			// An explicit scope is split on colons like the proxy realm. For example,
			// "intra.local:8080:CORP" is scoped to that host, port and realm.
			if(!StringUtility.isEmpty(params.getAuthScope()) && !"any".equalsIgnoreCase(params.getAuthScope()))
			{
				AuthScope scope = null;
				String[] parts = StringUtility.toArray(params.getAuthScope(),":",true);
				if(parts.length == 2) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]));
				else if(parts.length == 3) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]),parts[2]);
				else if(parts.length == 4) scope = new AuthScope(parts[0],Integer.parseInt(parts[1]),parts[2],parts[3]);
				client.getState().setCredentials(scope, (Credentials) credentials);
			}
			else 
			{
				client.getState().setCredentials(AuthScope.ANY, (Credentials) credentials);
				printDebug("SCOPE : using ANY");
			}
		}

		ret[0] = client;
		Object requestMethod;
		// Only GET copies the queued parameters into the query string. POST, PUT and the other
		// methods ignore them on this client, and an unknown method name throws.
		if("post".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new PostMethod(params.getUrl());
		else if("get".equalsIgnoreCase(params.getMethod())) 
		{
			requestMethod = new GetMethod(params.getUrl());
			if(requestParameter != null && requestParameter.size() > 0)
			{
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				Iterator<String> it = requestParameter.keySet().iterator();
				while(it.hasNext())
				{
					String name = it.next();
					Object data = requestParameter.get(name);
					printDebug("requestParameter ["+name+"] = ["+getTrace(data)+"]");
					if(data instanceof String)
					{
						NameValuePair np = new NameValuePair(name,(String)data);
						list.add(np);
					}
					else if(data instanceof byte[])
					{
						// Byte-array parameters are sent as Base64 text. For example, the bytes 1,
						// 2 and 3 are sent as "AQID".
						NameValuePair np = new NameValuePair(name,new String(Base64Coder.encode((byte[])data)));						
						list.add(np);
					}
					
				}
				((HttpMethod)requestMethod).setQueryString
					(list.toArray(new NameValuePair[list.size()]));
			}
		}
		else if("put".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new PutMethod(params.getUrl());
		else if("delete".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new DeleteMethod(params.getUrl());
		else if("options".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new OptionsMethod(params.getUrl());
		else if("head".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new HeadMethod(params.getUrl());
		else if("trace".equalsIgnoreCase(params.getMethod())) 
			requestMethod = new TraceMethod(params.getUrl());
		
		else throw new RuntimeException(params.getMethod()+" : method not supported");
		
		// Each header is set with setRequestHeader, which replaces any header of the same name
		// already on the method.
		Iterator<String> it = requestHeader.keySet().iterator();
		while(it.hasNext())
		{
			String name = it.next();
			String value = requestHeader.get(name);
			((HttpMethod)requestMethod).setRequestHeader(name,value);
		}

		// With auth-preemptive=true, credentials are sent on the first request. The retry handler
		// retries up to 3 times but never resends a request that was already sent. Otherwise the
		// method answers authentication challenges as they arrive.
		if(credentials != null) 
		{
			if("true".equals(getOption("auth-preemptive")))
			{
				client.getParams().setAuthenticationPreemptive(true); 
				((HttpMethod)requestMethod).getParams().setParameter("http.method.retry-handler", 
				          new DefaultHttpMethodRetryHandler(3, false));
			}
			else ((HttpMethod)requestMethod).setDoAuthentication(true);
		}
		ret[1] = requestMethod;
		return ret;
	}
	
	// Configures a new in-house Http client from params and the queued headers and parameters. The
	// client's debug output goes to this port's printDebug and its progress callbacks are ignored.
	// Its toString follows the http-string option.
	private Http buildClient()
	{
		Http http = new Http() {
			protected void printDebug(String msg, Throwable t)
			{
				SyncHttpClient.this.printDebug(msg,t);
			}
			public void progress(long maxlength, long length) {}
			public String toString()
			{
				try {
					// "xml" renders the client as XML without the listed properties, "bean" lists
					// its bean properties, and anything else, or any exception, falls back to the
					// client's own verbose string.
					String format = SyncHttpClient.this.getOption("http-string");
					if("xml".equalsIgnoreCase(format))
					{
						JavaXML j2x = new JavaXML();
						j2x.setFormat("class-comments=false");
						j2x.setFormat("allow-java-encodings=false");
						j2x.setFormat("indent=2");
						j2x.setFormat("exclude=contextClassLoader");
						j2x.setFormat("exclude=state");
						j2x.setFormat("exclude=threadGroup");
						j2x.setFormat("exclude=uncaughtExceptionHandler");
						j2x.setFormat("exclude=alive");
						j2x.setFormat("exclude=id");
						j2x.setFormat("exclude=daemon");
						j2x.setFormat("exclude=confirm");
						j2x.setFormat("exclude=quiet");
						j2x.setFormat("exclude=verbose");
						j2x.setFormat("exclude=completed");
						j2x.setFormat("exclude=name");
						j2x.setFormat("exclude=priority");
						j2x.setFormat("exclude=running");
						j2x.setFormat("exclude=interrupted");
						j2x.setFormat("exclude=debugWriter");
						j2x.setFormat("exclude=bufferSize"); 
						j2x.setFormat("exclude=SSLSocketFactory");
						j2x.setFormat("exclude=parameters");
						j2x.setFormat("xml-header=false"); 
						return (String)j2x.convert(this);
					}
					else if("bean".equalsIgnoreCase(format)) 
					{
						return BeanProperties.GetObjectAsString(this, false);
					}
					else return super.toString(true);
				} catch (Exception e) {
					return super.toString(true);
				}
			}
		};
		http.setUrl(params.getUrl());
		http.setTimeout(params.getTimeout());
		http.setCharset(params.getCharset());
		http.setRawData(params.isRawData());
		// Interactive confirmation is turned off. The client's own output is silenced unless debug
		// is on.
		http.setConfirm(false);
		http.setQuiet(!debug);
		if(!StringUtility.isEmpty(params.getUser())) http.setUser(params.getUser());
		if(!StringUtility.isEmpty(params.getPassword())) { //cipher
			String pwd = params.getPassword();
			try {
				String pass = Cipher.decrypt("WL", pwd);
				if(pass.startsWith("WL")) pwd = pass.substring(2); 
			} catch (Exception e) {	}		
			http.setPassword(pwd);
		}
		if(!StringUtility.isEmpty(params.getBearer())) http.setBearer(params.getBearer());
		if(!StringUtility.isEmpty(params.getKeystoreFile()))
		{
			File f = new File(StringUtility.parseSystemProperty(params.getKeystoreFile()));
			// A relative path that does not exist is retried under ${zenvizo.base}/certificates,
			// so "client.p12" resolves to that folder. If the file is still missing, no keystore
			// is set and no error is raised.
			if(!f.exists() && !f.isAbsolute())
			 f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), params.getKeystoreFile());
			if(f.exists()) http.setKeystore(f.getAbsolutePath());
		}
		if(!StringUtility.isEmpty(params.getKeystorePass())){
			String keypass = params.getKeystorePass().trim();
			try {
				String pass = Cipher.decrypt("WL", keypass);
				if(pass.startsWith("WL")) keypass = pass.substring(2); 
			} catch (Exception e) {	}		
			http.setKeypass(keypass);
		}
		if(!StringUtility.isEmpty(params.getTruststoreFile()))
		{
			File f = new File(StringUtility.parseSystemProperty(params.getTruststoreFile()));
			// Uses the same fallback folder for the truststore, and is equally silent when the
			// file is not found.
			if(!f.exists() && !f.isAbsolute())
			 f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), params.getTruststoreFile());
			if(f.exists()) http.setTruststore(f.getAbsolutePath());
		}
		if(!StringUtility.isEmpty(params.getTruststorePass())){
			String keypass = params.getTruststorePass().trim();
			try {
				String pass = Cipher.decrypt("WL", keypass);
				if(pass.startsWith("WL")) keypass = pass.substring(2); 
			} catch (Exception e) {	}		
			http.setTrustpass(keypass);
		}
		
		// The proxy settings are passed on even when empty. Only the password is decrypted, and
		// only if it is non-empty.
		http.setProxyType(params.getProxyType());
		http.setProxyHost(params.getProxyHost());
		http.setProxyPort(params.getProxyPort());
		http.setProxyUser(params.getProxyUser());
		if(!StringUtility.isEmpty(params.getProxyPassword())) { //cipher
			String ppass = params.getProxyPassword().trim();
			try {
				String pass = Cipher.decrypt("WL", ppass);
				if(pass.startsWith("WL")) ppass = pass.substring(2); 
			} catch (Exception e) {	}		
			http.setProxyPassword(ppass);
		}
		http.setRequestHeader(requestHeader);
		// Every queued parameter is added whatever the method. Byte arrays are Base64-encoded
		// first, as on the Apache path.
		Iterator<String> it = requestParameter.keySet().iterator();
		while(it.hasNext())
		{
			String name = it.next();
			Object data = requestParameter.get(name);
			printDebug("requestParameter ["+name+"] = ["+getTrace(data)+"]");
			if(data instanceof String)
			{
				http.addParameter(name,(String)data);
			}
			else if(data instanceof byte[])
			{
				http.addParameter(name,new String(Base64Coder.encode((byte[])data)));						
			}
			
		}
		http.setIgnoreBadCertificate(params.isIgnoreBadCertificate());
		// With ramResponse=true the body is kept in memory and read through getResponse instead of
		// being written to a file.
		if("true".equals(getOption("ramResponse")))	http.setOutputFile("+");
		
		printDebug("HTTP-Client: "+http.toString());
		return http;
	}
	
	// Shortens values for debug logs. A 100-character String becomes its first 40 characters
	// followed by "...(100 bytes)", where the number counts characters rather than bytes. A byte
	// array prints in the default Object form, not as its contents.
	private String getTrace(Object o)
	{
		if(o instanceof String)
		{
			String s = (String)o;
			if(s.length() > 40) s= s.substring(0, 40) + "...("+s.length()+" bytes)";			
			return s;
		}
		return o.toString();
	}
	
	// Sends a request with the current method, no body and no output message. The result file is
	// discarded.
	@MethodParameterNames("url")
	public void hit(String url)
	throws Exception
	{
		init();
	    sendReceive(url, null, null, null, null, null);
	}
	// Takes the same path as hit, and its result is also discarded.
	@MethodParameterNames("url")
	public void hitContent(String url)
	throws Exception
	{
		init();
	    sendReceive(url, null, null, null, null, null);
	}
	
	// Forces GET for this call only and restores the previous method in finally, even when the
	// request throws.
	@MethodParameterNames("url outputMessageName") 
	@MethodReturnName("fileName")
	public File get(String url, String outputMessageName)
	throws Exception
	{
		init();
		printDebug("get: url="+url+" outputMessageName="+outputMessageName);
		String old = params.getMethod();
		try
		{
			params.setMethod("get");
			return sendReceive(url, null, null, null, null, outputMessageName);
		}
		finally {
			params.setMethod(old);
		}
	}

	// Forces POST for this call only. The body is sent as field "data" with file name "data.dat"
	// and type application/octet-stream.
	@MethodParameterNames("url intputMessage") 
	@MethodReturnName("fileName")
	public File post(String url, Object intputMessage)
	throws Exception
	{
		init();
		printDebug("post: url="+url+" intputMessage="+intputMessage);
		String old = params.getMethod();
		try
		{
			params.setMethod("post");
			return sendReceive(url,"data","data.dat","application/octet-stream",intputMessage,null);
		}
		finally {
			params.setMethod(old);
		}
	}

	// Passing a null output file means a temporary file is created, or in-memory output is used
	// under ramResponse.
	@MethodParameterNames("url fieldName fileName mimeType intputMessage outputMessageName") 
	@MethodReturnName("fileName")
	public File sendReceive(String url, String fieldName, String fileName, String mimeType, 
			Object intputMessage, String outputMessageName)
	throws Exception
	{
		return sendReceive(url, fieldName, fileName, mimeType, intputMessage, outputMessageName,null);
	}
			
	// Returns null until a call that sets response has run. The Apache branch of sendReceive does
	// not set it.
	@MethodReturnName("response")
	public String getResponseContent()
	{
		return response;
	}
	
	@MethodReturnName("code")
	public int getResponseCode()
	{
		return code;
	}
	
	// Writes into params rather than into the fields, so it takes effect even after
	// initialisation.
	@MethodParameterNames("user password")
	public void setAuthentication(String user, String password)
	{
		init();
		params.setUser(noNull(user));
		params.setPassword(noNull(password));
	}
	
	// Scans the semicolon-separated options for the first key that matches exactly,
	// case-sensitively. Keys and values are trimmed. For example, "ramResponse=true;
	// auth-preemptive = true" gives "true" for "auth-preemptive", and an absent key gives null.
	private String getOption(String key)
	{
		init();
		if(StringUtility.isEmpty(params.getOptions())) return null;
		String[] tab = StringUtility.toArray(params.getOptions(),";",true);
		if(tab == null) return null;
		for(int i=0;i<tab.length;i++)
		{
			int eq = tab[i].indexOf('=');
			if(eq > 0)
			{
				String k = tab[i].substring(0,eq).trim();
				if(k.equals(key)) return tab[i].substring(eq+1).trim();
			}
		}	
		return null;
	}

	// The plain getters and setters from here on read or write only the fields. They change
	// requests only if they run before params is built.
	@MethodInvisible("true")
	public String getUser()
	{
		return user;
	}

	@MethodInvisible("true")
	public void setUser(String user)
	{
		this.user = user;
	}

	@MethodInvisible("true")
	public String getPassword()
	{
		return password;
	}

	@MethodInvisible("true")
	public void setPassword(String password)
	{
		this.password = password;
	}

	@MethodInvisible("true")
	public String getBearer()
	{
		return bearer;
	}

	@MethodParameterNames("bearer")
	public void setBearer(String bearer)
	{
		this.bearer = bearer;
	}

	@MethodInvisible("true")
	public String getHeaders()
	{
		return headers;
	}

	@MethodInvisible("true")
	public void setHeaders(String headers)
	{
		this.headers = headers;
	}
	
	// Exposes the inherited debug flag, which also controls DebugTrustManager wrapping and the
	// client's quiet mode.
	@Override
	@MethodInvisible("true")
	public boolean isDebug()
	{
		return debug;
	}

	@Override
	@MethodInvisible("true")
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	@Override
	@MethodInvisible("true")
	public PrintWriter getDebugWriter()
	{
		return debugWriter;
	}

	@Override
	@MethodInvisible("true")
	public void setDebugWriter(PrintWriter debugWriter)
	{
		this.debugWriter = debugWriter;
	}

	@MethodInvisible("true") 
	public String getMethod()
	{
		return method;
	}

	@MethodInvisible("true")
	public void setMethod(String method)
	{
		this.method = method;
	}

		
	// Parses the host from the params URL and returns null if that URL is malformed. Unlike init,
	// this builds params without running the base initialisation.
	@MethodInvisibleInUI("true")
	public String getHost()
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			return p.getHost();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	// Rewrites the host inside the params URL and keeps the change for later calls. A malformed
	// URL is left unchanged without an error.
	@MethodInvisibleInUI("true")
	public void setHost(String host)
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			p.setHost(host);
			params.setUrl(p.toString());
		}
		catch (MalformedURLException e) {}
	}

	// Returns 0 when the params URL cannot be parsed.
	@MethodInvisibleInUI("true")
	public int getPort()
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			return p.getPort();
		}
		catch (MalformedURLException e)
		{
			return 0;
		}
	}

	// Rewrites the port in the params URL. A parse failure is ignored.
	@MethodInvisibleInUI("true")
	public void setPort(int port)
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			p.setPort(port);
			params.setUrl(p.toString());
		}
		catch (MalformedURLException e) {}
	}

	// Reads the field, not params, so it can differ from the value in use once params is built.
	public boolean isIgnoreBadCertificate()
	{
		return ignoreBadCertificate;
	}

	public void setIgnoreBadCertificate(boolean b)
	{
		ignoreBadCertificate = b;
	}

	// Returns null when the params URL cannot be parsed.
	@MethodInvisibleInUI("true")
	public String getProtocol()
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			return p.getProtocol();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	// Replaces the protocol in the params URL. A parse failure is ignored.
	@MethodInvisibleInUI("true")
	public void setProtocol(String protocol)
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			p.setProtocol(protocol);
			params.setUrl(p.toString());
		}
		catch (MalformedURLException e) {}
	}

	// Returns the parser's file component of the params URL, or null on a parse failure.
	@MethodInvisibleInUI("true")
	public String getDirectory()
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			return p.getFile();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	// Replaces the parser's file component in the params URL. A parse failure is ignored.
	@MethodInvisibleInUI("true")
	public void setDirectory(String directory)
	{
		if(params == null) readParams();
		try
		{
			URLParser p = new URLParser(params.getUrl());
			p.setFile(directory);
			params.setUrl(p.toString());
		}
		catch (MalformedURLException e) {}
	}

	@MethodInvisible("true")
	public String getUrlResource()
	{
		return urlResource;
	}

	@MethodInvisible("true")
	public void setUrlResource(String urlResource)
	{
		this.urlResource = urlResource;
	}

	@MethodInvisible("true")
	public String getUrl()
	{
		return url;
	}

	@MethodInvisible("true")
	public void setUrl(String url)
	{
		this.url = url;
	}

	@MethodInvisible("true")
	public int getTimeout()
	{
		return timeout;
	}

	@MethodInvisible("true")
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	@MethodInvisible("true") 
	public String getProxyHost()
	{
		return proxyHost;
	}

	@MethodInvisible("true")
	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	@MethodInvisible("true") 
	public int getProxyPort()
	{
		return proxyPort;
	}

	@MethodInvisible("true")
	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	@MethodInvisible("true") 
	public String getProxyType()
	{
		return proxyType;
	}

	@MethodInvisible("true")
	public void setProxyType(String proxyType)
	{
		this.proxyType = proxyType;
	}

	@MethodInvisible("true") 
	public String getProxyUser()
	{
		return proxyUser;
	}

	@MethodInvisible("true")
	public void setProxyUser(String proxyUser)
	{
		this.proxyUser = proxyUser;
	}

	@MethodInvisible("true") 
	public String getProxyPassword()
	{
		return proxyPassword;
	}

	@MethodInvisible("true")
	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	@MethodInvisible("true") 
	public String getCharset()
	{
		return charset;
	}

	@MethodInvisible("true")
	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	@MethodInvisible("true") 
	public String getKeystoreFile()
	{
		return keystoreFile;
	}

	@MethodInvisible("true")
	public void setKeystoreFile(String keystoreFile)
	{
		this.keystoreFile = keystoreFile;
	}

	@MethodInvisible("true") 
	public String getKeystorePass()
	{
		return keystorePass;
	}

	@MethodInvisible("true")
	public void setKeystorePass(String keystorePass)
	{
		this.keystorePass = keystorePass;
	}

	@MethodInvisible("true") 
	public String getTruststoreFile()
	{
		return truststoreFile;
	}

	@MethodInvisible("true")
	public void setTruststoreFile(String truststoreFile)
	{
		this.truststoreFile = truststoreFile;
	}

	@MethodInvisible("true") 
	public String getTruststorePass()
	{
		return truststorePass;
	}

	@MethodInvisible("true")
	public void setTruststorePass(String truststorePass)
	{
		this.truststorePass = truststorePass;
	}

	@MethodInvisible("true") 
	public String getOptions()
	{
		return options;
	}

	@MethodInvisible("true")
	public void setOptions(String options)
	{
		this.options = options;
	}

	@MethodInvisible("true") 
	public boolean isRawData()
	{
		return rawData;
	}

	@MethodInvisible("true")
	public void setRawData(boolean rawData)
	{
		this.rawData = rawData;
	}

	@MethodInvisible("true") 
	public boolean isApacheClient()
	{
		return apacheClient;
	}

	@MethodInvisible("true")
	public void setApacheClient(boolean apacheClient)
	{
		this.apacheClient = apacheClient;
	}

	@MethodInvisible("true") 
	public String getCredentialType()
	{
		return credentialType;
	}

	@MethodInvisible("true")
	public void setCredentialType(String credentialType)
	{
		this.credentialType = credentialType;
	}

	@MethodInvisible("true") 
	public String getNtlmDomain()
	{
		return ntlmDomain;
	}

	@MethodInvisible("true")
	public void setNtlmDomain(String ntlmDomain)
	{
		this.ntlmDomain = ntlmDomain;
	}

	@MethodInvisible("true") 
	public String getNtlmHost()
	{
		return ntlmHost;
	}

	@MethodInvisible("true")
	public void setNtlmHost(String ntlmHost)
	{
		this.ntlmHost = ntlmHost;
	}

	@MethodInvisible("true") 
	public String getAuthScope()
	{
		return authScope;
	}

	@MethodInvisible("true")
	public void setAuthScope(String authScope)
	{
		this.authScope = authScope;
	}

	@Override
	protected String getPortSignature()
	{
		return "HTTP";
	}

	// Builds params first so the properties file can then override its values. Any failure, such
	// as an unreadable file, is ignored.
	@Override
	protected void setProperties(String filename) {
		try
		{
			if(params == null) readParams();
			BeanProperties.setProperties(filename,params);
		}catch (Exception e) {}
	}
	
	// Command-line entry point. -prop, -header and -param build params immediately, so fields set
	// by options that come after any of them (-url, -m, -u, -p, -d, -auth, -apache) no longer
	// reach the request. Flags missing their value are ignored.
	public static void main(String[] args) 
	throws Exception
	{
		String input = null;
		String output = null;
		SyncHttpClient client = new SyncHttpClient();
		client.setInProcess(false);
		for(int i=0;i<args.length;i++)
		{
			if("-prop".equals(args[i]) && i<args.length-1) 
			{
				client.setProperties(StringUtility.parseSystemProperty(args[++i]));
			}
			else if("-url".equals(args[i]) && i<args.length-1) 
			{
				client.setUrl(args[++i]);
			}
			else if("-m".equals(args[i]) && i<args.length-1) 
			{
				client.setMethod(args[++i]);
			}
			else if("-u".equals(args[i]) && i<args.length-1) 
			{
				client.setUser(args[++i]);
			}
			else if("-p".equals(args[i]) && i<args.length-1) 
			{
				client.setPassword(args[++i]);
			}
			else if("-d".equals(args[i]) && i<args.length-1) 
			{
				client.setNtlmDomain(args[++i]);
			}
			else if("-header".equals(args[i]) && i<args.length-1) 
			{
				String s = args[++i];
				int eq = s.indexOf('=');
				// Arguments without '=', or with '=' as their first character, are dropped.
				if(eq>0) client.addHeader(s.substring(0,eq),s.substring(eq+1));
			}
			else if("-param".equals(args[i]) && i<args.length-1) 
			{
				String s = args[++i];
				int eq = s.indexOf('=');
				if(eq>0) client.addParameter(s.substring(0,eq),s.substring(eq+1));
			}
			else if("-auth".equals(args[i]) && i<args.length-1) 
			{
				client.setCredentialType(args[++i]);
			}
			else if("-apache".equals(args[i]))
			{
				client.setApacheClient(true);
			}
			else if("-debug".equals(args[i]))
			{
				client.setDebug(true);
			}
			else if("-in".equals(args[i]) && i<args.length-1) 
			{
				input = args[++i];
			}
			else if("-o".equals(args[i]) && i<args.length-1) 
			{
				output = args[++i];
			}
		}
		// Posts only when the method is "post". Any other method, such as put, is sent as a GET,
		// because get() forces that method.
		if("post".equalsIgnoreCase(client.getMethod()))
		{
			File in = null;
			if(input != null) in = new File(input);
			// A null URL keeps the configured one. Without -in, the POST carries no body.
			File f = client.post(null,in); //url is overloaded by params.url
			System.out.println("POST body wrote in "+f);
		}
		else
		{
			// Prints the path of the file that holds the body.
			File f = client.get(null,null); //url is overloaded by params.url
			System.out.println("GET body wrote in "+ f);
		}
	}

}
