package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of a PersonalRelationship: its code (SE the card holder, EC emergency contact, a
 * legal representative's code …) and the related subject.
 */
public class PersonalRelationshipBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String code;
	SubjectBean subject;

	public void setCode(String val) { code = val; }
	public String getCode() { return code; }
	public void setSubject(SubjectBean val) { subject = val; }
	public SubjectBean getSubject() { return subject; }

	public PersonalRelationship createPojo() {
		PersonalRelationship pr = new PersonalRelationship();
		pr.setCode(code);
		if (subject != null)
			pr.setSubject(subject.createPojo());
		return pr;
	}
}
