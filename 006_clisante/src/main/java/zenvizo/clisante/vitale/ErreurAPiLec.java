/*
 * Defines the int status codes of the card API and of this application, and turns a code into a
 * French message through two switch lookups. getErrorMessage covers the API codes and the
 * application codes from 400 up, while getApiLecErrorMessage covers only the codes below 400. Both
 * start from an empty message, which code 0 keeps. Both send any value without a case to "Erreur
 * inconnue". Every constant used as a case label must have its own value, since two cases with the
 * same value stop the switch from compiling.
 */
package zenvizo.clisante.vitale;

public class ErreurAPiLec {
	
	
	/**
	 * Zero means success, and both lookups return an empty message for it.
	 */
	public static final int                API_NON_ERR                         = 0;
	/**
	 * Codes 10 to 30 report card, reader, resource manager, exclusivity, timeout and session
	 * failures, as the message switches below spell out for each.
	 */
	public static final int	ERR_INCONNUE                              = 10;
	public static final int	ERR_CARTE_ABSENTE                  	      = 11;
	public static final int	ERR_CARTE                                 = 12;
	
	public static final int	ERR_LECTEUR                               = 13;
	public static final int	ERR_CARTE_INCONNUE                        = 15;
	public static final int	ERR_CARTE_MUETTE                   	      = 17;
	public static final int	ERR_LOGICIEL                              = 18;
	public static final int	ERR_GALSS                          		  = 20;
	public static final int	ERR_SESSION_OUVERTE                       = 21;
	
	public static final int	ERR_EXCLUSIVITE                           = 23;
	public static final int	ERR_TIMEOUT                        		  = 25;
	public static final int	ERR_SESSION_INCONNUE                      = 26;
	public static final int	ERR_CPS_RETIREE			                  = 30;
	
	/**
	 * Codes 36 to 42 cover cards refused once read: invalid, blocked, saturated, unusable data, an
	 * inactive holder code or mismatched card types, as their messages say.
	 */
	public static final int	ERR_VALIDITE_CPS                          = 36;
	
	public static final int	ERR_CARTE_INCORRECTE               		  = 37;
	
	public static final int	ERR_CARTE_INVALIDE                 		  = 38;
	public static final int	ERR_CARTE_BLOQUEE                  		  = 39;
    public static final int	ERR_CARTE_SATUREE                   	  = 40;
	
	public static final int	ERR_PINCODE_INACTIF                  	  = 41;
	
	public static final int	ERR_CARTE_TEST                      	  = 42;
	
	/**
	 * 46 and 50 to 55 come from the underlying API layer and its parameter checks; 52 to 55 reject
	 * a null parameter, one sharing another's address, a wrong value or too small a size.
	 */
	public static final int	ERR_VERSION_APICPS                 		  = 46;
	
	public static final int	ERR_APICPS                          	  = 50;
	
    public static final int	ERR_APICPS_NON_CHARGEE                	  = 51;
    public static final int	ERR_PARAM_NULL                        	  = 52;
    
    public static final int	ERR_PARAM_ADRESSE                        	  = 53;
    
    public static final int	ERR_PARAM_VALEUR                       	  = 54;
    
    
    public static final int	ERR_PARAM_TAILLE                  	      = 55;
    
    
    
    /**
     * Configuration and startup codes, 31 to 35, 43 to 48 and 56 to 61, report the missing or
     * malformed files and timers named in their messages.
     */
    public static final int	ERR_INIT_FICHIER                    	  = 32;
    public static final int	ERR_INIT_MODE	                          = 33;
    
    /**
     * 31 and 35 have no string counterpart in ConstApiLec, unlike most codes around them.
     */
    public static final int	ERR_INIT_RESSOURCE_VIT                    = 31;
    
    public static final int	ERR_INIT_RESSOURCE_CPS                 	   = 35; ;
    public static final int	ERR_INIT_TIMER                      	  = 34;
    public static final int	ERR_INIT_TABLE		             		  = 47;
    
