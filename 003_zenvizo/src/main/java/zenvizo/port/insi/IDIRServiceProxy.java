package zenvizo.port.insi;

import fr.ixneria.insilot2.repunitaire.Resultat;
import fr.ixneria.insilot2.requeteunitaire.Requete;
import fr.ixneria.webservice.Erreur;
import fr.ixneria.webservice.IDIRService;
import fr.ixneria.webservice.IDIRV1;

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

import evdeza.bam.ctxbam.ContexteBAM;
import evdeza.lps.ctxlps.ContexteLPS;

/**
 * Proxy du service IDIRService.
 * 
 */
public class IDIRServiceProxy extends JaxwsBase {
	
	/**
	 * Lazily built on first verification and reused for the life of the proxy.
	 */
	IDIRService port;
	InsiPort insiPort;	
	InsiPortHandler handler;
	
	public IDIRServiceProxy(InsiPort insiPort) {	
		this.insiPort = insiPort;
		locationAddress = "https://qualiflps.services-ps.ameli.fr/lps";
		wsdlName = "DESIR_IDIR_EXP_1.0.1.wsdl";
	}			

	/**
	 * Vérification d'un INS à partir d'une requête composée de traits d'identité.
	 * 
	 * @param RequeteUnitaire
	 * 		Requête de vérification d'un INS.
	 * @param Security
	 * 		Jeton de sécurité fourni.
	 * @param ContexteLPS
	 * 		Données d'identification du Poste de Travail.
	 * @param ContexteBAM
	 * 		Données colportées par le Poste de Travail.
	 * 
	 * @return un objet {@link fr.ixneria.insilot2.repunitaire.Resultat} contenant les éléments de retour correspondant à la demande unitaire.
	 * 
	 * @throws Erreur
	 * @throws GeneralSecurityException
	 * @throws Exception
	 */
	@MethodParameterNames("RequeteUnitaire Security ContexteLPS MessageID ContexteBAM")
	public synchronized Resultat verifierInsAvecTraitsIdentite(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime, 
				Requete RequeteUnitaire, TypeSecurity Security, ContexteLPS ContexteLPS, AttributedURIType MessageID, ContexteBAM ContexteBAM)
	throws Erreur, GeneralSecurityException, Exception {
	
		// Prepares port, TLS and handler state for this caller before the synchronized call, so
		// the request carries this card's assertion.
		createPort(cpsPS, tlsAuthType, utcTime);
		
		return port.verifierInsAvecTraitsIdentite(RequeteUnitaire, Security, ContexteLPS, MessageID, ContexteBAM);
	}
	
	/**
	 * Same lifecycle as the other INSi proxies: one port, one handler, reconfigured on every call.
	 */
	private synchronized void createPort(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime)
							throws GeneralSecurityException, Exception {
	
		if (port == null) {
			configure();
			IDIRV1 service = new IDIRV1(getWsdlUrl());
			port = service.getIDIRService(new WebServiceFeature[] { new AddressingFeature() });
		}
		BindingProvider bindingProvider = (BindingProvider) port;
		// Reapplied each call so a changed TLS authentication type takes effect on the existing
		// port.
		configureProvider(bindingProvider);
		insiPort.initSSLContext(bindingProvider, tlsAuthType);
		
		// Registered once only; a second registration would insert the assertion twice.
		if (handler == null) {
			handler = new InsiPortHandler(cpsPS, utcTime);
	        SOAPBinding sb = (SOAPBinding) bindingProvider.getBinding();
	        List<Handler> list = sb.getHandlerChain();
	        list.add(handler);
	        sb.setHandlerChain(list);			
		}
		else {
			// The single handler takes this caller's card and time; safe only because callers hold
			// the proxy lock through the call.
			handler.setCpsProfessionnelDeSante(cpsPS);
			handler.setUtcTime(utcTime);
		}	
	}	
}
