package zenvizo.convert;

import java.util.Comparator;

import org.w3c.dom.Attr;

/**
 * Orders attributes by name, so a document is written the same whatever order the DOM
 * keeps them in.
 */
public class AttrComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return ((Attr)o1).getNodeName().compareTo(((Attr)o2).getNodeName());
    }
}
