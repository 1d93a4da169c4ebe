package zenvizo.record.cci;

import javax.resource.cci.IndexedRecord;

/**
 * A Dom record whose children are reached by position.
 */
public interface DomIndexedRecord extends DomRecord, IndexedRecord
{
    /** Returns the element at the index (DomData or DomRecord). */
    public DomElement getXml(int idx);

    /** Returns the value at the index: the text of a data, or the record itself. */
    public Object getValue(int idx);

    /** Inserts a new data at the index. */
    public DomData addData(int idx, String name);

    /** Inserts a new record at the index. */
    public DomRecord addRecord(int idx, String name);
}
