/*
 * Holds one billing situation of five text fields, set through plain accessors.
 * CpsProfessionnelDeSante keeps a list of these and calls the static toJsonObject for each entry
 * when it builds its own JSON.
 */
package zenvizo.util;

import com.eclipsesource.json.JsonObject;

/**
 * The fields have package access, so other classes in zenvizo.util can read or write them without
 * the accessors.
 */
public class CpsSituationFacturation {
    String lienLogistique;
    String idFacturation;
    String infosConventionnelles;
    String agrements;
    String autorisationSignature;

    public String getLienLogistique() {
        return lienLogistique;
    }

    public void setLienLogistique(String lienLogistique) {
        this.lienLogistique = lienLogistique;
    }

    public String getIdFacturation() {
        return idFacturation;
    }

    public void setIdFacturation(String idFacturation) {
        this.idFacturation = idFacturation;
    }

    public String getInfosConventionnelles() {
        return infosConventionnelles;
    }

    public void setInfosConventionnelles(String infosConventionnelles) {
        this.infosConventionnelles = infosConventionnelles;
    }

    public String getAgrements() {
        return agrements;
    }

    public void setAgrements(String agrements) {
        this.agrements = agrements;
    }

    public String getAutorisationSignature() {
        return autorisationSignature;
    }

    public void setAutorisationSignature(String autorisationSignature) {
        this.autorisationSignature = autorisationSignature;
    }

    /**
     * Lists every field, including null ones, in declaration order, and is used when the owner's
     * list is printed.
     */
    @Override
    public String toString() {
        return "[lienLogistique=" + lienLogistique + // NOI18N
               ", idFacturation=" + idFacturation + // NOI18N
               ", infosConventionnelles=" + infosConventionnelles + // NOI18N
               ", agrements=" + agrements + // NOI18N
               ", autorisationSignature=" + autorisationSignature + "]"; // NOI18N
    }

    /**
     * Copies all five fields under their own names. A null argument throws NullPointerException.
     */
    public static JsonObject toJsonObject(CpsSituationFacturation cpsSF) {
        JsonObject sfJson = new JsonObject();
        sfJson.add("lienLogistique", cpsSF.getLienLogistique()); //NOI18N
        sfJson.add("idFacturation", cpsSF.getIdFacturation()); //NOI18N
        sfJson.add("infosConventionnelles", cpsSF.getInfosConventionnelles()); //NOI18N
        sfJson.add("agrements", cpsSF.getAgrements()); //NOI18N
        sfJson.add("autorisationSignature", cpsSF.getAutorisationSignature()); //NOI18N
        return sfJson;
    }
}
