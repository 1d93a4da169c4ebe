/*
 * VIHF profile code; a CommonCode subtype whose two constructors only delegate to the parent.
 */
package zenvizo.port.mss.vihf;

import com.dmp.common.vihf.CommonCode;

public class ProfilVIHF extends CommonCode {
	public ProfilVIHF() {
		super();
	}
	public ProfilVIHF(String code, String codeSystem, String codeSystemName, String displayName) {
		super(code, codeSystem, codeSystemName, displayName);
	}
}
