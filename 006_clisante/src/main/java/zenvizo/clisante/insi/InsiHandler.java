/*
 * Serves INSi identity requests that arrive through the HTTP service layer, and writes Code,
 * Status, Message and, on success, Result into the JSON response. processService takes the action
 * from the third path token or the body and checks the authentication type. It then configures the
 * shared InsiPort on first use and, for "cps" authentication, reads the professional card through
 * the /cps handler. After that it dispatches to a Vitale search, a traits search, a unit
 * verification, a batch deposit or a batch retrieval. Batch deposits are kept in depotMap by lot
 * id, so a later retrieval can be refused until the service's estimated delay has passed, and a
 * DepotCleaner timer task drops old entries. The validation helpers return tab-joined messages
 * that end up in the "Erreurs" array of a ConfigurationException response, and the single catch
 * block maps each failure type to a response code.
 */
package zenvizo.clisante.insi;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;
import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import zenvizo.clisante.ConfigurationException;
import zenvizo.clisante.Container;
import zenvizo.clisante.cps.CpsHandler;
import zenvizo.clisante.cps.CpsInfo;
import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.clisante.ExecVitaleHandler;
import zenvizo.port.insi.InsiException;
import zenvizo.port.insi.InsiPort;
import zenvizo.port.insi.InsiTest;
import zenvizo.port.insi.bean.Beneficiaire;
import zenvizo.port.insi.bean.IdentifiantNationalSante;
import zenvizo.port.insi.bean.Individu;
import zenvizo.port.insi.bean.LotDemandes;
import zenvizo.port.insi.bean.LotDemandesReq;
import zenvizo.port.insi.bean.Matricule;
import zenvizo.port.insi.bean.Requete;
import zenvizo.port.insi.bean.ResultatDepot;
import zenvizo.port.insi.bean.ResultatRetrait;
import zenvizo.port.insi.bean.ResultatVerification;
import zenvizo.port.insi.bean.TraitsDIdentite;
import zenvizo.util.Cipher;
import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.DateUtil;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

import org.apache.log4j.Level;

/**
 * One handler instance keeps the InsiPort and the deposit map across all requests it serves, so
 * configuration done on the first request and per-request header overrides carry over to later
 * calls.
 */
public class InsiHandler extends ServiceHandler {

	/**
	 * Stays null until the first request that passes the auth-type checks, when initInsiPort
	 * builds it; every later request reuses the same object.
	 */
	private InsiPort insiPort; 
	/**
	 * 3,600,000 ms; used as the lower bound for the lot timeout, both in initInsiPort and in
	 * DepotCleaner.
	 */
	public static final long ONE_HOUR = (1 * 60 * 60 * 1000L);

	// resultats de depot par lot, indexes par idLot
	private HashMap<String, ResultatDepot> depotMap = null;
	
	/**
	 * Only hands the container to ServiceHandler; the INSi setup is deferred to initInsiPort,
	 * which runs on the first valid request.
	 */
	public InsiHandler(Container container) {
		super(container);
	}
	
	/**
	 * Builds and configures the port from configuration properties, resolves the three WSDL files,
	 * creates depotMap and starts the cleaning timer. The null check below makes all of this
	 * happen only once per handler.
	 */
	private void initInsiPort() {
		// Returning here also keeps a second Timer and a second empty depotMap from being created
		// on later requests.
		if (insiPort != null) {
			return;
		}
		insiPort = new InsiPort();
		
		// Port debug output follows the handler's log4j level, so it is on only when that level is
		// exactly DEBUG.
		insiPort.setDebug(log4j.getLevel() == Level.DEBUG);
		
		// Boolean.parseBoolean gives false for a missing property or any text other than "true",
		// ignoring case.
		boolean verbose = Boolean.parseBoolean(getConfig().getProperty("log4j.verbose"));
		insiPort.setVerbose(verbose);
		
		// URL d'appel
		String url = getConfig().getProperty("insi.url", "");
		// A missing URL only produces a warning; the port still receives the empty string, and the
		// failure shows up later when a call is made.
		if (StringUtility.isEmpty(url)) {
			log4j.warn("L'url d'acces direct aux Web Services INSi n'est pas defini dans le fichier de configuration (insi.url).");
		}
		insiPort.setUrl(url);
		
		url = getConfig().getProperty("insi.mutuel.url", "");
		if (StringUtility.isEmpty(url)) {
			log4j.warn("L'url d'acces mutuel aux Web Services INSi n'est pas defini dans le fichier de configuration (insi.mutuel.url).");
		}
		insiPort.setUrlMutuel(url);
		
		// When the property is absent, "4" is passed as the authorisation type.
		insiPort.setTypeAutorisation(getConfig().getProperty("insi.typeAutorisation", "4"));
		insiPort.setLpsInstance(getConfig().getProperty("insi.lpsInstance"));
		
		// parseBoolean treats anything other than "true" as false, so the catch branch gives the
		// same result as the default "false".
		try {
			insiPort.setUseLazyTrustManager(Boolean.parseBoolean(getConfig().getProperty("insi.useLazyTrustManager", "false")));
		} catch(Exception e) {
			
			insiPort.setUseLazyTrustManager(false);
		}
		// These configured values are only defaults: processService replaces them with the
		// lps-name and lps-version request headers when those are present.
		String lpsName = getConfig().getProperty("insi.lpsName", null);
		insiPort.setLpsName(lpsName);
		String lpsVersion = getConfig().getProperty("insi.lpsVersion", null);
		insiPort.setLpsVersion(lpsVersion);
		
		String autorisation = "";
		// The authorisation number depends on the OS name. A name containing "win" takes the
		// Windows property and one containing "mac" takes the macOS property. Any other OS leaves
		// the empty string.
		String sys = System.getProperty("os.name").toLowerCase();
		if (sys.contains("win")) {
			autorisation = getConfig().getProperty("insi.numAutorisationWindows", "NSB17NF21DW0");
		} else if (sys.contains("mac")) {
			autorisation = getConfig().getProperty("insi.numAutorisationMacOS", "NSB17NF21DM0");
		}
		insiPort.setNumAutorisation(autorisation);
		
		// Conf
		String path = StringUtility.parseSystemProperty("${zenvizo.home}${/}conf${/}");
		File dir = new File(path);
		
		// INSI
		// clef privee pour l'authentification TLS automatique :
		// certificat client version ASIP
		path = getConfig().getProperty("insi.autoCertificateFile");
		// The certificate file is set only when configured; otherwise the port keeps its own
		// default and a warning is logged.
		if (!StringUtility.isEmpty(path)) {
			insiPort.setAutoCertificateFile(path);
		} else {
			log4j.warn("Le certificat client (automatique) n'est pas defini dans le fichier de configuration (insi.autoCertificateFile).");
		}
		
		// mot de passe de la cle privee pour l'authentification TLS automatique
		String pass = getConfig().getProperty("insi.autoCertificatePass");
		// Passwords go through decrypt, which accepts both enciphered and plain-text values from
		// the configuration file.
		insiPort.setAutoCertificatePass(decrypt(pass)); 
		
		// clef privee pour l'authentification TLS avec manu du professionnel
		path = getConfig().getProperty("insi.manuCertificateFile");
		if (!StringUtility.isEmpty(path)) {
			insiPort.setManuCertificateFile(path);
		} else {
			log4j.warn("Le certificat client (manuel) n'est pas defini dans le fichier de configuration (insi.manuCertificateFile).");
		}
		// mot de passe de la cle privee pour l'authentification TLS avec manu
		// du professionnel
		pass = getConfig().getProperty("insi.manuCertificatePass");
		insiPort.setManuCertificatePass(decrypt(pass));

		// trustStore pour l'authentification avec CPS
		path = getConfig().getProperty("insi.trustStoreFile");
		if (!StringUtility.isEmpty(path)) {
			insiPort.setTrustStoreFile(path);
		} else {
			log4j.warn("Le fichier keystore pour acces CPS n'est pas defini dans le fichier de configuration (insi.trustStoreFile).");
		}
		// mot de passe du trustStore
		pass = getConfig().getProperty("insi.trustStorePass");
		insiPort.setTrustStorePass(decrypt(pass));
		
		// trustStore pour l'authentification TLS avec manu du professionnel
		path = getConfig().getProperty("insi.mutuel.trustStoreFile");
		if (!StringUtility.isEmpty(path)) {
			insiPort.setTrustStoreFileMutuel(path);
		} else {
			log4j.warn("Le fichier keystore pour acces mutuel n'est pas defini dans le fichier de configuration (insi.mutuel.trustStoreFile).");
		}
		// mot de passe du trustStore pour l'authentification TLS avec manu du
		// professionnel
		pass = getConfig().getProperty("insi.mutuel.trustStorePass");
		insiPort.setTrustStorePassMutuel(decrypt(pass));
		
		// WSDL
		path = StringUtility.parseSystemProperty("${zenvizo.home}${/}conf${/}wsdl");
		// The WSDL files are looked up under conf/wsdl of the home directory. Each service key
		// (icir, idir, ivir) maps to the absolute path of a file inside its own subdirectory.
		dir = new File(path);
		File file = new File(dir, "ServiceIdentiteCertifieeEXP");
		file = new File(file, "DESIR_ICIR_EXP_1.5.0.wsdl");
		insiPort.setWsdlLocation("icir", file.getAbsolutePath());
		file = new File(dir, "ServiceVerificationIdentiteCertifieeEXP");
		file = new File(file, "DESIR_IDIR_EXP_1.0.1.wsdl");
		insiPort.setWsdlLocation("idir", file.getAbsolutePath());
		file = new File(dir, "ServiceVerificationIdentiteCertifieeLotEXP");
		file = new File(file, "DESIR_IVIR_EXP_1.0.1.wsdl");
		insiPort.setWsdlLocation("ivir", file.getAbsolutePath());
		
		// Created here rather than at construction, so the map exists only once a request has gone
		// through initInsiPort; DepotCleaner guards against null for that reason.
		depotMap = new HashMap<String, ResultatDepot>();

		// Timeout de l'idlot
		long idLotTimeout = 0l;
		// A plain integer is taken as milliseconds. Any other text falls through to
		// DateUtil.getDuration, so a duration expression can be written instead.
		try {
			idLotTimeout = Integer.parseInt(getConfig().getProperty("insi.idlot.timeout"));
		} catch(Exception e) {
		
			idLotTimeout = DateUtil.getDuration(getConfig().getProperty("insi.idlot.timeout"));
		}
		
		// Clamps short values. For example, "600000" (ten minutes) becomes 3,600,000, so a deposit
		// is kept for at least one hour.
		if (idLotTimeout < ONE_HOUR) {
				
			idLotTimeout = ONE_HOUR;
		}
		
		// The cleaner runs every three timeouts. With the one-hour minimum, it runs every 3 hours
		// and removes deposits whose response time is more than 1 hour old.
		long frequency = idLotTimeout + (idLotTimeout * 2);
		
		Timer timer = new Timer();
		try {
			// The first cleaning pass runs 30 seconds after the first request initialises the
			// port. Any scheduling exception is ignored.
			timer.schedule(new DepotCleaner(idLotTimeout), 30 * 1000L, frequency);
		} catch(Exception e) {
			
		}
	}


