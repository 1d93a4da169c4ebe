package fr.ixneria.insilot2.requeteunitaire;

import fr.ixneria.mra.inssansdates.IdentifiantNationalSante;
import fr.ixneria.mra.inssansdates.TraitsDIdentite;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Individu complex type.
 * 
 * <p>Le fragment de schéma spécifie le contenu attendu contenu dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Individu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="INSFourni"/>
 *         &lt;element name="TraitsIdentiteIndividu"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Individu", propOrder = {
    "insFourni",
    "traitsIdentiteIndividu"
})
public class Individu {

    // Required by the schema, but JAXB does not enforce it on unmarshal; the field stays null if
    // INSFourni is absent unless schema validation is enabled.
    @XmlElement(name = "INSFourni", required = true)
    protected IdentifiantNationalSante insFourni;
    // Same rule as INSFourni. The propOrder on the class fixes this element after INSFourni on
    // marshal.
    @XmlElement(name = "TraitsIdentiteIndividu", required = true)
    protected TraitsDIdentite traitsIdentiteIndividu;

    /**
     * Obtient la valeur de la propriété insFourni.
     * 
     * @return
     *     possible object is
     *     {@link IdentifiantNationalSante }
     *     
     */
    public IdentifiantNationalSante getINSFourni() {
        // May return null, because nothing here initialises the field.
        return insFourni;
    }

    /**
     * Définit la valeur de la propriété insFourni.
     * 
     * @param value
     *     allowed object is
     *     {@link IdentifiantNationalSante }
     *     
     */
    public void setINSFourni(IdentifiantNationalSante value) {
        // Null is accepted here; marshalling then leaves out this required element, so the output
        // would fail schema validation.
        this.insFourni = value;
    }

    /**
     * Obtient la valeur de la propriété traitsIdentiteIndividu.
     * 
     * @return
     *     possible object is
     *     {@link TraitsDIdentite }
     *     
     */
    public TraitsDIdentite getTraitsIdentiteIndividu() {
        return traitsIdentiteIndividu;
    }

    /**
     * Définit la valeur de la propriété traitsIdentiteIndividu.
     * 
     * @param value
     *     allowed object is
     *     {@link TraitsDIdentite }
     *     
     */
    public void setTraitsIdentiteIndividu(TraitsDIdentite value) {
        this.traitsIdentiteIndividu = value;
    }

}
