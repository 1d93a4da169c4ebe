package mss.annuaire.alim;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CorpsMessageAlimentationMSS of the MSS health directory's web services (not served by any
 * public registry): the body of a directory feed: the domains.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpsMessageAlimentationMSS", namespace = "urn:mss:annuaire:alimentation")
public class CorpsMessageAlimentationMSS {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected List<DomaineMSS> domaine;

	public List<DomaineMSS> getDomaine() {
		if (domaine == null)
			domaine = new ArrayList<DomaineMSS>();
		return domaine;
	}
}
