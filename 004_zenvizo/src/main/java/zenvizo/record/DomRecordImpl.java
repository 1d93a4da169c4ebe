/*
 * Wraps a W3C DOM tree as a record whose tree is built lazily: most public methods first call
 * createEmptyDocument, which keeps an existing node, parses the XML structure held in the
 * metadata, or creates a bare "record" root, and then lock on the owner document. Text comes in
 * through parse, which may strip a UTF-8 byte order mark and run a MessageNormalizer before
 * handing the text to a RecordParser class named in the metadata. Text goes out through toString
 * and display, which drive a JAXP Transformer from metadata properties, or through assemble and
 * toXml. Elements that receive values get an "xmd-touched" attribute that touch pushes toward the
 * root and resetTouched clears, while other "xmd-" attributes are bookkeeping that isFilled and
 * merge skip. Before serialization the tree is written into the metadata's structure and rebuilt
 * from that text, and afterSerialization puts back the saved metadata when none is set.
 */
package zenvizo.record;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.MessageNormalizer;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.ThreadDump;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base of the indexed and mapped records: clone, cloneStructure, clone(boolean) and addRecord
 * choose between DomIndexedRecordImpl and DomMappedRecordImpl by testing the type of this
 * instance.
 */
@ClassVersion(
	date = { "26/08/2008", "24/02/2010", "29/04/2010", "28/04/2011", "30/06/2011", "30/01/2015", "24/09/2015",
			 "23/12/2015", "30/12/2015", "22/11/2016", "02/02/2017", "21/12/2017", "05/06/2019" },
	reason = { "the cloneChild() method when descending to included nodes didn't pass the structOnly argument and this leaded to several copies of the same node if present in the original",
			   "clearUserValues() clears the touched values", 
			   "The MessageNormalizer is called in the parse method for all message types",
			   "Added a touch() on the data added with addData() for clearValues()",
			   "Added a md!=null test in adoptDomElement()",
			   "Changed the equals() method to use isNodeEquals()",
			   "UTF-8 BOF is discarded and the message is converted to the default charset before parse",
			   "In toString the encoding was tested with a classForName(), -> Exception so the default encoding was used. Generating anynting other than the default encoding was wrong.",
			   "bug fixed : 'DRI: formatter=' trace removed",
			   "parse() remove BOF headers, the length of the message wasn't tested to be > 3",
			   "Don't throw anymore a Truncated message error if length<3. Th BOF UTF test is done only if the length>3. Messages wih length < 3 were used in special casses.",
			   "After parse(), if the xml has a schema, its value is put in the meta data",
			   "Added getMessageBeingParsed() if the normalizer needs to know the message qualifier that will be parsed (HealthMessageAdapter)."})
public abstract class DomRecordImpl extends DomElementImpl implements DomRecord, Serializable
{
	static final long serialVersionUID = 7081130432442625361L;
	// Holds, per thread, the record whose text is being normalized; parse sets it just around
	// normalize() so the normalizer can read it through getMessageBeingParsed.
	private final static ThreadLocal<DomRecordImpl> messageBeingParsed = new ThreadLocal<DomRecordImpl>();

	String shortDescription;
	// Serialized with the record; its properties (parser, normalize, encoding, indent, header,
	// dtd, schema) steer parsing and output, and its XML structure is the text createEmptyDocument
	// builds the tree from when node is null.
	DomMetaDataImpl metadata;
	// Fallback returned by getMetaData while metadata is null, and moved back into metadata by
	// afterSerialization.
	transient DomMetaDataImpl saveMeta;
	// Not serialized; parse and parseXml pass it to the parser under the "data-engine" key.
	transient DataEngineImpl dataEngine;
	long lastModified;

	DomRecordImpl()
	{
		super();
	}
	
	// Wraps an existing node without building a document; the owner document is found later by
	// createEmptyDocument through resolveDocument.
	protected DomRecordImpl(Node el)
	{
		node=el;
	}

