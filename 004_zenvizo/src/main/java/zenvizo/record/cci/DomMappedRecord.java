package zenvizo.record.cci;

import javax.resource.cci.MappedRecord;

/**
 * A Dom record whose children are reached by name (a key may be a path "a/b" or an XPath).
 */
public interface DomMappedRecord extends DomRecord, MappedRecord
{
    /** Returns all the elements found under the key. */
    public DomElement[] getXml(Object key);

    /** Same, the record flag returning records even for simple elements. */
    public DomElement[] getXml(Object key, boolean record);

    /** Returns the value under the key: a String, a DomElement or a List of them. */
    public Object getValue(Object key);

    /** Returns the first element under the key. */
    public Object getFirst(Object key);

    /** Returns the value of the first element under the key. */
    public Object getFirstValue(Object key);

    /** Adds one more element under the key, even when the key exists already. */
    public DomElement add(String key, Object value);

    /** Returns the same content seen as an indexed record. */
    public DomIndexedRecord getIndexedRecord();
}
