/*
 * Acts as a JNDI object factory for Tomcat resource references. It reads the connector location,
 * JNDI name and provider URL from the reference's addresses, then branches on the referenced class
 * name. For a CCI ConnectionFactory it builds and configures a ManagedConnectionFactory from the
 * resource adapter's descriptors under the zenvizo.base directory. For JMS topic connection
 * factories and topics it looks objects up over RMI from the provider URL. view recursively prints
 * a naming directory to standard error.
 */
package zenvizo.util;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;

public class TomcatConnectionFactory implements ObjectFactory
{
    public TomcatConnectionFactory()
    {
    }
    
    public Object getObjectInstance (Object obj, Name name, Context nameCtx, Hashtable env)
    	throws Exception
    {
		// The class is resolved through obj's own class loader. If that loader cannot find it,
		// ClassNotFoundException escapes before any branch runs.
		Class resourceRefClass = obj.getClass ().getClassLoader ().loadClass ("org.apache.naming.ResourceRef");

		// Only ResourceRef instances and their subclasses are handled; anything else falls through
		// to null.
		if (resourceRefClass.isAssignableFrom (obj.getClass ())) {
			Reference reference = (Reference) obj;
			String factClass = reference.getClassName ();
			String mcfClass = null;
			String location = null;
			String jndiName = null;
			String provider = null;

			// Address types other than the three below are ignored. If a type repeats, the last
			// value wins.
			Enumeration addresses = ((Reference) obj).getAll ();
			while (addresses.hasMoreElements ()) {
				RefAddr refAddr = (RefAddr) addresses.nextElement ();
				if ("connector-location".equals (refAddr.getType ()))
				{
					location = refAddr.getContent ().toString ();
				}
				else if ("jndi-name".equals (refAddr.getType ()))
				{
					jndiName = refAddr.getContent ().toString ();
				}
				else if ("zenvizo.naming.provider.url".equals (refAddr.getType ()))
				{
					provider = refAddr.getContent ().toString ();
				}
			}

			try {
				if ("javax.resource.cci.ConnectionFactory".equals (factClass))
				{
					String zenvizoBase = System.getProperty ("zenvizo.base");
					// Example: base "/opt/z" with location "ra/db" gives /opt/z/ra/db, and the
					// descriptor is read from /opt/z/ra/db/META-INF/ra.xml. If the zenvizo.base
					// property is unset, the StringBuffer constructor throws NullPointerException.
					StringBuffer sb = new StringBuffer (zenvizoBase);
					sb.append ('/').append (location);
					File dir = new File (sb.toString ().replace ('/', File.separatorChar));
					File metainf = new File (dir, "META-INF");
					// Decodes the descriptor bytes with the platform default charset.
					String xml = new String (FileContent.getContent (new File (metainf, "ra.xml")));
					XMLJava x2j = new XMLJava ();
					Connector conn = (Connector) x2j.convert (xml, new Connector ());
					Resourceadapter ra = conn.getResourceadapter ();
					OutboundResourceadapter ora = ra.getOutboundResourceadapter ();
					// Only the first connection definition in the descriptor is used.
					ConnectionDefinition cd = ora.getConnectionDefinition ()[0];
					mcfClass = cd.getManagedconnectionfactoryClass ();
					ManagedConnectionFactory mcf = (ManagedConnectionFactory) Class.forName (mcfClass).newInstance ();
					
					// Adapter-level properties are applied first, then the connection
					// definition's, then any runtime ones from zenvizo-ra.xml.
					if (ra.getConfigProperty () != null)
						ConfigProperty.configure (mcf, ra.getConfigProperty (), false);
	
					ConfigProperty.configure (mcf, cd.getConfigProperty (), false);

					File jraf = new File (metainf, "zenvizo-ra.xml");
					// The runtime descriptor is optional and needs a JNDI name to select an entry.
					// Failures are printed and ignored, so the factory is still created from the
					// ra.xml settings.
					if (jraf.exists () && jndiName != null)
					{
						try
						{
							xml = new String (FileContent.getContent (jraf));
							String old = System.getProperty ("zenvizo.connector.standalone");
							// Sets the property to "true" only while converting. The finally block
							// restores the earlier value, or clears it, even if conversion throws.
							System.setProperty ("zenvizo.connector.standalone", "true");
							ZenvizoRa jra;
							try
							{
								jra = (ZenvizoRa) x2j.convert (xml, new ZenvizoRa ());
							}
							finally
							{
								if (old == null)
									System.clearProperty ("zenvizo.connector.standalone");
								else
									System.setProperty ("zenvizo.connector.standalone", old);
							}
							// Picks the runtime connector whose entry matches the reference's JNDI
							// name.
							RtConnector rtc = jra.getRtConnector (jndiName);
							ConfigProperty.configure (mcf, rtc.getConfigProperty (), false);
						}
						catch (Exception e)
						{
							e.printStackTrace ();
						}
					}
		
					return (ConnectionFactory) mcf.createConnectionFactory ();
				}
				else if ("javax.jms.TopicConnectionFactory".equals (factClass))
				{
					URLParser providerUrl = new URLParser (provider);
					String proto = providerUrl.getProtocol ();
					// The jbrmi scheme is rewritten to rmi so that java.rmi.Naming can resolve the
					// URL.
					if ("jbrmi".equals (proto))
					{
						 providerUrl.setProtocol ("rmi");
					}
					StringBuilder sb = new StringBuilder (providerUrl.toString ());
					if (!providerUrl.toString ().endsWith ("/"))
					{
						sb.append ("/");
					}
					sb.append ("FSTopicConnectionFactory");
					return (javax.jms.ConnectionFactory) Naming.lookup (sb.toString ());
				}
				else if ("javax.jms.Topic".equals (factClass))
				{
					URLParser providerUrl = new URLParser (provider);
					String proto = providerUrl.getProtocol ();
					if ("jbrmi".equals (proto))
					{
						 providerUrl.setProtocol ("rmi");
					}
					StringBuilder sb = new StringBuilder (providerUrl.toString ());
					if (!providerUrl.toString ().endsWith ("/"))
					{
						sb.append ("/");
					}
					sb.append ("FSBrokerAdmin");
					Object admin = Naming.lookup (sb.toString ());
					// Calls the remote admin's public createTopic(String) by reflection, using the
					// JNDI name as the topic name.
					Method mt = admin.getClass ().getMethod ("createTopic", new Class [] { String.class });
					Object[] args = new Object[1];
					args[0] = jndiName;
					return (Topic) mt.invoke (admin, args);
				}
			} catch (Exception e) { e.printStackTrace (); throw e; }
		}
		// Per the ObjectFactory contract, null signals that this factory did not create an object
		// for the reference.
		return null;
	}

	void view (DirContext srcDir)
	{
		try
		{
			NamingEnumeration enumeration = srcDir.list ("");

			while (enumeration.hasMoreElements ())
			{
				NameClassPair ncPair = (NameClassPair) enumeration.nextElement ();
				String name = ncPair.getName ();
				// Each listed name is looked up relative to srcDir, and nested directory contexts
				// are walked recursively. Any exception ends the walk at that level after being
				// printed.
				Object object = srcDir.lookup (name);

				System.err.println ("### Name=" + name + " object=" + object);

				if (object instanceof DirContext)
				{
					view ((DirContext) object);
				}
			}
		} 
		catch (Exception e) { e.printStackTrace (); }
	}

}
