package zenvizo.record;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Node;

/**
 * Static delegate to provide access to package-level classes.
 */
@ClassVersion(date = {"04/05/2012",
 "12/07/2016",
                      "26/07/2018"
                      }, reason = {"Version 4.6 : add delegate methods to create metadata",
                                   "Added getMessageManager() from engine",
                                   "In createIndexedRecord(DomRecord) added the MetaData from the original mrecord."
                                   })
public class DelegateRec
{

  /**
   * Create a DomMappedRecordImpl
   *
   *@return    a new DomMappedRecordImpl
   */
  public static DomMappedRecord createMappedRecord()
  {
    return new DomMappedRecordImpl();
  }

  /**
   * Create a DomIndexedRecordImpl
   *
   *@return    a new DomIndexedRecordImpl
   */
  public static DomIndexedRecord createIndexedRecord()
  {
    return new DomIndexedRecordImpl();
  }

  /**
   * Create a DomMappedRecordImpl from a node
   *
   *@param  node  raw node
   *@return       a new DomMappedRecordImpl
   */
  public static DomMappedRecord createMappedRecord(Node node)
  {
    return new DomMappedRecordImpl(node);
  }

  /**
   * Create a DomIndexedRecordImpl from a node
   *
   *@param  node  raw node
   *@return       a new DomIndexedRecordImpl
   */
  public static DomIndexedRecord createIndexedRecord(Node node)
  {
    return new DomIndexedRecordImpl(node);
  }

  /**
   * Create a DomMappedRecordImpl
   *
   *@param  rec   DomRecord to use
   *@return       a new DomMappedRecordImpl
   */
  public static DomMappedRecord createMappedRecord(DomRecord rec)
  {
    if (rec == null)
      return createMappedRecord();
    // The record must be a DomElementImpl, or the cast throws ClassCastException; the new record
    // wraps the same raw node, so both share content, and the metadata is carried over because the
    // node constructor does not set it.
    DomMappedRecord dmp = createMappedRecord((Node) (((DomElementImpl) rec).getRaw()));
    dmp.setMetaData(rec.getMetaData());
    return dmp;
  }

  /**
   * Create a DomIndexedRecordImpl
   *
   *@param  rec   DomRecord to use
   *@return       a new DomIndexedRecordImpl
   */
  public static DomIndexedRecord createIndexedRecord(DomRecord rec)
  {
    if (rec == null)
      return createIndexedRecord();
    // Same as the mapped variant: the raw node is shared, not copied, and the metadata of the
    // source record is set on the new one.
    DomIndexedRecord dir = createIndexedRecord((Node) (((DomElementImpl) rec).getRaw()));
    dir.setMetaData(rec.getMetaData());
    return dir;
  }

  /**
   * Get the raw DOM Node for a DomElement
   *
   *@param  elem  element to use
   *@return       raw DOM node
   */
  public static Node getRaw(DomElement elem)
  {
    return (Node) ((DomElementImpl) elem).getRaw();
  }

  /**
   * Set the raw DOM Node for a DomElement
   *
   *@param  elem  element to use
   *@param  raw   raw DOM node
   */
  public static void setRaw(DomElement elem, Node raw)
  {
    ((DomElementImpl) elem).setRaw(raw);
  }

  /**
   * Is a record touched or not
   *
   *@param  rec   record to use
   *@return       true if the record is touched
   */
  public static boolean isTouched(DomRecord rec)
  {
    return ((DomRecordImpl) rec).isTouched();
  }

  /**
   * Reset a record touched indicator to false
   *
   *@param  rec   record to use
   */
  public static void resetTouched(DomRecord rec)
  {
    ((DomRecordImpl) rec).resetTouched();
  }

  /**
   * Get validation info for a MappedRecord
   *
   *@param  r  MappedRecord to use (must be a Record element)
   *@return    validation info
   *@throws ParseException
   */
  public static String validate(DomMappedRecord r)
    throws ParseException
  {
    // Validation always runs on an indexed view of the same node, carrying the mapped record's
    // metadata so the validator sees the same type information.
    DomIndexedRecord dir = new DomIndexedRecordImpl((Node) ((DomMappedRecordImpl) r).getRaw());
    dir.setMetaData(r.getMetaData());
    return validate(dir, null, false);
  }

  /**
   * Get validation info for an IndexedRecord
   *
   *@param  r  IndexedRecord to use (must be a Record element)
   *@return    validation info
   *@throws ParseException
   */
  public static String validate(DomIndexedRecord r)
    throws ParseException
  {
    return validate(r, null, false);
  }

  /**
   * Get validation info for an IndexedRecord
   *
   *@param  r  IndexedRecord to use (must be a Record element)
   *@param  p  hints to guide the validation process (depth etc)
   *@param  supplementaryFields whether the record has any supplementary fields
   *@return    validation info
   *@throws ParseException
   */
  public static String validate(DomIndexedRecord r, Properties p, boolean supplementaryFields)
    throws ParseException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Autoflush is on, so each println reaches the byte stream before toString is called.
    PrintWriter pw = new PrintWriter(baos, true);
    ValidatorWrap.validateRecord(r, p, supplementaryFields, pw);
    
    // An empty result after trim means the validator wrote nothing.
    return baos.toString().trim();
  }

	public static DomMessageManager getMessageManager() {
		try {
			// Any lookup or cast failure is printed and turned into a null return, so callers must
			// check for null.
			Context ctx = new InitialContext();
			DataEngineImpl engine = (DataEngineImpl) ctx.lookup("java:comp/env/services/dataEngine");
			return (DomMessageManager) engine.getMessageManager();
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}
	}

	public static DomMessageManager getMessageManager(DataEngineImpl engine){
		return (DomMessageManager)engine.getMessageManager();
	}

  /**
   * Clear all content of a DomRecord.
   */
  public static void clearContent(DomRecord dr){
    if (dr == null)
      return;
    // Empties the underlying DOM node in place, so every wrapper sharing that node sees the
    // cleared content.
    Node node = (Node) ((DomRecordImpl)dr).getRaw();
    DomElementImpl.clearNode(node);
  }

	public static DomMetaData createMetaData(){
		return new DomMetaDataImpl();
	}
	public static DomMetaData createMetaData(DomRecordImpl record){
		return new DomMetaDataImpl(getRaw(record));
	}
	
  public static Object jeediAssemble(DomIndexedRecord record, Properties props,
      Object container, boolean useValue) {
    // Type codes: 0 xml, 1 delimiter, 2 pattern, 4 tuple; any other value, including the -1 error
    // marker, yields null.
    int type = getRecordType(record);
    switch (type) {
    case 0: {
      XmlAssembler ass = new XmlAssembler();
      return ass.assemble(record, props, container);
    }
    case 1: {
      DelimiterAssembler ass = new DelimiterAssembler();
      // Only the delimiter assembler takes useValue; with false it writes element names instead of
      // values.
      return ass.assemble(record, props, container, useValue);
    }
    case 2: {
      PatternAssembler ass = new PatternAssembler();
      return ass.assemble(record, props, container);
    }
    case 4: {
      TupleAssembler ass = new TupleAssembler();
      return ass.assemble(record, props, container);	
    }
    }
    return null;
	}


  static int getRecordType(DomRecord record) {
    try{
      // the record's xmd-type attribute is tried first, then the type of its metadata
      try{
        // An xmd-type attribute that is missing or not an integer falls through to the metadata
        // type; if that also fails the result is -1.
        return Integer.parseInt(record.getAttribute("xmd-type"));
      }catch(Exception e){
      }
      return record.getMetaData().getType();
    }catch(Exception x){
      return -1;
    }
  }
}
