/*
 * Holds the fixed OID and label strings used in document metadata, plus three static lookup tables
 * filled once when the class loads: file suffix to MIME type, suffix or profile name to format
 * URN, and document type code to class code. Most methods pass a code to ValuesSet under a fixed
 * value-set name and return either its display name or its code system. The format methods chain
 * two steps: the key is first turned into a URN through the local table, and that URN is then
 * looked up in ValuesSet. The class-code method does the reverse, asking ValuesSet first and using
 * its local table only as a fallback.
 */
package zenvizo.port.dmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.util.ClassVersion;

@ClassVersion(date="18/06/2021", reason="getSimpleClassDocCode uses ValuesSet.getClassDocFromTypeDoc before of loinc2simple Map, ")
public class Constants {
	
	/**
	 * These identifier strings are public, static and not final, so an assignment anywhere changes
	 * the value every later reader sees.
	 */
	public static String purposeOfUseOid = "1.2.250.1.213.1.1.4.248";
	public static String assignAuthorityOid = "1.2.250.1.71.4.2.2";
	public static String inscOid = "1.2.250.1.213.1.4.2";
	public static String insaOid = "1.2.250.1.213.1.4.1";
	public static String nirOid = "1.2.250.1.213.1.4.10";
	public static String idnpsOid = "1.2.250.1.71.4.2.1";
	public static String hl7CdaTypeIdRootOid = "2.16.840.1.113883.1.3";
	public static String hl7CdaTypeIdExt2 = "POCD_HD000040";
	public static String hl7CdaHeaderFrOid = "2.16.840.1.113883.2.8.2.1";
	public static String hl7CdaHeaderFr = "HL7 France";
	public static String hl7InteropAsipOid = "1.2.250.1.213.1.1.1.1";
	public static String hl7InteropAsip = "Cadre InteropASIP";
	public static String hl7IheXdsOid = "1.3.6.1.4.1.19376.1.2.20";
	public static String hl7IheXds = "IHE XDS-SD";
	public static String hl7AdmGenderOid = "2.16.840.1.113883.5.1";


	/**
	 * Keys are mostly file suffixes, but the last two are type codes that map to "xd-lab" and
	 * "apsr-lab". Every value is distinct, so the reverse lookup below finds at most one key.
	 */
	static Map mimes= new HashMap();
	static {
		mimes.put("txt", "text/plain");
		mimes.put("html", "text/html");
		mimes.put("rtf", "text/rtf");
		mimes.put("jpg", "image/jpeg");
		mimes.put("gif", "image/gif");
		mimes.put("tif", "image/tiff");
		mimes.put("pdf", "application/pdf");
		mimes.put("dicom", "application/dicom");
		mimes.put("11502-2", "xd-lab");
		mimes.put("11526-1", "apsr-lab");		
	}
	/**
	 * Scans the map linearly, comparing each value with the argument; for example "image/tiff"
	 * returns "tif", and an unknown type returns null. A null argument throws NullPointerException
	 * because equals is called on it.
	 */
	public static String getSuffixByMime(String mime) {
	    for (Iterator it = mimes.entrySet().iterator(); it.hasNext(); ) {
	        Map.Entry entry = (Map.Entry) it.next();
	        if (mime.equals(entry.getValue()))
	            return (String) entry.getKey();
	    }
		return null;
	}
	/**
	 * A direct key lookup, so only the exact keys match: "jpg" gives "image/jpeg", while "jpeg" or
	 * a null suffix gives null.
	 */
	public static String getMime(String suffix) {
		return (String) mimes.get(suffix);
	}
	