	/**
	 * Returns null or empty input unchanged. Otherwise it deciphers with the "WL" key and expects
	 * the clear text to carry a "WL" prefix, which is stripped. If decryption throws, dpass stays
	 * empty, the prefix test fails and the stored text is returned as it is.
	 */
	private String decrypt(String pass) {
		if (StringUtility.isEmpty(pass)) {
			return pass;
		}
		String dpass = "";
		try {
			dpass = Cipher.decrypt("WL", pass);
		} catch (Exception e0) {}
		if (dpass.startsWith("WL")) {
			dpass = dpass.substring(2);
		} else {
			// fallback si pas de chiffrement
			dpass = pass;
		}
		return dpass;
	}
	
	/**
	 * Entry point for every INSi call. Each outcome is written into response, including most
	 * errors, and only failures other than InsiException, ConfigurationException and
	 * UnsupportedOperationException escape as HttpException.
	 */
	@Override
	public void processService(String method, String[] tokens,
			Headers requestHeaders, JsonObject request, JsonObject response)
			throws HttpException {

		try {
			log4j.debug("==== InsiHandler:processService =====================");
			log4j.debug("request:" + request);

			// Thrown as a parameter ConfigurationException, so the catch block turns it into
			// CODE_PARAMETER_ERROR instead of an HTTP failure.
			if (request == null) {
				throw new ConfigurationException(
						"Paramètre d'appel incorrect (null)", true);
			}
			
			// headers
			String lpsName = null;
			String lpsVersion = null;
			// Header names are compared in lower case. If a header repeats, the last value wins,
			// because each value overwrites the previous one.
			if (requestHeaders != null) {
				Iterator<String> it = requestHeaders.keySet().iterator();
				while (it.hasNext()) {
					String hn = it.next();
					List<String> l = requestHeaders.get(hn);
					for (int i = 0; i < l.size(); i++) {
						log4j.debug("  <= request-header " + hn + " = " + l.get(i));
						if (hn.toLowerCase().equals("lps-name")) {
						
							lpsName = l.get(i);
						} else if (hn.toLowerCase().equals("lps-version")) {
						
							lpsVersion = l.get(i);
						}
					}
				}
			}

			String action = null;
			// The third path token, for example "verifier" in /insi/verifier, takes precedence
			// over the "action" field of the JSON body.
			if ((tokens != null) && (tokens.length > 2)) {
				action = tokens[2];
			}
			if (StringUtility.isEmpty(action)) {
				action = request.getString("action", "");
			}

			// When authType is absent, the legacy useCps flag decides; it may be sent as a JSON
			// boolean or as a string. If both are missing, useCps stays true and the request is
			// treated as "cps". Only an explicit false leaves authType empty, which the next check
			// rejects.
			String authType = request.getString("authType", null);
			if (StringUtility.isEmpty(authType)) {
				// conf ancien systeme
				boolean useCps = true;
				try {
					useCps = request.getBoolean("useCps", true);
				} catch (Exception e1) {
					try {
						useCps = Boolean.parseBoolean(request.getString(
								"useCps", "true"));
					} catch (Exception e2) {
					}
				}
				if (useCps) {
					authType = "cps";
				}
			}
			if (StringUtility.isEmpty(authType)) {
				throw new ConfigurationException(
						"Le type d'authentification n'est pas défini (doit être '"
								+ "cps" + "', '" + "tls-auto"
								+ "' ou '" + "tls-manu" + "')", true);
			}
			// The three accepted values are compared without regard to case, and the value is
			// passed on to the port as the caller wrote it.
			if (!("tls-auto".equalsIgnoreCase(authType))
					&& !("tls-manu".equalsIgnoreCase(authType))
					&& !("cps".equalsIgnoreCase(authType))) {
				throw new ConfigurationException(
						"Le type d'authentification ("
								+ authType
								+ ") est incorrect (doit être '" + "cps"
								+ "', '" + "tls-auto" + "' ou '"
								+ "tls-manu" + "')", true);
			}

			// Runs only after the auth type is validated, so a request with a bad auth type never
			// triggers port setup or the timer.
			initInsiPort();
			
			// These header overrides change fields of the shared port, so they stay in effect for
			// later requests that send no such headers.
			if(!StringUtility.isEmpty(lpsName)) {
				
				insiPort.setLpsName(lpsName);
			}
			
			if(!StringUtility.isEmpty(lpsVersion)) {
				
				insiPort.setLpsVersion(lpsVersion);
			}
			
			// mode test
			boolean test = false;
			// The test flag may be a boolean or a string. If both reads fail, test stays false.
			try {
				test = request.getBoolean("test", false);
			} catch (Exception e1) {
				try {
					test = Boolean.parseBoolean(request.getString("test",
							"false"));
				} catch (Exception e2) {
				}
			}
			boolean isDbg = "true".equals(getConfig().getProperty(
					"log4j.verbose"))
					|| "true".equals(getConfig().getProperty("log4j.debug"));
			// Test mode is switched on the InsiTest singleton. A request without the flag switches
			// it off only if an instance already exists.
			if (test) {
				InsiTest.initInstance().setTest(true);
				InsiTest.getInstance().saveDebugState(isDbg);
			} else if (InsiTest.getInstance() != null) {
				InsiTest.getInstance().setTest(false);
			}

			// appel des services
			if (!"avecVitale".equalsIgnoreCase(action)
					&& !"sansVitale".equalsIgnoreCase(action)
					&& !"verifier".equalsIgnoreCase(action)
					&& !"verifierLotDepot".equalsIgnoreCase(action)
					&& !"verifierLotRetrait".equalsIgnoreCase(action)) {
				// An unknown action is not thrown. It is answered directly: no action gives
				// CODE_PARAMETER_ERROR, and an unrecognised one gives
				// CODE_OPERATION_NOT_SUPPORTED.
				if (StringUtility.isEmpty(action)) {
					response.add("Code", CODE_PARAMETER_ERROR);
					response.add("Status", "FAILED");
					response.add("Message", "Service INSi non défini");

				} else {
					response.add("Code", CODE_OPERATION_NOT_SUPPORTED);
					response.add("Status", "FAILED");
					response.add("Message", action + ":Service INSi inconnu");
				}
			} else {

				// acces recpteur CPS
				CpsProfessionnelDeSante cpsPS = null;
				// Only "cps" authentication reads the card. For the TLS modes cpsPS stays null and
				// is passed as such to every port call.
				if ("cps".equalsIgnoreCase(authType)) {
					CpsHandler cpsHandler = (CpsHandler) getServiceHandler("/cps");
					if (cpsHandler == null) {
						response.add("Code", CODE_CPS_SERVICE_UNAVAILABLE);
						response.add("Status", "FAILED");
						response.add("Message",
								"Service d'accès à la carte CPS indisponible");
						return;
					} else {
						JsonObject resp = new JsonObject();

						JsonObject req = new JsonObject();
						req.add("action", "read");
						String codePorteur = request.getString("codePorteur",
								"");
						req.add("codePorteur", codePorteur);
						// The CPS handler writes into resp. A missing Status is taken as success,
						// and any other status copies the whole CPS response into
						// ServiceCPSResponse.
						cpsHandler.processService(null, null, requestHeaders,
								req, resp);
						if (resp.get("Status") == null) {
							resp.add("Status", "OK");
						}

						if (!"ok".equalsIgnoreCase(resp.get("Status")
								.asString())) {
							response.add("Code", CODE_CPS_ERROR);
							response.add("Status", "FAILED");
							response.add("Message",
									"Service INSI : Erreur d'accès à la carte CPS");
							response.add("ServiceCPSResponse", resp);
							return;

						} else {
							
							// After a successful read, the professional's data are taken from the
							// CPS handler's container, which the read has just filled.
							CpsInfo cpsInfo = (CpsInfo) cpsHandler
									.getContainer().getCpsContainer();
							
							cpsPS = cpsInfo.getProfessionnelDeSante();
						}
					}
				}

				// initialisation mode test
				if (InsiTest.isTestActive()) {
					// Injection and test id are read from the body only while test mode is active.
					InsiTest.getInstance().setInjection(
							request.getString("injection", null));
					InsiTest.getInstance().setTestId(
							request.getString("testId", null));
				}
				
				// Reads the Vitale card through the /vitale handler at "level2", searches INSi for
				// the chosen beneficiary and returns the search result under
				// Result.ResultatRecherche.
				if ("avecVitale".equalsIgnoreCase(action)) {
					JsonObject req = new JsonObject();
					req.add("action", "read");
					req.add("type", "level2");
					JsonObject resp = new JsonObject();

					// acces carte Vitale
					ExecVitaleHandler vitaleHandler = (ExecVitaleHandler) getServiceHandler("/vitale");
					if (vitaleHandler != null) {
						vitaleHandler.processService(method, null,
								requestHeaders, req, resp);
						// Unlike the CPS branch, a missing Status counts as a failure here; the
						// raw reply is returned in ServiceVitaleResponse.
						if ((resp.get("Status") == null)
								|| !"ok".equalsIgnoreCase(resp.get(
										"Status").asString())) {
							response.add("Code", CODE_VITALE_ERROR);
							response.add("Status", "FAILED");
							response.add("Message",
									"Service INSI : Erreur d'accès à la carte Vitale");
							response.add("ServiceVitaleResponse", resp);
							return;

						} else {

							// The path vitaleData / T_AsnDonneesVitale / listeBenef must exist. A
							// missing key makes asObject fail on null, which ends in the generic
							// HttpException path.
							JsonObject vitale = resp.get("vitaleData").asObject();
							JsonObject donneesVitale = vitale.get("T_AsnDonneesVitale").asObject();
							JsonObject listeBenefVitale = donneesVitale.get("listeBenef").asObject();
							// The serial number is taken as a string when present. Otherwise it
							// comes from tech.numSerie as an integer, where a missing value gives
							// "0".
							String numSerieVitale = donneesVitale.getString("numSerie", null);
							if (StringUtility.isEmpty(numSerieVitale)) {
								JsonObject tech = donneesVitale.get("tech").asObject();
								numSerieVitale = Integer.toString(tech.getInt("numSerie", 0));
							}
							
							// The beneficiary index is read as a number, then as a string. If both
							// reads fail it stays 0, the first beneficiary.
							int indiceBeneficiaire = 0;
							try {
								indiceBeneficiaire = request.getInt("indiceBeneficiaire", 0);
							} catch(Exception e1) {
								try {
									indiceBeneficiaire = Integer.parseInt(request.getString("indiceBeneficiaire", "0"));
								} catch(Exception e2) {
								}
							}
							
							// Beneficiaire
							Object resultatRecherche = null;
							// Throws a parameter ConfigurationException if the index is outside
							// the card's beneficiary list.
							Beneficiaire beneficiaire = createBeneficiaire(listeBenefVitale, indiceBeneficiaire);
							log4j.info("Appel de 'rechercherInsAvecCarteVitale' avec:");
							log4j.info("Beneficiaire:" + JsonUtil.toJsonObject(beneficiaire));
							log4j.debug("numSerieVitale:" + numSerieVitale);
							if (InsiTest.isTestActive()) {
								
								InsiTest.getInstance().setCalledService("rechercherInsAvecCarteVitale");
							}
							
							// appel au service INSi
							resultatRecherche = insiPort.rechercherInsAvecCarteVitale(beneficiaire, cpsPS, authType, numSerieVitale);
							log4j.info("\tresultat:" + JsonUtil.toJsonObject(resultatRecherche));
							// A null return from the port is reported as CODE_INSI_ERROR. Port
							// exceptions go to the catch block instead.
							if (resultatRecherche != null) {
								
								response.add("Code", CODE_SUCCESS);
								response.add("Status", "OK");
								response.add("Message","L'appel au service de recherche INSi avec carte Vitale a réussi");
								JsonObject resultat = new JsonObject();
								resultat.add("ResultatRecherche", JsonUtil.toJsonObject(resultatRecherche));
								response.add("Result", resultat);
							} else {
								
								response.add("Code", CODE_INSI_ERROR);
								response.add("Status", "FAILED");
								response.add("Message","L'appel au service de recherche INSi avec carte Vitale a échoué (pas de retour)");
							}

						}
					} else {
						response.add("Code", CODE_VITALE_SERVICE_UNAVAILABLE);
						response.add("Status", "FAILED");
						response.add("Message",
								"Service d'accès à la carte Vitale indisponible");
					}

				} else if ("sansVitale".equalsIgnoreCase(action)) {

					// Searches INSi from identity traits sent in the body. Every field error is
					// collected before one exception is thrown, so the caller sees all problems at
					// once.
					Object resultatRecherche = null;
					TraitsDIdentite tir = new TraitsDIdentite();

					// traits d'identite
					if (request.get("traitsIdentite") == null) {
						throw new ConfigurationException(
								"Les traits d'identité sont obligatoires", true);
					} else {

						// Messages are joined with tabs and split back into an array at the end.
						// Because checkNom and checkPrenom may themselves return tab-joined text,
						// each of their messages becomes its own entry.
						StringBuilder errorBuffer = new StringBuilder();
						String error = null;
						String separ  = "\t";

						// traits d'identite
						String value;
						// If traitsIdentite is not an object, minimal-json's asObject throws
						// UnsupportedOperationException, which the catch block reports as
						// CODE_PARAMETER_ERROR.
						JsonObject id = request.get("traitsIdentite").asObject();
						// nom
						value = id.getString("nomNaissance", null);
						error = checkNom(value);
						if (error != null) {
							if (errorBuffer.length() > 0) {
								errorBuffer.append(separ);
							}
							errorBuffer.append(error);
						}
						tir.setNomNaissance(value);

						// prenoms
						JsonArray prenoms = null;
						// "prenoms" is preferred over "prenom". A key whose value is not an array
						// is ignored, which then produces the "prenoms est obligatoire" error.
						if ((id.get("prenoms") != null)
								&& id.get("prenoms").isArray()) {
							prenoms = id.get("prenoms").asArray();
						} else if ((id.get("prenom") != null)
								&& id.get("prenom").isArray()) {
							prenoms = id.get("prenom").asArray();
						}
						if ((prenoms != null) && (prenoms.size() > 0)) {
							ArrayList<String> p = new ArrayList<String>();
							for (int i = 0; i < prenoms.size(); i++) {
								// Each given name is checked under an indexed field label, for
								// example "prénom (prenoms[1])". A non-string element makes
								// asString throw UnsupportedOperationException, which is reported
								// as a parameter error.
								value = prenoms.get(i).asString();
								error = checkPrenom("prénom (prenoms[" + i+ "])", value);
								if (error != null) {
									if (errorBuffer.length() > 0) {
										errorBuffer.append(separ);
									}
									errorBuffer.append(error);
								}
								p.add(value);
							}
							// Here the given names are passed as an array; createRequeteUnitaire
							// instead joins them into one space-separated string.
							tir.setPrenoms(p.toArray(new String[p.size()]));

						} else {
							if (errorBuffer.length() > 0) {
								errorBuffer.append(separ);
							}
							errorBuffer.append("Le champ 'prenoms' est obligatoire");
						}

						// naissance
						value = id.getString("dateNaissance", null);
						error = checkDateNaissance(value);
						if (error != null) {
							if (errorBuffer.length() > 0) {
								errorBuffer.append(separ);
							}
							errorBuffer.append(error);
						}
						tir.setDateNaissance(value);

						// sexe
						value = id.getString("sexe", null);
						error = checkSexe(value);
						if (error != null) {
							if (errorBuffer.length() > 0) {
								errorBuffer.append(separ);
							}
							errorBuffer.append(error);
						}
						tir.setSexe(value);

						// valider le lieuNaissance si present
						value = id.getString("lieuNaissance", null);
						// The birthplace is optional: it is validated and set only when non-empty.
						if ((value != null) && (value.length() > 0)) {
							error = checkLieuNaissance(value);
							if (error != null) {
								if (errorBuffer.length() > 0) {
									errorBuffer.append(separ);
								}
								errorBuffer.append(error);
							}
							tir.setLieuNaissance(value);
						}

						// validation des traits d'identite
						if (errorBuffer.length() > 0) {
							ConfigurationException cex = new ConfigurationException(
									"Erreur dans le format des traits d'identité",
									true);
							cex.setErrors(StringUtility.toArray(
									errorBuffer.toString(), separ));
							throw cex;
						}
					}

					log4j.info("Appel de 'rechercherInsAvecTraitsIdentite' avec:");
					log4j.info("Traits d'identite:" + JsonUtil.toJsonObject(tir));
					if (InsiTest.isTestActive()) {
						
						InsiTest.getInstance().setCalledService("rechercherInsAvecTraitsIdentite");
					}
					
					// appel au service INSi
					resultatRecherche = insiPort.rechercherInsAvecTraitsIdentite(tir, cpsPS, authType);
					log4j.info("\tresultat:" + JsonUtil.toJsonObject(resultatRecherche));
					if (resultatRecherche != null) {
						
						response.add("Code", CODE_SUCCESS);
						response.add("Status", "OK");
						response.add("Message","L'appel au service de recherche INSi avec traits d'identité a réussi");
						JsonObject resultat = new JsonObject();
						resultat.add("ResultatRecherche",JsonUtil.toJsonObject(resultatRecherche));
						response.add("Result", resultat);
					} else {
						
						response.add("Code", CODE_INSI_ERROR);
						response.add("Status", "FAILED");
						response.add("Message", "L'appel au service de recherche INSi avec traits d'identité a échoué (pas de retour)");
					}

				} else if ("verifier".equalsIgnoreCase(action)) {

					// createRequeteUnitaire does all the checks and throws ConfigurationException
					// on the first missing block or on any bad trait.
					Requete requete = createRequeteUnitaire(request);

					// appel au service INSi
					log4j.info("Appel de 'verifierInsAvecTraitsIdentite' avec:");
					log4j.info("Traits d'identite:" + JsonUtil.toJsonObject(requete));
					
					if (InsiTest.isTestActive()) {
						
						InsiTest.getInstance().setCalledService("verifierInsAvecTraitsIdentite");
					}
					ResultatVerification resultatVerif = insiPort.verifierInsAvecTraitsIdentite(requete, cpsPS, authType);
					log4j.info("\tresultat:" + JsonUtil.toJsonObject(resultatVerif));
					if (resultatVerif != null) {
						
						response.add("Code", CODE_SUCCESS);
						response.add("Status", "OK");
						response.add("Message","L'appel au service de vérification INSi avec traits d'identité a réussi");
						JsonObject resultat = new JsonObject();
						resultat.add("ResultatVerification", JsonUtil.toJsonObject(resultatVerif));
						response.add("Result", resultat);
					} else {
						
						response.add("Code", CODE_INSI_ERROR);
						response.add("Status", "FAILED");
						response.add("Message","L'appel au service de vérification INSi avec traits d'identité a échoué (pas de retour)");
					}

				} else if ("verifierLotDepot".equalsIgnoreCase(action)) {

					// A missing or non-array lotIdentites leaves identite null and produces the
					// "lot vide" parameter error.
					JsonArray identite = null;
					try {
						identite = request.get("lotIdentites").asArray();
					} catch (Exception e) {
					}
					if (identite == null) {
						throw new ConfigurationException(
								"Le lot de traitement est vide", true);
					}
					
					// dimension du lot
					int min = 0;
					// The bounds come from the deployment's jeebox-sante.properties (under
					// zenvizo.base, not zenvizo.home), with each value enciphered. Any missing
					// file, property or decryption failure leaves the bound at 0. With both bounds
					// at 0, any non-empty lot exceeds the maximum: a lot of 1 fails with
					// "supérieure au maximum autorisé (0)".
					int max = 0;
					try {
						String configPath = StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeebox-sante.properties");
						File conf = new File(configPath);
						if (conf.exists()) {
							Properties prp = new Properties();
							prp.load(new FileInputStream(conf));
							try {
								String str = Cipher.decrypt("WL", prp.getProperty("insi.tailleMinLot"));
								min = Integer.parseInt(str);
							} catch (Exception e) {}
							try {
								String str = Cipher.decrypt("WL", prp.getProperty("insi.tailleMaxLot"));
								max = Integer.parseInt(str);
							} catch (Exception e) {}
						}
					} catch (Exception e) {}
					// The consistency of the bounds is checked before the lot size, so a bad
					// configuration is reported even for an acceptable lot.
					if (max < min) {
						
						throw new ConfigurationException("La taille maximale du lot de traitement ("+max+") est inférieure à la taille minimale ("+min+")",true);
					}
					if (identite.size() < min) {
						
						throw new ConfigurationException("La taille du lot de traitement ("+identite.size()+") est inférieure au minimum autorisé ("+min+")",true);
					}
					if (identite.size() > max) {
						
						throw new ConfigurationException("La taille du lot de traitement ("+identite.size()+") est supérieure au maximum autorisé ("+max+")",true);
					}
					
					LotDemandesReq lot = new LotDemandesReq();
					// Every element is built and validated in order, and the first invalid one
					// aborts the whole lot before any service call.
					Requete[] reqs = new Requete[identite.size()];
					for (int i = 0; i < identite.size(); i++) {
						reqs[i] = createRequeteUnitaire(identite.get(i).asObject());
					}
					// The declared lot size is the element count, converted to BigInteger through
					// its decimal string.
					lot.setTailleLot(new BigInteger(Integer.toString(identite.size())));
					lot.setRequetes(reqs);

					// appel au service INSi
					log4j.info("Appel de 'verifierInsLotDepot' avec:");
					log4j.info("Lot:" + JsonUtil.toJsonObject(lot));
					
					if (InsiTest.isTestActive()) {
						
						InsiTest.getInstance().setCalledService("verifierInsLotDepot");
					}
					log4j.info("Taille minimale du lot:" + min);
					log4j.info("Taille maximale du lot:" + max);
					ResultatDepot resultatDepot = insiPort.verifierInsLotDepot(lot, cpsPS, authType);
					log4j.info("\tresultat:" + JsonUtil.toJsonObject(resultatDepot));
					if (resultatDepot != null) {
						
						response.add("Code", CODE_SUCCESS);
						response.add("Status", "OK");
						response.add("Message","Appel au service INSi de dépôt de vérification par lot OK");
						JsonObject resultat = new JsonObject();
						resultat.add("ResultatDepot",JsonUtil.toJsonObject(resultatDepot));
						response.add("Result", resultat);
						
						// sauvegarde du ResultatDepot
						depotMap.put(resultatDepot.getLotDemandes().getIdLot(), resultatDepot);
						log4j.debug("add to depotMap:" + depotMap);
					} else {
						
						response.add("Code", CODE_INSI_ERROR);
						response.add("Status", "FAILED");
						response.add("Message","L'appel au service INSi de dépôt de vérification par lot a échoué (pas de retour)");
					}

				} else if ("verifierLotRetrait".equalsIgnoreCase(action)) {

					// Retrieves the results of a deposited lot. It first refuses locally if the
					// stored estimated delay has not yet elapsed.
					String idLot = request.getString("idLot", "");
					if(StringUtility.isEmpty(idLot)) {
						
						throw new ConfigurationException("L'identifiant de traitement du lot est manquant", true);
					}
					// An id that was never deposited through this handler, or that the cleaner has
					// removed, gives null. checkDelay then does nothing and the service is called
					// directly.
					ResultatDepot depot = depotMap.get(idLot);
					checkDelay(depot);
					
					LotDemandes demande = new LotDemandes();
					demande.setIdLot(idLot);

					// appel au service INSi
					log4j.info("Appel de 'verifierInsLotRetrait' avec:");
					log4j.info("Demande:" + JsonUtil.toJsonObject(demande));
					
					if (InsiTest.isTestActive()) {
						
						InsiTest.getInstance().setCalledService("verifierInsLotRetrait");
					}
					ResultatRetrait resultatRetrait = insiPort.verifierInsLotRetrait(demande, cpsPS, authType);
					log4j.info("\tresultat:" + JsonUtil.toJsonObject(resultatRetrait));
					if (resultatRetrait != null) {
						
						// Compte-rendu code "02" means the lot is not processed yet. The stored
						// deposit gets the new estimate and a response time of now, so the next
						// checkDelay counts from this moment: with an estimate of 120 seconds,
						// retrievals are refused locally for the next 2 minutes.
						if ((resultatRetrait.getCompteRenduGlobal() != null)
								&& "02".equals(resultatRetrait.getCompteRenduGlobal().getCode())) {
							
							log4j.info("depot:" + depot);
							log4j.info("CR 02:"
									+ "Nouveau delai pour le lot '" + idLot
									+ "' :" + resultatRetrait.getCompteRenduGlobal().getEstimationDelai() + " secondes");
							if (depot != null) {
								
								depot.getLotDemandes().setHorodatageReponse(LotDemandes.fromDate(new Date()));
								depot.getCompteRendu().setEstimationDelai(resultatRetrait.getCompteRenduGlobal().getEstimationDelai());
							}
							ConfigurationException cex = new ConfigurationException("Le lot '" + idLot
									+ "' n'a pas encore été traité. Nouveau délai :"
									+ resultatRetrait.getCompteRenduGlobal().getEstimationDelai() + " secondes",
									true);
							// The service's label for the report is returned as the single entry
							// of "Erreurs".
							String[] errs = {resultatRetrait.getCompteRenduGlobal().getLibelle()};
							cex.setErrors(errs);
							throw cex;
						} 
						
						response.add("Code", CODE_SUCCESS);
						response.add("Status", "OK");
						response.add("Message",
								"L'appel au service INSi de retrait de vérification par lot a réussi");
						JsonObject resultat = new JsonObject();
						resultat.add("ResultatRetrait",JsonUtil.toJsonObject(resultatRetrait));
						response.add("Result", resultat);
						
						// nettoyage du ResultatDepot
						depotMap.remove(idLot);
						log4j.debug("remove from depotMap:" + depotMap);
					} else {
						
						response.add("Code", CODE_INSI_ERROR);
						response.add("Status", "FAILED");
						response.add("Message",
								"L'appel au service INSi de retrait de vérification par lot a échoué (pas de retour)");
					}
				}
			}
		} catch (Throwable t) {
			// The catch sorts every failure into a response; only unclassified Throwables reach
			// the HTTP layer, wrapped in HttpException.
			log4j.error("error insi context", t);
			InsiException insiExc = null; 
			// An InsiException is recognised either directly or as the immediate cause; deeper
			// nesting is not examined.
			if (t instanceof InsiException) {
				insiExc = (InsiException) t;  
			} else if (t.getCause() instanceof InsiException) {
				insiExc = (InsiException) t.getCause();  
			}
			if (insiExc != null) {
				response.add("Code", CODE_INSI_ERROR);
				response.add("Status", "FAILED");
				response.add("Message", insiExc.getMessage());
				// The InsiError block is added only when at least one structured field is set. It
				// then always carries the message as Detail, plus each field that is not null.
				if ((insiExc.getCode() != null) || (insiExc.getReason() != null) || (insiExc.getSubCode() != null) || (insiExc.getSeverity() != null)) {
					JsonObject insiError = new JsonObject();
					if (insiExc.getCode() != null) {
						insiError.add("Code", insiExc.getCode());
					}
					if (insiExc.getSeverity() != null) {
						insiError.add("Severity", insiExc.getSeverity());
					}
					insiError.add("Detail", insiExc.getMessage());
					if (insiExc.getSubCode() != null) {
						insiError.add("SubCode", insiExc.getSubCode());
					}
					if (insiExc.getReason() != null) {
						insiError.add("Reason", insiExc.getReason());
					}
					response.add("InsiError", insiError);
				}
			} else if (t instanceof ConfigurationException) {
				// isParameter decides between a caller error (CODE_PARAMETER_ERROR) and a setup
				// error (CODE_CONFIGURATION_ERROR). The collected messages are logged and copied
				// into "Erreurs".
				ConfigurationException ce = (ConfigurationException) t;
				response.add("Code", ce.isParameter()? CODE_PARAMETER_ERROR : CODE_CONFIGURATION_ERROR);
				response.add("Status", "FAILED");
				response.add("Message", ce.getMessage());
				if ((ce.getErrors() != null) && (ce.getErrors().length > 0)) {
					log4j.debug("============================================================");
					for (String err : ce.getErrors()) {
						log4j.debug("\t " + err);
					}
					log4j.debug("============================================================");
					JsonArray errors = new JsonArray();
					for (String err : ce.getErrors()) {
						errors.add(err);
					}
					response.add("Erreurs", errors);
				}
			} else if (t instanceof UnsupportedOperationException) {
				
				// This catches, among others, the type errors minimal-json throws when a JSON
				// value has an unexpected type, so a malformed body is reported as a parameter
				// error.
				response.add("Code", CODE_PARAMETER_ERROR);
				response.add("Status", "FAILED");
				response.add("Message", t.getMessage());
				
			} else {
				throw new HttpException(t);
			}
		}
	}

