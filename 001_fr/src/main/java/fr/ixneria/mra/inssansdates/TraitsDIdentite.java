package fr.ixneria.mra.inssansdates;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour TraitsDIdentite complex type : les traits d'identité, les prénoms en une
 * seule liste séparée par des espaces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TraitsDIdentite", propOrder = {
    "nomNaissance",
    "listePrenom",
    "sexe",
    "dateNaissance",
    "lieuNaissance"
})
public class TraitsDIdentite {

    @XmlElement(name = "NomNaissance", required = true)
    protected String nomNaissance;
    @XmlElement(name = "ListePrenom")
    protected String listePrenom;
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

    public String getListePrenom() {
        return listePrenom;
    }

    public void setListePrenom(String value) {
        this.listePrenom = value;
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
