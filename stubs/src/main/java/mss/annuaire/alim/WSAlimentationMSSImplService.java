package mss.annuaire.alim;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Stand-in for the JAX-WS service class of the MSS directory's WSAlimentationMSS service (not served by any
 * public registry): its service name, and its WSDL location, which is null since no WSDL ships (the
 * client is then built from the WSAlimentationMSS interface).
 */
public class WSAlimentationMSSImplService {
	public static final URL WSDL_LOCATION = null;
	public static final QName SERVICE = new QName("urn:mss:annuaire:alimentation", "WSAlimentationMSSImplService");

	private WSAlimentationMSSImplService() {
	}
}
