/*
 * Socket factory that fixes the protocol to TLSv1.3 and the cipher suite to TLS_AES_256_GCM_SHA384
 * by setting inherited fields. Only the String constructor, used by getDefault with "false", also
 * calls createFactory.
 */
package zenvizo.util;

import javax.net.SocketFactory;

/**
 * Fixed cipher suite factory.
 */
@ClassVersion(date="07/10/2021", reason="new")
public class TLSv13_TLS_AES_256_GCM_SHA384_SocketFactory extends ZenvizoSSLSocketFactory
{

	public TLSv13_TLS_AES_256_GCM_SHA384_SocketFactory() 
	{
		jbEnabledProtocols = "TLSv1.3";
		jbEnabledCipherSUites = "TLS_AES_256_GCM_SHA384";
	}

	public TLSv13_TLS_AES_256_GCM_SHA384_SocketFactory (boolean debug) 
	{
		this.debug = debug;
		jbEnabledProtocols = "TLSv1.3";
		jbEnabledCipherSUites = "TLS_AES_256_GCM_SHA384";
	}
	
	/**
	 * Only the exact string "true" enables trustAll; createFactory runs after the protocol and
	 * suite fields are set, so they are in effect when it builds the factory.
	 */
	protected TLSv13_TLS_AES_256_GCM_SHA384_SocketFactory (String ta) {
		trustAll = "true".equals(ta) ? true : false;
		jbEnabledProtocols = "TLSv1.3";
		jbEnabledCipherSUites = "TLS_AES_256_GCM_SHA384";
		createFactory ();
	}
	
	/**
	 * Each call returns a new instance with trustAll off.
	 */
	public static SocketFactory getDefault () {
		return new TLSv13_TLS_AES_256_GCM_SHA384_SocketFactory ("false");
	}
}
