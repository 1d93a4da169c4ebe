package zenvizo.jms.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A JMS message selector (the SQL-92 conditional expressions of the JMS specification: =, <>,
 * <, >, <=, >=, + - * /, AND, OR, NOT, BETWEEN, IN, LIKE with ESCAPE, IS [NOT] NULL, on the
 * JMS headers and the message properties), with the unknown of SQL for missing values.
 */
public class FSSelector
{
	interface Node
	{
		Object eval(Message m) throws JMSException;
	}

	final String text;
	final Node root;
	final List<String> tokens = new ArrayList<String>();
	int pos;

	public FSSelector(String text) throws InvalidSelectorException {
		this.text = text;
		try {
			tokenize(text);
			root = or();
			if (pos != tokens.size())
				throw new InvalidSelectorException("unexpected '" + tokens.get(pos) + "' in selector " + text);
		}
		catch (InvalidSelectorException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw new InvalidSelectorException("bad selector " + text + " : " + e);
		}
	}

	/** true when the message matches (false when the selector gives false or unknown) */
	public boolean matches(Message m) throws JMSException {
		return Boolean.TRUE.equals(root.eval(m));
	}

	@Override
	public String toString() {
		return text;
	}

	// ------------------------------------------------------------------ tokens

	void tokenize(String s) throws InvalidSelectorException {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (c == '\'') {
				StringBuilder sb = new StringBuilder("'");
				i++;
				while (true) {
					if (i >= s.length())
						throw new InvalidSelectorException("unclosed string in " + s);
					if (s.charAt(i) == '\'') {
						if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(s.charAt(i++));
				}
				tokens.add(sb.toString());
			}
			else if (Character.isJavaIdentifierStart(c)) {
				int j = i;
				while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				tokens.add(s.substring(i, j));
				i = j;
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'
					|| ((s.charAt(j) == '+' || s.charAt(j) == '-') && (s.charAt(j - 1) == 'e' || s.charAt(j - 1) == 'E'))))
					j++;
				tokens.add("#" + s.substring(i, j));
				i = j;
			}
			else if (s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i)) {
				tokens.add(s.substring(i, i + 2));
				i += 2;
			}
			else if ("=<>()+-*/,".indexOf(c) != -1) {
				tokens.add(String.valueOf(c));
				i++;
			}
			else
				throw new InvalidSelectorException("unexpected '" + c + "' in selector " + s);
		}
	}

	String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	boolean accept(String word) {
		String t = peek();
		if (t != null && t.equalsIgnoreCase(word) && !t.startsWith("'")) {
			pos++;
			return true;
		}
		return false;
	}

	void expect(String word) {
		if (!accept(word))
			throw new IllegalArgumentException("'" + word + "' expected");
	}

	// ------------------------------------------------------------------ grammar

	Node or() {
		Node l = and();
		while (accept("OR")) {
			final Node a = l, b = and();
			l = new Node() {
				public Object eval(Message m) throws JMSException {
					Object x = a.eval(m);
					if (Boolean.TRUE.equals(x))
						return true;
					Object y = b.eval(m);
					if (Boolean.TRUE.equals(y))
						return true;
					return x == null || y == null ? null : (Object) false;
				}
			};
		}
		return l;
	}

	Node and() {
		Node l = not();
		while (accept("AND")) {
			final Node a = l, b = not();
			l = new Node() {
				public Object eval(Message m) throws JMSException {
					Object x = a.eval(m);
					if (Boolean.FALSE.equals(x))
						return false;
					Object y = b.eval(m);
					if (Boolean.FALSE.equals(y))
						return false;
					return x == null || y == null ? null : (Object) true;
				}
			};
		}
		return l;
	}

	Node not() {
		if (accept("NOT")) {
			final Node a = not();
			return new Node() {
				public Object eval(Message m) throws JMSException {
					Object x = a.eval(m);
					return x instanceof Boolean ? (Object) !((Boolean) x) : null;
				}
			};
		}
		return comparison();
	}

	Node comparison() {
		final Node l = sum();
		final boolean negate = accept("NOT");
		if (accept("BETWEEN")) {
			final Node lo = sum();
			expect("AND");
			final Node hi = sum();
			return negated(negate, new Node() {
				public Object eval(Message m) throws JMSException {
					Object v = l.eval(m), a = lo.eval(m), b = hi.eval(m);
					Integer c1 = compare(v, a), c2 = compare(v, b);
					return c1 == null || c2 == null ? null : (Object) (c1 >= 0 && c2 <= 0);
				}
			});
		}
		if (accept("IN")) {
			expect("(");
			final List<Object> values = new ArrayList<Object>();
			do {
				values.add(literal(tokens.get(pos++)));
			} while (accept(","));
			expect(")");
			return negated(negate, new Node() {
				public Object eval(Message m) throws JMSException {
					Object v = l.eval(m);
					return v == null ? null : (Object) values.contains(v);
				}
			});
		}
		if (accept("LIKE")) {
			String p = (String) literal(tokens.get(pos++));
			Character esc = null;
			if (accept("ESCAPE"))
				esc = ((String) literal(tokens.get(pos++))).charAt(0);
			final Pattern pattern = like(p, esc);
			return negated(negate, new Node() {
				public Object eval(Message m) throws JMSException {
					Object v = l.eval(m);
					return v instanceof String ? (Object) pattern.matcher((String) v).matches() : null;
				}
			});
		}
		if (negate)
			throw new IllegalArgumentException("BETWEEN, IN or LIKE expected after NOT");
		if (accept("IS")) {
			final boolean not = accept("NOT");
			expect("NULL");
			return new Node() {
				public Object eval(Message m) throws JMSException {
					return (l.eval(m) == null) != not;
				}
			};
		}
		final String op = peek();
		if (op != null && ("=".equals(op) || "<>".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op))) {
			pos++;
			final Node r = sum();
			return new Node() {
				public Object eval(Message m) throws JMSException {
					Object a = l.eval(m), b = r.eval(m);
					if (a == null || b == null)
						return null;
					if ("=".equals(op) || "<>".equals(op)) {
						boolean eq = a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.equals(b);
						return "=".equals(op) ? eq : !eq;
					}
					Integer c = compare(a, b);
					if (c == null)
						return null;
					return "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0 : "<=".equals(op) ? c <= 0 : c >= 0;
				}
			};
		}
		return l;
	}

	static Node negated(boolean negate, final Node n) {
		if (!negate)
			return n;
		return new Node() {
			public Object eval(Message m) throws JMSException {
				Object x = n.eval(m);
				return x instanceof Boolean ? (Object) !((Boolean) x) : null;
			}
		};
	}

	static Pattern like(String p, Character esc) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (esc != null && c == esc && i + 1 < p.length())
				sb.append(Pattern.quote(String.valueOf(p.charAt(++i))));
			else if (c == '%')
				sb.append(".*");
			else if (c == '_')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	static Integer compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		if (a instanceof String && b instanceof String)
			return ((String) a).compareTo((String) b);
		return null;
	}

	Node sum() {
		Node l = product();
		while ("+".equals(peek()) || "-".equals(peek())) {
			final boolean plus = "+".equals(tokens.get(pos++));
			l = arith(l, product(), plus ? '+' : '-');
		}
		return l;
	}

	Node product() {
		Node l = unary();
		while ("*".equals(peek()) || "/".equals(peek())) {
			final boolean times = "*".equals(tokens.get(pos++));
			l = arith(l, unary(), times ? '*' : '/');
		}
		return l;
	}

	static Node arith(final Node a, final Node b, final char op) {
		return new Node() {
			public Object eval(Message m) throws JMSException {
				Object x = a.eval(m), y = b.eval(m);
				if (!(x instanceof Number) || !(y instanceof Number))
					return null;
				boolean dbl = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float || op == '/';
				if (dbl) {
					double p = ((Number) x).doubleValue(), q = ((Number) y).doubleValue();
					return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q;
				}
				long p = ((Number) x).longValue(), q = ((Number) y).longValue();
				return op == '+' ? p + q : op == '-' ? p - q : p * q;
			}
		};
	}

	Node unary() {
		if (accept("-")) {
			final Node a = unary();
			return new Node() {
				public Object eval(Message m) throws JMSException {
					Object x = a.eval(m);
					if (x instanceof Double || x instanceof Float)
						return -((Number) x).doubleValue();
					return x instanceof Number ? (Object) (-((Number) x).longValue()) : null;
				}
			};
		}
		accept("+");
		return primary();
	}

	Node primary() {
		if (accept("(")) {
			Node n = or();
			expect(")");
			return n;
		}
		String t = peek();
		if (t == null)
			throw new IllegalArgumentException("unexpected end");
		pos++;
		if (t.startsWith("'") || t.startsWith("#") || "TRUE".equalsIgnoreCase(t) || "FALSE".equalsIgnoreCase(t)) {
			final Object v = literal(t);
			return new Node() {
				public Object eval(Message m) {
					return v;
				}
			};
		}
		final String id = t;
		return new Node() {
			public Object eval(Message m) throws JMSException {
				return value(m, id);
			}
		};
	}

	static Object literal(String t) {
		if (t.startsWith("'"))
			return t.substring(1);
		if ("TRUE".equalsIgnoreCase(t))
			return true;
		if ("FALSE".equalsIgnoreCase(t))
			return false;
		if (t.startsWith("#")) {
			String n = t.substring(1);
			if (n.endsWith("L") || n.endsWith("l"))
				n = n.substring(0, n.length() - 1);
			if (n.indexOf('.') != -1 || n.indexOf('e') != -1 || n.indexOf('E') != -1)
				return Double.valueOf(n);
			return Long.valueOf(n);
		}
		throw new IllegalArgumentException("literal expected: " + t);
	}

	/** a header or a property of the message; numbers as Long or Double */
	static Object value(Message m, String id) throws JMSException {
		Object v;
		if ("JMSDeliveryMode".equals(id))
			v = m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
		else if ("JMSPriority".equals(id))
			v = m.getJMSPriority();
		else if ("JMSMessageID".equals(id))
			v = m.getJMSMessageID();
		else if ("JMSTimestamp".equals(id))
			v = m.getJMSTimestamp();
		else if ("JMSCorrelationID".equals(id))
			v = m.getJMSCorrelationID();
		else if ("JMSType".equals(id))
			v = m.getJMSType();
		else
			v = m.getObjectProperty(id);
		if (v instanceof Float)
			return ((Float) v).doubleValue();
		if (v instanceof Byte || v instanceof Short || v instanceof Integer)
			return ((Number) v).longValue();
		return v;
	}
}
