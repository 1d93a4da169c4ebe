package zenvizo.record;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.record.cci.DomElement;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ClassVersion(date={"24/02/2010","15/03/2010","07/02/2012","21/09/2016"},
            reason={"clearValues(Node,boolean) to manage if we clear all values or only the touched ones",
                    "createDomElement() with a record boolean flag to return a record even if the children list length i 0 or 1",
                    "clearValues() when removing a multiple element the index and len were not decreased -> some remaining elements were not removed or cleared. From now on the text between 2 element is also cleared.",
                    "added isRoot()"})

/** Manager of the data.
 */
public class DomElementImpl implements  DomElement, Serializable
{
    static final long serialVersionUID = 8621628234033970624L;

    static final int DATA = 1;

    static final int RECORD = 2;

    Node node;

    transient Document document;

    public DomElementImpl()
    {

    }

/** set attributes to this DomElement.
 * @param p Properties
 */

    public void setAttributes(Properties p)
    {   

        // All DOM access locks on the owner document, so every element of one document shares a
        // single lock.
        synchronized (getDocument())
        {

            try
            {

                Enumeration e = p.propertyNames();

                while (e.hasMoreElements())
                {

                    String name = (String)e.nextElement();
                    ((Element)node).setAttribute(name,p.getProperty(name));

                }

            }

            catch (DOMException x)
            { // should not occur

              throw new IllegalArgumentException(x.toString());

            }

        }

    } // end setAttributes

/** get attributes from this DomElement, without the xmd- prefix.
 * @return Properties
 */

    public Properties getAttributes()
    {

        return getAttributes(node);

    } // end getattributes

    static Properties getAttributes(Node nd)
    {

        Properties p = null;
        synchronized (nd.getOwnerDocument())
        {

            NamedNodeMap attrs = nd.getAttributes();
            int len = (attrs != null) ? (attrs.getLength()) : 0;

            // Returns null, not an empty Properties, when the node has no attributes.
            if (len != 0)
            {

                p = new Properties();

                for (int i = 0; i < len; i++)
                {

                    Attr at = (Attr)attrs.item(i);
                    String name = at.getName();

                    // The prefix is stripped, so xmd-touched is returned as touched; if both forms
                    // exist the later one in the map overwrites the earlier.
                    if (name.startsWith("xmd-"))
                    {

                        name = name.substring(4);

                    }

                    p.put(name,at.getValue());

                }

            }
            return p;
        } // end sync
    }

/** get attributes from this DomElement with their names unchanged (xmd- prefix kept)
 * @return Properties
 */

    public Properties getRawAttributes()
    {

        return getRawAttributes(node);

    } // end getrawattributes

    static Properties getRawAttributes(Node nd)
    {

        Properties p = null;
        synchronized (nd.getOwnerDocument())
        {

            NamedNodeMap attrs = nd.getAttributes();
            int len = (attrs != null) ? (attrs.getLength()) : 0;

            if (len != 0)
            {

                p = new Properties();

                for (int i = 0; i < len; i++)
                {

                    Attr at = (Attr)attrs.item(i);
                    p.put(at.getName(),at.getValue());

                }

            }
            return p;
        } // end sync
    }

/** set an attribute to this DomElement.
 * @param name String
 * @param val String
 */

    public void setAttribute(String name,String val)
    {

        synchronized (getDocument())
        {

            try
            {
                if (val != null)
                {

                    ((Element)node).setAttribute(name,val);

                } else
                {

                    ((Element)node).removeAttribute(name);

                }

            }

            catch (DOMException x)
            { // should not occur

              throw new IllegalArgumentException(x.toString());

            }

        }

    } // end setAttribute

/** get an attribute from this DomElement.
 * @param name String
 * @return String
 */