    public static final int	ERR_VERSION_TABLE              		      = 45;
    public static final int	ERR_STRUCTURE_TABLE            			  = 44;
    public static final int	ERR_INIT_CSV                  			  = 43;	
    public static final int	ERR_STRUCTURE_CSV                   	  = 48;
    public static final int	ERR_INIT_HAB                   			  = 56;
    public static final int	ERR_VERSION_HAB                   		  = 57;
    public static final int	ERR_STRUCTURE_HAB                    	  = 58;
    public static final int	ERR_INIT_SEDICA                  	      = 59;
    public static final int	ERR_TIMER_CTRL                  	      = 60;
    public static final int	ERR_TIMER_INAC                  	      = 61;
    
    
	/**
	 * 70 is defined only in this class, yet both message switches have a case for it.
	 */
	public static final int	ERR_DETECT_AUTO                			 	 = 70;
    /**
     * 102 to 104 use the WAR_ prefix; the message for 104 says only administrative data were
     * returned.
     */
    public static final int	WAR_APICPS_NON_DISPONIBLE                 = 102;
    
    public static final int	WAR_VERSION_APICPS                  	  = 103;
    public static final int	WAR_DONNEES_ADM                 		  = 104;
    
    
    /**
     * Codes from 400 up belong to this application rather than the API, and only getErrorMessage
     * has messages for them.
     */
    public static final int NO_CPS_IN_READER = 400;
    
	/**
	 * Not a case label in either switch, so getErrorMessage(500) falls to its default and returns
	 * "Erreur inconnue".
	 */
	public static final int		  APP_ERROR = 500;
	
	
	/**
	 * 501, unlike 500, has its own message in getErrorMessage: "Pas de carte insérée dans le
	 * lecteur".
	 */
	public static final int		  APP_VITALE_NO_CARD = 501;
	
	/**
	 * 999 has a message only in getErrorMessage; getApiLecErrorMessage(999) returns "Erreur
	 * inconnue".
	 */
	public static final int		  APP_UNSUPPORTED_ACTION = 999;
	
    /**
     * 1000 is the largest code; getErrorMessage gives the message that the Vitale card returned no
     * data, while getApiLecErrorMessage(1000) returns "Erreur inconnue".
     */
    public static final int	NO_DATA_RETURN_VITALE = 1000;
    
    public static final int	NO_READER_DETECTED = 900;
    
    public static final int NULL_ARGUMENT = 902;
    
    public static final int EMPTY_NAME_VITALE_AND_CPS= 908;
    
