package fr.ixneria.insilot2.iresultatlot;

import fr.ixneria.insilot2.repunitaire.Resultat;
import fr.ixneria.mra.communlot.CompteRendu;
import fr.ixneria.mra.communlot.LotDemandes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ResultatGlobal complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultatGlobal", propOrder = {
    "lotReqConcerne",
    "crGlobal",
    "chaqueResultatUnitaire"
})
public class ResultatGlobal {

    // The propOrder fixes the serialised order: LotReqConcerne, then CrGlobal, then the repeated
    // results.
    @XmlElement(name = "LotReqConcerne", required = true)
    protected LotDemandes lotReqConcerne;
    @XmlElement(name = "CrGlobal", required = true)
    protected CompteRendu crGlobal;
    // This is optional and repeated: there is one element per array entry, and a null array
    // produces no element.
    @XmlElement(name = "ChaqueResultatUnitaire")
    protected Resultat[] chaqueResultatUnitaire;

    /**
     * Gets the value of the lotReqConcerne property.
     * 
     * @return
     *     possible object is
     *     {@link LotDemandes }
     *     
     */
    public LotDemandes getLotReqConcerne() {
        return lotReqConcerne;
    }

    /**
     * Sets the value of the lotReqConcerne property.
     * 
     * @param value
     *     allowed object is
     *     {@link LotDemandes }
     *     
     */
    public void setLotReqConcerne(LotDemandes value) {
        this.lotReqConcerne = value;
    }

    /**
     * Gets the value of the crGlobal property.
     * 
     * @return
     *     possible object is
     *     {@link CompteRendu }
     *     
     */
    public CompteRendu getCrGlobal() {
        return crGlobal;
    }

    /**
     * Sets the value of the crGlobal property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompteRendu }
     *     
     */
    public void setCrGlobal(CompteRendu value) {
        this.crGlobal = value;
    }

    /**
     * Gets a copy of the chaqueResultatUnitaire array, or an empty array
     * if none is set.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link Resultat }
     * 
     */
    public Resultat[] getChaqueResultatUnitaire() {
        // A null array is reported as an empty array, so callers never receive null.
        if (chaqueResultatUnitaire == null) {
            return new Resultat[0];
        } else {
            // The copy is shallow: the array is new but the Resultat objects are shared, so
            // changing the copy's slots leaves this object's array untouched.
            Resultat[] result = new Resultat[chaqueResultatUnitaire.length];
            System.arraycopy(chaqueResultatUnitaire, 0, result, 0, chaqueResultatUnitaire.length);
            return result;
        }
    }

    public Resultat getChaqueResultatUnitaire(int i) {
        if (chaqueResultatUnitaire == null) {
            // A null array behaves like length 0, so any index is out of bounds.
            throw new IndexOutOfBoundsException();
        }
        return this.chaqueResultatUnitaire[i];
    }

    public int getChaqueResultatUnitaireLength() {
        if (chaqueResultatUnitaire == null) {
            // This agrees with the array getter, reporting 0 when the array is unset.
            return 0;
        }
        return this.chaqueResultatUnitaire.length;
    }

    public void setChaqueResultatUnitaire(Resultat[] value) {
        // A null argument throws NullPointerException here, so this setter cannot clear the array
        // back to null.
        int length = value.length;

        // A fresh array is allocated, so later edits to the caller's array do not leak in. The
        // elements themselves are still shared.
        this.chaqueResultatUnitaire = new Resultat[(length)];
        for (int i = 0; (i<length); i ++) {
            this.chaqueResultatUnitaire [i] = value[i];
        }
    }

    public Resultat setChaqueResultatUnitaire(int i, Resultat value) {
        // Only existing slots can be replaced. An index at or beyond the length throws, and an
        // unset array throws NullPointerException.
        return this.chaqueResultatUnitaire[i] = value;
    }

}
