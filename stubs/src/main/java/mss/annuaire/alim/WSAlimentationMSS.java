package mss.annuaire.alim;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Stand-in for the JAX-WS interface of the MSS health directory's feed service (not served by any
 * public registry): sends the domains and mailboxes of a structure, answers a ticket.
 */
@WebService(name = "WSAlimentationMSS", targetNamespace = "urn:mss:annuaire:alimentation")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface WSAlimentationMSS {
	@WebMethod
	@WebResult(name = "AlimentationMSSResponse", targetNamespace = "urn:mss:annuaire:alimentation", partName = "response")
	AlimentationMSSResponse alimentationMSS(
			@WebParam(name = "AlimentationMSS", targetNamespace = "urn:mss:annuaire:alimentation", partName = "request") AlimentationMSS request);
}
