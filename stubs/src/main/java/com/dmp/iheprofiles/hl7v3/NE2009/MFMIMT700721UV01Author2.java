package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class MFMIMT700721UV01Author2 of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMIMT700721UV01Author2")
public class MFMIMT700721UV01Author2 implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "typeCode")
	protected ParticipationAuthorOriginator typeCode;

	@XmlElement(name = "assignedEntity")
	protected COCTMT090003UV01AssignedEntity assignedEntity;

	public void setTypeCode(ParticipationAuthorOriginator value) {
		this.typeCode = value;
	}

	public void setAssignedEntity(COCTMT090003UV01AssignedEntity value) {
		this.assignedEntity = value;
	}
}
