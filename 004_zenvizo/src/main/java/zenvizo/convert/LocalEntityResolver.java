package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@ClassVersion(date={"14/11/2013","11/04/2014","17/11/2016","03/02/2017","21/12/2017"},
			reason={
				"add jar:http: for JNLP classloader",
				"Added a try with ClassLoader.getResourceAsStream() to look on the classpath",
				"Added reset() so that the constrctor will do the initialization again.",
				"For mapnflow we skip the internal stuff as otherwise the DeploymentDesdciptor class and others have to be included",
				"The DefaultHandler resolver (resolveEntity always return null) is not used anymore if the entity is not found locally, no SAXException is thrown and resolveEntity returns null so the parser uses its own mechanism to find it."
				}
			)
/**
Complying with the SAX definition this class tries to resolve an entity
locally.

<p>
The following property is examined:
</p>
<ul>
<li>xml.dtd.directory - this specifies a search path to look into</li>
</ul>

The class path is searched first for every directory listed in the search path.
<p>
If the entity is not found locally nothing is returned, so the parser
looks for it itself.
</p>
*/

public class LocalEntityResolver implements EntityResolver
{
	// lock guards the one-time setup in the constructor; the static fields are shared by all
	// instances.
	static Object					lock = new Object();
	static String 					dtd;
	static DefaultHandler 			resolver;
	static String[] 				dtdDepot;
	static HashMap entities 		= new HashMap();
	public LocalEntityResolver()
	{
		synchronized(lock)
		{
			// Only the first constructor after a reset() reads xml.dtd.directory again.
			if(resolver == null)
			{
				resolver = new DefaultHandler();
				setDtd(System.getProperty("xml.dtd.directory"));
				dtd = System.getProperty("xml.dtd.directory");
			}
		}
	}
	public static void setDtd(String dir)
	{
		dtd = dir;
		setDtdDepot();
	}
	private static void setDtdDepot()
	{
		ArrayList lst= new ArrayList();
		String internal = null;
		try
		{
			// The built-in DTD folder always comes first in the search order; without
			// DeployDescriptor on the classpath it is left out.
			internal = DeployDescriptor.getClassPath(DeployDescriptor.class);
			if(internal.startsWith("jar:file:"))
			{
				internal = "zenvizo/server/deploy/dtd/";
			}	else if(internal.startsWith("jar:http:")) //for JNLP
			{
				internal = "zenvizo/server/deploy/dtd/";
			}	else if(internal.startsWith("file:"))
			{
				internal += "zenvizo/server/deploy/dtd/";
				// This removes the "file:" scheme so the path can be used as a plain directory.
				internal = internal.substring(5);
			}
			lst.add(internal);
		}	catch(NoClassDefFoundError ncdf)
		{
			//it is mapnflow
		}
		if(dtd != null)
		{
			// The property can list several directories, separated by the platform path separator.
			StringTokenizer st = new StringTokenizer(dtd,File.pathSeparator);
			while(st.hasMoreTokens())
			{
				lst.add(StringUtility.parseSystemProperty(st.nextToken()));
			}
		}	else
		{
			// With no property set, dtd only keeps the internal path for the not-found message.
			dtd = internal;
		}
		dtdDepot = (String[])lst.toArray(new String[0]);
	}
	public InputSource resolveEntity(String publicId,String systemId) throws SAXException
	{
		if(dtdDepot != null)
		{
			// store is never set to true, so the entities cache is read but never filled.
			boolean store = false;
			byte[] content = null;
			URLParser url = null;
			synchronized(entities)
			{
				content = (byte[])entities.get(systemId);
			}
			if(content == null)
			{
				try
				{
					//
					//look into the classpath and the depot directories
					//
					
					url = new URLParser(systemId);
					String file = url.getFile();
					//
					//only the file name is looked up in the depot
					//
					int slash = file.lastIndexOf("/");
					if(slash != -1)
					{
						// Only the last part of the name is looked up, so DTDs with the same file
						// name in different folders clash.
						file = file.substring(slash+1);
					}
					for(int i=0;i<dtdDepot.length;i++)
					{
						// Each depot entry is tried as a classpath resource first and then as a
						// directory on disk.
						content = FileContent.getResourceContent(dtdDepot[i],file,getClass().getClassLoader());
						if(content == null)
						{
							File cf = new File(dtdDepot[i],file);
							if(cf.exists() && cf.canRead())
							{
								try
								{
									content = FileContent.getContent(cf);
								}	catch(Exception fx)
								{
									fx.printStackTrace();
								}
							}
						}
						if(content != null)
						{
							break;
						}
					}
				}	catch(Exception x)
				{
					x.printStackTrace();
				}
			}	else
			{
				store = false;
			}
			if(content != null)
			{
				if(store)
				{
					synchronized(entities)
					{
						entities.put(systemId,content);
					}
				}
				InputSource is = new InputSource(new ByteArrayInputStream(content));
				is.setSystemId(systemId);
				is.setPublicId(publicId);
				return is;
			}	else if(url != null)
			{
				// As a last resort the whole path of the system id is looked up on the classpath.
				ClassLoader cl = getClass().getClassLoader();
				InputStream in = cl.getResourceAsStream(url.getFile());
				if(in != null)
				{
					InputSource is = new InputSource(in);
					is.setSystemId(systemId);
					is.setPublicId(publicId);
					return is;
				}
			}
		}
		//
		//if no entities are found locally return nothing and hope for the best.
		//
		if(LocalEntityResolver.class.equals(getClass()))
		{
			System.err.println("ENTITY (external) not found locally : "+systemId+" in : "+dtd);
		}
		// Returning null lets the parser fetch the entity itself instead of failing.
		return null; //parser looks for it itself.
	}
	/**
	* Forces the constructor to reinitialize the resolver. This allows
	* for dynamic switching between the dtd directory
	*/
	public static void reset()
	{
		// Only clears the flag; dtdDepot stays until the next constructor call rebuilds it.
		resolver = null;
	}
	public static void setDtdDirectory(String dtdDir)
	{
		if(dtdDir == null)
		{
			System.clearProperty("xml.dtd.directory");
		}	else
		{
			System.setProperty("xml.dtd.directory",dtdDir);
		}
		// The depot is rebuilt at once, so no reset() is needed after a directory change.
		setDtd(System.getProperty("xml.dtd.directory"));
	}
}
