/*
 * Sends an HTTP or HTTPS request and saves the response body to a file. The URL is given, or built
 * from the protocol, host, port and directory fields when it is empty. For POST, the URL
 * parameters and one input message go out as multipart form data. hit, get and post all funnel
 * into the seven-argument sendReceive. getInputStream turns the input message into a stream, and
 * storeInMessage copies the saved file into a named process message found through JNDI.
 * simpleSendReceive writes raw bytes with a chosen content type and returns the reply as one
 * string. Fields such as method, user, password, debug and keep are shared configuration, so set
 * them before calling.
 */
package zenvizo.process.eics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import zenvizo.convert.Base64Encoder;
import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.ZenvizoSSLSocketFactory;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.MultiPartFormOutputStream;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * http port can:
 * <ul>
 * <li>retrieve (GET verb)</li>
 * <li>submit to url a file (POST verb)</li>
 * </ul>
 */
@ClassVersion(
	    date={"04/06/2015","02/09/2016","09/09/2016"},
	    reason={
	    	    "ignoreBadCertificate",
	    	    "bug fixed remoteFileName with no quote",
	    	    "main have -prop option in order to read parameters from a properties file"
	    	    }
	)
public class Http {
	
// attributes -------------------------------------------------
/** where is located the server */
String protocol;
String host;
int port;
String user;
String password;
String directory;

/** POST/GET */
String method = "POST";
/** trace debug messages */
boolean debug;
/** https only: accept all certificates */
boolean ignoreBadCertificate;
/** keep temp file after execution ? */
boolean keep;

/** log to print debug messages (default is stderr with autoflush) */
PrintWriter debugWriter = new PrintWriter(System.err, true);

// methods ----------------------------------------------------
@MethodParameterNames("debug")
public void setDebug(String s) {
    // Only the exact lowercase string "true" turns debugging on; "TRUE", null or anything else
    // turns it off.
    this.debug = "true".equals(s);
}

@MethodParameterNames("ignoreBadCertificate")
public void setIgnoreBadCertificate(String s) {
    this.ignoreBadCertificate = "true".equals(s);
}

@MethodParameterNames("method")
public void setMethod(String s) {
    // Any other verb, or null (equalsIgnoreCase(null) is false), is ignored and the previous
    // method is kept.
    if ( ! "POST".equalsIgnoreCase(s) && ! "GET".equalsIgnoreCase(s) )
	return;
    // Stored upper-case, so "get" becomes "GET".
    this.method = s.toUpperCase();
}

/**
 * set authentication (user/password)
 * @param String user
 * @param String password
 */
@MethodParameterNames("user password")
public void setAuthentication(String user, String password) {
    this.user = user;
    this.password = password;
}

/** 
 * send a request to a specified url, without input nor output message
 * @param String url
 */
@MethodParameterNames("url")
public void hit(String url) throws Exception {
    // No field, input or output message, but the response is still copied into a temp file.
    sendReceive( url, null, null, null, null, null );
}

@MethodParameterNames("url outputMessageName")
@MethodReturnName("fileName")
public File get(String url, String outputMessageName) throws Exception {
    // The verb is whatever setMethod chose; with the default POST this sends a multipart body
    // holding only the URL parameters.
    return sendReceive( url, null, null, null, null, outputMessageName);
}

@MethodParameterNames("url intputMessage")
public void post(String url, Object intputMessage) throws Exception {
    // Fixed part name "data", file name "data.dat" and a binary mime type; the temp file with the
    // response is not returned.
    sendReceive( url, "data", "data.dat", "application/octet-stream", intputMessage, null);
}

@MethodParameterNames("url fieldName fileName mimeType intputMessage outputMessageName")
@MethodReturnName("fileName")
public File sendReceive(String url, String fieldName, String fileName, String mimeType,
		      Object intputMessage, String outputMessageName) throws Exception {
    // A null outputFile makes sendReceive create a temp file.
    return sendReceive( url, fieldName, fileName, mimeType, intputMessage, outputMessageName, null );
}
/** 
 * submit an http protocol request to a specified url, passing a file
 * @param String fieldName - post field name to retrieve file
 * @param String fileName - post filename value
 * @param String mimeType - mime type of the passed file
 * @param Object inputMessage
 * @param String outputMessageName
 * @param String url
 * @param File outputFile - expected output file (may be null)
 */
public File sendReceive(String url, String fieldName, String fileName, String mimeType,
		      Object intputMessage, String outputMessageName, File outputFile) throws Exception {
    // These debug lines go to System.err, not debugWriter.
    if ( debug )
	System.err.println("port http: sendReceive url="+url+" fieldName="+fieldName+" fileName="+fileName+" mimeType="+mimeType+" outputMessageName="+outputMessageName);
    
    String requestUrl = url;
    if ( StringUtility.isEmpty( requestUrl ) ) {
    	StringBuilder sb = new StringBuilder( protocol );
    	sb.append("://").append( host );
    	if ( port > 0 ) {
    	    sb.append(":").append( port );
    	}
    	if ( ! StringUtility.isEmpty( directory ) ) {
    	    if ( ! directory.startsWith("/") )
    		sb.append("/");
    	    sb.append( directory );
    	}
    	requestUrl = sb.toString();
    }

    if ( "POST".equalsIgnoreCase(method) ) {
	// remove possible url parameters -> they will be "posted"
	int im = requestUrl.indexOf( '?' );
	if ( im != -1 ) {
	    requestUrl = requestUrl.substring(0, im);
	}
	if ( debug )
	    System.err.println("port http: requestUrl="+requestUrl);
    }
    URL target = new URL(requestUrl);

    // The same boundary must reach both the Content-Type header and the multipart stream, or the
    // server cannot split the parts.
    String boundary = MultiPartFormOutputStream.createBoundary();
    URLConnection urlConn = MultiPartFormOutputStream.createConnection(target, user, password);
    
    if ( urlConn instanceof HttpsURLConnection ) {
	ZenvizoSSLSocketFactory socketFactory = new ZenvizoSSLSocketFactory( debug );
	if ( ignoreBadCertificate ) {
	    socketFactory.setTrustAll( true );
	}
	try {
	    // Parses the original url argument, not requestUrl; if parsing fails, no host is set on
	    // the factory.
	    URLParser p = new URLParser( url );
	    socketFactory.setHost( p.getHost() );
	} catch(Exception ex) {
	    // url may not be parsable --> do nothing
	}
	( (HttpsURLConnection) urlConn ).setSSLSocketFactory( socketFactory );
	if ( ignoreBadCertificate ) {
	    HostnameVerifier allHostsValid = new HostnameVerifier() {
		    @Override
		    public boolean verify(String hostname, SSLSession session) {
			if ( debug )
			    debugWriter.println("port http: HostnameVerifier: hostname '"+hostname+"' will be always verified -_-");
			return true;
		    }
		};
		
	    ((HttpsURLConnection) urlConn ).setHostnameVerifier(allHostsValid);
	}
    }
    
    // A failing setRequestMethod is only printed, and the request goes on with whatever method the
    // connection already had.
    if ( urlConn instanceof HttpURLConnection ) {
	try {
	    if ( "POST".equalsIgnoreCase(method) ) {
		((HttpURLConnection) urlConn ).setRequestMethod( "POST" );
	    } else if ( "GET".equalsIgnoreCase(method) ) {
		((HttpURLConnection) urlConn ).setRequestMethod( "GET" );
	    }
	    if ( debug ) {
		debugWriter.println("http: -> method="+((HttpURLConnection) urlConn).getRequestMethod());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    } else {
	// Non-HTTP connections get no verb; only a debug warning is printed.
	if ( debug ) {
	    System.err.println("port http: -> WARNING : connection is "+urlConn.getClass().getName());
	}
    }

    // Request properties must be set before the output stream is opened, because URLConnection
    // rejects them once connected; the multipart Content-Type is sent even for GET.
    urlConn.setRequestProperty("Accept","*/*");
    //-- content is MultiPartFormOutputStream ...
    urlConn.setRequestProperty("Content-Type",MultiPartFormOutputStream.getContentType( boundary ));
    urlConn.setRequestProperty("Connection", "Keep-Alive");
    urlConn.setRequestProperty("Cache-Control", "no-cache");

    // Only POST writes a body; with GET nothing is written and the request is made when the
    // response is read.
    if ( "POST".equalsIgnoreCase(method) ) {
    MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);

    // parameter passed in url
    URLParser parser = new URLParser(url );
    if( parser.getParameterNames()!=null ) {
    	Iterator<String> it = parser.getParameterNames();
    	while ( it.hasNext() ) {
    	    String name = it.next();
    	    // Values are URL-decoded with the platform default charset before being written as
    	    // plain form fields.
    	    String value = URLDecoder.decode( parser.getParameter( name ));

    	    if ( debug )
    		debugWriter.println("port http: -> name=["+name+"] value=["+value+"]");
    	    out.writeField(name, value );
    	}
    }

    // The file part follows all URL parameter fields.
    if ( intputMessage != null ) {
    	InputStream is = getInputStream( intputMessage );
    	if ( debug )
    	    debugWriter.println("port http: -> name=["+fieldName+"] value is "+ (is==null?"null":is.getClass().getName()));
    	out.writeFile(fieldName, mimeType, fileName, is);
    }
    // The body is closed before any response header or content is read below.
    out.close();
    }
    
    // receive
    File result = null;
    String remoteFileName = null;
    try {
	String contentDisposition = urlConn.getHeaderField("content-disposition");
	if ( contentDisposition!=null) {
	        // Example: `attachment; filename="report.csv"` splits into "attachment" and `
	        // filename="report.csv"`; the text after the 9 characters of "filename=" is
	        // `"report.csv"`, and the surrounding quotes are stripped to report.csv. An unquoted
	        // value is kept as is. If several attributes match, the last one wins.
	        String[] attributs = contentDisposition.split(";");
	        for (String attribut : attributs) {
	        	int pos = attribut.toLowerCase().indexOf("filename=");
	        	if (pos >= 0) {
	        	    try {
	        		remoteFileName = attribut.substring(pos + 9);
	        		if ( remoteFileName.startsWith("\"")) {
	        		    remoteFileName = remoteFileName.substring(1);
	        		}
	        		if ( remoteFileName.endsWith("\"") ) {
	        		    remoteFileName = remoteFileName.substring(0, remoteFileName.length() -1 );
	        		}
	        	    } catch (Exception e) {
	        		debugWriter.println("error reading filename from content-disposition [ "+contentDisposition+" ]");
	        		debugWriter.println("  attributes : [ "+attribut+" ]");
	        		e.printStackTrace( debugWriter );
	        	    }
	        	}
	        }
	}
    }catch (Exception e) {
	e.printStackTrace();
    }

    byte[] buff = new byte[1024];
    // A caller-given file is overwritten; otherwise an http_*.tmp file is made in the default temp
    // directory.
    if ( outputFile != null ) {
	result = outputFile;
    } else {
    	result = File.createTempFile("http_", ".tmp");
    }
    // Unless keep is set, the file is removed at JVM exit, even a caller-supplied outputFile.
    if ( !keep )
	result.deleteOnExit();
    FileOutputStream fos = new FileOutputStream( result );
    int len;
    // HttpURLConnection throws here for error status codes, so the exception propagates and the
    // file is left empty.
    while ( (len=urlConn.getInputStream().read(buff) )!= -1) {
    	fos.write(buff,0,len);
    }
    fos.flush();
    fos.close();
    if ( debug )
	debugWriter.println("port http: data retrieved from url "+url+" in file "+result.getAbsolutePath()+" ("+result.length()+" bytes )");
    
    if ( outputMessageName != null ) {
	// remoteFileName is null when the response had no usable Content-Disposition filename.
	storeInMessage( result, outputMessageName, remoteFileName );
    }
    return result;
}

/** 
 * submit an http protocol request to a specified url, with a mimetype and data
 * @param String mimeType - mime type of data sent (e.g., "application/x-www-form-urlencoded")
 * @param String charset - message charset for encoding (ISO-8859-1, UTF-8,...)
 * Note: The configured user/password authentication is applied
 * @param Object intputMessage
 * @param String url
 */
@MethodParameterNames("url mimeType charset message")
@MethodReturnName("content")
public String simpleSendReceive(String url, String mimeType, String charset, Object intputMessage) throws Exception {
    
    // Declared outside the try so the finally block can close them; each close is wrapped on its
    // own so one failure does not skip the others.
    OutputStream out = null;
    BufferedReader reader = null;
    InputStream is = null;
    try {
	URL target = new URL(url);
	URLConnection conn = target.openConnection();
	// Basic authentication is added only when both user and password are non-empty.
	if ( !StringUtility.isEmpty(user) && !StringUtility.isEmpty(password)) {
	    Base64Encoder b64 = new Base64Encoder(user + ":" + password);
	    String b64str = "Basic " + b64.processString();
	    conn.setRequestProperty("Authorization", b64str);
	}
	conn.setRequestProperty("Content-Type", mimeType);
	// No verb is set here; setDoOutput(true) makes HttpURLConnection send the body as POST.
	conn.setDoOutput(true);
	out = conn.getOutputStream();
	byte[] buff = new byte[1024];
	int len;
	is = getInputStream(intputMessage, charset);
	// Copying stops when read returns 0 or -1.
	while ((len = is.read(buff)) > 0) {
	    out.write(buff, 0, len);
	}
	out.flush();
	out.close();
	
	reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	StringBuilder sb = new StringBuilder();
	String line;
	// readLine drops line terminators, so a multi-line reply is returned joined with no
	// separators; it is decoded with the platform default charset.
	while ((line = reader.readLine()) != null) {
	    sb.append(line);
	}
	return sb.toString();
    } finally {
	try { out.close(); } catch(Exception ex) { }
	try { is.close(); } catch(Exception ex) { }
	try { reader.close(); } catch(Exception ex) { }
    }
}

private InputStream getInputStream(Object input) throws Exception {
    return getInputStream(input, null);
}
// A null input fails with a NullPointerException at a getClass call, whether or not debug is on.
private InputStream getInputStream(Object input, String charset) throws Exception {
    if ( debug )
	debugWriter.println("port http: intputMessage is "+input.getClass().getName());
    // Only the first element of an array is used; an empty array throws
    // ArrayIndexOutOfBoundsException.
    if ( input instanceof Object[] ) {
	// array message: use its first element
	input = ((Object[]) input)[0];
	if ( debug )
	    System.err.println("port http: now intputMessage is "+ input.getClass().getName());
    }
    InputStream in = null;
    if ( input instanceof String ) {
	// Without a charset, the platform default encoding is used.
	if ( StringUtility.isEmpty(charset)) {
	    in = new ByteArrayInputStream(((String) input).getBytes());
	} else {
	    in = new ByteArrayInputStream(((String) input).getBytes(charset));
	}
    } else if ( input instanceof byte[] ) {
	in = new ByteArrayInputStream( (byte[]) input );
    } else if ( input instanceof DomRecord ) {
	// In debug mode the record is assembled an extra time just to log it.
	if ( debug ) {
	    try {
		String data = (String) ((DomRecord) input).assemble();
		debugWriter.println("port http: getInputStream: data=["+data+"]");
	    } catch (Exception e) { e.printStackTrace( debugWriter ); }
	}
	if ( StringUtility.isEmpty(charset)) {
	    in = new ByteArrayInputStream(((String) ((DomRecord) input).assemble()).getBytes());
	} else {
	    in = new ByteArrayInputStream(((String) ((DomRecord) input).assemble()).getBytes(charset));
	}
    } else if ( input instanceof BlobContainer ) {
	// The container holds only a message name; the message is fetched from the process runtime,
	// its blob extracted to a file, and the file streamed.
	InitialContext ctx = new InitialContext();
	ProcessRuntime runtime = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
	ProcessMessage pm = runtime.getMessage( ((BlobContainer) input).getName() );
	in = new FileInputStream( ((BlobMessage) pm.getContent()).extractToFile() );
    }
    // Any other type, e.g. an Integer, is rejected.
    if ( in == null ) {
	throw new IllegalArgumentException( "input message type not supported ("+input.getClass().getName()+")" );
    }
    return in;
    
}

private void storeInMessage(File file, String messageName, String fileName) throws Exception {
    InitialContext ctx = new InitialContext();
    ProcessRuntime runtime = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
    ProcessMessage pm = runtime.getMessage( messageName );
    // A missing message is created; a null from createMessage means the process does not define
    // that name.
    if ( pm == null ) {
	pm = runtime.createMessage( messageName );
	if ( pm == null ) {
	    throw new IllegalArgumentException( messageName + ": message not defined in process" );
	}
	if ( debug )
	    debugWriter.println("port http: create mess "+messageName+" uri="+pm.getUri());
    } else {
	if ( debug )
	    debugWriter.println("port http: found mess "+messageName+" uri="+pm.getUri());
    }
    if ( debug )
	System.err.println("port http: message content is "+pm.getContent().getClass().getName());
    // The blob content gets the downloaded file's absolute path and is committed, so the
    // keep/deleteOnExit choice made in sendReceive still applies to that file.
    if ( pm.getContent() instanceof BlobMessage ) {
	BlobMessage bm = (BlobMessage) pm.getContent();
	bm.setFilePath( file.getAbsolutePath() );
	bm.commit( true );
	// The server's file name is stored as the "fileName" property only when the response supplied
	// one.
	if ( fileName != null) {
	    pm.getProperties().put("fileName", fileName);
	}
	if ( debug )
	    debugWriter.println("port http: blob message content updated - fileName="+fileName);
    } else if ( pm.getContent() instanceof DomMappedRecord ) {
	String uri = pm.getUri();
	if ( debug )
	    System.err.println("port http: uri="+uri);
	boolean done = false;
	// uri format: record:<recordKey>/<recordName>
	if ( uri != null && uri.startsWith( "record:" ) ) {
	    // Example: "record:k1/order" becomes "k1/order", giving recordKey "k1" and recordName
	    // "order"; a missing "record:" prefix or "/" leaves done false and throws below.
	    uri = uri.substring( 7 );
	    int sep = uri.indexOf('/');
	    if ( sep != -1 ) {
		String recordKey = uri.substring(0, sep);
		String recordName = uri.substring(sep+1);
		DataEngineImpl dataEngine = (DataEngineImpl) ctx.lookup("java:comp/env/services/dataEngine");
		DomMappedRecordImpl record = (DomMappedRecordImpl) dataEngine.getMappedRecord(recordName, recordKey);
		if ( debug )
		    debugWriter.println("port http: record is "+(record==null?"null":record.getClass().getName()));
		// The file is read as text with the platform default charset and parsed into the record;
		// the file is then deleted because its content now lives in the record.
		String content = new String( FileContent.getContent(file) );
		record.parse( content );
		pm.setContent( record );
		if ( fileName != null) {
		    pm.getProperties().put("fileName", fileName);
		}
		done = true;
		file.delete();
		if ( debug )
		    debugWriter.println("port http: record message content updated - fileName="+fileName);
	    }
	}
	if ( ! done ) {
	    throw new IllegalArgumentException( messageName + ": message uri not supported ("+uri+")" );
	}
    } else {
	// Contents that are neither blob nor mapped record are rejected.
	throw new IllegalArgumentException( messageName + ": message content not supported ("+pm.getContent().getClass().getName()+")" );
    }
}

// getters/setters
public String getUser() {
    return user;
}

public void setUser( String user) {
    this.user = user;
}

public String getPassword() {
    return password;
}

public void setPassword(String password) {
    this.password = password;
}

public boolean isDebug() {
    return debug;
}

public void setDebug(boolean debug) {
    this.debug = debug;
}

public PrintWriter getDebugWriter() {
    return debugWriter;
}

public void setDebugWriter(PrintWriter debugWriter) {
    this.debugWriter = debugWriter;
}

public String getMethod() {
    return method;
}

public boolean isKeep() {
    return keep;
}

public void setKeep(boolean keep) {
    this.keep = keep;
}

public String getHost() {
    return host;
}

public void setHost(String host) {
    this.host = host;
}

public int getPort() {
    return port;
}

public void setPort(int port) {
    this.port = port;
}

public boolean isIgnoreBadCertificate() {
    return ignoreBadCertificate;
}

public void setIgnoreBadCertificate(boolean b) {
    this.ignoreBadCertificate = b;
}

public String getProtocol() {
    return protocol;
}

public void setProtocol(String protocol) {
    this.protocol = protocol;
}

public String getDirectory() {
    return directory;
}

public void setDirectory(String directory) {
    this.directory = directory;
}

// test
public static void main(String[] args) throws Exception {
    Http http = new Http();
    // The test runner always logs in debug mode.
    http.setDebug("true");
    // A single argument is taken as the URL to hit; otherwise options are parsed.
    if ( args.length == 1 ) {
	http.hit( args[0] );
    } else {
	String url = null;
	for ( int i=0; i<args.length; i++ ) {
	    // Each value option consumes the next argument; an option at the end without a value is
	    // skipped.
	    if ( "-url".equals(args[i] ) && i < args.length - 1 )
		url = args[ ++i ];
	    else if ( "-u".equals(args[i] ) && i < args.length - 1 )
		http.setUser( args[ ++i ] );
	    else if ( "-p".equals(args[i] ) && i < args.length - 1 )
		http.setPassword( args[ ++i ] );
	    else if ( "-m".equals(args[i] ) && i < args.length - 1 )
		http.setMethod( args[ ++i ] );
	    else if ( "-ibc".equals(args[i]) )
		http.setIgnoreBadCertificate( "true" );
	    else if ( "-prop".equals(args[i] ) && i < args.length - 1 ) {
		try {
		    // The path goes through StringUtility.parseSystemProperty first; a missing file is
		    // ignored, and load errors are only printed.
		    File f = new File( StringUtility.parseSystemProperty( args[ ++i ] ));
		    if (f.exists()) {
			Properties p = new Properties();
			p.load( new FileInputStream( f ));
			// A "url" key overrides an earlier -url, but a later -url overrides it again; all keys
			// are also applied to the bean through BeanProperties.
			if ( p.getProperty("url") != null ) {
			    url = p.getProperty("url");
			}
			BeanProperties.setProperties( p, http, true );
		    }
		} catch(Exception e) { e.printStackTrace(); }
	    }
	}
	// With no url given, hit receives null and sendReceive builds the address from the protocol,
	// host, port and directory fields, e.g. set from -prop.
	http.hit( url );
    }
}

}
