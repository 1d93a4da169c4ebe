package zenvizo.im.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;

/**
 * Computes the INS-C, the identifier computed from a Vitale card's beneficiary: the SHA-256 hash
 * of the normalized first name (upper case, without accents, letters only, cut or padded with
 * spaces to 10 characters), the birth date as 6 characters (yyMMdd, lunar dates kept as written)
 * and the 13 characters of the NIR, read as a number whose 20 last digits make the INS-C; its key
 * is 97 less the INS-C modulo 97, on 2 digits.
 */
public class InscGenerator {

	static final BigInteger MOD20 = BigInteger.TEN.pow(20);

	/**
	 * @param prenom the first name (the first one if several are given)
	 * @param dateNaissance yyMMdd, or ddMMyyyy / yyyyMMdd
	 * @param nir the 13 characters of the NIR
	 * @param cleNir the NIR's key; not part of the seed
	 * @return the INS-C (20 digits) and its key (2 digits)
	 */
	public static String[] computeINSC(String prenom, String dateNaissance, String nir, String cleNir) {
		String seed = normalizeName(prenom) + normalizeDate(dateNaissance) + normalizeNir(nir);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(seed.getBytes(StandardCharsets.ISO_8859_1));
			String insc = new BigInteger(1, hash).mod(MOD20).toString();
			while (insc.length() < 20)
				insc = "0" + insc;
			return new String[] { insc, getClef(insc) };
		}
		catch (Exception x) {
			throw new IllegalStateException("INS-C: " + x, x);
		}
	}

	/**
	 * The key of an INS-C: 97 - (INS-C mod 97), on 2 digits.
	 */
	public static String getClef(String insc) {
		int k = 97 - new BigInteger(insc.trim()).mod(BigInteger.valueOf(97)).intValue();
		return k < 10 ? "0" + k : Integer.toString(k);
	}

	static String normalizeName(String prenom) {
		String p = prenom == null ? "" : prenom.trim();
		// only the first of several first names
		int sep = p.indexOf(' ');
		if (sep != -1)
			p = p.substring(0, sep);
		p = Normalizer.normalize(p, Normalizer.Form.NFD).toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length() && sb.length() < 10; i++) {
			char c = p.charAt(i);
			if (c >= 'A' && c <= 'Z')
				sb.append(c);
		}
		while (sb.length() < 10)
			sb.append(' ');
		return sb.toString();
	}

	static String normalizeDate(String date) {
		String d = date == null ? "" : date.replaceAll("[^0-9]", "");
		if (d.length() == 8) {
			// ddMMyyyy when the last 4 digits are a year, else yyyyMMdd
			int year = Integer.parseInt(d.substring(4));
			if (year >= 1800)
				d = d.substring(6, 8) + d.substring(2, 4) + d.substring(0, 2);
			else
				d = d.substring(2, 8);
		}
		if (d.length() != 6)
			throw new IllegalArgumentException("INS-C: bad birth date '" + date + "'");
		return d;
	}

	static String normalizeNir(String nir) {
		String n = nir == null ? "" : nir.replaceAll("\\s", "").toUpperCase();
		if (n.length() > 13)
			n = n.substring(0, 13);
		if (n.length() != 13)
			throw new IllegalArgumentException("INS-C: bad NIR '" + nir + "'");
		return n;
	}
}
