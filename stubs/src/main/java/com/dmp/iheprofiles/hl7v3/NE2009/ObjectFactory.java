package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Stand-in for the JAXB class ObjectFactory of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlRegistry
public class ObjectFactory {
	static final String NS = "urn:hl7-org:v3";

	public ST createST() {
		return new ST();
	}

	public SC createSC() {
		return new SC();
	}

	public EnFamily createEnFamily() {
		return new EnFamily();
	}

	public EnGiven createEnGiven() {
		return new EnGiven();
	}

	public EnPrefix createEnPrefix() {
		return new EnPrefix();
	}

	public AdxpCity createAdxpCity() {
		return new AdxpCity();
	}

	public AdxpCountry createAdxpCountry() {
		return new AdxpCountry();
	}

	public AdxpPostalCode createAdxpPostalCode() {
		return new AdxpPostalCode();
	}

	public AdxpStreetAddressLine createAdxpStreetAddressLine() {
		return new AdxpStreetAddressLine();
	}

	public AdxpAdditionalLocator createAdxpAdditionalLocator() {
		return new AdxpAdditionalLocator();
	}

	public CD createCD() {
		return new CD();
	}

	public CE createCE() {
		return new CE();
	}

	public CS createCS() {
		return new CS();
	}

	public II createII() {
		return new II();
	}

	public TS createTS() {
		return new TS();
	}

	public SXCMTS createSXCMTS() {
		return new SXCMTS();
	}

	public IVLTS createIVLTS() {
		return new IVLTS();
	}

	public INT createINT() {
		return new INT();
	}

	public BL createBL() {
		return new BL();
	}

	public TEL createTEL() {
		return new TEL();
	}

	public AD createAD() {
		return new AD();
	}

	public PN createPN() {
		return new PN();
	}

	public ON createON() {
		return new ON();
	}

	public PRPAIN201307UV02 createPRPAIN201307UV02() {
		return new PRPAIN201307UV02();
	}

	public PRPAIN201311UV02 createPRPAIN201311UV02() {
		return new PRPAIN201311UV02();
	}

	public PRPAIN201314UV02 createPRPAIN201314UV02() {
		return new PRPAIN201314UV02();
	}

	public MCCIMT000100UV01Sender createMCCIMT000100UV01Sender() {
		return new MCCIMT000100UV01Sender();
	}

	public MCCIMT000100UV01Receiver createMCCIMT000100UV01Receiver() {
		return new MCCIMT000100UV01Receiver();
	}

	public MCCIMT000100UV01Device createMCCIMT000100UV01Device() {
		return new MCCIMT000100UV01Device();
	}

	public PRPAIN201307UV02QUQIMT021001UV01ControlActProcess createPRPAIN201307UV02QUQIMT021001UV01ControlActProcess() {
		return new PRPAIN201307UV02QUQIMT021001UV01ControlActProcess();
	}

	public PRPAMT201307UV02QueryByParameter createPRPAMT201307UV02QueryByParameter() {
		return new PRPAMT201307UV02QueryByParameter();
	}

	public PRPAMT201307UV02ParameterList createPRPAMT201307UV02ParameterList() {
		return new PRPAMT201307UV02ParameterList();
	}

	public PRPAMT201307UV02PatientIdentifier createPRPAMT201307UV02PatientIdentifier() {
		return new PRPAMT201307UV02PatientIdentifier();
	}

	public PRPAIN201311UV02MFMIMT700721UV01ControlActProcess createPRPAIN201311UV02MFMIMT700721UV01ControlActProcess() {
		return new PRPAIN201311UV02MFMIMT700721UV01ControlActProcess();
	}

	public PRPAIN201311UV02MFMIMT700721UV01Subject1 createPRPAIN201311UV02MFMIMT700721UV01Subject1() {
		return new PRPAIN201311UV02MFMIMT700721UV01Subject1();
	}

	public PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest createPRPAIN201311UV02MFMIMT700721UV01RegistrationRequest() {
		return new PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest();
	}

	public PRPAIN201311UV02MFMIMT700721UV01Subject2 createPRPAIN201311UV02MFMIMT700721UV01Subject2() {
		return new PRPAIN201311UV02MFMIMT700721UV01Subject2();
	}

