package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB enum TypeBAL of the MSS health directory's web services (not served by any
 * public registry): the kind of mailbox: personal, organisational or applicative.
 */
@XmlType(name = "TypeBAL", namespace = "urn:mss:annuaire:alimentation")
@XmlEnum
public enum TypeBAL {
	@XmlEnumValue("PER")
	PER("PER"),
	@XmlEnumValue("ORG")
	ORG("ORG"),
	@XmlEnumValue("APP")
	APP("APP");

	final String value;

	TypeBAL(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static TypeBAL fromValue(String v) {
		for (TypeBAL c : values())
			if (c.value.equals(v))
				return c;
		throw new IllegalArgumentException(v);
	}
}
