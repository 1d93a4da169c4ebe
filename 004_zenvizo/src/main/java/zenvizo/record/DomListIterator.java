package zenvizo.record;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterates over the elements of an indexed record, skipping the text between them.
 * Positions are raw child positions of the record's node; indexes are user indexes.
 */
public class DomListIterator implements ListIterator
{
    DomIndexedRecordImpl record;
    /** raw position of the next candidate child */
    int pos;
    /** raw end, exclusive */
    int end;
    /** user index of the next element */
    int index;
    int lastRaw = -1;
    int lastIndex = -1;

    DomListIterator(DomIndexedRecordImpl rec, int from, int to)
    {
        record = rec;
        pos = from;
        end = to;
        NodeList nl = rec.node.getChildNodes();
        for (int i = rec.start; i < from; i++)
            if (nl.item(i).getNodeType() != Node.TEXT_NODE)
                index++;
    }

    int nextRaw()
    {
        NodeList nl = record.node.getChildNodes();
        int e = Math.min(end, nl.getLength());
        for (int i = pos; i < e; i++)
            if (nl.item(i).getNodeType() != Node.TEXT_NODE)
                return i;
        return -1;
    }

    int previousRaw()
    {
        NodeList nl = record.node.getChildNodes();
        for (int i = Math.min(pos, nl.getLength()) - 1; i >= record.start; i--)
            if (nl.item(i).getNodeType() != Node.TEXT_NODE)
                return i;
        return -1;
    }

    /** The next element node itself, or null at the end. */
    public Node nextNode()
    {
        synchronized (record.getDocument())
        {
            int r = nextRaw();
            if (r < 0)
                return null;
            lastRaw = r;
            lastIndex = index;
            pos = r + 1;
            index++;
            return record.node.getChildNodes().item(r);
        }
    }

    public boolean hasNext()
    {
        synchronized (record.getDocument())
        {
            return nextRaw() >= 0;
        }
    }

    public Object next()
    {
        Node n = nextNode();
        if (n == null)
            throw new NoSuchElementException();
        return wrap(n);
    }

    public boolean hasPrevious()
    {
        synchronized (record.getDocument())
        {
            return previousRaw() >= 0;
        }
    }

    public Object previous()
    {
        synchronized (record.getDocument())
        {
            int r = previousRaw();
            if (r < 0)
                throw new NoSuchElementException();
            pos = r;
            index--;
            lastRaw = r;
            lastIndex = index;
            return wrap(record.node.getChildNodes().item(r));
        }
    }

    public int nextIndex()
    {
        return index;
    }

    public int previousIndex()
    {
        return index - 1;
    }

    public void remove()
    {
        if (lastRaw < 0)
            throw new IllegalStateException();
        synchronized (record.getDocument())
        {
            record.remove(lastIndex);
            if (lastRaw < pos)
            {
                pos--;
                index--;
            }
            end--;
            lastRaw = -1;
        }
    }

    public void set(Object o)
    {
        if (lastRaw < 0)
            throw new IllegalStateException();
        record.set(lastIndex, o);
    }

    /** Inserts before the next element, or at the end. */
    public void add(Object o)
    {
        synchronized (record.getDocument())
        {
            if (nextRaw() >= 0)
                record.add(index, o);
            else
                record.add(o);
            pos++;
            index++;
            end++;
            lastRaw = -1;
        }
    }

    Object wrap(Node n)
    {
        Object el = DomElementImpl.createDomElement(n, true);
        if (el instanceof DomDataImpl)
            ((DomDataImpl)el).setParent(record);
        return el;
    }
}
