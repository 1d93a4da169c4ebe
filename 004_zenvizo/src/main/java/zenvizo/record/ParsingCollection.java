package zenvizo.record;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

/**
  This class is used to parse a BytesMessage, a TextMessage, a String or a File and return a newly
  parsed clone of the mapped record for each message the reader is able to read. This clone is made
  available on each next() call of the iterator obtained through iterator(). Here is an example of use : 
<PRE>
ParsingCollection collection=new ParsingCollection(record,message,null);
Iterator iterator=collection.iterator();
while (iterator.hasNext()) // we read messages until null received
{
	DomMappedRecord result=(DomMappedRecord)iterator.next();
	...
}
</PRE>
  The given record is only used as a template : each message is parsed into a clone of it.
  If record is null, the iterator returns the raw String messages.
  <P>
  The iterator is built once and kept, as its constructor already reads the first message;
  calling iterator() several times returns the same iterator.
  <P>
*/
@ClassVersion(date = {"28/03/2014", "07/02/2022"}, reason = {"Added Support for File message parsing.",
        "Keep the iterator built with iterator() as the constructor reads 1 line, otherwise, if called several times, lines are lost (ex : assign followed by forEach)."})
public class ParsingCollection<E> implements Collection<E>
{
	/**
	  this is a tag set by clear().
	  <P>
	*/
	boolean empty=false;
	
	/**
	  this is the mapped record we will use as template.
	  we will clone it and parse each message into the clone.
	  <P>
	*/
	DomMappedRecord record;
	
	/**
	  this is the reader used to tokenize the document and return 
	  each message, one by one.
	  <P>
	*/
	MessageReader reader; 
	
	/**
	  this boolean is used to know if we must validate the record or not.
	  <P>
	*/
	boolean validate;
	
	boolean debug = "true".equals(System.getProperty("DEBUG_LMR"));
	
	ParsingIterator iterator;
	
	/**
	  use this constructor to initiate the collection (not strict, no validation).
	  @param rec the mapped record used as template, may be null.
	  @param msg the BytesMessage, TextMessage, String or File containing the data to parse. 
	  @param readerClass the name of the MessageReader class returning each message.
	         If null, zenvizo.record.LineMessageReader is used.
	  @exception IllegalArgumentException if the reader class can't be instantiated or the message
	             type is not supported. The exception will wrap the cause.
	  <P>
	*/
  public ParsingCollection(DomMappedRecord rec,Object msg, String readerClass)
  {
  	// Uses strict=false and validate=false, so a non-null template gets no validator and allows
  	// truncation.
  	this(rec,msg,readerClass,false,false);
  }
  
