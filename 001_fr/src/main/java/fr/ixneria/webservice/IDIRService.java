package fr.ixneria.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import evdeza.bam.ctxbam.ContexteBAM;
import evdeza.lps.ctxlps.ContexteLPS;
import fr.ixneria.insilot2.repunitaire.Resultat;
import fr.ixneria.insilot2.requeteunitaire.Requete;

/**
 * The INS verification service (IDIR): one request of an INS and identity traits to check.
 * The contexts and the message id travel as SOAP headers.
 */
@WebService(name = "IDIRService", targetNamespace = "http://www.ixneria.fr/webservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    fr.ixneria.insilot2.requeteunitaire.ObjectFactory.class,
    fr.ixneria.insilot2.repunitaire.ObjectFactory.class,
    evdeza.ObjectFactory.class,
    oasis.names.tc.saml._2_0.assertion.ObjectFactory.class,
    org.w3._2005._08.addressing.ObjectFactory.class
})
public interface IDIRService {

    @WebMethod(action = "urn:ServiceVerificationIdentiteCertifiee:1.0.0:verifierInsAvecTraitsIdentite")
    @WebResult(name = "ResultatUnitaire", targetNamespace = "http://www.ixneria.fr/INSiLot2/REPUnitaire", partName = "ResultatUnitaire")
    Resultat verifierInsAvecTraitsIdentite(
        @WebParam(name = "RequeteUnitaire", targetNamespace = "http://www.ixneria.fr/INSiLot2/REQueteUnitaire", partName = "RequeteUnitaire")
        Requete RequeteUnitaire,
        @WebParam(name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true, partName = "Security")
        TypeSecurity Security,
        @WebParam(name = "ContexteLPS", targetNamespace = "urn:evdeza:lps:ctxlps", header = true, partName = "ContexteLPS")
        ContexteLPS ContexteLPS,
        @WebParam(name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true, partName = "MessageID")
        AttributedURIType MessageID,
        @WebParam(name = "ContexteBAM", targetNamespace = "urn:evdeza:bam:ctxbam", header = true, partName = "ContexteBAM")
        ContexteBAM ContexteBAM)
        throws Erreur;

}
