package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Informations relatives au Professionnel de Sante (PS)
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfessionnelSante
{
	/**
	 * All fields are nullable strings, and NON_NULL drops any that are unset from the JSON.
	 */
	String identifiant;
	String identite;
	String profession;
	String specialite;
	String modeAuthent;
	String dateAuthent;

	/**
	 * @return the identifiant
	 */
	public String getIdentifiant()
	{
		return identifiant;
	}

	/**
	 * @param identifiant the identifiant to set
	 */
	public void setIdentifiant(String identifiant)
	{
		this.identifiant=identifiant;
	}

	/**
	 * @return the identite
	 */
	public String getIdentite()
	{
		return identite;
	}

	/**
	 * @param identite the identite to set
	 */
	public void setIdentite(String identite)
	{
		this.identite=identite;
	}

	/**
	 * @return the profession
	 */
	public String getProfession()
	{
		return profession;
	}

	/**
	 * @param profession the profession to set
	 */
	public void setProfession(String profession)
	{
		this.profession=profession;
	}

	/**
	 * @return the specialite
	 */
	public String getSpecialite()
	{
		return specialite;
	}

	/**
	 * @param specialite the specialite to set
	 */
	public void setSpecialite(String specialite)
	{
		this.specialite=specialite;
	}

	/**
	 * @return the modeAuthent
	 */
	public String getModeAuthent()
	{
		return modeAuthent;
	}

	/**
	 * @param modeAuthent the modeAuthent to set
	 */
	public void setModeAuthent(String modeAuthent)
	{
		this.modeAuthent=modeAuthent;
	}

	/**
	 * @return the dateAuthent
	 */
	public String getDateAuthent()
	{
		return dateAuthent;
	}

	/**
	 * @param dateAuthent the dateAuthent to set
	 */
	public void setDateAuthent(String dateAuthent)
	{
		this.dateAuthent=dateAuthent;
	}
}
