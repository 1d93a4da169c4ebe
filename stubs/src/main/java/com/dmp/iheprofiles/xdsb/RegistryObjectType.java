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
 * Stand-in for the JAXB class RegistryObjectType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistryObjectType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
@XmlSeeAlso({ ClassificationType.class, ExternalIdentifierType.class, ExtrinsicObjectType.class, RegistryPackageType.class, AssociationType1.class, AdhocQueryType.class })
public class RegistryObjectType extends IdentifiableType {
	@XmlAttribute(name = "objectType")
	protected String objectType;

	@XmlAttribute(name = "status")
	protected String status;

	@XmlElement(name = "Name", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected InternationalStringType name;

	@XmlElement(name = "Description", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected InternationalStringType description;

	@XmlElement(name = "Classification", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected List<ClassificationType> classification;

	@XmlElement(name = "ExternalIdentifier", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected List<ExternalIdentifierType> externalIdentifier;

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String value) {
		this.objectType = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public InternationalStringType getName() {
		return name;
	}

	public void setName(InternationalStringType value) {
		this.name = value;
	}

	public InternationalStringType getDescription() {
		return description;
	}

	public void setDescription(InternationalStringType value) {
		this.description = value;
	}

	public List<ClassificationType> getClassification() {
		if (classification == null)
			classification = new ArrayList<ClassificationType>();
		return classification;
	}

	public List<ExternalIdentifierType> getExternalIdentifier() {
		if (externalIdentifier == null)
			externalIdentifier = new ArrayList<ExternalIdentifierType>();
		return externalIdentifier;
	}
}
