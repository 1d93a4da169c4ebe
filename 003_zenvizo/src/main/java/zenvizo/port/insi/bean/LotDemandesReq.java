package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.requetelot.ObjectFactory;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public class LotDemandesReq {

	protected XMLGregorianCalendar horodatageRequete;
	protected BigInteger tailleLot;
	protected Requete[] requetes;


	/**
	 * @return possible object is
	 *         {@link XMLGregorianCalendar }
	 *
	 */
	public XMLGregorianCalendar getHorodatageRequete() {
		return horodatageRequete;
	}

	/**
	 * @param value allowed object is
	 *            {@link XMLGregorianCalendar }
	 *
	 */
	public void setHorodatageRequete(XMLGregorianCalendar value) {
		this.horodatageRequete = value;
	}

	/**
	 * @return possible object is
	 *         {@link BigInteger }
	 *
	 */
	public BigInteger getTailleLot() {
		return tailleLot;
	}

	/**
	 * @param value allowed object is
	 *            {@link BigInteger }
	 *
	 */
	public void setTailleLot(BigInteger value) {
		this.tailleLot = value;
	}

	/**
	 * @return Array of {@link Requete } objects.
	 */
	public Requete[] getRequetes() {
		return requetes;
	}

	/**
	 * Sets the value of the requetes property.
	 *
	 * @param values allowed object is
	 *            {@link Requete }
	 *
	 */
	public void setRequetes(Requete[] values) {
		this.requetes = values;
	}

	/**
	 * Builds the outbound batch request from this bean, or returns null for a null bean. The
	 * timestamp and batch size are passed through as they are, and tailleLot is never checked
	 * against the number of requests.
	 */
	public static fr.ixneria.insilot2.requetelot.LotDemandesReq toAnsReq(LotDemandesReq jbLotReq) {
		if (jbLotReq == null) {
			return null;
		}
		ObjectFactory fact = new fr.ixneria.insilot2.requetelot.ObjectFactory();
		fr.ixneria.insilot2.requetelot.LotDemandesReq ansLotReq = fact.createLotDemandesReq();
		ansLotReq.setHorodatageLotReq(jbLotReq.getHorodatageRequete());
		ansLotReq.setNbDocReq(jbLotReq.getTailleLot());
		// A null request array leaves the outbound request list unset. An empty array produces an
		// empty one. Each element is converted in order, so a null entry stays null at the same
		// index.
		if (jbLotReq.getRequetes() != null) {
			fr.ixneria.insilot2.requeteunitaire.Requete[] ansReqU = new fr.ixneria.insilot2.requeteunitaire.Requete[jbLotReq.getRequetes().length];
			for (int i = 0; i < ansReqU.length; i++) {
				ansReqU[i] = Requete.toAnsReq(jbLotReq.getRequetes()[i]);
			}
			ansLotReq.setReqUnitaire(ansReqU);
		}
		return ansLotReq;
	}

}
