package fr.ixneria.mra.communlot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour CrExec complex type.
 * 
 * <p>Le fragment de schéma spécifie le contenu attendu contenu dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="CrExec">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Code" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Libelle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Severite" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CrExec", propOrder = {
    "code",
    "libelle",
    "severite"
})
public class CrExec {

    // Required string, but an empty string still satisfies the schema. Null leaves the element
    // out.
    @XmlElement(name = "Code", required = true)
    protected String code;
    // Optional. Null and empty string differ: null leaves the element out, while an empty string
    // writes an empty element.
    @XmlElement(name = "Libelle")
    protected String libelle;
    // Free-form string with no enumeration in the schema, so any value is accepted.
    @XmlElement(name = "Severite")
    protected String severite;

    /**
     * Obtient la valeur de la propriété code.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCode() {
        // May be null after unmarshalling XML in which Code is missing.
        return code;
    }

    /**
     * Définit la valeur de la propriété code.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Obtient la valeur de la propriété libelle.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLibelle() {
        return libelle;
    }

    /**
     * Définit la valeur de la propriété libelle.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLibelle(String value) {
        this.libelle = value;
    }

    /**
     * Obtient la valeur de la propriété severite.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeverite() {
        return severite;
    }

    /**
     * Définit la valeur de la propriété severite.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeverite(String value) {
        this.severite = value;
    }

}
