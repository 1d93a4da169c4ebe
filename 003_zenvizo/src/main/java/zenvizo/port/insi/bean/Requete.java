/*
 * Wraps one Individu as a request bean and converts it into the library's unit Requete, built
 * through its ObjectFactory, with the individual converted by Individu.toAnsReq.
 */
package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.requeteunitaire.ObjectFactory;

public class Requete {

	protected Individu individu;

	/**
	 * @return possible object is
	 *         {@link Individu }
	 *
	 */
	public Individu getIndividu() {
		return individu;
	}

	/**
	 * @param value allowed object is
	 *            {@link Individu }
	 *
	 */
	public void setIndividu(Individu value) {
		this.individu = value;
	}

	public static fr.ixneria.insilot2.requeteunitaire.Requete toAnsReq(Requete jbReq) {
		// A null bean yields null, so a null slot in the LotDemandesReq array stays null after
		// conversion.
		if (jbReq == null) {
			return null;
		}
		ObjectFactory fact = new fr.ixneria.insilot2.requeteunitaire.ObjectFactory();
		fr.ixneria.insilot2.requeteunitaire.Requete ansReq = fact.createRequete();
		ansReq.setIndividuVerifie(Individu.toAnsReq(jbReq.getIndividu()));
		return ansReq;
	}
}
