package zenvizo.clisante.cps;

/**
 * Trainee functions keyed by a numeric id from the card certificate.
 */
public enum FONCTION_PS_FORMATION {
	MEDECIN_EN_FORMATION(10), // MEDECIN EN FORMATION
	PHARMACIEN_EN_FORMATION(21), // PHARMACIEN EN FORMATION
  CHIRURGIEN_DENTISTE_EN_FORMATION(40), // CHIRURGIEN-DENTISTE EN FORMATION
  SAGE_FEMME_EN_FORMATION(50); // SAGE-FEMME EN FORMATION
	
	public final int id;
	
	private FONCTION_PS_FORMATION (int id) {
		this.id = id;
	}
	
	/**
	 * Linear search that returns the constant's name, so 21 gives "PHARMACIEN_EN_FORMATION". An
	 * unknown id throws.
	 */
	public static String get(int id) {
		for(FONCTION_PS_FORMATION fonction : FONCTION_PS_FORMATION.values())
			if(fonction.id == id)
				return fonction.toString();
		throw new IllegalArgumentException("Id Invalide");
	}
}
