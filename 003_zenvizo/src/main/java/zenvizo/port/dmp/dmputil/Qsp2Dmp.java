package zenvizo.port.dmp.dmputil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import zenvizo.port.dmp.DmpPort;
import zenvizo.port.dmp.Submitter;
import zenvizo.tools.CreateDoc;
import zenvizo.tools.SqlLess;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/************************************************************************************************************************
 * Connection ClinicalServices : récupération des informations nécessaires au DMP et accès base. <br>
 ***********************************************************************************************************************/
public class Qsp2Dmp {
	
	Connection qspConn;
	Connection workConn;
	
	PreparedStatement hospi;
	PreparedStatement pat;
	PreparedStatement pmsi;
	PreparedStatement work;
	
	boolean initialized;
	
	/**
	 * This formatter instance is shared by every method of the object, so one Qsp2Dmp must not be
	 * used from several threads at once.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	int delais;
	boolean debug;
	
	String error, warning;
	
	/********************************************************************************************************************
	 * Récupération du message d'erreur (si présent) lors de l'appel récent de recherche.
	 * 
	 * @return erreur
	 *******************************************************************************************************************/
	public String getError() {
		return error;
	}
	
	/********************************************************************************************************************
	 * Initialisation du message d'erreur (si présent).
	 * 
	 * @param error
	 *            erreur
	 *******************************************************************************************************************/
	public void setError(String error) {
		this.error = error;
	}
	
	/********************************************************************************************************************
	 * Récupération du message d'avertissement (si présent) lors de l'appel récent de recherche.
	 * 
	 * @return avertissement
	 *******************************************************************************************************************/
	public String getWarning() {
		return warning;
	}
	
	/********************************************************************************************************************
	 * Initialisation du message d'avertissement (si présent).
	 * 
	 * @param warning
	 *            avertissement
	 *******************************************************************************************************************/
	public void setWarning(String warning) {
		this.warning = warning;
	}
	
	/********************************************************************************************************************
	 * Récupération de la connexion à la base de données.
	 * 
	 * @return connexion
	 *******************************************************************************************************************/
	public Connection getConnection() {
		return qspConn;
	}
	
	/********************************************************************************************************************
	 * Spécification de la connection à la base de données.
	 * 
	 * @param connection
	 *            connexion à utiliser
	 *******************************************************************************************************************/
	public void setConnection(Connection connection) {
		qspConn = connection;
	}

	/********************************************************************************************************************
	 * Récupération de la connexion à la base de données de travail.
	 * 
	 * @return connexion
	 *******************************************************************************************************************/
	public Connection getWorkConnection() {
		return workConn;
	}
	
	/********************************************************************************************************************
	 * Spécification de la connexion à la base de données de travail.
	 * 
	 * @param connection
	 *            spécification de la connection de travail
	 *******************************************************************************************************************/
	public void setWorkConnection(Connection connection) {
		workConn = connection;
	}

	/********************************************************************************************************************
	 * Récupération des délais.
	 * 
	 * @return délais
	 *******************************************************************************************************************/
	public int getDelais() {
		return delais;
	}
	
	/********************************************************************************************************************
	 * Spécification de délais (en nombre de jours).
	 * 
	 * @param delais
	 *            nombre de jours
	 *******************************************************************************************************************/
	public void setDelais(int delais) {
		this.delais = delais;
	}
	
	/*******************************************************************************************************************
	 * Récupération du "flag" debug.
	 * 
	 * @return flag debug
	 ******************************************************************************************************************/
	public boolean isDebug() {
		return debug;
	}
	
