package com.dmp.kit_editeur.examples.patients.source;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Stand-in for the DMP editor kit's PatientSpecificEndPoint (not served by any public registry):
 * the JAX-WS interface of the patient's web access to his record (the patient is the one named in
 * the request's VIHF token): create it with a first OTP channel, reset it, change the channels.
 */
@WebService(name = "PatientSpecificEndPoint", targetNamespace = "urn:si-dmp-patients")
public interface PatientSpecificEndPoint {

	@WebMethod
	@WebResult(name = "return", targetNamespace = "urn:si-dmp-patients")
	PatientAccessResponse createPatientAccess(
			@WebParam(name = "otpChannelType", targetNamespace = "urn:si-dmp-patients") OtpChannelTypeEnum channel,
			@WebParam(name = "otpChannelValue", targetNamespace = "urn:si-dmp-patients") String value);

	@WebMethod
	@WebResult(name = "return", targetNamespace = "urn:si-dmp-patients")
	PatientAccessResponse updatePatientAccess();

	@WebMethod
	@WebResult(name = "return", targetNamespace = "urn:si-dmp-patients")
	WebServiceResponse patientOTPUpdate(
			@WebParam(name = "otpChannelType", targetNamespace = "urn:si-dmp-patients") OtpChannelTypeEnum channel,
			@WebParam(name = "otpChannelValue", targetNamespace = "urn:si-dmp-patients") String value,
			@WebParam(name = "action", targetNamespace = "urn:si-dmp-patients") ActionTypeEnum action);
}
