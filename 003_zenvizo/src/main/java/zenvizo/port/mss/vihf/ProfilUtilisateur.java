/*
 * User profile code; a CommonCode subtype whose two constructors just hand everything to the
 * parent.
 */
package zenvizo.port.mss.vihf;

import com.dmp.common.vihf.CommonCode;

public class ProfilUtilisateur extends CommonCode {
	public ProfilUtilisateur() {
		super();
	}
	public ProfilUtilisateur(String code, String codeSystem, String codeSystemName, String displayName) {
		super(code, codeSystem, codeSystemName, displayName);
	}
}
