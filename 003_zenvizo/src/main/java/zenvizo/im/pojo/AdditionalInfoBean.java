package zenvizo.im.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The plain form of a subject's AdditionalInfo: marital status, deceased flag, the social security
 * numbers and INS-C (instance identifiers of type SS and INSC) and the telecoms, given either all
 * together or sorted by kind (home, mobile, work, emergency phones, e-mails).
 */
public class AdditionalInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String maritalStatus;
	boolean deceased;
	SocialSecurityBean[] socialSecurity;
	InscBean[] insc;
	TelecomBean[] telecom;
	HomePhoneBean[] homePhone;
	MobilePhoneBean[] mobilePhone;
	WorkPhoneBean[] workPhone;
	EmergencyPhoneBean[] emergencyPhone;
	EMailBean[] eMail;

	public void setMaritalStatus(String val) { maritalStatus = val; }
	public String getMaritalStatus() { return maritalStatus; }
	public void setDeceased(boolean val) { deceased = val; }
	public boolean getDeceased() { return deceased; }
	public void setSocialSecurity(SocialSecurityBean[] val) { socialSecurity = val; }
	public SocialSecurityBean[] getSocialSecurity() { return socialSecurity; }
	public void setInsc(InscBean[] val) { insc = val; }
	public InscBean[] getInsc() { return insc; }
	public void setTelecom(TelecomBean[] val) { telecom = val; }
	public TelecomBean[] getTelecom() { return telecom; }
	public void setHomePhone(HomePhoneBean[] val) { homePhone = val; }
	public HomePhoneBean[] getHomePhone() { return homePhone; }
	public void setMobilePhone(MobilePhoneBean[] val) { mobilePhone = val; }
	public MobilePhoneBean[] getMobilePhone() { return mobilePhone; }
	public void setWorkPhone(WorkPhoneBean[] val) { workPhone = val; }
	public WorkPhoneBean[] getWorkPhone() { return workPhone; }
	public void setEmergencyPhone(EmergencyPhoneBean[] val) { emergencyPhone = val; }
	public EmergencyPhoneBean[] getEmergencyPhone() { return emergencyPhone; }
	public void setEMail(EMailBean[] val) { eMail = val; }
	public EMailBean[] getEMail() { return eMail; }

	public AdditionalInfo createPojo() {
		AdditionalInfo ai = new AdditionalInfo();
		ai.setMaritalStatus(maritalStatus);
		ai.setDeceased(deceased);
		for (int i = 0; socialSecurity != null && i < socialSecurity.length; i++)
			ai.getInstanceIdentifier().add(socialSecurity[i].createPojo());
		for (int i = 0; insc != null && i < insc.length; i++)
			ai.getInstanceIdentifier().add(insc[i].createPojo());
		addTelecoms(ai.getTelecom(), telecom);
		addTelecoms(ai.getTelecom(), homePhone);
		addTelecoms(ai.getTelecom(), mobilePhone);
		addTelecoms(ai.getTelecom(), workPhone);
		addTelecoms(ai.getTelecom(), emergencyPhone);
		addTelecoms(ai.getTelecom(), eMail);
		return ai;
	}

	static void addTelecoms(List list, TelecomBean[] tels) {
		for (int i = 0; tels != null && i < tels.length; i++)
			list.add(tels[i].createPojo());
	}
}