	/**
	 * Despite the parameter name "mime" in the methods below, keys are suffixes or profile names
	 * such as "pdf" or "breast". "txt" and "html" share one URN, and "gif" has no entry.
	 */
	static Map xdsDocs = new HashMap();
	// L'intitulé est générique et n'est plus un type de doc mais un identifiant de profil
	static {
		xdsDocs.put("txt", "urn:ihe:iti:xds-sd:text:2008");
		xdsDocs.put("html", "urn:ihe:iti:xds-sd:text:2008");
		xdsDocs.put("rtf", "urn:ihe:iti-fr:xds-sd:rtf:2010");
		xdsDocs.put("jpg", "urn:ihe:iti-fr:xds-sd:jpeg:2010");
		xdsDocs.put("dicom", "urn:ihe:rad:1.2.840.10008.5.1.4.1.1.88.59");
		xdsDocs.put("tif", "urn:ihe:iti-fr:xds-sd:tiff:2010");
		xdsDocs.put("pdf", "urn:ihe:iti:xds-sd:pdf:2008");
		xdsDocs.put("xd-lab", "urn:ihe:lab:xd-lab:2008");
		xdsDocs.put("xds-ms", "urn:ihe:pcc:xds-ms:2007");
		
		xdsDocs.put("apsr", "urn:ihe:pat:apsr:all:2010");
		
		xdsDocs.put("cancer", "urn:ihe:pat:apsr:cancer:all:2010");
		xdsDocs.put("breast", "urn:ihe:pat:apsr:cancer:breast:2010");
		xdsDocs.put("colon", "urn:ihe:pat:apsr:cancer:colon:2010");
		xdsDocs.put("prostate", "urn:ihe:pat:apsr:cancer:prostate:2010");
		xdsDocs.put("thyroid", "urn:ihe:pat:apsr:cancer:thyroid:2010");
		xdsDocs.put("lung", "urn:ihe:pat:apsr:cancer:lung:2010");
		xdsDocs.put("kidney", "urn:ihe:pat:apsr:cancer:kidney:2010");
		xdsDocs.put("cervix", "urn:ihe:pat:apsr:cancer:cervix:2010");
		xdsDocs.put("ovary", "urn:ihe:pat:apsr:cancer:ovary:2010");
		xdsDocs.put("oesophage", "urn:ihe:pat:apsr:cancer:oesophage:2010");
		xdsDocs.put("stomach", "urn:ihe:pat:apsr:cancer:stomach:2010");
		xdsDocs.put("liver", "urn:ihe:pat:apsr:cancer:liver:2010");
		xdsDocs.put("pancreas", "urn:ihe:pat:apsr:cancer:pancreas:2010");
		xdsDocs.put("testis", "urn:ihe:pat:apsr:cancer:testis:2010");
		xdsDocs.put("urinary_bladder", "urn:ihe:pat:apsr:cancer:urinary_bladder:2010");
		xdsDocs.put("lip_oral_cavity", "urn:ihe:pat:apsr:cancer:lip_oral_cavity:2010");
		xdsDocs.put("pharynx", "urn:ihe:pat:apsr:cancer:pharynx:2010");
		xdsDocs.put("salivary_gland", "urn:ihe:pat:apsr:cancer:salivary_gland:2010");
		xdsDocs.put("larynx", "urn:ihe:pat:apsr:cancer:larynx:2010");
		
		xdsDocs.put("cs8", "urn:ihe:qrph:hbs:2009");
		xdsDocs.put("cs9-24", "urn:ihe:qrph:cgs:2009");
	}
	public static String getXdsDoc(String mime) {
		return (String) xdsDocs.get(mime);
	}
	/**
	 * Converts the key to its format URN first, then looks that URN up in "formatDocuments". For a
	 * key with no entry, such as "gif", null is passed on to ValuesSet.
	 */
	public static String getXdsDocDisplay(String mime) {
		return ValuesSet.getDisplayName("formatDocuments", (String) xdsDocs.get(mime));
	}
	public static String getXdsDocCodeSystem(String mime) {
		return ValuesSet.getCodeSystem("formatDocuments", (String) xdsDocs.get(mime));
	}

	/**
	 * Each name and code-system pair from here on queries the same value-set name for both
	 * results; only the speciality pair adds a second value set as a fallback.
	 */
	public static String getHospiType(String code) {
		return ValuesSet.getDisplayName("typeActivite", code);
	}
	public static String getHospiTypeCodeSystem(String code) {
		return ValuesSet.getCodeSystem("typeActivite", code);
	}

	public static String getConfidentiality(String code) {
		return ValuesSet.getDisplayName("cdaConfidentiality", code);
	}
	public static String getConfidentialityCodeSystem(String code) {
		return ValuesSet.getCodeSystem("cdaConfidentiality", code);
	}
	
	public static String getFacility(String code) {
		return ValuesSet.getDisplayName("healthcareFacilityTypeCode", code);
	}
	public static String getFacilityCodeSystem(String code) {
		return ValuesSet.getCodeSystem("healthcareFacilityTypeCode", code);
	}
	
	public static String getMasquage(String code) {
		return ValuesSet.getDisplayName("cdaMask", code);  
	}
	public static String getMasquageCodeSystem(String code) {
		return ValuesSet.getCodeSystem("cdaMask", code);  
	}

