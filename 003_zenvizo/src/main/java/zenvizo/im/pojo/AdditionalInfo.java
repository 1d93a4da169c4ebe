package zenvizo.im.pojo;

import java.util.List;

import zenvizo.im.util.BidirectionalList;

/**
 * Additional information on a subject: its identifiers, telecoms, marital status and remarks.
 */
public class AdditionalInfo extends PojoBase {

	private static final long serialVersionUID = 1L;

	Subject subject;
	String maritalStatus;
	String remarks;
	boolean deceased;
	List instanceIdentifier = new BidirectionalList(this, "additionalInfo");
	List telecom = new BidirectionalList(this, "additionalInfo");

	public void setSubject(Subject val) { subject = val; }
	public Subject getSubject() { return subject; }
	public void setMaritalStatus(String val) { maritalStatus = val; }
	public String getMaritalStatus() { return maritalStatus; }
	public void setRemarks(String val) { remarks = val; }
	public String getRemarks() { return remarks; }
	public void setDeceased(boolean val) { deceased = val; }
	public boolean getDeceased() { return deceased; }
	public List getInstanceIdentifier() { return instanceIdentifier; }
	public List getTelecom() { return telecom; }
}