	/**
	 * Builds the INSi beneficiary from the Vitale beneficiary list: matricules from nirCertifie
	 * and nir, birth date converted to yyyy-MM-dd, birth rank and names.
	 */
	private Beneficiaire createBeneficiaire(JsonObject listeBenefVitale, int indiceBeneficiaire) {
		
		Beneficiaire beneficiaire = new Beneficiaire();
		Matricule matIndividu = null;
		Matricule matOD = null;
		
		JsonObject benef1 = null;
		
		// beneficiaires
		if(listeBenefVitale.get("T_AsnBeneficiaire").isArray()) {
			
			// The index is checked only for a list. With 3 beneficiaries, index 3 fails with
			// "compris entre 0 et 2 inclus".
			JsonArray benef = listeBenefVitale.get("T_AsnBeneficiaire").asArray();

			// verifier si indice conforme
			if(((indiceBeneficiaire) < 0) || ((indiceBeneficiaire) >= benef.size())) {
				
				String mess = indiceBeneficiaire + " : Numéro d'ordre de bénéficiaire incorrect (doit être compris entre 0 et " + (benef.size()-1) + " inclus)"; 
				throw new ConfigurationException(mess, true);
			}
			
			benef1 = benef.get(indiceBeneficiaire).asObject();
					
		} else {
			
			// A single beneficiary is stored as an object, so the requested index is ignored and
			// that beneficiary is used.
			benef1 = listeBenefVitale.get("T_AsnBeneficiaire").asObject();
		}
	
		// Identite
		JsonObject ident = benef1.get("ident").asObject();
		log4j.debug("ident:" + ident.toString(WriterConfig.PRETTY_PRINT));
	
		//numero
		String nir = ident.getString("nirCertifie", null);
		// Only the text before the first space is kept as the identifier: "AAA BB" gives "AAA",
		// while text with no space is used whole. An absent value leaves the matricule null.
		if(!StringUtility.isEmpty(nir)) {
			
			String nirNum = nir;
			int sp = nir.indexOf(' ');
			matIndividu = new Matricule();
			if (sp == -1) {
				matIndividu.setNumIdentifiant(nir);
			} else {
				nirNum = nir.substring(0, sp).trim();
				matIndividu.setNumIdentifiant(nirNum);
			}
		}
		beneficiaire.setMatriculeIndividu(matIndividu);
		
		// The nir field goes through the same first-space cut into the OD matricule.
		nir = ident.getString("nir", null);
		if(!StringUtility.isEmpty(nir)) {
			
			String nirNum = nir;
			int sp = nir.indexOf(' ');
			matOD = new Matricule();
			if (sp == -1) {
				
				matOD.setNumIdentifiant(nir);
			} else {
				
				nirNum = nir.substring(0, sp).trim();
				matOD.setNumIdentifiant(nirNum);
			}
		}
		beneficiaire.setMatriculeOD(matOD);
		
		// naissance
		JsonObject naissance = ident.get("naissance").asObject();
		int dateNais = 0;
		// "date" is ddMMyyyy stored as a number, which loses a leading zero. A 7-digit value is
		// padded back: 1021990 becomes "01021990", which gives 1990-02-01.
		if(naissance.get("date") != null) {
			
			if(naissance.get("date").isNumber()) {
				
				dateNais = naissance.getInt("date", 0);
			} else if (naissance.get("date").isString()){
				
				dateNais = Integer.parseInt(naissance.getString("date", "0"));
			}
			
			String s = dateNais + "";
			if(s.length() == 7) {
				
				s = "0"+s;
			}
			// A parse failure only prints the stack trace, and the beneficiary is then sent
			// without a birth date.
			try {
				SimpleDateFormat src = new SimpleDateFormat("ddMMyyyy");
				SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd");
				beneficiaire.setDateNaissance(dest.format(src.parse(s)));
			} catch(ParseException e) {
				
				e.printStackTrace();
			}
			
		} else if (naissance.get("dateEnCarte") != null) {
			
			// "dateEnCarte" is yyyyMMdd. A 6-digit value is taken as a year in the 1900s: 900201
			// becomes "19900201", which gives 1990-02-01.
			if(naissance.get("dateEnCarte").isNumber()) {
				
				dateNais = naissance.getInt("dateEnCarte", 0);
				
			} else if(naissance.get("dateEnCarte").isString()) {
				
				dateNais = Integer.parseInt(naissance.getString("dateEnCarte", "0"));
			}
			
			String s = dateNais + "";
			if(s.length() == 6) {
				
				s = "19" + s;
				dateNais = Integer.parseInt(s);
			}
			try {
				SimpleDateFormat src = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd");
				beneficiaire.setDateNaissance(dest.format(src.parse(s)));
			} catch(ParseException e) {
				
				e.printStackTrace();
			}
		}
		// The birth rank defaults to 1. nomPatronymique fills both the birth name and the
		// patronymic name.
		beneficiaire.setRangNaissance("" + ident.getInt("rangDeNaissance", 1));
		beneficiaire.setNomNaissance(ident.getString("nomPatronymique", null));
		beneficiaire.setNomPatronymique(beneficiaire.getNomNaissance());
		beneficiaire.setNomUsuel(ident.getString("nomUsuel", null));
		
		return beneficiaire;
	}

