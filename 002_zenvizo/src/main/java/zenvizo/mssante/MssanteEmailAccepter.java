package zenvizo.mssante;

import java.util.ArrayList;
import java.util.List;

import zenvizo.tools.EmailAccepter;
import zenvizo.tools.SmtpConnection;

/**
 * Tells whether a recipient belongs to the MSSante space: its domain is one of the MSSante
 * domains (mssante.fr and its sub-domains, plus those of the system property
 * "mssante.domains", separated by ',').
 */
public class MssanteEmailAccepter implements EmailAccepter {

	private final List<String> domains = new ArrayList<String>();

	public void initialize() {
		domains.clear();
		domains.add("mssante.fr");
		String extra = System.getProperty("mssante.domains");
		if (extra != null) for (String d : extra.split(",")) if (d.trim().length() > 0) domains.add(d.trim().toLowerCase());
	}

	public int acceptRcpt(String rcpt) {
		if (domains.isEmpty()) initialize();
		String r = rcpt == null ? "" : rcpt.trim().toLowerCase();
		if (r.startsWith("<") && r.endsWith(">")) r = r.substring(1, r.length() - 1);
		int at = r.lastIndexOf('@');
		String domain = at < 0 ? "" : r.substring(at + 1);
		for (String d : domains) if (domain.equals(d) || domain.endsWith("." + d)) return SmtpConnection.ADDR_ACCEPTED;
		return SmtpConnection.ADDR_NO_MSS_REFUSED;
	}
}