	public void setLastModified(long t)
	{
		lastModified=t;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	void setDataEngine(DataEngineImpl de)
	{
		dataEngine=de;
	}

	public void setMetaData(DomMetaData md)
	{
		// Assigned before createEmptyDocument runs, so a record with no tree yet gets one built
		// from this metadata's XML structure.
		metadata=(DomMetaDataImpl)md;
		createEmptyDocument();
	}

	public DomMetaData getMetaData()
	{
		if(metadata != null)
		{
			return metadata;
		}
		return saveMeta;
	}

	public DomMetaData createMetaData()
	{
		// Fresh metadata has no XML structure, so the setMetaData call builds the default "record"
		// root when no tree exists yet.
		if(metadata==null)
		{
			setMetaData(new DomMetaDataImpl());
		}
		return metadata;
	}

	// Unlike setMetaData, replaces the metadata without building or resolving the tree.
	public void putMetaData(DomMetaData md)
	{
		this.metadata=(DomMetaDataImpl)md;
	}

	public void setRecordName(String s)
	{
		createEmptyDocument();
		synchronized(getDocument())
		{
			// When the node is the Document itself, a root element is created and appended; a null
			// or empty name gives "record", so setRecordName("") yields a root named "record".
			if(node instanceof Document)
			{
				Document doc=(Document)node;
				if((s==null)||(s.length()==0))
				{
					s="record";
				}
				node=doc.createElement(s);
				doc.appendChild(node);
			}
			else
			{
				resolveDocument(node);
				// On an existing element a null or empty name leaves the current name in place.
				if((s!=null)&&(s.length()>0))
				{
					document.renameNode(node, null, s);
				}
			}
		}
	}

	public String getRecordName()
	{
		createEmptyDocument();
		return getRecordName(node);
	}

	static String getRecordName(Node nd)
	{
		String rn=null;
		synchronized(nd.getOwnerDocument())
		{
			// "xmd-recordName" is written by adoptDomElement when it renames a node, so this
			// returns the name the record had before adoption; the cast requires an element node.
			rn=((Element)nd).getAttribute("xmd-recordName");
			if((rn != null) && (rn.length()>0))
			{
				return rn;
			}
			{
				rn=nd.getNodeName();
			}
			return rn;
		}
	}

	public void setRecordShortDescription(String s)
	{
		shortDescription=s;
	}

	public String getRecordShortDescription()
	{
		return shortDescription;
	}

	// Copies the whole tree, values included, because the two-argument cloneChild keeps structOnly
	// false; unlike clone, the data engine is not carried over.
	public Object cloneStructure()
	{
		DomRecordImpl nr=null;
		synchronized(getDocument())
		{
			if(this instanceof DomIndexedRecordImpl)
			{
				nr=new DomIndexedRecordImpl();
			}
			else if(this instanceof DomMappedRecordImpl)
			{
				nr=new DomMappedRecordImpl();
			}
			if(node!=null)
			{
				nr.document=nr.createDocument();
				// nr.cloneChild targets nr.document, and passing it as ancestor appends the copied
				// root directly to the new document.
				nr.node=nr.cloneChild(nr.document, node);
			}
			if(getMetaData() != null)
			{
				// setMetaData calls createEmptyDocument, but nr.node is already set here, so it
				// only resolves the document.
				nr.setMetaData((DomMetaData)getMetaData().clone());
			}
			nr.setRecordShortDescription(shortDescription);
		}
		return nr;
	}
	
	public Object clone()
	{
		DomRecordImpl nr=null;

		if(this instanceof DomIndexedRecordImpl)
		{
			nr=new DomIndexedRecordImpl();
		}
		else if(this instanceof DomMappedRecordImpl)
			{
				nr=new DomMappedRecordImpl();
			}
		if(node!=null)
		{
			// The source document is locked while it is walked, so other methods that lock the
			// same document cannot change it mid-copy.
			synchronized(getDocument())
			{
				nr.document=nr.createDocument();
				try
				{
					nr.node=nr.cloneChild(nr.document, node);
				}
				catch(RuntimeException x)
				{
					ThreadDump.dump();
					throw x;
				}
				catch(Error x)
				{
					ThreadDump.dump();
					throw x;
				}
			}
		}
		if(getMetaData() != null)
		{
			nr.setMetaData((DomMetaData)getMetaData().clone());
		}
		nr.setRecordShortDescription(shortDescription);
		// The data engine is shared, not copied, so the clone parses with the same engine.
		nr.setDataEngine(dataEngine);
		return nr;
	}

	public Object clone(boolean b)
	{
		DomRecordImpl nr=null;
		synchronized(getDocument())
		{
			if(this instanceof DomIndexedRecordImpl)
			{
				nr=new DomIndexedRecordImpl();
			}
			else if(this instanceof DomMappedRecordImpl)
			{
				nr=new DomMappedRecordImpl();
			}
			if(node!=null)
			{
				nr.document=nr.createDocument();
				nr.node=nr.cloneChild(nr.document, node);
			}
			if(getMetaData() != null)
			{
				// The flag reaches createEmptyDocument(b), where it matters only if nr.node is
				// still null, that is when this record had no node; it is then the resolve flag
				// passed to getDomStructure.
				nr.setMetaData((DomMetaData)getMetaData().clone(), b);
			}
			nr.setRecordShortDescription(shortDescription);
		}
		return nr;
	}
	
	private void setMetaData(DomMetaData md, boolean b)
	{
		metadata=(DomMetaDataImpl)md;
		createEmptyDocument(b);
	}
	
	public boolean equals(Object o)
	{
		if(o==null)
		{
			return false;
		}
		// Requires the exact same class, so an indexed and a mapped record over identical trees
		// are not equal.
		if(!o.getClass().equals(this.getClass()))
		{
			return false;
		}
		// Builds this side's tree if needed; the other record's raw node is used as it stands.
		createEmptyDocument();
		synchronized(getDocument())
		{
			DomRecordImpl rec=(DomRecordImpl)o;
			// Records are equal when their classes match and their DOM trees are equal by
			// isEqualNode; hashCode uses the node name, which equal trees share.
			if(! node.isEqualNode((Node)rec.getRaw()))
			{
				return false;
			}
		}
		return true;
	}

	public int hashCode()
	{
		int hash = 0;
		createEmptyDocument();
		synchronized(getDocument())
		{
			// Only the root name is hashed, so two records both rooted at "record" share a hash
			// whatever their content.
			hash=node.getNodeName().hashCode();
		}
		return hash;
	}

	public void setAttribute(String name, String val)
	{
		// Builds the tree first so the inherited setAttribute always has a node to write on.
		createEmptyDocument();
		super.setAttribute(name, val);
	}
	
	public String toString()
	{
		createEmptyDocument();

		synchronized(getDocument())
		{
			try
			{
				boolean isDoc=false;
				// When the root element hangs directly under a Document the whole document is
				// written, with declaration and DOCTYPE; otherwise only the element is written and
				// no declaration is emitted.
				Node which=node;
				if(node.getParentNode() instanceof Document)
				{
					resolveDocument(node);
					which=document;
					isDoc=true;
				}
				DomMetaDataImpl md=(DomMetaDataImpl)getMetaData();
				if(md != null)
				{
					// md may be saveMeta, but the output options below are read from the metadata
					// field alone, so a record with only saved metadata is written with the
					// no-metadata defaults.
					md.addAttributes(node);
				}
				Transformer transformer=TransformerFactory.newInstance().newTransformer();
				String ident="yes";
				String dtPub=null;
				String dtSys=null;
				Properties schema=null;
				String omitHeader="no";
				String standalone="no";
				String encoding=null;
				if(metadata != null)
				{
					// Indenting stays on only when an "indent" property exists, whatever its
					// value; a record with metadata but no such property is written on one line,
					// while a record without metadata is indented.
					if(metadata.getProperty("indent") == null)
					{
						ident="no";
					}
					if("false".equals(metadata.getProperty("header")))
					{
						omitHeader="yes";
					}
					encoding=metadata.getProperty("encoding");
					if(encoding != null)
					{
						try 
						{
							// Charset.forName throws on an unknown or malformed name, which sends
							// the encoding into the fallback chain below.
							Charset.forName(encoding);
						} 
						catch (Exception e) 
						{
							encoding=null;
						}
					}
					if(encoding == null)
					{
						//No encoding given in the meta-data
						if(getDocument().getInputEncoding() != null)
						{
							encoding=getDocument().getInputEncoding();
						}
						else if(getDocument().getXmlEncoding() != null)
							{
								encoding=getDocument().getXmlEncoding();
							}
						else // default
							{
								encoding = Charset.defaultCharset().displayName();
							}
					}
					// A "dtd" property wins over "schema"; the schema is read only when no dtd is
					// set.
					if(metadata.getProperty("dtd") != null)
					{
						String sdtd=metadata.getProperty("dtd");
						if(sdtd != null)
						{
							// "internal" marks the document standalone; any other value is split
							// by XmlUtility.parseDTD into public and system identifiers.
							if(sdtd.equals("internal"))
							{
								standalone="yes";
							}
							else
							{
								Properties dtd=XmlUtility.parseDTD(sdtd);
								dtPub=dtd.getProperty("pub");
								dtSys=dtd.getProperty("sys");
							}
						}
					}
					else // dtd property is null, check for schema
					if(metadata.getProperty("schema") != null)
					{
						String s=metadata.getProperty("schema");
						schema=XmlUtility.getSchemaAttr(s);
					}
				}
				else
					//No meta-data, set the encoding
				{
					if(getDocument().getInputEncoding() != null)
					{
						encoding=getDocument().getInputEncoding();
					}
					else if(getDocument().getXmlEncoding() != null)
						{
							encoding=getDocument().getXmlEncoding();
						}
					else // default
						{
							encoding = Charset.defaultCharset().displayName();
						}
				}
										
				transformer.setOutputProperty(OutputKeys.INDENT, ident);
				try
				{
					if("yes".equals(ident))
					{
						// Indent width of 2 uses a property key of the Apache transformer; other
						// factories may reject the key, which is why the exception is ignored.
						transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
					}
				}
				catch(IllegalArgumentException x)
				{
					// if another transformer factory is used, this 
					// property may not be found, ignore
				}
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitHeader);
				// DOCTYPE, standalone and encoding settings apply only when the whole document is
				// written.
				if(isDoc)
				{
					if("yes".equals(standalone))
					{
						transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
					}
					else
					if(schema != null)
					{
						// if xmlns or xmlns:xsi are defined they are present in rec attr
						if((getAttribute("xmlns") != null) || 
						   (getAttribute("xmlns:xsi") != null))
						{
							// do nothing
						}
						else
						{
							// The schema attributes are set on the record itself, so they stay on
							// the tree after toString returns.
							setAttributes(schema);
						}
					}
					else
					{
						if(dtPub != null)
						{
							transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,dtPub);
						}
						if(dtSys != null)
						{
							transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,dtSys);
						}
					}
					if(encoding != null)
					{
						transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
					}
				}
				else
				{
					// Overrides the header setting made above, so an element-only output never
					// carries a declaration.
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				}
				Source ds=new DOMSource(which);
				// Output goes to a Writer as characters, so the encoding property only affects the
				// declared encoding in the header, not any byte conversion.
				Writer out = new StringWriter();
				Result output=new StreamResult(out);
				transformer.transform (ds, output);
				return out.toString();
			}

