package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): a recipient of a broadcast (a mobile or fax number, or a mail address). */
public class Recipient implements java.io.Serializable {
	private String name, address;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
}
