package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class MCCIMT000300UV01Acknowledgement of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCIMT000300UV01Acknowledgement")
public class MCCIMT000300UV01Acknowledgement implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "typeCode")
	protected AcknowledgementType typeCode;

	@XmlElement(name = "acknowledgementDetail")
	protected List<MCCIMT000300UV01AcknowledgementDetail> acknowledgementDetail;

	public AcknowledgementType getTypeCode() {
		return typeCode;
	}

	public List<MCCIMT000300UV01AcknowledgementDetail> getAcknowledgementDetail() {
		if (acknowledgementDetail == null)
			acknowledgementDetail = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
		return acknowledgementDetail;
	}
}
