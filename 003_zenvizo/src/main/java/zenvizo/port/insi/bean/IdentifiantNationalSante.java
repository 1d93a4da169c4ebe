package zenvizo.port.insi.bean;

import fr.ixneria.insiresultat.ObjectFactory;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 *  Identifiant national de santé, soit Matricule Individu ou INS-NIA
 */

public class IdentifiantNationalSante {
	/**
	 * OID constants. Only oid_nia is used here, to derive the nia flag.
	 */
	public static final String oid_nir = "1.2.250.1.213.1.4.8";
	public static final String oid_nia = "1.2.250.1.213.1.4.9"; 
	public static final String oid_test = "1.2.250.1.213.1.4.10";
	public static final String oid_demo = "1.2.250.1.213.1.4.11";

	protected String oid;
	/**
	 * The nia flag is never transported by the conversions. On the way in it is derived from the
	 * OID.
	 */
	protected boolean nia;
    protected Matricule idIndividu;
    protected XMLGregorianCalendar dateDebut;
    protected XMLGregorianCalendar dateFin;

    /**
     * Obtient la valeur de la propriété idIndividu.
     * 
     * @return
     *     possible object is
     *     {@link Matricule }
     *     
     */
    public Matricule getIdIndividu() {
        return idIndividu;
    }

    /**
     * Définit la valeur de la propriété idIndividu.
     * 
     * @param value
     *     allowed object is
     *     {@link Matricule }
     *     
     */
    public void setIdIndividu(Matricule value) {
        this.idIndividu = value;
    }

    /**
     * Obtient la valeur de la propriété oid.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOID() {
        return oid;
    }

    /**
     * Définit la valeur de la propriété oid.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOID(String value) {
        this.oid = value;
        // nia is recomputed on every setOID, and a later setNia call overrides it. A null OID
        // gives false.
        setNia(oid_nia.equals(value));
    }

	/**
	 * @return the nia
	 */
	public boolean isNia() {
		return nia;
	}

	/**
	 * @param nia the nia to set
	 */
	public void setNia(boolean nia) {
		this.nia = nia;
	}
	
    /**
     * Obtient la valeur de la propriété dateDebut.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateDebut() {
        return dateDebut;
    }

    /**
     * Définit la valeur de la propriété dateDebut.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateDebut(XMLGregorianCalendar value) {
        this.dateDebut = value;
    }

    /**
     * Obtient la valeur de la propriété dateFin.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateFin() {
        return dateFin;
    }

    /**
     * Définit la valeur de la propriété dateFin.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateFin(XMLGregorianCalendar value) {
        this.dateFin = value;
    }

	/**
	 * Conversion de response Ans en Bean 
	 * @param ansIdent
	 * @return
	 */
	public static IdentifiantNationalSante fromAnsRes(
			fr.ixneria.insiresultat.IdentifiantNationalSante ansIdent) {
		if (ansIdent == 	null) return null;
		IdentifiantNationalSante jbIdent = new IdentifiantNationalSante();

		jbIdent.setDateDebut(ansIdent.getDateDeb());
		jbIdent.setDateFin(ansIdent.getDateFin());
		// Dates and the OID are copied as they are, and setOID also sets nia.
		jbIdent.setOID(ansIdent.getOID());
		jbIdent.setIdIndividu(Matricule.fromAnsRes(ansIdent.getIdIndividu()));
		
			
		return jbIdent;
	}

    /**
     * Conversion de Bean en response Ans
     * @param jbIdent
     * @return
     */
	public static fr.ixneria.insiresultat.IdentifiantNationalSante toAnsRes(
			IdentifiantNationalSante jbIdent) {
		if (jbIdent == 	null) return null;
		ObjectFactory fact = new ObjectFactory();
		fr.ixneria.insiresultat.IdentifiantNationalSante ansIdent= fact.createIdentifiantNationalSante();
		
		ansIdent.setIdIndividu(Matricule.toAnsRes(jbIdent.getIdIndividu()));
		ansIdent.setOID(jbIdent.getOID());
		ansIdent.setDateDeb(jbIdent.getDateDebut());
		ansIdent.setDateFin(jbIdent.getDateFin());
		
		return ansIdent;
	}

	
	/**
	 * Conversion de response Ans en Bean 
	 * @param ansIdent
	 * @return
	 */
	public static IdentifiantNationalSante fromAnsMra(
			fr.ixneria.mra.inssansdates.IdentifiantNationalSante ansIdent) {
		if (ansIdent == 	null) return null;
		IdentifiantNationalSante jbIdent = new IdentifiantNationalSante();
		
		// The MRA form carries no dates, so dateDebut and dateFin stay null here, and toAnsMra
		// drops them.
		jbIdent.setIdIndividu(Matricule.fromAnsMra(ansIdent.getIdIndividu()));
		jbIdent.setOID(ansIdent.getOID());
			
		return jbIdent;
	}

	/**
	 * Conversion de Bean en INS Mra (sans dates)
	 * @param jbIdent
	 * @return
	 */
	public static fr.ixneria.mra.inssansdates.IdentifiantNationalSante toAnsMra(
			IdentifiantNationalSante jbIdent) {
		if (jbIdent == 	null) return null;
		fr.ixneria.mra.inssansdates.ObjectFactory fact = new fr.ixneria.mra.inssansdates.ObjectFactory();
		fr.ixneria.mra.inssansdates.IdentifiantNationalSante ansIdent= fact.createIdentifiantNationalSante();
		
		ansIdent.setIdIndividu(Matricule.toAnsMra(jbIdent.getIdIndividu()));
		ansIdent.setOID(jbIdent.getOID());
		
		return ansIdent;
	}
}
