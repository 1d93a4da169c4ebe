package fr.ixneria.insilot2.requetelot;

import fr.ixneria.insilot2.requeteunitaire.Requete;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for LotDemandesReq complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LotDemandesReq", propOrder = {
    "horodatageLotReq",
    "nbDocReq",
    "reqUnitaire"
})
public class LotDemandesReq {

    // This is written as xsd:dateTime and is optional, so null omits the element.
    @XmlElement(name = "HorodatageLotReq")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar horodatageLotReq;
    // BigInteger reflects an unbounded schema integer. It is not compared here with the real array
    // length.
    @XmlElement(name = "NbDocReq")
    protected BigInteger nbDocReq;
    // The element is required, so at least one request is expected, but an empty or null array is
    // still accepted here.
    @XmlElement(name = "ReqUnitaire", required = true)
    protected Requete[] reqUnitaire;

    /**
     * Gets the value of the horodatageLotReq property.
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
     * Sets the value of the horodatageLotReq property.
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
     * Gets the value of the nbDocReq property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNbDocReq() {
        return nbDocReq;
    }

    /**
     * Sets the value of the nbDocReq property.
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
     * Gets a copy of the reqUnitaire array, or an empty array
     * if none is set.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link Requete }
     * 
     */
    public Requete[] getReqUnitaire() {
        // A null array is reported as empty, so callers can iterate without a null check.
        if (reqUnitaire == null) {
            return new Requete[0];
        } else {
            // The copy is shallow: the array is new but the Requete objects are shared.
            Requete[] result = new Requete[reqUnitaire.length];
            System.arraycopy(reqUnitaire, 0, result, 0, reqUnitaire.length);
            return result;
        }
    }

    public Requete getReqUnitaire(int i) {
        if (reqUnitaire == null) {
            // An unset array is treated as empty, so every index fails.
            throw new IndexOutOfBoundsException();
        }
        return this.reqUnitaire[i];
    }

    public int getReqUnitaireLength() {
        if (reqUnitaire == null) {
            return 0;
        }
        return this.reqUnitaire.length;
    }

    public void setReqUnitaire(Requete[] value) {
        // A null argument throws NullPointerException, so the field cannot be reset to null
        // through this method.
        int length = value.length;

        // A new array is allocated, so the caller's array is not aliased. Only the references are
        // copied.
        this.reqUnitaire = new Requete[(length)];
        for (int i = 0; (i<length); i ++) {
            this.reqUnitaire [i] = value[i];
        }
    }

    public Requete setReqUnitaire(int i, Requete value) {
        // This replaces an existing slot only. It throws if the array is unset or the index is out
        // of range, and returns the value it stored.
        return this.reqUnitaire[i] = value;
    }

}
