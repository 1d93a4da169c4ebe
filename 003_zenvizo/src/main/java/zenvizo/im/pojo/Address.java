package zenvizo.im.pojo;

import java.util.List;

import zenvizo.im.util.BidirectionalList;

/**
 * An address, made of its parts.
 */
public class Address extends PojoBase {

	private static final long serialVersionUID = 1L;

	ExtendedIdentity extendedIdentity;
	List addressPart = new BidirectionalList(this, "address");

	public void setExtendedIdentity(ExtendedIdentity val) { extendedIdentity = val; }
	public ExtendedIdentity getExtendedIdentity() { return extendedIdentity; }
	public List getAddressPart() { return addressPart; }
}
