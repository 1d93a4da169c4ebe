package mss.annuaire.cr;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CorpsMessageCompteRenduAlimMSSReponse of the MSS health directory's web services (not served by any
 * public registry): the report of a feed, as a file (MTOM attachment).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpsMessageCompteRenduAlimMSSReponse", namespace = "urn:mss:annuaire:compte-rendu")
@XmlRootElement(name = "CorpsMessageCompteRenduAlimMSSReponse", namespace = "urn:mss:annuaire:compte-rendu")
public class CorpsMessageCompteRenduAlimMSSReponse {
	@XmlElement(namespace = "urn:mss:annuaire:compte-rendu")
	@XmlMimeType("application/octet-stream")
	protected DataHandler fichier;

	public DataHandler getFichier() {
		return fichier;
	}

	public void setFichier(DataHandler value) {
		this.fichier = value;
	}
}
