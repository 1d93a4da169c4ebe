package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.port.dmp.Submitter;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

/**
 * Requete envoyee à l'API DMP
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequeteDmp
{
	/**
	 * authentification and patient are created eagerly so a new request can be filled directly.
	 * actions and medecin stay null until set.
	 */
	Authentification authentification=new Authentification();
    Actions actions;
    Patient patient=new Patient();
    Medecin medecin;
    /**
     * generateAll is not exposed by any accessor. It only changes the XML produced by toXml.
     */
    private boolean generateAll;
    
    public RequeteDmp()
    {
    	// Empty constructor
    }
    
    public RequeteDmp(String filename) throws IOException
    {
    	// Constructor from file name
		XMLJava x2j=new XMLJava();
		// The file name goes through system-property substitution first, then the file content is
		// mapped as XML onto this instance, overwriting the defaults.
		x2j.convert(FileContent.getContentAsString(StringUtility.parseSystemProperty(filename)),this);
    }	

	/**
	 * @return the authentification
	 */
	public Authentification getAuthentification()
	{
		return authentification;
	}

	/**
	 * @param authentification the authentification to set
	 */
	public void setAuthentification(Authentification authentification)
	{
		this.authentification=authentification;
	}

	/**
	 * @return the actions
	 */
	public Actions getActions()
	{
		return actions;
	}

	/**
	 * @param actions the actions to set
	 */
	public void setActions(Actions actions)
	{
		this.actions=actions;
	}

	/**
	 * @return the patient
	 */
	public Patient getPatient()
	{
		return patient;
	}

	/**
	 * @param patient the patient to set
	 */
	public void setPatient(Patient patient)
	{
		this.patient=patient;
	}

	/**
	 * @return the medecin
	 */
	public Medecin getMedecin()
	{
		return medecin;
	}

	/**
	 * @param medecin the medecin to set
	 */
	public void setMedecin(Medecin medecin)
	{
		this.medecin=medecin;
	}
	
	/**
	 * Create a submitter object from the current information
	 * @return a submitter or null
	 */
	public Submitter createSubmitter()
	{
		// No medecin means no submitter, so callers must handle null.
		if (getMedecin()==null) return null;
		Submitter submitter=new Submitter();
		
		StringBuilder sb=new StringBuilder();
		// If there is no organisation identifier, the id starts with "/". For example, org "ORG1"
		// with id "123" gives "ORG1/123", and no org gives "/123".
		if (getMedecin().getOrganisation()!=null && !StringUtility.isEmpty(getMedecin().getOrganisation().getIdentifiant()))
			sb.append(getMedecin().getOrganisation().getIdentifiant());
		sb.append("/").append(getMedecin().getIdentifiant());
		
		submitter.setIdNatUtilisateur(sb.toString());
		submitter.setPrenomUtilisateur(getMedecin().getPrenom());
		submitter.setNomUtilisateur(getMedecin().getNom());
		
		String cp=getMedecin().getProfession();
		submitter.setCodeProfession(cp);
		if (cp!=null)
		{
			// cp is trimmed to the part after '^' only when '^' is not the first character, so
			// "10^SM" would become "SM". The full profession was already set above.
			int pos=cp.indexOf('^');
			if (pos>0)	cp=cp.substring(pos+1);
		}
		submitter.setCodeSpecialite(getMedecin().getSpecialite());
		
		return submitter;
	}
	
	/**
	 * Retourner l'INS actuel du patient
	 * @return la valeur INS ou null
	 */
	public String getRealIns()
	{
		// A certified NIR from the Vitale card overrides the plain NIR, which overrides the
		// patient ins. Empty values fall through to the next source.
		String ins=getPatient().getIns();
		if (getPatient().getVitale()!=null)
		{
			if (!StringUtility.isEmpty(getPatient().getVitale().getNirCertifie()))
			{
				ins=getPatient().getVitale().getNirCertifie();
			}
			else if (!StringUtility.isEmpty(getPatient().getVitale().getNir()))
			{
				ins=getPatient().getVitale().getNir();			
			}
		}
		return ins;
	}

	/**
	 * Retourne l'objet sous forme XML
	 */
	public String toXml()
	{
		JavaXML j2x;
		
		// When the system property DMPV1 is "true", the root element is explicitly named
		// "requeteDMP".
		if ("true".equals(System.getProperty("DMPV1")))
			j2x=new JavaXML("requeteDMP");
		else
			j2x=new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("allow-unnormalize=true");
		j2x.setFormat("indent=4");
		// Only set when generateAll is true; otherwise the converter keeps its own default.
		if (generateAll) j2x.setFormat("generate-all=true");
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
		return toJson();
	}
	
	/**
	 * Un test unitaire
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		RequeteDmp r=new RequeteDmp();
		// Set directly because generateAll has no setter, so the test XML shows every field.
		r.generateAll=true;
		r.getPatient().setIns("1234567890");
		r.getAuthentification().getPs().setIdentite("ZENVIZO DMP");
		r.getAuthentification().getPs().setIdentifiant("ZENVIZO DMP");
		System.out.println(r.toXml());
		System.out.println(r.toJson());
	}
}
