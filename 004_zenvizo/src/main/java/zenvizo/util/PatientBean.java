/*
 * Holds the identity and stay data of one patient, read by slash-separated paths from a parsed
 * message record. setFromHl7 reads an HL7 record and setFromHprim reads an HPRIM record. Both fill
 * the fields in place, and most fields change only when their path is present. Errors are printed
 * only in debug mode and are rethrown as RuntimeException only when throwException is set.
 * toString renders the fields as XML through JavaXML, and getDateNaissance(format) reformats the
 * stored birth date.
 */
package zenvizo.util;

import java.text.SimpleDateFormat;

import zenvizo.convert.JavaXML;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;

@ClassVersion(date = {"06/02/2019", "11/04/2019", "18/06/2019", "30/07/2019"}, reason = {"add uf / room / bed", "test MSH/VersionId as string or record", "setPrenom() called only if vprenom not empty", "setFromHprim"})
public class PatientBean {

	// Reads the stored birth date in its compact year, month, day form.
	static final SimpleDateFormat sdfDN = new SimpleDateFormat("yyyyMMdd");

	String ipp;
	String nda;
	String uf;
	String room;
	String bed;
	String nomUsuel;
	String nomFamille;
	String prenom;
	String dateNaissance;
	String sexe;
	String ins;
	String messageType;
	String version;

	public String getIpp() {
		return ipp;
	}

	public void setIpp(String ipp) {
		this.ipp = ipp;
	}

	public String getNda() {
		return nda;
	}

