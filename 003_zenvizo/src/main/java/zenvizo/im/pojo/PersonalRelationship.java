package zenvizo.im.pojo;

/**
 * A relationship of a subject with another person (its code, e.g. SE the Vitale card holder, EC emergency contact, or a legal representative), and that person.
 */
public class PersonalRelationship extends PojoBase {

	private static final long serialVersionUID = 1L;

	Subject owner;
	String code;
	Subject subject;

	public void setOwner(Subject val) { owner = val; }
	public Subject getOwner() { return owner; }
	public void setCode(String val) { code = val; }
	public String getCode() { return code; }
	public void setSubject(Subject val) { subject = val; }
	public Subject getSubject() { return subject; }

	/**
	 * The HL7 personal relationship role code of a relationship code; a code without equivalent is
	 * given as it is.
	 */
	public static String getRoleCode(String code) {
		if (code == null)
			return null;
		for (int i = 0; i < ROLES.length; i++)
			if (ROLES[i][0].equalsIgnoreCase(code))
				return ROLES[i][1];
		return code;
	}

	static final String[][] ROLES = { { "EC", "ECON" }, { "PE", "FTH" }, { "PERE", "FTH" }, { "ME", "MTH" }, { "MERE", "MTH" },
		{ "TU", "GUARD" }, { "TUTEUR", "GUARD" }, { "CU", "GUARD" }, { "CO", "SPS" }, { "EN", "CHILD" }, { "FA", "FAMMEMB" } };
}
