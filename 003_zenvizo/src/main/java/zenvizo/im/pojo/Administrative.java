package zenvizo.im.pojo;

/**
 * The administrative data of a subject: its identifier, status and who created it.
 */
public class Administrative extends PojoBase {

	private static final long serialVersionUID = 1L;

	Subject subject;
	String subjectId;
	String status;
	boolean ownerValidated;
	String creatorId;
	PersonName creatorName;
	String creatorCode;

	public void setSubject(Subject val) { subject = val; }
	public Subject getSubject() { return subject; }
	public void setSubjectId(String val) { subjectId = val; }
	public String getSubjectId() { return subjectId; }
	public void setStatus(String val) { status = val; }
	public String getStatus() { return status; }
	public void setOwnerValidated(boolean val) { ownerValidated = val; }
	public boolean getOwnerValidated() { return ownerValidated; }
	public void setCreatorId(String val) { creatorId = val; }
	public String getCreatorId() { return creatorId; }
	public void setCreatorName(PersonName val) { creatorName = val; }
	public PersonName getCreatorName() { return creatorName; }
	public void setCreatorCode(String val) { creatorCode = val; }
	public String getCreatorCode() { return creatorCode; }
}
