/*
 * Holds one activity sector entry of three text fields, which the list in CpsProfessionnelDeSante
 * collects. It serialises itself to JSON through the static toJsonObject.
 */
package zenvizo.util;

import com.eclipsesource.json.JsonObject;

public class CpsSecteurActivite {
    String nom;
    String refActivite;
    String codeActivite;

    public String getNom() {
        return nom;
    }

    public String getRefActivite() {
        return refActivite;
    }

    public String getCodeActivite() {
        return codeActivite;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setRefActivite(String refActivite) {
        this.refActivite = refActivite;
    }

    public void setCodeActivite(String codeActivite) {
        this.codeActivite = codeActivite;
    }

    @Override
    public String toString() {
        return "[nom: " + nom + // NOI18N
               ", refActivite: " + refActivite + // NOI18N
               ", codeActivite: " + codeActivite + "]"; // NOI18N
    }

    /**
     * Writes all three fields. The argument must be non-null, and the caller iterates the owner's
     * list.
     */
    public static JsonObject toJsonObject(CpsSecteurActivite cpsSA) {
        JsonObject saJson = new JsonObject();
        saJson.add("nom", cpsSA.getNom()); //NOI18N
        saJson.add("refActivite", cpsSA.getRefActivite()); //NOI18N
        saJson.add("codeActivite", cpsSA.getCodeActivite()); //NOI18N
        return saJson;
    }
}
