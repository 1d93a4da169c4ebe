package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's CommonCode (com.dmp.common.vihf, not served by any public
 * registry): a coded value of the VIHF token (code, code system, its name, display name), written
 * as an HL7 CE in the SAML attributes.
 */
public class CommonCode {
	String code;
	String codeSystem;
	String codeSystemName;
	String displayName;

	public CommonCode() {
	}

	public CommonCode(String code, String codeSystem, String codeSystemName, String displayName) {
		this.code = code;
		this.codeSystem = codeSystem;
		this.codeSystemName = codeSystemName;
		this.displayName = displayName;
	}

	public String getCode() { return code; }
	public void setCode(String val) { this.code = val; }

	public String getCodeSystem() { return codeSystem; }
	public void setCodeSystem(String val) { this.codeSystem = val; }

	public String getCodeSystemName() { return codeSystemName; }
	public void setCodeSystemName(String val) { this.codeSystemName = val; }

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String val) { this.displayName = val; }
}
