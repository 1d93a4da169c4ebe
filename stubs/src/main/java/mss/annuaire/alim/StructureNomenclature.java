package mss.annuaire.alim;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class StructureNomenclature of the MSS health directory's web services (not served by any
 * public registry): a coded value of a nomenclature (code, code system, its name, display name).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StructureNomenclature", namespace = "urn:mss:annuaire:alimentation")
public class StructureNomenclature {
	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String code;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String codeSystem;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String codeSystemName;

	@XmlElement(namespace = "urn:mss:annuaire:alimentation")
	protected String displayName;

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String value) {
		this.codeSystem = value;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public void setCodeSystemName(String value) {
		this.codeSystemName = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}
}
