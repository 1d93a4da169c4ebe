package zenvizo.jms.filter;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A message filter, written "type:expression". The types, by name or number:
 * 1 contains, 2 startsWith, 3 endsWith, 4 regex (found in the content), 5 fileName (a name
 * pattern with * and ?), 6 xpath (a non-empty result matches), 7 equals, 8 fileNameRegex.
 * Types 5 and 8 are matched against the file name of the message, the others against its
 * content. Without a known type, the whole text is a "contains" expression.
 */
public class FilterCondition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int CONTAINS = 1;
	public static final int STARTS_WITH = 2;
	public static final int ENDS_WITH = 3;
	public static final int REGEX = 4;
	public static final int FILE_NAME = 5;
	public static final int XPATH = 6;
	public static final int EQUALS = 7;
	public static final int FILE_NAME_REGEX = 8;

	static final String [] NAMES = { null, "contains", "startsWith", "endsWith", "regex", "fileName", "xpath", "equals", "fileNameRegex" };

	int type = CONTAINS;
	String expression;
	transient Pattern pattern;

	public FilterCondition(String filter) {
		if (filter == null)
			throw new IllegalArgumentException("null filter");
		expression = filter;
		int sep = filter.indexOf(':');
		if (sep > 0) {
			String t = filter.substring(0, sep).trim();
			int found = 0;
			for (int i = 1; i < NAMES.length; i++)
				if (NAMES[i].equalsIgnoreCase(t) || t.equals(Integer.toString(i)))
					found = i;
			if (found != 0) {
				type = found;
				expression = filter.substring(sep + 1);
			}
		}
		check();
	}

	void check() {
		try {
			getPattern();
			if (type == XPATH)
				XPathFactory.newInstance().newXPath().compile(expression);
		}
		catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("bad filter '" + expression + "': " + e.getMessage());
		}
		catch (XPathExpressionException e) {
			throw new IllegalArgumentException("bad xpath filter '" + expression + "': " + e.getMessage());
		}
	}

	public int getType() {
		return type;
	}

	public String getExpression() {
		return expression;
	}

	/** the regular expression of types 4, 5 and 8, else null */
	public Pattern getPattern() {
		if (pattern == null) {
			if (type == REGEX || type == FILE_NAME_REGEX)
				pattern = Pattern.compile(expression);
			else if (type == FILE_NAME) {
				StringBuilder sb = new StringBuilder();
				for (char c : expression.toCharArray()) {
					if (c == '*') sb.append(".*");
					else if (c == '?') sb.append('.');
					else sb.append(Pattern.quote(String.valueOf(c)));
				}
				pattern = Pattern.compile(sb.toString());
			}
		}
		return pattern;
	}

	XPathExpression getXPath() throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().compile(expression);
	}

	@Override
	public String toString() {
		return NAMES[type] + ":" + expression;
	}
}
