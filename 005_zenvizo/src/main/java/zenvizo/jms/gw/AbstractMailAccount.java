package zenvizo.jms.gw;

import zenvizo.util.MailAccount;

/**
 * A source of the mail accounts to read (a database table for DBMailUtility).
 */
public abstract class AbstractMailAccount
{
	/** the accounts to read, null when there are none */
	public abstract MailAccount[] getMailAccount() throws Exception;
}
