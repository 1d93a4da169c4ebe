package zenvizo.record.cci;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.server.system.data.MessageIterator;

/**
 * Includes some methods used by old style components
 */
public interface OldStyleDataEngine
{
    /** Kind of <code>MessageEngine.getMessageIterator</code>
     * returns a MessageIterator by the first param. instance, and the type by
     * <code>type</code>.
     */
    public MessageIterator getOSMessageIterator(Object message, String type);
    
    /** Returns a MessageWriter subtype that can serialize 
     * a Message (primitive java types) inside an Message.
     * Actually when a structured mapping is applied, inside an EAI software,
     * any kind of document (object) structure is defined
     * inside recipes.
     */
    public zenvizo.server.system.data.MessageWriter getOSMessageWriter(String type)
        throws MissingResourceException;
        
    /** Returns the code of the Component in the same DataConfig
    * capable to parse the argument in order to extract special characters
    * later on; and capable to recognize
    * <code>argument</code> out of a generic list, by matching their
    * identifying characters.
    * The returned value must be further used to obtain a
    * RecordComponent.
    * It can be interpreted as an id <code>record.typestring</code> stating
    * the Streams and Message capable to serialize it or recognize it.
    * This method is kind of a 'dual interface' of
    * MessageIterator.recognize(message).
    */
    public String recognizeOS(Object argument, String toType)
        throws MissingResourceException;
        
    /** Obtains an instance of a RecordCompontent capable
    * of serializing an indexed record
    * identified by the string argument. The recordName is a
    * key like : <code>messageName.record1.record2...</code> where the
    * last element is the name of a possible subrecord technology. 
    */
    public IndexedRecord getOSIndexedRecord(String recordName, String formatName)
        throws MissingResourceException;

    /** Obtains an instance of a RecordCompontent capable
    * of serializing an indexed record
    * identified by the string argument. It must be an instance
    * capable to generate the MappedRecord
    * component required by the
    * Interaction. The recordName is a
    * key like : <code>messageName.record1.record2...</code> where the
    * last element is the name of a possible subrecord technology. 
    */
    public MappedRecord getOSMappedRecord(String recordName, String formatName)
        throws MissingResourceException;
        
    /** Extracts a Record from a Source. Thie RecordDefinition is obtained starting
    * from the RecordComponent prefix.
    * By needing the Source document, the originating engine must be retrieved it
    * from the InitialContext and by the identification scheme. 
    */
    public Record extractOS(Object source, Record requestRec)
        throws MissingResourceException, ParseException, UnsupportedEncodingException;
        
    /** Extracts a Record from a Source. Thie RecordDefinition is obtained starting
    * from the RecordComponent prefix.
    * By needing the Source document, the originating engine must be retrieved it
    * from the InitialContext and by the identification scheme. 
    */
    public Record extractOS(Object source, Record requestRec, Properties extractFeatures)
        throws MissingResourceException, ParseException, UnsupportedEncodingException;
    
    /** Formats an existing record into a string.
     * Will identify the particular component needed on basis of
    * the contents of the
    * RecordComponent prefix.
    * <ul>
    * <li>DESIGN. using components to do a certain assemblage might conflict with the concept
    * of making the formatter a
    * a property within this invoked record description</li>
    * </ul>
     */
    public String formatStringOS(Record source)
        throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;
    
    /**
     * This overload takes formatFeatures as assembler properties, such as the indent, tab, header
     * and encoding keys read by XmlTransAssembler. The name of the component used to format is
     * derived from the record's RecordComponent prefix, and MissingResourceException signals that
     * no matching component is configured. IllegalArgumentException reports an assembly failure,
     * which is how XmlTransAssembler wraps transform and I/O errors. UnsupportedEncodingException
     * arises when the chosen charset cannot encode the output.
     */
    public String formatStringOS(Record source, Properties formatFeatures)
        throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;
        
    /** Formats an existing record into bytes.
     * Will identify the particular component needed on basis of
    * the contents of the
    * RecordComponent prefix.
     */
    public byte[] formatBytesOS(Record source)
        throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;
    
    /**
     * This overload returns bytes instead of a String and accepts the same formatFeatures. The
     * byte encoding comes from the features or the record metadata, so a caller decoding the bytes
     * must use the same charset the formatter applied. The exceptions have the same meaning as in
     * formatStringOS: MissingResourceException for an unknown component, IllegalArgumentException
     * for an assembly failure, and UnsupportedEncodingException for a charset that is not
     * available.
     */
    public byte[] formatBytesOS(Record source, Properties formatFeatures)
        throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;
}
