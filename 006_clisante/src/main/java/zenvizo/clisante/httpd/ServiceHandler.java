/*
 * Serves JSON requests for the JDK built-in HTTP server and acts as the base class for each module
 * handler. handle() copies the request headers and splits the raw path. It builds a JSON request
 * from the query string (GET) or the body (PUT/POST) and checks the module licence through the
 * container. It then confirms that the first path segment names a context registered on the shared
 * server and hands over to the subclass's processService, which fills the response object. Results
 * and errors go back as JSON with Status, Code and Message keys through sendResponse, which also
 * adds CORS headers. The instance keeps per-call state in httpExchange, and server, contextName
 * and config must be assigned before requests arrive.
 */
package zenvizo.clisante.httpd;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zenvizo.clisante.Container;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

@ClassVersion(date = {"23/07/2021","25/01/2022"}, reason = { "CLIENT_ID_HEADER + LICENSE_HEADER","verification de la validite du contexte demande"})
public abstract class ServiceHandler implements HttpHandler {
           
    // These values are written to the JSON "Code" field, not used as HTTP statuses; for example,
    // an unknown context yields Code 404 while the HTTP status stays 200.
    protected static final int CODE_SUCCESS = 0;
    protected static final int CODE_NOT_FOUND = 404;
    protected static final int CODE_EXCEPTION = 600;
    protected static final int CODE_HTTP_ERROR = 601;
    protected static final int CODE_NO_LICENCE = 602;
    protected static final int CODE_LICENCE_ERROR = 603;
    protected static final int CODE_CRYPTOLIB_NOTFOUND = 604;
    protected static final int CODE_PARAMETER_ERROR = 605;
    protected static final int CODE_CONFIGURATION_ERROR = 606;
    
    protected static final int CODE_OPERATION_NOT_SUPPORTED = 700;
    protected static final int CODE_NO_CARD_READER = 701;

    protected static final int CODE_CERTIFICATE_STATUS_REVOKED = 751;
    protected static final int CODE_CERTIFICATE_STATUS_UNKNOWN = 752;
    protected static final int CODE_CERTIFICATE_EXPIRED = 753;
    protected static final int CODE_CERTIFICATE_NOT_YET_VALID = 754;
    
    protected static final int CODE_CPS_SERVICE_UNAVAILABLE = 801;
    protected static final int CODE_CPS_NO_CARD = 802;
    protected static final int CODE_CPS_WRONG_CARD = 803;
    protected static final int CODE_CPS_NO_PIN = 804;
    protected static final int CODE_CPS_ERROR = 805;
    protected static final int CODE_CPS_AUTH_INFO_ACCESS_ERROR = 806;
    protected static final int CODE_CPS_MORE_THAN_ONE_CARD = 807;
    protected static final int CODE_CPS_TOKEN_NOT_INITIALIZED = 808;
    protected static final int CODE_CPS_NOT_INITIALIZED = 809;
  
    protected static final int CODE_INSI_ERROR = 850;
    protected static final int CODE_INSI_UNKNOWN_SERVICE = 851;
    protected static final int CODE_INSI_PARAMETER_ERROR = 852;
   
    protected static final int CODE_VITALE_SERVICE_UNAVAILABLE = 901;
    protected static final int CODE_VITALE_UNSUPPORTED_TYPE = 902;
    protected static final int CODE_VITALE_NO_DATA = 903;
    protected static final int CODE_VITALE_NULL_PARAMETER = 904;
    protected static final int CODE_VITALE_NO_CARD = 905;
    protected static final int CODE_VITALE_PARSE_ERROR = 906;
    protected static final int CODE_VITALE_ERROR = 907;


	// Header names used by this module; the licence check receives every request header, so
	// clients can pass these values to it.
	protected static final String CLIENT_ID_HEADER = "Jbxs-client-id";
	protected static final String MODULE_HEADER = "Jbxs-module";
	protected static final String LICENSE_HEADER = "Jbxs-license";

    // Overwritten at the start of each handle() call, so concurrent requests on the same handler
    // instance share this one field.
    protected HttpExchange httpExchange;
    protected static Logger log4j = Logger.getLogger("clisante");
    // While null, getServiceHandler returns null, so every non-OPTIONS request that passes the
    // licence check gets the not-found response.
    Server server;
    Container container;
    // Starts empty, so "debug" reads as false in handle() and sendResponse until setConfig
    // supplies a real configuration.
    protected Properties config = new Properties();
    String contextName;
    private String configDirectory;
    private String binDirectory;    
    
    public ServiceHandler(Container container) {
        this.container = container;
    }
    
