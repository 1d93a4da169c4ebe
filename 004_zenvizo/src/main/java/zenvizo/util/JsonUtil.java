/*
 * Converts between JSON text and Java objects with Jackson. It offers a two-stage check that a
 * string is JSON, reflective parsing into a class named at runtime or into an existing object, and
 * serialization with optional indentation and a mix-in. It also converts objects and Properties
 * into minimal-json JsonObject values. Each call builds its own ObjectMapper, so no mapper state
 * is shared between calls. Failures are swallowed and only printed as a stack trace when debug is
 * set, so callers get false, null or a partial string instead of an exception.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtil {
	
	public static boolean isJsonContent(String content) {
		return isJsonContent(content, false);
	}
	
	/**
	 * The cheap regex test runs first and accepts only text whose first non-whitespace character
	 * is { or [, so a bare number, string or literal returns false even though Jackson could read
	 * it. Only then are the tokens pulled through the streaming parser, and any exception while
	 * reading gives false.
	 */
	public static boolean isJsonContent(String content, boolean debug) {
		if (StringUtility.isEmpty(content)) {
			return false;
		}
		try {
			Pattern pattern = Pattern.compile("^\\s*[\\{\\[].*");
			Matcher matcher = pattern.matcher(content);
			boolean b = matcher.find();
			if (!b) {
				if (debug) {
					System.err.println("regex does not match -_-");
				}
				return false;
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			return false;
		}
			
		try {
			JsonParser parser = new ObjectMapper().getFactory().createParser(content);
			// Tokens are read only to drive the parser to the end of input so that syntax errors
			// surface; their values are discarded.
			while (parser.nextToken() != null) {
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	
	
	
	
	
	
	public static Object parse(String content, String className) {
		return parse(content, className, false);
	}
	
	/**
	 * Class.forName resolves the target type, so className must be a fully qualified name this
	 * class loader can load; an unknown class, JSON that does not fit it, or anything else thrown
	 * yields null.
	 */
	public static Object parse(String content, String className, boolean debug) {
		try {
			Class clazz = Class.forName(className);
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(content, clazz);
		} catch (Throwable t) {
			if (debug) {
				t.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Writes the JSON fields into the existing target instead of creating a new instance; errors
	 * are swallowed, so the caller cannot tell whether the update happened.
	 */
	public static void parse(String content, Object target, boolean debug) {
		try {
			ObjectMapper om = new ObjectMapper();
			om.readerForUpdating(target).readValue(content);
		} catch (Throwable t) {
			if (debug) {
				t.printStackTrace();
			}
		}
	}

	
	
	
	
	
	public static String assemble(Object object) {
		return assemble(object, false, false);
	}
	
	public static String assemble(Object object, boolean indent) {
		return assemble(object, indent, false);
	}
	
	public static String assemble(Object object, boolean indent, boolean debug) {
		return assemble(object, indent, debug, null, null);
	}

	/**
	 * A null object returns a fixed marker string without involving Jackson. The mix-in is
	 * registered only when both className and mixIn are non-empty. If loading a class or writing
	 * fails, the result is whatever had already reached the StringWriter, which may be empty or
	 * cut short.
	 */
	public static String assemble(Object object, boolean indent, boolean debug, String className, String mixIn) {
		if (object == null) {
			return "{\"argument\"=null}";
		}
		StringWriter sw = new StringWriter();
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			if (indent) {
				objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
			}
			
			// mixIns
			if (!StringUtility.isEmpty(className) && !StringUtility.isEmpty(mixIn)) {
				Class clazz = Class.forName(className);
				Class mixInClass = Class.forName(mixIn);
				objectMapper.addMixIn(clazz, mixInClass);
			}
			
			objectMapper.writeValue(sw, object);
		} catch (Throwable t) {
			if (debug) {
				t.printStackTrace();
			}
		}
		return sw.toString();
	}
	
	public static JsonObject toJsonObject(Object object) {
		// Serializes compactly and reparses with minimal-json; the cast requires the object to
		// serialize to a JSON object, not an array or scalar.
		return (JsonObject) Json.parse(assemble(object, false));
	}
	
	public static JsonObject toJsonObject(Properties p) {
		return toJsonObject(p, null);
	}
	
	/**
	 * propertyNames also enumerates keys inherited from the Properties defaults. A name is skipped
	 * only when exclude maps it to a non-null value, so a key mapped to null is still copied.
	 */
	public static JsonObject toJsonObject(Properties p, Map<String, String> exclude) {
		JsonObject json = new JsonObject();
		Enumeration en = p.propertyNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			if (exclude != null && exclude.get(name) != null) {
				continue;
			}
			json.add(name, p.getProperty(name));
		}
		return json;
	}
	
	public static void main(String[] args) throws Exception {
		String content = null;
		String className = null;
		String mixIn = null;
		Object object = null;
		
		boolean tojson = false;
		
		// A flag that takes a value is honoured only when another argument follows, and ++i
		// consumes that argument. -p works on the object made by an earlier -o or -ser, so it must
		// come after one of them, and a later -f or -c replaces earlier content.
		for (int i=0; i < args.length; i++) {
			if ("-f".equals(args[i]) && i < args.length -1) {
				content = FileContent.getContentAsString(args[++i]);
			} else if ("-c".equals(args[i]) && i < args.length -1) {
				content = args[++i];
			} else if ("-cl".equals(args[i]) && i < args.length -1) {
				className = args[++i];
			} else if ("-mixIn".equals(args[i]) && i < args.length -1) {
				mixIn = args[++i];
			} else if ("-ser".equals(args[i]) && i < args.length -1) {
				object = Serialization.readObject(args[++i]);
			} else if ("-o".equals(args[i]) && i < args.length -1) {
				object = Class.forName(args[++i]).newInstance();
			} else if ("-p".equals(args[i]) && i < args.length -1 && object !=null) {
				BeanProperties.setProperties(args[++i], object);
			} else if ("-2json".equals(args[i])) {
				tojson = true;
			}
		}
		
		// Content wins: when both content and an object are supplied, the object is never
		// serialized.
		if (content != null) {
			boolean isjson = isJsonContent(content, true);
			System.out.println("isJsonContent returns " + isjson);
			if (isjson && className != null) {
				Object obj = parse(content, className, true);
				System.out.println("Object is " + obj.getClass().getName() + " : \n" + obj);
				if (tojson) {
					System.out.println(toJsonObject(obj).toString(WriterConfig.PRETTY_PRINT));
				}
			}
		} else 
		if (object != null) {
			System.out.println(assemble(object, true, false, className, mixIn));
			if (tojson) {
				System.out.println(toJsonObject(object).toString(WriterConfig.PRETTY_PRINT));
			}
		}
	}
}
