/*
 * Compares a patient's identity as held in a DMP patient record (a JAXB PRPAIN201308UV02 tree)
 * with the patient in a CDA clinical document (an XMLBeans tree), and copies those traits into
 * TraitsStricts or a full Patient bean. Each checkIdentity variant fills two six-slot arrays
 * indexed by the constants below, normalizes the names, moves a lone family name into the spouse
 * slot, and compares slot by slot and then given names. All differences are gathered into one
 * IllegalArgumentException. Instance methods read and insert TraitsStricts rows in a table reached
 * through a JNDI name, creating the table at most once per name/table pair in a JVM. main runs one
 * operation on files named on the command line.
 */
package zenvizo.port.dmp;

import com.dmp.iheprofiles.hl7v3.NE2009.AD;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpAdditionalLocator;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCity;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCountry;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpPostalCode;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpStreetAddressLine;
import com.dmp.iheprofiles.hl7v3.NE2009.BL;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT030007UVPerson;
import com.dmp.iheprofiles.hl7v3.NE2009.EN;
import com.dmp.iheprofiles.hl7v3.NE2009.ENXP;
import com.dmp.iheprofiles.hl7v3.NE2009.EnFamily;
import com.dmp.iheprofiles.hl7v3.NE2009.EnGiven;
import com.dmp.iheprofiles.hl7v3.NE2009.EnPrefix;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityNamePartQualifier;
import com.dmp.iheprofiles.hl7v3.NE2009.II;
import com.dmp.iheprofiles.hl7v3.NE2009.PN;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02MFMIMT700711UV01Subject1;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Patient;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Person;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02PersonalRelationship;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Subject4;
import com.dmp.iheprofiles.hl7v3.NE2009.TEL;
import com.dmp.iheprofiles.hl7v3.NE2009.TelecommunicationAddressUse;

import hl7OrgV3.ClinicalDocumentDocument1;
import hl7OrgV3.POCDMT000040ClinicalDocument1;
import hl7OrgV3.POCDMT000040Patient;
import hl7OrgV3.POCDMT000040PatientRole;
import hl7OrgV3.POCDMT000040RecordTarget;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import zenvizo.port.dmp.bean.Adresse;
import zenvizo.port.dmp.bean.Patient;
import zenvizo.port.dmp.bean.RepresentantLegal;
import zenvizo.port.dmp.bean.Telephone;
import zenvizo.server.Manager;
import zenvizo.tools.SqlLess;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
  date =
     {
        "15/01/2018",
        "19/03/2019",
        "04/12/2019",
        "24/02/2020",
        "03/05/2020",
        "30/12/2020",
        "05/01/2021"
     },
  reason =
     {
        "check with handleNames flag",
        // IdentityDatabaseJndiName = jdbc/work
        "getDatabaseConnection() : use jdbc/work as default identityDatabaseJndiName",
        "lecture des traits stricts par TD0.2, non plus par TD1.3a (qui échoue si pas d'auth)",
        "normalize() : replace - ' . with ' ' and trim + checkIdentify() : erreur uniquement si M vs MME ou MLLE",
        "checkIdentify ne verifie plus le prefix (M MME MLLE)",
        "checkIdentify : prenoms tronqués à 15 car + verification globale",
        "-DDMP_CHECK_IGNORE_GIVENNAME=true to avoid error on givenname"
     }
)
public class IdentityChecker
{
	// Slot indices into the fromDmp/fromCda arrays; they must stay within 0..5 and follow the
	// order of idNames, which labels each slot in error messages.
	static final int BIRTH_NAME=0;
	static final int SPOUSE_NAME=1;
	static final int CALLME_NAME=2;
	static final int PREFIX_NAME=3;
	static final int SEX = 4;
	static final int BIRTH_TIME = 5;

	// Labels indexed by the slot constants; the comparison loops run i up to fromDmp.length (6)
	// and read idNames[i], so this array needs at least six entries in the same order.
	static final String[] idNames = {"BirthName", "SpouseName", "CallMeName", "Prefix", "Sex", "BirthTime"};

	// Defaults to "jdbc/work" the first time getDatabaseConnection sees it empty; it is then used
	// as the JNDI name or, in standalone mode, as the SqlLess JDBC source.
	private String identityDatabaseJndiName;
	// Filled with "DMP_IDENTITY" on first use by readTraitsStricts, record or
	// getDatabaseConnection when empty; it is concatenated into the SQL text.
	private String identityDatabaseTableName;

  // check = identité cda vs identitié DMP
  // ECHEC SI ERREUR !!!

	public static void checkIdentity(PRPAIN201308UV02 dmp, ClinicalDocumentDocument1 cd1)
		throws Exception
	{
		// Strict defaults: family names are compared slot by slot and the cross-slot name match is
		// off.
		checkIdentity(dmp, cd1, true, false);
	}

	public static void checkIdentity(PRPAIN201308UV02 dmp, ClinicalDocumentDocument1 cd1, boolean checkName, boolean smartNameCheck)
		throws Exception
	{
		// Only the patient of the first subject of the control act is examined.
		checkIdentity(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient(), cd1, checkName, smartNameCheck);
	}

