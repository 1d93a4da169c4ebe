package zenvizo.jms.filter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Applies a FilterCondition: match() returns the matched text, or null when the message does
 * not pass the filter.
 */
public class MessageFilter
{
	public static Charset defaultCharset = Charset.defaultCharset();

	/** content is the message text, or its file name for the file name types */
	public static String match(FilterCondition fc, String content) {
		if (fc == null)
			return content;
		if (content == null)
			return null;
		String ex = fc.getExpression();
		switch (fc.getType()) {
			case FilterCondition.CONTAINS:
				return content.contains(ex) ? ex : null;
			case FilterCondition.STARTS_WITH:
				return content.startsWith(ex) ? ex : null;
			case FilterCondition.ENDS_WITH:
				return content.endsWith(ex) ? ex : null;
			case FilterCondition.EQUALS:
				return content.equals(ex) ? ex : null;
			case FilterCondition.REGEX: {
				Matcher m = fc.getPattern().matcher(content);
				return m.find() ? m.group() : null;
			}
			case FilterCondition.FILE_NAME:
			case FilterCondition.FILE_NAME_REGEX:
				return fc.getPattern().matcher(content).matches() ? content : null;
			case FilterCondition.XPATH:
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbf.setXIncludeAware(false);
					Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
					String v = fc.getXPath().evaluate(doc);
					return v == null || v.length() == 0 ? null : v;
				}
				catch (Exception e) {
					return null;
				}
			default:
				return null;
		}
	}

	/** the file's name for the file name types, else its content read with charset */
	public static String match(FilterCondition fc, File file, Charset charset) throws IOException {
		if (fc != null && (fc.getType() == FilterCondition.FILE_NAME || fc.getType() == FilterCondition.FILE_NAME_REGEX))
			return match(fc, file.getName());
		return match(fc, new String(Files.readAllBytes(file.toPath()), charset == null ? defaultCharset : charset));
	}
}
