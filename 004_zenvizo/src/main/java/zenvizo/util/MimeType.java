package zenvizo.util;

import javax.activation.MimeTypeParseException;

/**
 * A MIME type with its parameters, such as the "application/x-java; class=a.B" that the
 * converters receive to name the class to build; the parsing is javax.activation's.
 */
public class MimeType extends javax.activation.MimeType
{
	public MimeType(String type) throws MimeTypeParseException {
		super(type);
	}
}
