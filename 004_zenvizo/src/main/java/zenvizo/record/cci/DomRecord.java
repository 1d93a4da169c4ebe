package zenvizo.record.cci;

import javax.resource.cci.Record;

import org.w3c.dom.Element;

/**
 * Subtypes Record and Element DOM level 2. <br>
 * The main implementations to date are:
 * <br><code>DomMappedRecord, DomIndexedRecord</code>
 */

public interface DomRecord extends DomElement, Record, Cloneable
{
    
    /**
     * Metadata drives serialization options such as indent, tab, header and encoding.
     */
    public void setMetaData(DomMetaData md);
    
    // compatible with MetaData.getRecordMetaData specification
    public DomMetaData getMetaData();
    
    /**
     * Builds a new metadata instance for this record.
     */
    public DomMetaData createMetaData();

    /**
     * The record name also appears in assembler diagnostics such as the wrong-encoding message.
     */
    public void setRecordName(String ar);
    
    public String getRecordName();
    
    public void setRecordShortDescription(String sd);
    
    public String getRecordShortDescription();
    
    /** Returns true, if the Record instance does not contain any information.
     * For indexed Records, simply returns the state of the indexed list.
     * For mapped Records, this method should consider all the trailing space.
     * to be true if all the components are terminated by null values or
     * zero-length String instances.
     */
    public boolean isEmpty();
    
    /** For indexed Records, returns the IndexedList. For mapped Records,
     * returns an esteem of the number of characters, or the number of components, whichever
     * is greater.
     * equivalent to list().size().
     */
    public int size();
    
    /** Clears the complete content, the list, or any char[] buffers
     * associated with this instance. Ideally this method should make the isEmpty()
     * to become true. Any metadata information should possibly be kept.
     */
    public void clear();
    
    /** Clears all the DomData (DomComponent) values the current content of the
     * list, and of the associated element(s). This method should also make the isEmpty()
     * method become true, but no metadata information should be cleared.
     */
    public void clearValues();
    
    /**
     * Clears the user-entered values only; the exact scope depends on the implementation.
     */
    public void clearUserValues();

    /** Creates an independent copy of the data structure
     */
    public Object clone();
    
    /** Most of the methods existing at the DomRecord level are here for convenience.
     * include this same method in the DomComponent type.
     */
    public DomData addData(String name);
    
    /**
     * Adds a nested record under the given name and returns it.
     */
    public DomRecord addRecord(String name);
    
    /**
     * Implementations return the XML serialization instead of the default Object text.
     */
    public String toString(); // serialize to string as Xml

    /**
     * Replaces the content by parsing XML text.
     */
    public void parse(String xmlString); // expects XML...
    
    /**
     * The encoding of the bytes is left to the implementation.
     */
    public void parse(byte[] xmlData);
    
    /**
     * Returns an object whose format depends on the configured assembler.
     */
    public Object assemble(); // serialize the record to a suitable format, such as XML, XDF, MSG, CDR...
    
    /**
     * Implementations that are not DOM-backed may throw here.
     */
    public Element getDomElement() throws UnsupportedOperationException;
    
    public void recordStructure(); // dump the structure...
}