	/*******************************************************************************************************************
	 * Spécification du "flag" debug.
	 * 
	 * @param debug
	 *            flag debug
	 ******************************************************************************************************************/
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/********************************************************************************************************************
	 * Initialisation (si ce n'est déjà fait) du ou des statements.
	 * 
	 * @throws SQLException
	 *******************************************************************************************************************/
	private void init() throws SQLException {
		
		// Statements are prepared once per open cycle. close() resets the flag, so the next search
		// prepares them again on the current connections.
		if (initialized) {
			return;
		}
		
		hospi = qspConn.prepareStatement(
				"select NPATIENT,N_TRAIT,DATE_ENTREE,DATE_SORTIE from HOSPI where N_HOSPI=?");
		pat = qspConn.prepareStatement(
				"select INS_C,NOM_PAT,MAR_PAT,PRE_PAT,SEXE,DATE_NAI_OK,NAI_PAT,ADR1_PAT,ADR2_PAT,ADR3_PAT,CPO_PAT,VIL_PAT,TEL1_PAT,TEL2_PAT,EMAIL,IPP,NSS from PATIENT where NPATIENT=?");
		pmsi = qspConn
				.prepareStatement("select NUMERO,CODE_SERVICE,DIAG_PRINCIPAL,LIB_DIAG_PRINCIPAL from VPMSI_RUM where DOSSIER=?");
		// The work statement exists only if the work connection was set before this point. A
		// connection set later is ignored until close() is called.
		if (workConn != null) {
			work = workConn.prepareStatement("select DMP_OID,CDATE,STATUS from DMP_HISTORY where INTERNAL_OID=? order by CDATE desc");
		}
		
		initialized = true;
	}
	
	/********************************************************************************************************************
	 * Fermeture des statements préparés (si ouverts). Les connexions restent ouvertes.
	 *******************************************************************************************************************/
	public void close() {
		try {
			hospi.close();
			pat.close();
			pmsi.close();
			work.close();
		} catch (Exception e) {
		} finally {
			initialized = false;
		}
	}

	/********************************************************************************************************************
	 * Fermeture des connexions
	 *******************************************************************************************************************/
	public void closeAll() {
		
		if (debug) {
			System.err.println("Qsp2Dmp closeAll ;-)");
		}
		
		// Statements are closed only if they were prepared, then both connections are closed and
		// cleared. Close errors are ignored so the second connection is still attempted.
		if (initialized) {
			close();
		}

		try {
			if (qspConn != null) {
				qspConn.close();
			}
			qspConn = null;
		} catch (Exception ex) {			
		}

		try {
			if (workConn != null) {
				workConn.close();
			}
			workConn = null;
		} catch (Exception ex) {			
		}
	}
	
	/********************************************************************************************************************
	 * Finalisation : fermeture des ressources SQL.
	 *******************************************************************************************************************/
	@Override
	public void finalize() throws Throwable {
		
		if (debug) {
			System.err.println("Qsp2Dmp finalizer ;-)");
		}
		
		// Closing on finalization frees the connections if the owner never called closeAll().
		closeAll();		
		super.finalize();
	}
	
