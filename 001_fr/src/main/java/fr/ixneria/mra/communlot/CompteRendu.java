package fr.ixneria.mra.communlot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour CompteRendu complex type.
 * 
 * <p>Le fragment de schéma spécifie le contenu attendu contenu dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="CompteRendu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TypeCR" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CR" type="{http://www.ixneria.fr/MRA/CommunLot}CrExec"/>
 *         &lt;element name="EstimDelai" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompteRendu", propOrder = {
    "typeCR",
    "cr",
    "estimDelai"
})
public class CompteRendu {

    // Optional (minOccurs=0). A null value leaves the element out, and it is not written as empty.
    @XmlElement(name = "TypeCR")
    protected String typeCR;
    // Required. The propOrder keeps it between TypeCR and EstimDelai whichever optional elements
    // are present.
    @XmlElement(name = "CR", required = true)
    protected CrExec cr;
    // Typed xs:time, so only the time fields of the calendar matter. Date fields set on it may
    // break the lexical form when marshalled.
    @XmlElement(name = "EstimDelai")
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar estimDelai;

    /**
     * Obtient la valeur de la propriété typeCR.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTypeCR() {
        return typeCR;
    }

    /**
     * Définit la valeur de la propriété typeCR.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTypeCR(String value) {
        this.typeCR = value;
    }

    /**
     * Obtient la valeur de la propriété cr.
     * 
     * @return
     *     possible object is
     *     {@link CrExec }
     *     
     */
    public CrExec getCR() {
        // Returns null when the incoming XML had no CR, because JAXB does not check required
        // elements.
        return cr;
    }

    /**
     * Définit la valeur de la propriété cr.
     * 
     * @param value
     *     allowed object is
     *     {@link CrExec }
     *     
     */
    public void setCR(CrExec value) {
        this.cr = value;
    }

    /**
     * Obtient la valeur de la propriété estimDelai.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEstimDelai() {
        return estimDelai;
    }

    /**
     * Définit la valeur de la propriété estimDelai.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEstimDelai(XMLGregorianCalendar value) {
        // The calendar is stored by reference, so later changes to it show up when the object is
        // marshalled.
        this.estimDelai = value;
    }

}
