package fr.ixneria.insirecvit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Beneficiaire complex type : le bénéficiaire lu sur la carte Vitale, ses
 * matricules (individu et ouvrant droit), son nom, sa date et son rang de naissance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Beneficiaire", propOrder = {
    "matriculeIndividu",
    "matriculeOD",
    "nomNaissance",
    "dateNaissance",
    "rangNaissance"
})
public class Beneficiaire {

    @XmlElement(name = "MatriculeIndividu")
    protected Matricule matriculeIndividu;
    @XmlElement(name = "MatriculeOD")
    protected Matricule matriculeOD;
    @XmlElement(name = "NomNaissance", required = true)
    protected String nomNaissance;
    @XmlElement(name = "DateNaissance", required = true)
    protected String dateNaissance;
    @XmlElement(name = "RangNaissance")
    protected String rangNaissance;

    public Matricule getMatriculeIndividu() {
        return matriculeIndividu;
    }

    public void setMatriculeIndividu(Matricule value) {
        this.matriculeIndividu = value;
    }

    public Matricule getMatriculeOD() {
        return matriculeOD;
    }

    public void setMatriculeOD(Matricule value) {
        this.matriculeOD = value;
    }

    public String getNomNaissance() {
        return nomNaissance;
    }

    public void setNomNaissance(String value) {
        this.nomNaissance = value;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String value) {
        this.dateNaissance = value;
    }

    public String getRangNaissance() {
        return rangNaissance;
    }

    public void setRangNaissance(String value) {
        this.rangNaissance = value;
    }

}
