package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Document joint a un retour: identifiant, date d'envoi et contenu (base64)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RetourDoc implements Serializable {
	String id;
	String dateEnvoi;
	String content;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDateEnvoi() {
		return dateEnvoi;
	}
	public void setDateEnvoi(String dateEnvoi) {
		this.dateEnvoi = dateEnvoi;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public Object clone() {
		RetourDoc r = new RetourDoc();
		r.setId(getId());
		r.setDateEnvoi(getDateEnvoi());
		r.setContent(getContent());
		return r;
	}
}
