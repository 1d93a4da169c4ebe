/*
 * Reads a health-professional card (CPS) with its holder PIN, checks the card's authentication
 * certificate, and describes the card in a JSON response. processService gets the PIN, asks
 * CpsTool for the cards, and requires exactly one. It stores that card in the container and runs
 * checkCertificate on the authentication certificate. checkCertificate checks the date, fetches
 * the issuer certificate named in the AIA extension, verifies the signature and asks OCSP.
 * Failures travel as exceptions, often carrying a short token as their message, and processError
 * turns each one into Status, Code and Message fields.
 */
package zenvizo.clisante.cps;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import zenvizo.clisante.Container;
import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.StringUtility;

import sun.security.provider.certpath.OCSP;
import sun.security.x509.AccessDescription;
import sun.security.x509.AuthorityInfoAccessExtension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.URIName;
import sun.security.x509.X509CertImpl;

/**
 * Service handler for card requests. It keeps no state of its own and shares the read card with
 * other handlers only through the container.
 */
public class CpsHandler extends ServiceHandler {

	public CpsHandler(Container container) {
		super(container);
	}

	/**
	 * Fills response in place and does not throw for card or certificate problems, because the
	 * outer catch sends every Throwable to processError.
	 */
	@Override
	public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request,
			JsonObject response) throws HttpException {
		
		try {
			
			log4j.debug("===================== CpsHandler:processService =====================");
			
			// "pinCode" is a fallback key, read only when "codePorteur" is absent or empty.
			String codePorteur = request.getString("codePorteur", null);
			if(StringUtility.isEmpty(codePorteur))
				codePorteur = request.getString("pinCode", null);
			
			// A missing PIN returns before any card access, with Code CODE_CPS_NO_PIN and no
			// exception.
			if(StringUtility.isEmpty(codePorteur)) {
				response.add("Code", CODE_CPS_NO_PIN);
				response.add("Message", "Pas de code porteur");
				response.add("Status", "FAILED");
				return;
			}
			
			// With no "action" key the request counts as a read. The match ignores case, so "READ"
			// works too.
			String action = request.getString("action", "read");
			
			if("read".equalsIgnoreCase(action)) {	
				// Voici le cas standard, qui consiste à lire la carte CPS à partir du code porteur
				CpsTool cpsTool = CpsTool.getInstance();
				CpsInfo[] cpsInfos = cpsTool.getCpsList(codePorteur);
				if (cpsInfos == null || cpsInfos.length == 0) {
					log4j.error("pas de carte CPS détectée");
					// These exception messages are tokens that processError matches exactly, after
					// upper-casing, to choose a Code.
					throw new Exception("CPS_NO_CARD");
				}
				if (cpsInfos.length > 1) {
					log4j.error("Plus d'une carte CPS détectée (" + cpsInfos.length + ")");
					throw new Exception("CPS_MORE_THAN_ONE_CARD");
				}
				
				// The card is stored in the container before its certificate is checked, so it
				// stays stored even when the check below fails.
				getContainer().setCpsContainer(cpsInfos[0]);
				CpsProfessionnelDeSante cpsPS = cpsInfos[0].getProfessionnelDeSante();
				cpsPS.setCodePorteur(codePorteur);
				
				// On renvoie les informations de la carte CPS
				X509Certificate certificate = cpsPS.getAuthCertificate();
				// This inner catch stops certificate failures early, before any certificate or
				// professional fields are added. The error mapping is the same one the outer catch
				// would apply.
				try {
					checkCertificate(certificate);
				} catch(Throwable e) {
					log4j.error("Erreur de certificat", e);
					processError(e, response);
					return;
				}
				
				JsonObject jsonCert = new JsonObject();
				jsonCert.add("nomDuCertificat", "Certificat d'Authentification CPS");
				jsonCert.add("issuerDN", certificate.getIssuerDN().toString());
				jsonCert.add("subjectDN", certificate.getSubjectDN().toString());
				jsonCert.add("subjectName", certificate.getSubjectX500Principal().getName());
				jsonCert.add("notBefore", parseDate(certificate.getNotBefore()));
				jsonCert.add("notAfter", parseDate(certificate.getNotAfter()));
				response.add("certificatAuthentification", jsonCert);
				
				// The signature certificate is not passed to checkCertificate. It is only
				// described, with the same field layout as the authentication certificate.
				certificate = cpsPS.getSignCertificate();
				jsonCert = new JsonObject();
				jsonCert.add("nomDuCertificat", "Certificat de Signature CPS");
				jsonCert.add("issuerDN", certificate.getIssuerDN().toString());
				jsonCert.add("subjectDN", certificate.getSubjectDN().toString());
				jsonCert.add("subjectName", certificate.getSubjectX500Principal().getName());
				jsonCert.add("notBefore", parseDate(certificate.getNotBefore()));
				jsonCert.add("notAfter", parseDate(certificate.getNotAfter()));
				response.add("certificatSignature", jsonCert);
				
				response.add("professionnelDeSante", cpsPS.toJsonObject());
				
				response.add("Status", "OK");
				response.add("Code", CODE_SUCCESS);
			}
			else {
				// An action other than "read" is answered with CODE_CPS_ERROR and no exception.
				response.add("Status", "FAILED");
				response.add("Message", action + ":commande inconnue");
				response.add("Code", CODE_CPS_ERROR);				
			}
			
		} catch (Throwable e) {
			// Every Throwable lands here, so a broken card read still produces a response with
			// Status "FAILED".
			log4j.error("Erreur de lecture de la carte CPS", e);
			processError(e, response);
		}
	}
	
	/**
	 * Steps run in a fixed order: date validity, AIA lookup, issuer download, signature check,
	 * then OCSP. The first failure throws, and the later steps do not run.
	 */
	private void checkCertificate(X509Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException, Exception  {

		InputStream in = null;
		ByteArrayOutputStream buffer = null;
		ByteArrayInputStream bin = null;
		try {
			// On vérifie que le certificat est valide à la date du jour
			certificate.checkValidity();
				
			// Lecture des adresses OCSP et de l'émetteur dans l'extension AIA
			AuthorityInfoAccessExtension aia = ((X509CertImpl)certificate).getAuthorityInfoAccessExtension();
			// The lower-case token "authaccess" becomes "AUTHACCESS" in processError and maps to
			// CODE_CPS_AUTH_INFO_ACCESS_ERROR.
			if(aia == null)
				throw new Exception("authaccess");
			URI ocsp = null;
			URL url = null;
			List<AccessDescription> descriptions = aia.getAccessDescriptions();
			// The loop keeps the URI of an OCSP entry and the URL of a CA-issuers entry. Locations
			// that are not URIs are skipped, and a later entry of the same kind replaces an
			// earlier one.
			for (AccessDescription description : descriptions) {
				if (description.getAccessMethod().equals(AccessDescription.Ad_OCSP_Id)) {
					GeneralName generalName = description.getAccessLocation();
					if (generalName.getType() == GeneralNameInterface.NAME_URI) {
						ocsp = ((URIName) generalName.getName()).getURI();
					}
				}
				else
				if (description.getAccessMethod().equals(AccessDescription.Ad_CAISSUERS_Id)) {
					GeneralName generalName = description.getAccessLocation();
					if (generalName.getType() == GeneralNameInterface.NAME_URI) {
						url = ((URIName) generalName.getName()).getURI().toURL();
					}
				}
				// The loop stops as soon as both locations are known, so any remaining
				// descriptions are not read.
				if(ocsp != null && url != null)
					break;
			}
			
			// Téléchargement du certificat de l'émetteur puis contrôle OCSP
			in = new BufferedInputStream(url.openStream());
			// The issuer download is copied into memory 1024 bytes at a time until read returns
			// -1.
			buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = in.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();	
			byte[] byteArray = buffer.toByteArray();

			// The downloaded bytes are parsed as a single X.509 certificate, which serves as the
			// issuer.
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			bin = new ByteArrayInputStream(byteArray);
			X509Certificate certificateSecu = (X509Certificate) factory.generateCertificate(bin);
			// verify throws unless the card certificate was signed with the downloaded issuer's
			// key. This happens before any OCSP request is sent.
			certificate.verify(certificateSecu.getPublicKey());
			// The issuer certificate is passed both as issuer and as responder certificate, and
			// the revocation status is asked for the current time.
			OCSP.RevocationStatus ocspRevoc = OCSP.check(certificate, certificateSecu, ocsp, certificateSecu, new Date());
			String certStatus = ocspRevoc.getCertStatus().toString();
			// Only "GOOD" passes. "REVOKED" and "UNKNOWN" are thrown as message tokens that
			// processError maps to their own codes.
			if("REVOKED".equals(certStatus) || "UNKNOWN".equals(certStatus)) {
				throw new Exception(certStatus);
			}

		} finally {
			// All three streams are closed whether the check passed or threw.
			if (in != null) in.close();
			if (bin != null) bin.close();
			if (buffer != null) buffer.close();
		}

	}

	/**
	 * Returns whatever processService stored in the container, cast to CpsInfo.
	 */
	private CpsInfo getCpsInfo() {
		return (CpsInfo) getContainer().getCpsContainer();
	}
	
	/**
	 * The result is a short date and time in the JVM's default locale.
	 */
	private String parseDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}
	
	/**
	 * Always sets Status "FAILED", then chooses Code and Message in this order: the exception's
	 * own type, a PKCS#11 exception among its causes, then its message text.
	 */
	private void processError(Throwable e, JsonObject response) {
		response.add("Status", "FAILED");
		// Only an iaik PKCS11Exception thrown directly is handled here. The numeric error code
		// itself becomes Code.
		if (e instanceof iaik.pkcs.pkcs11.wrapper.PKCS11Exception) {
			long errorCode = ((iaik.pkcs.pkcs11.wrapper.PKCS11Exception) e).getErrorCode();
			response.add("Code", errorCode);
			response.add("Cause", "PKCS11Exception");
			if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT) { // 0xA0 = 160
				log4j.error(errorCode + ":Code porteur incorrect");
				response.add("Message", "Code porteur incorrect");
			} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INVALID) { // 0xA1 = 161
				log4j.error(errorCode + ":Code porteur invalide");
				response.add("Message", "Code porteur invalide");
			} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) { // 0x100 = 256
				log4j.error(errorCode + ":Utilisateur déjà connecté");
				response.add("Message", "Utilisateur déjà connecté");
			} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_LOCKED) { // 0xA4 = 164
				log4j.error(errorCode + ":Code porteur bloqué");
				response.add("Message", "Code porteur bloqué");
			} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_KEY_TYPE_INCONSISTENT) { // 0x63 = 99
				log4j.error(errorCode + ":Type de clé inconsistant");
				response.add("Message", "Type de clé inconsistant");
			} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_EXPIRED) { // 0xA3 = 163
				log4j.error(errorCode + ":Code porteur expiré");
				response.add("Message", "Code porteur expiré");
			} else {
				log4j.error(errorCode + ":Erreur PKCS11 ", e);
				response.add("Message", "Erreur PKCS11 :" + e.getMessage());
			}
		} else if (e instanceof CertificateExpiredException) {
			response.add("Code", CODE_CERTIFICATE_EXPIRED);
			response.add("Message", "Le certificat de la carte CPS a expiré");
		} else if (e instanceof CertificateNotYetValidException) {
			response.add("Code", CODE_CERTIFICATE_NOT_YET_VALID);
			response.add("Message", "Le certificat de la carte CPS n'est pas encore valide");
		} else {
			// The cause chain is walked and e is reassigned at each step. The first sun
			// PKCS11Exception found is mapped with the same codes as the iaik branch, then the
			// method returns. If none is found, e ends as the deepest cause.
			while (e.getCause() != null) {
				e = e.getCause();
				if (e instanceof sun.security.pkcs11.wrapper.PKCS11Exception) {
					long errorCode = ((sun.security.pkcs11.wrapper.PKCS11Exception) e).getErrorCode();
					response.add("Code", errorCode);
					response.add("Cause", "PKCS11Exception");
					if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT) {
						log4j.error(errorCode + ":Code porteur incorrect");
						response.add("Message", "Code porteur incorrect");
					} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INVALID) {
						log4j.error(errorCode + ":Code porteur invalide");
						response.add("Message", "Code porteur invalide");
					} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
						log4j.error(errorCode + ":Utilisateur déjà connecté");
						response.add("Message", "Utilisateur déjà connecté");
					} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_LOCKED) {
						log4j.error(errorCode + ":Code porteur bloqué");
						response.add("Message", "Code porteur bloqué");
					} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_KEY_TYPE_INCONSISTENT) {
						log4j.error(errorCode + ":Type de clé inconsistant");
						response.add("Message", "Type de clé inconsistant");
					} else if (errorCode == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_EXPIRED) {
						log4j.error(errorCode + ":Code porteur expiré");
						response.add("Message", "Code porteur expiré");
					} else {
						log4j.error(errorCode + ":Erreur PKCS11 ", e);
						response.add("Message", "Erreur PKCS11 :" + e.getMessage());
					}
					return;
				}
			}
			// The token comes from the deepest cause, not from the outer exception. For example,
			// new Exception("CPS_NO_CARD") has no cause, so mess is "CPS_NO_CARD" and Code becomes
			// CODE_CPS_NO_CARD. A null message gives "" and falls to default.
			String mess = e.getMessage() != null ? e.getMessage().toUpperCase() : "";
			switch (mess) {
				case "CPS_NO_CARD" :
					response.add("Code", CODE_CPS_NO_CARD);
					response.add("Message", "Carte CPS non détectée");
					break;
				case "CPS_NOT_INITIALIZED" :
					response.add("Code", CODE_CPS_NOT_INITIALIZED);
					response.add("Message", "Carte CPS non initialisée. Veuillez réessayer.");
					// Besides answering, this case resets CpsTool so the next request starts from
					// a new instance.
					CpsTool.reinitInstance();
					break;
				case "CPS_MORE_THAN_ONE_CARD" :
					response.add("Code", CODE_CPS_MORE_THAN_ONE_CARD);
					response.add("Message", "Plus d'une carte CPS détectée");
					break;
				case "CRYPTOLIB_NOTFOUND" :
					response.add("Code", CODE_CRYPTOLIB_NOTFOUND);
					response.add("Message", "Les cryptolib ne sont pas installées sur cet ordinateur");
					break;
				case "REVOKED" :
					response.add("Code", CODE_CERTIFICATE_STATUS_REVOKED);
					response.add("Message", "Le certificat de la carte CPS a été révoqué");
					break;
				case "UNKNOWN" :
					response.add("Code", CODE_CERTIFICATE_STATUS_UNKNOWN);
					response.add("Message", "Le statut du certificat de la carte CPS est inconnu");
					break;
				case "AUTHACCESS" :
					response.add("Code", CODE_CPS_AUTH_INFO_ACCESS_ERROR);
					response.add("Message", "Impossible d'accéder aux informations de l'autorité de certification");
					break;
				default :
					response.add("Code", CODE_EXCEPTION);
					// Any message that is not a known token, the deepest cause's included, ends up
					// here with CODE_EXCEPTION.
					response.add("Message", "Erreur générale :" + e.getMessage());
					break;
			}
		}
	}
		
	}
