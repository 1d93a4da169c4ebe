package zenvizo.port.insi.bean;

import fr.ixneria.insiresultat.ObjectFactory;
import fr.ixneria.mra.communlot.CrExec;

import javax.xml.datatype.XMLGregorianCalendar;

import zenvizo.util.Utility;

/**
 * <p>Classe Java pour CompteRendu complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="CompteRendu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Libelle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Severite" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="EstimationDelai" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */

public class CompteRendu {
    protected String code;
    protected String libelle;
    protected String severite;
    protected String type;
    /**
     * Duration in seconds. It is 0 when never set, since the field is primitive.
     */
    protected long estimationDelai;

    /**
     * Obtient la valeur de la propriété code.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCode() {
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

    /**
     * Obtient la valeur de la propriété type.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Définit la valeur de la propriété type.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Obtient la valeur de la propriété estimationDelai.
     * 
     */
     
    public long getEstimationDelai() {
			return estimationDelai;
	}
	public void setEstimationDelai(long estimationDelai) {
		// Every value passed in is printed to the error output through Utility.
		Utility.PrintErrln("******************************** CompteRendu.setEstimationDelai:["+estimationDelai+"]");
		this.estimationDelai = estimationDelai;
	}
	// Convertit la durée (heures, minutes, secondes) en secondes
	public void setEstimationDelai(XMLGregorianCalendar value) {
		try {
			// Only hours, minutes and seconds count, so 01:30:15 gives 3600 + 1800 + 15 = 5415.
			// Any exception, such as a null value, leaves the previous value unchanged.
			long ln = value.getHour()*60*60;
			ln += value.getMinute()*60;
			ln += value.getSecond();
			this.estimationDelai = ln;
		}
		catch(Exception e) {}
	}

	/**
	 * permet de réccuperer le compte rendu de la réponse AnsRes
	 * @param ansCr
	 * @return
	 */
	public static CompteRendu fromAnsRes(fr.ixneria.insiresultat.CompteRendu ansCr) {
		if (ansCr == 	null) return null;
		CompteRendu jbCr = new CompteRendu();
		
		// Only code and libelle are carried in either direction. Severity, type and delay are
		// dropped.
		jbCr.setCode(ansCr.getCodeCR());
		jbCr.setLibelle(ansCr.getLibelleCR());
		
		
		return jbCr;
		
	}
	

	public static fr.ixneria.insiresultat.CompteRendu toAnsRes(CompteRendu jbCr) {
		if (jbCr == 	null) return null;
		ObjectFactory fact = new ObjectFactory();
		fr.ixneria.insiresultat.CompteRendu ansCr = fact.createCompteRendu();
		
		ansCr.setCodeCR(jbCr.getCode());
		ansCr.setLibelleCR(jbCr.getLibelle());
		
		
		return ansCr;
	}
	
	
	public static CompteRendu fromAnsMra(fr.ixneria.mra.communlot.CompteRendu ansCr) {
		if (ansCr == 	null) return null;
		CompteRendu jbCr = new CompteRendu();
		
		// The CR block is optional. When it is absent, only the delay and the type are filled in.
		CrExec crExec = ansCr.getCR();
		if (crExec != null) {
			jbCr.setCode(crExec.getCode());
			jbCr.setLibelle(crExec.getLibelle());
			jbCr.setSeverite(crExec.getSeverite());
		}
		// Which setEstimationDelai overload runs depends on the return type of getEstimDelai.
		jbCr.setEstimationDelai(ansCr.getEstimDelai());
		jbCr.setType(ansCr.getTypeCR());
		
		return jbCr;
		
	}

}