    // Contexts are looked up with a leading slash, as handle() builds them from the first path
    // segment ("/" + tokens[1]).
    protected ServiceHandler getServiceHandler(String context){
        if (server == null){
            return null;
        }
        return server.contexts.get(context);   
    }
     
	@Override
    public void handle(HttpExchange ext) throws IOException {
        this.httpExchange = ext;    
        JsonObject request = null;
        
        JsonObject response = new JsonObject();
        Headers requestHeaders = null;

        // Reads this handler's own config, unlike isDebug(), which reads the server's config and
        // also honours "verbose".
        boolean debug = "true".equals(getConfig().getProperty("debug"));

        try{
            String method = ext.getRequestMethod();
            log4j.debug("CALL " + ext.getRequestURI() + " with method '"+method + "'");
            
            requestHeaders = ext.getRequestHeaders();
            // Properties keeps one value per name, so when a header repeats, the last value put
            // overwrites the earlier ones.
            Properties httpHeaders = new Properties();
            if (requestHeaders != null){
                Iterator<String> it = ext.getRequestHeaders().keySet().iterator();
                while(it.hasNext()){
                    String hn = it.next();
                    List<String> l = ext.getRequestHeaders().get(hn);
                    for (int i=0;i<l.size();i++){
                    	httpHeaders.put(hn, l.get(i));
                	if (debug) log4j.debug("  <= request-header " + hn + " = " + l.get(i));
                    }
                }
            }
            // For "/check-cps/verify" the split gives ["", "check-cps", "verify"]; for a bare "/"
            // it gives an empty array, so tokens[1] below throws and the Throwable branch answers
            // with code 600.
            String[] tokens = ext.getRequestURI().getRawPath().split("/"); //split envoie un tableau (chemin sans la query)
            for(int i = 0; i < tokens.length; i++) {   			
            	//exemple affichage du tableau
            	// tokens[0]= vide
            	// tokens[1] = authorize
            	
            	if (debug)log4j.debug("  <= tokens[" + i+ "]=["+ tokens[i] + "]");
            }
            
            try {
                // The GET test is case-sensitive while PUT/POST are compared ignoring case; for
                // any other method, or an empty body, request stays null when processService runs.
                if ("GET".equals(ext.getRequestMethod())){
                    request = new JsonObject();
                    parseQuery(ext.getRequestURI().getRawQuery(), request);
                }
                
                // Requires a Content-Length header; without one, getFirst returns null, parseInt
                // throws NumberFormatException, and the outer Throwable branch answers with code
                // 600 and HTTP 500.
                if (("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) && (Integer.parseInt(requestHeaders.getFirst("Content-Length")) > 0)) {
                    try{
                        // A body that is not a JSON object also fails here; it becomes an
                        // HttpException with HTTP 400, which the catch below maps to code 601 with
                        // HTTP 500.
                        request = Json.parse(new InputStreamReader(ext.getRequestBody(), "UTF-8")).asObject();
                    }catch(Exception e1){
                        log4j.error("ServiceHandler.handle JSON request parse error", e1);
                        throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST, "E_BAD_REQUEST", "Could not parse JSON", e1);
                    }
                }
                
                // OPTIONS requests (CORS preflight) skip the licence check and dispatch and
                // receive only Status OK plus the CORS headers from sendResponse.
                if (!"OPTIONS".equalsIgnoreCase(method)){
                	
                    log4j.debug("request :\n" + ((request != null) ? request.toString(WriterConfig.PRETTY_PRINT) : "NULL"));
					if (container != null && container.getLicenseContainer() != null) {
						// A missing licence is answered with HTTP 200 and Code 602 in compact
						// JSON, and the method returns before any dispatch.
						if (!container.getLicenseContainer().checkLicense(this.getContextName(),httpHeaders)) {
							log4j.warn("context " + this.getContextName() + " has no license : " + container.getLicenseContainer().getErrorCause(this.getContextName()));
							response.add("Status", "FAILED");
							response.add("Code",CODE_NO_LICENCE);
							response.add("Message", "Le module '" + this.getContextName()+ "' n'a pas de licence disponible");
							response.add("Error", container.getLicenseContainer().getErrorCause(this.getContextName()));
							
							sendResponse(response.toString(), HttpURLConnection.HTTP_OK, ext);
							return;
						}
					}
					
                    // The lookup only confirms that the named context exists; processService is
                    // still called on this instance, not on sh.
                    ServiceHandler sh = getServiceHandler("/"+ tokens[1]);
                    
                    if (sh == null) {
						log4j.debug("No Service for path [" + tokens[1] + "]");
						response.add("Status", "FAILED");
						response.add("Code", CODE_NOT_FOUND);
						response.add("Message", "Le contexte '" + tokens[1]+ "' n'existe pas");
					}else {
						this.processService(method, tokens, requestHeaders, request, response);
					}
                }
                // A subclass may set its own Status (for example FAILED); only when it leaves
                // Status unset is OK added.
                if (response.get("Status")==null){
                	response.add("Status", "OK");
                }
                sendResponse(response.toString(WriterConfig.PRETTY_PRINT), HttpURLConnection.HTTP_OK, ext);
            }catch(HttpException ex){
                // Any fields processService already put into response stay, and the Code, Message
                // and Status keys here are added to them before sending with HTTP 500.
                log4j.error("ServiceHandler.handle got HttpException http code:" + ex.getHttpCode() + " http message:[" + ex.getHttpMessage() + "] message:[" + ex.getMessage() + "]");
                response.add("Code",CODE_HTTP_ERROR);
                response.add("Message", "Une erreur est survenue - http code:" + ex.getHttpCode() + " http message:[" + ex.getHttpMessage() + "] message:[" + ex.getMessage() + "]");
                response.add("Status", "FAILED");
                sendResponse(response.toString(WriterConfig.PRETTY_PRINT), HttpURLConnection.HTTP_INTERNAL_ERROR, ext);
            }
        }catch(Throwable t){
            log4j.error("ServiceHandler.handle got Throwable", t);
            try{
                response.add("Message", "Une erreur est survenue : " + t.getMessage());
                response.add("Code", CODE_EXCEPTION);
                response.add("Status", "FAILED");
                sendResponse(response.toString(), HttpURLConnection.HTTP_INTERNAL_ERROR, ext); 
            }catch(IOException e){
                log4j.error("ServiceHandler.handle IOException", e);
                throw e;
            }
        }
    }
    