	// Fills fromDmp from the first DMP name and fromCda from the first CDA name, then compares.
	// checkName=false drops the birth/spouse slots from the slot check. smartNameCheck=true
	// replaces them with a cross match, whatever checkName is. Throws IllegalArgumentException
	// when anything differs.
	public static void checkIdentity(PRPAMT201303UV02Patient patient, ClinicalDocumentDocument1 cd1, boolean checkName, boolean smartNameCheck)
		throws Exception
	{
		String[] fromDmp = new String[6];
		String[] fromCda = new String[6];

		// Name content is mixed text and JAXBElement parts; only the elements carry prefix, given
		// and family parts, so the loop skips plain text.
		List parts = patient.getPatientPerson().getValue().getName().get(0).getContent();
		int sz = parts.size();
		ArrayList<String> givenD = new ArrayList<String>();
		int nameCount = 0;
		for (int i = 0;i < sz; i++)
		{
			if (parts.get(i) instanceof JAXBElement)
			{
				ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
				if (name instanceof EnPrefix)
				{
					fromDmp[PREFIX_NAME] = normalize(name.getContent());
				}
				else
				if (name instanceof EnGiven)
					givenD.add(normalize(name.getContent()));
				else
				if (name instanceof EnFamily)
				{
					// A family part with no qualifier counts as a birth name. SP goes to the
					// spouse slot. Any other qualifier fills the call-me slot and is not counted
					// toward nameCount.
					EntityNamePartQualifier qual = EntityNamePartQualifier.BR;
					if (name.getQualifier()!=null&&name.getQualifier().size()>0)
						qual = name.getQualifier().get(0);
					if (qual.equals(EntityNamePartQualifier.SP))
					{
						fromDmp[SPOUSE_NAME] = normalize(name.getContent());
						nameCount++;
					}
					else
					if (qual.equals(EntityNamePartQualifier.BR))
					{
						fromDmp[BIRTH_NAME] = normalize(name.getContent());
						nameCount++;
					}
					else
						fromDmp[CALLME_NAME] = normalize(name.getContent());
				}
			}
		}
		
		// With exactly one counted family name and no spouse name, that birth name moves to the
		// spouse slot. Example: DMP holds only BR "DUPONT", giving SpouseName="DUPONT" and
		// BirthName=null. The CDA side applies the same rule, so a patient with a single family
		// name compares equal whatever qualifier each side used.
		if (nameCount==1&&fromDmp[SPOUSE_NAME]==null)
		{
			fromDmp[SPOUSE_NAME] = fromDmp[BIRTH_NAME];
			fromDmp[BIRTH_NAME]=null;
		}
		// Birth time and gender code are dereferenced without a presence check on the DMP side, so
		// the DMP record must carry both.
		fromDmp[BIRTH_TIME] = patient.getPatientPerson().getValue().getBirthTime().getValue();
		fromDmp[SEX] = patient.getPatientPerson().getValue().getAdministrativeGenderCode().getCode();

		ArrayList<String> givenC = new ArrayList<String>();

		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		POCDMT000040PatientRole pr = rt[0].getPatientRole();
		POCDMT000040Patient pat = pr.getPatient();
		// Only the first recordTarget and its first name are read.
		hl7OrgV3.PN pn = pat.getNameArray(0);
		hl7OrgV3.EnFamily[] fam = pn.getFamilyArray();
		hl7OrgV3.EnGiven[] giv = pn.getGivenArray();
		hl7OrgV3.EnPrefix[] pre = pn.getPrefixArray();
		// The loop takes the first prefix, if there is one, and stops; with no prefix the slot
		// stays null.
		for (hl7OrgV3.EnPrefix p:pre)
		{
			fromCda[PREFIX_NAME] = normalize(Utilities.getMixedType(p));
			break;
		}
		nameCount=0;
		for (hl7OrgV3.EnFamily f:fam)
		{
			// An unqualified CDA family name counts as a birth name. When several family names
			// land in the same slot, the later one overwrites the earlier.
			if (!f.isSetQualifier())
			{
				nameCount++;
				fromCda[BIRTH_NAME] = normalize(Utilities.getMixedType(f));
			}
			else
			{
				// Only the first qualifier is looked at, and it is read as a String.
				String q = (String) f.getQualifier().get(0);
				if ("SP".equals(q))
				{
					fromCda[SPOUSE_NAME] = normalize(Utilities.getMixedType(f));
					nameCount++;
				}
				else
				if ("BR".equals(q)) 
				{
					fromCda[BIRTH_NAME] = normalize(Utilities.getMixedType(f));
					nameCount++;
				}
				else
				fromCda[CALLME_NAME] = normalize(Utilities.getMixedType(f));
			}
		}
		// Same single-name rule as on the DMP side, so both arrays use the same slot layout before
		// comparison.
		if (nameCount==1&&fromCda[SPOUSE_NAME]==null)
		{
			fromCda[SPOUSE_NAME] = fromCda[BIRTH_NAME];
			fromCda[BIRTH_NAME]=null;
		}
		for (hl7OrgV3.EnGiven g:giv)
		{
			givenC.add(normalize(Utilities.getMixedType(g)));
		}
		// Sex and birth time are taken only when present and non-null; otherwise the slot stays
		// null and is reported unless the DMP value is null too.
		if (pat.isSetAdministrativeGenderCode()&&pat.getAdministrativeGenderCode().getCode()!=null)
			fromCda[SEX] = pat.getAdministrativeGenderCode().getCode();
		if (pat.isSetBirthTime()&&pat.getBirthTime().getValue()!=null)
		{
			fromCda[BIRTH_TIME] = pat.getBirthTime().getValue();
		}

		StringBuilder errors = new StringBuilder();

		// A slot is reported when the values differ, where null equals only null. The prefix slot
		// is never reported. Birth and spouse slots are reported only when checkName is true and
		// smartNameCheck is false. The call-me slot, sex and birth time are always compared, as
		// raw strings: "19800101" against "198001011200" is a difference.
		for (int i=0;i<fromDmp.length;i++)
		{
      final boolean isTitle = i==PREFIX_NAME;
			if ((fromDmp[i]==null?fromCda[i]!=null:!fromDmp[i].equals(fromCda[i]))&&!isTitle&&((i!=BIRTH_NAME&&i!=SPOUSE_NAME)||(checkName&&!smartNameCheck)))
			{
				if (errors.length()>0)errors.append(", ");
				errors.append(idNames[i]).append(" : [").append(fromDmp[i]).append("] [").append(fromCda[i]).append("]");
			}
		}
		
		// Passes when a non-empty DMP spouse or birth name equals either CDA family slot. Example:
		// DMP SpouseName "MARTIN" with CDA BirthName "MARTIN" and SpouseName null is found. When
		// both DMP names are empty, nothing can be found, and both name pairs are reported.
		if (smartNameCheck)
		{
			boolean found=false;
		 if (!StringUtility.isEmpty(fromDmp[SPOUSE_NAME]))
			{
				if (StringUtility.equals(fromDmp[SPOUSE_NAME],fromCda[SPOUSE_NAME]))found=true;
				if (!found&&StringUtility.equals(fromDmp[SPOUSE_NAME],fromCda[BIRTH_NAME]))found=true;
			}
			if (!found&&!StringUtility.isEmpty(fromDmp[BIRTH_NAME]))
			{
				if (StringUtility.equals(fromDmp[BIRTH_NAME],fromCda[BIRTH_NAME]))found=true;
				if (!found&&StringUtility.equals(fromDmp[BIRTH_NAME],fromCda[SPOUSE_NAME]))found=true;
			}
			if (!found)
			{
				if (errors.length()>0)errors.append(", ");
				errors.append(idNames[SPOUSE_NAME]).append(" : [").append(fromDmp[SPOUSE_NAME]).append("] [").append(fromCda[SPOUSE_NAME]).append("]");
				errors.append(", ");
				errors.append(idNames[BIRTH_NAME]).append(" : [").append(fromDmp[BIRTH_NAME]).append("] [").append(fromCda[BIRTH_NAME]).append("]");
			}
		}
  
		// First a strict test: same count, and each DMP given name present in the CDA list, in any
		// order. If that fails, a looser test follows (see below).
		boolean foundErrorInGivenName = false;
		if (givenD.size()!=givenC.size())
		{
			foundErrorInGivenName = true;
		}
		if (!foundErrorInGivenName)
		{
			for (String gn:givenD)
			{
				if (!givenC.contains(gn))
				{
					foundErrorInGivenName = true;
					break;
				}
			}
		}
		if (foundErrorInGivenName)
		{
      // The looser test formats both lists with List.toString, turns hyphens into spaces, cuts
      // them to 15 characters and compares them ignoring case. Example: [MARIE, CHRISTINE,
      // ALEXANDRA] against [MARIE, CHRISTINE] fails the count test, but both become "[MARIE,
      // CHRISTI]", so no error is reported.
      String d = normalizeGivenName(""+givenD);
      if (d.length()>15) d = d.substring(0,15);
      String c = normalizeGivenName(""+givenC);
      if (c.length()>15) c = c.substring(0,15);
      if (!c.equalsIgnoreCase(d))
      {
        // Setting the system property DMP_CHECK_IGNORE_GIVENNAME to "true" suppresses only the
        // given-name error; slot and family-name errors still throw.
        if (!"true".equals(System.getProperty("DMP_CHECK_IGNORE_GIVENNAME")))
        {
          if (errors.length()>0)errors.append(", ");
          errors.append("GivenName : [").append(givenD).append("] [").append(givenC).append("]");
        }
      }
		}
  
		// One exception lists every mismatch as "Label : [dmp] [cda]", separated by commas, e.g.
		// "Sex : [M] [F], BirthTime : [19800101] [19800102]".
		if (errors.length()>0)
			throw new IllegalArgumentException("Les identités DMP et CDA diffèrent pour "+errors.toString());
	}
  