    /**
     * 903 is declared after 908; the order of declaration has no effect, since the lookups go by
     * value.
     */
    public static final int NULL_OR_EMPTY_ARGUMENT= 903;
    
    
    
    
    /**
     * One switch covers both the API codes and the application codes from 400 up. For example, 11
     * gives "Carte absente", 501 gives "Pas de carte insérée dans le lecteur", and 7, which no
     * case names, gives "Erreur inconnue".
     */
    public static String	getErrorMessage ( int	iErreur								)
    {
    	// This empty starting value is what code 0 returns, since its case breaks without
    	// assigning.
    	String  sErreur = new String("");
    	
    	// The case labels follow no numeric order and the switch jumps straight to the matching
    	// value, so a new code can go anywhere as long as no other case already uses its value.
    	switch ( iErreur )
    	{
    	
    	case API_NON_ERR:
	        break;
	        
	    case ERR_INCONNUE : 			sErreur = "Erreur inconnue";					break;
	    case ERR_CARTE_ABSENTE:			sErreur = "Carte absente";						break;
		case ERR_CARTE: 		    	sErreur = "Erreur carte";					 	break;
	    case ERR_LECTEUR: 				sErreur = "Le lecteur de carte ne répond pas"; 	break;
	    case ERR_CARTE_INCONNUE: 		sErreur = "La carte n'est pas celle qui est attendue";break;
	    case ERR_CARTE_MUETTE: 	        sErreur = "La carte est hors tension";			break;
	    case ERR_LOGICIEL: 	            sErreur = "Erreur logiciel";					break;
	    case ERR_GALSS:                 sErreur = "Erreur du gestionnaire de ressource";break;			 
	    case ERR_SESSION_OUVERTE: 	    sErreur = "Une session est déjà ouverte";		break;				   
	    case ERR_EXCLUSIVITE:			sErreur = "Exclusivité en cours";				break;
	    case ERR_TIMEOUT: 	            sErreur = "Temporisation écoulée";				break;				      
	    case ERR_SESSION_INCONNUE: 	    sErreur = "Session inconnue";					break;				    
	    case ERR_CPS_RETIREE: 	        sErreur = "CPS retirée ou changée";			   	break;
	    // The long messages are split with +, and the compiler joins literal pieces into one
	    // constant string.
	    case ERR_INIT_RESSOURCE_VIT:    sErreur = "Erreur Valeur Ressource_Vitale absente dans le"
	    		                                  + " fichier de configuration";		    break; 	
	    case ERR_INIT_FICHIER:          sErreur = "Fichier de configuration api_lec.ini introuvable";break;			    	
	    case ERR_INIT_MODE:             sErreur = "Mode de fonctionnement incorrect dans le fichier"+ 
	                                              " de configuration api_lec.ini";	   	break;			    	
	    case ERR_INIT_TIMER: 	        sErreur = "Valeur timer incorrecte dans le fichier de "
	                                              + "configuration api_lec.ini";		break;			    	
	    case ERR_INIT_RESSOURCE_CPS: 	sErreur = "Erreur Valeur Ressource_CPS absente dans le "
	    		                                  + "fichier de configuration";		    break;
	    case ERR_VALIDITE_CPS: 	        sErreur = "CPS ne permettant pas la lecture de carte Vitale"; 	break;
	    case ERR_CARTE_INCORRECTE: 	    sErreur = "Données en carte non exploitables";  break;
	    case ERR_CARTE_INVALIDE:        sErreur = "La carte est invalidée";				break;
	    case ERR_CARTE_BLOQUEE:         sErreur = "La carte est bloquée";				break;
	    case ERR_CARTE_SATUREE: 	    sErreur = "La carte est saturée";				break;
	    case ERR_PINCODE_INACTIF:       sErreur = "Code porteur CPS non actif, contrôle impossible";break;
	    case ERR_CARTE_TEST: 	    	sErreur = "Types de carte CPS et Vitale non concordant";break;		
	    case ERR_INIT_CSV:		        sErreur = "Fichier csv introuvable pdt-cdc-011.csv";break;
	    case ERR_STRUCTURE_TABLE:       sErreur = "Problème de structure de la table binaire tablebin.lec";break;
	    case ERR_VERSION_TABLE:         sErreur = "Problème de version de la table tablebin.lec";break;
	    case ERR_VERSION_APICPS:        sErreur = "Version API GIP trop faible";		break;
	    case ERR_INIT_TABLE: 	        sErreur = "Table binaire tablebin.lec introuvable";break;
	    case ERR_STRUCTURE_CSV: 	    sErreur = "Problème de structure du fichier csv pdt-cdc-011.csv";break;
	    case ERR_APICPS:                sErreur = "Erreur retournée par les API GIP-CPS";break;
	    case ERR_APICPS_NON_CHARGEE:    sErreur = "La fonction est indisponible car la CryptoLib n'a pas été chargée";break;
	    case ERR_PARAM_NULL:            sErreur = "Le paramètre passé est null";		break;
	    case ERR_PARAM_ADRESSE: 	    sErreur = "Le paramètre passé a la même adresse qu'un autre paramètre";break;
	    case ERR_PARAM_VALEUR:          sErreur = "Le paramètre passé a une valeur incorrecte";break;
	    case ERR_PARAM_TAILLE: 	     	sErreur = "Le paramètre passé n'a pas une taille suffisante";break;		     	
	    case ERR_INIT_HAB: 	            sErreur = "Fichier non trouvé tablebin.hab";	break;
	    case ERR_VERSION_HAB: 	        sErreur = "Version incorrecte du fichier tablebin.hab"; break;	
	    case ERR_STRUCTURE_HAB:         sErreur = "Problème de structure du fichier tablebin.hab";break;
	    case ERR_INIT_SEDICA: 	        sErreur = "Fichier sedica.ini non trouvé";		break;
	    case ERR_TIMER_CTRL: 	        sErreur = "Timer de contrôle écoulé (Mode Flip-Flop)";break;			    
	    case ERR_TIMER_INAC: 	        sErreur = "Timer d'inactivité écoulé (Mode Flip-Flop)";	break;		    	
	    case ERR_DETECT_AUTO:           sErreur = "Erreur lors de la détection automatique des cartes";break;	
	    case WAR_APICPS_NON_DISPONIBLE: sErreur = "Les API du gip ne sont pas disponible";
		    																	    	break;
	    case WAR_VERSION_APICPS: 	    sErreur = "La version des API GIP n'est pas correcte";break;
	    case WAR_DONNEES_ADM: 	        sErreur = "Seules les données administratives sont retournées";break;				    
	    
	    // From here the cases are application codes; APP_ERROR, 500, is not among them.
	    case  NO_CPS_IN_READER:         sErreur = "Pas de carte CPS dans le lecteur";  break;
	    case  APP_VITALE_NO_CARD :      sErreur = "Pas de carte insérée dans le lecteur"; break;
	    case  NO_READER_DETECTED:       sErreur = "Aucun lecteur detecté"; break;
	    case  NULL_ARGUMENT:       		sErreur = "Argument nul"; break;
	    case  NULL_OR_EMPTY_ARGUMENT:   sErreur = "Argument nul ou vide"; break;
	    case  EMPTY_NAME_VITALE_AND_CPS: sErreur = "Nom carte vitale et cps vide"; break;
	    case  APP_UNSUPPORTED_ACTION:   sErreur = "Action non supportée";	break;
	    
	    
	    case  NO_DATA_RETURN_VITALE:   	sErreur = "Pas de données retournées par la carte vitale";	break;
	    
	    // Any value without a case, such as 14 or 16, gets the same text as code 10, so "Erreur
	    // inconnue" alone does not show which code came in.
	    default: 						sErreur = "Erreur inconnue";				    break;
    	}
    	
    	// The result is never null: each path either assigns a literal or keeps the empty start
    	// value.
    	return sErreur;
    }
    
    
    
