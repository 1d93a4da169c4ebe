package zenvizo.port.insi.bean;

/**
 * <p>
 * Classe Java pour Matricule complex type.
 *
 */
public class Matricule {

	/**
	 * Numero de securite sociale
	 * 
	 */
	protected String numIdentifiant;
	/**
	 * Cle associe au numero de securite sociale
	 * 
	 */
	protected String cle;
	/**
	 * Type de l’identifiant (est-ce le NIR, le NTT, le NID ou un autre)
	 * 
	 */
	protected String typeMatricule;

	/**
	 * Numero Identifiant national
	 */
	public String getNumIdentifiant() {
		return numIdentifiant;
	}

	/**
	 * Numero Identifiant national
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNumIdentifiant(String value) {
		this.numIdentifiant = value;
	}

	/**
	 * Cle associee au matricule national
	 */
	public String getCle() {
		return cle;
	}

	/**
	 * Cle
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCle(String value) {
		this.cle = value;
	}

	/**
	 * Type de matricule
	 */
	public String getTypeMatricule() {
		return typeMatricule;
	}

	/**
	 * Type de matricule
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTypeMatricule(String value) {
		this.typeMatricule = value;
	}

	/**
	 * The three-field copy is the same in every direction. A field added to Matricule must be
	 * added to all five conversions, or it will be lost in the conversions that leave it out.
	 */
	public static Matricule fromAnsRes(fr.ixneria.insiresultat.Matricule ansMatricule) {
		if (ansMatricule == null) {
			return null;
		}
		Matricule jbMatricule = new Matricule();
		jbMatricule.setNumIdentifiant(ansMatricule.getNumIdentifiant());
		jbMatricule.setCle(ansMatricule.getCle());
		jbMatricule.setTypeMatricule(ansMatricule.getTypeMatricule());
		return jbMatricule;
	}

	/**
	 * Targets the result schema package. toAnsReq and toAnsMra produce same-named types from other
	 * packages, so the return types cannot be swapped for one another.
	 */
	public static fr.ixneria.insiresultat.Matricule toAnsRes(Matricule jbMatricule) {
		if (jbMatricule == null) {
			return null;
		}
		fr.ixneria.insiresultat.ObjectFactory fact = new fr.ixneria.insiresultat.ObjectFactory();
		fr.ixneria.insiresultat.Matricule ansMatricule = fact.createMatricule();
		ansMatricule.setNumIdentifiant(jbMatricule.getNumIdentifiant());
		ansMatricule.setCle(jbMatricule.getCle());
		ansMatricule.setTypeMatricule(jbMatricule.getTypeMatricule());
		return ansMatricule;
	}

	/**
	 * Builds the request-side Matricule, which is a separate type from the one returned by
	 * toAnsRes even though the fields are copied the same way.
	 */
	public static fr.ixneria.insirecvit.Matricule toAnsReq(Matricule jbMatricule) {
		if (jbMatricule == null) {
			return null;
		}
		fr.ixneria.insirecvit.ObjectFactory fact = new fr.ixneria.insirecvit.ObjectFactory();
		fr.ixneria.insirecvit.Matricule ansMatricule = fact.createMatricule();
		ansMatricule.setNumIdentifiant(jbMatricule.getNumIdentifiant());
		ansMatricule.setCle(jbMatricule.getCle());
		ansMatricule.setTypeMatricule(jbMatricule.getTypeMatricule());
		return ansMatricule;
	}

	/**
	 * Null in gives null out, as in the other conversions. The strings are copied as they are,
	 * with no normalisation of the identifier or its key.
	 */
	public static Matricule fromAnsMra(fr.ixneria.mra.inssansdates.Matricule ansMatricule) {
		if (ansMatricule == null) {
			return null;
		}
		Matricule jbMatricule = new Matricule();
		jbMatricule.setNumIdentifiant(ansMatricule.getNumIdentifiant());
		jbMatricule.setCle(ansMatricule.getCle());
		jbMatricule.setTypeMatricule(ansMatricule.getTypeMatricule());
		return jbMatricule;
	}

	public static fr.ixneria.mra.inssansdates.Matricule toAnsMra(Matricule jbMatricule) {
		if (jbMatricule == null) {
			return null;
		}
		fr.ixneria.mra.inssansdates.ObjectFactory fact = new fr.ixneria.mra.inssansdates.ObjectFactory();
		fr.ixneria.mra.inssansdates.Matricule ansMatricule = fact.createMatricule();
		ansMatricule.setNumIdentifiant(jbMatricule.getNumIdentifiant());
		ansMatricule.setCle(jbMatricule.getCle());
		ansMatricule.setTypeMatricule(jbMatricule.getTypeMatricule());
		return ansMatricule;
	}
}
