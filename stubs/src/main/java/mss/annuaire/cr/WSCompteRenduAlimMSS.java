package mss.annuaire.cr;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Stand-in for the JAX-WS interface of the MSS health directory's feed report service (not served
 * by any public registry): the report of a feed, by its ticket.
 */
@WebService(name = "WSCompteRenduAlimMSS", targetNamespace = "urn:mss:annuaire:compte-rendu")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface WSCompteRenduAlimMSS {
	@WebMethod
	@WebResult(name = "CorpsMessageCompteRenduAlimMSSReponse", targetNamespace = "urn:mss:annuaire:compte-rendu", partName = "response")
	CorpsMessageCompteRenduAlimMSSReponse compteRenduAlimMSS(
			@WebParam(name = "CorpsMessageCompteRenduAlimMSS", targetNamespace = "urn:mss:annuaire:compte-rendu", partName = "request") CorpsMessageCompteRenduAlimMSS request);
}
