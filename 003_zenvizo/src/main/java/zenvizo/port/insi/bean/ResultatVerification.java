package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.repunitaire.Resultat;

import javax.xml.datatype.XMLGregorianCalendar;

public class ResultatVerification {

	protected XMLGregorianCalendar horodatageReponse;
	protected CompteRendu compteRendu;
	protected IdentifiantNationalSante individu;

	/**
	 * @return possible object is
	 *         {@link XMLGregorianCalendar }
	 *
	 */
	public XMLGregorianCalendar getHorodatageReponse() {
		return horodatageReponse;
	}

	/**
	 * @param value allowed object is
	 *            {@link XMLGregorianCalendar }
	 *
	 */
	public void setHorodatageReponse(XMLGregorianCalendar value) {
		this.horodatageReponse = value;
	}

	/**
	 * @return possible object is
	 *         {@link CompteRendu }
	 *
	 */
	public CompteRendu getCompteRendu() {
		return compteRendu;
	}

	/**
	 * @param value allowed object is
	 *            {@link CompteRendu }
	 *
	 */
	public void setCompteRendu(CompteRendu value) {
		this.compteRendu = value;
	}

	/**
	 * @return possible object is
	 *         {@link IdentifiantNationalSante }
	 *
	 */
	public IdentifiantNationalSante getIndividu() {
		return individu;
	}

	/**
	 * @param value allowed object is
	 *            {@link IdentifiantNationalSante }
	 *
	 */
	public void setIndividu(IdentifiantNationalSante value) {
		this.individu = value;
	}

	/**
	 * Converts one unitary verification result. The response timestamp object is passed through
	 * without conversion, and the individual and the report are each converted on their own, so
	 * either may be null.
	 */
	public static ResultatVerification fromAnsRes(Resultat ansRes) {
		if (ansRes == null) {
			return null;
		}
		ResultatVerification jbRes = new ResultatVerification();
		jbRes.setHorodatageReponse(ansRes.getHorodatageRep());
		// The individual is held as an IdentifiantNationalSante, not an Individu, so it is
		// converted through the MRA mapping.
		jbRes.setIndividu(IdentifiantNationalSante.fromAnsMra(ansRes.getIndividuReq()));
		jbRes.setCompteRendu(CompteRendu.fromAnsMra(ansRes.getCrUnitaire()));
		return jbRes;
	}

}