	public PRPAIN201314UV02MFMIMT700721UV01ControlActProcess createPRPAIN201314UV02MFMIMT700721UV01ControlActProcess() {
		return new PRPAIN201314UV02MFMIMT700721UV01ControlActProcess();
	}

	public PRPAIN201314UV02MFMIMT700721UV01Subject1 createPRPAIN201314UV02MFMIMT700721UV01Subject1() {
		return new PRPAIN201314UV02MFMIMT700721UV01Subject1();
	}

	public PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest createPRPAIN201314UV02MFMIMT700721UV01RegistrationRequest() {
		return new PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest();
	}

	public PRPAIN201314UV02MFMIMT700721UV01Subject2 createPRPAIN201314UV02MFMIMT700721UV01Subject2() {
		return new PRPAIN201314UV02MFMIMT700721UV01Subject2();
	}

	public MFMIMT700721UV01Author2 createMFMIMT700721UV01Author2() {
		return new MFMIMT700721UV01Author2();
	}

	public COCTMT090003UV01AssignedEntity createCOCTMT090003UV01AssignedEntity() {
		return new COCTMT090003UV01AssignedEntity();
	}

	public COCTMT090003UV01Person createCOCTMT090003UV01Person() {
		return new COCTMT090003UV01Person();
	}

	public COCTMT150003UV03Organization createCOCTMT150003UV03Organization() {
		return new COCTMT150003UV03Organization();
	}

	public COCTMT150003UV03ContactParty createCOCTMT150003UV03ContactParty() {
		return new COCTMT150003UV03ContactParty();
	}

	public PRPAMT201301UV02Patient createPRPAMT201301UV02Patient() {
		return new PRPAMT201301UV02Patient();
	}

	public PRPAMT201301UV02Person createPRPAMT201301UV02Person() {
		return new PRPAMT201301UV02Person();
	}

	public PRPAMT201301UV02BirthPlace createPRPAMT201301UV02BirthPlace() {
		return new PRPAMT201301UV02BirthPlace();
	}

	public PRPAMT201301UV02PersonalRelationship createPRPAMT201301UV02PersonalRelationship() {
		return new PRPAMT201301UV02PersonalRelationship();
	}

	public PRPAMT201301UV02ContactParty createPRPAMT201301UV02ContactParty() {
		return new PRPAMT201301UV02ContactParty();
	}

	public PRPAMT201301UV02Subject4 createPRPAMT201301UV02Subject4() {
		return new PRPAMT201301UV02Subject4();
	}

	public PRPAMT201301UV02AdministrativeObservation createPRPAMT201301UV02AdministrativeObservation() {
		return new PRPAMT201301UV02AdministrativeObservation();
	}

	public PRPAMT201302UV02Patient createPRPAMT201302UV02Patient() {
		return new PRPAMT201302UV02Patient();
	}

	public PRPAMT201302UV02Person createPRPAMT201302UV02Person() {
		return new PRPAMT201302UV02Person();
	}

	public PRPAMT201302UV02BirthPlace createPRPAMT201302UV02BirthPlace() {
		return new PRPAMT201302UV02BirthPlace();
	}

	public PRPAMT201302UV02PersonalRelationship createPRPAMT201302UV02PersonalRelationship() {
		return new PRPAMT201302UV02PersonalRelationship();
	}

	public PRPAMT201302UV02Subject4 createPRPAMT201302UV02Subject4() {
		return new PRPAMT201302UV02Subject4();
	}

	public PRPAMT201302UV02AdministrativeObservation createPRPAMT201302UV02AdministrativeObservation() {
		return new PRPAMT201302UV02AdministrativeObservation();
	}

	public PRPAMT201302UV02PatientId createPRPAMT201302UV02PatientId() {
		return new PRPAMT201302UV02PatientId();
	}

	public PRPAMT201302UV02PatientStatusCode createPRPAMT201302UV02PatientStatusCode() {
		return new PRPAMT201302UV02PatientStatusCode();
	}

	public COCTMT030007UVPerson createCOCTMT030007UVPerson() {
		return new COCTMT030007UVPerson();
	}

	public COCTMT030207UV07Person createCOCTMT030207UV07Person() {
		return new COCTMT030207UV07Person();
	}

