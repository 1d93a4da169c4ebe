package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of an ExtendedIdentity: the birth and the preferred addresses, first one first.
 */
public class ExtendedIdentityBean implements Serializable {

	private static final long serialVersionUID = 1L;

	BirthBean birth;
	PreferrerdAddressBean[] preferedAddress;

	public void setBirth(BirthBean val) { birth = val; }
	public BirthBean getBirth() { return birth; }
	public void setPreferedAddress(PreferrerdAddressBean[] val) { preferedAddress = val; }
	public PreferrerdAddressBean[] getPreferedAddress() { return preferedAddress; }

	public ExtendedIdentity createPojo() {
		ExtendedIdentity ei = new ExtendedIdentity();
		if (birth != null)
			ei.setBirth(birth.createPojo());
		for (int i = 0; preferedAddress != null && i < preferedAddress.length; i++)
			ei.getAddress().add(preferedAddress[i].createPojo());
		return ei;
	}
}
