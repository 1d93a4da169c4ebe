package zenvizo.port.insi;

import fr.ixneria.insirecsans.TraitsDIdentite;
import fr.ixneria.insirecvit.Beneficiaire;
import fr.ixneria.insiresultat.Resultat;
import fr.ixneria.webservice.Erreur;
import fr.ixneria.webservice.ICIRService;
import fr.ixneria.webservice.ICIRV1;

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
 * Proxy du service ICIRService.
 * 
 */
public class ICIRServiceProxy extends JaxwsBase {
	
	/**
	 * Created lazily on the first call and then reused; createPort never resets it, so later calls
	 * keep the same port and its handler chain.
	 */
	ICIRService port;	
	InsiPort insiPort;
	InsiPortHandler handler;
	
	public ICIRServiceProxy(InsiPort insiPort) {	
		this.insiPort = insiPort;
		// Endpoint and WSDL name are read by the JaxwsBase configure and WSDL lookup the first
		// time the port is built; changing them afterwards does not affect a port already created.
		locationAddress = "https://qualiflps.services-ps.ameli.fr/lps";
		wsdlName = "DESIR_ICIR_EXP_1.5.0.wsdl";
	}
	
	public Object getPort() {
		return port;
	}
	
	/**
	 * Recherche d'un INS à partir des données fournies par la carte Vitale.
	 * 
	 * @param RECVITALE
	 * 		Structure contenant les informations de la carte Vitale relatives au patient.
	 * @param ContexteLPS
	 * 		Données d'identification du Poste de Travail.
	 * @param ContexteBAM
	 * 		Données colportées par le Poste de Travail.
	 * 
	 * @return un objet {@link fr.ixneria.insiresultat.Resultat} contenant le résultat de la recherche.
	 * 
	 * @throws Erreur
	 * @throws GeneralSecurityException
	 * @throws Exception
	 * 
	 */
	@MethodParameterNames("RECVITALE Security ContexteLPS MessageID ContexteBAM")
	public synchronized Resultat rechercherInsAvecCarteVitale(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime, 
				Beneficiaire RECVITALE, TypeSecurity Security, ContexteLPS ContexteLPS, AttributedURIType MessageID, ContexteBAM ContexteBAM)
				throws Erreur, GeneralSecurityException, Exception {
	
		// Must run before the call on every request: it builds the port on first use and rebinds
		// TLS and the handler to this caller's card and time.
		createPort(cpsPS, tlsAuthType, utcTime);
				
		return port.rechercherInsAvecCarteVitale(RECVITALE, Security, ContexteLPS, MessageID, ContexteBAM);
	}
	
	/**
	 * Recherche d'un INS à partir des traits d'identité.
	 * 
	 * @param RECSANSVITALE
	 * 		Structure contenant les traits d'identité du patient.
	 * @param ContexteLPS
	 * 		Données d'identification du Poste de Travail.
	 * @param ContexteBAM
	 * 		Données colportées par le Poste de Travail.
	 * 
	 * @return un objet {@link fr.ixneria.insiresultat.Resultat} contenant le résultat de la recherche.
	 *
	 * @throws Erreur
	 * @throws GeneralSecurityException
	 * @throws Exception
	 */
	@MethodParameterNames("RECSANSVITALE Security ContexteLPS MessageID ContexteBAM")
	public synchronized Resultat rechercherInsAvecTraitsIdentite(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime, 
			TraitsDIdentite RECSANSVITALE, TypeSecurity Security, ContexteLPS ContexteLPS, AttributedURIType MessageID, ContexteBAM ContexteBAM)
			throws Erreur, GeneralSecurityException, Exception {
	
		// Same order as the Vitale search: the handler must carry this caller's card and time
		// before the request leaves.
		createPort(cpsPS, tlsAuthType, utcTime);
		return port.rechercherInsAvecTraitsIdentite(RECSANSVITALE, Security, ContexteLPS, MessageID, ContexteBAM);
	}
	
	/**
	 * Synchronized like its callers; the handler is shared, so its card and time are only
	 * consistent with the request while the proxy lock is held around both setup and call.
	 */
	private synchronized void createPort(CpsProfessionnelDeSante cpsPS, String tlsAuthType, XMLGregorianCalendar utcTime)
							throws GeneralSecurityException, Exception {
	
		if (port == null) {
			configure();
	
			ICIRV1 service = new ICIRV1(getWsdlUrl());
			// Addressing is enabled so the MessageID argument travels as a WS-Addressing header.
			port = service.getICIRService(new WebServiceFeature[] { new AddressingFeature() });
		}
		BindingProvider bindingProvider = (BindingProvider) port;
		// Provider and SSL settings are reapplied on every call, not only at creation, so each
		// request uses the current TLS authentication type.
		configureProvider(bindingProvider);
		insiPort.initSSLContext(bindingProvider, tlsAuthType);
		
		// The handler is added only once; adding it again on each call would stack copies and
		// append several assertions to one Security header.
		if (handler == null) {
			handler = new InsiPortHandler(cpsPS, utcTime);
	        SOAPBinding sb = (SOAPBinding) bindingProvider.getBinding();
	        // The handler list is modified and then set back, because changes to the returned list
	        // take effect only through setHandlerChain.
	        List<Handler> list = sb.getHandlerChain();
	        list.add(handler);
	        sb.setHandlerChain(list);
		}
		else {
			// Reusing the handler means its card and time are overwritten per call; the last
			// caller's values apply to the next outbound message.
			handler.setCpsProfessionnelDeSante(cpsPS);
			handler.setUtcTime(utcTime);
		}
	}	
}
