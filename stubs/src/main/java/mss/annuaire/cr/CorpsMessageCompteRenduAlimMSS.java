package mss.annuaire.cr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CorpsMessageCompteRenduAlimMSS of the MSS health directory's web services (not served by any
 * public registry): the request for the report of a feed, by its ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpsMessageCompteRenduAlimMSS", namespace = "urn:mss:annuaire:compte-rendu")
@XmlRootElement(name = "CorpsMessageCompteRenduAlimMSS", namespace = "urn:mss:annuaire:compte-rendu")
public class CorpsMessageCompteRenduAlimMSS {
	@XmlElement(namespace = "urn:mss:annuaire:compte-rendu")
	protected String ticket;

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String value) {
		this.ticket = value;
	}
}
