package zenvizo.im.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * The plain (array based) form of a Subject, as the DMP port exchanges it (DmpBean): createPojo
 * builds the Subject with its names, administrative data, additional information, extended
 * identity and relationships.
 */
public class SubjectBean implements Serializable {

	private static final long serialVersionUID = 1L;

	Date birthTime;
	String vitaleBirthTime;
	String sex;
	AdministrativeBean administrative;
	AdditionalInfoBean additionalInfo;
	ExtendedIdentityBean extendedIdentity;
	PersonNameBean[] personName;
	PersonalRelationshipBean[] personalRelationship;

	public void setBirthTime(Date val) { birthTime = val; }
	public Date getBirthTime() { return birthTime; }
	public void setVitaleBirthTime(String val) { vitaleBirthTime = val; }
	public String getVitaleBirthTime() { return vitaleBirthTime; }
	public void setSex(String val) { sex = val; }
	public String getSex() { return sex; }
	public void setAdministrative(AdministrativeBean val) { administrative = val; }
	public AdministrativeBean getAdministrative() { return administrative; }
	public void setAdditionalInfo(AdditionalInfoBean val) { additionalInfo = val; }
	public AdditionalInfoBean getAdditionalInfo() { return additionalInfo; }
	public void setExtendedIdentity(ExtendedIdentityBean val) { extendedIdentity = val; }
	public ExtendedIdentityBean getExtendedIdentity() { return extendedIdentity; }
	public void setPersonName(PersonNameBean[] val) { personName = val; }
	public PersonNameBean[] getPersonName() { return personName; }
	public void setPersonalRelationship(PersonalRelationshipBean[] val) { personalRelationship = val; }
	public PersonalRelationshipBean[] getPersonalRelationship() { return personalRelationship; }

	/** Appends a name after the ones already set. */
	public void addPersonName(PersonNameBean val) {
		int n = personName == null ? 0 : personName.length;
		PersonNameBean[] names = new PersonNameBean[n + 1];
		if (n > 0)
			System.arraycopy(personName, 0, names, 0, n);
		names[n] = val;
		personName = names;
	}

	public Subject createPojo() {
		Subject s = new Subject();
		s.setBirthTime(birthTime);
		s.setVitaleBirthTime(vitaleBirthTime);
		s.setSex(sex);
		if (administrative != null)
			s.setAdministrative(administrative.createPojo());
		if (additionalInfo != null)
			s.setAdditionalInfo(additionalInfo.createPojo());
		if (extendedIdentity != null)
			s.setExtendedIdentity(extendedIdentity.createPojo());
		for (int i = 0; personName != null && i < personName.length; i++)
			s.getPersonName().add(personName[i].createPojo());
		for (int i = 0; personalRelationship != null && i < personalRelationship.length; i++)
			s.getPersonalRelationship().add(personalRelationship[i].createPojo());
		return s;
	}
}