			catch(Exception x)
			{
				// Only the text of the original exception reaches the caller; it is not attached
				// as the cause.
				x.printStackTrace();
				throw new IllegalArgumentException(x.toString());
			}
		}
	}

	// Same output rules as toString except for the encoding: the "encoding" property is first
	// tried as a class name of a CharacterSetMap whose getCharsetName gives the charset; if that
	// fails the property is used as written.
	public String display()
	{
		createEmptyDocument();

		synchronized(getDocument())
		{			
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			try
			{
				boolean isDoc=false;
				Node which=node;
				if(node.getParentNode() instanceof Document)
				{
					resolveDocument(node);
					which=document;
					isDoc=true;
				}
				DomMetaDataImpl md=(DomMetaDataImpl)getMetaData();
				if(md != null)
				{
					md.addAttributes(node);
				}
				Transformer transformer=TransformerFactory.newInstance().newTransformer();
				String ident="yes";
				String dtPub=null;
				String dtSys=null;
				Properties schema=null;
				String omitHeader="no";
				String standalone="no";
				String encoding=null;
				if(metadata != null)
				{
					if(metadata.getProperty("indent") == null)
					{
						ident="no";
					}
					if("false".equals(metadata.getProperty("header")))
					{
						omitHeader="yes";
					}
					encoding=metadata.getProperty("encoding");
					if(encoding != null)
					{
						try
						{
							Class cl=Class.forName(encoding);
							CharacterSetMap csm = (CharacterSetMap)cl.newInstance();
							encoding=csm.getCharsetName();
						}
						catch(Exception x)
						{
						}
					}
					else // encoding == null, fix the default to ISO-8859-1
					{
						// With metadata but no encoding property, ISO-8859-1 is used; without
						// metadata no encoding is set and the transformer's own default applies.
						encoding="ISO-8859-1";
					}

					
					if(metadata.getProperty("dtd") != null)
					{
						String sdtd=metadata.getProperty("dtd");
						if(sdtd != null)
						{
							if(sdtd.equals("internal"))
							{
								standalone="yes";
							}
							else
							{
								Properties dtd=XmlUtility.parseDTD(sdtd);
								dtPub=dtd.getProperty("pub");
								dtSys=dtd.getProperty("sys");
							}
						}
					}
					else // dtd property is null, check for schema
					if(metadata.getProperty("schema") != null)
					{
						String s=metadata.getProperty("schema");
						schema=XmlUtility.getSchemaAttr(s);
					}
				}
										
				transformer.setOutputProperty(OutputKeys.INDENT, ident);
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitHeader);
				if(isDoc)
				{
					if("yes".equals(standalone))
					{
						transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
					}
					else
					if(schema != null)
					{
						// Only "xmlns" is checked here, whereas toString also looks at
						// "xmlns:xsi".
						if(getAttribute("xmlns") == null)
						{
							setAttributes(schema);
						}
					}
					else
					{
						if(dtPub != null)
						{
							transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,dtPub);
						}
						if(dtSys != null)
						{
							transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,dtSys);
						}
					}
					if(encoding != null)
					{
						transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
					}
				}
				else
				{
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				}
				Source ds=new DOMSource(which);
				Result output=new StreamResult(out);
				transformer.transform (ds, output);
				// The bytes are turned into text with the output encoding used by the transformer.
				return out.toString(transformer.getOutputProperty(OutputKeys.ENCODING));
			}
			catch(Exception x)
			{
				x.printStackTrace();
				throw new IllegalArgumentException(x.toString());
			}
		}
	}

	public boolean isEmpty()
	{
		return size()==0;
	}

	boolean isTouched()
	{
		// With no metadata or type 0, values alone make the record count as touched: isFilled
		// finds any non-empty text or user attribute even when no touch mark was set.
		if((metadata == null) || (metadata.getType()==0))
		{
			return isFilled(node)||isTouched(node);
		}
		// metadata != null and type!=0
		// The objects were added to the node they belong
		return isTouched(node);
	}
	

	// Recursive search for any value: a non-empty text or CDATA node, or a non-empty attribute not
	// starting with "xmd-". Whitespace counts, so an indented tree holding only "\n  " text nodes
	// between empty elements returns true.
	static boolean isFilled(Node nd)
	{
		synchronized(nd.getOwnerDocument())
		{
			int type=nd.getNodeType();
			if((type==Node.CDATA_SECTION_NODE)||(type==Node.TEXT_NODE))
			{
				String val=nd.getNodeValue();
				if((val != null) && (val.length()>0))
				{
					return true;
				}
			}
			else
			{
				NamedNodeMap attrs=nd.getAttributes();
				int al=attrs != null ? attrs.getLength() : 0;
				if(al != 0)
				{
					for(int i=0; i<al; i++)
					{
						Attr at=(Attr)attrs.item(i);
						if(at.getName().startsWith("xmd-"))
						{
							continue;
						}
						String val=at.getValue();
						if(val != null)
						{
							if(val.length()>0)
							{
								return true;
							}
						}
					}
				}
				NodeList nl=nd.getChildNodes();
				int len=nl.getLength();
				for(int i=0; i<len; i++)
				{
					Node ch=nl.item(i);
					if(isFilled(ch))
					{
						return true;
					}
				}
			}
			return false;
		}
	}

	static boolean isTouched(Node nd)
	{
		synchronized(nd.getOwnerDocument())
		{
			// Looks only at the given node's own mark; the cast means a text node here would throw
			// ClassCastException.
			String touched=((Element)nd).getAttribute("xmd-touched");
			if((touched == null) || (touched.length() == 0))
			{
				return false;
			}
			return true;
		}
	}

	void resetTouched()
	{
		if(node != null)
		{
			resetTouched(node);
		}
	}
	
	// Removes the mark on every element of the subtree; text and other non-element nodes are
	// skipped without descending.
	void resetTouched(Node nd)
	{
		createEmptyDocument();
		synchronized(getDocument())
		{
			if(nd.getNodeType()==Node.ELEMENT_NODE)
			{
				((Element)nd).removeAttribute("xmd-touched");
				NodeList nl=nd.getChildNodes();
				int len=nl.getLength();
				for(int i=0; i<len; i++)
				{
					resetTouched(nl.item(i));
				}
			}
		}
	}
	
	void touch()
	{
		touch(node);
	}

	void touch(Node nd)
	{
		int type=0;
		if(metadata != null)
		{
			type=metadata.getType();
		}
		touch(nd, type);
	}
	
	// Propagates up the tree the 'touched' mark, nothing is done for type 0.
	// Stops if a node is already 'touched'
	static void touch(Node nd, int type)
	{
		synchronized(nd.getOwnerDocument())
		{
			if(type!=0)
			{
				// Walks from the node toward the root and stops at the Document or at null.
				// Stopping at the first node already marked relies on every marked node having
				// marked ancestors: touching c in a/b/c with b marked sets c, meets b and stops.
				Node ancestor=nd;
				String touched=null;
				while((ancestor != null)&&(!(ancestor instanceof Document)))
				{
					touched=((Element)ancestor).getAttribute("xmd-touched");
					if("true".equals(touched))
					{
						break;
					}
					try
					{
						((Element)ancestor).setAttribute("xmd-touched", "true");
					}
					catch(DOMException x)
					{
						x.printStackTrace();
					}
					ancestor=ancestor.getParentNode();
				}
			}
		}
	}

	public int size()
	{
		createEmptyDocument();
		// A node that is still the Document, with no root element yet, counts as empty.
		if(node instanceof Document)
		{
			return 0;
		}
		if(!node.hasChildNodes())
		{
			return 0;
		}
		return DomIndexedRecordImpl.getUserIndex(node, null, 0,0,0);
	}

	public int sizeNotEmpty()
	{
		// Does not call createEmptyDocument, so node must already exist; text nodes are skipped
		// because isTouched casts to Element.
		NodeList nl=node.getChildNodes();
		int i=0, size=0, end=nl.getLength();
		Node ch=null;
		for(i=0; i<end; i++)
		{
			ch=nl.item(i);
			if(ch.getNodeType()==Node.TEXT_NODE)
			{
				continue;
			}
			else if(isTouched(ch))
			{
				size++;
			}
		}
		return size;
	}		

	public DomData addData(String s)
	{
		DomDataImpl data=null;
		createEmptyDocument();
		synchronized(getDocument())
		{
			Node an=document.createElement(s);
			int type=0, len=0;
			if(metadata != null)
			{
				type=metadata.getType();
				// Same-name grouping applies only with metadata, and then when the type is 0 or
				// "no-group-by-name" is absent.
				if((type==0) || (metadata.getProperty("no-group-by-name")==null))
				{
					// getElementsByTagName also returns deeper descendants, so the loop walks back
					// from the last match to find one whose parent is this node and inserts right
					// after it: children a,b,c plus addData("b") give a,b,b,c.
					NodeList nl=((Element)node).getElementsByTagName(s);
					len=nl.getLength();
					if(len>0)
					{
						int i=len-1;
						boolean didit=false;
						for(;i>=0; i--)
						{
							Node before=null;
							Node ch=nl.item(i);
							if(ch.getParentNode() == node)
							{
								before=ch.getNextSibling();
								node.insertBefore(an, before);
								didit=true;
								break;
							}
						}
						// Only deeper elements of that name were found, so the new element is
						// appended at the end.
						if(didit == false)
						{
							len=0;
						}
					}
				}
			}
			if(len == 0)
			{
				node.appendChild(an);
			}
			data=new DomDataImpl(an);
			data.setParent(this);
			// Marks the new leaf and its ancestors; for type 0 touch does nothing.
			touch(an);
		}
		return data;
	}

	public DomRecord addRecord(String s)
	{
		DomRecordImpl record=null;
		createEmptyDocument();
		synchronized(getDocument())
		{
			Node an=document.createElement(s);
			int type=0, len=0;
			// "included-external" elements are never grouped by name and are always appended.
			if("included-external".equals(s))
			{
				// excluded from the grouping
			}
			else
			{
				if(metadata != null)
				{
					type=metadata.getType();
					if((type==0) || (metadata.getProperty("no-group-by-name")==null))
					{
						NodeList nl=((Element)node).getElementsByTagName(s);
						len=nl.getLength();
						if(len>0)
						{
							int i=len-1;
							boolean didit=false;
							for(;i>=0; i--)
							{
								Node before=null;
								Node ch=nl.item(i);
								if(ch.getParentNode() == node)
								{
									before=ch.getNextSibling();
									node.insertBefore(an, before);
									didit=true;
									break;
								}
							}
							if(didit==false)
							{
								len=0;
							}
						}
					}
				}
			}
			if(len == 0)
			{
				node.appendChild(an);
			}
			if(this instanceof DomIndexedRecord)
			{
				record=new DomIndexedRecordImpl(an);
			}
			else
			{
				record=new DomMappedRecordImpl(an);
			}
			// Marks this record, not the new child, which starts unmarked.
			touch(node);
			// The child shares this record's metadata object; its node is already set, so
			// setMetaData only resolves its document.
			record.setMetaData(metadata);
		}
		return record;
	}
	
	public void parse(String s)
	{
		try
		{
			//try to remove a BOM header (feff or efbbbf)
			byte[] header=s.getBytes();
			// Texts whose default-charset bytes number 3 or fewer skip the byte order mark test.
			if(header.length > 3)
			{
				// First test on the default-charset bytes: a mark carried as three separate
				// characters shows up here; the rest is decoded as UTF-8.
				if(((header[0]&0xFF) == 0xEF)&&
				   ((header[1]&0xFF) == 0xBB)&&
				   ((header[2]&0xFF) == 0xBF))
				{
					s=new String(header, 3, header.length-3, "UTF-8");
				}
				else
				{
					// We accept only UTF-8 (BOM) or plain texts
					header=s.getBytes("UTF-8");
					if(((header[0]&0xFF) == 0xEF)&&
					   ((header[1]&0xFF) == 0xBB)&&
					   ((header[2]&0xFF) == 0xBF))
					{
						s=new String(header, 3, header.length-3, "UTF-8");
					}
				}
			}
		}
		catch (UnsupportedEncodingException x)
		{
			System.err.println(x);
		}

		String parser="zenvizo.record.XmlParser";
		if((metadata != null)&&(metadata.getParser() != null))
		{
			parser=metadata.getParser();
		}
		String normalizer=null;
		if(metadata != null)
		{
			// The normalizer class comes from the metadata "normalize" entry, else from the
			// record's "normalize" attribute; the values "true" and "false" are not class names
			// and are skipped.
			normalizer=(String)metadata.get("normalize");
		}
		try
		{
			if(normalizer == null)
			{
				normalizer=getAttribute("normalize");
			}
		}
		catch(Throwable th)
		{
		}
		if((normalizer != null)&&(!"false".equals(normalizer))&&(!"true".equals(normalizer)))
		{
			try
			{
				// The normalizer is loaded through the thread's context class loader, falling back
				// to this class's loader, and a new instance is made on each parse.
				ClassLoader cl=Thread.currentThread().getContextClassLoader();
				if(cl == null)
				{
					cl=this.getClass().getClassLoader();
				}
				MessageNormalizer norm=(MessageNormalizer)cl.loadClass(normalizer).newInstance();
				messageBeingParsed.set(this);
				s=norm.normalize(s);
				messageBeingParsed.set(null);
			}
			catch(Throwable th)
			{
				// A failing normalizer is reported and the unnormalized text is parsed.
				System.err.println("Normalize failed "+th);
			}
		}
		
		try
		{
			// The parser class is loaded with Class.forName, defaulting to XmlParser, and receives
			// a copy of the metadata plus the data engine object.
			RecordParser ex=(RecordParser)Class.forName(parser).newInstance();
			Properties prop=new Properties();
			if(metadata != null)
			{
				prop.putAll(metadata);
			}
			if(dataEngine != null)
			{
				if(prop==null)
				{
					prop=new Properties();
				}
				prop.put("data-engine", dataEngine);
			}
			ex.parse(s, this, prop);
			if(ex instanceof XmlParser)
			{
				String ver = ((XmlParser)ex).getValidationErrors();
				if(ver != null)
				{
					if(metadata == null)
					{
						metadata=new DomMetaDataImpl();
					}
					metadata.put("xsd-validation-errors", ver);
				}
				// The schema found by XmlParser is stored in the metadata and as an "xmd-schema"
				// attribute on the record.
				String schema= ((XmlParser)ex).getSchema();
				if(schema != null)
				{
					if(metadata == null)
					{
						metadata=new DomMetaDataImpl();
					}
					metadata.put("schema", schema);
					// Add the schema attributes on the record
					Properties attr = getAttributes();
					if(attr == null)
					{
						attr=new Properties();
					}
					attr.put("xmd-schema", schema);
					setAttributes(attr);
				}
			}
		}
		catch(Exception x)
		{
			// Any parse failure reaches the caller as IllegalArgumentException with the original
			// exception as its cause.
			IllegalArgumentException iex=new IllegalArgumentException(x.toString()); 
			iex.initCause(x); 
			throw iex;
		}
		finally
		{
			// Runs on success and failure alike, so the metadata ends each parse with no
			// "data-engine" entry.
			if(metadata != null)
			{
				metadata.remove("data-engine");
			}
		}
	}

	public void parse(byte[] msg)
	{
		try
		{
			// The mark is dropped by decoding the bytes after it as UTF-8 and encoding them back;
			// unlike parse(String) there is no normalizer and the schema is not recorded.
			if((msg.length > 3)&&
			   ((msg[0]&0xFF) == 0xEF)&&
			   ((msg[1]&0xFF) == 0xBB)&&
			   ((msg[2]&0xFF) == 0xBF))
			{
				String s=new String(msg, 3, msg.length-3, "UTF-8");
				msg=s.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException x)
		{
			System.err.println(x);
		}

		String parser="zenvizo.record.XmlParser";
		if((metadata != null)&&(metadata.getParser() != null))
		{
			parser=metadata.getParser();
		}
		
		try
		{
			RecordParser ex=(RecordParser)Class.forName(parser).newInstance();
			Properties prop=new Properties();
			if(metadata != null)
			{
				prop.putAll(metadata);
			}
			if(dataEngine != null)
			{
				if(prop==null)
				{
					prop=new Properties();
				}
				prop.put("data-engine", dataEngine);
			}
			ex.parse(msg, this, prop);
			if(ex instanceof XmlParser)
			{
				String ver = ((XmlParser)ex).getValidationErrors();
				if(ver != null)
				{
					if(metadata == null)
					{
						metadata=new DomMetaDataImpl();
					}
					metadata.put("xsd-validation-errors", ver);
				}
			}
		}
		catch(Exception x)
		{
			IllegalArgumentException iex=new IllegalArgumentException(x.toString()); 
			iex.initCause(x); 
			throw iex;
		}
		finally
		{
			if(metadata != null)
			{
				metadata.remove("data-engine");
			}
		}
	}

	public void parseXml(Object msg)
	{
		// Always uses XmlParser, whatever parser the metadata names, and does no byte order mark
		// handling.
		String parser="zenvizo.record.XmlParser";
		
		try
		{
			RecordParser ex=(RecordParser)Class.forName(parser).newInstance();
			Properties prop=new Properties();
			if(metadata != null)
			{
				prop.putAll(metadata);
			}
			if(dataEngine != null)
			{
				if(prop==null)
				{
					prop=new Properties();
				}
				prop.put("data-engine", dataEngine);
			}
			ex.parse(msg, this, prop);
			if(ex instanceof XmlParser)
			{
				String ver = ((XmlParser)ex).getValidationErrors();
				if(ver != null)
				{
					if(metadata == null)
					{
						metadata=new DomMetaDataImpl();
					}
					metadata.put("xsd-validation-errors", ver);
				}
			}
		}
		catch(Exception x)
		{
			IllegalArgumentException iex=new IllegalArgumentException(x.toString()); 
			iex.initCause(x); 
			throw iex;
		}
		finally
		{
			if(metadata != null)
			{
				metadata.remove("data-engine");
			}
		}
	}

	public Object assemble()
	{
		createEmptyDocument();

		synchronized(getDocument())
		{
			// XmlAssembler is called directly when there is no metadata, no assembler or
			// XmlAssembler is named; its properties are null without metadata.
			if(metadata == null || metadata.getAssembler() == null|| "zenvizo.record.XmlAssembler".equals(metadata.getAssembler()))
			{
				Properties prop=null;
				if(metadata != null)
				{
					prop=new Properties();
					prop.putAll(metadata);
				}
				return new XmlAssembler().assemble(this, prop, null);
			}
			String formatter=metadata.getAssembler();
			try
			{
				// Any other assembler is loaded by class name and gets a copy of the metadata.
				RecordAssembler fmt=(RecordAssembler)Class.forName(formatter).newInstance();
				Properties prop=new Properties();
				prop.putAll(metadata);
				return fmt.assemble(this, prop, null);
			}
			catch(Exception x)
			{
				IllegalArgumentException iex=new IllegalArgumentException(x.toString()); 
				iex.initCause(x); 
				throw iex;
			}
		}
	}

	public Object toXml()
	{
		createEmptyDocument();

		synchronized(getDocument())
		{
			try
			{
				XmlAssembler assembler = new XmlAssembler();
				Properties prop=null;
				if(metadata != null)
				{
					prop=new Properties();
					prop.putAll(metadata);
				}
				return assembler.assemble(this, prop, null);
			}
			catch(Exception x)
			{
				IllegalArgumentException iex=new IllegalArgumentException(x.toString()); 
				iex.initCause(x); 
				throw iex;
			}
		}
	}

	// Returns a DOM element interface on the message
	// The access to this node is not thread-safe
	public Element getDomElement() throws UnsupportedOperationException
	{
		return new DomElementInterface(this);
	}

	// Stores the current XML of the record as the structure in the meta data
	public void recordStructure()
	{
		// A newly created metadata skips addAttributes; toString then runs with that metadata, so
		// the captured text is not indented because no "indent" property exists.
		if(metadata == null)
		{
			metadata=new DomMetaDataImpl();
		}
		else if(metadata.getType()!=0)
		{
			metadata.addAttributes(node);
		}
		metadata.setXmlStructure(toString());
	}
	
	public void clearValues()
	{
		createEmptyDocument();
		clearValues(node);
		// The touch marks are removed after the values, so isTouched and sizeNotEmpty report the
		// cleared record as untouched.
		resetTouched(node);
	}

	public void clearUserValues()
	{
		createEmptyDocument();
		// Same as clearValues but passes true to the inherited clearValues.
		clearValues(node, true);
		resetTouched(node);
	}

	void createEmptyDocument()
	{
		createEmptyDocument(true);
	}

	void createEmptyDocument(boolean resolve)
	{
		// An existing node is kept, so metadata set later does not replace a tree already built.
		if(node!=null)
		{
			resolveDocument(node);
			return;
		}
		if((metadata != null) && (metadata.getXmlStructure() != null))
		{
			try
			{
				// The resolve flag reaches only getDomStructure.
				node=metadata.getDomStructure(resolve);
			}
			catch(SAXException x)
			{
				try
				{
				  // Before failing, any keys collected by the entity resolver as missing are
				  // printed, followed by the structure text that failed to parse.
				  HashMap missingMap=JeediEntityResolver.messageManager.missingKey;
					System.err.println("missing : ");
					if((missingMap != null)&&(! missingMap.isEmpty()))
					{
						Iterator it=missingMap.keySet().iterator();
						while(it.hasNext())
						{
							Object key=it.next();
							Object val=missingMap.get(key);
							System.err.println(key+"->"+val);
						}
					}
				}
				catch(Exception e){}
				System.err.println("Parse error on:["+metadata.getXmlStructure()+"]");
				IllegalArgumentException iax=new IllegalArgumentException(x.toString());
				iax.initCause(x);
				throw iax;
			}
			resolveDocument(node);
			return;
		}
		document=createDocument();
		try
		{
			// Without node or structure, a fresh document gets a root "record" declaring the xsi
			// and xi namespace prefixes.
			node=document.createElement("record");
			((Element)node).setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			((Element)node).setAttribute("xmlns:xi", "http://www.w3.org/2001/XInclude");
			document.appendChild(node);
		}
		catch(Exception x)
		{
			throw new IllegalArgumentException(x.toString());
		}
	}


	// Synchronized on this record; any builder failure is rethrown as IllegalArgumentException.
	synchronized Document createDocument()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		try
		{
			DocumentBuilder parser = factory.newDocumentBuilder();
			return parser.newDocument();
		}
		catch (Exception x)
		{
			throw new IllegalArgumentException(x.toString());
		}
	}
	
	Node adoptDomElement(DomElementImpl rec, String name)
	{
		// XXX The getRaw() is not synchronized
		Node content=(Node)rec.getRaw();
		// A node from another document, or one already attached to a parent, is deep-copied into
		// this record's document without being attached; otherwise the node itself is returned and
		// later moving it also changes rec.
		if((rec.getDocument() != document)|| (content.getParentNode() != null))
		{
			content=cloneChild(null, content);
		}
		if(rec instanceof DomRecordImpl)
		{
			DomMetaDataImpl md=(DomMetaDataImpl)((DomRecordImpl)rec).getMetaData();
			if(md != null)	
			{
				md.addAttributes(content);
			}
		}
		// When the name differs, the old name is kept in "xmd-recordName" before renaming:
		// adopting "customer" as "buyer" gives a buyer element for which getRecordName still
		// returns "customer".
		if((name!=null)&&(! content.getNodeName().equals(name)))
		{
			try
			{
				((Element)content).setAttribute("xmd-recordName", content.getNodeName());
			}
			catch(DOMException x)
			{
			}
			document.renameNode(content, null, name);
		}
		return content;
	}
	
	Node cloneChild(Node ancestor, Node nd)
	{
		// Copies into this record's document with "xmd-" attributes kept.
		return cloneChild(ancestor, nd, true);
	}
	
	Node cloneChild(Node ancestor, Node nd, boolean xmdAttr)
	{
		return cloneChild(document, ancestor, nd, xmdAttr);
	}
	
	static Node cloneChild(Document doc, Node ancestor, Node nd, boolean xmdAttr)
	{
		return cloneChild(doc, ancestor, nd, xmdAttr, false);
	}
	
	// With "structOnly", consecutive children having the same name
	// are copied only once
	static Node cloneChild(Document doc, Node ancestor, Node nd, 
						   boolean xmdAttr, boolean structOnly)
	{
		Node copy=null;
		int type=nd.getNodeType();
		if(type==Node.CDATA_SECTION_NODE)
		{
			copy=doc.createCDATASection(nd.getNodeValue());
			if(ancestor != null)
			{
				ancestor.appendChild(copy);
			}
		}
		else if(type==Node.TEXT_NODE)
		{
			copy=doc.createTextNode(nd.getNodeValue());
			if(ancestor != null)
			{
				ancestor.appendChild(copy);
			}
		}
		else if(type==Node.COMMENT_NODE)
		{
			copy=doc.createComment(nd.getNodeValue());
			if(ancestor != null)
			{
				ancestor.appendChild(copy);
			}
		}
		else // ELEMENT_NODE
		{
			copy=doc.createElement(nd.getNodeName());
			if(ancestor != null)
			{
				ancestor.appendChild(copy);
			}
			NamedNodeMap attrs=nd.getAttributes();
			int al=attrs != null ? attrs.getLength() : 0;
			Node  ch = null;
			if(al != 0)
			{
				for(int i=0; i<al; i++)
				{
					Attr at=(Attr)attrs.item(i);
					String an=at.getName();
					if(xmdAttr||(! an.startsWith("xmd-")))
					{
						((Element)copy).setAttribute(an, at.getValue());
					}
				}
			}
			NodeList nl=nd.getChildNodes();
			if(nl!=null)
			{
				int len=nl.getLength();
				String nodeName=null, lastName=null;
				for(int i=0; i<len; i++)
				{
					ch=nl.item(i);
					// Example with structOnly: children a,a,b,a copy as a,b,a, because lastName
					// only remembers the previous copied name. Whitespace text nodes between
					// elements are named "#text", so a, text, a keeps both a elements.
					if ((!structOnly) || (len<=1) || (nodeName=ch.getNodeName()) == null || ! nodeName.equals(lastName))
					{
						cloneChild(doc, copy, ch, xmdAttr, structOnly);
						lastName=nodeName;
					}
				}
			}
		}
		return copy;
	}
	
		
	static void merge(Document dstDoc, Node dst, Node src, int recType)
	{
	  // root is true when dst is the document's root element; then "xmlns:" attributes on its
	  // children are not copied.
	  boolean root=dst.getParentNode()==dstDoc;
		int i=0, len=0, j=0, dstLen=0, lastChange=-1;
		NodeList nl=src.getChildNodes();
		len=nl.getLength();
		NodeList dstnl=dst.getChildNodes();
		dstLen=dstnl.getLength();
		for(i=0; i<len; i++)
		{
			Node ch=nl.item(i);
			int type=ch.getNodeType();
			if((type==Node.COMMENT_NODE)||(type==Node.CDATA_SECTION_NODE)||
			   (type==Node.TEXT_NODE))
			{
				continue;
			}
			// Past this point the child is an element; getElementType tells a leaf value
			// (DATA) from a nested structure, and a leaf without a value is not merged.
			type=getElementType(ch);
			String val=null;
			if(type==DATA )
			{
				val=DomDataImpl.getValue(ch);
				if(val==null)
				{
					continue;
				}
			}
			String name=ch.getNodeName();
			Node dstCh=null;
			boolean found=false;
			// Matching starts just after the last matched or added position, so repeated names in
			// src map to successive nodes in dst. dstLen was taken before any append, so nodes
			// added here are never matched again.
			for(j=lastChange+1; j<dstLen; j++)
			{
				dstCh=dstnl.item(j);
				if(name.equals(dstCh.getNodeName()))
				{
					found=true;
					break;
				}
			}
			if(!found)
			{
				dstCh=null;
				if(val==null)
				{
					// Try to reuse the node
					for(j=0; j<lastChange; j++)
					{
						Node n=dstnl.item(j);
						if(name.equals(n.getNodeName()))
						{
							dstCh=cloneChild(dstDoc, null, n, true);
							break;
						}
					}
				}
				if(dstCh==null)
				{
					dstCh=dstDoc.createElement(name);
				}
				dst.appendChild(dstCh);
				// After an append the cursor moves to the last original dst node, so later src
				// children can only match by appending too.
				lastChange=dstLen-1;
			}
			else
			{
				lastChange=j;
			}
			if(val != null)
			{
				if(!found)
				{
					clearNode(dstCh);
				}
				Node txt=dstDoc.createTextNode(val);
				dstCh.appendChild(txt);
				// Marks the parent and its ancestors for this record type; type 0 leaves no mark.
				touch(dst, recType);
			}
			else
			{
				merge(dstDoc, dstCh, ch, recType);
			}

			NamedNodeMap attrs=ch.getAttributes();
			int al=attrs != null ? attrs.getLength() : 0, ia=0;
			if(al != 0)
			{
				for(ia=0; ia<al; ia++)
				{
					Attr at=(Attr)attrs.item(ia);
					String an=at.getName();
					if(root&&(an.startsWith("xmlns:")))
					{
						continue;
					}
					// Bookkeeping attributes starting with "xmd-" are never copied from src.
					if(! an.startsWith("xmd-"))
					{
						((Element)dstCh).setAttribute(an, at.getValue());
					}
				}
			}
		}
	}

	void beforeSerialization()
	{
		if(node != null)
		{
			if(metadata==null)
			{
				metadata=new DomMetaDataImpl();
			}
			// The text is refreshed when none exists or the record is touched; for type 0 any
			// value counts, since isTouched then includes isFilled.
			if((metadata.getXmlStructure()==null)||isTouched())
			{
				metadata.setXmlStructure(toString());
			}
			// The live tree is dropped and parsed back from the stored text, so afterwards node
			// and document hold a fresh tree.
			node=null;
			document=null;
			createEmptyDocument(true);
		}
	}
	
	void afterSerialization()
	{
		if((saveMeta != null)&&(metadata==null))
		{
			// Restored metadata loses its XML structure, so a later createEmptyDocument on a
			// record without a node builds the default root instead.
			metadata=saveMeta;
			metadata.setXmlStructure(null);
		}
		saveMeta=null;
	}

	static DomRecordImpl getMessageBeingParsed()
	{
		// Non-null only on the thread running a normalizer inside parse(String).
		return messageBeingParsed.get();
	}

	public void validate() throws MissingResourceException, ParseException
	{
		DomIndexedRecord dir=null;
		if(this instanceof DomIndexedRecord)
		{
			dir=(DomIndexedRecord)this;
		}
		else
	  {
		  // A mapped record is wrapped in an indexed record over the same raw node with the same
		  // metadata, so validation checks this tree without copying it.
		  dir=DelegateRec.createIndexedRecord((Node)this.getRaw());
		  dir.setMetaData(this.getMetaData());
	  }
		Properties prop=new Properties();
		prop.put("validate", "true");
		ValidatorWrap.validateRecord(dir, prop, false, null);
	}

	public static void main(String[] args)throws Exception
	{
	  // Reads the file named by the first argument, parses it into a mapped record with empty
	  // metadata and prints the input text to standard error.
	  String xml= new String(FileContent.getContent(args[0]));
	  DomMappedRecord dataRecord = DelegateRec.createMappedRecord();
	  dataRecord.createMetaData();
	  dataRecord.parse(xml);
	  System.err.println(xml.toString());
	}
}
