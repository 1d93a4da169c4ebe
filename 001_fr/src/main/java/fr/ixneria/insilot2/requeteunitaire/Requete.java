package fr.ixneria.insilot2.requeteunitaire;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Requete complex type.
 * 
 * <p>Le fragment de schéma spécifie le contenu attendu contenu dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Requete">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="IndividuVerifie" type="{http://www.ixneria.fr/INSiLot2/REQueteUnitaire}Individu"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Requete", propOrder = {
    "individuVerifie"
})
public class Requete {

    // Required by the schema but not checked by JAXB. A Requete with no IndividuVerifie still
    // marshals, just without this element.
    @XmlElement(name = "IndividuVerifie", required = true)
    protected Individu individuVerifie;

    /**
     * Obtient la valeur de la propriété individuVerifie.
     * 
     * @return
     *     possible object is
     *     {@link Individu }
     *     
     */
    public Individu getIndividuVerifie() {
        // Returns null until it is set or unmarshalled.
        return individuVerifie;
    }

    /**
     * Définit la valeur de la propriété individuVerifie.
     * 
     * @param value
     *     allowed object is
     *     {@link Individu }
     *     
     */
    public void setIndividuVerifie(Individu value) {
        this.individuVerifie = value;
    }

}
