package zenvizo.convert;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * Builds the internal DTD that describes an NDList: a DOCTYPE declaring each element met,
 * its children (in any order and number) or its text, and its attributes (the list and
 * entry properties). Gives null for anything else than an NDList.
 */
public class JavaDTD extends AbstractConverter implements Converter
{
    static final String[] inType = {"zenvizo.data.NDList"};
    static final String[] outType = {"java.lang.String"};

    /** element name -> children names */
    Map children;
    /** element names that hold text */
    Set text;
    /** element name -> attribute names */
    Map attributes;

    public JavaDTD()
    {
        setAccepted("in", "type", inType);
        setAccepted("out", "type", outType);
    }

    public Object convert(Object in, Object out)
    {
        if (!(in instanceof NDList))
            return null;
        NDList ndl = (NDList)in;
        children = new LinkedHashMap();
        text = new LinkedHashSet();
        attributes = new LinkedHashMap();
        String root = ndl.getName() == null ? "ZenvizoData" : ndl.getName();
        describe(root, ndl, ndl.getProperties());
        String nl = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer("<!DOCTYPE ").append(root).append(" [").append(nl);
        for (Iterator it = children.keySet().iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            Set ch = (Set)children.get(name);
            sb.append("<!ELEMENT ").append(name).append(' ');
            if (ch.isEmpty())
                sb.append("(#PCDATA)");
            else
            {
                sb.append('(');
                if (text.contains(name))
                    sb.append("#PCDATA|");
                int i = 0;
                for (Iterator ci = ch.iterator(); ci.hasNext(); i++)
                    sb.append(i > 0 ? "|" : "").append(ci.next());
                sb.append(")*");
            }
            sb.append('>').append(nl);
            Set at = (Set)attributes.get(name);
            if (at != null && !at.isEmpty())
            {
                sb.append("<!ATTLIST ").append(name);
                for (Iterator ai = at.iterator(); ai.hasNext();)
                    sb.append(' ').append(ai.next()).append(" CDATA #IMPLIED");
                sb.append('>').append(nl);
            }
        }
        return sb.append("]>").toString();
    }

    void describe(String name, Object value, Properties props)
    {
        Set ch = (Set)children.get(name);
        if (ch == null)
        {
            ch = new LinkedHashSet();
            children.put(name, ch);
        }
        if (props != null)
        {
            Set at = (Set)attributes.get(name);
            if (at == null)
            {
                at = new LinkedHashSet();
                attributes.put(name, at);
            }
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
                at.add(e.nextElement());
        }
        if (!(value instanceof NDList))
        {
            text.add(name);
            return;
        }
        NDList ndl = (NDList)value;
        for (int i = 0; i < ndl.size(); i++)
        {
            NDEntry ent = (NDEntry)ndl.get(i);
            if (ent.getName() == null)
                continue;
            ch.add(ent.getName());
            Object v = ent.getValue();
            Properties p = v instanceof NDList && ((NDList)v).getProperties() != null
                ? ((NDList)v).getProperties() : ent.getProperties();
            describe(ent.getName(), v, p);
        }
    }
}
