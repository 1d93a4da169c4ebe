package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Stand-in for the JAXB ObjectFactory of the DMP kit's XDS.b / ebXML RegRep 3.0 types (not served
 * by any public registry): the objects the project creates, and the members of the Identifiable
 * substitution group of a RegistryObjectList.
 */
@XmlRegistry
public class ObjectFactory {
	static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	public SubmitObjectsRequest createSubmitObjectsRequest() {
		return new SubmitObjectsRequest();
	}

	public RegistryObjectListType createRegistryObjectListType() {
		return new RegistryObjectListType();
	}

	public RegistryPackageType createRegistryPackageType() {
		return new RegistryPackageType();
	}

	public ExtrinsicObjectType createExtrinsicObjectType() {
		return new ExtrinsicObjectType();
	}

	public AdhocQueryRequest createAdhocQueryRequest() {
		return new AdhocQueryRequest();
	}

	public AdhocQueryType createAdhocQueryType() {
		return new AdhocQueryType();
	}

	public ResponseOptionType createResponseOptionType() {
		return new ResponseOptionType();
	}

	@XmlElementDecl(namespace = RIM, name = "Identifiable")
	public JAXBElement<IdentifiableType> createIdentifiable(IdentifiableType value) {
		return new JAXBElement<IdentifiableType>(new QName(RIM, "Identifiable"), IdentifiableType.class, value);
	}

	@XmlElementDecl(namespace = RIM, name = "RegistryPackage", substitutionHeadNamespace = RIM, substitutionHeadName = "Identifiable")
	public JAXBElement<RegistryPackageType> createRegistryPackage(RegistryPackageType value) {
		return new JAXBElement<RegistryPackageType>(new QName(RIM, "RegistryPackage"), RegistryPackageType.class, value);
	}

	@XmlElementDecl(namespace = RIM, name = "ExtrinsicObject", substitutionHeadNamespace = RIM, substitutionHeadName = "Identifiable")
	public JAXBElement<ExtrinsicObjectType> createExtrinsicObject(ExtrinsicObjectType value) {
		return new JAXBElement<ExtrinsicObjectType>(new QName(RIM, "ExtrinsicObject"), ExtrinsicObjectType.class, value);
	}

	@XmlElementDecl(namespace = RIM, name = "Association", substitutionHeadNamespace = RIM, substitutionHeadName = "Identifiable")
	public JAXBElement<AssociationType1> createAssociation(AssociationType1 value) {
		return new JAXBElement<AssociationType1>(new QName(RIM, "Association"), AssociationType1.class, value);
	}

	@XmlElementDecl(namespace = RIM, name = "Classification", substitutionHeadNamespace = RIM, substitutionHeadName = "Identifiable")
	public JAXBElement<ClassificationType> createClassification(ClassificationType value) {
		return new JAXBElement<ClassificationType>(new QName(RIM, "Classification"), ClassificationType.class, value);
	}
}
