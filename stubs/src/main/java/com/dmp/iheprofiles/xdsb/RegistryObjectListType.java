package com.dmp.iheprofiles.xdsb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class RegistryObjectListType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistryObjectListType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class RegistryObjectListType {
	@XmlElementRef(name = "Identifiable", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", type = JAXBElement.class)
	protected List<JAXBElement<? extends IdentifiableType>> identifiable;

	public List<JAXBElement<? extends IdentifiableType>> getIdentifiable() {
		if (identifiable == null)
			identifiable = new ArrayList<JAXBElement<? extends IdentifiableType>>();
		return identifiable;
	}
}
