package fr.ixneria.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import evdeza.lps.ctxlps.ContexteLPS;
import fr.ixneria.insilot2.arl.ArlLot;
import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requetelot.LotDemandesReq;
import fr.ixneria.mra.communlot.LotDemandes;

/**
 * The batch INS verification service (IVIR): a batch of requests is deposited and
 * acknowledged, then its results are withdrawn by the batch id. The contexts and the message id
 * travel as SOAP headers.
 */
@WebService(name = "IVIRService", targetNamespace = "http://www.ixneria.fr/webservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    fr.ixneria.insilot2.requetelot.ObjectFactory.class,
    fr.ixneria.insilot2.arl.ObjectFactory.class,
    fr.ixneria.insilot2.retrait.ObjectFactory.class,
    fr.ixneria.insilot2.iresultatlot.ObjectFactory.class,
    evdeza.ObjectFactory.class,
    oasis.names.tc.saml._2_0.assertion.ObjectFactory.class,
    org.w3._2005._08.addressing.ObjectFactory.class
})
public interface IVIRService {

    @WebMethod(action = "urn:ServiceVerificationIdentiteCertifieeLot:1.0.0:verifierInsLotDepot")
    @WebResult(name = "ArlDuLotDemandes", targetNamespace = "http://www.ixneria.fr/INSiLOt2/ARL", partName = "ArlDuLotDemandes")
    ArlLot verifierInsLotDepot(
        @WebParam(name = "LotDeRequetes", targetNamespace = "http://www.ixneria.fr/INSiLot2/RequeteLot", partName = "LotDeRequetes")
        LotDemandesReq LotDeRequetes,
        @WebParam(name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true, partName = "Security")
        TypeSecurity Security,
        @WebParam(name = "ContexteLPS", targetNamespace = "urn:evdeza:lps:ctxlps", header = true, partName = "ContexteLPS")
        ContexteLPS ContexteLPS,
        @WebParam(name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true, partName = "MessageID")
        AttributedURIType MessageID)
        throws Erreur;

    @WebMethod(action = "urn:ServiceVerificationIdentiteCertifieeLot:1.0.0:verifierInsLotRetrait")
    @WebResult(name = "LeResultatDuLot", targetNamespace = "http://www.ixneria.fr/INSiLot2/iResultatLot", partName = "LeResultatDuLot")
    ResultatGlobal verifierInsLotRetrait(
        @WebParam(name = "RappelIdLot", targetNamespace = "http://www.ixneria.fr/INSiLot2/Retrait", partName = "RappelIdLot")
        LotDemandes RappelIdLot,
        @WebParam(name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true, partName = "Security")
        TypeSecurity Security,
        @WebParam(name = "ContexteLPS", targetNamespace = "urn:evdeza:lps:ctxlps", header = true, partName = "ContexteLPS")
        ContexteLPS ContexteLPS,
        @WebParam(name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true, partName = "MessageID")
        AttributedURIType MessageID)
        throws Erreur;

}
