package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Stand-in for the DMP kit's GDPPortType (not served by any public registry): the JAX-WS service
 * interface of the DMP's patient record management (GDP_Service, SOAP 1.2, document/literal bare):
 * get the demographics of a patient, create and revise his record.
 */
@WebService(name = "GDP_PortType", targetNamespace = "urn:hl7-org:v3")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface GDPPortType {

	@WebMethod(operationName = "PatientGetDemographics_PRPA_IN201307UV02", action = "urn:hl7-org:v3:PRPA_IN201307UV02")
	@WebResult(name = "PRPA_IN201308UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201308UV02 patientGetDemographicsPRPAIN201307UV02(
			@WebParam(name = "PRPA_IN201307UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201307UV02 body);

	@WebMethod(operationName = "PatientAdd_PRPA_IN201311UV02", action = "urn:hl7-org:v3:PRPA_IN201311UV02")
	@WebResult(name = "PRPA_IN201311UV02Response", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201311UV02ResponseType patientAddPRPAIN201311UV02(
			@WebParam(name = "PRPA_IN201311UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201311UV02 body);

	@WebMethod(operationName = "PatientRevise_PRPA_IN201314UV02", action = "urn:hl7-org:v3:PRPA_IN201314UV02")
	@WebResult(name = "PRPA_IN201314UV02Response", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201314UV02ResponseType patientRevisePRPAIN201314UV02(
			@WebParam(name = "PRPA_IN201314UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201314UV02 body);
}