	public void setNda(String nda) {
		this.nda = nda;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getBed() {
		return bed;
	}

	public void setBed(String bed) {
		this.bed = bed;
	}

	public String getNomUsuel() {
		return nomUsuel;
	}

	public void setNomUsuel(String nomUsuel) {
		this.nomUsuel = nomUsuel;
	}

	public String getNomFamille() {
		return nomFamille;
	}

	public void setNomFamille(String nomFamille) {
		this.nomFamille = nomFamille;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getDateNaissance() {
		return dateNaissance;
	}

	public void setDateNaissance(String dateNaissance) {
		this.dateNaissance = dateNaissance;
	}
	
	public String getDateNaissance(String format) {
		if( dateNaissance == null ) {
			return dateNaissance;
		}
		// Only the first 8 characters are parsed, so a full timestamp is cut to its date part. Any
		// parse or format failure returns the stored value unchanged.
		try {
			String s = dateNaissance;
			if( s.length() > 8 ) {
				s = s.substring(0, 8);
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(sdfDN.parse(s));
		}
		catch(Exception e) {
			return dateNaissance;
		}
	}

	public String getSexe() {
		return sexe;
	}

	public void setSexe(String sexe) {
		this.sexe = sexe;
	}

	public String getIns() {
		return ins;
	}

	public void setIns(String ins) {
		this.ins = ins;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setFromHl7(DomMappedRecord rec) {
		// Short form with no debug output, and failures rethrown as RuntimeException.
		setFromHl7(rec, false, true);
	}
	
	public void setFromHl7(DomMappedRecord rec, boolean debug, boolean throwException) {
		DomElement[] de;
		try {
			de = (DomElement[])rec.get("MSH/MessageType");
			if( de!=null && de.length > 0 )
			{
				DomMappedRecord r = (DomMappedRecord)de[0];
				String event = StringUtility.notNull((String)r.getFirstValue("Event"));
				String type = StringUtility.notNull((String) r.getFirstValue("Type"));
				String Eventtype = StringUtility.notNull((String) r.getFirstValue("Eventtype"));
				// The three parts are joined with spaces and only the ends are trimmed. Event
				// "A01", no Type and Eventtype "ADT" give "A01  ADT" with two inner spaces.
				String value = event + " " + type + " " + Eventtype;
				setMessageType(value.trim());
			}
			// VersionId may arrive as a plain string or as a record holding VersionID. Any other
			// shape leaves version as it was.
			Object versionId = rec.getFirstValue("MSH/VersionId");
			if (versionId instanceof String) {
				version = (String) versionId;
			} else if (versionId instanceof DomMappedRecord) {
				DomMappedRecord r = (DomMappedRecord) versionId;
				Object o = r.getFirstValue("VersionID");
				if (o instanceof String) {
					version = (String) o;
				}
			}
			String ver = version;
			if (ver != null) {
				// Only the text before the first '^' is kept, and ver is narrowed to its family:
				// "2.3.1" gives "2.3", "2.5.1" gives "2.5", and anything else stays as it is. ver
				// decides below how an "L" name is stored.
				String[] tab = StringUtility.toArray(version, "^", true);
				if (tab.length > 0) {
					version = tab[0];

					ver = version;
					if (ver.startsWith("2.3")) {ver = "2.3";} else if (version.startsWith("2.5")) {ver = "2.5";}
				}
			}
			de = (DomElement[])rec.get("PID/PatientIdentifierList");
			if( de!=null && de.length > 0 )
			{
				DomMappedRecord r = (DomMappedRecord)de[0];
				// The IPP is the Id of the first identifier repetition only.
				setIpp((String)r.getFirstValue("Id"));
			}
			de = (DomElement[])rec.get("PID/PatientAccountNumber");
			if( de!=null && de.length > 0 )
			{
				DomMappedRecord r = (DomMappedRecord)de[0];
				String nda = (String)r.getFirstValue("Id");
				// An empty account number falls back to the Id of PV1/VisitNumber, but only when
				// PID/PatientAccountNumber itself is present.
				if (StringUtility.isEmpty(nda)) {
					de = (DomElement[])rec.get("PV1/VisitNumber");
					if( de!=null && de.length > 0 ) {
						r = (DomMappedRecord) de[0];
						nda = (String) r.getFirstValue("Id");
					}
				}
				setNda(nda);
			}
			de = (DomElement[])rec.get("PID/DateTimeOfBirth");
			if( de!=null && de.length > 0 )
			{
				DomMappedRecord r = (DomMappedRecord)de[0];
				String dn = (String)r.getFirstValue("Time");
				// A 14-character time ending in six zeros loses that midnight part and keeps 8
				// characters. Other lengths are stored as received.
				if( dn!=null && dn.length()==14 && dn.endsWith("000000") )
					dn = dn.substring(0, dn.length()-6);
				setDateNaissance(dn);
			}
			setSexe((String)rec.getFirstValue("PID/Sex"));
			DomElement[] pn = (DomElement[])rec.get("PID/PatientName");
			if( pn!=null )
			{
				// Every name repetition is applied in order, so a later repetition of the same
				// type overwrites an earlier one. No type or "D" sets the usual name. "L" sets the
				// family name under version 2.5 and the usual name otherwise. "M" sets the family
				// name. An empty given name never overwrites a stored one.
				for( int i=0; i<pn.length; i++ )
				{
					DomMappedRecord r = (DomMappedRecord)pn[i];
					String type = (String)r.getFirstValue("NameTypeCode");
					String vprenom = (String)r.getFirstValue("GivenName");
					DomElement[] fn = (DomElement[])r.get("FamilyName");
					String vnom = null;
					// FamilyName may be a record carrying Surname or a plain data node that holds
					// the name itself.
					if( fn!=null && fn.length>0 && fn[0] instanceof DomMappedRecord )
					{
						DomMappedRecord n = (DomMappedRecord)fn[0];
						vnom = (String)n.getFirstValue("Surname");
					}
					else if( fn!=null && fn.length>0 )
							vnom = (String)((DomData)fn[0]).getValue();
					if( type==null||"D".equals(type) )
					{
						setNomUsuel(vnom);
						if( ! StringUtility.isEmpty(vprenom) )
							setPrenom(vprenom);
					}
					else if( "L".equals(type) )
					{
						if ("2.5".equals(ver))  {
							setNomFamille(vnom);
						}
						else {
							setNomUsuel(vnom);
						}
						if( ! StringUtility.isEmpty(vprenom) )
							setPrenom(vprenom);
					}
					else if( "M".equals(type) )
					{
						setNomFamille(vnom);
						if( ! StringUtility.isEmpty(vprenom) )
							setPrenom(vprenom);
					}
				}
			}
			// Location has its own try, so a failure here keeps the fields already read and never
			// reaches throwException.
			try {
				de = (DomElement[])rec.get("PV1/AssignedPatientLocation");
				if( de!=null && de.length > 0 ) {
					DomMappedRecord r = (DomMappedRecord)de[0];
					setUf((String)r.getFirstValue("PointOfCare"));
					setRoom((String)r.getFirstValue("Room"));
					setBed((String)r.getFirstValue("Bed"));
				}
			}
			catch(Exception e) {
				if( debug) {
					e.printStackTrace();
				}
			}

			if( debug) {
				System.err.println("PatientBean=" + toString());
			}
		}
		catch(Exception e) {
			if( debug) {
				e.printStackTrace();
			}
			// Fields set before the failure stay set whether or not the exception is rethrown.
			if (throwException) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void setFromHprim(DomMappedRecord rec, boolean debug, boolean throwException) {
		try {
			Object obj = rec.getFirstValue("H/TypeDeMessage/Component1");
			// Most HPRIM values are applied only when they are strings, and they are trimmed
			// before storing.
			if (obj instanceof String) {
				setMessageType(((String) obj).trim());
			}
			// A value here that is not a record fails the cast and goes to the outer catch, so the
			// remaining fields are skipped.
			DomElement de = (DomElement) rec.getFirstValue("H/VersionEtType");
			if (de != null) {
				DomMappedRecord r = (DomMappedRecord) de;
				String event = StringUtility.notNull((String) r.getFirstValue("Version"));
				String type = StringUtility.notNull((String) r.getFirstValue("Type"));
				String value = event + " " + type;
				// The version is the Version and Type parts joined by a space, with the ends
				// trimmed.
				setVersion(value.trim());
			}
			obj = rec.getFirstValue("PAT01/P/IdentifiantDuPatientAttribueParLeDemandeur/Ipp");
			if (obj instanceof String) {
				setIpp(((String) obj).trim());
			}
			obj = rec.getFirstValue("PAT01/P/AutreIdentifiantPatientAttribueParLeDemandeur");
			if (obj instanceof String) {
				setNda(((String) obj).trim());
			}
			obj = rec.getFirstValue("PAT01/P/DateDeNaissance");
			if (obj instanceof String) {
				String dn = ((String) obj).trim();
				// The birth date follows the same midnight rule as in the HL7 reader.
				if (dn != null && dn.length() == 14 && dn.endsWith("000000")) {
					dn = dn.substring(0, dn.length() - 6);
				}
				setDateNaissance(dn);
			}
			obj = rec.getFirstValue("PAT01/P/Sexe");
			if (obj instanceof String) {
				setSexe((String) obj);
			}
			DomElement pn = (DomElement) rec.getFirstValue("PAT01/P/NomDuPatient");
			if (pn != null) {
					DomMappedRecord r = (DomMappedRecord) pn;
					String vnom = (String) r.getFirstValue("NomDeFamille");
					String vprenom = (String) r.getFirstValue("Prenom");
					// The patient name fills both the usual name and the family name; a maiden
					// name, if present, then replaces the family name.
					setNomUsuel(vnom);
					setPrenom(vprenom);
					setNomFamille(vnom);
			}
			obj = rec.getFirstValue("PAT01/P/NomDeJeuneFille");
			if (obj instanceof String) {
				setNomFamille(((String) obj).trim());
			}
			obj = rec.getFirstValue("PAT01/P/INS/Component1");
			if (obj instanceof String) {
				setIns(((String) obj).trim());
			}
			if (debug) {
				System.err.println("PatientBean=" + toString());
			}
		}
		catch(Exception e) {
			if( debug) {
				e.printStackTrace();
			}
			if (throwException) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public String toString() {
		// The options are applied one by one before this bean is converted. This string is also
		// what the debug output of both readers prints.
		JavaXML xmlConv = new JavaXML();
		xmlConv.setFormat("allow-java-encodings=false");
		xmlConv.setFormat("class-comments=false");
		xmlConv.setFormat("xml-header=false");
		xmlConv.setFormat("generate-all=true");
		xmlConv.setFormat("indent=2");
		return	(String) xmlConv.convert(this);
	}


}
