package zenvizo.transform.mapplets;

import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.StringUtility;

/**
 * Helper mapplets for message identifiers and MDN dispositions.
 */
public class HpnetMapplet
{   

	/**
	 * Génère un identifiant de message de la forme :
	 * <exercice>/<date d'émission yyyyMMddHHmmss>/<rang>
	 * Si l'exercice est vide, "ex-" suivi de l'heure courante en millisecondes est utilisé.
	 * Si le rang est vide, "1" est utilisé.
	 */ 
	public static String createMessageId_Param1 = "exercice";
	public static String createMessageId_Param2 = "rang";
	/**
	 * Example: exercice "EX1", rang empty, run at 2020-01-02 03:04:05 gives
	 * "EX1/20200102030405/1".
	 */
	public static String createMessageId(String executionId, String counter)
	{
		String exercice = executionId;
		if (StringUtility.isEmpty(exercice))
		{
			exercice = "ex-"+System.currentTimeMillis();
		}
				
		// A new SimpleDateFormat per call, since instances are not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String compostage = sdf.format(new Date());
				
		String rang = counter;
		if (StringUtility.isEmpty(rang))
		{
			rang = "1";
		}
				
		return exercice+"/"+compostage+"/"+rang;
	}	
	

	/**
	 * Extrait le status du contenu d'une Disposition (texte après le dernier ';')
	 */

	public static String getMDNStatus_Param1 = "disposition";
	public static String getMDNStatus(String disposition)
	{
		try
		{
			// With no ';' lastIndexOf gives -1, so the whole trimmed string is returned; only a
			// null disposition yields "-".
			int sep = disposition.lastIndexOf(';');
			return disposition.substring(sep+1).trim();
		}
		catch(Exception e)
		{
			return "-";
		}
	}	



}
