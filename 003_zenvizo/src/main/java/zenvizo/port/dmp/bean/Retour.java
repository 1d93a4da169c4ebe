package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Resultat d'une operation DMP: statut (SUCCESS, FAILED), code, libelle et donnees
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Retour implements Serializable {
	String status;
	String code;
	String libelle;
	RetourDatas datas;

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLibelle() {
		return libelle;
	}
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	public RetourDatas getDatas() {
		return datas;
	}
	public void setDatas(RetourDatas datas) {
		this.datas = datas;
	}

	/**
	 * The datas, if any, are cloned too (RetourDatas.clone copies its documents).
	 */
	@Override
	public Object clone() {
		Retour r = new Retour();
		r.setStatus(getStatus());
		r.setCode(getCode());
		r.setLibelle(getLibelle());
		if (getDatas() != null)
			r.setDatas((RetourDatas) getDatas().clone());
		return r;
	}
}
