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
import fr.ixneria.insirecsans.TraitsDIdentite;
import fr.ixneria.insirecvit.Beneficiaire;
import fr.ixneria.insiresultat.Resultat;

/**
 * The INS search service (ICIR): by the data of a Vitale card or by identity traits. The
 * request is the body element; the security, LPS and BAM contexts and the message id travel
 * as SOAP headers.
 */
@WebService(name = "ICIRService", targetNamespace = "http://www.ixneria.fr/webservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    fr.ixneria.insirecvit.ObjectFactory.class,
    fr.ixneria.insirecsans.ObjectFactory.class,
    fr.ixneria.insiresultat.ObjectFactory.class,
    evdeza.ObjectFactory.class,
    oasis.names.tc.saml._2_0.assertion.ObjectFactory.class,
    org.w3._2005._08.addressing.ObjectFactory.class
})
public interface ICIRService {

    @WebMethod(action = "urn:ServiceIdentiteCertifiee:1.0.0:rechercherInsAvecCarteVitale")
    @WebResult(name = "RESULTAT", targetNamespace = "http://www.ixneria.fr/INSiResultat", partName = "RESULTAT")
    Resultat rechercherInsAvecCarteVitale(
        @WebParam(name = "RECVITALE", targetNamespace = "http://www.ixneria.fr/INSiRecVit", partName = "RECVITALE")
        Beneficiaire RECVITALE,
        @WebParam(name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true, partName = "Security")
        TypeSecurity Security,
        @WebParam(name = "ContexteLPS", targetNamespace = "urn:evdeza:lps:ctxlps", header = true, partName = "ContexteLPS")
        ContexteLPS ContexteLPS,
        @WebParam(name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true, partName = "MessageID")
        AttributedURIType MessageID,
        @WebParam(name = "ContexteBAM", targetNamespace = "urn:evdeza:bam:ctxbam", header = true, partName = "ContexteBAM")
        ContexteBAM ContexteBAM)
        throws Erreur;

    @WebMethod(action = "urn:ServiceIdentiteCertifiee:1.0.0:rechercherInsAvecTraitsIdentite")
    @WebResult(name = "RESULTAT", targetNamespace = "http://www.ixneria.fr/INSiResultat", partName = "RESULTAT")
    Resultat rechercherInsAvecTraitsIdentite(
        @WebParam(name = "RECSANSVITALE", targetNamespace = "http://www.ixneria.fr/INSiRecSans", partName = "RECSANSVITALE")
        TraitsDIdentite RECSANSVITALE,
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
