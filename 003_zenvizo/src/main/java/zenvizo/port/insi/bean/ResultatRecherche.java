/*
 * Builds a search result from a Resultat by converting its report and its individual through the
 * fromAnsRes converters of CompteRendu and Individu.
 */
package zenvizo.port.insi.bean;

import fr.ixneria.insiresultat.Resultat;

public class ResultatRecherche {

	protected CompteRendu compteRendu;
	protected Individu individu;

	public CompteRendu getCompteRendu() {
		return compteRendu;
	}

	public void setCompteRendu(CompteRendu value) {
		this.compteRendu = value;
	}

	public Individu getIndividu() {
		return individu;
	}

	public void setIndividu(Individu value) {
		this.individu = value;
	}

	public static ResultatRecherche fromAnsRes(Resultat ansRes) {
		// Null input yields null, so callers must check the result before reading the report.
		if (ansRes == null) {
			return null;
		}
		ResultatRecherche jbRes = new ResultatRecherche();
		jbRes.setCompteRendu(CompteRendu.fromAnsRes(ansRes.getCR()));
		jbRes.setIndividu(Individu.fromAnsRes(ansRes.getINDIVIDU()));
		return jbRes;
	}

}
