package zenvizo.im.pojo;

import java.util.Date;
import java.util.List;

import zenvizo.im.util.BidirectionalList;

/**
 * A person known to the identity manager: names, birth, sex, administrative data, additional information, extended identity and relationships.
 */
public class Subject extends PojoBase {

	private static final long serialVersionUID = 1L;

	Date birthTime;
	String vitaleBirthTime;
	String sex;
	boolean active;
	Administrative administrative;
	AdditionalInfo additionalInfo;
	ExtendedIdentity extendedIdentity;
	List personName = new BidirectionalList(this, "subject");
	List personalRelationship = new BidirectionalList(this, "owner");

	public void setBirthTime(Date val) { birthTime = val; }
	public Date getBirthTime() { return birthTime; }
	public void setVitaleBirthTime(String val) { vitaleBirthTime = val; }
	public String getVitaleBirthTime() { return vitaleBirthTime; }
	public void setSex(String val) { sex = val; }
	public String getSex() { return sex; }
	public void setActive(boolean val) { active = val; }
	public boolean getActive() { return active; }
	public void setAdministrative(Administrative val) { administrative = val; }
	public Administrative getAdministrative() { return administrative; }
	public void setAdditionalInfo(AdditionalInfo val) { additionalInfo = val; }
	public AdditionalInfo getAdditionalInfo() { return additionalInfo; }
	public void setExtendedIdentity(ExtendedIdentity val) { extendedIdentity = val; }
	public ExtendedIdentity getExtendedIdentity() { return extendedIdentity; }
	public List getPersonName() { return personName; }
	public List getPersonalRelationship() { return personalRelationship; }

	/**
	 * Checks that the subject holds what a demographic message needs: a sex, a birth time and a
	 * first name with a family part.
	 */
	public void check() {
		if (sex == null || sex.length() == 0)
			throw new IllegalStateException("no sex");
		if (birthTime == null)
			throw new IllegalStateException("no birth time");
		if (personName.isEmpty())
			throw new IllegalStateException("no person name");
		List parts = ((PersonName) personName.get(0)).getNamePart();
		for (int i = 0; i < parts.size(); i++)
			if ("F".equals(((NamePart) parts.get(i)).getPartType()) && ((NamePart) parts.get(i)).getPartValue() != null)
				return;
		throw new IllegalStateException("no family name");
	}
}