  // hyphens become spaces, runs of spaces are collapsed
  private static String normalizeGivenName(String s)
  {
    // Null is returned as is. Example: "JEAN--PAUL" becomes "JEAN  PAUL" and then "JEAN PAUL",
    // because the loop keeps replacing double spaces until none remain.
    if (s==null) return s;
    s = s.replace('-', ' ');
    while (s.indexOf("  ")>=0)
    {
      s = StringUtility.replace(s,"  "," ");
    }
    return s;
  }

	public static void checkIdentity(TraitsStricts ts, ClinicalDocumentDocument1 cd1)
		throws Exception
	{
		// Same strict defaults as the DMP-record overload.
		checkIdentity(ts, cd1, true, false);
	}
	
	public static void checkIdentity(TraitsStricts ts, ClinicalDocumentDocument1 cd1, boolean checkName, boolean smartNameCheck)
		throws Exception
	{
		// Same comparison as the DMP-record variant, but the DMP side comes from an already
		// extracted TraitsStricts. Its given names from getPrenoms are compared without normalize,
		// against normalized CDA names.
		String[] fromDmp = new String[6];
		String[] fromCda = new String[6];

		fromDmp[PREFIX_NAME] = normalize(ts.getPrefix());
		fromDmp[SPOUSE_NAME] = normalize(ts.getNomUsage());
		fromDmp[BIRTH_NAME] = normalize(ts.getNomPatronymique());
		fromDmp[CALLME_NAME] = normalize(ts.getPseudonyme());
		// No count exists here, so a non-empty birth name with a null usage name moves into the
		// spouse slot. Unlike the counted rule, this also fires when a pseudonym is set.
		if (!StringUtility.isEmpty(fromDmp[BIRTH_NAME])&&fromDmp[SPOUSE_NAME]==null)
		{
			fromDmp[SPOUSE_NAME] = fromDmp[BIRTH_NAME];
			fromDmp[BIRTH_NAME]=null;
		}
		fromDmp[BIRTH_TIME] = ts.getDateNaissance();
		fromDmp[SEX] = ts.getSexe();

		ArrayList<String> givenC = new ArrayList<String>();

		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		POCDMT000040PatientRole pr = rt[0].getPatientRole();
		POCDMT000040Patient pat = pr.getPatient();
		hl7OrgV3.PN pn = pat.getNameArray(0);
		hl7OrgV3.EnFamily[] fam = pn.getFamilyArray();
		hl7OrgV3.EnGiven[] giv = pn.getGivenArray();
		hl7OrgV3.EnPrefix[] pre = pn.getPrefixArray();
		for (hl7OrgV3.EnPrefix p:pre)
		{
			fromCda[PREFIX_NAME] = normalize(Utilities.getMixedType(p));
			break;
		}
		int nameCount=0;
		for (hl7OrgV3.EnFamily f:fam)
		{
			if (!f.isSetQualifier())
			{
				nameCount++;
				fromCda[BIRTH_NAME] = normalize(Utilities.getMixedType(f));
			}
			else
			{
				String q = (String) f.getQualifier().get(0);
				if ("SP".equals(q))
				{
					fromCda[SPOUSE_NAME] = normalize(Utilities.getMixedType(f));
					nameCount++;
				}
				else
				if ("BR".equals(q)) 
				{
					fromCda[BIRTH_NAME] = normalize(Utilities.getMixedType(f));
					nameCount++;
				}
				else
				fromCda[CALLME_NAME] = normalize(Utilities.getMixedType(f));
			}
		}
		if (nameCount==1&&fromCda[SPOUSE_NAME]==null)
		{
			fromCda[SPOUSE_NAME] = fromCda[BIRTH_NAME];
			fromCda[BIRTH_NAME]=null;
		}
		for (hl7OrgV3.EnGiven g:giv)
		{
			givenC.add(normalize(Utilities.getMixedType(g)));
		}
		if (pat.isSetAdministrativeGenderCode()&&pat.getAdministrativeGenderCode().getCode()!=null)
			fromCda[SEX] = pat.getAdministrativeGenderCode().getCode();
		if (pat.isSetBirthTime()&&pat.getBirthTime().getValue()!=null)
		{
			fromCda[BIRTH_TIME] = pat.getBirthTime().getValue();
		}

		StringBuilder errors = new StringBuilder();

		for (int i=0;i<fromDmp.length;i++)
		{
			// Same slot rule as the DMP-record variant: prefix ignored, and name slots only under
			// checkName without smartNameCheck.
			if ((fromDmp[i]==null?fromCda[i]!=null:!fromDmp[i].equals(fromCda[i]))&&i!=PREFIX_NAME&&((i!=BIRTH_NAME&&i!=SPOUSE_NAME)||(checkName&&!smartNameCheck)))
			{
				if (errors.length()>0)errors.append(", ");
				errors.append(idNames[i]).append(" : [").append(fromDmp[i]).append("] [").append(fromCda[i]).append("]");
			}
		}
		
		if (smartNameCheck)
		{
			boolean found=false;
		 if (!StringUtility.isEmpty(fromDmp[SPOUSE_NAME]))
			{
				if (StringUtility.equals(fromDmp[SPOUSE_NAME],fromCda[SPOUSE_NAME]))found=true;
				if (!found&&StringUtility.equals(fromDmp[SPOUSE_NAME],fromCda[BIRTH_NAME]))found=true;
			}
			if (!found&&!StringUtility.isEmpty(fromDmp[BIRTH_NAME]))
			{
				if (StringUtility.equals(fromDmp[BIRTH_NAME],fromCda[BIRTH_NAME]))found=true;
				if (!found&&StringUtility.equals(fromDmp[BIRTH_NAME],fromCda[SPOUSE_NAME]))found=true;
			}
			if (!found)
			{
				if (errors.length()>0)errors.append(", ");
				errors.append(idNames[SPOUSE_NAME]).append(" : [").append(fromDmp[SPOUSE_NAME]).append("] [").append(fromCda[SPOUSE_NAME]).append("]");
				errors.append(", ");
				errors.append(idNames[BIRTH_NAME]).append(" : [").append(fromDmp[BIRTH_NAME]).append("] [").append(fromCda[BIRTH_NAME]).append("]");
			}
		}
  
		boolean foundErrorInGivenName = false;
		// The strict test uses the TraitsStricts given-name array as stored; only the CDA names
		// went through normalize.
		if (ts.getPrenoms().length!=givenC.size())
		{
			foundErrorInGivenName = true;
		}
		if (!foundErrorInGivenName)
		{
			for (String gn:ts.getPrenoms())
			{
				if (!givenC.contains(gn))
				{
					foundErrorInGivenName = true;
					break;
				}
			}
		}
		if (foundErrorInGivenName)
		{
      // The fallback compares getPrenomsAsString with the CDA names joined by "," (no space),
      // after hyphen removal, the 15-character cut and case-insensitive matching.
      String d = normalizeGivenName(ts.getPrenomsAsString());
      if (d.length()>15) d = d.substring(0,15);
      String c = normalizeGivenName(StringUtility.ToString(givenC, ","));
      if (c.length()>15) c = c.substring(0,15);
      if (!c.equalsIgnoreCase(d))
      {
        if (!"true".equals(System.getProperty("DMP_CHECK_IGNORE_GIVENNAME")))
        {
          if (errors.length()>0)errors.append(", ");
          errors.append("GivenName : [").append(ts.getPrenomsAsString()).append("] [").append(StringUtility.ToString(givenC,",")).append("]");
        }
      }
		}
		
		if (errors.length()>0)
			throw new IllegalArgumentException("Les identités DMP et CDA diffèrent pour "+errors.toString());
	}

