package fr.ixneria.insilot2.repunitaire;

import fr.ixneria.mra.communlot.CompteRendu;
import fr.ixneria.mra.inssansdates.IdentifiantNationalSante;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3._2003._05.soap_envelope.Fault;

/**
 * <p>Java class for Resultat complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resultat", propOrder = {
    "horodatageRep",
    "crUnitaire",
    "siSoapFaultUnitaire",
    "individuReq"
})
public class Resultat {

    // @XmlSchemaType makes this marshal as xsd:dateTime. The element is optional, so a null value
    // is simply omitted.
    @XmlElement(name = "HorodatageRep")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar horodatageRep;
    // This is the only required element of Resultat. The timestamp, the SOAP fault and the
    // individual may all be absent.
    @XmlElement(name = "CrUnitaire", required = true)
    protected CompteRendu crUnitaire;
    // The type is the SOAP 1.2 envelope Fault, embedded as the payload of an element rather than
    // as a real SOAP fault.
    @XmlElement(name = "SiSoapFaultUnitaire")
    protected Fault siSoapFaultUnitaire;
    // This is optional, so a result may carry no identified individual.
    @XmlElement(name = "IndividuReq")
    protected IdentifiantNationalSante individuReq;

    /**
     * Gets the value of the horodatageRep property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getHorodatageRep() {
        return horodatageRep;
    }

    /**
     * Sets the value of the horodatageRep property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setHorodatageRep(XMLGregorianCalendar value) {
        this.horodatageRep = value;
    }

    /**
     * Gets the value of the crUnitaire property.
     * 
     * @return
     *     possible object is
     *     {@link CompteRendu }
     *     
     */
    public CompteRendu getCrUnitaire() {
        return crUnitaire;
    }

    /**
     * Sets the value of the crUnitaire property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompteRendu }
     *     
     */
    public void setCrUnitaire(CompteRendu value) {
        this.crUnitaire = value;
    }

    /**
     * Gets the value of the siSoapFaultUnitaire property.
     * 
     * @return
     *     possible object is
     *     {@link Fault }
     *     
     */
    public Fault getSiSoapFaultUnitaire() {
        return siSoapFaultUnitaire;
    }

    /**
     * Sets the value of the siSoapFaultUnitaire property.
     * 
     * @param value
     *     allowed object is
     *     {@link Fault }
     *     
     */
    public void setSiSoapFaultUnitaire(Fault value) {
        this.siSoapFaultUnitaire = value;
    }

    /**
     * Gets the value of the individuReq property.
     * 
     * @return
     *     possible object is
     *     {@link IdentifiantNationalSante }
     *     
     */
    public IdentifiantNationalSante getIndividuReq() {
        return individuReq;
    }

    /**
     * Sets the value of the individuReq property.
     * 
     * @param value
     *     allowed object is
     *     {@link IdentifiantNationalSante }
     *     
     */
    public void setIndividuReq(IdentifiantNationalSante value) {
        this.individuReq = value;
    }

}
