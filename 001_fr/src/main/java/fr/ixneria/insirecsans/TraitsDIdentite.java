package fr.ixneria.insirecsans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour TraitsDIdentite complex type : les traits d'identité d'une recherche sans
 * carte Vitale, un élément Prenom par prénom.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TraitsDIdentite", propOrder = {
    "nomNaissance",
    "prenom",
    "sexe",
    "dateNaissance",
    "lieuNaissance"
})
public class TraitsDIdentite {

    @XmlElement(name = "NomNaissance", required = true)
    protected String nomNaissance;
    @XmlElement(name = "Prenom")
    protected String[] prenom;
    @XmlElement(name = "Sexe", required = true)
    protected String sexe;
    @XmlElement(name = "DateNaissance", required = true)
    protected String dateNaissance;
    @XmlElement(name = "LieuNaissance")
    protected String lieuNaissance;

    public String getNomNaissance() {
        return nomNaissance;
    }

    public void setNomNaissance(String value) {
        this.nomNaissance = value;
    }

    /**
     * Obtient une copie du tableau des prénoms ; non renseigné, il est lu vide.
     */
    public String[] getPrenom() {
        if (prenom == null) {
            return new String[0];
        }
        String[] result = new String[prenom.length];
        System.arraycopy(prenom, 0, result, 0, prenom.length);
        return result;
    }

    public String getPrenom(int i) {
        if (prenom == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.prenom[i];
    }

    public int getPrenomLength() {
        if (prenom == null) {
            return 0;
        }
        return this.prenom.length;
    }

    public void setPrenom(String[] values) {
        int length = values.length;
        this.prenom = new String[length];
        for (int i = 0; i < length; i++) {
            this.prenom[i] = values[i];
        }
    }

    /**
     * Remplace le prénom d'indice i ; le tableau doit déjà avoir été positionné.
     */
    public String setPrenom(int i, String value) {
        return this.prenom[i] = value;
    }

    public String getSexe() {
        return sexe;
    }

    public void setSexe(String value) {
        this.sexe = value;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String value) {
        this.dateNaissance = value;
    }

    public String getLieuNaissance() {
        return lieuNaissance;
    }

    public void setLieuNaissance(String value) {
        this.lieuNaissance = value;
    }

}
