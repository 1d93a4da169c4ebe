/*
 * Serves card-reader requests for a health-professional (CPS) smart card through a PKCS#11 module
 * driven by the IAIK wrapper, and fills a JSON response with a Status, a Code and a Message.
 * processService first runs initCps, which loads and initializes the cryptolib and keeps the
 * single present token in a fresh container. Then, depending on the request's action, it either
 * logs in with the holder code and calls readAttribute once per object kind or data label, or it
 * tears the module down. readAttribute searches the open session, checks certificates against
 * their issuer and an OCSP responder, and decodes ASN.1 data objects into the professional record
 * held by the container. After a successful read a timer polls the token, and the session field
 * and initDone flag are shared between the request path and that timer's thread.
 */
package zenvizo.clisante.cps;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zenvizo.clisante.Container;
import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.CpsSecteurActivite;
import zenvizo.util.CpsSituationFacturation;
import zenvizo.util.StringUtility;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import sun.security.provider.certpath.OCSP;
import sun.security.x509.AccessDescription;
import sun.security.x509.AuthorityInfoAccessExtension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.URIName;
import sun.security.x509.X509CertImpl;

/**
 * Instance state persists across requests: initialization runs once and is repeated only after an
 * error, a logout or a timer failure clears initDone.
 */
@Deprecated
public class CpsHandlerIAIK extends ServiceHandler {

	private Object tokenMutex = new Object();
	/**
	 * Scan timer and its task; both are null whenever no scan is running, which is how
	 * loadTimerForScan tells that one already exists.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Session opened by the last read request; readAttribute searches it, and the timer task and
	 * error paths close it, but nothing in this class sets it back to null.
	 */
	private Session session;
	/**
	 * Set once initCps has loaded the module and found a single initialized token; cleared on
	 * exceptions, on logout and by the timer, so the next request initializes again.
	 */
	private boolean initDone;

	public CpsHandlerIAIK(Container container) {
		super(container);
	}

	/**
	 * The cast holds for a container stored by initCps; before the first initialization this
	 * yields whatever the container holds, possibly null.
	 */
	private CpsContainerIAIK getCpsContainerIAIK() {
		return (CpsContainerIAIK) getContainer().getCpsContainer();
	}

	/**
	 * Does work only when initDone is false, and then always replaces the container's CPS
	 * container, so keys and card data from an earlier read are dropped. It returns true or
	 * throws; the exception message (for example CPS_NO_CARD) is the key that processService uses
	 * to choose the response code.
	 */
	private boolean initCps() throws Exception {
		if (!initDone) {
			log4j.debug("initialisation CPS");
			CpsContainerIAIK cpsContainer = new CpsContainerIAIK();
			getContainer().setCpsContainer(cpsContainer);
			String cryptolibPath = CpsContainerIAIK.getCryptolibPath();
			File f = new File(cryptolibPath);
			// Checking the file first turns a missing library into the dedicated
			// CRYPTOLIB_NOTFOUND code instead of a loader error.
			if (!f.exists()) {
				throw new Exception("CRYPTOLIB_NOTFOUND");
			}
			// 1°) charger la cryptolib
			Module module = Module.getInstance(cryptolibPath);
			// The module is stored before initialize, so the error path in processService can
			// still finalize it if a later step fails.
			cpsContainer.setModule(module);
			// 2°) initialiser la cryptolib
			try {
				// A module that is already initialized in this process is accepted; IAIK carries
				// the PKCS#11 return value name as the exception message, which is what is
				// compared here.
				module.initialize(null);
			} catch (PKCS11Exception e) {
				if (!"CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e.getMessage())) {
					throw e;
				}
			}
			module.getInfo();
			// 3°) Récupérer la carte CPS
			Slot[] slotsWithToken = module.getSlotList(true);
			// getSlotList(true) lists only slots with a card present, so zero means no card
			// inserted, and more than one is refused because the handler keeps a single token.
			if (slotsWithToken.length == 0) {
				// Pas de carte CPS
				log4j.error("pas de carte CPS détectée");
				throw new Exception("CPS_NO_CARD");
			}
			if (slotsWithToken.length > 1) {
				// Plus d'une carte CPS
				log4j.error("Plus d'une carte CPS détectée (" + slotsWithToken.length + ")");
				throw new Exception("CPS_MORE_THAN_ONE_CARD");
			}
			// Une seule carte CPS
			Token token = slotsWithToken[0].getToken();
			TokenInfo tokenInfo = token.getTokenInfo();
			// An uninitialized token is rejected before being stored, so the new container keeps a
			// null token in that case.
			if (!tokenInfo.isTokenInitialized()) {
				// Le token n'est pas initialisé
				log4j.error("Le token n'est pas initialisé");
				throw new Exception("TOKEN_NOT_INITIALIZED");
			}
			log4j.debug("tokenInfo label:[" + tokenInfo.getLabel() + "]");
			cpsContainer.setToken(token);
			initDone = true;
		}
		return true;
	}

	// copie de la requête sans le code porteur, pour les traces
	private static JsonObject withoutCodePorteur(JsonObject request) {
		// The key is removed from a copy, so the caller's request still holds codePorteur for the
		// login step.
		if (request == null) {
			return null;
		}
		JsonObject copy = new JsonObject(request);
		copy.remove("codePorteur");
		return copy;
	}

