package zenvizo.port.mss;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ws.security.handler.WSHandlerConstants;

import zenvizo.util.StringUtility;

/**
 * The WS-Security settings (WSS4J) of the MSS directory port: outgoing messages get a timestamp
 * and are signed with the port's authentication PKCS#12 (its PIN given by PwdHandler); incoming
 * ones must carry a valid timestamp and signature, checked on the same store.
 */
public class ConfigPolicy {
	final MssPort port;

	public ConfigPolicy(MssPort port) {
		this.port = port;
	}

	Properties crypto() {
		Properties p = new Properties();
		p.put("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
		p.put("org.apache.ws.security.crypto.merlin.keystore.type", "pkcs12");
		p.put("org.apache.ws.security.crypto.merlin.keystore.file", StringUtility.parseSystemProperty(port.getAuthKeyFile()));
		p.put("org.apache.ws.security.crypto.merlin.keystore.password", port.getAuthPin());
		return p;
	}

	public Map<String, Object> configureOut() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(WSHandlerConstants.ACTION, WSHandlerConstants.TIMESTAMP + " " + WSHandlerConstants.SIGNATURE);
		props.put(WSHandlerConstants.USER, "1");
		props.put(WSHandlerConstants.PW_CALLBACK_REF, new PwdHandler(port));
		props.put(WSHandlerConstants.SIG_PROP_REF_ID, "mssSignatureCrypto");
		props.put("mssSignatureCrypto", crypto());
		props.put(WSHandlerConstants.SIG_KEY_ID, "DirectReference");
		return props;
	}

	public Map<String, Object> configureIn() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(WSHandlerConstants.ACTION, WSHandlerConstants.TIMESTAMP + " " + WSHandlerConstants.SIGNATURE);
		props.put(WSHandlerConstants.PW_CALLBACK_REF, new PwdHandler(port));
		props.put(WSHandlerConstants.SIG_PROP_REF_ID, "mssVerificationCrypto");
		props.put("mssVerificationCrypto", crypto());
		return props;
	}
}
