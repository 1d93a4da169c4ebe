package fr.ixneria.mra.communlot;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour LotDemandes complex type.
 * 
 * <p>Le fragment de schéma spécifie le contenu attendu contenu dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="LotDemandes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="IdLot" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="HorodatageLotReq" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="NbDocReq" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="HorodatageLotRep" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="NbDocRep" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LotDemandes", propOrder = {
    "idLot",
    "horodatageLotReq",
    "nbDocReq",
    "horodatageLotRep",
    "nbDocRep"
})
public class LotDemandes {

    // Only IdLot is required; every timestamp and count may be null.
    @XmlElement(name = "IdLot", required = true)
    protected String idLot;
    // xs:dateTime. Timezone is optional in the lexical form and is kept as given.
    @XmlElement(name = "HorodatageLotReq")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar horodatageLotReq;
    // BigInteger matches unbounded xs:integer. The schema does not rule out negative values.
    @XmlElement(name = "NbDocReq")
    protected BigInteger nbDocReq;
    // Response timestamp, separate from the request timestamp. Nothing here ties the two together
    // or orders them.
    @XmlElement(name = "HorodatageLotRep")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar horodatageLotRep;
    // Independent of NbDocReq. Nothing here checks that the two counts agree.
    @XmlElement(name = "NbDocRep")
    protected BigInteger nbDocRep;

    /**
     * Obtient la valeur de la propriété idLot.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdLot() {
        return idLot;
    }

    /**
     * Définit la valeur de la propriété idLot.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdLot(String value) {
        this.idLot = value;
    }

    /**
     * Obtient la valeur de la propriété horodatageLotReq.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getHorodatageLotReq() {
        return horodatageLotReq;
    }

    /**
     * Définit la valeur de la propriété horodatageLotReq.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setHorodatageLotReq(XMLGregorianCalendar value) {
        this.horodatageLotReq = value;
    }

    /**
     * Obtient la valeur de la propriété nbDocReq.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNbDocReq() {
        // Returns null, not zero, when the element is absent.
        return nbDocReq;
    }

    /**
     * Définit la valeur de la propriété nbDocReq.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setNbDocReq(BigInteger value) {
        this.nbDocReq = value;
    }

    /**
     * Obtient la valeur de la propriété horodatageLotRep.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getHorodatageLotRep() {
        return horodatageLotRep;
    }

    /**
     * Définit la valeur de la propriété horodatageLotRep.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setHorodatageLotRep(XMLGregorianCalendar value) {
        this.horodatageLotRep = value;
    }

    /**
     * Obtient la valeur de la propriété nbDocRep.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNbDocRep() {
        return nbDocRep;
    }

    /**
     * Définit la valeur de la propriété nbDocRep.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setNbDocRep(BigInteger value) {
        this.nbDocRep = value;
    }

}