	/**
	 * If initialization fails, the call answers FAILED and stops the scan timer. Otherwise the
	 * action field (default read) selects reading the card, logging out, or logging a stored
	 * certificate. A read needs the holder code in codePorteur and ends with the record under
	 * professionnelDeSante. Each catch clears initDone, so the next call reopens the module from
	 * scratch.
	 */
	@Override
	public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException {
		log4j.debug("CpsHandlerIAIK:processService:-----------------------------------------------------");
		log4j.debug("request:" + withoutCodePorteur(request));
		try {
			boolean b = initCps();
			log4j.debug("Initialisation du lecteur de carte CPS:" + b);
		} catch (Exception e) {
			log4j.error("Erreur d'initialisation du lecteur de carte CPS", e);
			// Clearing the flag and finalizing lets the next request load everything again; the
			// finalize error is ignored because the module may be absent, e.g. when the cryptolib
			// file was not found and no module was stored.
			initDone = false;
			try {
				getCpsContainerIAIK().getModule().finalize(null);
			} catch (Exception fe) {
			}
			response.add("Status", "FAILED");
			// The message thrown by initCps picks the code; any other message, such as a PKCS#11
			// return value name from initialize, falls into the general error with the message
			// appended.
			switch (e.getMessage()) {
				case "CPS_NO_CARD":
					response.add("Code", CODE_CPS_NO_CARD);
					response.add("Message", "Carte CPS non détectée");
					break;
				case "CPS_MORE_THAN_ONE_CARD":
					response.add("Code", CODE_CPS_MORE_THAN_ONE_CARD);
					response.add("Message", "Plus d'une carte CPS détectée");
					break;
				case "TOKEN_NOT_INITIALIZED":
					response.add("Code", CODE_CPS_TOKEN_NOT_INITIALIZED);
					response.add("Message", "Le lecteur de carte CPS n'est pas prêt");
					break;
				case "CRYPTOLIB_NOTFOUND":
					response.add("Code", CODE_CRYPTOLIB_NOTFOUND);
					response.add("Message", "Les cryptolib ne sont pas installées sur cet ordinateur");
					break;
				default:
					response.add("Code", CODE_EXCEPTION);
					response.add("Message", "Erreur générale " + e.getMessage());
					break;
			}
			log4j.debug("CpsHandlerIAIK:processService:return 1");
			// No card is ready, so a scan timer left from an earlier read is stopped rather than
			// left polling.
			timerStop();
			return;
		}
		// professionnel de sante que nous tentons de lire sur la carte
		CpsProfessionnelDeSante cpsPS = new CpsProfessionnelDeSante();
		CpsContainerIAIK cpsContainer = getCpsContainerIAIK();
		// readAttribute fetches the record from the container, so it must be attached before any
		// read; each request starts from an empty record.
		cpsContainer.setProfessionnelDeSante(cpsPS);

		try {
			// An action other than the four handled here leaves the response without Status or
			// Code.
			String action = request.getString("action", "read");

			//------------------------------------------------------------------
			//
			//  Login & lecture CPS
			//
			//------------------------------------------------------------------
			if ("read".equalsIgnoreCase(action)) {
				// The holder code is required even when the reader has a protected authentication
				// path, where it is then not passed to login.
				String codePorteur = request.getString("codePorteur", null);
				if (StringUtility.isEmpty(codePorteur)) {
					response.add("Code", CODE_CPS_NO_PIN);
					response.add("Message", "Pas de code porteur");
					response.add("Status", "FAILED");
					log4j.debug("CpsHandlerIAIK:processService:return 2");
					return;
				}
				// Guards the login and readAttribute steps, which dereference the container's
				// token.
				if (cpsContainer.getToken() == null) {
					response.add("Status", "FAILED");
					response.add("Code", CODE_CPS_WRONG_CARD);
					response.add("Message", "La carte détectée n'est pas une carte CPS");
					log4j.debug("CpsHandlerIAIK:processService:return 3");
					return;
				}
				try {
					// Login
					TokenInfo tokenInfoIAIK = cpsContainer.getToken().getTokenInfo();
					// IAIK's openSession(serial, readWrite, application, notify): a serial,
					// read-only session, kept in the field for readAttribute and for the timer.
					session = cpsContainer.getToken().openSession(true, false, null, null);
					if (tokenInfoIAIK.isLoginRequired()) {
						try {
							// With a protected authentication path the PIN is entered on the
							// reader itself, so null is passed; login(true, ...) logs in as the
							// normal user.
							if (tokenInfoIAIK.isProtectedAuthenticationPath()) {
								session.login(true, null);
							} else {
								session.login(true, codePorteur.toCharArray());
							}
						} catch (PKCS11Exception loginError) {
							// Only an existing login is tolerated; a wrong or locked PIN
							// propagates to the catch below, which maps it to a message.
							if (loginError.getErrorCode() != 256L) // CKR_USER_ALREADY_LOGGED_IN
							{
								throw loginError;
							}
							log4j.warn("Utilisateur déjà connecté", loginError);
						}
					}
					// RECUPERER LES INFOS PERSONNELLES DE LA CARTE
					// ============================================
					//------------------------------------------------------------------
					//
					//  Lecture du champ d'un attribut
					//
					//------------------------------------------------------------------
					String test = request.getString("test", null);
					// Test mode reads a single object kind named by test, with label narrowing a
					// data read; the name reaches readAttribute unchanged, so it must already use
					// the lower-case spelling that readAttribute switches on.
					if (test != null) {
						String label = request.getString("label", null);
						if (!readAttribute(test, label, response)) {
							return;
						}
					} //------------------------------------------------------------------
					//
					//  Lecture générale des certificats
					//
					//------------------------------------------------------------------
					else {
						// Lower-casing matters because readAttribute matches kinds with a
						// case-sensitive switch; a list such as 'x509certificate,publickey' reads
						// both kinds in that order.
						String reqAttributes = request.getString("attributes", "default").toLowerCase();
						String[] attributes = null;

						// Nineteen slots: four fixed labels, then indices 4 to 18, filled by the
						// loop below with the fifteen activity labels.
						String labels[] = new String[]{
							"CPS_SIT_FACT",
							"CPS_ID_CARD",
							"CPS_NAME_PS",
							"CPS_INFO_PS",
							null, // Secteur d'activité 1
							null, // 2
							null, // 3
							null, // 4
							null, // 5
							null, // 6
							null, // 7
							null, // 8
							null, // 9
							null, // 10
							null, // 11
							null, // 12
							null, // 13
							null, // 14
							null // 15
						};
						// i runs from 1 to 15 and writes index 3+i, so i = 1 gives
						// CPS_ACTIVITY_01_PS at index 4, and i = 15 gives CPS_ACTIVITY_15_PS at
						// index 18.
						for (int i = 1; i < 16; i++) {
							String act = String.format("CPS_ACTIVITY_%02d_PS", i);
							labels[3 + i] = act;
						}

						// sinon lecture par défaut
						if ("default".equals(reqAttributes)) {
							// The default read takes the certificates, with their issuer and OCSP
							// checks, and then each labelled data object.
							attributes = new String[2];
							attributes[0] = "x509certificate";
							attributes[1] = "data";
						} else {
							attributes = StringUtility.toArray(reqAttributes, ",");
						}
						log4j.debug("request attributes:" + reqAttributes);
						for (int i = 0; i < attributes.length; i++) {
							// Data is read label by label, so each search carries the label and
							// private filters that readAttribute sets; other kinds are searched
							// once without a label.
							if ("data".equalsIgnoreCase(attributes[i])) {
								// lecture de chaque label
								for (int j = 0; j < labels.length; j++) {
									// A false return means readAttribute has already written a
									// FAILED response, so the method stops without adding the
									// record or starting the timer.
									if (!readAttribute(attributes[i], labels[j], response)) {
										return;
									}
								}
							} else {
								if (!readAttribute(attributes[i], null, response)) {
									return;
								}
							}
						}
					}
					//---------------------------------------------------------------------
					// Terminé.
					//---------------------------------------------------------------------
					session.closeSession();
					// Reached only when each readAttribute call returned true; certificate details
					// were already added to the response by readAttribute.
					response.add("professionnelDeSante", cpsPS.toJsonObject());
					response.add("Status", "OK");
					response.add("Code", CODE_SUCCESS);
					log4j.debug("Professionnel de sante:" + cpsPS);
					// Fin de lecture : surveiller un éventuel changement de carte
					// => scan toutes les 10s
					loadTimerForScan();
				} catch (Throwable e) {
					// Catches Throwable, so even errors inside readAttribute become a FAILED
					// answer; a PKCS#11 error reports its numeric return value as Code instead of
					// a handler code.
					log4j.error("Exception", e);
					response.add("Status", "FAILED");
					if (e instanceof PKCS11Exception) {
						long errorCode = ((PKCS11Exception) e).getErrorCode();
						response.add("Code", errorCode);
						response.add("Cause", "PKCS11Exception");
						if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT) { // 0xA0
							log4j.error(errorCode + ":Code porteur incorrect");
							response.add("Message", "Code porteur incorrect");
						} else if (errorCode == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) { // 0x100
							log4j.error(errorCode + ":Utilisateur déjà connecté");
							response.add("Message", "Utilisateur déjà connecté");
						} else if (errorCode == PKCS11Constants.CKR_PIN_LOCKED) { // 0xA4
							log4j.error(errorCode + ":Code porteur bloqué");
							response.add("Message", "Code porteur bloqué");
						} else if (errorCode == PKCS11Constants.CKR_KEY_TYPE_INCONSISTENT) { // 0x63
							log4j.error(errorCode + ":Type de clé inconsistant");
							response.add("Message", "Type de clé inconsistant");
						} else {
							log4j.error(errorCode + ":Erreur PKCS11 ", e);
							response.add("Message", "Erreur PKCS11 :" + e.getMessage());
						}

					} else {
						log4j.error("Erreur générale ");
						response.add("Code", CODE_EXCEPTION);
						response.add("Message", "Erreur générale " + e.getMessage());
					}
					// Forcing re-initialization after a failed read makes the next request reload
					// the module and token rather than reuse this state.
					initDone = false;
					timerStop();
				}
			} //------------------------------------------------------------------
			//
			//  Fin de session
			//
			//------------------------------------------------------------------
			else if ("logout".equalsIgnoreCase(action)) {
				// Logout stops polling first, then closes every session on the token and finalizes
				// the module; with initDone cleared, the next read initializes again.
				timerStop();
				initDone = false;
				cpsContainer.getToken().closeAllSessions();
				cpsContainer.getModule().finalize(null);
				try {
					// Logout does not clear the session field, so this message reflects whether
					// any read has opened a session on this handler.
					if (session != null) {
						response.add("Message", "Fin de session");
					} else {
						response.add("Message", "Pas de session ouverte");
					}
					response.add("Code", CODE_SUCCESS);
					response.add("Status", "OK");
					log4j.debug("CpsHandlerIAIK:processService:return 6");
				} catch (Exception e) {
					log4j.error("Erreur générale ", e);
					response.add("Status", "FAILED");
					response.add("Code", CODE_EXCEPTION);
					response.add("Message", "Erreur générale " + e.getMessage());
					log4j.debug("CpsHandlerIAIK:processService:return 7");
					return;
				}
			} else if ("certifAuth".equalsIgnoreCase(action)) {
				// Only logs the certificate stored by an earlier read; nothing is added to the
				// response, which carries no Status.
				log4j.debug(cpsContainer.getAuthentification());
			} else if ("certifSign".equalsIgnoreCase(action)) {
				log4j.debug(cpsContainer.getSignature());
			}
		} catch (Exception e) {
			// Reached for exceptions outside the inner read catch, such as a failing
			// closeAllSessions or finalize during logout; PKCS#11 return value names in the
			// message map to their numeric codes.
			log4j.error("Erreur de lecture de la carte CPS", e);
			response.add("Status", "FAILED");
			switch (e.getMessage()) {
				case "CKR_PIN_INCORRECT":
					response.add("Code", PKCS11Constants.CKR_PIN_INCORRECT);
					response.add("Message", "Code porteur incorrect");
					try {
						// After a wrong PIN, the search and the session are ended in separate
						// tries, each error only logged, so one failure does not skip the other.
						session.findObjectsFinal();
					} catch (TokenException findError) {
						log4j.error(findError.getMessage());
					}
					try {
						session.closeSession();
					} catch (TokenException closeError) {
						log4j.error(closeError.getMessage());
					}
					break;
				case "CKR_PIN_LOCKED":
					response.add("Code", PKCS11Constants.CKR_PIN_LOCKED);
					response.add("Message", "Code porteur bloqué");
					break;
				case "CKR_USER_ALREADY_LOGGED_IN":
					response.add("Code", PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN);
					response.add("Message", "Utilisateur déjà connecté");
					break;
				default:
					response.add("Code", CODE_EXCEPTION);
					response.add("Message", "Erreur générale " + e.getMessage());
					break;
			}
			initDone = false;
			timerStop();
		}

	}

	/**
	 * Big-endian: bytes[0] is the most significant byte, so {0x00, 0x00, 0x01, 0x02} gives 258;
	 * each mask keeps a negative byte from sign-extending. It needs at least four bytes, and a
	 * first byte of 0x80 or more yields a negative int.
	 */
	int fromByteArray(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24)
				| ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8)
				| ((bytes[3] & 0xFF) << 0);
	}

	/**
	 * Builds a search template for the object kind in what, finds each matching object in the
	 * current session and decodes it by its class, filling the container and the record shared
	 * with processService. It returns false after writing a FAILED response, true otherwise;
	 * unknown kinds or data labels throw. Requires an open, logged-in session and the container's
	 * record to be set.
	 */
	private boolean readAttribute(String what, String dataLabel, JsonObject response) throws Exception {
		log4j.debug("--------------------------------------------------------------------------------");
		log4j.debug("readAttribute what:[" + what + "] dataLabel:[" + dataLabel + "]");
		CpsContainerIAIK cpsContainer = getCpsContainerIAIK();
		CpsProfessionnelDeSante cpsPS = cpsContainer.getProfessionnelDeSante();

		iaik.pkcs.pkcs11.objects.Object template;
		Storage storage = null;
		// Kind names match case-sensitively; the _signature and _auth variants narrow the search
		// by certificate label or by the sign or verify flag.
		switch (what) {
			case "x509certificate":
				template = new X509PublicKeyCertificate();
				break;
			case "x509certificate_signature":
				template = new X509PublicKeyCertificate();
				((X509PublicKeyCertificate) template).getLabel().setCharArrayValue("Certificat de Signature CPS".toCharArray());
				break;
			case "x509certificate_auth":
				template = new X509PublicKeyCertificate();
				((X509PublicKeyCertificate) template).getLabel().setCharArrayValue("Certificat d'Authentification CPS".toCharArray());
				break;
			case "data":
				template = new Data();
				// With a null label no attribute is set on the template, so the search returns
				// every data object the session can see.
				if (dataLabel != null) {
					String lab = dataLabel.toUpperCase();
					if (lab.startsWith("CPS_ACTIVITY_") || lab.equals("CPS_SIT_FACT") || lab.equals("CPS_ID_CARD") || lab.equals("CPS_NAME_PS") || lab.equals("CPS_INFO_PS")) {
						((Data) template).getLabel().setCharArrayValue(lab.toCharArray());
						((Storage) template).getToken().setBooleanValue(true);
						// Billing-situation and activity objects are flagged private, so they are
						// found only in a session where the user is logged in; the name, info and
						// card-ID objects are searched as public.
						if (lab.equals("CPS_SIT_FACT") || lab.startsWith("CPS_ACTIVITY_")) {
							// privé
							((Storage) template).getPrivate().setBooleanValue(true);
						} else {
							((Storage) template).getPrivate().setBooleanValue(false);
						}
					} else if (lab.equals("CPS_DATA") || lab.equals("CPS_DIR") || lab.equals("CPS_ATR") || lab.equals("CPS_TECH_1") || lab.equals("CPS_TECH_2") || lab.equals("CPS_ID_TECH") || lab.equals("CPS_LANG_PS")) {
						// label connu : recherche sans filtre sur le label
					} else {
						// An unrecognized label propagates as an exception, which processService
						// turns into a FAILED response.
						throw new RuntimeException("Le label d'attribut data '" + dataLabel + "' est inconnu.");
					}
				}
				break;
			case "privatekey":
				template = new RSAPrivateKey();
				break;
			case "privatekey_signature":
				template = new RSAPrivateKey();
				((RSAPrivateKey) template).getSign().setBooleanValue(true);
				break;
			case "privatekey_auth":
				template = new RSAPrivateKey();
				((RSAPrivateKey) template).getSign().setBooleanValue(false);
				break;
			case "publickey":
				template = new RSAPublicKey();
				break;
			case "publickey_signature":
				template = new RSAPublicKey();
				((RSAPublicKey) template).getVerify().setBooleanValue(true);
				break;
			case "publickey_auth":
				template = new RSAPublicKey();
				((RSAPublicKey) template).getVerify().setBooleanValue(false);
				break;
			default:
				throw new RuntimeException(what + ":attribut inconnu");
		}
		// PKCS#11 allows one active search per session, ended by findObjectsFinal;
		// Integer.MAX_VALUE asks for all matches in one call.
		session.findObjectsInit(template);
		iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(Integer.MAX_VALUE);
		log4j.debug("SESSION OBJECTS:" + objects.length);
		// Created on the first certificate of this call and reused for that certificate's issuer.
		CertificateFactory x509CertificateFactory = null;
		for (int k = 0; k < objects.length; k++) {
			iaik.pkcs.pkcs11.objects.Object ob = objects[k];
			log4j.debug("COUNTER:" + k + " +++++++++++++++++");
			log4j.debug("OBJECT HANDLE:" + ob.getObjectHandle());
			log4j.debug("OBJECT CLASS:" + ob.getClass());
			if (ob instanceof X509PublicKeyCertificate) {
				log4j.debug("IS PRIVATE:" + ((X509PublicKeyCertificate) ob).getPrivate());
				log4j.debug(((X509PublicKeyCertificate) ob).getLabel());

				// The token-side label of the certificate object is reported back as
				// nomDuCertificat.
				String nomDuCertificat = ((X509PublicKeyCertificate) ob).getLabel().toString();
				try {

					// Recherche du couple (certificat, certificat issuer)
					// ---------------------------------------------------
					byte[] encodedCertificate = ((X509PublicKeyCertificate) ob).getValue().getByteArrayValue();
					if (x509CertificateFactory == null) {
						x509CertificateFactory = CertificateFactory.getInstance("X.509");
					}
					X509Certificate certificate = (X509Certificate) x509CertificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
					log4j.debug("certificate:");
					log4j.debug(certificate);
					X509Certificate certificateSecu;
					// getKeyUsage returns null when the extension is absent; the later index then
					// throws and ends in the general error branch.
					boolean[] keyusage = certificate.getKeyUsage();
					// The cast to the JDK's internal X509CertImpl relies on the platform's default
					// X.509 factory, whose certificates are of that class, to reach the authority
					// information access extension.
					X509CertImpl x509cert = (X509CertImpl) certificate;
					AuthorityInfoAccessExtension aia = x509cert.getAuthorityInfoAccessExtension();
					// Without that extension neither the issuer certificate nor the OCSP responder
					// can be located, so the read fails with a dedicated code.
					if (aia == null) {
						response.add("Status", "FAILED");
						response.add("Code", CODE_CPS_AUTH_INFO_ACCESS_ERROR);
						response.add("Message", "Impossible d'accéder aux informations de l'autorité de certification");
						log4j.debug("CpsHandlerIAIK:processService:return 4");
						return false;
					}
					URI _uriOCSP = null;
					URL _uriCA = null;
					List<AccessDescription> descriptions = aia.getAccessDescriptions();
					// Scans each access description; if two carry the same method, the last URI
					// wins, and a non-URI location is skipped, leaving the value null.
					for (AccessDescription description : descriptions) {
						if (description.getAccessMethod().equals(AccessDescription.Ad_OCSP_Id)) {
							GeneralName generalName = description.getAccessLocation();
							if (generalName.getType() == GeneralNameInterface.NAME_URI) {
								URIName uriName = (URIName) generalName.getName();
								_uriOCSP = uriName.getURI();
							}
						}
						if (description.getAccessMethod().equals(AccessDescription.Ad_CAISSUERS_Id)) {
							GeneralName generalName = description.getAccessLocation();
							if (generalName.getType() == GeneralNameInterface.NAME_URI) {
								URIName uriName = (URIName) generalName.getName();
								_uriCA = uriName.getURI().toURL();
							}
						}
					}
					// Fetch SECU from the URL
					InputStream certIn = new BufferedInputStream(_uriCA.openStream());
					// The issuer certificate is read fully into memory in 1 KB chunks before
					// parsing; if no CA issuers URI was found, opening the null URL throws and
					// ends in the general error below.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] data = new byte[1024];
					int nRead;
					while ((nRead = certIn.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}
					buffer.flush();
					byte[] byteArray = buffer.toByteArray();

					certificateSecu = (X509Certificate) x509CertificateFactory.generateCertificate(new ByteArrayInputStream(byteArray));
					// The card certificate must be signed by the downloaded issuer; a mismatch
					// throws and ends in the general error branch.
					certificate.verify(certificateSecu.getPublicKey());
					// Queries the responder named in the certificate for its status now, using the
					// issuer certificate both as issuer and as the responder's signing
					// certificate.
					OCSP.RevocationStatus ocspRevoc = OCSP.check(certificate, certificateSecu, _uriOCSP, certificateSecu, new Date());
					log4j.debug("CERTIFICAT SATUS:" + ocspRevoc.getCertStatus());
					// The status is compared by its text: GOOD continues, while REVOKED and
					// UNKNOWN stop the read.
					String certStatus = ocspRevoc.getCertStatus().toString();

					// An expired or not yet valid card certificate throws here, before the status
					// test, and is reported as a general error.
					certificate.checkValidity();
					if ("REVOKED".equals(certStatus) || "UNKNOWN".equals(certStatus)) {
						response.add("Status", "FAILED");
						if ("REVOKED".equals(certStatus)) {
							response.add("Code", CODE_CERTIFICATE_STATUS_REVOKED);
							response.add("Message", "Le certificat de la carte CPS est révoqué");
						} else {
							response.add("Code", CODE_CERTIFICATE_STATUS_UNKNOWN);
							response.add("Message", "Le statut du certificat de la carte CPS est inconnu");
						}
						// A revoked or unknown certificate also closes all sessions and finalizes
						// the module, so nothing else is read from this card.
						initDone = false;
						cpsContainer.getToken().closeAllSessions();
						cpsContainer.getModule().finalize(null);
						log4j.debug("CpsHandlerIAIK:processService:return 5");
						return false;
					}

					// Noter : keyusage sur 9 
					// 0: digitalSignature
					// 1: nonRepudiation
					// 2: keyEncipherment
					// 3: dataEncipherment
					// 4: keyAgreement
					// 5: keyCertSign
					// 6: cRLSign
					// 7: encipherOnly
					// 8: decipherOnly
					if (keyusage[1]) {
						// nonRepudiation set: the certificate is stored in the container and in
						// the record as the signature one, and summarized in the response.
						log4j.debug("keyusage[1]=true:certificat de signature");
						cpsContainer.setSignature(certificate);
						cpsPS.setSignCertificate(certificate);
						JsonObject signatureJson = new JsonObject();

						signatureJson.add("nomDuCertificat", nomDuCertificat);
						signatureJson.add("issuerDN", certificate.getIssuerDN().toString());
						signatureJson.add("subjectDN", certificate.getSubjectDN().toString());
						signatureJson.add("subjectName", certificate.getSubjectX500Principal().getName());

						// parseDate uses the platform's default locale, so the text of notBefore
						// and notAfter can differ between machines.
						signatureJson.add("notBefore", parseDate(certificate.getNotBefore()));
						signatureJson.add("notAfter", parseDate(certificate.getNotAfter()));
						response.add("certificatSignature", signatureJson);
						log4j.debug("signatureJson:");
						log4j.debug(signatureJson);
					} else {
						// Any certificate without nonRepudiation lands here, including one found
						// by an x509certificate_auth search.
						log4j.debug("keyusage[1]=false:certificat d'authentification");
						cpsContainer.setAuthentification(certificate);
						cpsPS.setAuthCertificate(certificate);

						// Extensions lues dans le certificat d'authentification :
						// - 1.2.250.1.71.1.2.2: Type de Carte CPS
						// - 1.2.250.1.71.1.2.7: Fonction du PS
						// - 1.2.250.1.71.1.2.8: Future Fonction du PS (formation)
						byteArray = certificate.getExtensionValue("1.2.250.1.71.1.2.7");
						// getExtensionValue returns the DER OCTET STRING that wraps the extension
						// value; only its last byte is taken as the code, which assumes a one-byte
						// value at the end.
						if (byteArray != null) {
							log4j.debug("FONCTION_PS (1.2.250.1.71.1.2.7):" + StringUtility.toHexa(byteArray));
							cpsPS.setFonctionPS(FONCTION_PS.get(byteArray[byteArray.length - 1]));
							log4j.debug("	Fonction PS:"+cpsPS.getFonctionPS());
							
						}
						byteArray = certificate.getExtensionValue("1.2.250.1.71.1.2.8");
						if (byteArray != null) {
							// The same last-byte rule, looked up in the training-function table.
							cpsPS.setFutureFonctionPS(FONCTION_PS_FORMATION.get(byteArray[byteArray.length - 1]));
							log4j.debug("	FutureFonction PS:"+cpsPS.getFutureFonctionPS());
						}
						byteArray = certificate.getExtensionValue("1.2.250.1.71.1.2.2");
						if (byteArray != null) {
							// The last byte is a direct array index, so a value past the table's
							// end, or a byte of 0x80 or more (negative in Java), throws and ends
							// in the general error.
							cpsPS.setTypeCarte(CpsTool.TypeCarte[byteArray[byteArray.length - 1]]);
							log4j.debug("	Type Carte:"+cpsPS.getTypeCarte());
						}

						JsonObject authentificationJson = new JsonObject();
						authentificationJson.add("nomDuCertificat", nomDuCertificat);
						authentificationJson.add("issuerDN", certificate.getIssuerDN().toString());
						authentificationJson.add("subjectDN", certificate.getSubjectDN().toString());
						authentificationJson.add("subjectName", certificate.getSubjectX500Principal().getName());
						authentificationJson.add("notBefore", parseDate(certificate.getNotBefore()));
						authentificationJson.add("notAfter", parseDate(certificate.getNotAfter()));
						response.add("certificatAuthentification", authentificationJson);

						log4j.debug("authentificationJson:");
						log4j.debug(authentificationJson);
					}
				} // try
				catch (Exception e) {
					// Any exception while fetching, verifying or decoding a certificate, including
					// a failed OCSP request, is reported as a general error and stops the read.
					log4j.error("Could not decode this X509PublicKeyCertificate :" + e.toString());
					log4j.error(e);
					response.add("Status", "FAILED");
					response.add("Code", CODE_EXCEPTION);
					response.add("Message", "Erreur générale " + e.getMessage());
					log4j.debug("CpsHandlerIAIK:processService:return 8");
					return false;
				}

			} // X509PublicKeyCertificate
			else if (ob instanceof Data) //-------------------------------------------------
			{
				log4j.debug("DATA LABEL :" + ((Data) ob).getLabel());
				// The value may be absent, so its hex dump is printed only when present.
				if (((Data) ob).getValue() != null) {
					log4j.debug("DATA VALUE :" + ((Data) ob).getValue().toString(true));
				} else {
					log4j.debug("DATA VALUE :null");
				}

				// Informations pro santé
				String label = ((Data) ob).getLabel().toString();
				// Data objects are dispatched by label; the info, name, ID-card and activity tests
				// ignore case, while CPS_SIT_FACT must match exactly.
				if (LABEL_DATA.CPS_INFO_PS.name().equalsIgnoreCase(label)) {
					log4j.debug("DATA TYPE :CPS_INFO_PS");

					// The value is an application-specific ASN.1 wrapper around a SEQUENCE of
					// context-tagged fields; only tags 1 (code) and 5 (speciality code) are kept,
					// and other tags are logged and skipped.
					byte[] asn1_Data = ((Data) ob).getValue().getByteArrayValue();
					ASN1InputStream in = new ASN1InputStream(asn1_Data);
					DERApplicationSpecific primitive = (DERApplicationSpecific) in.readObject();
					ASN1Sequence seq = (ASN1Sequence) primitive.getObject(BERTags.SEQUENCE);
					Enumeration<DERTaggedObject> secEnum = seq.getObjects();
					while (secEnum.hasMoreElements()) {
						DERTaggedObject seqObj = secEnum.nextElement();
						log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
						log4j.debug("	parsed:[" + parseASN1(seqObj) + "]");
						switch (seqObj.getTagNo()) {
							case 1: // Code
								cpsPS.setCode(parseASN1(seqObj));
								log4j.debug("	Code PS:"+cpsPS.getCode());
								break;

							case 5: // Code specialité
								cpsPS.setCodeSpecialite(parseASN1(seqObj));
								log4j.debug("	CodeSpecialite PS:"+cpsPS.getCodeSpecialite());
								break;
						}

					}
					in.close();
				} // CPS_INFO_PS
				else if (LABEL_DATA.CPS_NAME_PS.name().equalsIgnoreCase(label)) {
					log4j.debug("DATA TYPE :CPS_NAME_PS");

					// Same layout as the info object: tag 1 gives the surname and tag 3 the first
					// name, each decoded by parseASN1.
					byte[] asn1_Data = ((Data) ob).getValue().getByteArrayValue();
					ASN1InputStream in = new ASN1InputStream(asn1_Data);
					DERApplicationSpecific primitive = (DERApplicationSpecific) in.readObject();
					ASN1Sequence seq = (ASN1Sequence) primitive.getObject(BERTags.SEQUENCE);
					Enumeration<DERTaggedObject> secEnum = seq.getObjects();
					while (secEnum.hasMoreElements()) {
						DERTaggedObject seqObj = secEnum.nextElement();
						log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
						log4j.debug("	parsed:[" + parseASN1(seqObj) + "]");
						switch (seqObj.getTagNo()) {
							case 1: // Nom
								cpsPS.setNom(parseASN1(seqObj));
								log4j.debug("	Nom PS:"+cpsPS.getNom());
								break;
							case 3: // Prenom
								cpsPS.setPrenom(parseASN1(seqObj));
								log4j.debug("	Prenom PS:"+cpsPS.getPrenom());
								break;
						}
					}
					in.close();
				} // CPS_NAME_PS
				else if (LABEL_DATA.CPS_SIT_FACT.name().equals(label)) {
					//SEQUENCE {
					//    SEQUENCE {
					//        lienLogistique : UTF8 ('Nj')
					//        idFacturation : UTF8 ('')
					//        infosConventionnelles : UTF8 ('')
					//        agrements : UTF8 ('')
					//        autorisationSignature : UTF8 ('')
					//    }
					//}

					log4j.debug("DATA TYPE :CPS_SIT_FACT");
					// Each element of the outer sequence is a tagged inner SEQUENCE describing one
					// billing situation, so a card with two situations yields a list of two.
					byte[] asn1_Data = ((Data) ob).getValue().getByteArrayValue();
					ASN1InputStream in = new ASN1InputStream(asn1_Data);
					DERApplicationSpecific primitive = (DERApplicationSpecific) in.readObject();
					DERSequence derSequence;
					ASN1Sequence seq = (ASN1Sequence) primitive.getObject(BERTags.SEQUENCE);
					Enumeration<DERTaggedObject> secEnum = seq.getObjects();
					ArrayList<CpsSituationFacturation> list = null;
					CpsSituationFacturation sf;
					while (secEnum.hasMoreElements()) {
						if (list == null) {
							list = new ArrayList<>();
						}
						DERTaggedObject seqObj = secEnum.nextElement();
						log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
						// Inner fields are mapped by position (0 to 4), not by tag; positions past
						// 4 are logged but dropped.
						derSequence = (DERSequence) seqObj.getObject();
						sf = null;
						int total = derSequence.size();
						for (int i = 0; i < total; i++) {
							if (sf == null) {
								sf = new CpsSituationFacturation();
							}
							seqObj = (DERTaggedObject) derSequence.getObjectAt(i);
							log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
							log4j.debug("	parsed:[" + parseASN1(seqObj) + "]");
							// Unlike the other objects, these values keep BouncyCastle's text form
							// of the content: an octet string prints as '#' followed by hex, so
							// after the '#' is stripped the stored value is hex text, not decoded
							// characters.
							String val = seqObj.getObject().toString(); // "#0830444E42";
							if (val.startsWith("#")) {
								val = val.substring(1);
							}
							switch (i) {
								case 0:
									sf.setLienLogistique(val);
									break;
								case 1:
									sf.setIdFacturation(val);
									break;
								case 2:
									sf.setInfosConventionnelles(val);
									break;
								case 3:
									sf.setAgrements(val);
									break;
								case 4:
									sf.setAutorisationSignature(val);
									break;
							}
						}
						// sf stays null only for an empty inner sequence, which is then left out
						// of the list.
						if (sf != null) {
							list.add(sf);
						}
					}
					// The record's list is set only when at least one situation was decoded; an
					// empty outer sequence leaves it untouched.
					if (list != null && list.size() > 0) {
						cpsPS.setSituationFacturation(list);
						log4j.debug("	SituationFacturation PS:"+cpsPS.getSituationFacturation());
					}
					in.close();
				} // CPS_SIT_FACT
				else if (LABEL_DATA.CPS_ID_CARD.name().equalsIgnoreCase(label)) {

					log4j.debug("DATA TYPE :CPS_ID_CARD");

					byte[] asn1_Data = ((Data) ob).getValue().getByteArrayValue();
					ASN1InputStream in = new ASN1InputStream(asn1_Data);
					DERApplicationSpecific primitive = (DERApplicationSpecific) in.readObject();
					// The stream can be closed early because the object is already decoded;
					// identification fields are only logged and nothing is stored in the record.
					in.close();

					ASN1Sequence seq = (ASN1Sequence) primitive.getObject(BERTags.SEQUENCE);
					Enumeration<DERTaggedObject> secEnum = seq.getObjects();
					while (secEnum.hasMoreElements()) {
						DERTaggedObject seqObj = secEnum.nextElement();
						log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
						log4j.debug("	parsed:[" + parseASN1(seqObj) + "]");
					}
				} // CPS_ID_CARD
				else if (label.startsWith(LABEL_DATA.CPS_ACTIVITY.name())) {
					//SEQUENCE {
					//   	 SEQUENCE {
					//	        nom : UTF8 ('Médecine générale', #6C414334)
					//	        refActivite : UTF8 ('01', #6C414331)
					//	        codeActivite : UTF8 ('00000', #6C414334)
					//	    }
					//}

					log4j.debug("DATA TYPE :CPS_ACTIVITY");

					// Tags 4, 5 and 6 fill one sector, created on the first of them in any order,
					// so an activity object with none of these tags adds nothing and each object
					// adds at most one sector.
					byte[] asn1_Data = ((Data) ob).getValue().getByteArrayValue();
					ASN1InputStream in = new ASN1InputStream(asn1_Data);
					DERApplicationSpecific primitive = (DERApplicationSpecific) in.readObject();

					CpsSecteurActivite sa = null;
					ASN1Sequence seq = (ASN1Sequence) primitive.getObject(BERTags.SEQUENCE);
					Enumeration<DERTaggedObject> secEnum = seq.getObjects();
					while (secEnum.hasMoreElements()) {
						DERTaggedObject seqObj = secEnum.nextElement();
						log4j.debug("	seqObj:" + seqObj + " tag no:[" + seqObj.getTagNo() + "] object:[" + seqObj.getObject() + "]");
						log4j.debug("	parsed:[" + parseASN1(seqObj) + "]");
						switch (seqObj.getTagNo()) {
							case 4: // nom
								if (sa == null) {
									sa = new CpsSecteurActivite();
								}
								sa.setNom(parseASN1(seqObj));
								break;

							case 5: // refActivite
								if (sa == null) {
									sa = new CpsSecteurActivite();
								}

								sa.setRefActivite(parseASN1(seqObj));
								break;
							case 6: // codeActivite
								if (sa == null) {
									sa = new CpsSecteurActivite();
								}
								sa.setCodeActivite(parseASN1(seqObj));
								break;
						}
					}
					if (sa != null) {
						cpsPS.addSecteurActivite(sa);
					}
					in.close();
				}
			}//-------------------------------------------------
			else if (ob instanceof RSAPublicKey) //-------------------------------------------------
			{
				// Public keys are told apart by a substring of their label; a label holding both
				// words sets both fields.
				RSAPublicKey rsa = (RSAPublicKey) ob;
				log4j.debug("RSAPublicKey:");
				String label = null;
				if (rsa.getLabel() != null) {
					label = rsa.getLabel().toString();
					if (label.contains("Signature")) {
						cpsContainer.setPublicKeySignature(rsa);
					}
					if (label.contains("Authentification")) {
						cpsContainer.setPublicKeyAuthentification(rsa);
					}
				}
			} else if (ob instanceof RSAPrivateKey) //-------------------------------------------------
			{
				// Private keys need exact labels; any other RSA private key is ignored.
				RSAPrivateKey rsa = (RSAPrivateKey) ob;
				log4j.debug("RSAPrivateKey:");
				String label = null;
				if (rsa.getLabel() != null) {
					label = rsa.getLabel().toString();
					if ("CPS_PRIV_SIG".equals(label)) {
						cpsContainer.setPrivateKeySignature(rsa);
					} else if ("CPS_PRIV_AUT".equals(label)) {
						cpsContainer.setPrivatekeyAuthentification(rsa);
					}
				}
			}
		} // for k->objects.length

		// Ending the search here is what allows the next readAttribute call to start a new one on
		// the same session.
		session.findObjectsFinal();
		return true;
	}

	/**
	 * Starts polling only when no timer exists, so repeated successful reads keep a single scan;
	 * timerStop resets the fields so that a new one can start.
	 */
	void loadTimerForScan() {
		if (timer != null) {
			return;
		}
		timer = new Timer();
		// The task runs on the Timer's own thread and reads the container and session fields that
		// request handling also changes.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				log4j.info("running timer task:" + hashCode());
				try {
					// The token info serves only as a probe: success means the card still answers,
					// and only the exception path acts.
					TokenInfo tokenInfoIAIK = getCpsContainerIAIK().getToken().getTokenInfo();
				} catch (TokenException e) {
					log4j.error("TIMER : TOKEN EXCEPTION : " + e.getMessage());
					// CKR_GENERAL_ERROR : fermer la session
					switch (e.getMessage()) {
						// On a general error the search and session are closed; if the session
						// handle is already invalid, the module itself is finalized instead.
						case "CKR_GENERAL_ERROR":
							try {
								session.findObjectsFinal();
								session.closeSession();
							} catch (TokenException reinitError) {
								if ("CKR_SESSION_HANDLE_INVALID".equals(reinitError.getMessage())) {
									try {
										getCpsContainerIAIK().getModule().finalize(null);
									} catch (TokenException finalizeError) {
									}
								}
							}
							break;
						case "CKR_TOKEN_NOT_PRESENT":
							// Carte ejectée... rien à faire
							break;
					}
					// Whatever the error, polling ends and the next request runs initCps again,
					// which creates a new container.
					timerStop();
					// Clear CPS container
					initDone = false;
				}
			}

		};
		log4j.info("launching timer for scan " + hashCode() + " task:" + timerTask.hashCode());
		// First probe after 5 seconds, then every 10 seconds (times in milliseconds).
		timer.schedule(timerTask, 5000, 10000); // exécuter chaque 10s, après 5s
	}

	/**
	 * Can be called when nothing is scheduled; cancelling the timer ends its thread, and nulling
	 * both fields lets loadTimerForScan start over.
	 */
	private void timerStop() {
		log4j.info("stopping timer for scan " + hashCode() + " task:" + (timerTask != null ? timerTask.hashCode() : "NULL"));
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		timerTask = null;
		timer = null;
	}

	/**
	 * Short date and time in the JVM's default locale; creating a formatter per call means no
	 * DateFormat instance is shared between threads.
	 */
	private String parseDate(Date date) {
		DateFormat DateFormatage = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return DateFormatage.format(date);
	}

	//-----------------------------------------------------------------------------
	//
	//  PARSE ASN1
	//
	//-----------------------------------------------------------------------------
	protected static String parseASN1(DERTaggedObject asn1Obj) {
		// Treats the tagged content as the raw bytes of an OCTET STRING and decodes them as UTF-8;
		// other content types fail the cast. Example: bytes 0x44 0x0A 0x45 give 'D E'.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		ASN1OctetString keyHashOctetString = ((ASN1OctetString) asn1Obj.getObject());
		byte[] key = keyHashOctetString.getOctets();
		for (int j = 0; j < key.length; j++) {
			byte b = key[j];
			// Java bytes are signed, so only bytes from 0x00 to 0x1F are control bytes. They
			// print as a space, while bytes of 0x80 or above are kept so that UTF-8 text such
			// as 'é' (0xC3 0xA9) is decoded whole.
			if (b >= 0 && b < 0x20) {
				b = ' ';
			}
			sb.write(b);
		}
		return new String(sb.toByteArray(), StandardCharsets.UTF_8);
	}

}
