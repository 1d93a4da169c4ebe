package zenvizo.port.dmp;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * KeySelector used by ValidateXmlDsign: takes the public key of the signature's KeyInfo, from a
 * KeyValue or from the certificate of an X509Data (the DMP signatures carry the certificate),
 * when its algorithm matches the signature method.
 */
class KeyValueKeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException {
		if (keyInfo == null) {
			throw new KeySelectorException("Null KeyInfo object!");
		}
		SignatureMethod sm = (SignatureMethod) method;
		for (Object o : keyInfo.getContent()) {
			XMLStructure xs = (XMLStructure) o;
			PublicKey pk = null;
			if (xs instanceof KeyValue) {
				try {
					pk = ((KeyValue) xs).getPublicKey();
				} catch (java.security.KeyException ke) {
					throw new KeySelectorException(ke);
				}
			} else if (xs instanceof X509Data) {
				for (Object d : (List<?>) ((X509Data) xs).getContent()) {
					if (d instanceof X509Certificate) {
						pk = ((X509Certificate) d).getPublicKey();
						break;
					}
				}
			}
			if (pk != null && algEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
				return new SimpleKeySelectorResult(pk);
			}
		}
		throw new KeySelectorException("No KeyValue element found!");
	}

	static boolean algEquals(String algURI, String algName) {
		String uri = algURI.toLowerCase();
		if ("DSA".equalsIgnoreCase(algName)) {
			return uri.contains("dsa-sha");
		}
		if ("RSA".equalsIgnoreCase(algName)) {
			return uri.contains("rsa-sha");
		}
		if ("EC".equalsIgnoreCase(algName)) {
			return uri.contains("ecdsa-sha");
		}
		return false;
	}
}
