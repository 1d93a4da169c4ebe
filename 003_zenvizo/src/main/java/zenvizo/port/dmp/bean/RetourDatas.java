package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Informations concernant un document du DMP
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RetourDatas implements Serializable
{
	/**
	 * All fields are nullable. RetourDoc parts in particular may be absent, and clone checks each
	 * one.
	 */
	String insc;
	String nomUsuel;
	String prenom;
	String genre;
	String dateNaissance;
	RetourDoc xds;
	RetourDoc cda;
	RetourDoc requete;
	RetourDoc vihf;

	/**
	 * @return the insc
	 */
	public String getInsc()
	{
		return insc;
	}

	/**
	 * @param insc the insc to set
	 */
	public void setInsc(String insc)
	{
		this.insc=insc;
	}

	/**
	 * @return the nomUsuel
	 */
	public String getNomUsuel()
	{
		return nomUsuel;
	}

	/**
	 * @param nomUsuel the nomUsuel to set
	 */
	public void setNomUsuel(String nomUsuel)
	{
		this.nomUsuel=nomUsuel;
	}

	/**
	 * @return the prenom
	 */
	public String getPrenom()
	{
		return prenom;
	}

	/**
	 * @param prenom the prenom to set
	 */
	public void setPrenom(String prenom)
	{
		this.prenom=prenom;
	}

	/**
	 * @return the genre
	 */
	public String getGenre()
	{
		return genre;
	}

	/**
	 * @param genre the genre to set
	 */
	public void setGenre(String genre)
	{
		this.genre=genre;
	}

	/**
	 * @return the dateNaissance
	 */
	public String getDateNaissance()
	{
		return dateNaissance;
	}

	/**
	 * @param dateNaissance the dateNaissance to set
	 */
	public void setDateNaissance(String dateNaissance)
	{
		this.dateNaissance=dateNaissance;
	}

	/**
	 * @return the xds
	 */
	public RetourDoc getXds()
	{
		return xds;
	}

	/**
	 * @param xds the xds to set
	 */
	public void setXds(RetourDoc xds)
	{
		this.xds=xds;
	}

	/**
	 * @return the cda
	 */
	public RetourDoc getCda()
	{
		return cda;
	}

	/**
	 * @param cda the cda to set
	 */
	public void setCda(RetourDoc cda)
	{
		this.cda=cda;
	}

	/**
	 * @return the requete
	 */
	public RetourDoc getRequete()
	{
		return requete;
	}

	/**
	 * @param requete the requete to set
	 */
	public void setRequete(RetourDoc requete)
	{
		this.requete=requete;
	}

	/**
	 * @return the vihf
	 */
	public RetourDoc getVihf()
	{
		return vihf;
	}

	/**
	 * @param vihf the vihf to set
	 */
	public void setVihf(RetourDoc vihf)
	{
		this.vihf=vihf;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		// This builds the copy without calling super.clone, so any field added later must also be
		// copied here.
		RetourDatas r=new RetourDatas();
		// String fields are immutable, so sharing references in the copy is enough.
		r.setInsc(getInsc());
		r.setNomUsuel(getNomUsuel());
		r.setPrenom(getPrenom());
		r.setGenre(getGenre());
		r.setDateNaissance(getDateNaissance());
		// Each present RetourDoc is cloned so that changes to the copy's documents do not touch
		// the original. A null document stays null.
		if (getXds()!=null) r.setXds((RetourDoc)getXds().clone());
		if (getCda()!=null) r.setCda((RetourDoc)getCda().clone());
		if (getRequete()!=null) r.setRequete((RetourDoc)getRequete().clone());
		if (getVihf()!=null) r.setVihf((RetourDoc)getVihf().clone());
		return r;
	}
}
