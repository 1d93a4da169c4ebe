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
 *  java MimeCodec -d encoded_string
 * </pre>
 * <br/>
 * ou avec la methode statique getCharset(String)
 */
@ClassVersion(date = { "20/04/2014", "11/09/2020", "18/11/2020" }, reason = { "bug fixed : multiple '=? ?=' sequence are now correclty processed", "bug fixed : charset in decode",
		"new decode in order to handle several encoded parts" })
public class MimeCodec {
	/**
	 * decode d'une sequence MIME
	 * 
	 * @param value la chaine de caracteres
	 * @return la chaine decodee
	 */
	public static String decode(final String value) {
		// Setting the dynamic property util.mime-codec.old to exactly "true" routes every call to
		// the older parser; any other value or absence uses decodeNew.
		if ("true".equals(DynamicConfigProperties.getProperty("util.mime-codec.old"))) {
			return decodeOld(value);
		}

		return decodeNew(value);
	}

	public static String decodeNew(final String value) {
		if (value == null) {
			return null;
		}

		// Input lacking either delimiter is returned unchanged, so plain text passes through
		// without decoding.
		if ((value.indexOf("=?") == -1) || (value.indexOf("?=") == -1)) {
			return value;
		}

		try {
			// Debug tracing to stderr is enabled only when the system property MIME_CODEC_DEBUG
			// equals "true"; main sets it for the -D option.
			final boolean debug = "true".equals(System.getProperty("MIME_CODEC_DEBUG"));
			if (debug) {
				System.err.println("initial=[ " + value + " ]");
			}
			final StringBuilder sb = new StringBuilder();

			int debut = 0;
			int fin = 0;
			String charset = null;
			String type = null;
			String encoded;

			// debut points at the text following the previous encoded part; that text is kept
			// unless it is only the whitespace separating two adjacent encoded words
			while (value.indexOf("=?", debut) >= 0) {
				int pos = 0;
				charset = null;
				type = null;
				final int start = value.indexOf("=?", debut);
				final String between = value.substring(debut, start);
				if (debut == 0 || between.trim().length() > 0) {
					sb.append(between);
				}
				int idx = start;
				// The three '?' searches cross "=?", then charset, then type; charset is the text
				// between the first and second '?', type between the second and third. For
				// "=?UTF-8?B?abc?=" this yields charset "UTF-8" and type "B".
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

				// pos now points just after the third '?', so the closing "?=" search starts
				// inside the encoded text and cannot match the type separator.
				pos += 1;
				fin = value.indexOf("?=", pos);

				// The slice runs from the start of the encoded word to its closing "?=".
				encoded = value.substring(start, fin + 2);

				if (debug) {
					System.err.println("encoded=[ " + encoded + " ] - charset=" + charset + " - type=" + type);
				}
				// Type matching here is case insensitive, as the standard permits either case.
				if ("Q".equalsIgnoreCase(type)) {
					QCodec codec;
					if (!StringUtility.isEmpty(charset)) {
						codec = new QCodec(charset);
					} else {
						codec = new QCodec();
					}
					final String decoded = codec.decode(encoded);
					if (debug) {
						System.err.println("Q decoded=[ " + decoded + " ]");
					}
					sb.append(decoded);
				} else if ("B".equalsIgnoreCase(type)) {
					// BCodec is built without the parsed charset and relies on the codec reading
					// the charset from the encoded word itself.
					final BCodec codec = new BCodec();
					final String decoded = codec.decode(encoded);
					if (debug) {
						System.err.println("B decoded=[ " + decoded + " ]");
					}
					sb.append(decoded);
				}
				// Text between encoded words is appended on the next pass, and text after the
				// last word once the loop ends.
				debut = fin + 2;
			}
			sb.append(value.substring(debut));

			if (debug) {
				System.err.println("final=[ " + sb.toString() + " ]");
			}
			return sb.toString();
		} catch (final Exception e) {
			return decodeOld(value);
		}
	}

