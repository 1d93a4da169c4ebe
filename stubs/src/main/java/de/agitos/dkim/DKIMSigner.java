/*
 * Stand-in for de.agitos.dkim.DKIMSigner of "DKIM for JavaMail" (not served by Maven Central):
 * the DKIM signer of a domain and selector with its RSA private key (a PKCS#8 file, DER or PEM),
 * handed on to the served fork of that library, net.markenwerk:utils-mail-dkim. The domain's
 * published key is not looked up in DNS.
 */
package de.agitos.dkim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import net.markenwerk.utils.mail.dkim.DkimSigner;

public class DKIMSigner
{
	private final DkimSigner delegate;

	public DKIMSigner(String signingDomain, String selector, String privateKeyFile) throws IOException, GeneralSecurityException
	{
		this(signingDomain, selector, readKey(privateKeyFile));
	}

	public DKIMSigner(String signingDomain, String selector, PrivateKey privateKey) throws GeneralSecurityException
	{
		if (!(privateKey instanceof RSAPrivateKey))
			throw new GeneralSecurityException("DKIM needs an RSA private key");
		try
		{
			delegate = new DkimSigner(signingDomain, selector, (RSAPrivateKey) privateKey);
		}
		catch (Exception e)
		{
			throw new GeneralSecurityException(e.getMessage(), e);
		}
		delegate.setCheckDomainKey(false);
	}

	private static PrivateKey readKey(String file) throws IOException, GeneralSecurityException
	{
		byte[] data = Files.readAllBytes(Paths.get(file));
		String text = new String(data, "US-ASCII");
		if (text.contains("-----BEGIN"))
		{
			if (text.contains("BEGIN RSA PRIVATE KEY"))
				throw new GeneralSecurityException("PKCS#1 key: convert it to PKCS#8 (openssl pkcs8 -topk8 -nocrypt)");
			String b64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			data = Base64.getDecoder().decode(b64);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
	}

	public void setBodyCanonicalization(Canonicalization canonicalization)
	{
		delegate.setBodyCanonicalization(canonicalization.delegate);
	}

	public void setHeaderCanonicalization(Canonicalization canonicalization)
	{
		delegate.setHeaderCanonicalization(canonicalization.delegate);
	}

	DkimSigner getDelegate()
	{
		return delegate;
	}
}
