package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of a Telecom: equipment (C cell phone, P phone, E e-mail …), use (H home, W work,
 * E emergency, N e-mail) and value. The kinds (HomePhoneBean, MobilePhoneBean, WorkPhoneBean,
 * EmergencyPhoneBean, EMailBean) hold their own equipment and use.
 */
public class TelecomBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String equipment;
	String use;
	String value;

	public void setEquipment(String val) { equipment = val; }
	public String getEquipment() { return equipment; }
	public void setUse(String val) { use = val; }
	public String getUse() { return use; }
	public void setValue(String val) { value = val; }
	public String getValue() { return value; }

	/**
	 * The bean of the kind that the telecom's equipment and use name; one that names no kind keeps
	 * them as they are.
	 */
	public static TelecomBean createBean(Telecom t) {
		TelecomBean b;
		if ("N".equals(t.getUse()) || "E".equals(t.getEquipment()))
			b = new EMailBean();
		else if ("C".equals(t.getEquipment()))
			b = new MobilePhoneBean();
		else if ("P".equals(t.getEquipment()) && "H".equals(t.getUse()))
			b = new HomePhoneBean();
		else if ("P".equals(t.getEquipment()) && "W".equals(t.getUse()))
			b = new WorkPhoneBean();
		else if ("P".equals(t.getEquipment()) && "E".equals(t.getUse()))
			b = new EmergencyPhoneBean();
		else {
			b = new TelecomBean();
			b.setEquipment(t.getEquipment());
			b.setUse(t.getUse());
		}
		b.setValue(t.getValue());
		return b;
	}

	public Telecom createPojo() {
		Telecom t = new Telecom();
		t.setEquipment(equipment);
		t.setUse(use);
		t.setValue(value);
		return t;
	}
}
