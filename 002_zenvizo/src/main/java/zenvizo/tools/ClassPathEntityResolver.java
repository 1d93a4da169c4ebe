/*
 * Provides a SAX entity resolver that can log each public and system id and then delegates to one
 * shared DefaultHandler, created on first use, rethrowing any failure as a SAXException with the
 * original cause.
 */
package zenvizo.tools;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ClassPathEntityResolver implements EntityResolver
{
	/**
	 * Static, so every instance shares the same delegate.
	 */
	static DefaultHandler resolver;

	boolean debug;

	public void setDebug(boolean val)
	{
		debug = val;
	}

	@Override
	public InputSource resolveEntity (String publicId, String systemId)
		throws SAXException
	{
		if (debug)
		{
			System.err.println ("ClassPathEntityResolver publicId\t" + publicId);
			System.err.println ("ClassPathEntityResolver systemId\t" + systemId);
		}

		if (resolver == null)
			resolver = new DefaultHandler();
		
		try {
			return resolver.resolveEntity (publicId, systemId);
		}
		catch (Exception x)
		{
			SAXException sex = new SAXException (x.toString());
			sex.initCause (x);
			throw sex;
		}
	}
}