	/**
	 * Leve une exception si le delai estime de traitement du lot n'est pas encore ecoule.
	 * @param depot
	 */
	private static void checkDelay(ResultatDepot depot) throws ConfigurationException {
		
		if(depot == null) {
			
			return;
		}
		// The estimate is in seconds. With a response time T and an estimate of 300, any retrieval
		// before T plus 5 minutes is refused with the remaining time formatted by
		// DateUtil.getPeriod.
		long delay = depot.getCompteRendu().getEstimationDelai()*1000L;
		long now = System.currentTimeMillis();
		Date dateDepot = LotDemandes.toDate(depot.getLotDemandes().getHorodatageReponse());
		if(now < (dateDepot.getTime() + delay)) {
			
			long r = (dateDepot.getTime() + delay) - now;
			String rs = DateUtil.getPeriod(r,false, "j");
			throw new ConfigurationException("Le délai de demande de résultat n'est pas encore écoulé pour le lot '" + depot.getLotDemandes().getIdLot() + "' (reste " +rs + ")", true);
		}
	}

	/**
	 * Birthplace code check: an empty value passes, and the first character outside '0'..'9'
	 * returns the error message.
	 */
	private static String checkLieuNaissance(String value) throws ConfigurationException {
		
		if ((value == null) || (value.length() == 0)) {
			return null;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < '0') || (c > '9')) {
				return "Le champ lieu de naissance (lieuNaissance) ne doit comporter que des chiffres";
			}
		}
		return null;
	}

	/**
	 * Required field. It is accepted when SimpleDateFormat can parse it with yyyy-MM-dd; the
	 * format shown in the message uses the French SSAA-MM-JJ letters for the same layout.
	 */
	private static String checkDateNaissance(String value) throws ConfigurationException {
		
		if ((value == null) || (value.length() == 0)) {
			return "Le champ date de naissance (dateNaissance) est obligatoire";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			sdf.parse(value);
		} catch (Exception e) {
			return "Le champ date de naissance (dateNaissance) doit être au format : 'SSAA-MM-JJ'";
		}
		return null;
	}

	/**
	 * A missing value and an empty one give different messages. The comparison is case-sensitive,
	 * so "m" is rejected.
	 */
	private static String checkSexe(String value) throws ConfigurationException {
		
		if (value == null) {
			return "Le champ sexe (sexe) est obligatoire";
		} else if (value.length() == 0) {
			return "Le champ sexe (sexe) ne peut pas être vide";
		}
		if ("M".equals(value) || "F".equals(value)) {
			return null;
		}
		return "Le champ sexe (sexe) doit être égal à 'M' ou 'F'";
	}

	/**
	 * Birth name rules: uppercase A–Z plus space, apostrophe and hyphen, no leading or trailing
	 * space or hyphen, and no two consecutive spaces or apostrophes. Each rule is reported at most
	 * once, and the messages are joined with tabs.
	 */
	private static String checkNom(String value) throws ConfigurationException {
		
		if (value == null) {
			return "Le champ nom de naissance (nomNaissance) est obligatoire";
		} else if (value.length() == 0) {
			return "Le champ nom de naissance (nomNaissance) ne peut pas être vide";
		}

		boolean special = false;
		String err1 = null, err2 = null, err3 = null, err4 = null;

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			// Lowercase and accented letters fall outside 'A'..'Z', so "ÉLODIE" or "Dupont" sets
			// err1.
			if (!(((c == ' ') || (c == '\'') || (c == '-')) || // special char
					((c >= 'A') && (c <= 'Z')))) { // A to Z
				err1 = "Le champ nom de naissance (nomNaissance) ne peut être composé que des caractères A à Z (en majuscule), espace ( ), apostrophe (') ou tiret (-)";
			}
			// For a single "-" both positions coincide, and only the leading-character error is
			// set because of the else-if.
			if ((c == ' ') || (c == '-')) {
				if (i == 0) {
					err2 = "Le champ nom de naissance (nomNaissance) ne peut débuter ni par le caractère espace ( ), ni par le caractère tiret (-)";
				} else if (i == (value.length() - 1)) {
					err3 = "Le champ nom de naissance (nomNaissance) ne peut se terminer ni par le caractère espace ( ), ni par le caractère tiret (-)";
				}
			}
			// special remembers whether the previous character was a space or an apostrophe;
			// hyphens reset it. "O' B" sets err4, while "JEAN-'PAUL" does not.
			if ((c == ' ') || (c == '\'')) {
				if (special) {
					err4 = "Le champ nom de naissance (nomNaissance) ne peut pas comporter deux caractères spéciaux (espace ou apostrophe) consécutifs";
					special = false;
				} else {
					special = true;
				}
			} else {
				special = false;
			}
		}
		// Messages are always appended in rule order err1 to err4, whatever their position in the
		// name.
		String separ = "\t"; // TODO constante
		StringBuilder buffer = new StringBuilder();
		if (err1 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err1);
		}
		if (err2 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err2);
		}
		if (err3 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err3);
		}
		if (err4 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err4);
		}
		if (buffer.length() > 0) {
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Same checks as checkNom, with a caller-supplied field label so each message names the array
	 * index. A trailing apostrophe is also refused, and two consecutive hyphens are reported
	 * separately.
	 */
	private static String checkPrenom(String fieldName, String value)
			throws ConfigurationException {
		
		if (value == null) {
			return "Le champ " + fieldName + " est obligatoire";
		} else if (value.length() == 0) {
			return "Le champ " + fieldName + " ne peut pas être vide";
		}
		
		boolean tiret = false;
		boolean special = false;
		String err1 = null, err2 = null, err3 = null, err4 = null, err5 = null;
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			
			if (!(((c == ' ') || (c == '\'') || (c == '-')) || // special
																// char
					((c >= 'A') && (c <= 'Z')))) { // A to Z
				err1 = "Le champ " + fieldName + " ne peut être composé que des caractères A à Z (en majuscule), espace ( ), apostrophe (') ou tiret (-)";
			}
			if (i == 0) {
				if ((c == ' ') || (c == '-')) {
					err2 = "Le champ " + fieldName + " ne peut débuter ni par le caractère espace ( ), ni par le caractère tiret (-)";
				}
			}
			if (i == (value.length() - 1)) {
				if ((c == ' ') || (c == '\'') || (c == '-')) {
					err3 = "Le champ " + fieldName + " ne peut se terminer ni par le caractère espace, "
									+ " ni par le caractère apostrophe ('), ni par le caractère tiret (-)";
				}
			}
			if ((c == ' ') || (c == '\'')) {
				if (special) {
					err4 = "Le champ " + fieldName + " ne peut pas comporter deux caractères spéciaux (espace ou apostrophe) consécutifs";
					special = false;
				} else {
					special = true;
				}
			} else {
				special = false;
			}
			// tiret tracks consecutive hyphens: "JEAN--PAUL" sets err5. It is reset after
			// reporting, so "A---B" still yields one message.
			if (c == '-') {
				if (tiret) {
					err5 = "Le champ " + fieldName + " ne peut pas comporter deux tirets consécutifs";
					tiret = false;
				} else {
					tiret = true;
				}
			} else {
				tiret = false;
			}
		}
		String separ = "\t"; // TODO constante
		StringBuilder buffer = new StringBuilder();
		if (err1 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err1);
		}
		if (err2 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err2);
		}
		if (err3 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err3);
		}
		if (err4 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err4);
		}
		if (err5 != null) {
			if (buffer.length() > 0) {
				buffer.append(separ);
			}
			buffer.append(err5);
		}
		if (buffer.length() > 0) {
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Builds one verification request. The order of failures is: missing idIndividu, empty
	 * numIdentifiant or cle (both reported together), missing top-level oid, missing
	 * traitsIdentite, and then the trait format errors.
	 */
	private static Requete createRequeteUnitaire(JsonObject request) {
		
		Requete req = new Requete();
		Individu individu = new Individu();
		TraitsDIdentite traits = new TraitsDIdentite();
		IdentifiantNationalSante insFourni = new IdentifiantNationalSante();
		String separ  = "\t";

		// ins
		if (request.get("idIndividu") != null) {
			JsonObject id = request.get("idIndividu").asObject();
			StringBuilder errorBuffer = new StringBuilder();

			String cle;
			String numIdent = id.getString("numIdentifiant", null);
			if (StringUtility.isEmpty(numIdent)) {
				errorBuffer.append("Le numéro d'identifiant est obligatoire");
			}
			cle = id.getString("cle", null);
			if (StringUtility.isEmpty(cle)) {
				if (errorBuffer.length() > 0) {
					errorBuffer.append(separ);
				}
				errorBuffer.append("La clé est obligatoire");
			}
			if (errorBuffer.length() > 0) {
				ConfigurationException cex = new ConfigurationException(
						"Erreur dans l'identifiant", true);
				cex.setErrors(StringUtility.toArray(
						errorBuffer.toString(), separ));
				throw cex;
			}
			Matricule matricule = new Matricule();
			matricule.setNumIdentifiant(numIdent);
			matricule.setCle(cle);
			insFourni.setIdIndividu(matricule);

			// oid
			String oid = request.getString("oid", null);
			// The OID is read from the request itself, not from the idIndividu object.
			if (StringUtility.isEmpty(oid)) {
				throw new ConfigurationException("L'OID est obligatoire", true);
			}
			insFourni.setOID(oid);
			individu.setIns(insFourni);

			// traits
			if (request.get("traitsIdentite") != null) {
				JsonObject id1 = request.get("traitsIdentite").asObject();
				StringBuilder errorBuffer1 = new StringBuilder();
				String value;
				String error;

				// nom
				value = id1.getString("nomNaissance", null);
				error = checkNom(value);
				if (error != null) {
					if (errorBuffer1.length() > 0) {
						errorBuffer1.append(separ);
					}
					errorBuffer1.append(error);
				}

				// positionner la valeur
				traits.setNomNaissance(value);

				// prenoms
				JsonArray prenoms = null;
				if ((id1.get("prenoms") != null)
						&& id1.get("prenoms").isArray()) {
					
					prenoms = id1.get("prenoms").asArray();
				} else if ((id1.get("prenom") != null)
						&& id1.get("prenom").isArray()) {
					
					prenoms = id1.get("prenom").asArray();
				}
				if ((prenoms != null) && (prenoms.size() > 0)) {
					// The given names are joined with single spaces, so ["JEAN", "PAUL"] becomes
					// "JEAN PAUL".
					String sep = " ";
					StringBuilder buff = new StringBuilder();
					for (int i = 0; i < prenoms.size(); i++) {
						value = prenoms.get(i).asString();
						error = checkPrenom("prénom (prenoms["+i + "])", value);
						if (error != null) {
							if (errorBuffer1.length() > 0) {
								errorBuffer1.append(separ);
							}
							errorBuffer1.append(error);
						}

						// positionner la valeur
						buff.append(value);
						if (i < (prenoms.size() - 1)) {
							buff.append(sep);
						}
					}
					traits.setPrenomAsList(buff.toString());
				} else {
					if (errorBuffer1.length() > 0) {
						errorBuffer1.append(separ);
					}
					errorBuffer1.append("Le champ 'prenoms' est obligatoire");
				}

				// naissance
				value = id1.getString("dateNaissance", null);
				error = checkDateNaissance(value);
				if (error != null) {
					if (errorBuffer1.length() > 0) {
						errorBuffer1.append(separ);
					}
					errorBuffer1.append(error);
				}
				traits.setDateNaissance(value);

				// sexe
				value = id1.getString("sexe", null);
				error = checkSexe(value);
				if (error != null) {
					if (errorBuffer1.length() > 0) {
						errorBuffer1.append(separ);
					}
					errorBuffer1.append(error);
				}
				traits.setSexe(value);

				// lieuNaissance si present (non valide ici)
				value = id1.getString("lieuNaissance", null);
				// In this path the birthplace is stored without checkLieuNaissance, unlike the
				// traits search.
				if ((value != null) && (value.length() > 0)) {
					traits.setLieuNaissance(value);
				}
				// validation des traits d'identite
				if (errorBuffer1.length() > 0) {
					ConfigurationException cex = new ConfigurationException(
							"Erreur dans le format des traits d'identité", true);
					cex.setErrors(StringUtility.toArray(
							errorBuffer1.toString(), separ));
					throw cex;
				}
				individu.setTraitsIdentite(traits);
				req.setIndividu(individu);
				return req;
			}
			// Reached when idIndividu is valid but traitsIdentite is absent.
			throw new ConfigurationException(
					"Les traits d'identité sont obligatoires", true);
		}
		// Reached only when idIndividu is absent.
		throw new ConfigurationException("L'identifiant est obligatoire", true);
	}
	
	
	/**
	 * Nettoie régulièrement les résultats lots de dépôt de demande INSi
	 */
	class DepotCleaner extends TimerTask {
		
		/**
		 * Age limit in milliseconds past a deposit's response time; the constructor keeps it at
		 * one hour or more.
		 */
		long timeout;
		
		/**
		 * Clamps again to ONE_HOUR, so the limit holds even if the caller passes a smaller value.
		 */
		DepotCleaner(long to) {
			timeout = to < ONE_HOUR ? ONE_HOUR : to;
		}

		/**
		 * Removes deposits whose response time is older than timeout. A "02" retrieval resets that
		 * time, so a lot that keeps being polled stays in the map.
		 */
		@Override
		public void run() {
			try {
				// Guard for the case where the map has not been created.
				if (depotMap == null) {
				
					return;
				}
				log4j.debug("DepotCleaner:depotMap before cleaning:" + depotMap);
				long now = System.currentTimeMillis();
				ArrayList<String> keyList = new ArrayList<String>();
				// The keys are copied first, so entries can be removed from depotMap while the
				// loop runs over the copy.
				keyList.addAll(depotMap.keySet());
				for (String idLot : keyList) {
					ResultatDepot depot = depotMap.get(idLot);
					Date dateDepot = LotDemandes.toDate(depot.getLotDemandes().getHorodatageReponse());
					if (now > (dateDepot.getTime() + timeout)) {
						log4j.debug("DepotCleaner:removing " + idLot);
						depotMap.remove(idLot);
					}
				}
				// Every Throwable is caught, because an exception escaping run would end the Timer
				// thread and stop all later cleaning.
				log4j.debug("DepotCleaner:depotMap after cleaning:" + depotMap);
			} catch (Throwable e) {
			}
		}
	}	
}
