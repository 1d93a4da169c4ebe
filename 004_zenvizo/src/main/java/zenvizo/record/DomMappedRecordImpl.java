package zenvizo.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.xpath.XPathConstants;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of DomMappedRecord using a Node
 */
@ClassVersion(
    date={"08/01/2010","15/03/2010","23/06/2010","07/10/2010","28/04/2011","13/12/2017",
          "19/03/2018"},
    reason={"A xpath get in a document with a [defaut] namespace didn't work " +
            "if the xpath didn't specify each element namespace name.",
            "Added getXml() with a boolean flag which can force a Record return",
            "Namespace is ignored in get() with a non-composed key, both for the key " +
            "and for the record",
            "Fixed the fix of 08/01/2010 for xpaths of type node[sub=\"value\"] to add " +
            "the namespace after [",
            "Added a touch() on the data put with put() for clearValues()",
            "In evaluateXpath changed the way the prefix was added with addPrefix() " +
            "because the ancient way added a prefix where it shouldn't",
            "In addPrefix() a namespace was added on attributs, which didn't work, so " +
            "no more namespace on attributs. If the schema specifies " +
            "attributeFormDefault=qualified the prefix is mandatory, we'll see how to do" +
            "it."
    }
)
public class DomMappedRecordImpl extends DomRecordImpl implements DomMappedRecord, Cloneable,
                                                           Serializable
{
   /**
    * Constructor
    */
   DomMappedRecordImpl() {
      super();
   } //

   /**
    * Constructor
    * @param n a node
    */
   DomMappedRecordImpl(Node n) {
      super(n);
   } // DomMappedRecordImpl

   /** <p>Remove all mappings from this map, including the attributes.</p> */
   @Override public void clear() {
      // The document has to exist before it is locked, because every method here synchronizes on
      // getDocument(); records that share one document therefore exclude each other.
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         // Both the children and the attributes of the node are removed, so clear() leaves an
         // empty element that keeps only its name.
         clearNode(node);
         // Attention les attributs
         clearAttributes(node);
      }
   } // clear

   /** <p>Returns <tt>true</tt> if this map contains a mapping for the specified
     * key. The key is either a child name or an xpath.
     *
     * @param key key whose presence in this map is to be tested.
     * @return <tt>true</tt> if this map contains a mapping for the specified
     *            key.
     */
   @Override public boolean containsKey(Object key) {
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         String skey = key.toString();
         // A plain name is first matched against the exact node names of the direct children. If
         // that fails, or the key holds a "/", the key is evaluated as an XPath relative to this
         // node.
         if (skey.indexOf("/") == -1) {
            NodeList nl = node.getChildNodes();
            int len = nl.getLength();
            for (int i = 0; i < len; i++) {
               if (nl.item(i).getNodeName().equals(skey)) {
                  return true;
               }
            }
         }
         NodeList nl = (NodeList)evaluateXPath(skey);
         return nl.getLength() > 0;
      }
   } // containsKey

   /** <p>Returns <tt>true</tt> if a child of this map is the specified
     * element or has the specified value. Returns <tt>false</tt> for
     * <tt>null</tt>.</p>
     *
     * @param o value whose presence in this map is to be tested.
     * @return <tt>true</tt> if this map maps one or more keys to the
     *            specified value.
     */
   @Override public boolean containsValue(Object o) {
      // A null value is never found.
      if (o == null) {
         return false;
      }
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         boolean isNode = false;
         // A DomElementImpl matches only by its underlying DOM node. Any other value is compared
         // with getNodeValue(), which DOM gives as null for elements, so a String can only match
         // direct text-like children and never an element's content.
         if (o instanceof DomElementImpl) {
             isNode = true;
             o =((DomElementImpl)o).getRaw();
          }
         NodeList nl = node.getChildNodes();
         int len = nl.getLength();
         for (int i = 0; i < len; i++ ) {
            Node ch = nl.item(i);
            if (isNode) {
               if (ch.equals(o)) {
                  return true;
               }
            } else {
               if (o.equals(ch.getNodeValue())) {
                  return true;
               }
            }
         }
         return false;
      }
   } // containsValue

   /** <p>Returns a set of the mappings contained in this map, keyed by
     * child name. The set is a copy: changes to it are not reflected in the map.</p>
     *
     * @return a set of the mappings contained in this map.
     */
   @Override public Set entrySet() {
      // String key, DomElement value
      createEmptyDocument(); // if not created, create structure
      HashMap map = new HashMap();
      synchronized (getDocument()) {
         NodeList nl = node.getChildNodes();
         int len = nl.getLength();
         for (int i = 0; i < len; i++) {
            Node ch = nl.item(i);
            DomElement el = createDomElement(ch, false);
            if (el != null) {
               if (el instanceof DomData) {
                  ((DomDataImpl)el).setParent(this);
               }
               // Keys are node names, so when children repeat a name, only the last one is kept in
               // the returned set.
               map.put(ch.getNodeName(), el);
            }
         }
      }
      return map.entrySet();
   } // entrySet

   /** <p>Returns the elements to which this map maps the specified key.  Returns
     * <tt>null</tt> if the map contains no mapping for this key.
     *
     * @param key key whose associated value is to be returned.
     * @return the value to which this map maps the specified key, or
     *            <tt>null</tt> if the map contains no mapping for this key.
     */
   @Override public Object get(Object key) {
      // get() always returns a DomElement[] or null, never a single element.
      return getXml(key);
   } // get

   /**
    * Returns the value to which this map maps the specified key. Returns
    * <tt>null</tt> if the map contains no mapping for this key.
    *
    * @param key key whose associated value is to be returned.
    * @return the value to which this map maps the specified key, or <tt>null</tt> if the
    *         map contains no mapping for this key.
    */
   @Override public DomElement[] getXml(Object key) {
      return getXml(key, false);
   } // getXml

   public DomElement[] getXml(Object key, boolean record) {
      DomElement[] tab = null;
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         String skey = key.toString();
         NodeList nl = null;
         int len = 0;
         // A key with no "/", "@" or "[" is treated as a child name and matched without regard to
         // prefixes. Anything else goes through evaluateXPath.
         if (skey.indexOf("/") == -1 && skey.indexOf("@") == -1 && skey.indexOf("[") == -1) {
            nl = node.getChildNodes();
            // boucler en cherchant
            int sz = nl.getLength();
            java.util.List found = new ArrayList();
            // On cherche sans tenir compte du prefixe
            String nnsKey = null;
            // Only the text after the first ':' is used. For key "ns:item", nnsKey is "item", so
            // the children "item", "other:item" and "ns:item" all match.
            if (skey.indexOf(':') != -1) {
               nnsKey = skey.substring(skey.indexOf(':')+1);
            }
            for (int i = 0; i < sz; i++) {
               Node res = nl.item(i);
               String nodeName = res.getNodeName();
               String nnsNodeName = null;
               if (nodeName.indexOf(':') != -1) {
                  nnsNodeName = nodeName.substring(nodeName.indexOf(':')+1);
               }
               if (nodeName.equals(skey)
                   || nodeName.equals(nnsKey)
                   || (nnsNodeName != null
                       && (nnsNodeName.equals(skey) || nnsNodeName.equals(nnsKey)))
                  ) {
                  DomElement element = createDomElement(res, false, record);
                  // Data elements get this record as parent, so changes made through them reach
                  // this node.
                  if (element instanceof DomDataImpl) {
                     ((DomDataImpl)element).setParent(this);
                  }
                  found.add(element);
                  len++;
               }
            }
            // rien
            if (len == 0) {
               // No match gives null rather than an empty array, the same as the XPath branch.
               return null;
            }
            // mettre dans le tableau
            tab = new DomElement[len];
            return (DomElement[])found.toArray(tab);
         }
         nl = (NodeList)evaluateXPath(skey);
         len = nl.getLength();
         if (len == 0) {
            return null;
         }
         tab = new DomElement[len];
         for (int i = 0; i < len; i++) {
            Node res = nl.item(i);
            tab[i] = createDomElement(res, false, record);
            // le metadata
            if (tab[i] instanceof DomRecord) {
               ((DomRecord)tab[i]).setMetaData(metadata);
            } else {
               ((DomDataImpl)tab[i]).setParent(this);
            }
         }
         return tab;
      }
   } // getXml

   /**
    * Same as get(Object key) except that if a single value is found, it is extracted and its
    * value is returned.
    * You must know what you're doing to use that method !
    * @param key the key.
    */
   @Override public Object getValue(Object key) {
      Object[] tab = null;
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         String skey = key.toString();
         NodeList nl = null;
         int len = 0;
         // This is the same prefix-insensitive child lookup as in getXml(key, record). Here,
         // element children are unwrapped to their value, and other nodes give their node value.
         if (skey.indexOf("/") == -1 && skey.indexOf("@") == -1 && skey.indexOf("[") == -1) {
            nl = node.getChildNodes();
            int sz = nl.getLength();
            java.util.List found = new ArrayList();
            // On cherche sans tenir compte du prefixe
            String nnsKey = null;
            if (skey.indexOf(':') != -1) {
               nnsKey = skey.substring(skey.indexOf(':')+1);
            }
            for (int i = 0; i < sz; i++) {
               Node res = nl.item(i);
               String nodeName = res.getNodeName();
               String nnsNodeName = null;
               if (nodeName.indexOf(':') != -1) {
                  nnsNodeName = nodeName.substring(nodeName.indexOf(':')+1);
               }
               if (nodeName.equals(skey)
                   || nodeName.equals(nnsKey)
                   || (nnsNodeName != null
                       && (nnsNodeName.equals(skey) || nnsNodeName.equals(nnsKey)))
                  ) {

                  short type = res.getNodeType();
                  Object elem = null;
                  if (type == Node.ELEMENT_NODE) {
                     elem = createDomElement(res, false);
                  } else {
                     elem = res.getNodeValue();
                  }
                  // si c'est une donnee elementaire returner le contenu
                  if (elem instanceof zenvizo.record.cci.DomData) {
                     Object val = ((zenvizo.record.cci.DomData)elem).getValue();
                     // On this branch, children whose value is null are left out, so the returned
                     // array can be shorter than the number of matches.
                     if (val != null) {
                        found.add(val);
                        len++;
                     }
                  } else {
                     if (elem != null) {
                        found.add(elem);
                        len++;
                     }
                  }
               }
            }
            if (len == 0) {
               return null;
            }
            tab = new Object[len];
            return found.toArray(tab);
         }
         // A "count(" path is evaluated as a string by evaluateXPath and is returned as is, not as
         // an array.
         Object result = evaluateXPath(skey);
         if (!(result instanceof NodeList)) {
            return result;
         }
         nl = (NodeList)result;
         len = nl.getLength();
         if (len == 0) {
            return null;
         }
         tab = new Object[len];
         int sz = nl.getLength();
         for (int i = 0; i < sz; i++) {
            Node res = nl.item(i);
            short type = res.getNodeType();
            Object elem = null;
            if (type == Node.ELEMENT_NODE) {
               elem = createDomElement(res, false);
            } else {
               elem = res.getNodeValue();
            }
            // si c'est une donnee elementaire returner le contenu
            if (elem instanceof zenvizo.record.cci.DomData) {
               // On the XPath branch, null values stay in the array at their positions. Only a
               // single null result collapses to null below.
               tab[i] = ((zenvizo.record.cci.DomData)elem).getValue();
            } else {
               tab[i] = elem;
            }
         }
         if (tab.length == 1 && tab[0] == null) {
            return null;
         }
         return tab;
      }
   } // getValue

   /**
    * Same as get(Object key) except that only the first get is returned.
    * If none is found, null is returned.
    */
   @Override public Object getFirst(Object key) {
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         String skey = key.toString();
         NodeList nl = null;
         int len = 0;
         // Unlike getXml, a simple key here must equal the node name exactly, so prefixes are not
         // ignored.
         if (skey.indexOf("/") == -1 && skey.indexOf("@") == -1 && skey.indexOf("[") == -1) {
            nl = node.getChildNodes();
            // boucler en cherchant
            int sz = nl.getLength();
            for (int i = 0; i < sz; i++) {
               Node res = nl.item(i);
               if (res.getNodeName().equals(skey)) {
                  return createDomElement(res, false);
               }
            }
            return null;
         }
         nl = (NodeList)evaluateXPath(skey);
         len = nl.getLength();
         if (len == 0) {
            return null;
         }
         // Only the first node in the XPath result is wrapped. The rest are not turned into
         // elements.
         return createDomElement(nl.item(0), false);
      }
   } // getFirst

   /**
    * Returns a value instead of DomElement[].
    */
   @Override public Object getFirstValue(Object key) {
      Object array = getValue(key);
      if (array == null) {
         return null;
      }
      // The first entry of whatever getValue returned, which for a non-null result is normally an
      // Object[].
      return java.lang.reflect.Array.get(array, 0);
   } // getFirstValue

   /** <p>Returns a set of the child names contained in this map.  The set is
     * a copy: changes to it are not reflected in the map.</p>
     *
     * @return a set of the keys contained in this map.
     */
   @Override public Set keySet() {
      createEmptyDocument(); // if not created, create structure
      HashSet set = new HashSet();
      synchronized (getDocument()) {
         NodeList nl = node.getChildNodes();
         int len = nl.getLength();
         for (int i = 0; i < len; i++) {
            Node ch = nl.item(i);
            // Every child node is listed, text and comment nodes included, under their DOM node
            // names.
            set.add(ch.getNodeName());
         }
      }
      return set;
   } // keySet

   /** <p>Associates the specified value with the specified key in this map.
     * The existing children with this key are removed and replaced by the
     * specified value.</p>
     *
     * <p>If the value is an array, then each value in the array is added.
     * A key starting with '@' sets or removes an attribute.</p>
     *
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return previous value associated with specified key, or <tt>null</tt>
     * if there was no mapping for key.
     */
   @Override public Object put(Object key, Object value) {
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         String skey = key.toString();
         List lst = new ArrayList();
         // Only the first path step is handled at this level. Deeper steps recurse through put()
         // on a sub-record.
         if (skey.indexOf("/") == -1) {
            if (skey.startsWith("@")) {
               // An "@name" key acts on the attribute of this node. The previous text is returned,
               // and DOM gives an empty string rather than null when the attribute was absent.
               String old = ((Element)node).getAttribute(skey.substring(1));
               if (value == null) {
                  ((Element)node).removeAttribute(skey.substring(1));
               } else {
                  ((Element)node).setAttribute(skey.substring(1), value.toString());
               }
               return old;
            }
            // getElementsByTagName returns all descendants with that exact qualified name, so the
            // parent test below keeps only direct children.
            NodeList nl = ((Element)node).getElementsByTagName(skey);
            int len = nl.getLength();
            Node before = null;
            if (len > 0) {
               // The list is live, so it is walked backwards and removing the current item does
               // not shift the ones still to visit. The first direct child met here is the last in
               // document order, and its next sibling becomes the insertion point for the new
               // values.
               for (int i = len-1; i >= 0; i--) {
                  Node ch = nl.item(i);
                  if(ch != null && ch.getParentNode() == this.node) {
                     if(before == null) {
                        before = ch.getNextSibling();
                     }
                     lst.add(createDomElement(ch, false));
                     node.removeChild(ch);
                  }
               }
            }
            // A null value still leaves one empty element with the key's name, not zero children.
            if(value == null) {
               value = new DomDataImpl(document.createElement(skey));
            }
            // rajouter l'element
            if(value.getClass().isArray() == false) {
               Object[] tmp=new Object[1];
               tmp[0]=value;
               value = tmp;
            }
            len = java.lang.reflect.Array.getLength(value);
            Node nn = null;
            for (int i=0;i<len;i++)
               {
                  Object o = java.lang.reflect.Array.get(value, i);
                  if (o != null) {
                     if (o instanceof DomElementImpl) {
                        DomElementImpl dom = (DomElementImpl)o;
                        // A record marks this record touched only if it is touched itself. Any
                        // other DomElementImpl always does.
                        if (dom instanceof DomRecordImpl) {
                           if (((DomRecordImpl)dom).isTouched()) {
                              touch();
                           }
                        } else {
                           touch();
                        }
                        nn = adoptDomElement(dom, skey);
                     } else {
                        nn = document.createElement(skey);
                        nn.appendChild(document.createTextNode(o.toString()));
                        touch();
                        // Text values mark both this record and the new child node as touched.
                        touch(nn);
                     }
                     // New children take the place of the removed ones. With no old children, or
                     // when the last old one was the final child, they are appended.
                     if(before != null) {
                        node.insertBefore(nn, before);
                     } else {
                        node.appendChild(nn);
                     }
                  }
               }

         } else {
            // For "a/b", every existing "a" child receives the put of "b". If there is none, one
            // "a" record is created first.
            int slash = skey.indexOf("/");
            String name = skey.substring(0, slash);
            DomElement[] de = (DomElement[])get(name);
            if (de == null) {
               de = new DomElementImpl[1];
               de[0] = (DomMappedRecord)addRecord(name);
            }
            DomMappedRecord subr = null;
            for (int i=0;i<de.length;i++) {
               if (de[i] instanceof DomMappedRecord) {
                  subr = (DomMappedRecord)de[i];
               } else {
                  // A data child on the path is emptied and wrapped as a mapped record on the same
                  // node, so the rest of the path is created under it.
                  DomDataImpl dd = (DomDataImpl)de[i];
                  dd.setValue(null);
                  subr = new DomMappedRecordImpl((Node)dd.getRaw());
               }
               Object obj = subr.put(skey.substring(slash+1), value);
               // Previous values are gathered only when the nested put returns an array. A single
               // element or null adds nothing to lst.
               if (obj != null
                   && obj.getClass().isArray()) {
                  int oldSz=java.lang.reflect.Array.getLength(obj);
                  for (int j=0;j<oldSz;j++) {
                     lst.add(java.lang.reflect.Array.get(obj, j));
                  }
               }
            }
         }
         // Zero previous values give null, one gives that element, and several give a
         // DomElement[].
         if(lst.size() == 0) {
            return null;
         }
         if(lst.size() == 1) {
            return lst.get(0);
         }
         return lst.toArray(new DomElement[0]);
      }
   } // put

   /**
    * Adds this value after the existing value(s) with the same key.
    */
   public DomElement add(String key, Object value) {
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         // A null value adds an empty data element through addData.
         if (value == null) {
            return addData(key);
         }
         if (key.indexOf("/") == -1) {
            int len = 0;
            // chercher si une autre valeur
            Node before = null;
            if (metadata != null) {
               // si on ne veut pas les groupBy
               if (metadata.getType() == 0
                   || metadata.getProperty("no-group-by-name") == null) {

                  NodeList nl = ((Element)node).getElementsByTagName(key);
                  len = nl.getLength();
                  if (len > 0) {
                     for (int i= len-1; i >= 0;i--) {
                        Node ch = nl.item(i);
                        if(ch.getParentNode() == this.node) {
                           // Walking backwards, the first direct child found is the last one in
                           // document order. A null next sibling leads to an append, which has the
                           // same effect.
                           before = ch.getNextSibling();
                           break;
                        }
                     }
                  }
               }
            }
            Node nn = null;
            if (value instanceof DomElementImpl) {
               DomElementImpl dom = (DomElementImpl)value;
               if (dom instanceof DomRecordImpl) {
                  if (((DomRecordImpl)dom).isTouched()) {
                     touch();
                  }
               } else {
                  touch();
               }
               nn = adoptDomElement(dom, key);
            } else {
               nn = document.createElement(key);
               nn.appendChild(document.createTextNode(value.toString()));
               touch();
               touch(nn);
            }
            if(before != null) {
               node.insertBefore(nn, before);
            } else {
               node.appendChild(nn);
            }
            return createDomElement(nn, false);
         } else {
            int slash = key.indexOf("/");
            String name = key.substring(0, slash);
            DomElement[] de = (DomElement[])get(name);
            if (de == null) {
               de = new DomElementImpl[1];
               de[0] = (DomMappedRecord)addRecord(name);
            }
            DomMappedRecordImpl subr = null;
            for (int i=0; i < de.length; i++) {
               if (de[i] instanceof DomMappedRecord) {
                  subr = (DomMappedRecordImpl)de[i];
               } else {
                  DomDataImpl dd = (DomDataImpl)de[i];
                  dd.setValue(null);
                  subr = new DomMappedRecordImpl((Node)dd.getRaw());
               }
               // Each parent named by the first step receives the nested add. The element returned
               // by one call is the value passed to the next, and the last one is returned.
               value =  subr.add(key.substring(slash+1), value);
            }
            return (DomElement)value;
         }
      }
   } // add

   /**
    * Not supported.
    *
    * @param t Mappings to be stored in this map.
    *
    * @throws UnsupportedOperationException always.
    */
   @Override public void putAll(Map t) {
      throw new UnsupportedOperationException();
   }

   /**
    * <p>
    * Removes the mapping for this key from this map if present.
    * </p>
    *
    * <p>
    * If the key is a DomElement, then this specific node is removed.
    * </p>
    *
    * @param key key whose mapping is to be removed from the map.
    * @return previous value associated with specified key, or <tt>null</tt> if
    *         there was no mapping for key.
    */
   @Override public Object remove(Object key) {
      if (key == null) {
         return null;
      }
      createEmptyDocument(); // if not created, create structure
      ArrayList lst = new ArrayList();
      // Tester si c'est un objet donc c'est l'objet value du put ou add
      synchronized (getDocument()) {
         // A DomElement key removes that exact node. It is searched among all descendants with its
         // name, not only direct children, and is detached from its own parent.
         if (key instanceof zenvizo.record.cci.DomElement) {
            Node rm = (Node)((DomElementImpl)key).getRaw();
            String skey = rm.getNodeName();
            // chercher si une autre valeur
            NodeList nl = ((Element)node).getElementsByTagName(skey);
            int len = nl.getLength();
            for (int i=0; i < len; i++) {
               Node ch = nl.item(i);
               if(ch != null && ch.isSameNode(rm)) {
                  lst.add(createDomElement(ch, false));
                  ch.getParentNode().removeChild(ch);
                  break;
               }
            }
         } else {
            String skey = key.toString();
            // chercher si une autre valeur
            NodeList nl = ((Element)node).getElementsByTagName(skey);
            int len = nl.getLength();
            // Matches are collected first and removed in a second loop, because the tag-name list
            // is live and removing during the scan would shift its indices.
            for (int i=0; i < len; i++) {
               Node ch = nl.item(i);
               // seulement s'il est a ce niveau (pas dedans)
               if(ch != null && ch.getParentNode() == this.node) {
                  lst.add(createDomElement(ch, false));
               }
            }
            // on les enleve mtn niveau root
            int sz = lst.size();
            for (int i=0;i<sz;i++) {
               DomElementImpl de = (DomElementImpl)lst.get(i);
               Node parent=((Node)de.getRaw()).getParentNode();
               parent.removeChild((Node)de.getRaw());
            }
         }
         if(lst.size() == 0) {
            return null;
         }
         // The record is marked touched only when something was actually removed.
         touch();
         if(lst.size() == 1) {
            return lst.get(0);
         }
         return lst.toArray(new DomElement[0]);
      }
   } // remove

   /** <p>Returns a collection of the values contained in this map.  The
     * collection is a copy: changes to it are not reflected in the map.</p>
     *
     * @return a collection of the values contained in this map.
     */
   @Override public Collection values() {
      ArrayList list = new ArrayList();
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         NodeList nl = node.getChildNodes();
         int sz = nl.getLength();
         for (int i = 0; i < sz; i++) {
            Node ch = nl.item(i);
            DomElement el = createDomElement(ch, false);
            if (el != null) {
               list.add(el);
               if (el instanceof DomData) {
                  ((DomDataImpl)el).setParent(this);
               }
            }
         }
      }
      return list;
   } // values

   /**
    * Returns an indexed record on the same node, with the same metadata.
    */
   public DomIndexedRecord getIndexedRecord() {
      DomIndexedRecordImpl rec = null;
      createEmptyDocument(); // if not created, create structure
      synchronized (getDocument()) {
         // The indexed view wraps the same node, so changes through either record affect the same
         // DOM.
         rec = new DomIndexedRecordImpl(node);
         rec.setMetaData(getMetaData());
      }
      return rec;
   } // getIndexedRecord

   public static void main(String[] args) throws Exception {
      String buff = zenvizo.util.FileContent.getContentAsString(args[0]);
      DomMappedRecordImpl rec = new DomMappedRecordImpl();
      rec.parse(buff);
      System.err.println(rec.toXml());
      // Get XPATH
      String xp = null;
      if (args.length > 1) {
         xp = args[1];
      } else {
         xp = "ns1:ComptesRenduDetail/ns1:ListeAno[ns1:AdresseBAL='mailbox@lab.example']";
      }
      System.err.println(xp);
      System.err.println();
      System.err.println("XPATH " + xp);
      System.err.println(rec.get(xp));
      if (rec.get(xp) != null) {
         DomElement first = (((DomElement[])rec.get(xp))[0]);
         System.err.println(first);
      }
      if (rec != null) {
         return;
      }
      DomMetaDataImpl md = new DomMetaDataImpl();
      md.put("indent", "true");
      md.put("generate-all", "true");
      md.put("encoding", "UTF-8");
      rec.setMetaData(md);

      DomMappedRecordImpl newRec = (DomMappedRecordImpl)rec.clone();
      System.err.println("MD "+newRec.getMetaData());
      System.err.println("ASS "+rec.assemble());
      System.err.println();
      System.err.println("TOSTR "+newRec.assemble());
      newRec = (DomMappedRecordImpl)rec.clone();
      System.err.println();
      System.err.println("SER MD "+newRec.getMetaData());
      // pour chercher le ListeAno de AdresseBAL
      if (rec != null) {
         String[] xpath = {"ComptesRenduDetail",
                           "ComptesRenduDetail/NomDomaine",
                           "ns1:ComptesRenduDetail/ns1:ListeAno",
                           "ComptesRenduDetail/ListeAno[AdresseBAL=\"user.sample@clinic.example\"]"
         };
         Object val = null;
         DomElement[] nodes = null;
         for (int j=0; j <xpath.length;j++) {
            val = rec.get(xpath[j]);
            nodes = (DomElement[])val;
            if (val != null) {
               nodes = (DomElement[])val;
               for (int i = 0; i < nodes.length; i++) {
                  System.err.println("FOUND "+j+" : " + xpath[j]);
               }
            } else {
               System.err.println("NOTHING FOUND "+j+" : " + xpath[j]);
            }
         }
      }
   } // main

   void printContent(DomElement e) {
      if (e instanceof DomMappedRecord) {
         Iterator it = ((DomMappedRecord)e).values().iterator();
         while (it.hasNext()) {
            // Depth first: records are walked through their values, and only data leaves are
            // printed.
            printContent((DomElement)it.next());
         }
      } else if (e instanceof DomData) {
         System.out.println(e);
      }
   } // printContent

   private Object evaluateXPath(final String path) {
      // A new XPath object is built on every call, so none is shared between threads.
      javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
      final java.lang.String xmlns = node.getNamespaceURI();
      String path2 = path;
      // Prefixes are added only when the node has a non-empty namespace URI and the path contains
      // no ':' at all. Any path that already uses a prefix or an axis "::" is left as written.
      if (xmlns != null
          && xmlns.length() > 0
          && path2.indexOf(":") == -1) {

         // The path is always rewritten with "j". Because getNamespaceURI answers the node's
         // namespace for every prefix, any prefix resolves to that namespace; this value is only
         // what getPrefix and getPrefixes report.
         final String prefix = (node.getPrefix() == null) ? "j" : node.getPrefix();
         path2 = addPrefix("j", path2);
         xpath.setNamespaceContext(
                                   new javax.xml.namespace.NamespaceContext() {
                                      public String getNamespaceURI(String prefix) {return xmlns;}
                                      public String getPrefix(String ns) {return prefix;}
                                      public Iterator getPrefixes(String p) {
                                         ArrayList list = new ArrayList();
                                         list.add(prefix);
                                         return list.iterator();
                                      }
                                   }
                                   );
      }
      try {
         // "count(" expressions are returned as the default string result. Every other path is
         // evaluated as a node set, which callers cast to NodeList.
         if (path2.startsWith("count(")) {
            return xpath.evaluate(path2, node);
         } else {
            return xpath.evaluate(path2, node, XPathConstants.NODESET);
         }
      } catch (Exception x) {
         // une xpath invalide doit lever une exception
         x.printStackTrace();
         // The message carries the rewritten path, with its added prefixes, and prefers the
         // cause's text when there is one. The original exception is kept as the cause.
         IllegalArgumentException iae = new IllegalArgumentException(path2+" : "+x.toString());
         if (x.getCause() != null) {
            iae = new IllegalArgumentException(path2+" : "+x.getCause().toString());
         }
         iae.initCause(x);
         throw iae;
      }
   } // evaluateXPath

   // This puts the prefix before each name step. For example, "a/b[c='x']" becomes
   // "j:a/j:b[j:c='x']", and "count(a/b)" becomes "count(j:a/j:b)". A null prefix returns the path
   // unchanged.
   public static String addPrefix(String prefix, String path) {
      if (prefix == null) {
         return path;
      }
      StringBuilder sb = new StringBuilder();
      if (path.startsWith("count(")) {
         sb.append("count(");
         path = path.substring("count(".length());
      }
      // Delimiters are returned as tokens and copied unchanged, so "*" wildcards and "//" get no
      // prefix. Each token is trimmed, which drops spaces around delimiters.
      String delimiters = "@/[]:*";
      StringTokenizer st = new StringTokenizer(path, delimiters, true);
      String lastPart = null;
      while (st.hasMoreTokens()) {
         String part = st.nextToken();
         // A quoted literal is kept whole, its delimiters and spaces included.
         while (hasOpenQuote(part) && st.hasMoreTokens()) {
            part += st.nextToken();
         }
         part = part.trim();
         if (part.length() == 0) {
            continue;
         }
         if (!isDelimiter(part, delimiters)) {
            // A name after "@" is an attribute and is never prefixed.
            if ("@".equals(lastPart)) {
               // pas de prefixe sur les attributs
            } else if ("[".equals(lastPart)) {
               // Inside a predicate, numeric indexes like "[2]", position tests, "." steps and function calls
               // stay unprefixed; a name such as "c='x'" gets the prefix.
               if (part.indexOf("last()") == -1 &&
                   part.indexOf("position()") == -1 &&
                   !part.startsWith(".") &&
                   !isInteger(part) &&
                   !isKeyword(part)) {
                  sb.append(prefix).append(':');
               }
            } else if (!isKeyword(part) && !part.startsWith(".")) {
               sb.append(prefix).append(':');
            }
         }
         sb.append(part);
         lastPart = part;
      }
      return sb.toString();
   } // addPrefix

   private static boolean isInteger(String part) {
      // Only the first token before a space, a tab or "]" must parse as an int, so "2" and "2 ]"
      // both count as indexes.
      StringTokenizer st = new StringTokenizer(part, " \t]");
      try {
         Integer.parseInt(st.nextToken());
         return true;
      } catch (Exception e) {
         return false;
      }
   } // isInteger

   private static boolean hasOpenQuote(String part) {
      char quote = 0;
      for (int k = 0; k < part.length(); k++) {
         char c = part.charAt(k);
         if (quote == 0 && (c == '\'' || c == '"')) {
            quote = c;
         } else if (c == quote) {
            quote = 0;
         }
      }
      return quote != 0;
   } // hasOpenQuote

   private static boolean isKeyword(String part) {
      String[] keywords = {
         "ancestor",
         "attribute",
         "child",
         "descendant",
         "descendant-or-self",
         "following",
         "following-sibling",
         "namespace",
         "parent",
         "preceding",
         "preceding-sibling",
         "self",
         "text()",
         "node()",
         "contains(",
         "starts-with(",
         "number(",
         "abs(",
         "ceiling(",
         "floor(",
         "round(",
         "round-half-to-even(",
         "string(",
         "codepoints-to-string(",
         "string-to-codepoints(",
         "codepoint-equal(",
         "compare(",
         "concat(",
         "substring(",
         "string-length(",
         "normalize-space(",
         "normalize-unicode(",
         "upper-case(",
         "lower-case(",
         "translate(",
         "escape-uri(",
         "ends-with(",
         "substring-before(",
         "substring-after(",
         "matches(",
         "replace(",
         "tokenize(",
         "boolean(",
         "not(",
         "true()",
         "false()",
         "name(",
         "local-name(",
         "namespace-uri(",
         "lang(",
         "index-of(",
      };
      for (String kw : keywords) {
         // Function texts match with startsWith; axis names must match the whole part, so a name
         // that only begins with an axis name is still prefixed.
         if ((kw.endsWith("(") || kw.endsWith(")")) ? part.startsWith(kw) : part.equals(kw)) {
            return true;
         }
      }
      return false;
   } // isKeyword

   private static boolean isDelimiter(String part, String delimiters) {
      for (int i = 0; i < delimiters.length(); i++) {
         // Only the first character is tested, which is enough because the tokenizer returns each
         // delimiter as a one-character token.
         if (part.charAt(0) == delimiters.charAt(i)) {
            return true;
         }
      }
      return false;
   } // isDelimiter

} // DomMappedRecordImpl
