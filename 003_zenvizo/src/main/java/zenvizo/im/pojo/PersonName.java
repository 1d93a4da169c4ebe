package zenvizo.im.pojo;

import java.util.List;

import zenvizo.im.util.BidirectionalList;

/**
 * A name of a subject, made of its parts (family, given …).
 */
public class PersonName extends PojoBase {

	private static final long serialVersionUID = 1L;

	Subject subject;
	List namePart = new BidirectionalList(this, "personName");

	public void setSubject(Subject val) { subject = val; }
	public Subject getSubject() { return subject; }
	public List getNamePart() { return namePart; }
}