	@XmlElementDecl(namespace = NS, name = "family", scope = EN.class)
	public JAXBElement<EnFamily> createENFamily(EnFamily value) {
		return new JAXBElement<EnFamily>(new QName(NS, "family"), EnFamily.class, EN.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "given", scope = EN.class)
	public JAXBElement<EnGiven> createENGiven(EnGiven value) {
		return new JAXBElement<EnGiven>(new QName(NS, "given"), EnGiven.class, EN.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "prefix", scope = EN.class)
	public JAXBElement<EnPrefix> createENPrefix(EnPrefix value) {
		return new JAXBElement<EnPrefix>(new QName(NS, "prefix"), EnPrefix.class, EN.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "streetAddressLine", scope = AD.class)
	public JAXBElement<AdxpStreetAddressLine> createADStreetAddressLine(AdxpStreetAddressLine value) {
		return new JAXBElement<AdxpStreetAddressLine>(new QName(NS, "streetAddressLine"), AdxpStreetAddressLine.class, AD.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "postalCode", scope = AD.class)
	public JAXBElement<AdxpPostalCode> createADPostalCode(AdxpPostalCode value) {
		return new JAXBElement<AdxpPostalCode>(new QName(NS, "postalCode"), AdxpPostalCode.class, AD.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "city", scope = AD.class)
	public JAXBElement<AdxpCity> createADCity(AdxpCity value) {
		return new JAXBElement<AdxpCity>(new QName(NS, "city"), AdxpCity.class, AD.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "country", scope = AD.class)
	public JAXBElement<AdxpCountry> createADCountry(AdxpCountry value) {
		return new JAXBElement<AdxpCountry>(new QName(NS, "country"), AdxpCountry.class, AD.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "additionalLocator", scope = AD.class)
	public JAXBElement<AdxpAdditionalLocator> createADAdditionalLocator(AdxpAdditionalLocator value) {
		return new JAXBElement<AdxpAdditionalLocator>(new QName(NS, "additionalLocator"), AdxpAdditionalLocator.class, AD.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "queryByParameter", scope = PRPAIN201307UV02QUQIMT021001UV01ControlActProcess.class)
	public JAXBElement<PRPAMT201307UV02QueryByParameter> createPRPAIN201307UV02QUQIMT021001UV01ControlActProcessQueryByParameter(PRPAMT201307UV02QueryByParameter value) {
		return new JAXBElement<PRPAMT201307UV02QueryByParameter>(new QName(NS, "queryByParameter"), PRPAMT201307UV02QueryByParameter.class, PRPAIN201307UV02QUQIMT021001UV01ControlActProcess.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "patientPerson", scope = PRPAMT201303UV02Patient.class)
	public JAXBElement<PRPAMT201303UV02Person> createPRPAMT201303UV02PatientPatientPerson(PRPAMT201303UV02Person value) {
		return new JAXBElement<PRPAMT201303UV02Person>(new QName(NS, "patientPerson"), PRPAMT201303UV02Person.class, PRPAMT201303UV02Patient.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "birthPlace", scope = PRPAMT201303UV02Person.class)
	public JAXBElement<PRPAMT201303UV02BirthPlace> createPRPAMT201303UV02PersonBirthPlace(PRPAMT201303UV02BirthPlace value) {
		return new JAXBElement<PRPAMT201303UV02BirthPlace>(new QName(NS, "birthPlace"), PRPAMT201303UV02BirthPlace.class, PRPAMT201303UV02Person.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "relationshipHolder1", scope = PRPAMT201303UV02PersonalRelationship.class)
	public JAXBElement<COCTMT030007UVPerson> createPRPAMT201303UV02PersonalRelationshipRelationshipHolder1(COCTMT030007UVPerson value) {
		return new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder1"), COCTMT030007UVPerson.class, PRPAMT201303UV02PersonalRelationship.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "relationshipHolder2", scope = PRPAMT201303UV02PersonalRelationship.class)
	public JAXBElement<COCTMT030007UVPerson> createPRPAMT201303UV02PersonalRelationshipRelationshipHolder2(COCTMT030007UVPerson value) {
		return new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder2"), COCTMT030007UVPerson.class, PRPAMT201303UV02PersonalRelationship.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "assignedPerson", scope = COCTMT090003UV01AssignedEntity.class)
	public JAXBElement<COCTMT090003UV01Person> createCOCTMT090003UV01AssignedEntityAssignedPerson(COCTMT090003UV01Person value) {
		return new JAXBElement<COCTMT090003UV01Person>(new QName(NS, "assignedPerson"), COCTMT090003UV01Person.class, COCTMT090003UV01AssignedEntity.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "representedOrganization", scope = COCTMT090003UV01AssignedEntity.class)
	public JAXBElement<COCTMT150003UV03Organization> createCOCTMT090003UV01AssignedEntityRepresentedOrganization(COCTMT150003UV03Organization value) {
		return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "representedOrganization"), COCTMT150003UV03Organization.class, COCTMT090003UV01AssignedEntity.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "patientPerson", scope = PRPAMT201301UV02Patient.class)
	public JAXBElement<PRPAMT201301UV02Person> createPRPAMT201301UV02PatientPatientPerson(PRPAMT201301UV02Person value) {
		return new JAXBElement<PRPAMT201301UV02Person>(new QName(NS, "patientPerson"), PRPAMT201301UV02Person.class, PRPAMT201301UV02Patient.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "birthPlace", scope = PRPAMT201301UV02Person.class)
	public JAXBElement<PRPAMT201301UV02BirthPlace> createPRPAMT201301UV02PersonBirthPlace(PRPAMT201301UV02BirthPlace value) {
		return new JAXBElement<PRPAMT201301UV02BirthPlace>(new QName(NS, "birthPlace"), PRPAMT201301UV02BirthPlace.class, PRPAMT201301UV02Person.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "relationshipHolder1", scope = PRPAMT201301UV02PersonalRelationship.class)
	public JAXBElement<COCTMT030007UVPerson> createPRPAMT201301UV02PersonalRelationshipRelationshipHolder1(COCTMT030007UVPerson value) {
		return new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder1"), COCTMT030007UVPerson.class, PRPAMT201301UV02PersonalRelationship.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "contactPerson", scope = PRPAMT201301UV02ContactParty.class)
	public JAXBElement<COCTMT030207UV07Person> createPRPAMT201301UV02ContactPartyContactPerson(COCTMT030207UV07Person value) {
		return new JAXBElement<COCTMT030207UV07Person>(new QName(NS, "contactPerson"), COCTMT030207UV07Person.class, PRPAMT201301UV02ContactParty.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "patientPerson", scope = PRPAMT201302UV02Patient.class)
	public JAXBElement<PRPAMT201302UV02Person> createPRPAMT201302UV02PatientPatientPerson(PRPAMT201302UV02Person value) {
		return new JAXBElement<PRPAMT201302UV02Person>(new QName(NS, "patientPerson"), PRPAMT201302UV02Person.class, PRPAMT201302UV02Patient.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "birthPlace", scope = PRPAMT201302UV02Person.class)
	public JAXBElement<PRPAMT201302UV02BirthPlace> createPRPAMT201302UV02PersonBirthPlace(PRPAMT201302UV02BirthPlace value) {
		return new JAXBElement<PRPAMT201302UV02BirthPlace>(new QName(NS, "birthPlace"), PRPAMT201302UV02BirthPlace.class, PRPAMT201302UV02Person.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "relationshipHolder1", scope = PRPAMT201302UV02PersonalRelationship.class)
	public JAXBElement<COCTMT030007UVPerson> createPRPAMT201302UV02PersonalRelationshipRelationshipHolder1(COCTMT030007UVPerson value) {
		return new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder1"), COCTMT030007UVPerson.class, PRPAMT201302UV02PersonalRelationship.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "contactPerson", scope = PRPAMT201302UV02ContactParty.class)
	public JAXBElement<COCTMT030207UV07Person> createPRPAMT201302UV02ContactPartyContactPerson(COCTMT030207UV07Person value) {
		return new JAXBElement<COCTMT030207UV07Person>(new QName(NS, "contactPerson"), COCTMT030207UV07Person.class, PRPAMT201302UV02ContactParty.class, value);
	}
}
