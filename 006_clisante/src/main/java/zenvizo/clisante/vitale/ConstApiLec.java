/*
 * Lists the API error and warning codes as strings, along with two driver names and a reader size
 * limit. The decimal entries carry the same values as the int codes in ErreurAPiLec, while the
 * last five are written in hexadecimal with a 0x prefix.
 */
package zenvizo.clisante.vitale;

public class ConstApiLec  {
	
	/**
	 * Driver names kept as plain strings; this class only holds them and does nothing with them.
	 */
	public static final String			   FIC_DRIVER_SEDGAPSS				  = "SEDGAPSS";
    public static final String             FIC_DRIVER_SEDPCSC                 = "SEDPCSC";
    
	/**
	 * The one int constant here, so it can size a byte buffer directly, unlike the string codes
	 * below.
	 */
	public static final int                APILECTURE_NB_OCT_MAX_LECTEUR      = 255;

	/**
	 * Each code is a string, so comparing one with an int code needs a conversion:
	 * Integer.decode("11") gives 11, which equals ErreurAPiLec.ERR_CARTE_ABSENTE. Compare these
	 * with strings built at run time by equals, not by ==.
	 */
	public static final String  API_NON_ERR                               = "0";
	public static final String	ERR_INCONNUE                              = "10";
	public static final String	ERR_CARTE_ABSENTE                  	      = "11";
	public static final String	ERR_CARTE                                 = "12";
	public static final String	ERR_LECTEUR                               = "13";
	public static final String	ERR_CARTE_INCONNUE                        = "15";
	public static final String	ERR_CARTE_MUETTE                   	      = "17";
	public static final String	ERR_LOGICIEL                              = "18";
	public static final String	ERR_GALSS                          		  = "20";
	public static final String	ERR_SESSION_OUVERTE                       = "21";
	public static final String	ERR_EXCLUSIVITE                           = "23";
	public static final String	ERR_TIMEOUT                        		  = "25";
	public static final String	ERR_SESSION_INCONNUE                      = "26";
	public static final String	ERR_CPS_RETIREE			                  = "30";
	public static final String	ERR_VALIDITE_CPS                          = "36";
	public static final String	ERR_CARTE_INCORRECTE               		  = "37";
	public static final String	ERR_CARTE_INVALIDE                 		  = "38";
	public static final String	ERR_CARTE_BLOQUEE                  		  = "39";
    public static final String	ERR_CARTE_SATUREE                   	  = "40";
	public static final String	ERR_PINCODE_INACTIF                  	  = "41";
	public static final String	ERR_CARTE_TEST                      	  = "42";
	public static final String	ERR_VERSION_APICPS                 		  = "46";
	public static final String	ERR_APICPS                          	  = "50";
    public static final String	ERR_APICPS_NON_CHARGEE                	  = "51";
    public static final String	ERR_PARAM_NULL                        	  = "52";
    public static final String	ERR_PARAM_ADRESSE                         = "53";
    public static final String	ERR_PARAM_VALEUR                          = "54";
    public static final String	ERR_PARAM_TAILLE                  	      = "55";
    /**
     * From here the values leave numeric order: 32, 33, 34 and 43 to 48 sit between 55 and 56.
     * Every value in the class is still distinct, which a string switch over these constants
     * needs.
     */
    public static final String	ERR_INIT_FICHIER                    	  = "32";
    public static final String	ERR_INIT_MODE	                          = "33";
    public static final String	ERR_INIT_TIMER                      	  = "34";
    public static final String	ERR_INIT_TABLE		             		  = "47";
    public static final String	ERR_VERSION_TABLE              		      = "45";
    public static final String	ERR_STRUCTURE_TABLE            			  = "44";
    public static final String	ERR_INIT_CSV                  			  = "43";	
    public static final String	ERR_STRUCTURE_CSV                   	  = "48";
    public static final String	ERR_INIT_HAB                   			  = "56";
    public static final String	ERR_VERSION_HAB                   		  = "57";
    public static final String	ERR_STRUCTURE_HAB                    	  = "58";
    public static final String	ERR_INIT_SEDICA                  	      = "59";
    public static final String	ERR_TIMER_CTRL                  	      = "60";
    public static final String	ERR_TIMER_INAC                  	      = "61";
    /**
     * Codes above 100 carry the WAR_ prefix rather than ERR_.
     */
    public static final String	WAR_APICPS_NON_DISPONIBLE                 = "102";
    public static final String	WAR_VERSION_APICPS                  	  = "103";
    public static final String	WAR_DONNEES_ADM                 		  = "104";
    /**
     * Integer.decode("0x1009") gives 4105 and "0x100D" gives 4109, while Integer.parseInt rejects
     * the prefix; ErreurAPiLec has no case for these values, so getErrorMessage(4105) reaches its
     * default and returns "Erreur inconnue".
     */
    public static final String	ERR_CARTE_ME1_ME2                  		  = "0x1009";
  	public static final String	ERR_CARTE_VIERGE                          = "0x100A";
  	public static final String	ERR_CARTE_PLEINE                  		  = "0x100B";
  	public static final String	ERR_CARTE_COMPAC                          = "0x100C";
  	public static final String	ERR_CARTE_INEXISTANTE                     = "0x100D";

}
