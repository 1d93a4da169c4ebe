package zenvizo.server.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The config-properties of descriptors, as the transformers, adapters and ports are configured
 * with them: values read as text are given to the setters in their declared type.
 */
public class ConfigPropertyTest
{
	public static class Target
	{
		int timeout;
		Boolean debug;
		String host;

		public void setTimeout(int t)
		{
			timeout = t;
		}

		public void setDebug(Boolean d)
		{
			debug = d;
		}

		public void setHost(String h)
		{
			host = h;
		}
	}

	@Test
	public void configureSetsTypedValuesAndRefusesUnknownNames()
	{
		ConfigProperty[] cp = { new ConfigProperty("timeout", "java.lang.Integer", "5000"), new ConfigProperty("debug", "Boolean", "true"), new ConfigProperty("host", "java.lang.String", "localhost"),
			new ConfigProperty("colour", "java.lang.String", "red") };
		Target t = new Target();
		ConfigProperty.configure(t, cp, true);
		assertEquals(5000, t.timeout);
		assertEquals(Boolean.TRUE, t.debug);
		assertEquals("localhost", t.host);
		assertEquals(Integer.valueOf(5000), ConfigProperty.getValue("timeout", cp));
		assertNull("an empty value is no value", ConfigProperty.getUsefulValue("host", new ConfigProperty[] { new ConfigProperty("host", "java.lang.String", " ") }));
		try
		{
			ConfigProperty.configure(new Target(), cp, false);
			fail("colour has no setter");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
