package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class AlimentationMSSResponse of the MSS health directory's web services (not served by any
 * public registry): the answer to a directory feed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlimentationMSSResponse", namespace = "urn:mss:annuaire:alimentation")
@XmlRootElement(name = "AlimentationMSSResponse", namespace = "urn:mss:annuaire:alimentation")
public class AlimentationMSSResponse {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected CorpsMessageAlimentationMSSReponse corpsMessageReponse;

	public CorpsMessageAlimentationMSSReponse getCorpsMessageReponse() {
		return corpsMessageReponse;
	}

	public void setCorpsMessageReponse(CorpsMessageAlimentationMSSReponse value) {
		this.corpsMessageReponse = value;
	}
}
