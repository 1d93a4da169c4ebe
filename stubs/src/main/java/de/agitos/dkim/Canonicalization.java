/*
 * Stand-in for de.agitos.dkim.Canonicalization of "DKIM for JavaMail" (not served by Maven
 * Central): the two DKIM canonicalizations (RFC 6376), handed on to the served fork of that
 * library, net.markenwerk:utils-mail-dkim.
 */
package de.agitos.dkim;

public enum Canonicalization
{
	SIMPLE(net.markenwerk.utils.mail.dkim.Canonicalization.SIMPLE),
	RELAXED(net.markenwerk.utils.mail.dkim.Canonicalization.RELAXED);

	final net.markenwerk.utils.mail.dkim.Canonicalization delegate;

	Canonicalization(net.markenwerk.utils.mail.dkim.Canonicalization delegate)
	{
		this.delegate = delegate;
	}
}
