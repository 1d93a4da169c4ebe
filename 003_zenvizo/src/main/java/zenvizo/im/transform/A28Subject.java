package zenvizo.im.transform;

import java.util.Date;

import zenvizo.im.pojo.AdditionalInfo;
import zenvizo.im.pojo.Address;
import zenvizo.im.pojo.AddressPart;
import zenvizo.im.pojo.Administrative;
import zenvizo.im.pojo.Birth;
import zenvizo.im.pojo.ExtendedIdentity;
import zenvizo.im.pojo.InstanceIdentifier;
import zenvizo.im.pojo.NamePart;
import zenvizo.im.pojo.PersonName;
import zenvizo.im.pojo.Subject;
import zenvizo.im.pojo.Telecom;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Reads the patient of an HL7 v2 ADT^A28 message (record ADT-A28, key HL7_MSG; its PID segment)
 * into a Subject: names, sex, birth time and place, addresses, telecoms, marital status, death
 * indicator and identifiers (an INS becomes the administrative subject id).
 */
public class A28Subject extends JimTransformer {

	/**
	 * Fills subject from the message's PID and returns it; a message without PID leaves it as it
	 * is. Administrative, additional information and extended identity are created when missing.
	 */
	public Subject transform(DomMappedRecord rec, Subject subject) {
		DomMappedRecord pid = (DomMappedRecord) rec.getFirst("PID");
		if (pid == null)
			return subject;
		if (subject.getAdministrative() == null) {
			subject.setAdministrative(new Administrative());
			subject.getAdministrative().setSubject(subject);
		}
		if (subject.getAdditionalInfo() == null) {
			subject.setAdditionalInfo(new AdditionalInfo());
			subject.getAdditionalInfo().setSubject(subject);
		}
		if (subject.getExtendedIdentity() == null) {
			subject.setExtendedIdentity(new ExtendedIdentity());
			subject.getExtendedIdentity().setSubject(subject);
		}
		Object ver = rec.getFirstValue("MSH/VersionId");
		if (ver instanceof DomMappedRecord)
			ver = ((DomMappedRecord) ver).getFirstValue("VersionID");
		boolean v25 = ver instanceof String && ((String) ver).startsWith("2.5");

		setNames(pid, subject, v25);
		String s = text(pid.getFirstValue("Sex"));
		if (s != null)
			subject.setSex(s);
		s = text(pid.getFirstValue("DateTimeOfBirth/Time"));
		if (s == null)
			s = text(pid.getFirstValue("DateTimeOfBirth"));
		if (s != null) {
			Date d = new Date();
			parseDate(s, d);
			subject.setBirthTime(d);
		}
		s = text(pid.getFirstValue("BirthPlace"));
		if (s != null) {
			Birth b = new Birth();
			b.setPlace(s);
			b.setExtendedIdentity(subject.getExtendedIdentity());
			subject.getExtendedIdentity().setBirth(b);
		}
		setAddresses(pid, subject.getExtendedIdentity());
		AdditionalInfo ai = subject.getAdditionalInfo();
		setTelecoms(pid.get("PhoneNumberHome"), "H", ai);
		setTelecoms(pid.get("PhoneNumberBusiness"), "W", ai);
		s = text(pid.getFirstValue("MaritalStatus"));
		if (s != null)
			ai.setMaritalStatus(s);
		if ("Y".equals(text(pid.getFirstValue("PatientDeathIndicator"))))
			ai.setDeceased(true);
		setIdentifiers(pid, subject);
		return subject;
	}

	// PID-5: the birth name (type M, or L from HL7 2.5 on) is a family part of origin B, the usual
	// name (type D, L before 2.5, or no type) one of origin M; the first given name once.
	void setNames(DomMappedRecord pid, Subject subject, boolean v25) {
		DomElement[] de = (DomElement[]) pid.get("PatientName");
		PersonName pn = null;
		boolean givenSet = false;
		for (int i = 0; de != null && i < de.length; i++) {
			if (!(de[i] instanceof DomMappedRecord))
				continue;
			DomMappedRecord r = (DomMappedRecord) de[i];
			String fam = text(r.getFirstValue("FamilyName/Surname"));
			if (fam == null)
				fam = text(r.getFirstValue("FamilyName"));
			String given = text(r.getFirstValue("GivenName"));
			if (fam == null && given == null)
				continue;
			String type = text(r.getFirstValue("NameTypeCode"));
			String origin = "M".equals(type) || ("L".equals(type) && v25) ? "B" : "M";
			if (pn == null) {
				pn = new PersonName();
				subject.getPersonName().add(pn);
			}
			if (fam != null)
				addNamePart(pn, "F", origin, fam);
			if (given != null && !givenSet)
				addNamePart(pn, "G", null, given);
			givenSet |= given != null;
		}
	}

	static void addNamePart(PersonName pn, String type, String origin, String value) {
		NamePart np = new NamePart();
		np.setPartType(type);
		np.setOrigin(origin);
		np.setPartValue(value);
		pn.getNamePart().add(np);
	}

