package com.dmp.kit_editeur.examples.habilitations;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Stand-in for the DMP editor kit's HabilitationsEndPoint (not served by any public registry):
 * the JAX-WS interface that adds or removes a professional's authorization on the record of the
 * patient named in the request's VIHF token.
 */
@WebService(name = "HabilitationsEndPoint", targetNamespace = "urn:si-dmp-habilitations")
public interface HabilitationsEndPoint {

	@WebMethod
	@WebResult(name = "return", targetNamespace = "urn:si-dmp-habilitations")
	WebServiceResponse setAuthorization(
			@WebParam(name = "action", targetNamespace = "urn:si-dmp-habilitations") ActionType action,
			@WebParam(name = "dateFin", targetNamespace = "urn:si-dmp-habilitations") String dateFin);
}
