package zenvizo.jms.gw;

/**
 * A mail account of the HPRIM Net network: emailAddress is the account's own address,
 * recipientEmailAddress the address that the messages are written to.
 */
public class HprimNetEndpointDefinition extends MailEndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String emailAddress;
	String recipientEmailAddress;

	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String s) { emailAddress = s; }
	public String getRecipientEmailAddress() { return recipientEmailAddress; }
	public void setRecipientEmailAddress(String s) { recipientEmailAddress = s; }
}
