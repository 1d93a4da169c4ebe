package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour IdentifiantNationalSante complex type : le matricule INS, l'OID de son
 * autorité d'affectation et ses dates de début et de fin de validité.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifiantNationalSante", propOrder = {
    "idIndividu",
    "oid",
    "dateDeb",
    "dateFin"
})
public class IdentifiantNationalSante {

    @XmlElement(name = "IdIndividu", required = true)
    protected Matricule idIndividu;
    @XmlElement(name = "OID", required = true)
    protected String oid;
    @XmlElement(name = "DateDeb")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dateDeb;
    @XmlElement(name = "DateFin")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dateFin;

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

    public XMLGregorianCalendar getDateDeb() {
        return dateDeb;
    }

    public void setDateDeb(XMLGregorianCalendar value) {
        this.dateDeb = value;
    }

    public XMLGregorianCalendar getDateFin() {
        return dateFin;
    }

    public void setDateFin(XMLGregorianCalendar value) {
        this.dateFin = value;
    }

}
