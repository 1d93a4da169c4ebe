package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import zenvizo.convert.JavaXML;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

/**
 * Informations relatives au patient
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Patient
{
	/**
	 * ins can be written under the JSON name "ins" or "INS". Both setters assign this field.
	 */
	String	       ins;
	String         nir;
	String         insc;
	String         ipp;
	String         nda;
	String         civilite;
	String         nomFamille;
	String         nomUsage;
	String         pseudonyme;
	String[]       prenom;
	String         sexe;
	String         dateNaissance;
	/**
	 * Defaults to 1 rather than 0, and as a primitive it is always serialized.
	 */
	int            rangNaissance=1;
	String         paysNaissance;
	/**
	 * adresse is created eagerly so callers can fill it in place. The other nested objects and
	 * arrays stay null until set.
	 */
	Adresse        adresse=new Adresse();
	Adresse[]      adresseAdditionnelle;
	Vitale         vitale;
	String         dateConsentement;
	String         oppositionBrisDeGlace;
	String         oppositionCentreDeRegulation;
	String         canalOTPEmail;
	String         canalOTPSMS;
	Telephone[]    telephone;
	String[]       email;
	String         indicationDeces;
	String         statutMarital;
	RepresentantLegal[] representantLegal;

	/**
	 * @return the INS
	 */
	@JsonGetter("ins")
	public String getIns()
	{
		return ins;
	}

	/**
	 * @param ins the ins to set
	 */
	@JsonSetter("ins")
	public void setIns(String ins)
	{
		this.ins=ins;
	}

	/**
	 * DMPV1 compatiblity
	 * @return the INS
	 */
	@JsonGetter("INS")
	@JsonIgnore
	public String getINS()
	{
		// The "INS" output appears only when the system property DMPV1 equals "true". Otherwise
		// null is returned and NON_NULL omits it.
		if (!"true".equals(System.getProperty("DMPV1")))
			return null;
		return ins;
	}

	/**
	 * DMPV1 compatiblity
	 * @param ins the ins to set
	 */
	@JsonSetter("INS")
	@JsonProperty
	public void setINS(String ins)
	{
		this.ins=ins;
	}

	/**
	 * @return the nir
	 */
	public String getNir()
	{
		return nir;
	}

	/**
	 * @param nir the nir to set
	 */
	public void setNir(String nir)
	{
		this.nir=nir;
	}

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
	 * @return the ipp
	 */
	public String getIpp()
	{
		return ipp;
	}

	/**
	 * @param ipp the ipp to set
	 */
	public void setIpp(String ipp)
	{
		this.ipp=ipp;
	}

	/**
	 * @return the nda
	 */
	public String getNda()
	{
		return nda;
	}

	/**
	 * @param nda the nda to set
	 */
	public void setNda(String nda)
	{
		this.nda=nda;
	}

	/**
	 * @return the civilite
	 */
	public String getCivilite()
	{
		return civilite;
	}

	/**
	 * @param civilite the civilite to set
	 */
	public void setCivilite(String civilite)
	{
		this.civilite=civilite;
	}

	/**
	 * @return the nomFamille
	 */
	public String getNomFamille()
	{
		return nomFamille;
	}

	/**
	 * @param nomFamille the nomFamille to set
	 */
	public void setNomFamille(String nomFamille)
	{
		this.nomFamille=nomFamille;
	}

	/**
	 * @return the nomUsage
	 */
	public String getNomUsage()
	{
		return nomUsage;
	}

	/**
	 * @param nomUsage the nomUsage to set
	 */
	public void setNomUsage(String nomUsage)
	{
		this.nomUsage=nomUsage;
	}

	/**
	 * @return the pseudonyme
	 */
	public String getPseudonyme()
	{
		return pseudonyme;
	}

	/**
	 * @param pseudonyme the pseudonyme to set
	 */
	public void setPseudonyme(String pseudonyme)
	{
		this.pseudonyme=pseudonyme;
	}

	/**
	 * @return the prenom
	 */
	public String[] getPrenom()
	{
		return prenom;
	}

	/**
	 * @param prenom the prenom to set
	 */
	public void setPrenom(String[] prenom)
	{
		this.prenom=prenom;
	}

	/**
	 * Helper
	 * @return the prenom
	 */
	public String showPrenomsAsString()
	{
		// Joins the first names with single spaces, the reverse of buildPrenomsFromString.
		return StringUtility.ToString(prenom," ");
	}

	/**
	 * Helper
	 * @param s a string containing firstnames separated by a space
	 */
	public void buildPrenomsFromString(String s)
	{
		// Replaces the whole array, so any previously set first names are lost. For example, "Jean
		// Paul" gives ["Jean","Paul"].
		prenom=StringUtility.toArray(s," ",true);
	}

	/**
	 * @return the sexe
	 */
	public String getSexe()
	{
		return sexe;
	}

	/**
	 * @param sexe the sexe to set
	 */
	public void setSexe(String sexe)
	{
		this.sexe=sexe;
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
	 * @return the rangNaissance
	 */
	public int getRangNaissance()
	{
		return rangNaissance;
	}

	/**
	 * @param rangNaissance the rangNaissance to set
	 */
	public void setRangNaissance(int rangNaissance)
	{
		this.rangNaissance=rangNaissance;
	}

	/**
	 * @return the paysNaissance
	 */
	public String getPaysNaissance()
	{
		return paysNaissance;
	}

	/**
	 * @param paysNaissance the paysNaissance to set
	 */
	public void setPaysNaissance(String paysNaissance)
	{
		this.paysNaissance=paysNaissance;
	}

	/**
	 * @return the adresse
	 */
	public Adresse getAdresse()
	{
		return adresse;
	}

	/**
	 * @param adresse the adresse to set
	 */
	public void setAdresse(Adresse adresse)
	{
		this.adresse=adresse;
	}

	/**
	 * @return the adresseAdditionnelle
	 */
	public Adresse[] getAdresseAdditionnelle()
	{
		return adresseAdditionnelle;
	}

	/**
	 * @param adresseAdditionnelle the adresseAdditionnelle to set
	 */
	public void setAdresseAdditionnelle(Adresse[] adresseAdditionnelle)
	{
		this.adresseAdditionnelle=adresseAdditionnelle;
	}

	/**
	 * @return the vitale
	 */
	public Vitale getVitale()
	{
		return vitale;
	}

	/**
	 * @param vitale the vitale to set
	 */
	public void setVitale(Vitale vitale)
	{
		this.vitale=vitale;
	}

	/**
	 * @return the dateConsentement
	 */
	public String getDateConsentement()
	{
		return dateConsentement;
	}

	/**
	 * @param dateConsentement the dateConsentement to set
	 */
	public void setDateConsentement(String dateConsentement)
	{
		this.dateConsentement=dateConsentement;
	}

	/**
	 * @return the oppositionBrisDeGlace
	 */
	public String getOppositionBrisDeGlace()
	{
		return oppositionBrisDeGlace;
	}

	/**
	 * @param oppositionBrisDeGlace the oppositionBrisDeGlace to set
	 */
	public void setOppositionBrisDeGlace(String oppositionBrisDeGlace)
	{
		this.oppositionBrisDeGlace=oppositionBrisDeGlace;
	}

	/**
	 * @return the oppositionCentreDeRegulation
	 */
	public String getOppositionCentreDeRegulation()
	{
		return oppositionCentreDeRegulation;
	}

	/**
	 * @param oppositionCentreDeRegulation the oppositionCentreDeRegulation to set
	 */
	public void setOppositionCentreDeRegulation(String oppositionCentreDeRegulation)
	{
		this.oppositionCentreDeRegulation=oppositionCentreDeRegulation;
	}

	/**
	 * @return the canalOTPEmail
	 */
	public String getCanalOTPEmail()
	{
		return canalOTPEmail;
	}

	/**
	 * @param canalOTPEmail the canalOTPEmail to set
	 */
	public void setCanalOTPEmail(String canalOTPEmail)
	{
		this.canalOTPEmail=canalOTPEmail;
	}

	/**
	 * @return the canalOTPSMS
	 */
	public String getCanalOTPSMS()
	{
		return canalOTPSMS;
	}

	/**
	 * @param canalOTPSMS the canalOTPSMS to set
	 */
	public void setCanalOTPSMS(String canalOTPSMS)
	{
		this.canalOTPSMS=canalOTPSMS;
	}

	/**
	 * @return the telephone
	 */
	public Telephone[] getTelephone()
	{
		return telephone;
	}

	/**
	 * @param telephone the telephone to set
	 */
	public void setTelephone(Telephone[] telephone)
	{
		this.telephone=telephone;
	}

	/**
	 * Helper to add a new phone number
	 * @param numero the number
	 * @param usage the usage or null
	 */
	public void addPhone(String numero,String usage)
	{
		// Each call appends one entry and never checks for duplicates, so the same number added
		// twice appears twice.
		Telephone t=new Telephone();
		t.setNumero(numero);
		t.setUsage(usage);
		if (telephone==null)
			telephone=new Telephone[]{t};
		else
		{
			// The array grows by one copy per call, so with 2 existing phones the new array has
			// length 3 and the new phone sits at index 2.
			Telephone[] tmp=new Telephone[telephone.length+1];
			System.arraycopy(telephone,0,tmp,0,telephone.length);
			tmp[telephone.length]=t;
			telephone=tmp;
		}
	}

	/**
	 * @return the email
	 */
	public String[] getEmail()
	{
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String[] email)
	{
		this.email=email;
	}

	/**
	 * @return the indicationDeces
	 */
	public String getIndicationDeces()
	{
		return indicationDeces;
	}

	/**
	 * @param indicationDeces the indicationDeces to set
	 */
	public void setIndicationDeces(String indicationDeces)
	{
		this.indicationDeces=indicationDeces;
	}

	/**
	 * @return the statutMarital
	 */
	public String getStatutMarital()
	{
		return statutMarital;
	}

	/**
	 * @param statutMarital the statutMarital to set
	 */
	public void setStatutMarital(String statutMarital)
	{
		this.statutMarital=statutMarital;
	}

	/**
	 * @return the representantLegal
	 */
	public RepresentantLegal[] getRepresentantLegal()
	{
		return representantLegal;
	}

	/**
	 * @param representantLegal the representantLegal to set
	 */
	public void setRepresentantLegal(RepresentantLegal[] representantLegal)
	{
		this.representantLegal=representantLegal;
	}

	/**
	 * Retourne l'objet sous forme XML
	 */
	public String toXml()
	{
		// Each call builds a fresh converter, so these format settings do not leak between calls.
		JavaXML j2x=new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("allow-unnormalize=true");
		j2x.setFormat("indent=4");
		return (String)j2x.convert(this);
	}
	
	/**
	 * Retourne l'objet sous forme Json
	 */
	public String toJson()
	{
		return JsonUtil.assemble(this,true);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// toString gives XML here, whereas RequeteDmp.toString gives JSON.
		return toXml();
	}
}
