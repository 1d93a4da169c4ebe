package mss.annuaire.cr;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Stand-in for the JAX-WS service class of the MSS directory's WSCompteRenduAlimMSS service (not served by any
 * public registry): its service name, and its WSDL location, which is null since no WSDL ships (the
 * client is then built from the WSCompteRenduAlimMSS interface).
 */
public class WSCompteRenduAlimMSSImplService {
	public static final URL WSDL_LOCATION = null;
	public static final QName SERVICE = new QName("urn:mss:annuaire:compte-rendu", "WSCompteRenduAlimMSSImplService");

	private WSCompteRenduAlimMSSImplService() {
	}
}
