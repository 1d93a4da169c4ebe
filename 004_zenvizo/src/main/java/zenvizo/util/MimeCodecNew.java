package zenvizo.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * parseur de MIME. Permet de decoder en utilisant un charset donne.
 * <br/>
 * run with option -d: <br/>
 * <pre>
 *  java MimeCodecNew -d encoded_string
 * </pre>
 * <br/>
 * ou avec la methode statique getCharset(String)
 */
@ClassVersion(date = { "20/04/2014", "11/09/2020" }, reason = { "bug fixed : multiple '=? ?=' sequence are now correclty processed", "bug fixed : charset in decode" })
public class MimeCodecNew {
	/**
	 * decode d'une sequence MIME
	 * 
	 * @param value la chaine de caracteres
	 * @return la chaine decodee
	 */
	public static String decode(final String value) {
		// Null input yields null; input without both "=?" and "?=" is returned unchanged.
		if (value == null) {
			return null;
		}

		if ((value.indexOf("=?") == -1) || (value.indexOf("?=") == -1)) {
			return value;
		}
		int debut = 0;
		int fin = 0;
		int last = 0;
		final StringBuilder sb = new StringBuilder();
		while ((debut = value.indexOf("=?", debut)) >= 0) {
			// idx skips the charset and then the encoding token, so the "?=" search begins just after the
			// separator before the encoded text rather than matching an earlier "?".
			int idx = debut + 2;
			while (idx < value.length() && value.charAt(idx) != '?') {
				idx++;
			}
			idx++;
			while (idx < value.length() && value.charAt(idx) != '?') {
				idx++;
			}
			// This method always writes its parsing trace to stderr, with no flag to turn it off.
			System.err.println("idx=" + idx + " debut+2=" + (debut + 2));
			fin = value.indexOf("?=", idx + 1);
			System.err.println("debut=" + debut + " fin=" + fin);
			if (fin == -1) {
				break;
			}
			final String between = value.substring(last, debut);
			if (last == 0 || between.trim().length() > 0) {
				sb.append(between);
			}
			// content keeps the delimiters for QCodec, while s holds only the inner
			// charset?type?text portion for tokenizing.
			String content = value.substring(debut, fin + 2);
			System.err.println("content=[ " + content + " ]");
			String s = value.substring(debut + 2, fin);
			System.err.println("s=[ " + s + " ]");
			// Advancing past "?=" before decoding ensures the loop moves forward even when
			// decoding fails and nothing is appended.
			debut = fin + 2;
			last = debut;
			final StringParser sp = new StringParser(s, "?");
			final String charset = sp.nextToken();
			System.err.println("charset=[ " + charset + " ]");

			final String encoding = sp.nextToken();
			System.err.println("encoding=[ " + encoding + " ]");
			System.err.println("str=[ " + value + " ]");
			// Encodings other than Q or B, in any case, are skipped and add nothing to the output.
			if ("Q".equalsIgnoreCase(encoding)) {
				QCodec codec;
				if (!StringUtility.isEmpty(charset)) {
					codec = new QCodec(charset);
				} else {
					codec = new QCodec();
				}
				try {
					s = codec.decode(content);
					sb.append(s);
				} catch (final DecoderException e) {
				}
			} else if ("B".equalsIgnoreCase(encoding)) {
				// The B branch rebuilds the delimiters around s, so its input matches what content
				// already holds.
				final BCodec codec = new BCodec();
				try {
					s = codec.decode("=?" + s + "?=");
					sb.append(s);
				} catch (final DecoderException de) {

				}
			}
		}
		sb.append(value.substring(last));
		System.err.println("RETURN=" + sb.toString());
		return sb.toString();
	}