	public static void checkIdentity(DmpPort port, Submitter sub, ClinicalDocumentDocument1 cd1)
		throws Exception
	{
		// Strict defaults, with the DMP record fetched live through the port.
		checkIdentity(port, sub, cd1, true, false);
	}

	public static void checkIdentity(DmpPort port, Submitter sub, ClinicalDocumentDocument1 cd1, boolean checkName, boolean smartNameCheck)
		throws Exception
	{
		// The INS is read from the CDA. When sub is null, a Submitter is built from the same CDA
		// through TransfSubmitter before the DMP read.
		String ins = RequestFactory.getPatientINS(cd1);
		TransfSubmitter  transfSubmitter = new TransfSubmitter();
		if (sub==null)
		{
			sub = (Submitter) transfSubmitter.transform(cd1, new Submitter());
		}
		PRPAMT201303UV02Patient patient = port.dmpReadPatient(sub,ins);
		checkIdentity(patient, cd1, checkName, smartNameCheck);
	}

	public static String viewIdentity(PRPAIN201308UV02 dmp)
		throws Exception
	{
		// Reads the first subject's patient, as checkIdentity does.
		return viewIdentity(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient());
	}
	
	// Extracts the same slots as checkIdentity but without normalize, applies the single-name
	// rule, and returns a text dump. Example: "GivenName = JEAN PAUL " followed by one "Label =
	// value" line per slot, where an empty slot prints "null".
	public static String viewIdentity(PRPAMT201303UV02Patient patient) throws Exception
	{
		StringBuilder sb=new StringBuilder();
		String[] fromDmp = new String[6];

		List parts = patient.getPatientPerson().getValue().getName().get(0).getContent();
		int sz = parts.size();
		ArrayList<String> givenD = new ArrayList<String>();
		int nameCount = 0;
		for (int i = 0;i < sz; i++)
		{
			if (parts.get(i) instanceof JAXBElement)
			{
				ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
				if (name instanceof EnPrefix)
				{
					fromDmp[PREFIX_NAME] = name.getContent();
				}
				else
				if (name instanceof EnGiven)
					givenD.add(name.getContent());
				else
				if (name instanceof EnFamily)
				{
					EntityNamePartQualifier qual = EntityNamePartQualifier.BR;
					if (name.getQualifier()!=null&&name.getQualifier().size()>0)
						qual = name.getQualifier().get(0);
					if (qual.equals(EntityNamePartQualifier.SP))
					{
						fromDmp[SPOUSE_NAME] = name.getContent();
						nameCount++;
					}
					else
					if (qual.equals(EntityNamePartQualifier.BR))
					{
						fromDmp[BIRTH_NAME] = name.getContent();
						nameCount++;
					}
					else
						fromDmp[CALLME_NAME] = name.getContent();
				}
			}
		}
		
		if (nameCount==1&&fromDmp[SPOUSE_NAME]==null)
		{
			fromDmp[SPOUSE_NAME] = fromDmp[BIRTH_NAME];
			fromDmp[BIRTH_NAME]=null;
		}
		fromDmp[BIRTH_TIME] = patient.getPatientPerson().getValue().getBirthTime().getValue();
		fromDmp[SEX] = patient.getPatientPerson().getValue().getAdministrativeGenderCode().getCode();

		// The platform separator is used, so the dump's line breaks depend on the OS running it.
		String nl=System.getProperty("line.separator");
		sb.append("GivenName = ");
		for (int i=0;i<givenD.size();i++)
			sb.append(givenD.get(i)).append(" ");
		for (int i=0;i<fromDmp.length;i++)
			sb.append(nl).append(idNames[i]).append(" = ").append(fromDmp[i]);
		return sb.toString();
	}

	public static TraitsStricts getIdentity(PRPAIN201308UV02 dmp)
		throws Exception
	{
		return getIdentity(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient());
	}

	// Builds a TraitsStricts from a DMP patient with the same name rules as checkIdentity. Given
	// names are normalized and joined by commas without spaces, e.g. "JEAN,PAUL".
	public static TraitsStricts getIdentity(PRPAMT201303UV02Patient patient)
		throws Exception
	{
		TraitsStricts ts = new TraitsStricts();
		
		List ids = patient.getId();
		if (ids!=null)
		{
			for (int i=0;i<ids.size();i++)
			{
				Object o = ids.get(i);
				if (o instanceof II)
				{
					II ii = (II) o;
					String root = ii.getRoot();
					String ext = ii.getExtension();
					// Only an identifier whose root equals this literal is kept as INSC; if
					// several match, the last one wins.
					if ("1.2.250.1.213.1.4.2".equals(root))
						ts.setInsc(ext);
				}
			}
		}
		List parts = patient.getPatientPerson().getValue().getName().get(0).getContent();
		int sz = parts.size();
		StringBuilder givenD = new StringBuilder();
		int nameCount = 0;
		for (int i = 0;i < sz; i++)
		{
			if (parts.get(i) instanceof JAXBElement)
			{
				ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
				if (name instanceof EnPrefix)
				{
					ts.setPrefix(normalize(name.getContent()));
				}
				else
				if (name instanceof EnGiven)
				{
					if (givenD.length()>0) givenD.append(",");
					givenD.append(normalize(name.getContent()));
				}
				else
				if (name instanceof EnFamily)
				{
					EntityNamePartQualifier qual = EntityNamePartQualifier.BR;
					if (name.getQualifier()!=null&&name.getQualifier().size()>0)
						qual = name.getQualifier().get(0);
					if (qual.equals(EntityNamePartQualifier.SP))
					{
						ts.setNomUsage(normalize(name.getContent()));
						nameCount++;
					}
					else
					if (qual.equals(EntityNamePartQualifier.BR))
					{
						ts.setNomPatronymique(normalize(name.getContent()));
						nameCount++;
					}
					else
						ts.setPseudonyme(normalize(name.getContent()));
				}
			}
		}
		ts.setPrenomsAsString(givenD.toString());
		// Counted single-name rule, matching the array-based checkIdentity on the DMP side.
		if (nameCount==1&&ts.getNomUsage()==null)
		{
			ts.setNomUsage(ts.getNomPatronymique());
			ts.setNomPatronymique(null);
		}
		ts.setDateNaissance(patient.getPatientPerson().getValue().getBirthTime().getValue());
		ts.setSexe(patient.getPatientPerson().getValue().getAdministrativeGenderCode().getCode());
		return ts;
	}

