/*
 * Wraps the batch INS verification SOAP port, which has two calls: one deposits a batch of
 * verification requests, and the other retrieves the results of a batch deposited earlier. Each
 * public call first runs createPort. That method builds the JAX-WS port once from the WSDL with
 * WS-Addressing enabled, then reapplies the provider settings and the TLS context through the
 * shared InsiPort on every call. It also installs one InsiPortHandler, or refreshes it with the
 * caller's card data and time. The port and handler outlive a single call, and the public methods
 * are synchronized. As a result, the handler values set for one call stay in place until that
 * call's request has been sent.
 */
package zenvizo.port.insi;

import fr.ixneria.insilot2.arl.ArlLot;
import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requetelot.LotDemandesReq;
import fr.ixneria.mra.communlot.LotDemandes;
import fr.ixneria.webservice.Erreur;
import fr.ixneria.webservice.IVIRService;
import fr.ixneria.webservice.IVIRV1;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.AddressingFeature;
import javax.xml.ws.soap.SOAPBinding;

import zenvizo.port.jaxws.JaxwsBase;
import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.MethodParameterNames;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import evdeza.lps.ctxlps.ContexteLPS;

public class IVIRServiceProxy extends JaxwsBase {
	
	/**
	 * Stays null until the first createPort, then is reused by every later call.
	 */
	IVIRService port;
	InsiPort insiPort;	
	/**
	 * Added to the binding's handler chain only once; later calls overwrite its card and time
	 * fields instead.
	 */
	InsiPortHandler handler;
	
	/**
	 * Only sets the inherited endpoint address and WSDL name, which configure and getWsdlUrl use
	 * later; no network or SOAP work happens here.
	 */
	public IVIRServiceProxy(InsiPort insiPort) {	
		this.insiPort = insiPort;
		locationAddress = "https://qualiflps.services-ps.ameli.fr/lps";
		wsdlName = "DESIR_IVIR_EXP_1.0.1.wsdl";
	}

	/**
	 * Dépôt d'un lot de requêtes de vérification d'INS.
	 *  
	 * @param LotDeRequetes 
	 * @param Security
	 * @param ContexteLPS
	 * @param MessageID
	 * @return un objet équivalent à {@link fr.ixneria.insilot2.arl.ArlLot}
	 * @throws Erreur
	 * @throws GeneralSecurityException
	 * @throws Exception
	 */
	@MethodParameterNames("LotDeRequetes Security ContexteLPS MessageID")
	public synchronized ArlLot verifierInsLotDepot(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime, 
				LotDemandesReq LotDeRequetes, TypeSecurity Security, ContexteLPS ContexteLPS, AttributedURIType MessageID)
				throws Erreur, GeneralSecurityException, Exception {
		
		// Must precede the port call, because port is null until createPort has run and the
		// handler needs this caller's card and time.
		createPort(cpsPS, tlsAuthType, utcTime);
		return port.verifierInsLotDepot(LotDeRequetes, Security, ContexteLPS, MessageID);
	}
	
	/**
	 * Retrait des résultats d'un lot déposé précédemment.
	 * 
	 * @param RappelIdLot
	 * @param Security
	 * @param ContexteLPS
	 * @param MessageID
	 * @return un objet équivalent à {@link fr.ixneria.insilot2.iresultatlot.ResultatGlobal}
	 * @throws Erreur
	 * @throws GeneralSecurityException
	 * @throws Exception
	 */
	@MethodParameterNames("RappelIdLot Security ContexteLPS MessageID")
	public synchronized ResultatGlobal verifierInsLotRetrait(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime, 
				LotDemandes RappelIdLot, TypeSecurity Security, ContexteLPS ContexteLPS, AttributedURIType MessageID)
				throws Erreur, GeneralSecurityException, Exception {
		
		// Same order as the deposit call: the handler is refreshed first, so the retrieval request
		// carries this caller's assertion.
		createPort(cpsPS, tlsAuthType, utcTime);
		return port.verifierInsLotRetrait(RappelIdLot, Security, ContexteLPS, MessageID);
	}	

	/**
	 * The TLS setup and handler values are reapplied on every call. A reused port therefore still
	 * picks up the current tlsAuthType, card and time.
	 */
	private synchronized void createPort(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime)
							throws GeneralSecurityException, Exception {
	
		if (port == null) {
			// configure runs before getWsdlUrl because the service object is built from the WSDL
			// URL it returns.
			configure();
	
			IVIRV1 service = new IVIRV1(getWsdlUrl());
			port = service.getIVIRService(new WebServiceFeature[] { new AddressingFeature() });
		}
		BindingProvider bindingProvider = (BindingProvider) port;
		configureProvider(bindingProvider);
		// Runs on each call, not just the first, so a different TLS authentication type per call
		// takes effect on the same port.
		insiPort.initSSLContext(bindingProvider, tlsAuthType);
		
		if (handler == null) {
			handler = new InsiPortHandler(cpsPS, utcTime);
	        SOAPBinding sb = (SOAPBinding) bindingProvider.getBinding();
	        // JAX-WS returns a copy of the handler chain, so the modified list has to be set back
	        // for the handler to take effect.
	        List<Handler> list = sb.getHandlerChain();
	        list.add(handler);
	        sb.setHandlerChain(list);			
		}
		else {
			handler.setCpsProfessionnelDeSante(cpsPS);
			handler.setUtcTime(utcTime);
		}	
	}
}