    // Subclasses read tokens and request and write their result into response; throwing
    // HttpException produces a Code 601 reply, and leaving Status unset produces "OK".
    abstract public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException;
  
    /**
     * Parse les paramètres de l'URL
     * 
     * Exemple :
     * GET /check-cps/verify?serviceName=AUTHENTIFICATION_CPS&modeleCps=v2&pinCode=1234&cpsType=CPS
     * 
     * Sera représenté sous cette forme JSON
     * {
     *   "serviceName": "AUTHENTIFICATION_CPS",
     *   "modeleCps": "v2",
     *   "pinCode": "1234",
     *   "cpsType": "CPS"
     * }
     * Un paramètre répété devient un tableau JSON.
     * 
     * @param query String contenant la query à parser
     * @param request JsonObject sur laquelle sera transformée la query
     * @see HttpExchange#getRequestURI()
     * @see java.net.URI#getRawQuery()
     */
    protected void parseQuery(String query, JsonObject request) throws UnsupportedEncodingException {
        if (query != null) { 
            // Example: "a=1&a=2&b" gives {"a":["1","2"],"b":null}, and for "x=a=b" only the first
            // two split parts are used, so x is "a".
            String pairs[] = query.split("[&]");
            for (String pair : pairs) {
                String param[] = pair.split("[=]");

                String key = null;
                String value = null;
                // A pair without "=" yields a key with a null value, which JsonObject.add stores
                // as JSON null.
                if (param.length > 0) {
                    key = URLDecoder.decode(param[0],"UTF-8");
                }
                if (param.length > 1) {
                    value = URLDecoder.decode(param[1],"UTF-8");
                }
                // A repeated key turns into an array on its second occurrence, and every later
                // occurrence is appended to that array.
                if (containsKey(request, key)){
                    Object obj = request.get(key);
                    // The array test comes first because JsonArray is itself a JsonValue;
                    // reversing the order would wrap an existing array again.
                    if (obj instanceof JsonArray){
                        ((JsonArray) obj).add(value);
                    }else if (obj instanceof JsonValue){
                        request.remove(key);
                        // If the first occurrence had no "=", the stored value is JSON null and
                        // asString throws UnsupportedOperationException.
                        String s = ((JsonValue)obj).asString();
                        JsonArray ja = new JsonArray();
                        ja.add(s);
                        ja.add(value);
                        request.add(key, ja);
                    }
                }else{
                    request.add(key, value);
                }
            }
        }
    }
    
    /**
     * Indique si la requête contient déjà la clé
     * @param request objet JSON à parcourir
     * @param key clé recherchée
     * @return true si la clé est présente
     */
    protected boolean containsKey(JsonObject request, String key){
        // Linear scan over the members, so key must be non-null and each lookup costs time
        // proportional to the number of keys already parsed.
        Iterator<JsonObject.Member> it = request.iterator();
        while(it.hasNext()){
            if (key.equals(it.next().getName())){
                return true;
            }   
        }
        return false;
    }
  
