package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Informations liées à l'authentification du Professionnel de Sante Demandeur
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Authentification
{
	/**
	 * The ps is created eagerly, so callers can fill it through getPs() without a null check,
	 * unless setPs or setPS has replaced it with null.
	 */
	ProfessionnelSante ps=new ProfessionnelSante();

	/**
	 * @return the ps
	 */
	@JsonGetter("ps")
	public ProfessionnelSante getPs()
	{
		return ps;
	}

	/**
	 * @param ps the ps to set
	 */
	@JsonSetter("ps")
	public void setPs(ProfessionnelSante ps)
	{
		this.ps=ps;
	}

	/**
	 * DMPV1 compatiblity
	 * @return the ps
	 */
	@JsonGetter("PS")
	@JsonIgnore
	public ProfessionnelSante getPS()
	{
		// The upper-case "PS" name is returned only when the system property DMPV1 is exactly
		// "true". Otherwise it returns null, and NON_NULL keeps it out of the output.
		if (!"true".equals(System.getProperty("DMPV1")))
			return null;
		return ps;
	}

	/**
	 * DMPV1 compatiblity
	 * @param ps the ps to set
	 */
	@JsonSetter("PS")
	@JsonProperty
	public void setPS(ProfessionnelSante ps)
	{
		this.ps=ps;
	}	
}
