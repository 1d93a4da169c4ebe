/*
 * Intercepts SOAP traffic with the INSi ports, using the card data and UTC time that the proxies
 * store in it before each call. On an outgoing request, it finds the Security header and, when
 * InsiPort judges the card valid, appends an assertion built from those values, then logs the full
 * message. In test mode it also logs any assertion whose subject NameID has the "VITALE"
 * qualifier. Incoming responses are logged and, in test mode, may be replaced by a message read
 * from a file. For an incoming fault, it reads the subcode, reason and Erreur attributes, then
 * throws an InsiException instead of passing the fault on.
 */
package zenvizo.port.insi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.FileUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Interception des messages SOAP échangés avec l'INSi.
 * 
 * Le rôle de ce handler est de positionner dans le message SOAP d'appel aux ports INSi l'assertion de sécurité
 * correspondant au professionnel de santé connecté. Il trace également les messages échangés et convertit
 * les fautes SOAP reçues en {@link InsiException}.
 * 
 */
public class InsiPortHandler implements SOAPHandler<SOAPMessageContext> {

	protected static Logger log4j = Logger.getLogger("insi");	
	private CpsProfessionnelDeSante cpsPS;
	/**
	 * Mutable and shared across calls; the owning proxy sets it, together with cpsPS, just before
	 * each request.
	 */
	private XMLGregorianCalendar utcTime;
	
	public InsiPortHandler(CpsProfessionnelDeSante cpsPS, XMLGregorianCalendar utcTime) {
		this.cpsPS = cpsPS;
		this.utcTime = utcTime;
	}
	
	public CpsProfessionnelDeSante getCpsProfessionnelDeSante() {
		return cpsPS;
	}
	
	public void setCpsProfessionnelDeSante(CpsProfessionnelDeSante cpsPS) {
		this.cpsPS = cpsPS;
	}
	
	public XMLGregorianCalendar getUtcTime() {
		return utcTime;
	}
	
	public void setUtcTime(XMLGregorianCalendar utcTime) {
		this.utcTime = utcTime;
	}
	
	
	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		log4j.debug("==== InsiPortHandler handleMessage ===============");

