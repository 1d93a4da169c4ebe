/*
 * Holds one named value as a DOM element, creating that element only once a name is known. A
 * holder built with no node keeps its value in the value field and its future parent in parent.
 * The first setName creates the element, pushes the kept value into it and appends it under
 * parent. setValue and getValue then go through the element's children: a lone text child is read
 * back as a string, and any other content is wrapped as a record. Each change calls touch() on the
 * record set by setParent. Work on an existing node locks on its owner document.
 */
package zenvizo.record;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the DomData interface.
 */
@ClassVersion(date="28/04/2011", reason="Added a touch() for clearUserValues")
public class DomDataImpl extends DomElementImpl implements DomData, Serializable
{
   /**
    * Record told through touch() after each rename or value change; it stays null until setParent
    * is called.
    */
   DomRecordImpl domParent;
   /**
    * Node that setName appends the new element under when this holder started without a node.
    */
   Node parent;
   /**
    * Value kept only while node is null; setName moves it into the element and then clears it.
    */
   Object value;

   /**
    * Wraps an existing node and records its current parent; a null node leaves both node and
    * parent null.
    */
   DomDataImpl(Node el)
   {
      node=el;
      if (node==null) return;
      synchronized(node.getOwnerDocument()) {
         parent=node.getParentNode();
      }
   }

   /**
    * Creates a holder with no node; the element is made under par by the first setName call.
    */
   DomDataImpl(Node par, boolean deferred)
   {
      parent = par;
   }

   public void setName(String n)
   {
      // Finds the document that owns parent, so a new element is created in the same document it
      // is appended to.
      resolveDocument(parent);

      synchronized(getDocument()) {

         if (node!=null)
         {
            document.renameNode(node, null, n);
         }
         else
         {
            node = document.createElement(n);
            // push the value kept while the node did not exist
            if (value!=null)
            {
               // node is already set here, so this call takes the synchronized path and writes the
               // kept value as element content instead of storing it again.
               setValue(value);
               value=null;
            }

            // Attaches the element only after its content is filled, so it joins the tree
            // complete.
            parent.appendChild(node);
         }

         if (domParent!=null) domParent.touch();
      }
   }

   public String getName()
   {
      if (node!=null) {
         synchronized(getDocument()) {
            return node.getNodeName();
         }
      }
      return null;
   }

   /**
    * Returns the previous value as getValue() reported it: a string, a wrapper, the kept value or
    * null.
    */
   public Object setValue(Object d)
   {
      Object old = null;

      if (node==null)
      {
         // no node yet, keep the value until a name is set
         old=value;
         value=d;
         return old;
      }

      synchronized(getDocument()) {

         if (d==null)
         {
            old=getValue();
            clearNode(node);
            if (domParent!=null) domParent.touch();
            return old;
         }

         old=getValue();

         // we could push complex structure
         // this is the case in the struc stack
         // first step : is this document empty
         NodeList nl = node.getChildNodes();
         int len=nl.getLength();

         if (len>0)
         {
            // Recursive call with null clears the existing children first, so the new content
            // replaces the old rather than adding to it.
            setValue(null);
         }

         // Unwraps a DomData argument once, so its content is what gets copied.
         if (d instanceof DomData) d=((DomData)d).getValue();

         if (d instanceof DomRecord) {
            // move the children of <d> into this node
            Node content=(Node)((DomElementImpl)d).getRaw();
            NodeList cnl = content.getChildNodes();
            int count = cnl.getLength();
            // Always takes item(0): appendChild moves the child out of the source, so the live
            // list shrinks. With 3 children, each pass moves the child that is now first, and
            // count was read before the loop began.
            for (int i=0; i<count; i++) node.appendChild(cnl.item(0));
         }

         else if (d instanceof DomData) {
            // Reached when the unwrapped value was itself a DomData; recursion unwraps one more
            // level.
            setValue(((DomData)d).getValue());
         }

         else {
            // use the owner document.
            resolveDocument(parent);

            String text = d.toString();
            node.appendChild(document.createTextNode(text));

            if (parent!=null)
            {
               String pt = ((Element)parent).getAttribute("xmd-type");
               // Only a non-empty xmd-type other than "0" on the parent element triggers the extra
               // touch on this node.
               if ( (pt!=null) && (pt.length()>0) && !("0".equals(pt)) )
                  // do a deep immersion comparison if the simple comparison returns no diff.
                  DomRecordImpl.touch(node, 1);
            }
         }

         if (domParent!=null) domParent.touch();
         return old;
      }
   }

   public Object getValue()
   {
      // With no node, the kept pending value is returned as it stands.
      if (node==null) return value;

      synchronized(getDocument()) {

         NodeList nl = node.getChildNodes();
         int len=nl.getLength();
         if (len==0) return null;
         if (len==1)
         {
            Node ch = nl.item(0);
            // if cdata or text we return directly the data itself
            int type = ch.getNodeType();
            if (type==Node.CDATA_SECTION_NODE || type==Node.TEXT_NODE)
            {
               return ch.getNodeValue();
            }
            // nothing else for len==1
         }
      }

      // create and return always a new DomElement
      return createDomElement(node, false);
   }

   /**
    * Same reading rule as getValue(), but for any node: a string only when the node's single child
    * is text or CDATA, otherwise null, never a wrapper.
    */
   static String getValue(Node nd)
   {
      if (nd==null) return null;
      synchronized(nd.getOwnerDocument()) {

         NodeList nl = nd.getChildNodes();
         int len=nl.getLength();
         if (len==0) return null;
         if (len==1)
         {
            Node ch = nl.item(0);
            // if cdata or text we return directly the data itself
            int type = ch.getNodeType();
            if (type==Node.CDATA_SECTION_NODE || type==Node.TEXT_NODE)
            {
               return ch.getNodeValue();
            }
            // nothing else for len==1
         }
      }
      return null;
   }

   public Object clone()
   {
      if (node!=null) synchronized(getDocument()) {
         // Deep-copies the element; the copy is not attached to the tree and gets its parent from
         // the copy, which has none.
         return new DomDataImpl(node.cloneNode(true));
      }

      // With no node, the copy shares the parent and carries the same pending value.
      DomData nn = new DomDataImpl(parent, true);
      String nm = getName();
      if (nm!=null) nn.setName(nm);
      nn.setValue(value);
      return nn;
   }

   public String toString()
   {
      StringBuffer sb=new StringBuffer();

      synchronized(getDocument()) {

         if (node==null)
         {
            // Uses "?" as the tag name because no element exists yet.
            sb.append("<? hash=\"").append(Integer.toString(hashCode()));
            sb.append('"');
            if (getValue()==null) sb.append("/>");
            else
            {
               sb.append(">").append(getValue().toString());
               sb.append("</?>");
            }
         }
         else
         {
            sb.append("<").append(node.getNodeName()).append(" hash=\"");
            sb.append(Integer.toString(hashCode())).append("\"");

            Properties p = getAttributes();
            if (p!=null)
            {
               // add the tags attributes
               Enumeration e = p.propertyNames();
               while(e.hasMoreElements()) {
                  sb.append(' ');
                  String name = (String)e.nextElement();
                  sb.append(name).append("=\"");
                  sb.append(p.getProperty(name)).append("\"");
               }
            }

            if (getValue()==null) sb.append(" />");
            else
            {
               sb.append(">").append(getValue().toString());
               sb.append("</").append(node.getNodeName()).append(">");
            }
         }
      }

      return sb.toString();
   }

   /**
    * Sets the record that receives touch() after each change made through this holder.
    */
   void setParent(DomRecordImpl dp)
   {
      domParent=dp;
   }
}
