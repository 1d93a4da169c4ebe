package zenvizo.port.dmp.dmputil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the identity fields for a patient with a serializable version id; birth date is the only
 * non-text field.
 */
public class VitaleData extends BaseBean
{
	private static final long serialVersionUID = 7979303658629160795L;
	String nir;
	String nomUsuel;
	String prenomUsuel;
	String nomPatronymique;
	Date dateNaissance;
	String insc;
	
	/**
	 * Returns the nir.
	 * @return String
	 */
	public String getNir() {
		return nir;
	}

	/**
	 * Sets the nir.
	 * @param nir The nir to set
	 */
	public void setNir(String nir) {
		this.nir = nir;
	}
	
	/**
	 * Returns the nomUsuel.
	 * @return String
	 */
	public String getNomUsuel() {
		return nomUsuel;
	}

	/**
	 * Sets the nomUsuel.
	 * @param nomUsuel The nomUsuel to set
	 */
	public void setNomUsuel(String nomUsuel) {
		this.nomUsuel = nomUsuel;
	}

	/**
	 * Returns the prenomUsuel.
	 * @return String
	 */
	public String getPrenomUsuel() {
		return prenomUsuel;
	}

	/**
	 * Sets the prenomUsuel.
	 * @param prenomUsuel The prenomUsuel to set
	 */
	public void setPrenomUsuel(String prenomUsuel) {
		this.prenomUsuel = prenomUsuel;
	}
	
	/**
	 * Returns the nom patronymique.
	 * @return String
	 */
	public String getNomPatronymique()
	{
		return nomPatronymique;
	}

	/**
	 * Sets the nom patronymique.
	 * @param nomPatronymique The nomPatronymique to set
	 */
	public void setNomPatronymique(String nomPatronymique)
	{
		this.nomPatronymique = nomPatronymique;
	}

	/**
	 * Returns the dateNaissance.
	 * @return Date
	 */
	public Date getDateNaissance() {
		return dateNaissance;
	}

	/**
	 * Sets the dateNaissance.
	 * @param dateNaissance The dateNaissance to set
	 */
	public void setDateNaissance(Date dateNaissance)
	{
		this.dateNaissance = dateNaissance;
	}

	/**
	 * Returns the insc.
	 * @return String
	 */
	public String getInsc() {
		return insc;
	}

	/**
	 * Sets the insc.
	 * @param insc The insc to set
	 */
	public void setInsc(String insc) {
		this.insc = insc;
	}
	
	/**
	 * Formats the birth date as day/month/four-digit year, for example "05/03/1984". Returns null
	 * when dateNaissance is null, since format throws on null and the catch swallows it.
	 */
	public String displayDateNaissance()
	{
		try
		{
			// A new SimpleDateFormat is built on each call because instances are not thread-safe
			// and must not be shared.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			return sdf.format(dateNaissance);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Replaces each null text field with an empty string so callers can use the strings without
	 * null checks. dateNaissance is not touched and can stay null.
	 */
	public void nullToBlank()
	{
		if (nir == null)
		{
			nir = "";
		}
		if (nomUsuel == null)
		{
			nomUsuel = "";
		}
		if (prenomUsuel == null)
		{
			prenomUsuel = "";
		}
		if (nomPatronymique == null)
		{
			nomPatronymique = "";
		}
		if (insc == null)
		{
			insc = "";
		}
	}
	
	/**
	 * Builds a new VitaleData by copying each field through its setter. The Date is copied by
	 * reference, so changing it in place affects both objects. Fields inherited from BaseBean are
	 * not copied here.
	 */
	@Override
	public Object clone()
	{
		VitaleData v = new VitaleData();
		
		v.setNir(getNir());
		v.setNomUsuel(getNomUsuel());
		v.setNomPatronymique(getNomPatronymique());
		v.setPrenomUsuel(getPrenomUsuel());
		v.setDateNaissance(getDateNaissance());
		v.setInsc(getInsc());
		return v;
	}
}
