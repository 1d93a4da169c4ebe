package mss.annuaire.alim;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class DomaineMSS of the MSS health directory's web services (not served by any
 * public registry): a mail domain and its mailboxes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomaineMSS", namespace = "urn:mss:annuaire:alimentation")
public class DomaineMSS {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String nomDomaine;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected List<CompteMSS> compteMSS;

	public String getNomDomaine() {
		return nomDomaine;
	}

	public void setNomDomaine(String value) {
		this.nomDomaine = value;
	}

	public List<CompteMSS> getCompteMSS() {
		if (compteMSS == null)
			compteMSS = new ArrayList<CompteMSS>();
		return compteMSS;
	}
}
