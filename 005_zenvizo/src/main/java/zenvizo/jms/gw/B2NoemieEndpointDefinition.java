package zenvizo.jms.gw;

/**
 * A mail account exchanging B2/Noemie files with the health insurance: emailAddress is the
 * account's own address, recipientEmailAddress where the B2 files are sent, numCdc and
 * typeEtablissement identify the sender.
 */
public class B2NoemieEndpointDefinition extends MailEndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String emailAddress;
	String recipientEmailAddress;
	String numCdc;
	String typeEtablissement;

	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String s) { emailAddress = s; }
	public String getRecipientEmailAddress() { return recipientEmailAddress; }
	public void setRecipientEmailAddress(String s) { recipientEmailAddress = s; }
	public String getNumCdc() { return numCdc; }
	public void setNumCdc(String s) { numCdc = s; }
	public String getTypeEtablissement() { return typeEtablissement; }
	public void setTypeEtablissement(String s) { typeEtablissement = s; }
}
