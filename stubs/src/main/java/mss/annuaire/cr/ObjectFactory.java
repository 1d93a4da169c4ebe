package mss.annuaire.cr;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Stand-in for the JAXB ObjectFactory of the MSS directory feed report service (not served by any
 * public registry).
 */
@XmlRegistry
public class ObjectFactory {
	public CorpsMessageCompteRenduAlimMSS createCorpsMessageCompteRenduAlimMSS() {
		return new CorpsMessageCompteRenduAlimMSS();
	}
}
