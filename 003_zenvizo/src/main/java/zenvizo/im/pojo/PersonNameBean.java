package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of a PersonName: family names (name parts F of origin M), maiden names (F of
 * origin B), given names (G) and the prefix (P).
 */
public class PersonNameBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String[] family;
	String[] maiden;
	String[] given;
	String preffix;

	public void setFamily(String[] val) { family = val; }
	public String[] getFamily() { return family; }
	public void setMaiden(String[] val) { maiden = val; }
	public String[] getMaiden() { return maiden; }
	public void setGiven(String[] val) { given = val; }
	public String[] getGiven() { return given; }
	public void setPreffix(String val) { preffix = val; }
	public String getPreffix() { return preffix; }

	public PersonName createPojo() {
		PersonName pn = new PersonName();
		if (preffix != null)
			addParts(pn, "P", null, new String[] { preffix });
		addParts(pn, "F", "M", family);
		addParts(pn, "F", "B", maiden);
		addParts(pn, "G", null, given);
		return pn;
	}

	static void addParts(PersonName pn, String type, String origin, String[] values) {
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] == null)
				continue;
			NamePart np = new NamePart();
			np.setPartType(type);
			np.setOrigin(origin);
			np.setPartValue(values[i]);
			pn.getNamePart().add(np);
		}
	}
}
