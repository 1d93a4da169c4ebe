package zenvizo.port.dmp;

import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.util.ClassVersion;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

/**
 * Traits stricts.
 */
@ClassVersion(date = { "15/01/2018", "09/09/2019", "15/11/2019", "06/02/2020", "05/01/2021" }, reason = { "check with handleNames flag", "si U dans DMP, alors pas d'erreur sur la verification du sexe sauf si -DDMP_ERROR_ON_UNKNOWN_SEX=true" ,
"smarter prefix check", "normalizeGivenName()", "bug fixed in check() on givenNames + -DDMP_CHECK_IGNORE_GIVENNAME=true to avoid error on givenname" })
public class TraitsStricts implements Serializable {
    /**
     * Serial ID.
     */
    static final long serialVersionUID = 8616783326448760197L;
    /**
     * Civilités équivalentes, un groupe par ligne.
     */
    static final String[] equivalentPrefix = {
        "M MR M. Monsieur",
        "Mme Madame Mademoiselle"
    };
    /**
     * Identifiant INS-C.
     */
    String insc;
    /**
     * Nom d'usage.
     */
    String nomUsage;
    /**
     * Nom de naissance, nom patronymique.
     */
    String nomPatronymique;
    String pseudonyme;
    /**
     * Préfixe (civilité).
     */
    String prefix;
    String sexe;
    String dateNaissance;
    /**
     * Rang de naissance.
     */
    int rangNaissance;
    /**
     * Prénoms.
     */
    String[] prenoms;
    String nir;
    /**
     * NIR de l'individu.
     */
    String nirIndividu;
    /**
     * Ville.
     */
    String city;
    /**
     * Code postal.
     */
    String postalCode;
    String pourcentage;
    String oppositionAccesUrgence;
    String rootId;
    String autorisation;
    /**
     * Getter - identifiant INS-C.
     * @return l'identifiant INS-C.
     */
    public String getInsc() {
        return insc;
    }
    /**
     * Setter - identifiant INS-C.
     * @param insc identifiant INS-C.
     */
    public void setInsc(final String insc) {
        this.insc = insc;
    }
    /**
     * Getter - Nom d'usage.
     * @return l'unique valeur de nomUsage.
     */
    public String getNomUsage() {
        return nomUsage;
    }
    /**
     * Setter - Nom d'usage.
     * @param s la <b>nouvelle</b> valeur de nomUsage.
     */
    public void setNomUsage(final String s) {
        nomUsage = s;
    }
    /**
     * Getter - Nom de naissance, nom patronymique.
     * @return l'unique valeur de nomPatronymique.
     */
    public String getNomPatronymique() {
        return nomPatronymique;
    }
    /**
     * Setter - Nom de naissance, nom patronymique.
     * @param nomPatronymique la <b>nouvelle</b> valeur de nomPatronymique.
     */
    public void setNomPatronymique(final String nomPatronymique) {
        this.nomPatronymique = nomPatronymique;
    }
    /**
     * Getter - pseudonyme.
     * @return l'unique valeur de pseudonyme.
     */
    public String getPseudonyme() {
        return pseudonyme;
    }
    /**
     * Setter - pseudonyme.
     * @param pseudonyme la <b>nouvelle</b> valeur de pseudonyme.
     */
    public void setPseudonyme(final String pseudonyme) {
        this.pseudonyme = pseudonyme;
    }
    /**
     * Getter - préfixe (civilité).
     * @return l'unique valeur de prefix.
     */
    public String getPrefix() {
        return prefix;
    }
    /**
     * Setter - préfixe (civilité).
     * @param prefix la <b>nouvelle</b> valeur de prefix.
     */
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }
    /**
     * Getter - sexe.
     * @return l'unique valeur de sexe.
     */
    public String getSexe() {
        return sexe;
    }
    /**
     * Setter - sexe.
     * @param sexe la <b>nouvelle</b> valeur de sexe.
     */
    public void setSexe(final String sexe) {
        this.sexe = sexe;
    }
    /**
     * Getter - dateNaissance.
     * @return l'unique valeur de dateNaissance.
     */
    public String getDateNaissance() {
        return dateNaissance;
    }
    /**
     * Setter - dateNaissance.
     * @param dateNaissance la <b>nouvelle</b> valeur de dateNaissance.
     */
    public void setDateNaissance(final String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }
    /**
     * Getter - rangNaissance.
     * @return l'unique valeur de rangNaissance.
     */
    public int getRangNaissance() {
        return rangNaissance;
    }
    /**
     * Setter - rangNaissance.
     * @param rangNaissance la <b>nouvelle</b> valeur de rangNaissance.
     */
    public void setRangNaissance(final int rangNaissance) {
        this.rangNaissance = rangNaissance;
    }
    /**
     * Getter - prénoms.
     * @return l'unique valeur de prenoms.
     */
    public String[] getPrenoms() {
        return prenoms;
    }
    /**
     * Setter - prénoms.
     * @param prenoms la <b>nouvelle</b> valeur de prenoms.
     */
    public void setPrenoms(final String[] prenoms) {
        this.prenoms = prenoms;
    }
    /**
     * Getter - prenoms - une String, prénoms séparés par des virgules.
     * @return les prénoms séparés par des virgules.
     */
    public String getPrenomsAsString() {
        // The given names are joined with ",". This is the same string that check() truncates to
        // 15 characters.
        return StringUtility.ToString(prenoms, ",");
    }
    /**
     * Setter - prenoms - une String, prénoms séparés par des virgules.
     * @param s la liste de prénoms (',').
     */
    public void setPrenomsAsString(final String s) {
        // Splits the string on "," into the array that check() compares.
        this.prenoms = StringUtility.toArray(s, ",", true);
    }
    /**
     * Getter - le nom de naissance
     * (<code>nomPatronymique</code>) si renseigné, sinon celui d'usage
     * (<code>nomUsage</code>).
     * @return l'unique valeur (<code>nom</code>).
     */
    public String getNom() {
        // An empty birth name falls back to the usage name, which may itself be empty or null.
        if (!StringUtility.isEmpty(nomPatronymique)) {
            return nomPatronymique;
        } else {
            return nomUsage;
        }
    }
    /**
     * Getter - NIR.
     * @return le numéro d'inscription au répertoire (NIR).
     */
    public String getNir() {
        return nir;
    }
    /**
     * Setter - NIR.
     * @param nir le <b>nouveau</b> numéro d'inscription au répertoire.
     */
    public void setNir(final String nir) {
        this.nir = nir;
    }
    /**
    * Getter - nirIndividu (NIR de l'individu).
    * @return le nirIndividu de l'individu.
    */
    public String getNirIndividu() {
        return nirIndividu;
    }
    /**
     * Setter - nirIndividu (NIR de l'individu).
     * @param s le nirIndividu de l'individu.
     */
    public void setNirIndividu(final String s) {
        nirIndividu = s;
    }
    /**
     * Ville.
     * @return l'unique valeur de la <code>city</code>.
     */
    public String getCity() {
        return city;
    }
    /**
     * Ville.
     * @param city la <b>nouvelle</b> ville.
     */
    public void setCity(final String city) {
        this.city = city;
    }
    /**
     * Getter - code postal.
     * @return l'unique valeur de la <code>postalCode</code>.
     */
    public String getPostalCode() {
        return postalCode;
    }
    /**
     * Setter - code postal.
     * @param postalCode le <b>nouveau</b> code postal.
     */
    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }
    /**
     * Getter - pourcentage.
     * @return l'unique valeur de pourcentage.
     */
    public String getPourcentage() {
        return pourcentage;
    }
    /**
     * Setter - pourcentage.
     * @param pourcentage la <b>nouvelle</b> valeur de pourcentage.
     */
    public void setPourcentage(final String pourcentage) {
        this.pourcentage = pourcentage;
    }
    /**
     * Getter - oppositionAccesUrgence.
     * @return l'unique valeur de oppositionAccesUrgence.
     */
    public String getOppositionAccesUrgence() {
        return oppositionAccesUrgence;
    }
    /**
     * Setter - oppositionAccesUrgence.
     * @param oppositionAccesUrgence la <b>nouvelle</b> valeur de oppositionAccesUrgence.
     */
    public void setOppositionAccesUrgence(final String oppositionAccesUrgence) {
        this.oppositionAccesUrgence = oppositionAccesUrgence;
    }
    /**
     * Getter - autorisation.
     * @return l'unique valeur d'autorisation.
     */
    public String getAutorisation() {
        return autorisation;
    }
    /**
     * Setter - autorisation.
     * @param id la <b>nouvelle</b> valeur d'autorisation.
     */
    public void setAutorisation(final String id) {
        this.autorisation = id;
    }
    /**
     * Getter - rootId.
     * @return l'unique valeur de rootId.
     */
    public String getRootId() {
        return rootId;
    }
    /**
     * Setter - rootId.
     * @param id la <b>nouvelle</b> valeur de rootId.
     */
    public void setRootId(final String id) {
        this.rootId = id;
    }

    /**
     * lève une exception si une traits stricts est différent.
     * @param ts traits stricts du patient à comparer.
     */
    public void check(final TraitsStricts ts) {
        check(ts, true, false);
    }

    /**
     * lève une exception si une traits stricts est différent.
     * @param ts traits stricts du patient à comparer.
     * @param checkName si le controle portera aussi sur le nom
     * @param smartNameCheck si la vérification du nom se fait d'une manière souple (nom usage peut être la valeur du nom de naissance)
     */
    public void check(final TraitsStricts ts, final boolean checkName, final boolean smartNameCheck) {
        // Collects every difference into one message and throws once at the end. A blank result
        // means the identities match.
        final StringBuilder errors = new StringBuilder();
        // Set when branch 0.B has already compared the names, so that the strict comparison in
        // step 1 is skipped.
        boolean namesCheck = false;

        // 0. controle nom sur usage/patronymique - si demandé
        if (checkName) {
            // 0.A pas d'erreur si un nom renseigné concorde avec le nom d'usage ou le nom patronymique de l'autre identité
            if (smartNameCheck) {
                // Matches as soon as one filled name of this side equals either name of the other
                // side. Example: usage "DUPONT" against patronymique "DUPONT" passes. Empty names
                // on this side are never used for matching.
                boolean found = false;
                // nom d'usage, s'il est renseigné
                if (!StringUtility.isEmpty(nomUsage)) {
                    if (StringUtility.equals(nomUsage, ts.getNomUsage())) {
                        found = true;
                    }
                    if (!found && StringUtility.equals(nomUsage, ts.getNomPatronymique())) {
                        found = true;
                    }
                }
                // nom de naissance, s'il est renseigné
                if (!found && !StringUtility.isEmpty(nomPatronymique)) {
                    if (StringUtility.equals(nomPatronymique, ts.getNomPatronymique())) {
                        found = true;
                    }
                    if (!found && StringUtility.equals(nomPatronymique, ts.getNomUsage())) {
                        found = true;
                    }
                }
                // Reached also when both names on this side are empty, because nothing was
                // available to match.
                if (!found) {
                    errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("], ");
                    errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
                }
            } else {
            // 0.B si nom d'usage et nom patronymique sont identiques d'un côté, on ne compare que les noms renseignés de l'autre
            if (!StringUtility.isEmpty(nomUsage) && !StringUtility.isEmpty(nomPatronymique) && nomUsage.equals(nomPatronymique)) {
                namesCheck = true;
                // An error is raised when the other side has no name at all.
                if (StringUtility.isEmpty(ts.getNomUsage()) && StringUtility.isEmpty(ts.getNomPatronymique())) {
                    errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("], ");
                    errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
                } else {
                    // Only the other side's filled names are compared, and only the first mismatch
                    // is reported because of the else-if.
                    if (!StringUtility.isEmpty(ts.getNomUsage()) && !StringUtility.equals(nomUsage, ts.getNomUsage())) {
                        errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("]");
                    } else if (!StringUtility.isEmpty(ts.getNomPatronymique()) && !StringUtility.equals(nomPatronymique, ts.getNomPatronymique())) {
                        errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
                    }
                }
            } else if (!StringUtility.isEmpty(ts.getNomUsage()) && !StringUtility.isEmpty(ts.getNomPatronymique()) && ts.getNomUsage().equals(ts.getNomPatronymique())) {
                // pareil pour les noms de l'autre identité
                namesCheck = true;
                // Mirror of the branch above, with the roles of the two identities swapped.
                if (StringUtility.isEmpty(nomUsage) && StringUtility.isEmpty(nomPatronymique)) {
                    errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("], ");
                    errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
                } else {
                    if (!StringUtility.isEmpty(nomUsage) && !StringUtility.equals(nomUsage, ts.getNomUsage())) {
                        errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("]");
                    } else if (!StringUtility.isEmpty(nomPatronymique) && !StringUtility.equals(nomPatronymique, ts.getNomPatronymique())) {
                        errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
                    }
                }
            }
            }
        }

        // 1 controle strict nom usage / nom patronymique
        if (!namesCheck && checkName && !smartNameCheck) {
            // Without checkName the names are ignored entirely; only the date and the given names
            // are checked.
            if (!StringUtility.equals(nomUsage, ts.getNomUsage())) {
                errors.append("Nom d'usage : [").append(nomUsage).append("] [").append(ts.getNomUsage()).append("]");
            }
            if (!StringUtility.equals(nomPatronymique, ts.getNomPatronymique())) {
                if (errors.length() > 0) {
                    errors.append(", ");
                }
                errors.append("Nom patronymique : [").append(nomPatronymique).append("] [").append(ts.getNomPatronymique()).append("]");
            }
        }
        // The birth date is always compared, as exact strings with no date parsing.
        if (!StringUtility.equals(dateNaissance, ts.getDateNaissance())) {
            if (errors.length() > 0) {
                errors.append(", ");
            }
            errors.append("Date de naissance : [").append(dateNaissance).append("] [").append(ts.getDateNaissance()).append("]");
        }
        // Sex is compared; "U" (unknown) on this side, the DMP's, is accepted unless DMP_ERROR_ON_UNKNOWN_SEX=true.
        if (!StringUtility.equals(sexe, ts.getSexe()) && (!"U".equalsIgnoreCase(sexe) || "true".equals(System.getProperty("DMP_ERROR_ON_UNKNOWN_SEX")))) {
            if (errors.length() > 0) {
                errors.append(", ");
            }
            errors.append("Sexe : [").append(sexe).append("] [").append(ts.getSexe()).append("]");
        }
        // The prefix is compared when both sides have one, equivalent prefixes (see equivalentPrefix) being accepted.
        if (!StringUtility.isEmpty(prefix) && !StringUtility.isEmpty(ts.getPrefix()) && !samePrefix(prefix, ts.getPrefix())) {
            if (errors.length() > 0) {
                errors.append(", ");
            }
            errors.append("Civilité : [").append(prefix).append("] [").append(ts.getPrefix()).append("]");
        }
        // 2 controle des prénoms, dans n'importe quel ordre
        boolean foundErrorInGivenName = false;
        // Flags an error when only one side has given names, or when both sides have them but the
        // counts differ. Two null arrays pass.
        if ((prenoms != null || ts.getPrenoms() != null) &&
        (prenoms == null && ts.getPrenoms() != null || prenoms != null && ts.getPrenoms() == null || prenoms.length != ts.getPrenoms().length)) {
            foundErrorInGivenName = true;
        }
        if (!foundErrorInGivenName) {
        // Each name must be found on the other side, ignoring case and order, after hyphens become
        // spaces. Example: "Jean-Pierre" matches "jean pierre".
        for (int i = 0; prenoms != null && i  < prenoms.length; i++) {
            boolean found = false;
            for (int j = 0; ts.getPrenoms() != null && j < ts.getPrenoms().length; j++) {
                if (normalizeGivenName(prenoms[i]).equalsIgnoreCase(normalizeGivenName(ts.getPrenoms()[j]))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                foundErrorInGivenName = true;
                break;
            }
        }
        // The reverse pass catches duplicates. ["A","A"] against ["A","B"] passes the first pass,
        // but "B" is not found here.
        if (!foundErrorInGivenName) {
            for (int i = 0; ts.getPrenoms() != null && i < ts.getPrenoms().length; i++) {
                boolean found = false;
                for (int j = 0; prenoms != null && j < prenoms.length; j++) {
                    if (normalizeGivenName(ts.getPrenoms()[i]).equalsIgnoreCase(normalizeGivenName(prenoms[j]))) {
                    found = true;
                    break;
                    }
                }
                if (!found) {
                    foundErrorInGivenName = true;
                    break;
                }
            }
          }
        }
        // en cas d'écart, on compare encore les 15 premiers caractères des prénoms normalisés
        if (foundErrorInGivenName) {
            String d = normalizeGivenName(getPrenomsAsString());
            if (d.length() > 15) {
                d = d.substring(0, 15);
            }
            String c = normalizeGivenName(ts.getPrenomsAsString());
            if (c.length() > 15) {
                c = c.substring(0, 15);
            }
            // Setting the system property DMP_CHECK_IGNORE_GIVENNAME=true suppresses the
            // given-name error. The other differences are still reported.
            if (!c.equalsIgnoreCase(d) && !"true".equals(System.getProperty("DMP_CHECK_IGNORE_GIVENNAME"))) {
                if (errors.length() > 0) {
                    errors.append(", ");
                }
                errors.append("Prenom : [").append(getPrenomsAsString()).append("] [").append(ts.getPrenomsAsString()).append("]");
            }
        }
        // 3 lance une exception si les traits stricts sont differents
        if (errors.length() > 0) {
            // The message lists each differing field with this side's value first and the other
            // side's value second.
            throw new IllegalArgumentException("Les identités DMP et CDA diffèrent pour " + errors.toString());
        }
    }
    /**
     * @param s une chaine a normaliser (on remplace les tirets par un espace, puis elimine les espaces multiples).
     * @return la chaine normalisée
     */
    private String normalizeGivenName(final String s) {
        // A null input gives null back, since there is nothing to normalize.
        if (s == null) {
            return s;
        }
        String result = s.replace('-', ' ');
        // Repeats until no double space remains. Example: "A--B" becomes "A  B" and then "A B".
        while (result.indexOf("  ") >= 0) {
            result = StringUtility.replace(result, "  ", " ");
        }
        return result;
    }
    /**
     * @param p1 premier préfixe.
     * @param p2 second préfixe.
     * @return vrai si les préfixes sont identiques ou équivalents.
     */
    private static boolean samePrefix(final String p1, final String p2) {
        if (StringUtility.equals(p1, p2)) {
            return true;
        }
        if (p1 == null || p2 == null) {
            return false;
        }
        if (p1.trim().equalsIgnoreCase(p2.trim())) {
            return true;
        }
        for (final String group : equivalentPrefix) {
            final String line = " " + group.toUpperCase() + " ";
            if (line.contains(" " + p1.trim().toUpperCase() + " ") && line.contains(" " + p2.trim().toUpperCase() + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param ts traits stricts à comparer.
     * @return vrai si check(ts) ne lève pas d'exception.
     */
    public boolean equals(final TraitsStricts ts) {
        // This is an overload, not Object.equals, so it plays no part in hashing or collections.
        // It uses check's defaults: names are compared strictly.
        try {
            check(ts);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }
    /**
     * to string.
     * @return une chaine décrivant l'objet (ie. les traits stricts).
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Empty fields are left out. A rangNaissance of 0 counts as unset.
        if (!StringUtility.isEmpty(insc)) {
            sb.append("insc=").append(insc);
        }
        if (!StringUtility.isEmpty(nirIndividu)) {
            sb.append(" nirIndividu=").append(nirIndividu);
        }
        if (!StringUtility.isEmpty(nir)) {
            sb.append(" nir=").append(nir);
        }
        if (!StringUtility.isEmpty(nomUsage)) {
            sb.append(" nomUsage=").append(nomUsage);
        }
        if (!StringUtility.isEmpty(nomPatronymique)) {
            sb.append(" nomPatronymique=").append(nomPatronymique);
        }
        if (!StringUtility.isEmpty(pseudonyme)) {
            sb.append(" pseudonyme=").append(pseudonyme);
        }
        if (!StringUtility.isEmpty(prefix)) {
            sb.append(" prefix=").append(prefix);
        }
        if (!StringUtility.isEmpty(sexe)) {
            sb.append(" sexe=").append(sexe);
        }
        if (!StringUtility.isEmpty(dateNaissance)) {
            sb.append(" dateNaissance=").append(dateNaissance);
        }
        if (rangNaissance > 0) {
            sb.append(" rangNaissance=").append(rangNaissance);
        }
        if (prenoms != null) {
            sb.append(" prenom=").append(getPrenomsAsString());
        }
        if (!StringUtility.isEmpty(city)) {
            sb.append(" city=").append(city);
        }
        if (!StringUtility.isEmpty(postalCode)) {
            sb.append(" postalCode=").append(postalCode);
        }
        if (!StringUtility.isEmpty(pourcentage)) {
            sb.append(" pourcentage=").append(pourcentage);
        }
        if (!StringUtility.isEmpty(oppositionAccesUrgence)) {
            sb.append(" oppositionAccesUrgence=").append(oppositionAccesUrgence);
        }
        // The trim removes the leading space that appears when insc is empty.
        return sb.toString().trim();
    }
    /**
     * toHtmlString.
     * @return une chaine html décrivant l'objet (ie. les traits stricts).
     */
    public String toHtmlString() {
        // Values are appended without HTML escaping, and only the identity fields are shown.
        final StringBuilder sb = new StringBuilder();
        sb.append("TRAITS STRICTS : <br>\n");
        if (!StringUtility.isEmpty(insc)) {
            sb.append("insc=").append(insc).append("<br>\n");
        }
        if (!StringUtility.isEmpty(nirIndividu)) {
            sb.append("nirIndividu=").append(nirIndividu).append("<br>\n");
        }
        if (!StringUtility.isEmpty(nir)) {
            sb.append("nir=").append(nir).append("<br>\n");
        }
        if (!StringUtility.isEmpty(nomUsage)) {
            sb.append("nomUsage=").append(nomUsage).append("<br>\n");
        }
        if (!StringUtility.isEmpty(nomPatronymique)) {
            sb.append("nomPatronymique=").append(nomPatronymique).append("<br>\n");
        }
        if (!StringUtility.isEmpty(pseudonyme)) {
            sb.append("pseudonyme=").append(pseudonyme).append("<br>\n");
        }
        if (!StringUtility.isEmpty(prefix)) {
            sb.append("prefix=").append(prefix).append("<br>\n");
        }
        if (!StringUtility.isEmpty(sexe)) {
            sb.append("sexe=").append(sexe).append("<br>\n");
        }
        if (!StringUtility.isEmpty(dateNaissance)) {
            sb.append("dateNaissance=").append(dateNaissance).append("<br>\n");
        }
        if (rangNaissance > 0) {
            sb.append("rangNaissance=").append(rangNaissance).append("<br>\n");
        }
        if (prenoms != null) {
            sb.append("prenom=").append(getPrenomsAsString()).append("<br>\n");
        }
        return sb.toString().trim();
    }
    /**
     * toXml.
     * @return une chaine de caractere (xml) décrivant l'objet (ie. les traits stricts).
     */
    public String toXml() {
        // Class comments and the XML header are turned off, so the result is a bare fragment.
        final JavaXML j2x = new JavaXML();
        j2x.setFormat("class-comments=false");
        j2x.setFormat("xml-header=false");
        return (String) j2x.convert(this);
    }
    /**
     * toJson.
     * @return une chaine de caractere (json) décrivant l'objet (ie. les traits stricts).
     */
    public String toJson() {
        return JsonUtil.assemble(this, true);
    }
    /**
     * Test : compare deux traits stricts construits à partir des préfixes donnés.
     * @param args préfixe 1, préfixe 2, [checkName], [smartNameCheck]
     * @throws Exception en cas d'erreur
     */
    public static void main(final String[] args) throws Exception {
        // Needs at least two arguments, the two prefixes. Apart from the prefixes, both objects
        // are left empty.
        final TraitsStricts t1 = new TraitsStricts();
        t1.setPrefix(args[0]);
        final TraitsStricts t2 = new TraitsStricts();
        t2.setPrefix(args[1]);
        // controle ou non (true-controle) sur le nom
        boolean checkName = false;
        if (args.length > 2) {
            checkName = "true".equals(args[2]);
        }
        // verification souple du nom
        boolean smartNameCheck = false;
        if (args.length > 3) {
            smartNameCheck = "true".equals(args[3]);
        }
        // Throws IllegalArgumentException when a difference is found.
        t1.check(t2, checkName, smartNameCheck);
    }
}
