package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import zenvizo.util.StringUtility;

/**
 * Actions de la requete DMP
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Actions
{
	/**
	 * Every action flag defaults to false, and a false primitive is still written out, because
	 * NON_NULL only drops null references.
	 */
	boolean checkIdentity;
	boolean checkDMP;
	boolean creationDMP;
	boolean miseajourDMP;
	boolean reactivationDMP;
	boolean lectureDMP;
	boolean creationAccesInternet;
	boolean deblocageAccesInternet;
	boolean ajoutAutorisation;
	boolean suppressionAutorisation;
	/**
	 * Channel and option fields are null until set, so NON_NULL leaves them out of the JSON
	 * entirely.
	 */
	String  ajoutCanal;
	String  suppressionCanal;
	String  options;

	/**
	 * @return the checkIdentity
	 */
	public boolean isCheckIdentity()
	{
		return checkIdentity;
	}

	/**
	 * @param checkIdentity the checkIdentity to set
	 */
	public void setCheckIdentity(boolean checkIdentity)
	{
		this.checkIdentity = checkIdentity;
	}

	/**
	 * @return the checkDMP
	 */
	public boolean isCheckDMP()
	{
		return checkDMP;
	}

	/**
	 * @param checkDMP the checkDMP to set
	 */
	public void setCheckDMP(boolean checkDMP)
	{
		this.checkDMP = checkDMP;
	}

	/**
	 * @return the creationDMP
	 */
	public boolean isCreationDMP()
	{
		return creationDMP;
	}

	/**
	 * @param creationDMP the creationDMP to set
	 */
	public void setCreationDMP(boolean creationDMP)
	{
		this.creationDMP = creationDMP;
	}

	/**
	 * @return the reactivationDMP
	 */
	public boolean isReactivationDMP()
	{
		return reactivationDMP;
	}

	/**
	 * @param reactivationDMP the reactivationDMP to set
	 */
	public void setReactivationDMP(boolean reactivationDMP)
	{
		this.reactivationDMP = reactivationDMP;
	}

	/**
	 * @return the miseajourDMP
	 */
	public boolean isMiseajourDMP()
	{
		return miseajourDMP;
	}

	/**
	 * @param miseajourDMP the miseajourDMP to set
	 */
	public void setMiseajourDMP(boolean miseajourDMP)
	{
		this.miseajourDMP = miseajourDMP;
	}

	/**
	 * @return the lectureDMP
	 */
	public boolean isLectureDMP()
	{
		return lectureDMP;
	}

	/**
	 * @param lectureDMP the lectureDMP to set
	 */
	public void setLectureDMP(boolean lectureDMP)
	{
		this.lectureDMP = lectureDMP;
	}

	/**
	 * @return the creationAccesInternet
	 */
	public boolean isCreationAccesInternet()
	{
		return creationAccesInternet;
	}

	/**
	 * @param creationAccesInternet the creationAccesInternet to set
	 */
	public void setCreationAccesInternet(boolean creationAccesInternet)
	{
		this.creationAccesInternet = creationAccesInternet;
	}

	/**
	 * @return the deblocageAccesInternet
	 */
	public boolean isDeblocageAccesInternet()
	{
		return deblocageAccesInternet;
	}

	/**
	 * @param deblocageAccesInternet the deblocageAccesInternet to set
	 */
	public void setDeblocageAccesInternet(boolean deblocageAccesInternet)
	{
		this.deblocageAccesInternet = deblocageAccesInternet;
	}

	/**
	 * @return the ajoutAutorisation
	 */
	public boolean isAjoutAutorisation()
	{
		return ajoutAutorisation;
	}

	/**
	 * @param ajoutAutorisation the ajoutAutorisation to set
	 */
	public void setAjoutAutorisation(boolean ajoutAutorisation)
	{
		this.ajoutAutorisation = ajoutAutorisation;
	}

	/**
	 * @return the suppressionAutorisation
	 */
	public boolean isSuppressionAutorisation()
	{
		return suppressionAutorisation;
	}

	/**
	 * @param suppressionAutorisation the suppressionAutorisation to set
	 */
	public void setSuppressionAutorisation(boolean suppressionAutorisation)
	{
		this.suppressionAutorisation = suppressionAutorisation;
	}

	/**
	 * @return the ajoutCanal
	 */
	public String getAjoutCanal()
	{
		return ajoutCanal;
	}

	/**
	 * @param ajoutCanal the ajoutCanal to set
	 */
	public void setAjoutCanal(String ajoutCanal)
	{
		this.ajoutCanal = ajoutCanal;
	}

	/**
	 * @return the suppressionCanal
	 */
	public String getSuppressionCanal()
	{
		return suppressionCanal;
	}

	/**
	 * @param suppressionCanal the suppressionCanal to set
	 */
	public void setSuppressionCanal(String suppressionCanal)
	{
		this.suppressionCanal = suppressionCanal;
	}

	/**
	 * @return the options
	 * Il s'agit d'une liste de valeurs "Variable=Valeur" séparée par des ';'
	 */
	public String getOptions()
	{
		return options;
	}

	/**
	 * @param options the options to set
	 * Il s'agit d'une liste de valeurs "Variable=Valeur" séparée par des ';'
	 */
	public void setOptions(String options)
	{
		this.options=options;
	}
	
	/**
	 * Retourner une option
	 * @param key la clé à retourner
	 * @return la valeur correspondante ou null
	 * 
	 */
	public String getOption(String key)
	{
		// An empty or null option list gives null for every key and is never split.
		if (StringUtility.isEmpty(options)) return null;
		
		// The list is split on ';', so "a=1;b=2" gives two entries, "a=1" and "b=2".
		String[] opt=StringUtility.toArray(options,";",true);
		for (int i=0;i<opt.length;i++)
		{
			// Only the first '=' separates name and value, so "url=x=y" gives name "url" and value
			// "x=y".
			int eq=opt[i].indexOf('=');
			// An entry with no '=' (index -1) or with a leading '=' (index 0) has no name and is
			// skipped.
			if (eq>0)
			{
				String name=opt[i].substring(0,eq);
				// Names match regardless of case, and with duplicate names the first entry wins.
				// The name is not trimmed, so a key differing only by surrounding spaces may not
				// match.
				if (name.equalsIgnoreCase(key))
				{
					// The value is trimmed, so "Mode= test " returns "test", and "Mode=" returns
					// an empty string rather than null.
					return opt[i].substring(eq+1).trim();
				}
			}
		}
		
		return null;
	}
}
