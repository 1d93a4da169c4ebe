package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class AlimentationMSS of the MSS health directory's web services (not served by any
 * public registry): a directory feed request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlimentationMSS", namespace = "urn:mss:annuaire:alimentation")
@XmlRootElement(name = "AlimentationMSS", namespace = "urn:mss:annuaire:alimentation")
public class AlimentationMSS {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected CorpsMessageAlimentationMSS corpsMessage;

	public CorpsMessageAlimentationMSS getCorpsMessage() {
		return corpsMessage;
	}

	public void setCorpsMessage(CorpsMessageAlimentationMSS value) {
		this.corpsMessage = value;
	}
}
