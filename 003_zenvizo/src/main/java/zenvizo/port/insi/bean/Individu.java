package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.requeteunitaire.ObjectFactory;

/*
 * <p>Classe Java pour Individu complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Individu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="INS" type="{http://valideins/reponseunitaire}INS" minOccurs="0"/>
 *         &lt;element name="INSHistorique" type="{http://valideins/reponseunitaire}INSHistorique" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="TraitsIdentiteIndividu" type="{http://valideins/reponseunitaire}TraitsIdentiteIndividu" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 *
 */

public class Individu {
	protected IdentifiantNationalSante ins;
	protected TraitsDIdentite traitsIdentite;
	/**
	 * Null when the response has no history. fromAnsRes never stores an empty array.
	 */
	protected IdentifiantNationalSante insHistorique[];


	/**
	 * Obtient la valeur de la propriété ins.
	 * 
	 * @return
	 *     possible object is
	 *     {@link IdentifiantNationalSante }
	 *     
	 */
	public IdentifiantNationalSante getIns() {
		return ins;
	}

	/**
	 * Définit la valeur de la propriété ins.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link IdentifiantNationalSante }
	 *     
	 */
	public void setIns(IdentifiantNationalSante value) {
		this.ins = value;
	}

	/**
	 * Obtient l'historique des INS de l'individu.
	 * 
	 * @return
	 *     possible object is
	 *     {@link IdentifiantNationalSante }[]
	 *     
	 */
	public IdentifiantNationalSante[] getInsHistorique() {
		return insHistorique;
	}

	/**
	 * Définit la valeur de la propriété insHistorique.
	 * 
	 * @param insHistorique
	 *     allowed object is
	 *     {@link IdentifiantNationalSante }[]
	 *     
	 */
	public void setInsHistorique(IdentifiantNationalSante[] insHistorique) {
		this.insHistorique = insHistorique;
	}

	public TraitsDIdentite getTraitsIdentite() {
		return traitsIdentite;
	}

	/**
	 * Définit la valeur de la propriété traitsIdentite.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link TraitsDIdentite }
	 *     
	 */
	public void setTraitsIdentite(TraitsDIdentite value) {
		this.traitsIdentite = value;
	}
	
	/**
	 * Conversion de l'individu de response Ans en Bean 
	 * @param ansIndividu
	 * @return
	 */
	public static Individu fromAnsRes(fr.ixneria.insiresultat.Individu ansIndividu) {
		if (ansIndividu == 	null) return null;
		Individu jbIndividu = new Individu();
		
		jbIndividu.setIns(IdentifiantNationalSante.fromAnsRes(ansIndividu.getINSACTIF()));
		
		fr.ixneria.insiresultat.IdentifiantNationalSante[] ansHisto = 
			ansIndividu.getINSHISTO();
		// An empty history array is treated as absent. Each entry is converted in order, and a
		// null entry stays null.
		if (ansHisto != null && ansIndividu.getINSHISTO().length > 0)
		{
			IdentifiantNationalSante[] jbHisto = new IdentifiantNationalSante[ansIndividu.getINSHISTO().length];
			for (int i=0; i < jbHisto.length; i++)
				jbHisto[i] = IdentifiantNationalSante.fromAnsRes(ansIndividu.getINSHISTO()[i]);
			jbIndividu.setInsHistorique(jbHisto);
		}
		jbIndividu.setTraitsIdentite(TraitsDIdentite.fromAnsRes(ansIndividu.getTIQ()));
		
		return jbIndividu;
	}

    /**
     * Conversion de Bean en request Ans
     * @param jbIndividu
     * @return
     */
	public static fr.ixneria.insilot2.requeteunitaire.Individu toAnsReq(
			Individu jbIndividu) {
		if (jbIndividu == 	null) return null;
		ObjectFactory fact = new ObjectFactory();
		fr.ixneria.insilot2.requeteunitaire.Individu ansIndividu = fact.createIndividu();
		
		// The request uses the MRA form of the INS, without dates. The history is not sent.
		ansIndividu.setINSFourni(IdentifiantNationalSante.toAnsMra(jbIndividu.getIns()));
		ansIndividu.setTraitsIdentiteIndividu(TraitsDIdentite.toAnsMra(jbIndividu.getTraitsIdentite()));
		
		return ansIndividu;
	}

}