    public String getAttribute(String name)
    {   

        synchronized (getDocument())
        {

            // A name without "@" is a plain attribute lookup; a name with "@" is treated as an
            // XPath expression evaluated from this node.
            if (name.indexOf("@") == -1)
            {

                NamedNodeMap attrs = node.getAttributes();
                Attr at = (Attr)attrs.getNamedItem(name);

                if (at != null)
                {

                    return at.getValue();  // normal

                }

                // Plain lookups fall back to the xmd- prefixed form, so getAttribute("touched")
                // also finds xmd-touched.
                if (!name.startsWith("xmd-"))
                {

                   at = (Attr)attrs.getNamedItem("xmd-" + name);
                   if (at != null)
                   {

                      return at.getValue();

                   }
                }
                return null;
                
            }

            XPath xpath = XPathFactory.newInstance().newXPath();
            try
            {

                NodeList nl = (NodeList)xpath.evaluate(name,node,
                                                       XPathConstants.NODESET);
                if (nl.getLength() == 0)
                {

                    return null;

                }
                // An attribute node matched by the expression gives its own value; otherwise the
                // same expression string is used as the attribute name on the first matched element.
                if (nl.item(0) instanceof Attr)
                {

                    return ((Attr)nl.item(0)).getValue();

                }
                return ((Element)nl.item(0)).getAttribute(name);

            } catch (Exception x)
            {

                throw new IllegalArgumentException(x.toString());
            }

        }

    } // end getattribute

    // The document is transient and is rebuilt lazily from the node after deserialization.
    Document getDocument()
    {

        if (document == null)
        {

            document = node.getOwnerDocument();

        }

        return document;

    } // end getDocument

    protected void resolveDocument(Node start)
    {

        if (document == null)
        {

            document = start.getOwnerDocument();

        }

    } // end resolveDocument

/** get the name of this DomElement.
 * @return String
 */

    public synchronized String getElementName()
    {
        synchronized (getDocument())
        {
            if (node != null)
            {

                return node.getNodeName();

            }
            return null;
        }

    } // getElementName

/** get the document root associated with this DomRecordImpl.
 * @return Document
 */

    static Document getRootDocument(Node start)
    {

        return start.getOwnerDocument();

    } // end getRootDocument

/** get the raw node
 * @return Object
 */
    Object getRaw()
    {

        return node;

    } // end getRaw

/** set the raw node and reset the associated document
 * @param raw Object
 */
    void setRaw(Object raw)
    {

        node = (Node)raw;
        // Clears the cached document first so resolveDocument(node) reads it from the new node
        // instead of keeping the old one.
        document = null;

        if (raw != null)
        {

            resolveDocument(node);

        }

    }

    public boolean isRoot()
    {
        // True only when the parent of the node is the owner document itself, that is for the
        // document element.
        return getDocument()==node.getParentNode();
    }
/** get a DomElement implementation depending on its children
 *@param node Node
 *@param indexed boolean
 *@return DomElement
 */
     static DomElement createDomElement(Node node,boolean indexed)
      {
          return createDomElement(node,indexed,false);
      }
    static DomElement createDomElement(Node node,boolean indexed,boolean record)
    {

        if (node == null)
        {  // no element

            return null;

        }
        synchronized (node.getOwnerDocument())
        {

            if (node.getNodeType() == Node.TEXT_NODE)
            { //  no element for a text node

                return null;

            }

            NodeList nl = node.getChildNodes();
            int len = nl.getLength();

            // The record flag forces a record even for an element with no children or a single
            // text child.
            if ((len == 0)&& !record)
            { // creates a data container which support null value

                return new DomDataImpl(node);

            }

            // One child only counts as a value when it is text or CDATA; a single element child
            // falls through to a record.
            if ((len == 1)&& !record)
            { // creates a data container which support simple value

                Node ch = nl.item(0);

                int type = ch.getNodeType();

                if ((type == Node.CDATA_SECTION_NODE)
                              || (type == Node.TEXT_NODE))
                {

                    return new DomDataImpl(node);

                }

            }

            DomRecordImpl newRec = null;

            if (indexed)
            {

                newRec = new DomIndexedRecordImpl(node); // indexed record

            } else
            {

                newRec = new DomMappedRecordImpl(node);  // mapped record

            }

            DomMetaDataImpl md = new DomMetaDataImpl(node);
            newRec.setMetaData(md);
            return newRec;
        }
    } // end createDomElement