	/**
	 * decode d'une chaine MIME
	 * 
	 * @param value la chaine de caracteres
	 * @return la chaine decodee
	 */
	public static String decode2(final String value) {
		// Only a value that is a single whole encoded word is decoded; every other input is
		// returned as is.
		if (value != null && value.startsWith("=?") && value.endsWith("?=")) {
			final String s = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(s, "?");
			// The charset token is read and discarded; decoding depends on QCodec and BCodec
			// reading the charset from the word.
			sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}
			final String encoding = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}
			if ("Q".equalsIgnoreCase(encoding)) {
				final QCodec codec = new QCodec();
				try {
					return codec.decode(value);
				} catch (final DecoderException de) {
					return value;
				}
			}
			if ("B".equalsIgnoreCase(encoding)) {
				final BCodec codec = new BCodec();
				try {
					return codec.decode(value);
				} catch (final DecoderException de) {
					return value;
				}
			}
		}
		return value;
	}

	/**
	 * determine le charset d'une chaine mime encodee
	 * 
	 * @param value la chaine encodee
	 * @return le charset
	 */
	public static String getCharset(final String value) {
		try {
			// Null, input that is not one whole encoded word, and any parsing error all produce
			// null.
			if (value == null || !value.startsWith("=?") || !value.endsWith("?=")) {
				return null;
			}
			final String s = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(s, "?");
			return sp.nextToken();
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * encodage selon la norme MIME B
	 * 
	 * @param value la chaine a encoder
	 * @return la chaine encodee
	 */
	public static String encode(final String value) {
		return encode(value, null, null);
	}

	/**
	 * encodage selon la norme MIME B
	 *
	 * @param value   la chaine a encoder
	 * @param charset le charset
	 * @return la chaine encodee
	 */
	public static String encode(final String value, final String charset) {
		return encode(value, charset, null);
	}

	/**
	 * encodage selon la norme MIME (types B (base64, traduction de 6 bits en 8 bits)
	 * ou Q quoted printable)
	 * 
	 * @param value   la valeur a encoder
	 * @param charset le charset
	 * @param type    le type d'encodage
	 * @return la chaine encodee
	 */
	public static String encode(final String value, final String charset, final String type) {
		try {
			if ("Q".equals(type)) {
				final QCodec codec = new QCodec();
				// Spaces are encoded in Q output rather than left as literal blanks.
				codec.setEncodeBlanks(true);
				if (charset == null) {
					return codec.encode(value);
				}
				return codec.encode(value, charset);
			} else {
				final BCodec codec = new BCodec();
				if (charset == null) {
					return codec.encode(value);
				}
				return codec.encode(value, charset);
			}

		} catch (final EncoderException ee) {
			ee.printStackTrace();
			// When encoding fails, the stack trace goes to stderr and the original string is
			// returned unencoded.
			return value;
		}
	}

	/**
	 * decode de la chaine selon le type MIME B ou Q
	 * 
	 * @param value la chaine a decoder
	 * @return la chaine decodee
	 */
	public static String decode3(final String value) {
		if (value != null && value.startsWith("=?") && value.endsWith("?=")) {
			final String s = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(s, "?");
			final String charset = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}

			final String encoding = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}
			if ("Q".equalsIgnoreCase(encoding)) {
				System.err.println("using QCodec with charset [" + charset + "]");
				// The parsed charset goes to the codec constructor, and the chosen charset is
				// logged to stderr on every call.
				final QCodec codec = new QCodec(charset);
				try {
					return codec.decode(value);
				} catch (final DecoderException de) {
					de.printStackTrace();
					return value;
				}
			}
			if ("B".equalsIgnoreCase(encoding)) {
				System.err.println("using BCodec with charset [" + charset + "]");
				final BCodec codec = new BCodec(charset);
				try {
					return codec.decode(value);
				} catch (final DecoderException de) {
					de.printStackTrace();
					return value;
				}
			}
		}
		return value;
	}

	/** methode de test */
	public static final void main(final String[] args) throws Exception {
		if (args.length == 0) {
			usage();
			return;
		}
		// With no -d, -d3, -e or -cmd option, the inline test loop runs on the -v or last given
		// value.
		String cmd = "test";
		String value = null;
		boolean qp = false;
		String charset = null;
		String type = null;
		for (int i = 0; i < args.length; i++) {
			if ("-d".equals(args[i]) && i < args.length - 1) {
				cmd = "decode";
				i++;
				value = args[i];
			} else if ("-d3".equals(args[i]) && i < args.length - 1) {
				cmd = "decode3";
				i++;
				value = args[i];
			} else if ("-e".equals(args[i]) && i < args.length - 1) {
				cmd = "encode";
				i++;
				value = args[i];
			} else if ("-qp".equals(args[i])) {
				qp = true;
			} else if ("-cs".equals(args[i]) && i < args.length - 1) {
				i++;
				charset = args[i];
			} else if ("-type".equals(args[i]) && i < args.length - 1) {
				i++;
				type = args[i];
			} else if ("-cmd".equals(args[i]) && i < args.length - 1) {
				i++;
				cmd = args[i];
			} else if ("-v".equals(args[i]) && i < args.length - 1) {
				i++;
				value = args[i];
			}
		}

		if ("test".equals(cmd)) {
			System.err.println("initial=[ " + value + " ]");
			StringBuilder sb = new StringBuilder();
			int debut = 0;
			int fin = 0;
			String encoded;
			// debut points at the text following the previous encoded part; that text is kept
			// unless it is only the whitespace separating two adjacent encoded words
			while (value.indexOf("=?", debut) >= 0) {
				int pos = 0;
				final int start = value.indexOf("=?", debut);
				final String between = value.substring(debut, start);
				if (debut == 0 || between.trim().length() > 0) {
					sb.append(between);
				}
				int idx = start;
				charset = null;
				type = null;
				for (int i = 0; i < 3; i++) {
					pos = value.indexOf('?', idx);
					if (i == 1) {
						charset = value.substring(idx, pos);
					}
					if (i == 2) {
						type = value.substring(idx, pos);
					}
					idx = pos + 1;
				}

				pos += 1;
				fin = value.indexOf("?=", pos);
				System.err.println("pos=" + pos + " fin=" + fin);
				System.err.println("charset=" + charset + " type=" + type);
				encoded = value.substring(start, fin + 2);

				System.err.println("encoded=[ " + encoded + " ]");
				if ("Q".equalsIgnoreCase(type)) {
					QCodec codec;
					if (!StringUtility.isEmpty(charset)) {
						codec = new QCodec(charset);
					} else {
						codec = new QCodec();
					}
					String decoded = codec.decode(encoded);
					System.err.println("decoded=[ " + decoded + " ]");
					sb.append(decoded);
				} else if ("B".equalsIgnoreCase(type)) {
					BCodec codec = new BCodec();
					String decoded = codec.decode(encoded);
					System.err.println("decoded=[ " + decoded + " ]");
					sb.append(decoded);
				}
				debut = fin + 2;
			}
			sb.append(value.substring(debut));
			System.err.println("final=[ " + sb.toString() + " ]");
		} else if ("qcodec".equals(cmd)) {
			// The qcodec command always decodes with UTF-8, ignoring any -cs option.
			QCodec codec = new QCodec("UTF-8");
			System.out.println(codec.decode(value));
		} else if ("decode".equals(cmd)) {
			if (qp) {
				QuotedPrintableCodec qpc = new QuotedPrintableCodec();
				if (!StringUtility.isEmpty(charset)) {
					qpc = new QuotedPrintableCodec(charset);
				}
				System.err.println("String =  [" + qpc.decode(value) + "]");
			} else {
				System.err.println("String =  [" + MimeCodecNew.decode(value) + "]");
				System.err.println("Charset = [" + MimeCodecNew.getCharset(value) + "]");
			}
		} else if ("decode3".equals(cmd)) {
			// decode3 and encode here call MimeCodec, not this class; for these methods the two
			// classes contain identical code.
			System.err.println("String =  [" + MimeCodec.decode3(value) + "]");
		} else if ("encode".equals(cmd)) {
			if (qp) {
				QuotedPrintableCodec qpc = new QuotedPrintableCodec();
				if (!StringUtility.isEmpty(charset)) {
					qpc = new QuotedPrintableCodec(charset);
				}
				System.err.println("String =  [" + qpc.encode(value) + "]");
			} else {
				final String s = MimeCodec.encode(value, charset, type);
				System.err.println("String = [" + s + "]");
			}
		} else {
			usage();

		}

	}

	private static void usage() {
		System.err.println("usage: MimeCodec [-qp (quote printable)] <-d encoded_string | -e clear_string> [-cs charset][-type type]");
	}

}