	// Builds a TraitsStricts from the CDA's first recordTarget and first name. The INSC comes from
	// RequestFactory.getPatientINS. Family names are not counted, so the move rule is the
	// presence-based one used for TraitsStricts.
	public static TraitsStricts getIdentity(ClinicalDocumentDocument1 cd1)
	{
		TraitsStricts ts = new TraitsStricts();
		ts.setInsc(RequestFactory.getPatientINS(cd1));

		StringBuilder givenC = new StringBuilder();

		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		POCDMT000040PatientRole pr = rt[0].getPatientRole();
		POCDMT000040Patient pat = pr.getPatient();
		hl7OrgV3.PN pn = pat.getNameArray(0);
		hl7OrgV3.EnFamily[] fam = pn.getFamilyArray();
		hl7OrgV3.EnGiven[] giv = pn.getGivenArray();
		hl7OrgV3.EnPrefix[] pre = pn.getPrefixArray();
		for (hl7OrgV3.EnPrefix p:pre)
		{
			ts.setPrefix(normalize(Utilities.getMixedType(p)));
			break;
		}
		for (hl7OrgV3.EnFamily f:fam)
		{
			if (!f.isSetQualifier())
			{
				ts.setNomPatronymique(normalize(Utilities.getMixedType(f)));
			}
			else
			{
				String q = (String) f.getQualifier().get(0);
				if ("SP".equals(q))
				{
					ts.setNomUsage(normalize(Utilities.getMixedType(f)));
				}
				else
				if ("BR".equals(q)) 
				{
					ts.setNomPatronymique(normalize(Utilities.getMixedType(f)));
				}
				else
				ts.setPseudonyme(normalize(Utilities.getMixedType(f)));
			}
		}
		// Example: a CDA with only an unqualified "DUPONT" gives nomUsage "DUPONT" and
		// nomPatronymique null.
		if (!StringUtility.isEmpty(ts.getNomPatronymique())&&ts.getNomUsage()==null)
		{
			ts.setNomUsage(ts.getNomPatronymique());
			ts.setNomPatronymique(null);
		}
		for (hl7OrgV3.EnGiven g:giv)
		{
			if (givenC.length()>0) givenC.append(",");
			givenC.append(normalize(Utilities.getMixedType(g)));
		}
		ts.setPrenomsAsString(givenC.toString());
		if (pat.isSetAdministrativeGenderCode()&&pat.getAdministrativeGenderCode().getCode()!=null)
			ts.setSexe(pat.getAdministrativeGenderCode().getCode());
		if (pat.isSetBirthTime()&&pat.getBirthTime().getValue()!=null)
		{
			ts.setDateNaissance(pat.getBirthTime().getValue());
		}
		// A missing document id or root throws inside the try, and the exception is dropped,
		// leaving rootId unset.
		try
		{
			ts.setRootId(cda.getId().getRoot());
		}
		catch (Exception e){}
		return ts;
	}

	// Runs StringUtility.toAscii, upper-cases, and turns hyphens, apostrophes and periods into
	// spaces before trimming. Example: "d'Arc-Dupont." becomes "D ARC DUPONT". Inner runs of
	// spaces are kept, so "A - B" gives "A   B". Any exception returns the input unchanged.
	private static String normalize(String s)
	{
		try
		{
			return StringUtility.toAscii(s).toUpperCase().replace('-',' ').replace('\'', ' ').replace('.',' ').trim();
		}
		catch (Exception e){}
		return s;
	}

