/*
 * Saves an XML schema, given as a URL or a local path, into a target directory together with every
 * schema it reaches through include or import elements. save stores one document and calls
 * saveIncluded to parse it; saveIncluded calls save again for URL locations and calls itself for
 * local ones, so both recurse. Results accumulate in instance fields shared across that recursion
 * and across successive save calls on one instance: saved paths, target namespaces, fetched URLs
 * and a root element name. The getters return arrays rebuilt at the end of each save, so they are
 * read after save returns.
 */
package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.util.FileContent;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SaveXmlUrl
{
	/**
	 * Destination directory of the current save; nested saves started by saveIncluded reuse it.
	 */
	String target;

	/**
	 * These arrays are snapshots of pathList, namespaceList and urlList, refreshed at the end of
	 * every save and null before the first one.
	 */
	String[] path;

	String[] namespace;

	String[] schemaUrl;

	ArrayList<String> pathList = new ArrayList<String>();

	ArrayList<String> namespaceList = new ArrayList<String>();

	ArrayList<String> urlList = new ArrayList<String>();

	/**
	 * Name attribute of the first top-level element declaration seen at level 1; once set it is
	 * never replaced.
	 */
	String rootTag;

	boolean debug;

	// we force local XSD
	boolean forceLocalSchema = true;

	/**
	 * Nesting depth of save calls: 1 while the document given to the outermost save is parsed,
	 * higher inside saves started for its imports.
	 */
	int level = 0;

	/**
	 * Folder URL, ending in '/', that relative schemaLocation values are joined to; it is assigned
	 * only when a URL is saved.
	 */
	String urlBase;

	/**
	 * Directory that local names are read from, ending in a separator; set from the first local
	 * file and kept for the life of the instance.
	 */
	String filePath;

	public SaveXmlUrl()
	{
	}

	public void setDebug(boolean how)
	{
		this.debug = how;
	}

	// we force local XSD : true
	public void setForceLocalSchema(boolean how)
	{
		this.forceLocalSchema = how;
	}

	public String[] getSavedPath()
	{
		return path;
	}

	public String[] getNamespace()
	{
		return namespace;
	}

	public String[] getSchemaUrl()
	{
		return this.schemaUrl;
	}

	public String getRootTag()
	{
		return rootTag;
	}

	public String save(String u, String where) throws Exception
	{
		System.err.println("SaveXmlUrl save u:[" + u + "] where:[" + where + "]");
		this.target = where;
		String file = null;
		URLParser parsedUrl = null;

		try
		{
			// A string that is not a URL falls back to a local path, taken as given when it
			// exists. Otherwise the original exception is rethrown unless a name under filePath is
			// accepted.
			parsedUrl = new URLParser(u);
		}
		catch (MalformedURLException x)
		{
			File f = new File(u);
			if (f.exists())
			{
				file = u;
			}
			else
			{
				if (filePath != null)
				{
					file = filePath + u;
					f = new File(u);
					if (!f.exists())
						file = null;
				}
				if (file == null)
					throw x;
			}
		}
		if (parsedUrl != null && "file".equals(parsedUrl.getProtocol()))
		{
			String f = u.substring("file://".length());
			if (!new File(f).exists())
			{
				throw new FileNotFoundException(f);
			}
			file = u;
			file = f;
		}

		if (debug)
		{
			System.err.println("SaveXmlUrl.save " + u + " in " + where + " file " + file);
		}

		// split local file into directory and name
		if (file != null && filePath == null)
		{
			// Example: /data/xsd/main.xsd gives filePath /data/xsd/ and file main.xsd, while a
			// bare main.xsd gives ./. A later local save keeps the first directory and leaves its
			// name whole for saveFileTo to join.
			int sep = file.lastIndexOf("/");
			if (sep == -1)
			{
				sep = file.lastIndexOf(File.separator);
			}
			if (sep == -1)
				filePath = "./";
			else
				filePath = file.substring(0, sep + 1);
			file = file.substring(sep + 1);
		}

		// compute base URL: the folder of this URL, against which its relative locations resolve
		if (file == null)
		{
			StringBuilder buff = new StringBuilder(parsedUrl.getProtocol());
			buff.append("://");
			if (parsedUrl.getUser() != null)
			{
				buff.append(parsedUrl.getUser()).append(":");
			}
			if (parsedUrl.getPassword() != null)
			{
				buff.append(parsedUrl.getPassword()).append("@");
			}
			buff.append(parsedUrl.getHost());
			if (parsedUrl.getPort() > 0)
			{
				buff.append(":").append(parsedUrl.getPort());
			}
			String dir = new URL(u).getPath();
			int slash = dir.lastIndexOf('/');
			buff.append(slash < 0 ? "/" : dir.substring(0, slash + 1));
			this.urlBase = buff.toString();
			if (debug)
			{
				System.err.println("SaveXmlUrl.save urlBase:" + urlBase);
			}
		}

		// Local names are copied from the known local directory; URLs are downloaded.
		if (file != null)
			file = saveFileTo(file, target);
		else
		{
			// save file
			URL url = new URL(u);
			// The path returned by SaveContent becomes the local file parsed below, and recording
			// u lets later references to the same URL skip the download.
			file = URLUtility.SaveContent(url, target);
			this.urlList.add(u);
		}

		pathList.add(file);

		// analyze namespace and included files
		level++;
		saveIncluded(file);
		level--;

		// return result
		path = pathList.toArray(new String[pathList.size()]);
		namespace = namespaceList.toArray(new String[namespaceList.size()]);
		// schemaUrl is refreshed only when this call was given a URL, including a file URL.
		if (parsedUrl != null)
		{
			schemaUrl = urlList.toArray(new String[urlList.size()]);
		}

		if (debug)
		{
			System.err.println("SaveXmlUrl saved " + pathList);
			System.err.println("SaveXmlUrl namespaces " + namespaceList);
			System.err.println("SaveXmlUrl schemaUrl " + urlList);
		}
		File f = new File(file);
		// The returned absolute path is that of this call's own copy, not of its includes.
		return f.getAbsolutePath();
	}

	private void saveIncluded(String fileName) throws Exception
	{
		if (debug)
		{
			System.err.println("SaveXmlUrl.saveIncluded " + fileName + " level " + level);
		}
		// the base of this file (null for a local one), kept over the saves of its imports
		String base = this.urlBase;
		byte[] xml = FileContent.getContent(fileName);
		InputSource source = new InputSource(new InputStreamReader(new ByteArrayInputStream(xml)));

		// prepare XML parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName return unprefixed names, so xs:import and
		// xsd:import both match below; without it getLocalName would return null.
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(false);
		factory.setIgnoringComments(false);
		factory.setCoalescing(true);
		// no external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		// A fatal parse error aborts this document and every save above it by rethrowing;
		// recoverable errors and warnings are only printed.
		parser.setErrorHandler(new DefaultHandler()
		{
			@Override
			public void fatalError(SAXParseException exception) throws SAXException
			{
				throw exception;
			}

			@Override
			public void error(SAXParseException e) throws SAXException
			{
				System.err.println("RECOVERABLE ERROR:" + e);
			}

			@Override
			public void warning(SAXParseException e) throws SAXException
			{
				System.err.println("WARNING:" + e);
			}
		});

		// parse doc
		Document doc = parser.parse(source);
		NodeList nodes = doc.getChildNodes();
		Node node = null;

		// find root node
		for (int i = 0; i < nodes.getLength(); i++)
		{
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				break;
			}
		}

		// scan for attributes
		NamedNodeMap docAttr = node.getAttributes();
		for (int i = 0; i < docAttr.getLength(); i++)
		{
			Node attribute = docAttr.item(i);
			// targetNamespace
			if ("targetNamespace".equals(attribute.getLocalName()))
			{
				String ns = attribute.getTextContent();
				if (!this.namespaceList.contains(ns))
				{
					this.namespaceList.add(ns);
				}
				break;
			}
		}

		// scan for sub nodes
		nodes = node.getChildNodes();
		for (int childIndex = 0; childIndex < nodes.getLength(); childIndex++)
		{
			node = nodes.item(childIndex);

			// Text and comment children have no local name and are skipped.
			if (node.getLocalName() != null)
			{

				// import or include
				if ("include".equals(node.getLocalName()) || "import".equals(node.getLocalName()))
				{
					NamedNodeMap attributes = node.getAttributes();
					for (int attrIndex = 0; attrIndex < attributes.getLength(); attrIndex++)
					{
						Node attribute = attributes.item(attrIndex);
						if ("schemaLocation".equals(attribute.getLocalName()))
						{
							String location = attribute.getTextContent();

							// save in local
							if (!location.startsWith("http://") && !location.startsWith("https://"))
							{
								if (base != null)
								{
									location = base + location;
									if (!urlList.contains(location))
										save(location, target);
									// urlBase is put back to this document's folder after the
									// nested save overwrote it.
									this.urlBase = base;
								}
								else
								{
									if (filePath != null)
									{
										String included = saveFileTo(location, target);
										if (!pathList.contains(included))
										{
											pathList.add(included);
											saveIncluded(included);
										}
									}
								}
							}
							else
							{
								// Absolute locations are fetched as given unless already in
								// urlList, and the location is recorded afterwards.
								if (!urlList.contains(location))
									save(location, target);
								this.urlBase = base;
								urlList.add(location);
							}
						}
					}
				}
				else
				// save root tag
				if (this.level == 1 && "element".equals(node.getLocalName()) && this.rootTag == null)
				{
					// we use level check because automatically namespace
					// element
					// is record on some cases
					NamedNodeMap attributes = node.getAttributes();
					for (int attrIndex = 0; attrIndex < attributes.getLength(); attrIndex++)
					{
						Node attribute = attributes.item(attrIndex);
						if ("name".equals(attribute.getLocalName()))
						{
							this.rootTag = attribute.getTextContent();
						}
					}
				}
			}
		}
	}

	// copies a file from filePath into the destination directory
	private String saveFileTo(String src, String dest) throws Exception
	{
		// Example: filePath /data/xsd/, src common.xsd and dest /out copy /data/xsd/common.xsd to
		// /out/common.xsd. A src that climbs out of either directory, such as ../x.xsd, makes
		// checkInside throw before anything is copied.
		String sourcePath = filePath + src;
		String destPath = dest + File.separator + src;
		checkInside(filePath, sourcePath);
		checkInside(dest, destPath);
		new File(dest).mkdirs();
		FileContent.copyContent(sourcePath, destPath);
		if (debug)
		{
			System.err.println("SaveXmlUrl file " + sourcePath + " to " + destPath);
		}
		return destPath;
	}

	// ensures that a path stays inside the given directory
	private static void checkInside(String baseDir, String path) throws IOException
	{
		// Canonical paths resolve . and .. segments and symbolic links. The trailing separator
		// keeps a base of /out from matching a sibling path such as /outside/a.xsd.
		String base = new File(baseDir + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		String resolved = new File(path).getCanonicalPath();
		if (!resolved.startsWith(base))
		{
			throw new IOException("path outside " + baseDir + ": " + path);
		}
	}

}
