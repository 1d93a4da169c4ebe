package fr.ixneria.insirecvit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Matricule complex type : le numéro d'identifiant, sa clé et le type de
 * matricule (NIR ou NIA).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Matricule", propOrder = {
    "numIdentifiant",
    "cle",
    "typeMatricule"
})
public class Matricule {

    @XmlElement(name = "NumIdentifiant", required = true)
    protected String numIdentifiant;
    @XmlElement(name = "Cle")
    protected String cle;
    @XmlElement(name = "TypeMatricule")
    protected String typeMatricule;

    public String getNumIdentifiant() {
        return numIdentifiant;
    }

    public void setNumIdentifiant(String value) {
        this.numIdentifiant = value;
    }

    public String getCle() {
        return cle;
    }

    public void setCle(String value) {
        this.cle = value;
    }

    public String getTypeMatricule() {
        return typeMatricule;
    }

    public void setTypeMatricule(String value) {
        this.typeMatricule = value;
    }

}