		try {
			// The JAX-WS runtime sets this property for every handled message; true means a
			// request being sent, false means a response being received.
			Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
			if (outbound.booleanValue()) {
				log4j.debug("==== REQUETE (MESSAGE SORTANT ORIGINAL) ================");
				log4j.debug(getSoapMessageAsString(context.getMessage()));
				
				SOAPMessage sm = context.getMessage();
				SOAPPart sp = sm.getSOAPPart();
				SOAPEnvelope se = sp.getEnvelope();
				SOAPHeader header = se.getHeader();
				SOAPElement security = null;
				// Only the first header child whose local name is "Security" is kept, whatever its
				// namespace.
				Iterator it = header.getChildElements();
				while (it.hasNext() && security == null) {
					Object o = it.next();
					if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Security")) {
						security = (SOAPElement)o;
					}
				}
				// A missing Security header is an error only when an assertion is to be added;
				// with an invalid card, the request goes out unchanged.
				if (InsiPort.isCpsPSValid(getCpsProfessionnelDeSante())) {
					if (security == null) {
						throw new Exception("Security node not found in message");
					}

					Node assertionNode = InsiPort.getAssertionNode(getCpsProfessionnelDeSante(), getUtcTime());
					// The assertion node belongs to another DOM document, so it is imported with a
					// deep copy before being appended.
					security.appendChild(context.getMessage().getSOAPPart().importNode(assertionNode, true));
				}
				log4j.info("==== REQUETE (MESSAGE SORTANT) DEBUT ====================");
				log4j.info(new Date());
				log4j.info(getSoapMessageAsString(context.getMessage()));
				log4j.info("==== REQUETE (MESSAGE SORTANT) FIN ====================");

				if (InsiTest.isTestActive() && "rechercherInsAvecCarteVitale".equals(InsiTest.getInstance().getCalledService())) {
					log4j.info("==== REQUETE (ASSERTION VITALE) DEBUT ====================");
							
					// Recherche de l'assertion dont le sujet porte un NameID qualifié "VITALE"
					SOAPElement assertionVitale = null;
					// The search goes three levels deep: Assertion, then Subject, then a NameID
					// whose NameQualifier attribute is "VITALE". The first matching Assertion
					// wins.
					if (security != null) {
						it = security.getChildElements();
						while (it.hasNext() && assertionVitale == null) {
							Object o = it.next();
							if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Assertion")) {
								
								SOAPElement subject = null;
								Iterator it2 = ((SOAPElement)o).getChildElements();
								while (it2.hasNext() && subject == null) {
									SOAPElement nameId = null;
									Object o2 = it2.next();
									if (o2 instanceof SOAPElement && ((SOAPElement)o2).getLocalName().equals("Subject")) {
										
										Iterator it3 = ((SOAPElement) o2).getChildElements();
										while (it3.hasNext() && nameId == null) {
											Object o3 = it3.next();
											if (o3 instanceof SOAPElement && ((SOAPElement)o3).getLocalName().equals("NameID")
													&& "VITALE".equals(((SOAPElement)o3).getAttribute("NameQualifier"))) {
												nameId = (SOAPElement)o3;
											}
										}
										if (nameId != null) {
											subject = (SOAPElement)o2;
										}
									}
								}
								if (subject != null) {
									assertionVitale = (SOAPElement)o;
								}
							}
						}
					}
					if (assertionVitale != null) {
						// A separate empty message is built only to log the found assertion on its
						// own.
						MessageFactory factory = MessageFactory.newInstance();
						SOAPMessage message = factory.createMessage();
						SOAPBody body = message.getSOAPBody();
						// A copy of the found element is imported into the new body, so the
						// outgoing request keeps it.
						body.appendChild(message.getSOAPPart().importNode(assertionVitale, true));
						log4j.info(getSoapMessageAsString(message));
					}
					else {
						log4j.info("Aucune assertion Vitale");
					}
					log4j.info("==== REQUETE (ASSERTION VITALE) FIN ====================");
				}				
			} else {
				log4j.info("==== REPONSE (MESSAGE ENTRANT) DEBUT ==================");
				log4j.info(new Date());
				log4j.info(getSoapMessageAsString(context.getMessage()));
				log4j.info("==== REPONSE (MESSAGE ENTRANT) FIN ==================");
				// In test mode, an injection error is logged and swallowed, so the real response
				// still goes through.
				if (InsiTest.isTestActive() && InsiTest.getInstance().getInjection() != null) {
					try {
						injectMessage(context, InsiTest.getInstance().getInjection());
					}
					catch (Exception e) {
						log4j.error("Erreur injection", e);
					}
				}				
			}
		}
		catch (Exception e) {
			// Any failure, including a missing Security header, is rethrown unchecked, and this
			// stops the call.
			throw new RuntimeException(e);			
		}
		// Returning true lets the handler chain go on with the message, whether modified or not.
		return true;
	}

	/**
	 * Logs one line per element name, indented with one tab per depth level, recursing through
	 * child elements.
	 */
	private void printElement(SOAPElement elt, int tab) {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < tab; i++) {
			buff.append("\t");
		}
		buff.append(elt.getLocalName());
		log4j.info(buff.toString());

		Iterator it = elt.getChildElements();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof SOAPElement) {
				printElement((SOAPElement)o, tab+1);
			}
		}
	}
	
	@Override
	public boolean handleFault(SOAPMessageContext context) {
		log4j.debug("==== InsiPortHandler handleFault ===============");

		Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		if (outbound.booleanValue()) {
			// For outgoing faults, false stops further fault handling in the chain without
			// building an InsiException.
			return false;
		}
		
		log4j.info("===== REPONSE - ERREUR (MESSAGE ENTRANT) ===============");
		log4j.info(new Date());
		log4j.info(getSoapMessageAsString(context.getMessage()));
		SOAPElement fault = null;
		String subCode = null;
		String reason = null;
		String[] detail = null;
		SOAPBody body = null;
		try {
			// If the body can't be read, all three fault fields stay null and the generic
			// exception below is thrown.
			body = context.getMessage().getSOAPPart().getEnvelope().getBody();
		}
		catch (Exception e) {
			// corps illisible : on poursuit sans analyse de la faute
		}
		if (body != null) {
			Iterator it = body.getChildElements();
			while (it.hasNext() && fault == null) {
				Object o = it.next();
				if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Fault")) {
					fault = (SOAPElement)o;
				}
			}
			if (fault != null) {
				// Reads the SOAP 1.2 fault children Code, Reason and Detail; other children are
				// ignored.
				it = fault.getChildElements();
				while (it.hasNext() ) {
					Object o = it.next();
					if (o instanceof SOAPElement) {
						SOAPElement elt = (SOAPElement)o;
						if (elt.getLocalName().equals("Code")) {
							subCode = getSubCode(elt);
						}
						else if (elt.getLocalName().equals("Reason")) {
							reason = getReason(elt);
						}
						else if (elt.getLocalName().equals("Detail")) {
							detail = getDetail(elt);
						}
					}
				}
			}
		}
		// Whenever getDetail returns a value, the array has exactly three entries, so these
		// indexes can't overflow; entries are null if no Erreur element was found.
		if (detail != null) {
			log4j.debug("detail[0]:" + detail[0]);
			log4j.debug("detail[1]:" + detail[1]);
			log4j.debug("detail[2]:" + detail[2]);
		}
		else  {
			log4j.debug("detail:null");
		}
		log4j.debug("subCode:" + subCode);
		log4j.debug("reason:" + reason);
		
		// Only for the three listed error codes in test mode is the fault replaced by a file
		// message; returning true hands that message on as the response.
		if (InsiTest.isTestActive() && detail != null && ("insi_101".equals(detail[0]) || "insi_102".equals(detail[0]) || "insi_105".equals(detail[0]))
				&& InsiTest.getInstance().getInjection() != null) {
			try {
				injectMessage(context, InsiTest.getInstance().getInjection());
				return true;
			}
			catch (Exception e) {
				log4j.error("Erreur injection", e);
			}
		}
		
		InsiException exc;
		// The Erreur element's text becomes the message, its code attribute the code and its
		// severite attribute the severity. If no Detail was found, a fixed message with only the
		// reason and subcode is thrown.
		if (detail != null) {
			exc = new InsiException(detail[2]);
			exc.setSeverity(detail[1]);
			exc.setCode(detail[0]);
			exc.setReason(reason);
			exc.setSubCode(subCode);
			throw exc;
		}
		exc = new InsiException("Une erreur est survenue");
		exc.setReason(reason);
		exc.setSubCode(subCode);
		throw exc;
	}
	
	/**
	 * Parses the file as a SOAP 1.2 message and sets it as the context's current message. Read or
	 * parse errors propagate to the caller.
	 */
	private void injectMessage(SOAPMessageContext context, String path)
				throws              Exception {
		File file = new File(path);
		byte[] xml = FileUtility.ReadFile(file);
		log4j.info("===== REPONSE - TEST - MESSAGE INJECTE:[" + file.getName() + "] ===============");
		// Decoded with the platform default charset, for logging only.
		log4j.info(new String(xml));		
		MessageFactory factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
		SOAPMessage message = factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(xml));
		context.setMessage(message);
	}
	
	/**
	 * Returns the Value of the first Subcode directly under Code; deeper nested subcodes are not
	 * read, and any error yields null.
	 */
	private String getSubCode(SOAPElement elt) {
		String value = null;
		try {
			Iterator it = elt.getChildElements();
			while (it.hasNext() && value == null) {
				Object o = it.next();
				if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Subcode")) {
					SOAPElement elt2 = (SOAPElement)o;
					Iterator it2 = elt2.getChildElements();
					while (it2.hasNext() && value == null) {
						Object o2 = it2.next();
						if (o2 instanceof SOAPElement && ((SOAPElement)o2).getLocalName().equals("Value")) {
							value = ((SOAPElement)o2).getValue();
						}
					}
				}
			}
		}
		catch (Exception e) {
			//on fait rien en cas d'erreur
		}
		return value;
	}
	
	/**
	 * Returns the first Text child of Reason, or null if none is found or reading fails.
	 */
	private String getReason(SOAPElement elt) {
		String reason = null;
		try {
			Iterator it = elt.getChildElements();
			while (it.hasNext() && reason == null) {
				Object o = it.next();
				if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Text")) {
					reason = ((SOAPElement)o).getValue();
				}
			}
		}
		catch (Exception e) {
			//on fait rien en cas d'erreur
		}
		return reason;		
	}

	private String[] getDetail(SOAPElement elt) {
		// If the first DOM child is a nested Detail element, the search moves down one level. Any
		// other first node, including a text node, makes the search stay at this level.
		Node child = elt.getFirstChild();
		if (child instanceof SOAPElement && ((SOAPElement)child).getLocalName().equals("Detail")) {
			// élément "Detail" imbriqué dans un autre "Detail" : on descend d'un niveau
			return getDetail((SOAPElement)child);
		}

		String[] detail = new String[3];
		try {
			Iterator it = elt.getChildElements();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Erreur")) {
					// With DOM getAttribute, a missing attribute comes back as an empty string
					// rather than null.
					detail[0] = ((SOAPElement)o).getAttribute("code");
					detail[1] = ((SOAPElement)o).getAttribute("severite");
					detail[2] = ((SOAPElement)o).getValue();
					break;
				}
			}
		}
		catch (Exception e) {
			//on fait rien en cas d'erreur
		}
		return detail;
	}
	
	@Override
	public void close(MessageContext context) {
	}
	
	@Override
	public Set<QName> getHeaders() {
		// Returning null declares no extra header names for this handler to process.
		return null;
	}
	
	public static String getSoapMessageAsString(SOAPMessage message) {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			message.writeTo(os);
			os.close();
			// Serializes the message and decodes it as UTF-8; any failure returns null instead of
			// throwing.
			return new String(os.toByteArray(), Charset.forName("UTF-8"));
		}
		catch (Exception e) {
			return null;
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
			}
			catch (Exception e) {
				// on ne stoppe pas pour ca
			}
		}
	}
}
