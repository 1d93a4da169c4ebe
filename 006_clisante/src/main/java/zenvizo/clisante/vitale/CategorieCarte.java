/*
 * Turns a card category code into its constant name: "00" gives "CPS_REELLE", "80" gives
 * "CPS_TEST", anything else "INCONNU", and a null value throws NullPointerException in the string
 * switch.
 */
package zenvizo.clisante.vitale;

class CategorieCarte {
	
	public static final String CPS_REELLE = "00";
	public static final String CPS_TEST = "80";

	protected static String returnValue(String value) {
		String callBack = null;
		switch(value) {
			case CPS_REELLE:
				callBack = "CPS_REELLE";
				break;
			case CPS_TEST:
				callBack = "CPS_TEST";
				break;
			default :
				callBack = "INCONNU";
				break;
		}
		return callBack;
		
	}
}