    // Returns 0 for null or a text node, DATA (1) for an element with no children or one
    // text/CDATA child, and RECORD (2) otherwise, using the same rules as createDomElement.
    static int getElementType(Node node)
    {
        if (node == null)
        { //  no element

            return 0;

        }
        synchronized (node.getOwnerDocument())
        {
            if (node.getNodeType() == Node.TEXT_NODE)
            { //  no element for a text node

                return 0;

            }

            NodeList nl = node.getChildNodes();
            int len = nl.getLength();

            if (len == 0)
            { // data element holding a null value

                return DATA;

            }

            if (len == 1)
            { // data element holding a simple value

                Node ch = nl.item(0);

                int type = ch.getNodeType();

                if ((type == Node.CDATA_SECTION_NODE)
                                || (type == Node.TEXT_NODE))
                {

                    return DATA;

                }

            }

        }

        return RECORD;

    } // end getElementType

/** remove all the children of the given node.
 * @param node Node
 */

    static void clearNode(Node node)
    {   

        synchronized (node.getOwnerDocument())
        {

            NodeList nl = node.getChildNodes();
            int len = nl.getLength();

            for (int i=0;i<len;i++)
            {

                // Each removal shifts the remaining children down, so item(0) is always the next
                // one; the count is read once before the loop because nl is live and shrinks as
                // children go.
                node.removeChild(nl.item(0));

            } // end for i

        }

    } // end clearNode

/** clear the value of this DomElement.
 * @param node Node
 */

    static void clearValues(Node node)
    {   
       clearValues(node,false);
    }
   static void clearValues(Node node,boolean touched)
    {
        synchronized (node.getOwnerDocument())
        {
            NodeList nl = node.getChildNodes();
            int len = nl.getLength();
            int type = getElementType(node);

            if (type == DomElementImpl.DATA)
            {

                // A DATA element has zero or one text child, so item(0) is either that value or
                // null when already empty.
                Node ch = nl.item(0);
                // With touched set, only data elements marked xmd-touched="true" lose their value;
                // otherwise every data element is emptied, and the marker is dropped either way.
                if (ch != null && (!touched || "true".equals(((Element)node).getAttribute("xmd-touched"))))
                {

                    ((Element)node).removeAttribute("xmd-touched");
                    node.removeChild(ch);

                }

            } else if (type == DomElementImpl.RECORD)
            {
                // Holds the names already cleared in this record; only the key is tested, the
                // value is never read.
                Map cleared = new HashMap();
                for (int i=0;i<len;i++)
                {

                    Node ch = nl.item(i);
                    if (ch != null )
                    {
                        String nn = ch.getNodeName();
                        // Text between elements (type 0) and every repeated element after the
                        // first of the same name are removed, so a record keeps one cleared child
                        // per name.
                        if (getElementType(ch) == 0 || cleared.get(nn) != null)
                        {
                            node.removeChild(ch);
                            // The NodeList is live, so removing a child moves the next one into
                            // slot i; stepping i and len back keeps that sibling from being
                            // skipped.
                            i--;
                            len--;
                        }
                        else
                        {
                            clearValues(ch,touched);
                            cleared.put(nn, nn);
                        }
                    }
                } // end for i

            }

        }

    } // end clearValues

/** remove all the attributes of the given node.
 * @param node Node
 */

    static void clearAttributes(Node node)
    {   

        synchronized (node.getOwnerDocument())
        {

            NamedNodeMap attrs = node.getAttributes();
            int len = (attrs != null) ? (attrs.getLength()) : 0;

            if (len > 0)
            {

                // Names are copied out first because the NamedNodeMap is live and removing while
                // indexing it would shift entries and skip some.
                String[] an = new String[len];

                for (int i = 0; i < len; i++)
                {

                    Attr at = (Attr)attrs.item(i);
                    an[i] = at.getName();

                }

                for (int i = 0; i < len; i++)
                {

                    ((Element)node).removeAttribute(an[i]);

                }

            }

        }

    }

/** release the node and the document of this DomElement.
 */

    public void empty()
    {

        // After this the instance holds no node, and methods that lock on getDocument() will throw
        // until setRaw is called again.
        document = null;
        node = null;

    } // end empty

/** rename this DomElement Node.
 * @param newName String
 */

    public void renameElement(String newName)
    {   

        if (node == null)
        {

            return;

        }
        synchronized (getDocument())
        {

            // renameNode may return a different node, and the return value is not kept here.
            document.renameNode(node,null,newName);

        }

    } // end renameElement

} // end DomElementImpl
