/*
 * Reads a hospital stay, its patient, PMSI summary and linked report documents from a source
 * database into a HospiDmp container, with helpers around sending them to the DMP. rechercheSejour
 * first prepares the shared statements through init. It then fills the stay and the patient, and
 * calls rechercheCompteRendus for the reports in the stay's date window. That call looks up each
 * report's practitioner and, when a work connection is set, its latest submission history.
 * Connections must be set before the first query; close releases the prepared statements and
 * closeAll also closes both connections. The other methods list practitioners and specialities,
 * extract or fake report content, swap in test identities, and run single DMP operations from
 * main.
 */
package zenvizo.impl.dmputil;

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
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import zenvizo.port.dmp.DmpPort;
import zenvizo.port.dmp.Submitter;
import zenvizo.tools.CreateDoc;
import zenvizo.tools.SqlLess;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class Qsp2Dmp {
    /**
     * Source database for stays, patients, reports and practitioners; it must be set before any
     * query method runs.
     */
    Connection qspConn;
    /**
     * Optional database holding DMP_HISTORY and CODE_SPECIALITE; when it is null, documents get no
     * submission history.
     */
    Connection workConn;
    PreparedStatement hospi;
    PreparedStatement pat;
    PreparedStatement pmsi;
    PreparedStatement work;
    /**
     * Set by init once the statements are prepared; close clears it so the next query prepares
     * them again.
     */
    boolean initialized;
    /**
     * One formatter shared by convertDate and getSqlDate, so every date passed to or from the
     * container is day/month/four-digit-year text.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Days added to the discharge date to widen the report search; zero or a negative value leaves
     * the window ending at discharge.
     */
    int delais;
    boolean debug;

    String error;
    /**
     * Set by rechercheSejour when the patient is missing or has no INS-C; a non-null value means
     * the returned stay carries no documents.
     */
    String warning;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public Connection getConnection() {
        return qspConn;
    }

    public void setConnection(Connection connection) {
        this.qspConn = connection;
    }

    public Connection getWorkConnection() {
        return workConn;
    }

    public void setWorkConnection(Connection connection) {
        this.workConn = connection;
    }

    public int getDelais() {
        return delais;
    }

    public void setDelais(int delais) {
        this.delais = delais;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The history statement is prepared only if workConn is already set at this point, so a work
     * connection set after the first query is used only after close has cleared the flag.
     */
    private void init() throws SQLException {
        if (initialized)
            return;
        hospi = qspConn.prepareStatement("select NPATIENT,N_TRAIT,DATE_ENTREE,DATE_SORTIE from HOSPI where N_HOSPI=?");
        pat = qspConn.prepareStatement("select INS_C,NOM_PAT,MAR_PAT,PRE_PAT,SEXE,DATE_NAI_OK,NAI_PAT,ADR1_PAT,ADR2_PAT,ADR3_PAT,CPO_PAT,VIL_PAT,TEL1_PAT,TEL2_PAT,EMAIL,IPP,NSS from PATIENT where NPATIENT=?");
        pmsi = qspConn.prepareStatement("select NUMERO,CODE_SERVICE,DIAG_PRINCIPAL,LIB_DIAG_PRINCIPAL from VPMSI_RUM where DOSSIER=?");
        if (workConn != null) {
            work = workConn.prepareStatement("select DMP_OID,CDATE,STATUS,MD5_SUM from DMP_HISTORY where INTERNAL_OID=? order by CDATE desc");
        }
        initialized = true;
    }

    /**
     * initialized is cleared in finally even when a close throws, so the next query prepares fresh
     * statements.
     */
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

    /**
     * Each connection is closed in its own try, so a failure on the source connection does not
     * keep the work connection open; each field is nulled only after its close succeeds.
     */
    public void closeAll() {
        if (debug)
            System.err.println("Qsp2Dmp closeAll ;-)");
        if (initialized)
            close();
        try {
            if (qspConn != null)
                qspConn.close();
            qspConn = null;
        } catch (Exception e) {
        }
        try {
            if (workConn != null)
                workConn.close();
            workConn = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (debug)
            System.err.println("Qsp2Dmp finalizer ;-)");
        closeAll();
        super.finalize();
    }

    /**
     * Returns null instead of throwing for a null or unformattable date, so nullable columns map
     * to null strings.
     */
    private String convertDate(Date date) {
        try {
            return sdf.format(date);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Inverse of convertDate: parses day/month/year text and returns null for null or unparseable
     * input.
     */
    public java.sql.Date getSqlDate(String s) {
        try {
            Date d = sdf.parse(s);
            return new java.sql.Date(d.getTime());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null when no HOSPI row matches. Otherwise it fills the stay, then the patient, then
     * the PMSI data, then the documents, in that order, because the patient number read from the
     * stay row keys both the patient and the report queries.
     */
    public HospiDmp rechercheSejour(int nhospi) throws SQLException {
        ResultSet rshospi = null;
        error = null;
        warning = null;
        try {
            init();
            HospiDmp cont = new HospiDmp();
            cont.setNhospi(nhospi);
            hospi.setInt(1, cont.getNhospi());
            rshospi = hospi.executeQuery();
            if (!rshospi.next())
                return null;
            cont.setNpatient(rshospi.getInt(1));
            cont.setTypeSejour(rshospi.getInt(2));
            java.sql.Date dateEntree;
            java.sql.Date dateSortie;
            dateEntree = rshospi.getDate(3);
            dateSortie = rshospi.getDate(4);
            // The container keeps the original discharge date; only the local dateSortie used for
            // the report search is widened further down.
            cont.setDateEntree(convertDate(dateEntree));
            cont.setDateSortie(convertDate(dateSortie));
            pat.setInt(1, cont.getNpatient());
            ResultSet rs = pat.executeQuery();
            if (rs.next()) {
                cont.getPatient().setInsc(rs.getString(1));
                cont.getPatient().setNomUsuel(rs.getString(2));
                cont.getPatient().setNomPatronymique(rs.getString(3));
                cont.getPatient().setPrenom(rs.getString(4));
                String sexe = rs.getString(5);
                // Source sex codes 1 and 2 become H and F; any other value, including null, passes
                // through unchanged.
                if ("1".equals(sexe)) {
                    sexe = "H";
                } else if ("2".equals(sexe)) {
                    sexe = "F";
                }
                cont.getPatient().setSexe(sexe);
                cont.getPatient().setDateNaissance(convertDate(rs.getDate(6)));
                // When the dated birth column is null, the birth date comes from the text column
                // in yyyyMMdd form; a value that fails to parse leaves it null.
                if (cont.getPatient().getDateNaissance() == null) {
                    try {
                        String s = rs.getString(7);
                        SimpleDateFormat sss = new SimpleDateFormat("yyyyMMdd");
                        Date d = sss.parse(s);
                        cont.getPatient().setDateNaissance(convertDate(d));
                    } catch (Exception e) {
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
            } else
                warning = "Patient non trouv&eacute;";
            rs.close();
            if (warning == null
                    && StringUtility.isEmpty(cont.getPatient().getInsc()))
                warning = "Patient sans INS-C";
            pmsi.setInt(1, cont.getNhospi());
            rs = pmsi.executeQuery();
            // Each PMSI row overwrites the previous values, so with several rows the container
            // ends up with the last one returned.
            while (rs.next()) {
                cont.setDossierPmsi(rs.getInt(1));
                cont.setCodeService(rs.getString(2));
                cont.setCodeDiagnostic(rs.getString(3));
                cont.setDiagnostic(rs.getString(4));
            }
            rs.close();

            // extend the document search window past the discharge date
            if (dateSortie != null && delais > 0) {
                // Example: with delais 5 the upper bound moves five calendar days past discharge,
                // with Calendar handling month and year changes; a null discharge date keeps the
                // search open-ended.
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateSortie);
                cal.add(Calendar.DATE, delais);
                dateSortie = new java.sql.Date(cal.getTimeInMillis());
            }
            // A stay whose patient is missing or lacks an INS-C is returned without documents.
            if (warning != null)
                return cont;

            rechercheCompteRendus(cont, dateEntree, dateSortie);
            return cont;
        } finally {
            try {
                if (rshospi != null)
                    rshospi.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one practitioner entry per line from a path that may contain system property
     * placeholders, replacing apostrophes with spaces; an unreadable file yields an empty or
     * partial array.
     */
    public String[] getMedecins(String file) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(
                    StringUtility.parseSystemProperty(file)));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.replaceAll("'", " ");
                list.add(line);
            }
            br.close();
        } catch (Exception e) {
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Each entry reads name|speciality|national id|internal code, limited to practitioners with
     * EXE_CLINIQUE 'O' and a NUMID and sorted by name. A null text field shows as the word null,
     * and a SQL NULL speciality as 0 because getInt returns 0.
     */
    public String[] getMedecins() {
        ArrayList<String> list = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select NOM_PRATICIEN,SPECIALITE,NUMID,C_PRAT from DPRATICIEN where EXE_CLINIQUE='O' and NUMID is not null order by NOM_PRATICIEN";
            ps = qspConn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String nom = rs.getString(1);
                if (nom != null) {
                    nom = nom.trim();
                    nom = nom.replaceAll("'", " ");
                }
                int specialite = rs.getInt(2);
                String idNat = rs.getString(3);
                if (idNat != null)
                    idNat = idNat.trim();
                String cprat = rs.getString(4);
                if (cprat != null)
                    cprat = cprat.trim();
                list.add(nom + "|" + specialite + "|" + idNat + "|" + cprat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            ;
            try {
                ps.close();
            } catch (Exception e) {
            }
            ;
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Parses comma-separated lines, skipping comments and blank lines, and maps the first field to
     * the third. A later duplicate key replaces an earlier one, and a line with fewer than three
     * fields stops the reading, keeping the entries gathered so far.
     */
    public Map<String, String> getSpecialite(String file) {
        TreeMap<String, String> specialites = new TreeMap<String, String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(
                    StringUtility.parseSystemProperty(file)));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#"))
                    continue;
                if (line.length() == 0)
                    continue;
                String[] tab = StringUtility.toArray(line, ",");
                specialites.put(tab[0], tab[2]);
            }
            br.close();
        } catch (Exception e) {
        }
        return specialites;
    }

    /**
     * Reads from workConn; on failure the error is printed and the map holds whatever rows were
     * read, sorted by code.
     */
    public Map<String, String> getSpecialite() {
        TreeMap<String, String> specialites = new TreeMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = workConn
                    .prepareStatement("select CODE_INTERNE,DESCRIPTION from CODE_SPECIALITE");
            rs = ps.executeQuery();
            while (rs.next()) {
                specialites.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            ;
            try {
                ps.close();
            } catch (Exception e) {
            }
            ;
        }
        return specialites;
    }

    /**
     * Lists the patient's reports dated from dateDebut, and up to dateFin when it is given, newest
     * first. It adds one DocumentDmp per row, filled with its practitioner and latest submission,
     * and records the search window on the container.
     */
    public void rechercheCompteRendus(HospiDmp cont, java.sql.Date dateDebut,
            java.sql.Date dateFin) throws SQLException {
        PreparedStatement ps = null;
        PreparedStatement prat = null;
        ResultSet rs = null;
        try {
            StringBuilder sb = new StringBuilder(
                    "select N_UNIQUE,CODE_DOC,DATE_SYS,TITRE,C_PRAT from COMPTE_RENDU1 where NPATIENT=? and DATE_SYS >= ?");
            // The upper bound and its third parameter are added under the same condition, so the
            // placeholders always match the bound values.
            if (dateFin != null)
                sb.append(" and DATE_SYS <= ?");
            sb.append(" order by DATE_SYS desc");
            ps = qspConn.prepareStatement(sb.toString());
            prat = qspConn
                    .prepareStatement("select NOM_PRATICIEN,SPECIALITE,NUMID from DPRATICIEN where C_PRAT=?");
            ps.setInt(1, cont.getNpatient());
            ps.setDate(2, dateDebut);
            if (dateFin != null)
                ps.setDate(3, dateFin);
            cont.setDateDebut(convertDate(dateDebut));
            // Without an end date the query stays open-ended, but the container shows today as the
            // end of the window.
            if (dateFin == null)
                dateFin = new java.sql.Date(new java.util.Date().getTime());
            cont.setDateFin(convertDate(dateFin));
            rs = ps.executeQuery();
            while (rs.next()) {
                DocumentDmp dd = new DocumentDmp();
                dd.setInternalDocumentId(rs.getInt(1));
                // The numeric document code is stored as text.
                dd.setInternalCode("" + rs.getInt(2));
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
                        // The practitioner name is split at its last space: "A B C" gives name "A
                        // B" and first name "C". With no space, or only a leading one, the first
                        // name stays null; a null name throws inside the try and leaves both
                        // unset.
                        int sp = nom.lastIndexOf(' ');
                        if (sp > 0) {
                            prenom = nom.substring(sp + 1);
                            nom = nom.substring(0, sp);
                        }
                        dd.setNomMedecin(nom);
                        dd.setPrenomMedecin(prenom);
                    } catch (Exception e) {
                        if (debug)
                            e.printStackTrace();
                    }
                    dd.setSpecialite(rs2.getInt(2));
                    dd.setIdNat(rs2.getString(3));
                }
                rs2.close();

                if (work != null) {
                    // History rows are keyed by the document id as text; because of the descending
                    // CDATE order, only the most recent submission is read.
                    work.setString(1, "" + dd.getInternalDocumentId());
                    rs2 = work.executeQuery();
                    if (rs2.next()) {
                        dd.setDmpOid(rs2.getString(1));
                        dd.setSendDate(convertDate(rs2.getTimestamp(2)));
                        dd.setJbStatus(rs2.getString(3));
                        dd.setMd5sum(rs2.getString(4));
                    }
                    rs2.close();
                }
            }
        } finally {
            // prat is created for each call and closed here, while the shared history statement
            // stays open for later calls.
            try {
                if (rs != null)
                    rs.close();
                if (ps != null)
                    ps.close();
                if (prat != null)
                    prat.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the report body by appending every non-null TEXTE chunk, in N_SEQ order, to the
     * output file. The file is opened only at the first non-null chunk, so a report without
     * content leaves the output path untouched.
     */
    public void extractDocument(int identifiantInterneDocument, File output)
            throws SQLException, IOException {
        PreparedStatement cr3 = qspConn
                .prepareStatement("select TEXTE from COMPTE_RENDU3 where N_UNIQUE=? order by N_SEQ");
        FileOutputStream fos = null;
        cr3.setInt(1, identifiantInterneDocument);
        ResultSet rscr = cr3.executeQuery();
        // The 4096-byte buffer is reused for every chunk.
        byte[] buff = new byte[4096];
        while (rscr.next()) {
            InputStream data = rscr.getBinaryStream(1);
            if (data != null) {
                if (fos == null)
                    fos = new FileOutputStream(output);
                int c;
                while ((c = data.read(buff)) != -1)
                    fos.write(buff, 0, c);
                fos.flush();
                data.close();
            }
        }
        if (fos != null)
            fos.close();
        rscr.close();
        cr3.close();
    }

    /**
     * Replaces the patient's identity with a line from the test CSV under the base conf directory.
     * Each line needs at least seven comma-separated fields: name, first name, yyMMdd birth date,
     * two NSS parts, INS-C and sex.
     */
    public void anonymize(HospiDmp hospiDmp) throws Exception {
        String text = new String(FileContent.getContent(StringUtility
                .parseSystemProperty("${zenvizo.base}${/}conf${/}DmpTest.csv")));
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("#"))
                continue;
            if (line.length() == 0)
                continue;
            list.add(line);
        }
        // The stay number picks the line: with 12 lines and stay 23, 23 % 12 = 11, and minus one
        // gives index 10. A remainder of 0 or 1 selects the first line, and the divisor is never
        // below 10.
        int idx = hospiDmp.getNhospi() % Math.max(10, list.size());
        if (idx > 0)
            idx--;
        String[] tab = StringUtility.toArray(list.get(idx), ",");
        // The substituted IPP is a base value offset by the chosen line index, so each test line
        // gets its own IPP.
        int ipp = 700290601 + idx;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
        // The birth date is converted from yyMMdd to the day/month/year form the container uses.
        tab[2] = sdf2.format(sdf1.parse(tab[2]));
        hospiDmp.getPatient().setNomUsuel(tab[0]);
        hospiDmp.getPatient().setPrenom(tab[1]);
        hospiDmp.getPatient().setDateNaissance(tab[2]);
        hospiDmp.getPatient().setNss(tab[3] + tab[4]);
        hospiDmp.getPatient().setInsc(tab[5]);
        hospiDmp.getPatient().setSexe(tab[6]);
        hospiDmp.getPatient().setIpp(ipp);
        // Contact fields are cleared, while the address fields keep their loaded values.
        hospiDmp.getPatient().setEmail(null);
        hospiDmp.getPatient().setTelephone1(null);
        hospiDmp.getPatient().setTelephone2(null);
    }

    /**
     * Produces a placeholder report holding only a heading and the document id, written by
     * CreateDoc to the output's absolute path.
     */
    public void createTestDocument(int identifiantInterneDocument, File output)
        throws Exception {
        StringBuilder sb = new StringBuilder("COMPTE-RENDU DE TEST\n\n");
        sb.append(
                "Ceci est un compte-rendu de test pour l'identifiant interne de document ")
                .append(identifiantInterneDocument).append("\n\n");
        CreateDoc.create(sb.toString(), output.getAbsolutePath());
    }

    /**
     * Runs one DMP operation for the given INS-C as a fixed test submitter; operation names match
     * regardless of case, and param1 is used only by uuid and unpublish.
     */
    public void dmpOperations(String operation, String insc, String param1) throws Exception {
        DmpPort port = new DmpPort();
        File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}dmp_test.properties"));
        // A dmp_test.properties file under the base conf directory takes priority. Otherwise
        // built-in test settings are written to a temporary file that is deleted when the JVM
        // exits, since the port takes its settings as a file path.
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
            p.put("debug", "true");
            p.put("idNatStructure", "300000000007146");
            p.put("lpsIdHomologationDmp", "<LPS_HOMOLOGATION_ID>");
            p.put("serverUrl", "https://formation5.lps.dmp.gouv.fr/si-dmp-server/v1/services");
            p.put("cadreExercice", "ETABLISSEMENT");
            p.put("checkCRL", "false");
            p.put("lpsId", "1");
            p.put("lpsNom", "ZENVIZO SANTE");
            p.put("lpsVersion", "4");
            p.put("nomOrganisation", "Etablissement de TEST");
            p.put("orgAdr", "1, rue de l'Exemple");
            p.put("orgVille", "Villexemple");
            p.put("orgZip", "00000");
            p.put("activityType", "04");
            file = File.createTempFile("tpm_", ".properties");
            file.deleteOnExit();
            p.store(new PrintWriter(file), "");
            port.setPropertiesFile(file.getAbsolutePath());
        }
        port.setProperties();
        port.setUseDmp("true");
        Submitter submitter = new Submitter();
        submitter.setIdNatUtilisateur("500000000007146/1510011");
        submitter.setPrenomUtilisateur("Sylvester");
        submitter.setNomUtilisateur("M\u00e9decin");
        submitter.setCodeProfession("10");
        submitter.setCodeSpecialite("SM26");

        // check prints the authorization result and uuid prints the registry answer to stderr; an
        // unknown operation only prints a message.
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

    /**
     * -id, -delais, -op, -insc and -p1 each consume the next argument, and only when one follows;
     * -d turns on debug. A non-numeric -id or -delais value throws NumberFormatException and ends
     * the run.
     */
    public static void main(String[] args) throws Exception {
        int nhospi = 0;
        int delais = 0;
        String insc = null;
        String operation = null;
        String param1 = null;
        Qsp2Dmp me = new Qsp2Dmp();
        for (int i = 0; i < args.length; i++) {
            if ("-id".equals(args[i]) && i < args.length - 1)
                nhospi = Integer.parseInt(args[++i]);
            else if ("-delais".equals(args[i]) && i < args.length - 1)
                delais = Integer.parseInt(args[++i]);
            else if ("-op".equals(args[i]) && i < args.length - 1)
                operation = args[++i];
            else if ("-insc".equals(args[i]) && i < args.length - 1)
                insc = args[++i];
            else if ("-p1".equals(args[i]) && i < args.length - 1)
                param1 = args[++i];
            else if ("-d".equals(args[i]))
                me.debug = true;
        }
        // Giving -insc selects DMP operation mode and skips the database connection entirely.
        if (insc != null) {
            me.dmpOperations(operation, insc, param1);
        } else {
            SqlLess sql = new SqlLess();
            sql.setQuiet(true);
            // SqlLess reads its connection options from the same argument array.
            sql.getOpts(args);
            sql.setQuiet(true);
            sql.connect();

            me.setConnection(sql.getConnection());
            me.setDelais(delais);

            // A positive stay number prints that stay; otherwise the practitioner list is printed.
            if (nhospi > 0) {
                HospiDmp container = me.rechercheSejour(nhospi);
                // rechercheSejour returns null for an unknown stay: nothing is printed then.
                if (container != null)
                    System.out.println(container.toString(true));
            } else {
                String[] medecins = me.getMedecins();
                for (int i = 0; i < medecins.length; i++)
                    System.out.println(medecins[i]);
            }
            // Only the source connection is set and closed here; with no work connection,
            // documents carry no submission history.
            me.close();
            me.getConnection().close();
        }
    }
}
