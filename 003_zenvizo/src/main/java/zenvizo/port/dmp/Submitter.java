/*
 * Serializable holder for a submitter's identity and profession and speciality codes, printed by
 * toString as an XML-like fragment. setAuthorSpeciality splits a combined "profession/speciality"
 * string into the two codes, and getAuthorSpeciality joins them back, adding or dropping a "G..._"
 * prefix. GetStandardSubmitter builds a fixed default whose profession is DISPOSITIF.
 */
package zenvizo.port.dmp;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

@ClassVersion(date="09/12/2020",reason="GetStandardSubmitter")
public class Submitter implements Serializable {
	private static final long serialVersionUID = -6367492026341189414L;

	String idNatUtilisateur;
	String prenomUtilisateur;
	String nomUtilisateur;
	String codeProfession;
	String codeSpecialite;
	String info;
	
	public void setIdNatUtilisateur(String val) {
		idNatUtilisateur=val;
		}
	
	public String getIdNatUtilisateur() {
		return idNatUtilisateur;
		}
	
	public void setPrenomUtilisateur(String val) {
		prenomUtilisateur=val;
		}
	
	public String getPrenomUtilisateur() {
		return prenomUtilisateur;
		}
		
	public void setNomUtilisateur(String val) {
		nomUtilisateur=val;
		}
	
	public String getNomUtilisateur() {
		return nomUtilisateur;
		}
		
	public void setCodeProfession(String val) {
		codeProfession=val;
		}
	
	public String getCodeProfession() {
		return codeProfession;
		}
				
	public void setCodeSpecialite(String val) {
		codeSpecialite=val;
		}
	
	public String getCodeSpecialite() {
		return codeSpecialite;
		}
	
	public void setAuthorSpeciality(String val) {
		if(val==null) return;
		// Only a slash after the first character splits, e.g. "G15_10/SM26" gives speciality
		// "SM26" and leaves "G15_10"; without one the existing speciality is kept.
		int pos=val.indexOf("/");
		if(pos>0) {
			codeSpecialite=val.substring(pos+1);
			val=val.substring(0,pos);
			}
		// Only values starting with G lose their prefix up to the first underscore, so "G15_10"
		// becomes profession "10".
		if(val.startsWith("G")) {
			pos=val.indexOf("_");
			if(pos>0) val=val.substring(pos+1);
			}
		codeProfession=val;
		}
	
	public String getAuthorSpeciality() {
		if(codeProfession==null && codeSpecialite==null) return null;
		
		StringBuilder sb=new StringBuilder();
		// numeric profession codes get the "G15_" prefix
		try { Integer.parseInt(codeProfession); sb.append("G15_"); } catch(Throwable e) {}
		sb.append(codeProfession);
		// A DISPOSITIF profession never carries a speciality, so the standard submitter yields
		// just "DISPOSITIF".
		if(!"DISPOSITIF".equals(codeProfession)) {
			if(codeSpecialite!=null && codeSpecialite.length()>0) {
				sb.append('/').append(codeSpecialite);
				}
			}
		return sb.toString();
		}
	
	public void setInfo(String val) {
		info=val;
		}
	
	public String getInfo() {
		return info;
		}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("<submitter>\n");
		if(idNatUtilisateur!=null) sb.append(" <idNatUtilisateur>").append(idNatUtilisateur).append("</idNatUtilisateur>\n");
		if(nomUtilisateur!=null) sb.append(" <nomUtilisateur>").append(nomUtilisateur).append("</nomUtilisateur>\n");
		if(prenomUtilisateur!=null) sb.append(" <prenomUtilisateur>").append(prenomUtilisateur).append("</prenomUtilisateur>\n");
		if(codeProfession!=null) sb.append(" <codeProfession>").append(codeProfession).append("</codeProfession>\n");
		if(codeSpecialite!=null) sb.append(" <codeSpecialite>").append(codeSpecialite).append("</codeSpecialite>\n");	
		// The combined value is derived from the two codes, not stored, and is omitted when both
		// are null.
		if(getAuthorSpeciality()!=null) sb.append(" <authorSpeciality>").append(getAuthorSpeciality()).append("</authorSpeciality>\n");
		sb.append("</submitter>\n");
		return sb.toString();
		}

	public static Submitter GetStandardSubmitter() {
		Submitter sub=new Submitter();
		sub.setIdNatUtilisateur("/ZENVIZO DMP V1");
		sub.setPrenomUtilisateur("ZENVIZO DMP");
		sub.setNomUtilisateur("ZENVIZO DMP");
		sub.setCodeProfession("DISPOSITIF");
		sub.setCodeSpecialite("DISPOSITIF");
		return sub;
		}

	}
