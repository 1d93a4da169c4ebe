package zenvizo.port.insi.bean;

/**
 * Classe Java pour TraitsDIdentite complex type.
 *
 */
public class TraitsDIdentite {

	/**
	 * SimpleDateFormat is not thread-safe, so these shared static instances must not be used from
	 * more than one thread at a time.
	 */
	private static java.text.SimpleDateFormat format1 = new java.text.SimpleDateFormat("yyyy-MM-dd");
	private static java.text.SimpleDateFormat format2 = new java.text.SimpleDateFormat("dd/MM/yyyy");

	protected String nomNaissance;

	protected String[] prenoms;

	/**
	 * Type de sexe
	 * 
	 */
	protected String sexe;
	/**
	 * Date de naissance
	 * 
	 */
	protected String dateNaissance;
	/**
	 * Lieu de naissance
	 * 
	 */
	protected String lieuNaissance;

	/**
	 * Gets the value of the nomNaissance property.
	 *
	 * possible object is
	 *         {@link String }
	 *
	 */
	public String getNomNaissance() {
		return nomNaissance;
	}

	/**
	 * Sets the value of the nomNaissance property.
	 *
	 * @param value allowed object is
	 *            {@link String }
	 *
	 */
	public void setNomNaissance(String value) {
		this.nomNaissance = value;
	}

	/**
	 * Gets the value of the prenoms property.
	 *
	 * @return possible object is
	 *         {@link String }
	 *
	 */
	public String[] getPrenoms() {
		return prenoms;
	}

	/**
	 * Sets the value of the prenoms property.
	 *
	 * @param values allowed object is
	 *            {@link String }
	 *
	 */
	public void setPrenoms(String[] values) {
		this.prenoms = values;
	}

	// Joins the first names with a space separator (null entries left empty)
	private String getPrenomAsList() {
		if (prenoms != null) {
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < prenoms.length; i++) {
				if (prenoms[i] != null) {
					buff.append(prenoms[i]);
				}
				if (i < prenoms.length - 1) {
					buff.append(" ");
				}
			}
			return buff.toString();
		}
		return null;
	}

	/**
	 * Splits the names on single spaces. The boolean flag passed to StringUtility.toArray decides
	 * how empty pieces are handled, so round trips through getPrenomAsList depend on it.
	 */
	public void setPrenomAsList(String values) {
		setPrenoms(zenvizo.util.StringUtility.toArray(values, " ", true));
	}

	/**
	 * Any failure, including a null array or an index out of range, gives null, so callers cannot
	 * tell a missing name apart from a name that is missing in the array.
	 */
	private String getPrenom(int idx) {
		try {
			return prenoms[idx];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gets the value of the sexe property.
	 *
	 * @return possible object is
	 *         {@link String }
	 *
	 */
	public String getSexe() {
		return sexe;
	}

	/**
	 * Sets the value of the sexe property.
	 *
	 * @param value allowed object is
	 *            {@link String }
	 *
	 */
	public void setSexe(String value) {
		this.sexe = value;
	}

	/**
	 * Gets the value of the dateNaissance property.
	 *
	 * @return possible object is
	 *         {@link String }
	 *
	 */
	public String getDateNaissance() {
		return dateNaissance;
	}

	/**
	 * Sets the value of the dateNaissance property.
	 *
	 * @param value allowed object is
	 *            {@link String }
	 *
	 */
	public void setDateNaissance(String value) {
		this.dateNaissance = value;
	}

	/**
	 * Gets the value of the lieuNaissance property.
	 *
	 * @return possible object is
	 *         {@link String }
	 *
	 */
	public String getLieuNaissance() {
		return lieuNaissance;
	}

	/**
	 * Sets the value of the lieuNaissance property.
	 *
	 * @param value allowed object is
	 *            {@link String }
	 *
	 */
	public void setLieuNaissance(String value) {
		this.lieuNaissance = value;
	}

	/**
	 * The request-side schema takes the names as an array, while the MRA schema takes them as one
	 * space-joined string. Dates and sex are passed on as the strings already held, with no
	 * reformatting.
	 */
	public static fr.ixneria.insirecsans.TraitsDIdentite toAnsReq(TraitsDIdentite jbTraits) {
		if (jbTraits == null) {
			return null;
		}
		fr.ixneria.insirecsans.ObjectFactory fact = new fr.ixneria.insirecsans.ObjectFactory();
		fr.ixneria.insirecsans.TraitsDIdentite ansTraits = fact.createTraitsDIdentite();
		ansTraits.setNomNaissance(jbTraits.getNomNaissance());
		// The names are set only when present, so a null array leaves the target's default value
		// untouched instead of clearing it.
		if (jbTraits.getPrenoms() != null) {
			ansTraits.setPrenom(jbTraits.getPrenoms());
		}
		ansTraits.setDateNaissance(jbTraits.getDateNaissance());
		ansTraits.setSexe(jbTraits.getSexe());
		ansTraits.setLieuNaissance(jbTraits.getLieuNaissance());
		return ansTraits;
	}

	public static TraitsDIdentite fromAnsRes(fr.ixneria.insiresultat.TraitsDIdentite ansTraits) {
		if (ansTraits == null) {
			return null;
		}
		TraitsDIdentite jbTraits = new TraitsDIdentite();
		jbTraits.setNomNaissance(ansTraits.getNomNaissance());
		// The result schema returns the names as one string, which is split here. For example,
		// "Marie Anne" becomes {"Marie", "Anne"}, so a compound name containing a space is split
		// into separate names.
		jbTraits.setPrenomAsList(ansTraits.getListePrenom());
		jbTraits.setDateNaissance(ansTraits.getDateNaissance());
		jbTraits.setSexe(ansTraits.getSexe());
		jbTraits.setLieuNaissance(ansTraits.getLieuNaissance());
		return jbTraits;
	}

	public static fr.ixneria.mra.inssansdates.TraitsDIdentite toAnsMra(TraitsDIdentite jbTraits) {
		if (jbTraits == null) {
			return null;
		}
		fr.ixneria.mra.inssansdates.ObjectFactory fact = new fr.ixneria.mra.inssansdates.ObjectFactory();
		fr.ixneria.mra.inssansdates.TraitsDIdentite ansTraits = fact.createTraitsDIdentite();
		ansTraits.setNomNaissance(jbTraits.getNomNaissance());
		// A null prenoms array sends a null list, while an empty array sends an empty string.
		ansTraits.setListePrenom(jbTraits.getPrenomAsList());
		ansTraits.setDateNaissance(jbTraits.getDateNaissance());
		ansTraits.setSexe(jbTraits.getSexe());
		ansTraits.setLieuNaissance(jbTraits.getLieuNaissance());
		return ansTraits;
	}

}