	// PID-11: street line L (or house number H and street name S), other designation A, zip Z,
	// city T, country C; birth-place addresses (types BDL, BR, N) become the birth address.
	void setAddresses(DomMappedRecord pid, ExtendedIdentity ei) {
		DomElement[] de = (DomElement[]) pid.get("PatientAddress");
		for (int i = 0; de != null && i < de.length; i++) {
			if (!(de[i] instanceof DomMappedRecord))
				continue;
			DomMappedRecord r = (DomMappedRecord) de[i];
			Address a = new Address();
			Object street = r.getFirstValue("StreetAddress");
			if (street instanceof DomMappedRecord) {
				DomMappedRecord sr = (DomMappedRecord) street;
				addAddressPart(a, "L", text(sr.getFirstValue("StreetorMailingAddress")));
				addAddressPart(a, "H", text(sr.getFirstValue("DwellingNumber")));
				addAddressPart(a, "S", text(sr.getFirstValue("StreetName")));
			}
			else
				addAddressPart(a, "L", text(street));
			addAddressPart(a, "A", text(r.getFirstValue("OtherDesignation")));
			String zip = text(r.getFirstValue("ZipOrPostalCode"));
			addAddressPart(a, "Z", zip != null ? zip : text(r.getFirstValue("RipOrPostalCode")));
			addAddressPart(a, "T", text(r.getFirstValue("City")));
			addAddressPart(a, "C", text(r.getFirstValue("Country")));
			if (a.getAddressPart().isEmpty())
				continue;
			String type = text(r.getFirstValue("AddressType"));
			if ("BDL".equals(type) || "BR".equals(type) || "N".equals(type)) {
				if (ei.getBirth() == null) {
					ei.setBirth(new Birth());
					ei.getBirth().setExtendedIdentity(ei);
				}
				ei.getBirth().setBirthAddress(a);
			}
			else
				ei.getAddress().add(a);
		}
	}

	static void addAddressPart(Address a, String type, String value) {
		if (value == null)
			return;
		AddressPart ap = new AddressPart();
		ap.setPartType(type);
		ap.setPartValue(value);
		a.getAddressPart().add(ap);
	}

	// PID-13/14: equipment PH gives P, CP C (mobile), FX F, MD M, Internet E (e-mail); use WPN W,
	// EMR E, else the field's own use; an e-mail address is a telecom of its own.
	static void setTelecoms(Object field, String use, AdditionalInfo ai) {
		if (!(field instanceof DomElement[]))
			return;
		DomElement[] de = (DomElement[]) field;
		for (int i = 0; i < de.length; i++) {
			String number = null, equip = null, email = null, u = use;
			if (de[i] instanceof DomMappedRecord) {
				DomMappedRecord r = (DomMappedRecord) de[i];
				number = text(r.getFirstValue("Text"));
				equip = text(r.getFirstValue("TelecommunicationEquipType"));
				email = text(r.getFirstValue("EmailAddress"));
				String uc = text(r.getFirstValue("TelecommunicationUseCode"));
				if ("WPN".equals(uc))
					u = "W";
				else if ("EMR".equals(uc))
					u = "E";
			}
			else
				number = text(de[i]);
			if (number != null) {
				String eq = "P";
				if ("CP".equals(equip))
					eq = "C";
				else if ("FX".equals(equip))
					eq = "F";
				else if ("MD".equals(equip))
					eq = "M";
				else if ("Internet".equals(equip) || "X.400".equals(equip))
					eq = "E";
				addTelecom(ai, eq, u, number);
			}
			if (email != null)
				addTelecom(ai, "E", u, email);
		}
	}

	static void addTelecom(AdditionalInfo ai, String equipment, String use, String value) {
		Telecom t = new Telecom();
		t.setEquipment(equipment);
		t.setUse(use);
		t.setValue(value);
		ai.getTelecom().add(t);
	}

	// PID-3: an INS (type INS, INS-C, INS-NIR ... or an INS OID 1.2.250.1.213.1.4.*) is the
	// administrative subject id, the first one found; every identifier is also kept as an
	// instance identifier (type, value, issuer).
	static void setIdentifiers(DomMappedRecord pid, Subject subject) {
		DomElement[] de = (DomElement[]) pid.get("PatientIdentifierList");
		for (int i = 0; de != null && i < de.length; i++) {
			if (!(de[i] instanceof DomMappedRecord))
				continue;
			DomMappedRecord r = (DomMappedRecord) de[i];
			String id = text(r.getFirstValue("Id"));
			if (id == null)
				continue;
			String type = text(r.getFirstValue("IdentifierTypeCode"));
			String oid = text(r.getFirstValue("AssigningAuthority/UniversalId"));
			String ns = text(r.getFirstValue("AssigningAuthority/NamespaceId"));
			boolean ins = (type != null && type.startsWith("INS")) || (oid != null && oid.startsWith("1.2.250.1.213.1.4."));
			if (ins && subject.getAdministrative().getSubjectId() == null)
				subject.getAdministrative().setSubjectId(id);
			InstanceIdentifier ii = new InstanceIdentifier();
			ii.setType(type != null ? type : (ins ? "INS" : "PI"));
			ii.setValue(id);
			ii.setIssuedBy(oid != null ? oid : ns);
			subject.getAdditionalInfo().getInstanceIdentifier().add(ii);
		}
	}

	// The trimmed text of a value (a string or a data element); null when empty or a record.
	static String text(Object o) {
		if (o instanceof DomElement[])
			o = ((DomElement[]) o).length > 0 ? ((DomElement[]) o)[0] : null;
		if (o instanceof DomData)
			o = ((DomData) o).getValue();
		if (!(o instanceof String))
			return null;
		String s = ((String) o).trim();
		return s.length() == 0 ? null : s;
	}
}