	/**
	  use this constructor to initiate the collection.
	  @param rec the mapped record used as template.
	         if null, the iterator returns the raw String messages.
	  @param msg the BytesMessage, TextMessage, String or File containing the data to parse. 
	  @param readerClass the name of the MessageReader class returning each message.
	         If null, zenvizo.record.LineMessageReader is used.
	  @param strict if false, the record meta data are set to no validator and to allow truncation.
	  @param validate if strict is true, tells if each parsed record must be validated.
	  <P>
	*/
  public ParsingCollection(DomMappedRecord rec,Object msg,String readerClass,boolean strict,boolean validate)
  {
  	record=rec;
  	
  	if (readerClass == null)
  	{
  		reader=new LineMessageReader();
  	}
  	else
  	{ 
  		try
  		{
  			// The reader class needs an accessible no-argument constructor. Any failure is
  			// rethrown as an IllegalArgumentException carrying the class name, with the original
  			// exception as its cause.
  			reader=(MessageReader)Class.forName(readerClass).newInstance();
  		}
  		catch (Exception x)
  		{ 
  			IllegalArgumentException ix=new IllegalArgumentException(readerClass);
  			ix.initCause(x);
  			throw ix;
  		}
  	}
  	
  	if (debug) System.err.println("=> ParsingCollection : reader="+reader.hashCode()+" ( "+reader.getClass().getName()+" )");
  	
  	if (msg instanceof BytesMessage) 
 {
   try	 
   {
     long length=((BytesMessage)msg).getBodyLength();
     if (length < 6)
     {
       String charset=null; 
       // ISO-8859-1 is used when reading the property throws or when the property is absent.
       try { charset=((Message)msg).getStringProperty("Charset"); } catch (Exception x) { charset="ISO-8859-1"; };
       if (charset == null) charset="ISO-8859-1";
       // The body length is cast to int, so the whole body must fit in one array.
       byte[] buffer=new byte[(int)length];
       ((BytesMessage)msg).readBytes(buffer);
       InputStream in=new ByteArrayInputStream(buffer);
       Reader input=new BufferedReader(new InputStreamReader(in,charset)); 
		   reader.setStreamReader(input);
       if (debug) { System.err.println("=> ParsingCollection : reader.setStreamReader="+input.hashCode()); };
       }
     else
       reader.setJmsReader((BytesMessage)msg);
     }
     catch (Exception x) 
     {
   		IllegalArgumentException ix=new IllegalArgumentException();
   		ix.initCause(x);
   		throw ix;
     }

 } // END OF BytesMessage
 else
  	if (msg instanceof TextMessage) 
 {    
   try	
   {
     String charset=null;
     try { charset=((Message)msg).getStringProperty("Charset"); } catch (Exception x) { charset="ISO-8859-1"; };
		 String text=((TextMessage)msg).getText();
		 Reader input=new StringReader(text);
		 reader.setStreamReader(input);
     if (debug) { System.err.println("=> ParsingCollection : reader.setStreamReader="+input.hashCode()); };
 		}
   catch (Exception x) { }
  } // END OF TextMessage
  else
  	if (msg instanceof String)
 {
 	// The String is read from its start by the reader, which splits it into messages.
 	Reader input=new StringReader((String)msg);
  reader.setStreamReader(input);
  if (debug) System.err.println("=> ParsingCollection : reader.setStreamReader="+input.hashCode());
  } // END OF String
  else
  	if (msg instanceof java.io.File)
  	{
  		try
  		{
  			// A SingleXmlMessageReader receives the File itself. Any other reader gets a
  			// FileReader, which decodes with the platform default charset.
  			if (reader instanceof SingleXmlMessageReader)
  			{
  				((SingleXmlMessageReader)reader).setFile((File)msg);
  			}
  			else
  			{
  					reader.setStreamReader(new FileReader((File)msg));
  			}
  		}
  		catch (Exception x)
  		{
   		IllegalArgumentException iax=new IllegalArgumentException(msg.toString());
   		iax.initCause(x);
   		throw iax;
  		}
  	} // END OF File
  else 
  	throw new IllegalArgumentException(msg.getClass().getName());
  
  // This changes the template's meta data, so it must happen before iterator() starts cloning the
  // template for each message.
  if (!strict && record != null) // initialize the record if strictness is not applied
  {
  	DomMetaData meta=record.getMetaData();
  	meta.put("validator","null");
  	meta.put("allows-truncate","true");
  }
  else
  if (validate && record != null)
  {
  	// The validate flag is kept only in strict mode. In non-strict mode it stays false, so records
  	// are never validated.
  	this.validate=validate;
  	DomMetaData meta=record.getMetaData();
  	// A validator already declared in the meta data is kept. The default is set only when none is
  	// declared.
  	if (meta.getValidator() == null) meta.setValidator("zenvizo.record.RecordValidatorImpl"); // default validator
  }
}

  /**
  Always 1, the number of messages is not known before parsing.
  */
  public int size()
  {
  	// The message count is unknown until the reader is exhausted, so 1 is returned whatever the
  	// content.
  	return 1;
  }
  
  public boolean isEmpty()
  {
  	// This is false until clear() is called. clear() sets only this flag and does not stop or
  	// reset the iterator.
  	return empty;
  }
  
  public boolean contains(Object o)
  {
  	return false;
  }
  
  /**
  Builds the iterator on the first call and returns the same one afterwards.
  */
  public Iterator<E> iterator()
  {
  	// The iterator constructor already consumes the first message. A new iterator on each call
  	// would drop one message per extra call, for instance when the result is assigned and then
  	// used with forEach.
  	if (iterator == null) iterator = new ParsingIterator(record,reader,validate);
  	return iterator;
  }
  
  public Object[] toArray()
  {
  	// Elements are produced only while iterating, so no array is built.
  	return null;
  }
  
  public <T> T[] toArray(T[] a)
  {
  	return null;
  }
  
  public boolean add(E o)
  {
  	return false;
  }
  
  public boolean remove(Object o)
  {
  	return false;
  }
  
  public boolean containsAll(Collection<?> c)
  {
  	return false;
  }
  
  public boolean addAll(Collection<? extends E> c)
  {
  	return false;
  }
  
  public boolean removeAll(Collection<?> c)
  {
  	return false;
  }
  
  public boolean retainAll(Collection<?> c)
  {
  	return false;
  }
  
  public void clear()
  {
  	empty=true;
  }

  public boolean equals(Object o)
  {
  	return false;
  }

  /**
  @return super.hashCode()
  */
  public int hashCode()
  {
  	return super.hashCode();
  }
  
	/**
	  To return the message reader to check for messages
	  @return the message reader.
	  <P>
	*/
	public MessageReader getMessageReader()
	{
		return reader; 
	}

	/**
	  to close the reader and its streams. 
	  <P>
	*/
	public void close()
	{
		if (debug) System.err.println("=> ParsingCollection.close - reader="+reader.hashCode());
	  // Any Throwable from the reader is printed and not rethrown, so close() never fails,
	  // including when finalize() calls it.
	  try { reader.close(); } catch (Throwable th) { th.printStackTrace(); };
	}
	
	/**
	  to close the reader when collection is collected.
	*/
	public void finalize()
	{
		// The reader and its streams are released even if close() was never called explicitly.
		close();
	}
}
