package zenvizo.port.cxf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.Conduit;

/**
 * Http Authentication CXF SERVER
 * <p>
 * BASIC or MD5-HEX Digest HTTP authentication. Authorization to access service is expressed by user role
 * </p>
 * <ul>
 * <li>configuration property <code>httpAuth = BASIC | DIGEST | NONE</code>, no authentication when not set</li>
 * <li>configuration property <code>httpUserRole</code> the user role</li>
 * <li>usage of <code>DIGEST</code> requires http exchange of md5Hex digest of request
 * "method:requestURI:md5Hex(message)" only if declared qop="auth-int".</li>
 * </ul>
 */
@ClassVersion(date = "04/06/2020", reason = "Digest Authorization")
public class ServerHttpAuthInterceptor extends AbstractPhaseInterceptor<Message> {
  /**
   * Runs in the RECEIVE phase, so a request is rejected before later interceptors and the service
   * see it.
   */
  public ServerHttpAuthInterceptor() {
    super(Phase.RECEIVE);
  }

  /**
   * Test Authorization header, error response if wrong or missing <code>BASIC</code> or <code>DIGEST</code>
   * credentials. or else check <code>wsse:UsernameToken</code>
   */
  @Override
  public void handleMessage(Message message) throws Fault {
    ServerConfiguration srvc = ServerConfiguration.getConfig();
    String url = (String) message.get(Message.REQUEST_URL);
    if (srvc.getDebug()) {
      System.err.println("ServerHttpAuthInterceptor url " + url);
    }
    // The value -1 means no scheme is chosen yet. The codes 0 BASIC, 1 DIGEST and 2 WS-Security
    // match sendErrorResponse.
    int authType = -1;
    String role = srvc.getHttpUserRole();
    String httpAuth = srvc.getHttpAuth();
    if ((httpAuth == null) || "NONE".equals(httpAuth)) {
      if (srvc.getDebug()) {
        System.err.println("HTTP Authorization not required!");
      }
      return;
    }
    String auth = getAuthorizationHeader(message);
    if (srvc.getDebug()) {
      System.err.println("Authorization [" + (auth != null ? "present" : null) + "]");
    }
    String usr = null;
    String pwd = null;

    // CASE Basic Authentication
    if ("BASIC".equals(httpAuth)) {
      authType = 0;
      // request for user/password
      if (auth == null) {
        // With no header, credentials come from the user info of the request URL. A parse failure
        // leaves usr null, which yields a 401.
        try {
          URLParser parsed = new URLParser(url);
          usr = parsed.getUser();
          pwd = parsed.getPassword();
        } catch (Exception x) {
        }
        if (usr == null) {
          System.out.println("HttpAuth : no basic credentials!");
          sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
          return;
        }
      } else {
        if (!auth.startsWith("Basic ")) {
          System.out.println("HttpAuth : Basic credentials required!");
          sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
          return;
        }
        // Strips the scheme and decodes the Base64 "user:password". Only the first ':' splits, so
        // "u:p:q" gives user "u" and password "p:q".
        int sep = auth.indexOf(' ');
        auth = auth.substring(sep + 1);
        auth = new String(Base64.decodeBase64(auth));
        sep = auth.indexOf(':');
        // sep > 0 rejects an empty user name as well as a missing ':'.
        if (sep > 0) {
          usr = auth.substring(0, sep);
          pwd = auth.substring(sep + 1);
        } else {
          System.out.println("HttpAuth : malformed basic credentials!");
          sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
          return;
        }
      }
    } else if ("DIGEST".equals(httpAuth)) {
      authType = 1;
      // apply server nonce for digest authorization
      if ((auth != null) && auth.startsWith("Digest ")) {
        // Client side sent a challenge response from a previous nonce challenge
        HashMap<String, String> headerValues = parseHeader(auth);
        usr = headerValues.get("username");
        String domain = headerValues.get("realm");
        // get the stored credential of the user
        try {
          // With a null password, the value returned is used as the user's stored password for
          // ha1.
          pwd = ServerAuthorizationBase.checkUser(usr, null, role);
        } catch (Exception x) {
          System.err.println("checkUser error " + x);
          sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, 0);
          return;
        }
        String method = (String) message.get(Message.HTTP_REQUEST_METHOD);
        String qop = headerValues.get("qop");
        String reqURI = headerValues.get("uri");
        // The digest must be computed with the same nonce the server sent in its last challenge.
        String nonce = srvc.getNonce();
        String ha1 = DigestUtils.md5Hex(usr + ":" + domain + ":" + pwd);
        String ha2 = null;
        // A blank qop selects the shorter RESPONSE formula without nc, cnonce and qop.
        boolean blancQop = (qop == null) || (qop.trim().length() == 0);
        // HA2 = md5(A2) = MD5(method:digestURI) , HA2 = md5(A2)= MD5(method:digestURI:MD5(entityBody))
        if (!blancQop && qop.equals("auth-int")) {
          // getRequestBody puts a cached copy of the body back, so the SOAP stream can still be
          // read after hashing.
          String bodyMd5 = DigestUtils.md5Hex(getRequestBody(message));
          ha2 = DigestUtils.md5Hex(method + ":" + reqURI + ":" + bodyMd5);
        } else {
          ha2 = DigestUtils.md5Hex(method + ":" + reqURI);
        }
        String serverResponse = null;
        // RESPONSE = MD5(HA1:nonce:HA2) or
        if (blancQop) {
          serverResponse = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2);
        } else {
          String nonceCount = headerValues.get("nc");
          String clientNonce = headerValues.get("cnonce");
          // RESPONSE=MD5(HA1:nonce:nonceCount:clienNonce:qop:HA2)
          serverResponse = DigestUtils
            .md5Hex(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
        }
        String clientResponse = headerValues.get("response");
        if (!serverResponse.equals(clientResponse)) {
          sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
        }
        // Digest requests return here in every case and never reach the checkUser call at the end.
        return;
      } else {
        System.out.println("HttpAuth : Digest credentials required!");
        sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
        return;
      }
    } else {
      // Other httpAuth values fall through to the WS-Security check below.
      if (auth != null) {
        System.err.println("Unknown HTTP Authorization, skipping ");
      }
    }
    // Case ws-security UsernameToken authentication
    if (usr == null) {
      // Reached when HTTP auth yielded no user. It needs the policy and a security principal
      // already set on the message.
      authType = 2;
      AuthorizationPolicy policy = message.get(AuthorizationPolicy.class);
      SecurityContext sc = message.get(SecurityContext.class);
      if ((policy == null) || (sc == null) || (sc.getUserPrincipal() == null)) {
        System.out.println("ServerHttpAuth : no credentials!");
        sendErrorResponse(message, HttpServletResponse.SC_UNAUTHORIZED, authType);
        return;
      }

      usr = policy.getUserName();
      pwd = policy.getPassword();
    }
    boolean ok = true;
    // Only an IOException counts as a rejected user; other exceptions propagate out of the
    // interceptor.
    try {
      ServerAuthorizationBase.checkUser(usr, pwd, role);
    } catch (IOException iox) {
      ok = false;
    }
    if (!ok) {
      System.out.println("handleMessage: Invalid username or password for user: " + usr);
      // The answer is 403 rather than 401 because credentials were supplied but refused.
      sendErrorResponse(message, HttpServletResponse.SC_FORBIDDEN, authType);
    }
  }

  /**
   * send error response
   *
   * @param message incoming message
   * @param responseCode 401 UNAUTHORIZED or 403 FORBIDDEN
   * @param authType 0 BASIC, 1 DIGEST, 2 WS Security
   */
  private void sendErrorResponse(Message message, int responseCode, int authType) {
    String url = (String) message.get(Message.REQUEST_URL);
    // This realm is used only when the request URL cannot be parsed; otherwise the host name is
    // used.
    String realm = "realm.example";
    try {
      URLParser parsed = new URLParser(url);
      realm = parsed.getHost();
    } catch (Exception x) {
    }
    Message outMessage = getOutMessage(message);
    outMessage.put(Message.RESPONSE_CODE, responseCode);
    // Set the response headers
    @SuppressWarnings("unchecked")
    Map<String, List<String>> responseHeaders = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
    // WS-Security failures get no WWW-Authenticate challenge.
    if (responseHeaders != null && authType != 2) {
      ServerConfiguration srvc = ServerConfiguration.getConfig();
      List<String> val = null;
      if (authType == 0) {
        val = Arrays.asList("Basic realm=\"" + realm + "\"");
      } else {
        val = Arrays.asList(getAuthenticateHeader(realm));
      }
      if (srvc.getDebug()) {
        System.err.println("Respond header WWW-Authenticate " + val);
      }
      responseHeaders.put("WWW-Authenticate", val);
      responseHeaders.put("Content-Length", Arrays.asList("0"));
    }
    // stop normal processing and send the error response back to the client
    message.getInterceptorChain().abort();
    try {
      // prepare() opens the back-channel stream and close() sends the empty response.
      getConduit(message).prepare(outMessage);
      close(outMessage);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * @param inMessage the client message
   * @return a template message for reply
   */
  private Message getOutMessage(Message inMessage) {
    Exchange exchange = inMessage.getExchange();
    Message outMessage = exchange.getOutMessage();
    // The reply message is created from the endpoint binding when the exchange has none yet.
    if (outMessage == null) {
      Endpoint endpoint = exchange.get(Endpoint.class);
      outMessage = endpoint.getBinding().createMessage();
      exchange.setOutMessage(outMessage);
    }
    outMessage.putAll(inMessage);
    return outMessage;
  }

  /**
   * @param inMessage the client message
   * @return the destination to respond to the incoming request
   */
  private Conduit getConduit(Message inMessage) throws IOException {
    Exchange exchange = inMessage.getExchange();
    // The back channel is what carries the reply to the requester of this message.
    Conduit conduit = exchange.getDestination().getBackChannel(inMessage);
    exchange.setConduit(conduit);
    return conduit;
  }

  /**
   * @param outMessage the to be sent message
   * @throws IOException
   */
  private void close(Message outMessage) throws IOException {
    OutputStream os = outMessage.getContent(OutputStream.class);
    os.flush();
    os.close();
  }

  /**
   * return http Authorization header , null if unknown
   */
  @SuppressWarnings("unchecked")
  private String getAuthorizationHeader(Message message) {
    Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
    if (headers != null) {
      List<String> auth = headers.get("Authorization");
      // Only the first Authorization header value is used.
      if (auth != null && auth.size() > 0) {
        return auth.get(0);
      }
    }
    return null;
  }

  /**
   * create Authenticate header
   *
   * @param realm the server realm
   * @return the WWW-Authenticate header
   */
  private String getAuthenticateHeader(String realm) {
    String header = "";
    // only the auth qop is offered
    String authMethod = "auth";
    header += "Digest realm=\"" + realm + "\",";
    boolean blancMet = (authMethod == null) || (authMethod.trim().length() == 0);
    if (!blancMet) {
      header += "qop=" + authMethod + ",";
    }
    ServerConfiguration srvc = ServerConfiguration.getConfig();
    String nonce = srvc.getNonce();
    header += "nonce=\"" + nonce + "\",";
    // MD5(realm + nonce)
    header += "opaque=\"" + getOpaque(realm, nonce) + "\"";
    return header;
  }

  /**
   * The domain and nonce are joined directly before hashing.
   */
  private String getOpaque(String domain, String nonce) {
    return DigestUtils.md5Hex(domain + nonce);
  }

  /**
   * parse HTTP header
   *
   * @param headerString the header string
   * @return the header values in a HashMap
   */
  private HashMap<String, String> parseHeader(String headerString) {
    // separate out the part of the string which tells you which Auth scheme it is
    String headerStringWithoutScheme = headerString.substring(headerString.indexOf(" ") + 1).trim();
    // Example: `Digest username="u", qop=auth` gives {username=u, qop=auth}. Quotes are removed
    // and entries split on ','.
    HashMap<String, String> values = new HashMap<String, String>();
    String keyValueArray[] = headerStringWithoutScheme.split(",");
    for (String keyval : keyValueArray) {
      if (keyval.contains("=")) {
        String key = keyval.substring(0, keyval.indexOf("="));
        // Only the first '=' splits, so a value may itself contain '='.
        String value = keyval.substring(keyval.indexOf("=") + 1);
        values.put(key.trim(), value.replaceAll("\"", "").trim());
      }
    }
    return values;
  }

  /**
   * return InputStream as a String
   *
   * @param message Message
   * @return String
   */
  private String getRequestBody(Message message) {
    // The stream is read fully, then replaced by the cached copy so later readers see the same
    // body. Returns null when there is no stream.
    InputStream is = message.getContent(InputStream.class);
    String soapMessage = null;
    if (is != null) {
      CachedOutputStream bos = new CachedOutputStream();
      try {
        IOUtils.copy(is, bos);
        // Decoded with the platform default charset.
        soapMessage = new String(bos.getBytes());
        bos.flush();
        message.setContent(InputStream.class, is);
        is.close();
        message.setContent(InputStream.class, bos.getInputStream());
        bos.close();

      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    return soapMessage;
  }
}