	/********************************************************************************************************************
	 * Conversion d'une date au format dd/MM/yyyy.
	 * 
	 * @param date à convertir
	 * @return date formatée, null si la conversion est impossible
	 *******************************************************************************************************************/
	private String convertDate(java.util.Date date) {
		// A null date makes format throw, which is turned into a null result, so callers can pass
		// nullable database dates directly.
		try {
			return sdf.format(date);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/********************************************************************************************************************
	 * 
	 * Conversion d'une date spécifiée au format dd/MM/yyyy au format sql.
	 * 
	 * @param date date à convertir
	 * @return java.sql.Date correspondant
	 */
	public java.sql.Date getSqlDate(String date) {
		
		// Returns null for null or badly formed text instead of throwing.
		try {
			java.util.Date d = sdf.parse(date);
			return new java.sql.Date(d.getTime());
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/*******************************************************************************************************************
	 * Recherche des informations ClinicalServices concernant un identifiant de séjour et à propos du patient.
	 * 
	 * @param nhospi numéro du dossier à gérer. <br>
	 * @return conteneur à la norme DMP contenant les informations récoltées, null le cas échéant
	 * @throws SQLException
	 *******************************************************************************************************************/
	public HospiDmp rechercheSejour(final int nhospi) throws SQLException {
		
		ResultSet rshospi = null;
		
		error = null;
		warning = null;
		
		try {
			// Préparation des statements (si ce n'est fait)
			init();
			
			HospiDmp cont = new HospiDmp();
			cont.setNhospi(nhospi);
			
			java.sql.Date dateEntree;
			java.sql.Date dateSortie;
			
			// Recherche infos séjour
			hospi.setInt(1, cont.getNhospi());
			rshospi = hospi.executeQuery();
			// An unknown stay number returns null before any patient lookup. The finally block
			// still closes the result set.
			if (!rshospi.next()) {
				return null;
			}
			
			// Récupération identifiant patient, type séjour, et dates entrée-sortie
			cont.setNpatient(rshospi.getInt(1));
			cont.setTypeSejour(rshospi.getInt(2));
			dateEntree = rshospi.getDate(3);
			dateSortie = rshospi.getDate(4);
			cont.setDateEntree(convertDate(dateEntree));
			cont.setDateSortie(convertDate(dateSortie));
			
			// Recherche infos patient
			pat.setInt(1, cont.getNpatient());
			ResultSet rs = pat.executeQuery();
			if (rs.next()) {
				cont.getPatient().setInsc(rs.getString(1));
				cont.getPatient().setNomUsuel(rs.getString(2));
				cont.getPatient().setNomPatronymique(rs.getString(3));
				cont.getPatient().setPrenom(rs.getString(4));
				
				String sexe = rs.getString(5);
				// Codes "1" and "2" become "H" and "F". Any other value, including null, is stored
				// as it was read.
				if ("1".equals(sexe)) {
					sexe = "H";
				} else if ("2".equals(sexe)) {
					sexe = "F";
				}
				cont.getPatient().setSexe(sexe);
				
				cont.getPatient().setDateNaissance(convertDate(rs.getDate(6)));
				// This falls back to the NAI_PAT text in yyyyMMdd form when DATE_NAI_OK is null.
				// If that text is null or cannot be parsed, the birth date stays null without an
				// error.
				if (cont.getPatient().getDateNaissance() == null) {
					try {
						String s = rs.getString(7);
						SimpleDateFormat sss = new SimpleDateFormat("yyyyMMdd");
						java.util.Date d = sss.parse(s);
						cont.getPatient().setDateNaissance(convertDate(d));
					} catch (Exception ex) {	
					}
				}
				
				cont.getPatient().setAddr1(rs.getString(8));
				cont.getPatient().setAddr2(rs.getString(9));
				cont.getPatient().setAddr3(rs.getString(10));
				cont.getPatient().setCodePostal(rs.getString(11));
				cont.getPatient().setVille(rs.getString(12));
				cont.getPatient().setTelephone1(rs.getString(13));
				cont.getPatient().setTelephone2(rs.getString(14));
				cont.getPatient().setEmail(rs.getString(15));
				cont.getPatient().setIpp(rs.getInt(16));
				cont.getPatient().setNss(rs.getString(17));
				
			} else {
				this.warning = "Patient non trouv&eacute;";
			}
			rs.close();
			
			// The INS-C check runs only when the patient was found, so a missing patient keeps its
			// own warning.
			if (warning == null) {
				if (StringUtility.isEmpty(cont.getPatient().getInsc())) {
					warning = "Patient sans INS-C";
				}
			}
			
			// Recherche info PMSI
			pmsi.setInt(1, cont.getNhospi());
			rs = pmsi.executeQuery();
			// If the stay has several PMSI rows, each row overwrites the previous one and only the
			// last row read is kept.
			while (rs.next()) {
				cont.setDossierPmsi(rs.getInt(1));
				cont.setCodeService(rs.getString(2));
				cont.setCodeDiagnostic(rs.getString(3));
				cont.setDiagnostic(rs.getString(4));
			}
			rs.close();
			
			// The exit date is pushed back by "delais" days only for the report search window. For
			// example, an exit on day 10 with delais 15 searches up to day 25. The container
			// already holds the unshifted exit date set above. When there is no exit date, or
			// delais is zero or negative, the window is left as it is.
			if (dateSortie != null && delais > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateSortie);
				cal.add(Calendar.DAY_OF_MONTH, delais);
				dateSortie = new java.sql.Date(cal.getTimeInMillis());
			}
			
			// Any warning, whether the patient is missing or has no INS-C, returns the container
			// without searching for reports. Callers must check getWarning() to tell this case
			// apart from a stay that has no documents.
			if (warning != null) {
				return cont;
			}
			
			rechercheCompteRendus(cont, dateEntree, dateSortie);
			return cont;
			
		} finally {
			try {
				if (rshospi != null) {
					rshospi.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/********************************************************************************************************************
	 * Récupération de la liste des personnels de santé, à partir d'un fichier. <br>
	 * Une ligne par médecin autorisé ; les apostrophes sont remplacées par des espaces.
	 * 
	 * @return array de string (une entrée par ligne du fichier).
	 *******************************************************************************************************************/
	public String[] getMedecins(String file) {
		
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(StringUtility.parseSystemProperty(file)));
			String line;		
			while( (line = br.readLine()) != null ) {
				// Apostrophes are replaced with spaces in every line. Empty lines are kept as
				// empty entries.
				line = line.replaceAll("'", " ");
				list.add(line);
			}
			br.close();
		} catch (Exception ex) { 
		}
	
		return list.toArray(new String[list.size()]);	
	}
	
	/********************************************************************************************************************
	 * Récupération de la liste des personnels de santé à partir de la base de données. <br>
	 * Format de chaque entrée : nom|specialite|numid|c_prat " (un par médecin autorisé).
	 * 
	 * @return array ordonné de string (nomPrenom|specialite|numid|c_prat).
	 *******************************************************************************************************************/
	public String[] getMedecins() {
		
		ArrayList<String> list = new ArrayList<String>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			String sql = "select NOM_PRATICIEN,SPECIALITE,NUMID,C_PRAT from DPRATICIEN where EXE_CLINIQUE='O' and NUMID is not null order by NOM_PRATICIEN";
			ps = qspConn.prepareStatement(sql);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				
				String nom = rs.getString(1);
				if (nom != null) {
					// Names are trimmed and stripped of apostrophes, as in the file-based list.
					nom = nom.trim();
					nom = nom.replaceAll("'", " ");
				}
				
				// A null specialty reads as 0 through getInt.
				int specialite = rs.getInt(2);
				
				String idNat = rs.getString(3);
				if (idNat != null) {
					idNat = idNat.trim();
				}
				
				String cprat = rs.getString(4);
				if (cprat != null) {
					cprat = cprat.trim();
				}
				
				// Null fields appear as the literal text "null" in the joined entry, so consumers
				// splitting on "|" always get four parts.
				list.add(nom + "|" + specialite + "|" + idNat + "|" + cprat);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception ex1) {
			}
			try {
				ps.close();
			} catch (Exception ex1) {
			}
		}
	
		return list.toArray(new String[list.size()]);	
	}
	
	/********************************************************************************************************************
	 * Récupération de la liste des spécialités à partir d'un fichier. <br>
	 * La spécialité doit être récupérée à partir du code interne Clinical Server, et la correspondance faite avec le libellé
	 * spécifié au format NOS.<br>
	 * Format du fichier : code interne,specialite,libelle (une par spécialité), lignes commençant par # ignorées.
	 * 
	 * @return specialites map : clé code int, valeur libelle
	 *******************************************************************************************************************/
	public Map<String,String> getSpecialite(String file) {
		
		TreeMap<String,String> specialites = new TreeMap<String,String>();
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(StringUtility.parseSystemProperty(file)));
			String line;		
			while( (line = br.readLine()) != null ) {
				// Comment lines and blank lines are skipped. The second column is not used, and
				// the label from the third column is stored under the internal code. When a code
				// appears twice, the later line wins.
				if (!line.startsWith("#") && line.length() != 0) {
					String[] tab = StringUtility.toArray(line, ",");
					specialites.put(tab[0], tab[2]);
				}				
			}
			br.close();
		} catch (Exception ex) { 
		}
	
		return specialites;	
	}
	
	/********************************************************************************************************************
	 * Récupération des spécialités à partir de la base de données, table CODE_SPECIALITE. <br>
	 * La spécialité doit être récupérée à partir du code interne Clinical Server, et la correspondance faite avec le libellé
	 * spécifié au format NOS.<br>
	 * 
	 * @return map Specialites(clé code int, valeur libelle)
	 *******************************************************************************************************************/
	public Map<String,String> getSpecialite() {
		
		TreeMap<String,String> specialites = new TreeMap<String,String>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			String sql = "select CODE_INTERNE,DESCRIPTION from CODE_SPECIALITE";
			// Specialties are read from the work database, not the main one, so a work connection
			// must be set first.
			ps = workConn.prepareStatement(sql);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				// Rows with the same code overwrite each other, and the last one read wins.
				specialites.put(rs.getString(1), rs.getString(2));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception ex1) {
			}
			try {
				ps.close();
			} catch (Exception ex1) {
			}
		}
	
