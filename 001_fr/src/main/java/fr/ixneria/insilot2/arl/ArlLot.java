package fr.ixneria.insilot2.arl;

import fr.ixneria.mra.communlot.CompteRendu;
import fr.ixneria.mra.communlot.LotDemandes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArlLot complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArlLot", propOrder = {
    "rappelIdLot",
    "crPourArl"
})
public class ArlLot {

    // Must remain the first element. The propOrder fixes the order RappelIdLot, then CrPourArl,
    // and a field rename has to be mirrored there.
    @XmlElement(name = "RappelIdLot", required = true)
    protected LotDemandes rappelIdLot;
    // Marked required, yet a null field is still written out as an empty element or left out;
    // nothing here checks it before marshalling.
    @XmlElement(name = "CrPourArl", required = true)
    protected CompteRendu crPourArl;

    /**
     * Gets the value of the rappelIdLot property.
     * 
     * @return
     *     possible object is
     *     {@link LotDemandes }
     *     
     */
    public LotDemandes getRappelIdLot() {
        return rappelIdLot;
    }

    /**
     * Sets the value of the rappelIdLot property.
     * 
     * @param value
     *     allowed object is
     *     {@link LotDemandes }
     *     
     */
    public void setRappelIdLot(LotDemandes value) {
        this.rappelIdLot = value;
    }

    /**
     * Gets the value of the crPourArl property.
     * 
     * @return
     *     possible object is
     *     {@link CompteRendu }
     *     
     */
    public CompteRendu getCrPourArl() {
        return crPourArl;
    }

    /**
     * Sets the value of the crPourArl property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompteRendu }
     *     
     */
    public void setCrPourArl(CompteRendu value) {
        this.crPourArl = value;
    }

}
