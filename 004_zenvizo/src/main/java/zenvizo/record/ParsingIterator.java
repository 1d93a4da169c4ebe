package zenvizo.record;

import java.util.Iterator;
import java.util.NoSuchElementException;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

/**
  This is the iterator used by a ParsingCollection. 
  It returns a new mapped record for each message read.
  <P>
*/
@ClassVersion(date = "28/10/2015", reason = "finalize() method commented out as on windows 10 jdk7 it was garbage collected even it was still present in the iterators map of ProcessContext")
public class ParsingIterator<E> implements Iterator<E>
{
		
   /**
     this is the template record.
     each time a message is read, we clone the record, parse the message into it and return it.
     <P>
   */
  DomMappedRecord record;
  
   
   /**
     this is the reader used to tokenize the document and return 
     each of its messages, one by one.
     <P>
    */
   MessageReader reader; 
   
   /**
     boolean used to tag if we must validate the record fed by a call to next().
     <P>
   */
   boolean validate; 

	/**
	  the message we read and use when an iteration is done. If null, we raise the NoSuchElementException;
    this message is read ahead and thus, allows us to know if an other entry is waiting in the stream.
    <P>
	*/	
	String message;    
	
	boolean debug = "true".equals( System.getProperty("DEBUG_LMR") );
	
  /**
  * constructor protected by package to only allow ParsingCollection to instantiate it.
  */
  ParsingIterator(DomMappedRecord rec, MessageReader in, boolean valid)
  {
  	reader=in;
  	validate=valid;
  	try
  	{
  		// Reads one message ahead so hasNext() can answer without reading. A read failure is
  		// rethrown as an IllegalArgumentException with the original as its cause.
  		message=reader.readMessage(); 
  	}
   	catch (Exception x) 
   	{
   		IllegalArgumentException ix=new IllegalArgumentException(x.toString());
   		ix.initCause(x);
   		throw ix;
   	}
    if (debug) System.err.println("=> ParsingIterator: MessageReader="+in.hashCode()+" ( "+in.getClass().getName()+" ) message ["+message+"]");
  	record=rec;
  }
  
  /**
   * to know if we must continue or NOT.
   */
  public boolean hasNext()
  {
  	// A null message from the reader marks the end of the stream.
  	return message != null;	
  }
 
 /**
   *  This method : 
   *    o reads ahead the next message,
   *    o returns the current message as is if there is no record,
   *    o otherwise clones the record and parses the current message into the clone,
   *    o validates the clone if requested,
   *    o and returns the filled record. 
   */
   public E next () throws IllegalArgumentException
  {
  	try
  		{
  		  if (message == null) throw new NoSuchElementException();
        String previous=message;
      	// The next message is read before the current one is parsed. If parsing or validation then
      	// fails, the current message is already consumed and iteration can go on with the next
      	// one.
      	message=reader.readMessage(); 
  	     	
  	    // Without a template, the raw message text is returned unchanged.
  	    if (record == null) return (E)previous;
        
 	  	  DomMappedRecord clone=(DomMappedRecord)record.clone();
    	clone.parse(previous);
    	
    	// Validation requires the clone to be a DomRecordImpl.
    	if (validate) ((DomRecordImpl)clone).validate(); 
    	
    	return (E)clone; 
    }
    catch (Exception x) 
    {
    	// Every failure, including the NoSuchElementException thrown above, reaches the caller as
    	// an IllegalArgumentException.
    	IllegalArgumentException ix=new IllegalArgumentException(x.toString());
    	ix.initCause(x);
    	throw ix;
    }
  }
  
    public void remove()
    {
    	throw new UnsupportedOperationException();
    }

}