		return specialites;
	}
	
	/********************************************************************************************************************
	 * Recherche des compte-rendus pour un sejour, en fonction des dates.
	 * 
	 * @param cont
	 *            conteneur des informations / dates. Les dossiers récupérés sont ajoutés à cet objet existant.
	 * @param dateDebut date d'entrée (haut de sourçage temporel)
	 * @param dateFin date de sortie (+ délais) (bas de sourçage temporel)
	 * @throws SQLException
	 *******************************************************************************************************************/
	public void rechercheCompteRendus(final HospiDmp cont, final java.sql.Date dateDebut, java.sql.Date dateFin)
			throws SQLException {
		
		PreparedStatement ps = null;
		PreparedStatement prat = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sb = new StringBuilder(
					"select N_UNIQUE,CODE_DOC,DATE_SYS,TITRE,C_PRAT from COMPTE_RENDU1 where NPATIENT=? and DATE_SYS >= ?");
			// The upper bound is added to the query only when an end date exists. The "?" count
			// and the setDate calls below must stay in step with this condition.
			if (dateFin != null) {
				sb.append(" and DATE_SYS <= ?");
			}
			sb.append(" order by DATE_SYS desc");
			
			ps = qspConn.prepareStatement(sb.toString());			
			prat = qspConn.prepareStatement("select NOM_PRATICIEN,SPECIALITE,NUMID from DPRATICIEN where C_PRAT=?");
			
			ps.setInt(1, cont.getNpatient());
			ps.setDate(2, dateDebut);
			if (dateFin != null) {
				ps.setDate(3, dateFin);
			}
			
			cont.setDateDebut(convertDate(dateDebut));
			// The end date is replaced by today only after the query parameters are bound. The
			// query stays open-ended, while the container still gets a displayable end date.
			if (dateFin == null) {
				dateFin = new java.sql.Date(new java.util.Date().getTime());
			}
			cont.setDateFin(convertDate(dateFin));
			
			rs = ps.executeQuery();
			
			while (rs.next()) {
				DocumentDmp dd = new DocumentDmp();
				dd.setInternalDocumentId(rs.getInt(1));
				dd.setInternalCode(rs.getInt(2) + "");
				dd.setDate(convertDate(rs.getDate(3)));
				dd.setInternalTitle(rs.getString(4));
				dd.setInternalDoctorId(rs.getString(5));
				cont.addDocument(dd);
				
				prat.setString(1, dd.getInternalDoctorId());
				ResultSet rs2 = prat.executeQuery();
				if (rs2.next()) {
					String nom = rs2.getString(1);
					try {
						String prenom = null;
						
						// The practitioner name is split at its last space, so "A B C" gives the
						// name "A B" and the first name "C". A name with no space, or with a
						// leading space only, keeps the full text and a null first name. A null
						// name throws here, is caught, and leaves both fields unset.
						int sp = nom.lastIndexOf(' ');
						if (sp > 0) {
							prenom = nom.substring(sp + 1);
							nom = nom.substring(0, sp);
						}
						
						dd.setNomMedecin(nom);
						dd.setPrenomMedecin(prenom);

					} catch (Exception ex) {
						if (debug) {
							ex.printStackTrace();	
						}
					}
					dd.setSpecialite(rs2.getInt(2));
					dd.setIdNat(rs2.getString(3));					
				}
				rs2.close();
				
				// The history lookup only happens when a work connection was set before the first
				// init(). Otherwise no DMP status is filled in.
				if (work != null) {
					// The history table is keyed by the internal document id as text, not as an
					// integer.
					work.setString(1, "" + dd.getInternalDocumentId());
					rs2 = work.executeQuery();
					// Rows are ordered by CDATE descending, so only the most recent send of the
					// document is used.
					if (rs2.next()) {
						dd.setDmpOid(rs2.getString(1));
						dd.setSendDate(convertDate(rs2.getTimestamp(2)));
						dd.setJbStatus(rs2.getString(3));
					}
					rs2.close();
				}
			}
			
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (prat != null) {
					prat.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/********************************************************************************************************************
	 * Extraction du document de la base ClinicalServices et écriture dans un fichier:<br>
	 * Extraction directe de l'information par requête sur la base.
	 * 
	 * @param identifiantInterneDocument
	 *            : identifiant interne du document d'intérêt
	 * @param output
	 *            : fichier de sortie (créé seulement si le document a un contenu)
	 * @throws SQLException sql exception
	 * @throws IOException fichier
	 *******************************************************************************************************************/
	public void extractDocument(int identifiantInterneDocument, File output) throws SQLException, IOException {	
		
		PreparedStatement cr3 = qspConn.prepareStatement("select TEXTE from COMPTE_RENDU3 where N_UNIQUE=? order by N_SEQ");
		
		FileOutputStream fos = null;
		
		int c;
		cr3.setInt(1, identifiantInterneDocument);
		ResultSet rscr = cr3.executeQuery();			
		byte[] buff = new byte[4096];
		// Chunks are appended in N_SEQ order to rebuild one document. The output file is opened
		// only on the first non-null chunk, so a document without content leaves no file behind.
		while (rscr.next()) {				
			InputStream data = rscr.getBinaryStream(1);
			if (data != null) {
				if (fos == null) {
					fos = new FileOutputStream(output);					
				}
				while ((c = data.read(buff)) != -1) {
					fos.write(buff, 0, c);
				}
				fos.flush();
				data.close();
			}	
		}
	
		if (fos != null) {
			fos.close();
		}
		rscr.close();
		cr3.close();
	}
	
	/********************************************************************************************************************
	 * Anonymisation du hospiDmp.
	 * 
	 * @param hospiDmp
	 * @throws Exception
	 *******************************************************************************************************************/
	public void anonymize(HospiDmp hospiDmp) throws Exception {
		
		String text = new String(FileContent.getContent(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}DmpTest.csv")));
		ArrayList<String> list = new ArrayList<String>();
		
		// 0	1			2			3		4		5			6		7		8			9				10		11		12			13				14
		// Nom;Prénom;Naissance;INSEE;CleInsee;INS-C/INS-A;Sexe;Civilité;Statut Marital;Profession PCS;Profession;Adresse;Code postal;Ville;Pays
		
		BufferedReader br = new BufferedReader(new StringReader(text));
		String line;		
		while( (line = br.readLine()) != null ) {
			if (!line.startsWith("#") && line.length() != 0) {
				list.add(line);
			}				
		}
		
		// The record is picked from the hospital stay number so one stay always maps to the same
		// test identity. For example, stay 123 with a 4-line file gives 123 % 10 = 3, then 2 after
		// the decrement. Stay 53 with a 25-line file gives 53 % 25 = 3, also 2. When the remainder
		// is 0, index 0 is used unchanged, so stays 10 and 11 both land on the first line.
		int idx = hospiDmp.getNhospi() % Math.max(10, list.size());
		if (idx > 0) {
			idx--;
		}
		
		String[] tab = StringUtility.toArray(list.get(idx), ",");
		
		// The test IPP is offset by the chosen line index, so two stays that map to the same line
		// also share the same IPP.
		int ipp = 700290601 + idx;
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
		// Birth dates in the test file are stored as yyMMdd and converted to the dd/MM/yyyy form
		// used elsewhere. SimpleDateFormat resolves the two-digit year to within 80 years before
		// and 20 years after the current date.
		tab[2] = sdf2.format(sdf1.parse(tab[2]));
		
		hospiDmp.getPatient().setNomUsuel(tab[0]);
		hospiDmp.getPatient().setPrenom(tab[1]);
		hospiDmp.getPatient().setDateNaissance(tab[2]);
		// The NSS is built by joining the INSEE number column and its key column with no
		// separator.
		hospiDmp.getPatient().setNss(tab[3]+tab[4]);
		hospiDmp.getPatient().setInsc(tab[5]);
		hospiDmp.getPatient().setSexe(tab[6]);
		hospiDmp.getPatient().setIpp(ipp);
		
		// Contact fields not present in the test file are cleared so no real contact data stays
		// attached to the anonymized patient.
		hospiDmp.getPatient().setEmail(null);
		hospiDmp.getPatient().setTelephone1(null);
		hospiDmp.getPatient().setTelephone2(null);

	}
	
	/********************************************************************************************************************
	 * Création d'un compte-rendu de test avec l'identifiant interne du document.
	 * 
	 * @param identifiantInterneDocument
	 *            : identifiant interne du document d'intérêt
	 * @param output
	 *            : fichier de sortie
	 *******************************************************************************************************************/
	public void createTestDocument(int identifiantInterneDocument, File output) throws Exception {

		StringBuilder sb = new StringBuilder("COMPTE-RENDU DE TEST\n\n");	
		sb.append("Ceci est un compte-rendu de test pour l'identifiant interne de document ").append(identifiantInterneDocument).append("\n\n");
		CreateDoc.create(sb.toString(), output.getAbsolutePath());
	}
	
	/********************************************************************************************************************
	 * Opérations DMP de test sur un patient. La configuration est lue dans conf/dmp_test.properties si présent, sinon
	 * une configuration de test par défaut est utilisée.
	 * 
	 * @param operation
	 *            : opération à effectuer.
	 *            
	 *            - remove autorisation (-staff)
	 *            - add autorisation (+staff)
	 *            - check autorisation (=staff)
	 *            - uuid recherche dans le registre
	 *            - unpublish dépublication d'un document
	 * @param insc
	 *            INS-C
	 * @param param1
	 *            en fonction de l'opération
	 *******************************************************************************************************************/
	public void dmpOperations(String operation, String insc, String param1) throws Exception {

		final String S_DEBUG = "true";

		DmpPort port = new DmpPort();
		File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}dmp_test.properties"));
		
		// A local properties file, when present, replaces every default value below.
		if (file.exists()) {									
			port.setPropertiesFile(file.getAbsolutePath());
			
		} else {
			Properties p = new Properties();
			p.put("signKeyFile", "Wraptor_SMIME_1.p12");
			p.put("signPin", "<SIGN_PIN>");
			p.put("authKeyFile", "Wraptor_SSL_1.p12");
			p.put("authPin", "<AUTH_PIN>");
			p.put("trustStore", "server-dv.jks");
			p.put("trustStorePwd", "changeit");
			p.put("cpsStorePwd", "changeit");
			p.put("codeSecteurActivite", "SA41");
			p.put("debug", S_DEBUG);
			p.put("idNatStructure", "300000000007146");
			p.put("lpsIdHomologationDmp", "<LPS_HOMOLOGATION_ID>");
			p.put("serverUrl", "https://formation5.lps.dmp.gouv.fr/si-dmp-server/v1/services");
			p.put("cadreExercice", "ETABLISSEMENT");
			p.put("checkCRL", "false");
			p.put("lpsId", "1");
			p.put("lpsNom", "LPS DEMO");
			p.put("lpsVersion", "4");
			p.put("nomOrganisation", "Etablissement de TEST");
			p.put("orgAdr", "1, rue de l'Exemple");
			p.put("orgVille", "Exempleville");
			p.put("orgZip", "99999");
			p.put("activityType", "04");
			
			// The default configuration is written to a temporary file because DmpPort reads its
			// settings from a file path. The file is removed when the JVM exits.
			file = File.createTempFile("tpm_", ".properties");
			file.deleteOnExit();
			p.store(new PrintWriter(file), "");
						
			port.setPropertiesFile(file.getAbsolutePath());
		}
		
		port.setProperties();
		port.setUseDmp("true");
		
		Submitter submitter = new Submitter();
		submitter.setIdNatUtilisateur("500000000007146/1510011");
		submitter.setPrenomUtilisateur("Alain");
		submitter.setNomUtilisateur("M\u00e9decin");
		submitter.setCodeProfession("10");
		submitter.setCodeSpecialite("SM26");
		
		// Operation names are compared without regard to case. An unknown operation only prints a
		// message and does nothing.
		if ("remove".equalsIgnoreCase(operation)) {
			port.dmpRemoveAuthorization(submitter, insc);			
		} else if ("add".equalsIgnoreCase(operation)) {
			port.dmpAddAuthorization(submitter, insc);
		} else if ("check".equalsIgnoreCase(operation)) {
			boolean ret = port.dmpTestAutorisation(submitter, insc);
			System.err.println(insc + " : auth = " + ret);
		} else if ("uuid".equalsIgnoreCase(operation)) {
			String uuid = port.cdaQueryRegistry(submitter, insc, param1);
			System.err.println("UUID = [ " + uuid + " ]");
		} else if ("unpublish".equalsIgnoreCase(operation)) {
			port.cdaUnpublishDocument(submitter, insc, param1);
		} else {
			System.err.println(operation + " : operation not supported...");
		}
	}
	
	/********************************************************************************************************************
	 * Traitement d'un sejour, de la liste des medecins ou d'une opération DMP. <br>
	 * <br>
	 * 
	 * Options :
	 * <ul>
	 * <li>-id numéro de séjour
	 * <li>-delais nombre de jours après séjour
	 * <li>-op opération DMP (avec -insc)
	 * <li>-insc INS-C du patient
	 * <li>-p1 paramètre de l'opération DMP
	 * <li>-d flag debug
	 * </ul>
	 * Les options de connexion à la base ClinicalServices sont traitées par SqlLess.
	 ******************************************************************************************************************/
	public static void main(String[] args) throws Exception {

		int nhospi = 0;
		int delais = 0;	
		String insc = null;
		String operation = null;
		String param1 = null;
		Qsp2Dmp me = new Qsp2Dmp();
		
		for (int i = 0; i < args.length; i++) {
			// An option that needs a value is ignored when it is the last argument. A non-numeric
			// value for -id or -delais stops the program with an exception.
			if ("-id".equals(args[i]) && i<args.length-1) {
				nhospi = Integer.parseInt(args[++i]);
				
			} else if ("-delais".equals(args[i]) && i<args.length-1) {
				delais = Integer.parseInt(args[++i]);
				
			} else if ("-op".equals(args[i]) && i<args.length-1) {
				operation = args[++i];
				
			} else if ("-insc".equals(args[i]) && i<args.length-1) {
				insc = args[++i];
				
			} else if ("-p1".equals(args[i]) && i<args.length-1) {
				param1 = args[++i];
				
			} else if ("-d".equals(args[i])) {
				me.debug = true;				
			}
		}
		
		// Giving -insc selects the DMP operations path, which never opens a database connection.
		if (insc != null) {
			me.dmpOperations(operation, insc, param1);

		} else {
			// The same argument list is passed to SqlLess, which reads the connection options from
			// it.
			SqlLess sql = new SqlLess();
			sql.setQuiet(true);
			sql.getOpts(args);
			sql.setQuiet(true);
			sql.connect();
			me.setConnection(sql.getConnection());
			
			me.setDelais(delais);
			
			// Without a positive stay number, the program prints the practitioner list instead.
			if (nhospi > 0) {
				HospiDmp container = me.rechercheSejour(nhospi);
				if (container != null) {
					System.out.println(container.toString(true));
				}
				
			} else {
				String[] medecins = me.getMedecins();
				for(int i=0; i<medecins.length; i++) {
					System.out.println(medecins[i]);
				}
			}

			me.close();
			me.getConnection().close();
		}
	}
}
