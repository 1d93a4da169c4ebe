package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

/**
 * Converts alle chars to entity that's nessesary
 * for the specifed mime type
 * 
 */
@ClassVersion(date="04/02/2010", reason="Only control characters are escaped as a numeric entity")
public class CharEntity extends AbstractConverter implements Converter {

	final static String[] inType = {"java.lang.String"};
	final static String[] outType = {"java.lang.String"};
	final static String[] outMime = {"text/html", "text/vnd.wap.wml", "text/xml", "application/xml"};
	
    /**
     * toEncode and encoded are parallel arrays: index i of one maps to index i of the other.
     */
    final static char[] toEncode = { '"' , '&' , '\'' , '<' , '>' , '\u00a9' , '\u00ae' };
    final static String[]   encoded = { "&quot;" , "&amp;" , "&apos;" , "&lt;" , "&gt;" , "&copy;" , "&reg;" };
    
    static Map entities = new HashMap();
    static { for (int i=0;i<toEncode.length;i++) entities.put(new Character(toEncode[i]), encoded[i]); }
	
    String encoding;
    boolean needsCdata;

    public CharEntity() {
		super();
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
    	setAccepted("out", "mime", outMime);
	}
    
    /**
     * Construct with specified encoding. 
     * 
     * @param enc the encoding; if not null, chars above 126 are kept as they are,
     * except ISO control chars, which are converted to a numeric entity.
     */
    public CharEntity(String enc) {
    	this.encoding = enc;
    }
	
	/**
	 * @see zenvizo.convert.Converter#convert(java.lang.Object, java.lang.Object)
	 */
	public Object convert(Object in, Object out) {
		// Non-String input is returned unchanged; a non-null out that is not a String is rejected.
		if (!(in instanceof String)) return in;
		String sin = (String)in;
		if (out != null && !(out instanceof String)) throw new IllegalArgumentException(
				out.getClass().getName());
		return escapeHomemade(sin);
	}
	
	private String escapeApache(String sin) {
		return escapeHomemade(sin);
	}
	
	/**
	 * Characters below 32 always become numeric entities, e.g. a tab gives "&#9;". Above 126 they
	 * become entities only with no encoding, or when an ISO control; 32 to 126 get named entities
	 * for the XML delimiters.
	 */
	private String escapeHomemade(String sin) {
		// The flag is reset on every call and describes only the last conversion, so a shared
		// instance is not safe across threads.
		needsCdata = false;   // mark witz false as default
		// Capacity leaves about 10% room for entity growth.
		StringBuilder sb = new StringBuilder(sin.length() + sin.length()/10);
		int l = sin.length();
		for (int i=0;i<l;i++) {
			char c = sin.charAt(i);
			if (c < 32) {
				sb.append("&#");
				sb.append((new Integer(c)).toString());
				sb.append(';');
				needsCdata = true;
			}
			else
			if (c > 126) {
				// >= 32, <= 126 don't need be encoded
				// if no encoding specified convert all > 126
				// if an encoding is specified only ISO control chars are converted
				if (encoding == null || Character.isISOControl(c)) {
					sb.append("&#");
					sb.append((new Integer(c)).toString());
					sb.append(';');
					needsCdata = true;
				}
				else sb.append(c);
			}
			else {
				// escape user entities (xml delimiter) also when encoding = null
				String ok = (String)entities.get(new Character(c));
				if (ok != null) sb.append(ok);
				else sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * @return A request to quote the result org convert() in a CDATA section
	 */
	public boolean getNeedsCdata() {
    	return needsCdata;
    }
}
