package fr.ixneria.mra.inssansdates;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour IdentifiantNationalSante complex type : le matricule de l'individu et
 * l'OID de son autorité d'affectation, sans dates de validité.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifiantNationalSante", propOrder = {
    "idIndividu",
    "oid"
})
public class IdentifiantNationalSante {

    @XmlElement(name = "IdIndividu", required = true)
    protected Matricule idIndividu;
    @XmlElement(name = "OID", required = true)
    protected String oid;

    public Matricule getIdIndividu() {
        return idIndividu;
    }

    public void setIdIndividu(Matricule value) {
        this.idIndividu = value;
    }

    public String getOID() {
        return oid;
    }

    public void setOID(String value) {
        this.oid = value;
    }

}
