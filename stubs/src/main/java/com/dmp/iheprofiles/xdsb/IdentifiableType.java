package com.dmp.iheprofiles.xdsb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class IdentifiableType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifiableType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
@XmlSeeAlso({ RegistryObjectType.class })
public class IdentifiableType {
	@XmlAttribute(name = "id")
	protected String id;

	@XmlElement(name = "Slot", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected List<SlotType1> slot;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public List<SlotType1> getSlot() {
		if (slot == null)
			slot = new ArrayList<SlotType1>();
		return slot;
	}
}
