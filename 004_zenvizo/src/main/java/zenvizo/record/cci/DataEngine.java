package zenvizo.record.cci;

import java.rmi.RemoteException;
import java.util.MissingResourceException;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

import zenvizo.transform.Transformer;

/**
 * Handles some specialized operations that require
 * some administrative task.
 */
public interface DataEngine
{
    
    /** Builds instances of MappedRecord.
     * @param recName the registered TypeRecordFactory component acting as a factory
     * @param formatName the format name
     */
    public MappedRecord getMappedRecord(String recName, String formatName)
        throws MissingResourceException;

    /** Builds instances of IndexedRecord.
     * @param recName the registered TypeRecordFactory component acting as a factory
     * @param formatName the format name
     */
    public IndexedRecord getIndexedRecord(String recName, String formatName)
        throws MissingResourceException;
    
    /** Identifies an artifact passed as the first parameter as
     * a known resource, configured in the implementing DataConfig.
     * The <code>type</code> argument selects one of the subtypes.
     * The unique constraint must be granted only at each single type.
     * @return the name of a registered component capable to manage the incoming artifact.
     * @throws MissingResourceException when not found
     */
    public String identify(Object message, String type)
        throws MissingResourceException;

    /** Same method but where a <code>types</code> array is passed.
     * The order is important and represents a priority order
     * in case of ambiguous identifications.
     * @return a name selected inside the System Engine's catalog
     * @throws MissingResourceException when not found anything
     */
    public String identify(Object message, String[] types)
        throws MissingResourceException;
    
    /** Returns true if the <code>message</code> instance was already
     * registered in the DataConfig's component properties. <br>
     * Note that a timeout is good to limit the recurring check at a
     * previous time.
     * @param message is the instance that is the source of the characters 
     * recognized by the Message identification criteria
     * @param recognition is the name or the translet or a particular subtype scheme
     * @param timeout in milliseconds, limits the instances considered as
     * duplicates only when recent enough
     */
    public boolean isDuplicate(Object message, String recognition, long timeout);
    
    /** Equivalent, but checks the contents of the message.
     */
    public boolean isDuplicate(Object message, String recognition, long timeout, boolean checkContent);
    
    /** Same as previous method, but compares a <code>remark</code> attribute where the contents
     * are matched only in the range of the recognition string (in starting and ending char tokens)
     */
    public boolean isDuplicate(Object message, String typeDescription, long timeout, String remarkAtt,
        String contentBegin, String contentEnd, boolean checkContent);
    
    /** Remove the message from the list of already registered */
    public void resetDuplicate(Object message, String recognition);
    
    /** Returns a copy instance of an implementation of the required Transformer.
     */
    public Transformer getTransformer(String transformerName)
        throws MissingResourceException, RemoteException;
        
    /** Returns a copy instance of an implementation of the required Transformer named
     * <code>transformerType</code>.
     * From this type, the corresponding transformer is found as the left side of the
     * property reference called <code>transformerName</code>. That is the Transformer
     * specified inside the recipe for the type <code>transformerType</code>
     */
    public Transformer getTransformer(String transformerName, String transformerType)
        throws MissingResourceException, RemoteException;
    
    /** Scans for transformers that can be applied to a given record type.
     * This method belongs to the paradigm of the type-bound transformer,
     * and represent the reverse function of getTransformer(transformerName).
     * The void or null String means all the transformers
     * for all types, as an array of all the recipes' names.
     */
    public String[] searchTransformer(String messageType, String transformerType)
        throws RemoteException;
}
