/*
 * Builds a batch-deposit result from an ArlLot, taking its report and recalled batch
 * identification through the fromAnsMra converters of CompteRendu and LotDemandes.
 */
package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.arl.ArlLot;

public class ResultatDepot {

	protected LotDemandes lotDemandes;
	protected CompteRendu compteRendu;

	public LotDemandes getLotDemandes() {
		return lotDemandes;
	}

	public void setLotDemandes(LotDemandes value) {
		this.lotDemandes = value;
	}

	public CompteRendu getCompteRendu() {
		return compteRendu;
	}

	public void setCompteRendu(CompteRendu value) {
		this.compteRendu = value;
	}

	public static ResultatDepot fromAnsRep(ArlLot ansLot) {
		// Null input gives null; any non-null ArlLot yields a new object with both fields set from
		// the converters.
		if (ansLot == null) {
			return null;
		}
		ResultatDepot jbLot = new ResultatDepot();
		jbLot.setCompteRendu(CompteRendu.fromAnsMra(ansLot.getCrPourArl()));
		jbLot.setLotDemandes(LotDemandes.fromAnsMra(ansLot.getRappelIdLot()));
		return jbLot;
	}

}