	/**
	 * Tries "authorSpecialty" first and uses "vihfSpeciality" only when that returns null, so a
	 * code present in both gets the "authorSpecialty" label.
	 */
	public static String getSpeciality(String code) {
		String val = ValuesSet.getDisplayName("authorSpecialty", code); 
		if (null != val) return val;
		return ValuesSet.getDisplayName("vihfSpeciality", code);
	}
	/**
	 * Falls back on its own, separately from getSpeciality, so the label and the code system can
	 * come from different value sets for the same code.
	 */
	public static String getSpecialityCodeSystem(String code) {
		String val = ValuesSet.getCodeSystem("authorSpecialty", code); 
		if (null != val) return val;
		return ValuesSet.getCodeSystem("vihfSpeciality", code);
	}
	public static String getProfession(String code) {
		return ValuesSet.getDisplayName("vihfProfession", code);
	}
	public static String getProfessionCodeSystem(String code) {
		return ValuesSet.getCodeSystem("vihfProfession", code);
	}
	public static String getCadreExercice(String code) {
		return ValuesSet.getDisplayName("practiceSettingCode", code);
	}
	public static String getCadreExerciceCodeSystem(String code) {
		return ValuesSet.getCodeSystem("practiceSettingCode", code);
	}
	
	public static String getLoinc(String code) {
		return ValuesSet.getDisplayName("typeCode", code);
	}
	public static String getLoincCodeSystem(String code) {
		return ValuesSet.getCodeSystem("typeCode", code);
	}
	/**
	 * Returns the attribute named "codeSystem" of the "typeCode" entry, read through getAttribute
	 * instead of getCodeSystem.
	 */
	public static String getTemplateIdByLoinc(String code) {
		return ValuesSet.getAttribute("typeCode", code, "codeSystem"); 
	}

	
	public static String getSimpleClassDoc(String code) {	
		return ValuesSet.getDisplayName("classeDocuments", code);  	
	}  
	public static String getSimpleClassDocCodeSystem(String code) {
		return ValuesSet.getCodeSystem("classeDocuments", code);  
	}
	/**
	 * Used only by getSimpleClassDocCode as a fallback. Keys mix type codes such as "11502-2" with
	 * local codes such as "SYNTH" or "EXPPAT_1", and many keys share one class code.
	 */
	static Map loinc2simple= new HashMap(); /* codes LOINC vers codes simples de classe de document */
	static {
		loinc2simple.put("11488-4", "10"); 
		loinc2simple.put("11506-3", "10"); 
		loinc2simple.put("11493-4", "10"); 
		loinc2simple.put("11490-0", "10"); 
		loinc2simple.put("46241-6", "10"); 
		loinc2simple.put("15507-7", "10"); 
		loinc2simple.put("11502-2", "10"); 
		loinc2simple.put("11526-1", "10"); 
		loinc2simple.put("11528-7", "10"); 
		loinc2simple.put("27899-4", "10"); 
		loinc2simple.put("24611-6", "10"); 
		loinc2simple.put("34794-8", "10"); 
		loinc2simple.put("BIL_AUTO", "10");		
		loinc2simple.put("47420-5", "10");
		loinc2simple.put("39256-3", "10");
		loinc2simple.put("34749-2", "10");
		loinc2simple.put("10213-7", "10");
		loinc2simple.put("34874-8", "10");
		loinc2simple.put("15508-5", "10");
		loinc2simple.put("11505-5", "10");
		loinc2simple.put("29554-3", "10");
		
		loinc2simple.put("SYNTH", "11");
		loinc2simple.put("34133-9", "11");
		
		loinc2simple.put("52040-3", "31");
		
		loinc2simple.put("29551-9", "42");
		loinc2simple.put("52521-2", "42");
		loinc2simple.put("52063-5", "42");
		loinc2simple.put("29550-1", "43");

		loinc2simple.put("DISP_AUT", "43");
		
		loinc2simple.put("18776-5", "44");
		
		loinc2simple.put("PROT_ALD", "44");
		
		loinc2simple.put("CERT_DECL", "52");
		
		loinc2simple.put("EXPPAT_1", "90");
		loinc2simple.put("EXPPAT_2", "90");
	}
	/*
     * parfois le code LOINC est insuffisant, le DMP utilise directement des codes simples
     * dans les paramètres passés
     * on fait donc une translation postérieure du LOINC => CLASSE
     */
	public static String getSimpleClassDocCode(String classCode) {
		// ValuesSet takes precedence over the table. For "11502-2", the table's "10" is returned
		// only if ValuesSet gives null; a key found in neither source returns null.
		String val = ValuesSet.getClassDocFromTypeDoc(classCode);
		if (val == null)
			val = (String) loinc2simple.get(classCode); 
		return val;	
	}

	/**
	 * Resolves a code against the "chapitresBiologie" value set; unlike the pairs above, it has no
	 * code-system counterpart.
	 */
	public static String getChapitreBiologie(String code) {
		return ValuesSet.getDisplayName("chapitresBiologie", code);
	}

}
