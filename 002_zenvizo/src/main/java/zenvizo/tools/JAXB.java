package zenvizo.tools;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the schema-to-beans generators (JAXBXmlbeans): the classes of a schema are generated in
 * a target folder, then a sample XML document of its main element is written there.
 */
public abstract class JAXB
{
	/** whether the classes of the schema must be generated again in pkgDir */
	public abstract boolean needsClassGeneration(String schema, String pkgDir);

	/** generates the classes of the schema in target, package pkg; the main class */
	public abstract String generateBeans(String schema, String target, String pkg) throws Exception;

	/** generates the classes (and their jar unless classOnly); the main classes, pkgdir and jar */
	public abstract Map generateXmlBeansJar(String schema, String target, String pkg, boolean classOnly) throws Exception;

	/** writes a sample document of the main class in target; its file name */
	public abstract String generateXML(String target, String mainClass) throws Exception;

	/**
	 * The command line of a generator: &lt;schema.xsd&gt; &lt;target folder&gt; [package], the
	 * package being by default the schema's file name up to its first dot. The classes are
	 * generated, then the sample document; its file name.
	 */
	public static String main(String[] args, JAXB generator) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: " + generator.getClass().getName() + " <schema.xsd> <target directory> [package]");
			return null;
		}
		String pkg;
		if (args.length > 2)
			pkg = args[2];
		else
		{
			pkg = new File(args[0]).getName();
			int dot = pkg.indexOf('.');
			if (dot > 0) pkg = pkg.substring(0, dot);
		}
		String mainClass = generator.generateBeans(args[0], args[1], pkg);
		String sample = generator.generateXML(args[1], mainClass);
		System.err.println("main class " + mainClass + " - sample " + sample);
		return sample;
	}

	/** a sample value of a simple type (ReflectUtility.isPrimitive): 1, true, "string", now...; null for others */
	protected Object getDummyValue(Class type)
	{
		if (type == String.class) return "string";
		if (type == Boolean.class || type == boolean.class) return Boolean.TRUE;
		if (type == Character.class || type == char.class) return Character.valueOf('a');
		if (type == Byte.class || type == byte.class) return Byte.valueOf((byte) 1);
		if (type == Short.class || type == short.class) return Short.valueOf((short) 1);
		if (type == Integer.class || type == int.class) return Integer.valueOf(1);
		if (type == Long.class || type == long.class) return Long.valueOf(1);
		if (type == Float.class || type == float.class) return Float.valueOf(1);
		if (type == Double.class || type == double.class) return Double.valueOf(1);
		if (type == BigDecimal.class) return BigDecimal.ONE;
		if (type == BigInteger.class) return BigInteger.ONE;
		if (type == AtomicInteger.class) return new AtomicInteger(1);
		if (type == AtomicLong.class) return new AtomicLong(1);
		if (type == GregorianCalendar.class) return new GregorianCalendar();
		long now = System.currentTimeMillis();
		if (type == Date.class) return new Date(now);
		if (type == java.sql.Date.class) return new java.sql.Date(now);
		if (type == java.sql.Time.class) return new java.sql.Time(now);
		if (type == java.sql.Timestamp.class) return new java.sql.Timestamp(now);
		return null;
	}
}
