/*
 * Builds a batch-retrieval result from a ResultatGlobal: the global report and the concerned batch
 * come through the fromAnsMra converters, and each unit result becomes a ResultatVerification in
 * the same order.
 */
package zenvizo.port.insi.bean;

import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;

public class ResultatRetrait {
	
	protected LotDemandes lotDemandes;
	protected CompteRendu compteRenduGlobal;
	protected ResultatVerification[] resultatsVerification;

	public LotDemandes getLotDemandes() {
		return lotDemandes;
	}

	public void setLotDemandes(LotDemandes value) {
		this.lotDemandes = value;
	}

	public CompteRendu getCompteRenduGlobal() {
		return compteRenduGlobal;
	}

	public void setCompteRenduGlobal(CompteRendu value) {
		this.compteRenduGlobal = value;
	}

	public ResultatVerification[] getResultatsVerification() {
		return resultatsVerification;
	}

	public void setResultatsVerification(ResultatVerification[] resultats) {
		this.resultatsVerification = resultats;
	}

	public static ResultatRetrait fromAnsRes(ResultatGlobal ansResGlobal) {
		if (ansResGlobal == null) {
			return null;
		}
		ResultatRetrait jbResGlobal = new ResultatRetrait();
		jbResGlobal.setCompteRenduGlobal(CompteRendu.fromAnsMra(ansResGlobal.getCrGlobal()));
		jbResGlobal.setLotDemandes(LotDemandes.fromAnsMra(ansResGlobal.getLotReqConcerne()));
		// When the unit-result array is null the field stays null rather than becoming an empty
		// array, so callers must handle both null and empty.
		if (ansResGlobal.getChaqueResultatUnitaire() != null) {
			ResultatVerification[] jbVerif = new ResultatVerification[ansResGlobal.getChaqueResultatUnitaire().length];
			// Output index i matches input index i; a null entry stays null because
			// ResultatVerification.fromAnsRes returns null for null.
			for (int i = 0; i < jbVerif.length; i++) {
				jbVerif[i] = ResultatVerification.fromAnsRes(ansResGlobal.getChaqueResultatUnitaire()[i]);
			}
			jbResGlobal.setResultatsVerification(jbVerif);
		}
		return jbResGlobal;
	}

}
