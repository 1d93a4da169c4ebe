package zenvizo.im.pojo;

import java.util.List;

import zenvizo.im.util.BidirectionalList;

/**
 * The extended identity of a subject: its addresses and birth.
 */
public class ExtendedIdentity extends PojoBase {

	private static final long serialVersionUID = 1L;

	Subject subject;
	Birth birth;
	List address = new BidirectionalList(this, "extendedIdentity");

	public void setSubject(Subject val) { subject = val; }
	public Subject getSubject() { return subject; }
	public void setBirth(Birth val) { birth = val; }
	public Birth getBirth() { return birth; }
	public List getAddress() { return address; }
}