    /**
     * Same lookup limited to codes below 400: for any of those, both methods return the same text,
     * but getApiLecErrorMessage(501) returns "Erreur inconnue" where getErrorMessage(501) reports
     * the missing card.
     */
    public static String	getApiLecErrorMessage ( int	iErreur								)
    {
    	// Code 0 breaks at once and returns this empty value.
    	String  sErreur = new String("");
    	
    	switch ( iErreur )
    	{
    	
    	case API_NON_ERR:
	        break;
	        
	    case ERR_INCONNUE : 			sErreur = "Erreur inconnue";					break;
	    case ERR_CARTE_ABSENTE:			sErreur = "Carte absente";						break;
		case ERR_CARTE: 		    	sErreur = "Erreur carte";					 	break;
	    case ERR_LECTEUR: 				sErreur = "Le lecteur de carte ne répond pas"; 	break;
	    case ERR_CARTE_INCONNUE: 		sErreur = "La carte n'est pas celle qui est attendue";break;
	    case ERR_CARTE_MUETTE: 	        sErreur = "La carte est hors tension";			break;
	    case ERR_LOGICIEL: 	            sErreur = "Erreur logiciel";					break;
	    case ERR_GALSS:                 sErreur = "Erreur du gestionnaire de ressource";break;			 
	    case ERR_SESSION_OUVERTE: 	    sErreur = "Une session est déjà ouverte";		break;				   
	    case ERR_EXCLUSIVITE:			sErreur = "Exclusivité en cours";				break;
	    case ERR_TIMEOUT: 	            sErreur = "Temporisation écoulée";				break;				      
	    case ERR_SESSION_INCONNUE: 	    sErreur = "Session inconnue";					break;				    
	    case ERR_CPS_RETIREE: 	        sErreur = "CPS retirée ou changée";			   	break;
	    case ERR_INIT_RESSOURCE_VIT:    sErreur = "Erreur Valeur Ressource_Vitale absente dans le"
	    		                                  + " fichier de configuration";		    break; 	
	    case ERR_INIT_FICHIER:          sErreur = "Fichier de configuration api_lec.ini introuvable";break;			    	
	    case ERR_INIT_MODE:             sErreur = "Mode de fonctionnement incorrect dans le fichier"+ 
	                                              " de configuration api_lec.ini";	   	break;			    	
	    case ERR_INIT_TIMER: 	        sErreur = "Valeur timer incorrecte dans le fichier de "
	                                              + "configuration api_lec.ini";		break;			    	
	    case ERR_INIT_RESSOURCE_CPS: 	sErreur = "Erreur Valeur Ressource_CPS absente dans le "
	    		                                  + "fichier de configuration";		    break;
	    case ERR_VALIDITE_CPS: 	        sErreur = "CPS ne permettant pas la lecture de carte Vitale"; 	break;
	    case ERR_CARTE_INCORRECTE: 	    sErreur = "Données en carte non exploitables";  break;
	    case ERR_CARTE_INVALIDE:        sErreur = "La carte est invalidée";				break;
	    case ERR_CARTE_BLOQUEE:         sErreur = "La carte est bloquée";				break;
	    case ERR_CARTE_SATUREE: 	    sErreur = "La carte est saturée";				break;
	    case ERR_PINCODE_INACTIF:       sErreur = "Code porteur CPS non actif, contrôle impossible";break;
	    case ERR_CARTE_TEST: 	    	sErreur = "Types de carte CPS et Vitale non concordant";break;		
	    case ERR_INIT_CSV:		        sErreur = "Fichier csv introuvable pdt-cdc-011.csv";break;
	    case ERR_STRUCTURE_TABLE:       sErreur = "Problème de structure de la table binaire tablebin.lec";break;
	    case ERR_VERSION_TABLE:         sErreur = "Problème de version de la table tablebin.lec";break;
	    case ERR_VERSION_APICPS:        sErreur = "Version API GIP trop faible";		break;
	    case ERR_INIT_TABLE: 	        sErreur = "Table binaire tablebin.lec introuvable";break;
	    case ERR_STRUCTURE_CSV: 	    sErreur = "Problème de structure du fichier csv pdt-cdc-011.csv";break;
	    case ERR_APICPS:                sErreur = "Erreur retournée par les API GIP-CPS";break;
	    case ERR_APICPS_NON_CHARGEE:    sErreur = "La fonction est indisponible car la CryptoLib n'a pas été chargée";break;
	    case ERR_PARAM_NULL:            sErreur = "Le paramètre passé est null";		break;
	    case ERR_PARAM_ADRESSE: 	    sErreur = "Le paramètre passé a la même adresse qu'un autre paramètre";break;
	    case ERR_PARAM_VALEUR:          sErreur = "Le paramètre passé a une valeur incorrecte";break;
	    case ERR_PARAM_TAILLE: 	     	sErreur = "Le paramètre passé n'a pas une taille suffisante";break;		     	
	    case ERR_INIT_HAB: 	            sErreur = "Fichier non trouvé tablebin.hab";	break;
	    case ERR_VERSION_HAB: 	        sErreur = "Version incorrecte du fichier tablebin.hab"; break;	
	    case ERR_STRUCTURE_HAB:         sErreur = "Problème de structure du fichier tablebin.hab";break;
	    case ERR_INIT_SEDICA: 	        sErreur = "Fichier sedica.ini non trouvé";		break;
	    case ERR_TIMER_CTRL: 	        sErreur = "Timer de contrôle écoulé (Mode Flip-Flop)";break;			    
	    case ERR_TIMER_INAC: 	        sErreur = "Timer d'inactivité écoulé (Mode Flip-Flop)";	break;		    	
	    // 70 has no counterpart in ConstApiLec, yet it has a message in this switch too.
	    case ERR_DETECT_AUTO:           sErreur = "Erreur lors de la détection automatique des cartes";break;	
	    case WAR_APICPS_NON_DISPONIBLE: sErreur = "Les API du gip ne sont pas disponible";
		    																	    	break;
	    case WAR_VERSION_APICPS: 	    sErreur = "La version des API GIP n'est pas correcte";break;
	    case WAR_DONNEES_ADM: 	        sErreur = "Seules les données administratives sont retournées";break;				    
	       
	    
	    // Application codes such as 400, 900 or 1000 land here, as do the hex card codes from
	    // ConstApiLec once decoded, for example 4105.
	    default: 						sErreur = "Erreur inconnue";				    break;
    	}
    	
    	return sErreur;
    }
   
}
