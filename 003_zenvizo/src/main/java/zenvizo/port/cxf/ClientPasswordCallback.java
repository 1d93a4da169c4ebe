package zenvizo.port.cxf;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Callback class called by Apache WSS4J to obtain passwords. The username token password is taken from
 * <em>passwordToken</em>; the other passwords from <em>keyStorePassword</em>, then from the
 * javax.net.ssl.keyStorePassword system property, with "changeit" as last resort.
 * 
 * @see zenvizo.port.cxf.ClientConfiguration
 */

public class ClientPasswordCallback implements CallbackHandler {
  
  public void handle(Callback[] callbacks) 
  throws java.io.IOException, javax.security.auth.callback.UnsupportedCallbackException {
    // Only the first callback is handled.
    org.apache.wss4j.common.ext.WSPasswordCallback pc = (org.apache.wss4j.common.ext.WSPasswordCallback) callbacks[0];
    pc.getIdentifier();
    ClientConfiguration conf = ClientConfiguration.getConfig();
    // Usage 2 takes the username token password; usages 1 and 3 take the keystore password, then
    // the system property, then "changeit".
    if (pc.getUsage() == 2) {
      // UNT password token
      pc.setPassword(conf.getPasswordToken());
    }
    else if (pc.getUsage() == 3) {
      // in the key data
      String val = ClientConfiguration.toPlainText(conf.getKeyStorePassword());
      if (val == null)
        val = System.getProperty("javax.net.ssl.keyStorePassword");
      if (val != null)
        pc.setPassword(val);
      else
        pc.setPassword("changeit");
    }
    else if (pc.getUsage() == 1) {
      // from the keystore
      String val = ClientConfiguration.toPlainText(conf.getKeyStorePassword());
      if (val == null)
        val = System.getProperty("javax.net.ssl.keyStorePassword");
      if (val != null)
        pc.setPassword(val);
      else
        pc.setPassword("changeit");
    }
  }

}
