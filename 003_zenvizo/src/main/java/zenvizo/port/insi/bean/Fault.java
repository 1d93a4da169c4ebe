/*
 * Plain holder for the parts of an error returned by a call: code, reason text, node, role and
 * detail strings, with no validation or conversion.
 */
package zenvizo.port.insi.bean;

public class Fault {

	/**
	 * Each field stays null until its setter runs; no field is derived from another.
	 */
	protected String code;
	protected String reason;
	protected String node;
	protected String role;
	protected String detail;
	
	/**
	 * Code Erreur de l'appel
	 * @return
	 */
    public String getCode() {
        return code;
    }
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * Libéllé de du code erreur
	 * @return
	 */
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	
    public String getNode() {
		return node;
	}
	public void setNode(String node) {
		this.node = node;
	}
	
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}

	/** 
	 * Description plus complete de l'erreur
	 */
    public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	
	
}
