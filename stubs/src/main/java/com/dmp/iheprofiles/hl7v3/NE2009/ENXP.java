package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class ENXP of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ENXP")
@XmlSeeAlso({ EnFamily.class, EnGiven.class, EnPrefix.class })
public class ENXP extends ST {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "qualifier")
	protected List<EntityNamePartQualifier> qualifier;

	public List<EntityNamePartQualifier> getQualifier() {
		if (qualifier == null)
			qualifier = new ArrayList<EntityNamePartQualifier>();
		return qualifier;
	}
}
