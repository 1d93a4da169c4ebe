/*
 * Holds one person's record: name fields, codes, card type, a certificate and private key for
 * signing, another pair for authentication, a holder code, a slot number, and lists of
 * CpsSecteurActivite and CpsSituationFacturation entries. Setters and the add methods fill it, and
 * nothing is checked on input. toJsonObject builds a JSON object from the text fields and the
 * non-empty lists, calling each entry class's own static toJsonObject. Certificates, keys, holder
 * code and slot are left out of both the JSON and toString. getPrincipalField is a separate static
 * helper that reads one labelled value out of a subject string.
 */
package zenvizo.util;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class CpsProfessionnelDeSante {

// ============================================================
// =========================== Static =========================
// ============================================================
    static String newLine = System.getProperty("line.separator"); //NOI18N

    // ============================================================
    // =========================== Instance =======================
    // ============================================================
    private String code;
    private String nom;
    private String prenom;
    private String codeSpecialite;
    private String fonctionPS;
    private String futureFonctionPS;
    private String typeCarte;
    /**
     * Stays null until the setter or addSecteurActivite assigns it, so callers of the getter must
     * allow for null.
     */
    private java.util.ArrayList<CpsSecteurActivite> secteurActivite;
    private java.util.ArrayList<CpsSituationFacturation> situationFacturation;
    /**
     * The signature and authentication material are kept apart, and each certificate has its own
     * private key field.
     */
    private java.security.cert.X509Certificate signCertificate;
    private java.security.cert.X509Certificate authCertificate;
    private java.security.PrivateKey signPrivateKey;
    private java.security.PrivateKey authPrivateKey;
    private String codePorteur;
    private long slot; // slot number for connected CPS

    public void setCodePorteur(String codePorteur) {
        this.codePorteur = codePorteur;
    }

    public String getCodePorteur() {
        return codePorteur;
    }

    public long getSlot() {
        return slot;
    }

    public void setSlot(long slot) {
        this.slot = slot;
    }

    public void setAuthCertificate(java.security.cert.X509Certificate authentification) {
        this.authCertificate = authentification;
    }

    public java.security.cert.X509Certificate getAuthCertificate() {
        return this.authCertificate;
    }

    /**
     * Any exception, including the NullPointerException when no authentication certificate is set,
     * is swallowed and gives null.
     */
    public String getAuthBase64Certificate() {
        try {
            return java.util.Base64.getEncoder().encodeToString(getAuthCertificate().getEncoded());
        } catch (Exception e) {}
        return null;
    }

    public void setSignCertificate(java.security.cert.X509Certificate signature) {
        this.signCertificate = signature;
    }

    public java.security.cert.X509Certificate getSignCertificate() {
        return this.signCertificate;
    }

    public String getSignBase64Certificate() {
        try {
            return java.util.Base64.getEncoder().encodeToString(getSignCertificate().getEncoded());
        } catch (Exception e) {}
        return null;
    }

    /**
     * Null when no signature certificate is set, because the NullPointerException is caught.
     */
    public String getSignSubjectDN() {
        try {
            return this.signCertificate.getSubjectDN().toString();
        } catch (Exception e) {}
        return null;
    }

    public void setAuthPrivateKey(java.security.PrivateKey authPrivateKey) {
        this.authPrivateKey = authPrivateKey;
    }

    public java.security.PrivateKey getAuthPrivateKey() {
        return this.authPrivateKey;
    }

    public void setSignPrivateKey(java.security.PrivateKey signPrivateKey) {
        this.signPrivateKey = signPrivateKey;
    }

    public java.security.PrivateKey getSignPrivateKey() {
        return this.signPrivateKey;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNom() {
        return this.nom;
    }

    public void setCodeSpecialite(String code) {
        this.codeSpecialite = code;
    }

    public String getCodeSpecialite() {
        return this.codeSpecialite;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getPrenom() {
        return this.prenom;
    }

    public void setFonctionPS(String refFonctionPS) {
        this.fonctionPS = refFonctionPS;
    }

    public String getFonctionPS() {
        return this.fonctionPS;
    }

    public void setFutureFonctionPS(String refFutureFonctionPS) {
        this.futureFonctionPS = refFutureFonctionPS;
    }

    public String getFutureFonctionPS() {
        return this.futureFonctionPS;
    }

    public void setTypeCarte(String typeCarte) {
        this.typeCarte = typeCarte;
    }

    public String getTypeCarte() {
        return this.typeCarte;
    }

    /**
     * Stores the caller's list itself, not a copy, so later add or remove calls change that same
     * list.
     */
    public void setSecteurActivite(java.util.ArrayList<CpsSecteurActivite> sa) {
        this.secteurActivite = sa;
    }

    /**
     * Returns the live list, or null if none was ever set or added.
     */
    public java.util.ArrayList<CpsSecteurActivite> getSecteurActivite() {
        return this.secteurActivite;
    }

    /**
     * Creates the list on first use, so adding never needs a prior setSecteurActivite call.
     */
    public void addSecteurActivite(CpsSecteurActivite sa) {
        if (secteurActivite == null) {
            secteurActivite = new java.util.ArrayList<>();
        }
        secteurActivite.add(sa);
    }

    /**
     * Does nothing when the list is null. Only the first equal entry is removed, and since
     * CpsSecteurActivite does not override equals, that entry must be the same object.
     */
    public void removeSecteurActivite(CpsSecteurActivite sa) {
        if (secteurActivite != null) {
            secteurActivite.remove(sa);
        }
    }

    public void setSituationFacturation(java.util.ArrayList<CpsSituationFacturation> sf) {
        this.situationFacturation = sf;
    }

    public java.util.ArrayList<CpsSituationFacturation> getSituationFacturation() {
        return this.situationFacturation;
    }

    /**
     * Creates the list on first use, like addSecteurActivite.
     */
    public void addSituationFacturation(CpsSituationFacturation sf) {
        if (situationFacturation == null) {
            situationFacturation = new java.util.ArrayList<>();
        }
        situationFacturation.add(sf);
    }

    /**
     * Removes only the same object, since CpsSituationFacturation does not override equals.
     */
    public void removeSituationFacturation(CpsSituationFacturation sf) {
        if (situationFacturation != null) {
            situationFacturation.remove(sf);
        }
    }

    /**
     * Meant for logs: lists print through their entries' toString, a null list prints as "null",
     * and keys, certificates, holder code and slot are not shown.
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("[").append(newLine); //NOI18N
        buff.append("code: ").append(code).append(newLine); //NOI18N
        buff.append("nom: ").append(nom).append(newLine); //NOI18N
        buff.append("prenom: ").append(prenom).append(newLine); //NOI18N
        buff.append("codeSpecialite: ").append(codeSpecialite).append(newLine); //NOI18N
        buff.append("secteurActivite: ").append(secteurActivite).append(newLine); //NOI18N
        buff.append("situationFacturation: ").append(situationFacturation).append(newLine); //NOI18N
        buff.append("fonctionPS: ").append(fonctionPS).append(newLine); //NOI18N
        buff.append("futureFonctionPS: ").append(futureFonctionPS).append(newLine); //NOI18N
        buff.append("typeCarte: ").append(typeCarte).append(newLine); //NOI18N
        buff.append("]").append(newLine); //NOI18N
        return buff.toString();
    }

    public JsonObject toJsonObject() {
        return toJsonObject(this);
    }

    /**
     * A null argument throws NullPointerException at the first getter call.
     */
    public static JsonObject toJsonObject(CpsProfessionnelDeSante cpsPS) {
        JsonObject psJson = new JsonObject();
        psJson.add("code", cpsPS.getCode()); //NOI18N
        psJson.add("nom", cpsPS.getNom()); //NOI18N
        psJson.add("prenom", cpsPS.getPrenom()); //NOI18N
        psJson.add("codeSpecialite", cpsPS.getCodeSpecialite()); //NOI18N
        psJson.add("fonctionPS", cpsPS.getFonctionPS()); //NOI18N
        psJson.add("futureFonctionPS", cpsPS.getFutureFonctionPS()); //NOI18N
        psJson.add("typeCarte", cpsPS.getTypeCarte()); //NOI18N
        // The "secteurActivite" key is written only when the list exists and has at least one
        // entry, so readers must treat a missing key as an empty list.
        java.util.ArrayList<CpsSecteurActivite> list = cpsPS.getSecteurActivite();
        if (list != null && list.size() > 0) {
            JsonArray array = new JsonArray();
            for (CpsSecteurActivite sa : list) {
                array.add(CpsSecteurActivite.toJsonObject(sa));
            }
            psJson.add("secteurActivite", array); //NOI18N
        }
        // Same rule for "situationFacturation": a null or empty list leaves the key out.
        java.util.ArrayList<CpsSituationFacturation> list2 = cpsPS.getSituationFacturation();
        if (list2 != null && list2.size() > 0) {
            JsonArray array = new JsonArray();
            for (CpsSituationFacturation sf : list2) {
                array.add(CpsSituationFacturation.toJsonObject(sf));
            }
            psJson.add("situationFacturation", array); //NOI18N
        }
        return psJson;
    }

    /**
     ** Retrieve the value '<code>value</code>' for the principal field label '<code>what</code>'
     **
     ** @param principal  A string containing a Subject definition using a boite-a-lettre format
     ** @param what       Sous-champs selectionne
     **
     ** @return the value associated to the principal field, otherwise null.
     **/
    public static String getPrincipalField(String principal, String what) {
        // Any exception, such as a null principal or a null what, ends in null instead of
        // propagating.
        try {
            // The string is first cut at commas. Each piece is then cut at '+', and each part of
            // that at '='.
            String[] flds = zenvizo.util.StringUtility.toArray(principal, ",", true);

            for (int i = 0; i < flds.length; i++) {
                String[] subflds = zenvizo.util.StringUtility.toArray(flds[i], "+", true);

                // When the '+' step gives no array, the whole comma piece is tried directly as one
                // key=value pair.
                if (subflds != null) {
                    for (int j = 0; j < subflds.length; j++) {
                        String[] entry = zenvizo.util.StringUtility.toArray(subflds[j], "=", true);

                        // Only a part with exactly one key and one value counts, so "a=b=c" or a
                        // bare "a" is skipped. For "CN=X+SN=Y,O=Z" and what "sn", the pair SN/Y
                        // matches ignoring case and "Y" is returned.
                        if ((entry != null) && (entry.length == 2)) {
                            if (what.equalsIgnoreCase(entry[0])) {
                                return entry[1];
                            }
                        }
                    }
                } else {
                    String[] entry = zenvizo.util.StringUtility.toArray(flds[i], "=", true);

                    if ((entry != null) && (entry.length == 2)) {
                        if (what.equalsIgnoreCase(entry[0])) {
                            return entry[1];
                        }
                    }
                }
            }
            // Reached when no field matches the label.
            return null;
        } catch (Exception e) {}
        return null;
    }
}
