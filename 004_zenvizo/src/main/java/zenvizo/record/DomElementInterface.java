package zenvizo.record;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * The DOM element of a record, seen through the record: every call goes to the record's
 * current node, so a record whose node is replaced is still seen whole.
 * The access to this node is not thread-safe.
 */
public class DomElementInterface implements Element
{
    DomRecordImpl record;

    DomElementInterface(DomRecordImpl rec)
    {
        record = rec;
    }

    Element element()
    {
        return (Element)record.getRaw();
    }

    public boolean hasAttribute(String a0)
    {
        return element().hasAttribute(a0);
    }

    public boolean hasAttributeNS(String a0, String a1)
    {
        return element().hasAttributeNS(a0, a1);
    }

    public boolean hasAttributes()
    {
        return element().hasAttributes();
    }

    public boolean hasChildNodes()
    {
        return element().hasChildNodes();
    }

    public boolean isDefaultNamespace(String a0)
    {
        return element().isDefaultNamespace(a0);
    }

    public boolean isEqualNode(Node a0)
    {
        return element().isEqualNode(a0);
    }

    public boolean isSameNode(Node a0)
    {
        return element().isSameNode(a0);
    }

    public boolean isSupported(String a0, String a1)
    {
        return element().isSupported(a0, a1);
    }

    public Object getFeature(String a0, String a1)
    {
        return element().getFeature(a0, a1);
    }

    public Object getUserData(String a0)
    {
        return element().getUserData(a0);
    }

    public Object setUserData(String a0, Object a1, UserDataHandler a2)
    {
        return element().setUserData(a0, a1, a2);
    }

    public String getAttribute(String a0)
    {
        return element().getAttribute(a0);
    }

    public String getAttributeNS(String a0, String a1)
    {
        return element().getAttributeNS(a0, a1);
    }

    public String getBaseURI()
    {
        return element().getBaseURI();
    }

    public String getLocalName()
    {
        return element().getLocalName();
    }

    public String getNamespaceURI()
    {
        return element().getNamespaceURI();
    }

    public String getNodeName()
    {
        return element().getNodeName();
    }

    public String getNodeValue()
    {
        return element().getNodeValue();
    }

    public String getPrefix()
    {
        return element().getPrefix();
    }

    public String getTagName()
    {
        return element().getTagName();
    }

    public String getTextContent()
    {
        return element().getTextContent();
    }

    public String lookupNamespaceURI(String a0)
    {
        return element().lookupNamespaceURI(a0);
    }

    public String lookupPrefix(String a0)
    {
        return element().lookupPrefix(a0);
    }

    public Attr getAttributeNode(String a0)
    {
        return element().getAttributeNode(a0);
    }

    public Attr getAttributeNodeNS(String a0, String a1)
    {
        return element().getAttributeNodeNS(a0, a1);
    }

    public Attr removeAttributeNode(Attr a0)
    {
        return element().removeAttributeNode(a0);
    }

    public Attr setAttributeNode(Attr a0)
    {
        return element().setAttributeNode(a0);
    }

    public Attr setAttributeNodeNS(Attr a0)
    {
        return element().setAttributeNodeNS(a0);
    }

    public Document getOwnerDocument()
    {
        return element().getOwnerDocument();
    }

    public NamedNodeMap getAttributes()
    {
        return element().getAttributes();
    }

    public Node appendChild(Node a0)
    {
        return element().appendChild(a0);
    }

    public Node cloneNode(boolean a0)
    {
        return element().cloneNode(a0);
    }

    public Node getFirstChild()
    {
        return element().getFirstChild();
    }

    public Node getLastChild()
    {
        return element().getLastChild();
    }

    public Node getNextSibling()
    {
        return element().getNextSibling();
    }

    public Node getParentNode()
    {
        return element().getParentNode();
    }

    public Node getPreviousSibling()
    {
        return element().getPreviousSibling();
    }

    public Node insertBefore(Node a0, Node a1)
    {
        return element().insertBefore(a0, a1);
    }

    public Node removeChild(Node a0)
    {
        return element().removeChild(a0);
    }

    public Node replaceChild(Node a0, Node a1)
    {
        return element().replaceChild(a0, a1);
    }

    public NodeList getChildNodes()
    {
        return element().getChildNodes();
    }

    public NodeList getElementsByTagName(String a0)
    {
        return element().getElementsByTagName(a0);
    }

    public NodeList getElementsByTagNameNS(String a0, String a1)
    {
        return element().getElementsByTagNameNS(a0, a1);
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return element().getSchemaTypeInfo();
    }

    public short compareDocumentPosition(Node a0)
    {
        return element().compareDocumentPosition(a0);
    }

    public short getNodeType()
    {
        return element().getNodeType();
    }

    public void normalize()
    {
        element().normalize();
    }

    public void removeAttribute(String a0)
    {
        element().removeAttribute(a0);
    }

    public void removeAttributeNS(String a0, String a1)
    {
        element().removeAttributeNS(a0, a1);
    }

    public void setAttribute(String a0, String a1)
    {
        element().setAttribute(a0, a1);
    }

    public void setAttributeNS(String a0, String a1, String a2)
    {
        element().setAttributeNS(a0, a1, a2);
    }

    public void setIdAttribute(String a0, boolean a1)
    {
        element().setIdAttribute(a0, a1);
    }

    public void setIdAttributeNS(String a0, String a1, boolean a2)
    {
        element().setIdAttributeNS(a0, a1, a2);
    }

    public void setIdAttributeNode(Attr a0, boolean a1)
    {
        element().setIdAttributeNode(a0, a1);
    }

    public void setNodeValue(String a0)
    {
        element().setNodeValue(a0);
    }

    public void setPrefix(String a0)
    {
        element().setPrefix(a0);
    }

    public void setTextContent(String a0)
    {
        element().setTextContent(a0);
    }
}
