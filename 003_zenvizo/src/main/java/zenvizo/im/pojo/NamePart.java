package zenvizo.im.pojo;

/**
 * A part of a person name: its type (F family, G given, P prefix …), value and origin (B birth, M marriage, U usage, C chosen).
 */
public class NamePart extends PojoBase {

	private static final long serialVersionUID = 1L;

	PersonName personName;
	String partType;
	String partValue;
	String origin;

	public void setPersonName(PersonName val) { personName = val; }
	public PersonName getPersonName() { return personName; }
	public void setPartType(String val) { partType = val; }
	public String getPartType() { return partType; }
	public void setPartValue(String val) { partValue = val; }
	public String getPartValue() { return partValue; }
	public void setOrigin(String val) { origin = val; }
	public String getOrigin() { return origin; }
}