	// Fills a Patient bean from the first subject's patient. It sets INSC and NIR by identifier
	// root, normalized names, birth data, optional marital and deceased fields, phones and emails,
	// addresses, the first legal representative and the two opposition flags.
	public static Patient getFullIdentity(PRPAIN201308UV02 dmp)
		throws Exception
	{
		Patient pat = new Patient();
		
		// The vitale field is always left null here.
		pat.setVitale(null);
		// INSC/NIR
		List ids = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getId();
		if (ids!=null)
		{
			for (int i=0;i<ids.size();i++)
			{
				Object o = ids.get(i);
				if (o instanceof II)
				{
					II ii = (II) o;
					String root = ii.getRoot();
					String ext = ii.getExtension();
					// Roots are matched against the Constants values; identifiers with any other
					// root are ignored.
					if (Constants.inscOid.equals(root))
						pat.setInsc(ext);
					else
					if (Constants.nirOid.equals(root))
						pat.setNir(ext);
				}
			}
		}
		// NOM COMPLET
		List parts = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getName().get(0).getContent();
		int sz = parts.size();
		ArrayList<String> givenD = new ArrayList<String>();
		int nameCount = 0;
		for (int i = 0;i < sz; i++)
		{
			if (parts.get(i) instanceof JAXBElement)
			{
				ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
				if (name instanceof EnPrefix)
				{
					pat.setCivilite(normalize(name.getContent()));
				}
				else
				if (name instanceof EnGiven)
					givenD.add(normalize(name.getContent()));
				else
				if (name instanceof EnFamily)
				{
					EntityNamePartQualifier qual = EntityNamePartQualifier.BR;
					if (name.getQualifier()!=null&&name.getQualifier().size()>0)
						qual = name.getQualifier().get(0);
					if (qual.equals(EntityNamePartQualifier.SP))
					{
						pat.setNomUsage(normalize(name.getContent()));
						nameCount++;
					}
					else
					if (qual.equals(EntityNamePartQualifier.BR))
					{
						pat.setNomFamille(normalize(name.getContent()));
						nameCount++;
					}
					else
						pat.setPseudonyme(normalize(name.getContent()));
				}
			}
		}
		// Given names are kept in document order, one array element per given part.
		pat.setPrenom(givenD.toArray(new String[givenD.size()]));
		// Same counted single-name rule as getIdentity.
		if (nameCount==1&&pat.getNomUsage()==null)
		{
			pat.setNomUsage(pat.getNomFamille());
			pat.setNomFamille(null);
		}
		// DATs
		pat.setDateNaissance(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getBirthTime().getValue());
		pat.setSexe(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getAdministrativeGenderCode().getCode());
		// Marital status and deceased indicator are optional; the deceased flag is stored as the
		// text "true" or "false".
		if (dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getMaritalStatusCode()!=null)
			pat.setStatutMarital(dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getMaritalStatusCode().getCode());
		if (dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getDeceasedInd()!=null)
			pat.setIndicationDeces(""+dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getDeceasedInd().isValue());
		// TEL/EMAIL
		List<TelecommunicationAddressUse> use;
		String value;
		List<TEL> phones = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getTelecom();
		ArrayList<Telephone> tel = new ArrayList<Telephone>();
		ArrayList<String> mel = new ArrayList<String>();
		// "tel:" values lose their four-character prefix and yield one Telephone per recognised
		// use (HP, MC, WP, EC). A number with HP and MC gives two entries, a number with only
		// other uses gives none, and a number with no use gives one entry with no usage. "mailto:"
		// values lose seven characters; any other scheme is dropped.
		for (int i=0;i<phones.size();i++)
		{
			value=phones.get(i).getValue();
			use = phones.get(i).getUse();
			if (value.startsWith("tel:"))
			{
				if (use!=null&&use.size()>0)
				{
					for (int j=0;j<use.size();j++)
					{
						if (use.get(j)==TelecommunicationAddressUse.HP)
						{
							Telephone t = new Telephone();
							t.setUsage("HP");
							t.setNumero(value.substring(4));
							tel.add(t);
						}
						else
						if (use.get(j)==TelecommunicationAddressUse.MC)
						{
							Telephone t = new Telephone();
							t.setUsage("MC");
							t.setNumero(value.substring(4));
							tel.add(t);
						}
						else
						if (use.get(j)==TelecommunicationAddressUse.WP)
						{
							Telephone t = new Telephone();
							t.setUsage("WP");
							t.setNumero(value.substring(4));
							tel.add(t);
						}
						else
						if (use.get(j)==TelecommunicationAddressUse.EC)
						{
							Telephone t = new Telephone();
							t.setUsage("EC");
							t.setNumero(value.substring(4));
							tel.add(t);
						}
					}
				}
				else
				{
					Telephone t = new Telephone();
					t.setNumero(value.substring(4));
					tel.add(t);
				}
			}
			else
			if (value.startsWith("mailto:"))
			{
				mel.add(value.substring(7));
			}
		}
		if (tel.size()>0)
			pat.setTelephone(tel.toArray(new Telephone[tel.size()]));
		if (mel.size()>0)
			pat.setEmail(mel.toArray(new String[mel.size()]));
		// ADR + COMPLEMENT
		List<AD> addr = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getAddr();
		ArrayList<Adresse> addAdresse = new ArrayList<Adresse>();
		// The first address is written into the Adresse the bean already holds; every later one
		// becomes a new entry in the additional-address array.
		for (int i=0;i<addr.size();i++)
		{
			Adresse adr;
			if (i==0)
				adr = pat.getAdresse();
			else
			{
				adr = new Adresse();
				addAdresse.add(adr);
			}
			List<Serializable> x = addr.get(i).getContent();
			for (int j=0;j<x.size();j++)
			{
				if (!(x.get(j) instanceof JAXBElement)) continue;
				JAXBElement element = (JAXBElement) x.get(j);
				Object v = element.getValue();
				if (v instanceof AdxpPostalCode)
					adr.setCodePostal(((AdxpPostalCode)v).getContent());
				else
				if (v instanceof AdxpCity)
					adr.setVille(((AdxpCity)v).getContent());
				else
				if (v instanceof AdxpStreetAddressLine)
				{
					// A leading house number is split off: the first word loses trailing commas
					// and periods and must parse as an int. Example: "12, rue X" gives numero "12"
					// and rue "rue X". "12bis rue X" or "Rue X" fails the parse, so the whole line
					// stays in rue.
					String rue = ((AdxpStreetAddressLine)v).getContent();
					try
					{
						int sp = rue.indexOf(' ');
						if (sp>0)
						{
							String n=rue.substring(0,sp);
							while (n.endsWith(",")||n.endsWith("."))
								n=n.substring(0,n.length()-1);
							// throws if the first word is not a street number
							Integer.parseInt(n);
							adr.setNumero(n);
							rue = rue.substring(sp+1);
						}
					}
					catch (Exception e){}
					adr.setRue(rue);
				}
				else
				if (v instanceof AdxpCountry)
					adr.setPays(((AdxpCountry)v).getContent());
				else
				if (v instanceof AdxpAdditionalLocator)
					adr.setComplementRue(((AdxpAdditionalLocator)v).getContent());
			}
		}
		if (addAdresse.size()>0)
			pat.setAdresseAdditionnelle(addAdresse.toArray(new Adresse[addAdresse.size()]));

		// REPRESENTANTS LEGAUX
		List<PRPAMT201303UV02PersonalRelationship> prl = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getPersonalRelationship();
		ArrayList<RepresentantLegal> repLeg = new ArrayList<RepresentantLegal>();
		// Only the first personal relationship becomes a legal representative.
		if (prl!=null&&prl.size()>0)
		{
			PRPAMT201303UV02PersonalRelationship pr;
			RepresentantLegal rl;
			pr = prl.get(0);
			rl = new RepresentantLegal();
			repLeg.add(rl);
			rl.setType(pr.getCode().getCode());
			// RL : ADR + COMPLEMENT
			addr = pr.getAddr();
			addAdresse = new ArrayList<Adresse>();
			for (int i=0;i<addr.size();i++)
			{
				Adresse adr;
				if (i==0)
					adr = rl.getAdresse();
				else
				{
					adr = new Adresse();
					addAdresse.add(adr);
				}
				List<Serializable> x = addr.get(i).getContent();
				for (int j=0;j<x.size();j++)
				{
					if (!(x.get(j) instanceof JAXBElement)) continue;
					JAXBElement element = (JAXBElement) x.get(j);
					Object v = element.getValue();
					if (v instanceof AdxpPostalCode)
						adr.setCodePostal(((AdxpPostalCode)v).getContent());
					else
					if (v instanceof AdxpCity)
						adr.setVille(((AdxpCity)v).getContent());
					else
					if (v instanceof AdxpStreetAddressLine)
					{
						// Same house-number split as for the patient's own addresses.
						String rue = ((AdxpStreetAddressLine)v).getContent();
						try
						{
							int sp = rue.indexOf(' ');
							if (sp>0)
							{
								String n=rue.substring(0,sp);
								while (n.endsWith(",")||n.endsWith("."))
									n=n.substring(0,n.length()-1);
								// throws if the first word is not a street number
								Integer.parseInt(n);
								adr.setNumero(n);
								rue = rue.substring(sp+1);
							}
						}
						catch (Exception e){}
						adr.setRue(rue);
					}
					else
					if (v instanceof AdxpCountry)
						adr.setPays(((AdxpCountry)v).getContent());
					else
					if (v instanceof AdxpAdditionalLocator)
						adr.setComplementRue(((AdxpAdditionalLocator)v).getContent());
				}
			}
			if (addAdresse.size()>0)
				rl.setAdresseAdditionnelle(addAdresse.toArray(new Adresse[addAdresse.size()]));
			// RL : TEL/EMAIL
			phones = pr.getTelecom();
			tel = new ArrayList<Telephone>();
			mel = new ArrayList<String>();
			// Same telecom rules as for the patient.
			for (int i=0;i<phones.size();i++)
			{
				value=phones.get(i).getValue();
				use = phones.get(i).getUse();
				if (value.startsWith("tel:"))
				{
					if (use!=null&&use.size()>0)
					{
						for (int j=0;j<use.size();j++)
						{
							if (use.get(j)==TelecommunicationAddressUse.HP)
							{
								Telephone t=new Telephone();
								t.setUsage("HP");
								t.setNumero(value.substring(4));
								tel.add(t);
							}
							else
							if (use.get(j)==TelecommunicationAddressUse.MC)
							{
								Telephone t=new Telephone();
								t.setUsage("MC");
								t.setNumero(value.substring(4));
								tel.add(t);
							}
							else
							if (use.get(j)==TelecommunicationAddressUse.WP)
							{
								Telephone t=new Telephone();
								t.setUsage("WP");
								t.setNumero(value.substring(4));
								tel.add(t);
							}
							else
							if (use.get(j)==TelecommunicationAddressUse.EC)
							{
								Telephone t=new Telephone();
								t.setUsage("EC");
								t.setNumero(value.substring(4));
								tel.add(t);
							}
						}
					}
					else
					{
						Telephone t=new Telephone();
						t.setNumero(value.substring(4));
						tel.add(t);
					}
				}
				else
				if (value.startsWith("mailto:"))
				{
					mel.add(value.substring(7));
				}
			}
			if (tel.size()>0)
				rl.setTelephone(tel.toArray(new Telephone[tel.size()]));
			if (mel.size()>0)
				rl.setEmail(mel.toArray(new String[mel.size()]));
			// RL : IDENTITÉ
			try
			{
				// Representative names are stored without normalize. When several given parts
				// exist, each overwrites the last, so only the final one remains. A family part
				// without an SP qualifier is stored as nomFamille. Any exception here is dropped,
				// leaving the identity partly filled.
				if (pr.getRelationshipHolder1()!=null)
				{
					EN en = pr.getRelationshipHolder1().getValue().getName().get(0);
					parts = en.getContent();
					ENXP name;
					EntityNamePartQualifier qual;
					for (int i=0;i<parts.size();i++)
					{
						if (!(parts.get(i) instanceof JAXBElement)) continue;
						name = (ENXP) ((JAXBElement)parts.get(i)).getValue();
						if (name instanceof EnPrefix)
							rl.setCivilite(name.getContent());
						else
						if (name instanceof EnGiven)
							rl.setPrenom(name.getContent());
						else
						if (name instanceof EnFamily)
						{
							qual=null;
							if (name.getQualifier()!=null&&name.getQualifier().size()>0)
								qual = name.getQualifier().get(0);
							if (qual!=null&&qual.equals(EntityNamePartQualifier.SP))
								rl.setNomUsage(name.getContent());
							else
								rl.setNomFamille(name.getContent());
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		if (repLeg.size()>0)
		{
			pat.setRepresentantLegal(repLeg.toArray(new RepresentantLegal[repLeg.size()]));
		}

		// BDG , ACR
		String code;
		Object obj;
		// Each administrative observation whose code names one of the two opposition flags has its
		// value cast to BL and stored as "true" or "false"; other codes are skipped.
		List<PRPAMT201303UV02Subject4> soc = dmp.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getSubjectOf();
		for (int i=0;i<soc.size();i++)
		{
			code=soc.get(i).getAdministrativeObservation().getCode().getCode();
			obj=soc.get(i).getAdministrativeObservation().getValue();
			if ("OPPOSITION_BRIS_DE_GLACE".equals(code))
			{
				pat.setOppositionBrisDeGlace(""+((BL)obj).isValue());
			}
			else
			if ("OPPOSITION_ACCES_URGENCE".equals(code))
			{
				pat.setOppositionCentreDeRegulation(""+((BL)obj).isValue());
			}
		}
		
return pat;
	}

	// Static map shared by every instance, keyed "jndiName/tableName"; a true value means the
	// table was already found or created, so the metadata lookup runs once per key per JVM.
	private static HashMap<String,Boolean> tableChecked = new HashMap<String,Boolean>();

	public String getIdentityDatabaseJndiName()
	{
		return identityDatabaseJndiName;
	}

	public void setIdentityDatabaseJndiName(String s)
	{
		identityDatabaseJndiName=s;
	}

	public String getIdentityDatabaseTableName()
	{
		return identityDatabaseTableName;
	}

	public void setIdentityDatabaseTableName(String s)
	{
		identityDatabaseTableName=s;
	}

	// Returns the row for this INSC as a TraitsStricts, or null when there is none. Values are
	// copied as stored, without normalize. Any failure is rethrown as RuntimeException, and the
	// connection is closed in every case.
	TraitsStricts readTraitsStricts(String insc)
	{
		if (StringUtility.isEmpty(identityDatabaseTableName))
		{
			identityDatabaseTableName="DMP_IDENTITY";
		}
		Connection conn = null;
		try
		{
			TraitsStricts ts=null;
			conn=getDatabaseConnection();
			PreparedStatement ps = conn.prepareStatement("select NOM_USAGE,NOM_FAMILLE,PSEUDONYME,PREFIX,SEXE,DATE_NAISSANCE,PRENOMS from "+identityDatabaseTableName+" where INSC=?");
			ps.setString(1,insc);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				ts=new TraitsStricts();
				ts.setInsc(insc);
				ts.setNomUsage(rs.getString(1));
				ts.setNomPatronymique(rs.getString(2));
				ts.setPseudonyme(rs.getString(3));
				ts.setPrefix(rs.getString(4));
				ts.setSexe(rs.getString(5));
				ts.setDateNaissance(rs.getString(6));
				ts.setPrenomsAsString(rs.getString(7));
			}
			rs.close();
			ps.close();
			return ts;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (conn!=null) conn.close();
			}
			catch (Exception e){}
		}
	}

	// Inserts one row stamped with the current time. When this class created the table, INSC is
	// its primary key, so recording an INSC already present fails there and surfaces as a
	// RuntimeException.
	void record(TraitsStricts ts)
	{
		if (StringUtility.isEmpty(identityDatabaseTableName))
		{
			identityDatabaseTableName="DMP_IDENTITY";
		}
		Connection conn = null;
		try
		{
			conn=getDatabaseConnection();
			PreparedStatement ps = conn.prepareStatement("insert into "+identityDatabaseTableName+" (CDATE,INSC,NOM_USAGE,NOM_FAMILLE,PSEUDONYME,PREFIX,SEXE,DATE_NAISSANCE,PRENOMS) values(?,?,?,?,?,?,?,?,?)");
			ps.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			ps.setString(2,ts.getInsc());
			ps.setString(3,ts.getNomUsage());
			ps.setString(4,ts.getNomPatronymique());
			ps.setString(5,ts.getPseudonyme());
			ps.setString(6,ts.getPrefix());
			ps.setString(7,ts.getSexe());
			ps.setString(8,ts.getDateNaissance());
			ps.setString(9,ts.getPrenomsAsString());
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (conn!=null) conn.close();
			}
			catch (Exception e){}
		}
	}

	// In standalone mode returns a SqlLess connection straight away, with no table check.
	// Otherwise it takes the connection from Manager and makes sure the identity table exists
	// before returning it. The caller must close the connection.
	private Connection getDatabaseConnection()
		throws Exception
	{
		Connection conn = null;
		if (StringUtility.isEmpty(identityDatabaseJndiName))
		{
			identityDatabaseJndiName="jdbc/work";
		}
		
		// The system property zenvizo.connector.standalone set to "true" selects SqlLess. This
		// path never creates the table, so it must already exist.
		if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
		{
			SqlLess sql = new SqlLess();
			sql.setJdbcSource(identityDatabaseJndiName);
			sql.loadDataSource();
			return sql.getConnection();
		}
		
		conn=Manager.getInstance().getConnection(identityDatabaseJndiName);

		if (StringUtility.isEmpty(identityDatabaseTableName))
		{
			identityDatabaseTableName="DMP_IDENTITY";
		}

		Boolean checked = tableChecked.get(identityDatabaseJndiName+"/"+identityDatabaseTableName);
		if (checked==null||!checked)
		{
			// check or create
			DatabaseMetaData dbmd = conn.getMetaData();
			String driver = dbmd.getDriverName().toLowerCase();
			// The database kind is guessed from the lower-cased driver name. "hsql" or "h2"
			// creates a CACHED table; only H2 also marks the key NOT NULL. "sql server" switches
			// the CDATE type from TIMESTAMP to DATETIME.
			boolean h2 = driver.indexOf("hsql")>=0||driver.indexOf("h2")>=0;
			boolean sqlserver = driver.indexOf("sql server")>=0;
			String cdateType = sqlserver?"DATETIME":"TIMESTAMP";
			// The table is searched under its name as given and then lower-cased, so a table
			// stored under either spelling is found before any CREATE is attempted.
			ResultSet rs = dbmd.getTables(null,null,identityDatabaseTableName,null);
			if (!rs.next())
			{
				rs.close();
				rs = dbmd.getTables(null,null,identityDatabaseTableName.toLowerCase(),null);
				if (!rs.next())
				{
					// create
					Statement stmt = conn.createStatement();
					StringBuilder sb = new StringBuilder("create ");
					if (h2) sb.append(" cached ");
					sb.append(" table ").append(identityDatabaseTableName);
					sb.append(" (CDATE ").append(cdateType).append(",INSC varchar(22) PRIMARY KEY");
					if (h2)
					{
						if (driver.indexOf("h2")>=0)
						{
							sb.append(" NOT NULL");
						}
					}
					sb.append(",NOM_USAGE varchar(128),NOM_FAMILLE varchar(128),PSEUDONYME varchar(128),PREFIX varchar(32),SEXE varchar(10),DATE_NAISSANCE varchar(10),PRENOMS varchar(128))");
					stmt.executeUpdate(sb.toString());
					stmt.close();
					System.err.println("table "+identityDatabaseTableName+" created...");
				}
			}
			rs.close();
			// The key is marked checked whether the table was found or just created; a failed
			// CREATE throws before this point, so the check is tried again on the next call.
			tableChecked.put(identityDatabaseJndiName+"/"+identityDatabaseTableName,new Boolean(true));
		}

		return conn;
	}

	public static void main(String[] args)
		throws Exception
	{
		// IdentityChecker -o check -dmp dmp.xml -cda cda1.xml
		// IdentityChecker -o ts-cda -cda cda1.xml
		// IdentityChecker -o ts-dmp -dmp dmp.xml
		String op=null,cda=null,pr=null;
		// "-ncn" turns off the name check and "-scn" turns on the cross-slot name match. "-o",
		// "-cda" and "-dmp" take the next argument only when one follows.
		boolean checkName=true;
		boolean smartNameCheck=false;
		for (int i=0;i<args.length;i++)
		{
			if ("-o".equals(args[i])&&i<args.length-1)
				op=args[++i];
			else
			if ("-cda".equals(args[i])&&i<args.length-1)
				cda=args[++i];
			else
			if ("-dmp".equals(args[i])&&i<args.length-1)
				pr=args[++i];
			else
			if ("-ncn".equals(args[i]))
				checkName=false;
			else
			if ("-scn".equals(args[i]))
				smartNameCheck=true;
		}
		PRPAIN201308UV02 dmp=null;
		ClinicalDocumentDocument1 cd1=null;
		// The DMP file is unmarshalled with JAXB and the CDA file parsed with XMLBeans. A file
		// that is not named leaves its document null, and any operation that needs it will fail.
		if (!StringUtility.isEmpty(pr))
		{
			JAXBContext jc = JAXBContext.newInstance(PRPAIN201308UV02.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			dmp = (PRPAIN201308UV02) unmarshaller.unmarshal(new File(pr));
		}
		if (!StringUtility.isEmpty(cda))
		{
			cd1 = ClinicalDocumentDocument1.Factory.parse(new File(cda));
		}

		// "check" succeeds silently or throws IllegalArgumentException. "ts-cda" and "ts-dmp"
		// print a TraitsStricts, and "xml-cda" prints the CDA as XML. "check-ts" prints "OK !"
		// only when TraitsStricts.check returns without throwing. Any other operation does
		// nothing.
		if ("check".equals(op))
		{
			checkIdentity(dmp, cd1, checkName, smartNameCheck);
		}
		else
		if  ("ts-cda".equals(op))
		{
			System.out.println(getIdentity(cd1));
		}
		else
		if  ("xml-cda".equals(op))
		{
			System.out.println("CD1 -> "+Utilities.toXml(cd1));
		}
		else
		if  ("ts-dmp".equals(op))
		{
			System.out.println(getIdentity(dmp));
		}
		else
		if  ("check-ts".equals(op))
		{
			TraitsStricts tsdmp = getIdentity(dmp);
			TraitsStricts tscda = getIdentity(cd1);
			System.out.println("DMP : "+tsdmp);
			System.out.println("CDA : "+tscda);
			System.out.print("CHECK : ");
			tsdmp.check(tscda, checkName, smartNameCheck);
			System.out.println("OK !");
		}
	}
}