    /**
     * Envoi la réponse au client
     * @param response réponse envoyée au client
     * @param httpCode code de réponse HTTP
     * @param ext HttpExchange de la requête
     * @exception IOException
     */
    protected void sendResponse(String response, int httpCode, HttpExchange ext) throws IOException {
		boolean debug = "true".equals(getConfig().getProperty("debug"));
		Headers h = ext.getResponseHeaders();
		// The Origin is echoed back only when the server is set and lists it as allowed; otherwise
		// no Access-Control-Allow-Origin header is sent.
		String Origin = ext.getRequestHeaders().getFirst("Origin");
		if (!StringUtility.isEmpty(Origin) && server != null && server.isAllowedOrigin(Origin)) {
			h.add("Access-Control-Allow-Origin", Origin);
		}
		// Vary: Origin is added whenever the Origin is not literally "*", including when the
		// header is absent.
		if (!"*".equals(Origin)) {
			h.add("Vary", "Origin");
		}
		h.add("SameSite", "secure");
		h.add("Access-Control-Allow-Methods", "GET,POST,PUT,OPTIONS,DELETE");
		h.add("Access-Control-Allow-Credentials", "true");
		h.add("Access-Control-Allow-Headers", "*");
		h.add("Access-Control-Max-Age", "86400");
		h.add("Content-Type", "application/json");
		h.add("charset", "UTF-8");
        
        // The length is taken from the UTF-8 bytes, not from the characters ("é" counts as 2), so
        // sendResponseHeaders gets the exact body size.
        byte[] raw = response.getBytes("UTF-8");
        // Headers must all be added before this call, which sends them; the loop below only logs
        // them.
        ext.sendResponseHeaders(httpCode, raw.length);
        
        Iterator<String> it = h.keySet().iterator();
        while(it.hasNext()){
            String hn = it.next();
            List<String> l = h.get(hn);
            for (int i=0;i<l.size();i++){
            	if (debug) log4j.debug("  => response-header " + hn + " = " + l.get(i));
            }
            
        }
        log4j.debug("  => response code=" + httpCode + " - content=\n" + response);
        OutputStream os = ext.getResponseBody(); 
        os.write(raw);
        os.flush();
        // Closing the body stream ends the exchange.
        os.close();
    }
    
    /**
     * Retourne l'HttpExchange courant
     * @return l'HttpExchange courant
     */
    protected HttpExchange getHttpExchange(){ 
        return httpExchange; 
    }
    
    /**
     * Retourne le container parent de ce handler
     * @return le container parent de ce handler
     */
    public Container getContainer(){
        return container;
    }
    
    /**
     * Indique si le mode debug est activé
     * @return true si le mode debug est activé
     */
    public boolean isDebug(){
        // Verbose mode implies debug; both read the server's config, so server must be set or
        // these calls throw NullPointerException.
        if (isVerbose()){
            return true;
        }
        return "true".equals(server.getConfig().getProperty("debug"));
    }
    
    /**
     * Indique si le mode verbose est activé
     * @return true si le mode verbose est activé
     */
    public boolean isVerbose(){
        return "true".equals(server.getConfig().getProperty("verbose"));
    }

    /**
     * Retourne le nom du context HTTP
     * @return le nom du context HTTP
     */
    public String getContextName() {
        return contextName;
    }

    /**
     * Stocke le nom du context HTTP
     * @param contextName nom du context
     */
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }
    
    /**
     * Retourne la configuration du module
     * @return la config du module
     */
    public Properties getConfig(){
       return config;
    }

    /**
     * Stocke la config du module
     * @param config la config du module
     */    
    public void setConfig(Properties config){
        this.config = config;
    }
    
    /**
     * Retourne le répertoire de config
     * @return le répertoire de config
     */
    public String getConfigDirectory(){
        // Resolved lazily from system-property placeholders and cached, so the property is read
        // again only while the result is still empty.
        if (StringUtility.isEmpty(configDirectory)){
            configDirectory = StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}");
        }
        return configDirectory;
    }
    
    /**
     * Retourne le répertoire bin
     * @return le répertoire bin
     */
    public String getBinDirectory(){
        // Same lazy, cached resolution as getConfigDirectory, pointing at the bin folder under the
        // same base.
        if (StringUtility.isEmpty(binDirectory)){
            binDirectory = StringUtility.parseSystemProperty("${zenvizo.base}${/}bin${/}");
        }
        return binDirectory;
    }
}
