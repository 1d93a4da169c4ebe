package zenvizo.im.pojo;

/**
 * A telecom of a subject: the equipment (C cell phone, P phone …), the use (H home, W work, E emergency, N e-mail) and the value.
 */
public class Telecom extends PojoBase {

	private static final long serialVersionUID = 1L;

	AdditionalInfo additionalInfo;
	String equipment;
	String use;
	String value;

	public void setAdditionalInfo(AdditionalInfo val) { additionalInfo = val; }
	public AdditionalInfo getAdditionalInfo() { return additionalInfo; }
	public void setEquipment(String val) { equipment = val; }
	public String getEquipment() { return equipment; }
	public void setUse(String val) { use = val; }
	public String getUse() { return use; }
	public void setValue(String val) { value = val; }
	public String getValue() { return value; }
}
