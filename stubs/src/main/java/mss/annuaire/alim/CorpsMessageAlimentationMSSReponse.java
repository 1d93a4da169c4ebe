package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CorpsMessageAlimentationMSSReponse of the MSS health directory's web services (not served by any
 * public registry): the answer to a feed: the ticket of its processing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpsMessageAlimentationMSSReponse", namespace = "urn:mss:annuaire:alimentation")
public class CorpsMessageAlimentationMSSReponse {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String ticket;

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String value) {
		this.ticket = value;
	}
}
