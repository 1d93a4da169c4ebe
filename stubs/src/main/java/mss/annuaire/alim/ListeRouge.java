package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB enum ListeRouge of the MSS health directory's web services (not served by any
 * public registry): whether the mailbox is left out of the public directory.
 */
@XmlType(name = "ListeRouge", namespace = "urn:mss:annuaire:alimentation")
@XmlEnum
public enum ListeRouge {
	@XmlEnumValue("true")
	TRUE("true"),
	@XmlEnumValue("false")
	FALSE("false");

	final String value;

	ListeRouge(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static ListeRouge fromValue(String v) {
		for (ListeRouge c : values())
			if (c.value.equals(v))
				return c;
		throw new IllegalArgumentException(v);
	}
}
