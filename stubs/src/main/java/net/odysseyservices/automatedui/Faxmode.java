package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): the fax resolution of a broadcast. */
public class Faxmode implements java.io.Serializable {
	private final String value;

	protected Faxmode(String value) { this.value = value; }

	public static final Faxmode low = new Faxmode("low");
	public static final Faxmode high = new Faxmode("high");

	public String getValue() { return value; }
	public String toString() { return value; }
}