	public static String decodeOld(final String value) {
		if (value == null) {
			return null;
		}

		if ((value.indexOf("=?") == -1) || (value.indexOf("?=") == -1)) {
			return value;
		}
		int debut = 0;
		int fin = 0;
		final StringBuilder sb = new StringBuilder();

		while ((debut = value.indexOf("=?", debut)) >= 0) {
			// The closing search begins after "=?", so the opening delimiter's '?' cannot be taken
			// as the start of "?=".
			fin = value.indexOf("?=", debut + 2);
			if (fin == -1) {
				// An unterminated encoded word ends parsing; anything already decoded is kept.
				break;
			}
			String part = value.substring(debut + 2, fin);
			debut = fin + 2;
			final StringParser sp = new StringParser(part, "?");
			final String charset = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				sb.append(value);
			}
			final String encoding = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				sb.append(value);
			}
			if ("Q".equalsIgnoreCase(encoding)) {
				QCodec codec;
				if (!StringUtility.isEmpty(charset)) {
					codec = new QCodec(charset);
				} else {
					codec = new QCodec();
				}
				try {
					part = codec.decode("=?" + part + "?=");
					sb.append(part);
				} catch (final DecoderException e) {
				}
			} else if ("B".equalsIgnoreCase(encoding)) {
				final BCodec codec = new BCodec();
				try {
					// The delimiters are restored because BCodec expects a complete
					// "=?charset?B?text?=" word.
					part = codec.decode("=?" + part + "?=");
					sb.append(part);
				} catch (final DecoderException de) {

				}
			}
		}
		return sb.toString();
	}

	/**
	 * decode d'une chaine MIME
	 * 
	 * @param value la chaine de caracteres
	 * @return la chaine decodee
	 */
	public static String decode2(final String value) {
		// Only a value that is entirely one encoded word is decoded; anything else, including
		// null, is returned as is.
		if (value != null && value.startsWith("=?") && value.endsWith("?=")) {
			final String part = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(part, "?");
			sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}
			final String encoding = sp.nextToken();
			if (!sp.hasMoreTokens()) {
				return value;
			}
			if ("Q".equalsIgnoreCase(encoding)) {
				// The default QCodec is used, so the charset named in the word is not passed to
				// the constructor.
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
			// Null is returned both for input that is not a single encoded word and for any
			// parsing failure.
			if (value == null || !value.startsWith("=?") || !value.endsWith("?=")) {
				return null;
			}
			// The charset is the first '?'-separated token after stripping "=?" and "?=", e.g.
			// "ISO-8859-1" from "=?ISO-8859-1?Q?x?=".
			final String part = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(part, "?");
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
		// With no type the B (base64) form is produced, and with no charset the codec default
		// charset is used.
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
				// Blanks are encoded in Q output, so spaces do not appear literally inside the
				// encoded word.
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
			// On encoding failure the input is returned unencoded after the stack trace is
			// printed.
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
			final String part = value.substring(2, value.length() - 2);
			final StringParser sp = new StringParser(part, "?");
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
				// Unlike decode2, the charset parsed from the word is passed to the codec, and
				// each call logs that charset to stderr.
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
		String cmd = null;
		String value = null;
		boolean qp = false;
		String charset = null;
		String type = null;
		for (int i = 0; i < args.length; i++) {
			// Options taking a value are ignored when they are the last argument, so a trailing
			// "-d" leaves cmd unset and usage is shown.
			if ("-d".equals(args[i]) && i < args.length - 1) {
				cmd = "decode";
				i++;
				value = args[i];
			} else if ("-D".equals(args[i]) && i < args.length - 1) {
				// -D behaves like -d but switches on decodeNew's stderr trace first.
				System.getProperties().put("MIME_CODEC_DEBUG", "true");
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
			}
		}
		if ("decode".equals(cmd)) {
			if (qp) {
				QuotedPrintableCodec qpc = new QuotedPrintableCodec();
				if (!StringUtility.isEmpty(charset)) {
					qpc = new QuotedPrintableCodec(charset);
				}
				System.err.println("String =  [" + qpc.decode(value) + "]");
			} else {
				System.err.println("String =  [" + MimeCodec.decode(value) + "]");
				System.err.println("Charset = [" + MimeCodec.getCharset(value) + "]");
			}
		} else if ("decode3".equals(cmd)) {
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
