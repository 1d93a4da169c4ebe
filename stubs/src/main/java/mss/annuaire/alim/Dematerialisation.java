package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB enum Dematerialisation of the MSS health directory's web services (not served by any
 * public registry): whether the mailbox accepts dematerialised documents.
 */
@XmlType(name = "Dematerialisation", namespace = "urn:mss:annuaire:alimentation")
@XmlEnum
public enum Dematerialisation {
	@XmlEnumValue("true")
	TRUE("true"),
	@XmlEnumValue("false")
	FALSE("false");

	final String value;

	Dematerialisation(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static Dematerialisation fromValue(String v) {
		for (Dematerialisation c : values())
			if (c.value.equals(v))
				return c;
		throw new IllegalArgumentException(v);
	}
}
