package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of a subject's Administrative data: its id, status and whether its owner validated it.
 */
public class AdministrativeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String subjectId;
	String status;
	boolean ownerValidated;

	public void setSubjectId(String val) { subjectId = val; }
	public String getSubjectId() { return subjectId; }
	public void setStatus(String val) { status = val; }
	public String getStatus() { return status; }
	public void setOwnerValidated(boolean val) { ownerValidated = val; }
	public boolean getOwnerValidated() { return ownerValidated; }

	public Administrative createPojo() {
		Administrative a = new Administrative();
		a.setSubjectId(subjectId);
		a.setStatus(status);
		a.setOwnerValidated(ownerValidated);
		return a;
	}
}
