/*
 * Works out which configured input message an incoming object (a JMS text, bytes, map or object
 * message, a String, a byte[] or a File) belongs to, and turns its content into a parsed record, a
 * Java object, an argument array or raw content for a NormalizedMessage. parse() calls
 * identifyIncomming(), which either checks only the dispatcher's expected message, failing if it
 * does not match, or tries each input MessageDetail in turn through searchIncomming().
 * checkIncomming() accepts or rejects each candidate through filters (matchBlob), the destination
 * name (matchPort) or the data engine, converts the content with toJava(), parseJava() or
 * toJavaArray(), and leaves the result on the MessageDetail, where parse() takes it back with
 * removeContent(). The message details, the lazy reader map and the data engine all come from the
 * Dispatcher. validateRecord() is a separate call that is run on the result of parse().
 */
package zenvizo.process;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;

import zenvizo.convert.XMLJava;
import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSTextMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.MessageFilter;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.ParsingCollection;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;

import org.apache.xmlbeans.XmlObject;

/** Here we convert the input objects coming from the messaging middleware into Records or Java objects.
	The incoming objects can be of classes TextMessage, BytesMessage, ObjectMessage, MapMessage, String, byte[] or File.
*/

@ClassVersion(
date={"10/02/2012",								"18/10/2012",	"23/10/2012",	"03/12/2013",				"14/10/2014",	"12/11/2014",		"21/11/2014",	"03/12/2014",	"28/04/2015",	"16/10/2015",		"20/04/2016",		"12/09/2017",			"10/10/2019",		"10/09/2020"},
reason={"Added xsd validation for xml records",	"Added MailMessage parsed from FSTextMessage or FSObjectMessage but String",
		"Added support for org.apache.xmlbeans.XmlObject parse and message recognition and for other beans without a parse method, XMLJava conversion",
		"checkIncomming() the getBytes() to load a BytesMessage in memory is suppressed, the content is the BytesMessage itself",
		"For a FSTextMessage and a message of type bean java.lang.String the text content is put as the message content. Practical to route text messages without using blobs.",
		"For type zenvizo.jms.MailMessage if the input is of type BytesMessage (eml file) the mail message is created using the InputStream of the StreamMessageBase",
		"For type zenvizo.jms.MailMessage if the input is of type File (SmtpInputProcessor) the mail message is created",
		"Added conversion from byte [] to java.lang.String",
		"toJava(), parseJava(), toJavaArray() throw exceptions which are set as cause of the IllegalArgumentException thrown on bad.",
		"For a message java.lang.String and an input of type FSBytesMessages, if there is a MessageReader, the content will be a ParsingCollection, otherwise the file content as a String",
		"toJava() with a java.lang.String message and non Jeefs Message didn't work. The matchBlob() just processed FSBytesMessage.",
		"For FSBytes we checked a limit of 1024*1000 and if bigger we returned a byte[0] -> as if it was a lazy reader -> ClassCastException: zenvizo.jms.FSBytesMessage cannot be cast to [B. The limit test is suppressed and change to if lazy to return a byte[0].",
		"Passed in 4.7, added match test in matchBlob, for the file name.",
		"MailMessage parse debug can be enabled using DynamicConfigProperties process.parse-mail.debug"
})
public class InputProcessor {

// Source of the message details, lazy readers, data engine and process name. Only the package
// constructor sets it; the public no-argument constructor leaves it null, and main fills the other
// fields by hand.
Dispatcher dispatcher;
// Configured message details shared with the dispatcher. Only entries whose isProcessInput() is
// true are considered when identifying input.
MessageDetail[] messageDetail;
// Name of the single message this processor expects, or null to search every input. A record is
// named by its data engine name, which holds a slash, as in "key/message-01".
String expectedMessage;
// Candidate names built on the first searchIncomming() call and cached afterwards, so later
// changes to messageDetail are not picked up.
String[] messageName;
// Maps a message name to its lazy reader setting. When an entry exists, a bytes body is not read
// into memory and the content goes into a ParsingCollection instead.
Map lazyReaders;
boolean debug;

public InputProcessor() {
}

// An empty myMessage counts the same as none, so expectedMessage stays null and every input is
// searched.
InputProcessor(Dispatcher disp) {
dispatcher=disp;
messageDetail=dispatcher.receiveMessageDetail;

if (dispatcher.myMessage!=null && dispatcher.myMessage.length()>0)
	expectedMessage=dispatcher.myMessage;

lazyReaders=dispatcher.lazyReaders;
}

/**
* Output debug info to STDERR.
*/
public void setDebug(boolean how) {
debug=how;
}

String getMessageUri(Object input) {
return Dispatcher.getIncommingMessageUri(input);
}

// The detail returned by identifyIncomming fills the name, a URI of the form type:dataEngineName
// (for example "record:key/message-01"), the JMS properties and the content. Records are parsed
// here, or wrapped when a lazy reader exists. The matched MessageDetail is returned so that
// callers can run validateRecord().
MessageDetail parse(Object input,NormalizedMessage nm) throws Exception {
MessageDetail found=identifyIncomming(input);
String name=found.getName();
// populate nm
nm.setName(name);
nm.setUri(found.getType()+":"+found.getDataEngineName());

if (input instanceof Message) {
	Message msg=(Message)input;
	nm.setProperties(Dispatcher.getMessageProperties(msg,name));
}

// Takes back the content that checkIncomming stored on the shared MessageDetail.
Object content=found.removeContent();

if (debug) {
	System.err.println("\t\tURI : "+nm.getUri());
	if (content==null)
		System.err.println("\t\tRaw content : null");
	else
		System.err.println("\t\tRaw content : "+content.getClass().getName());
}

// Non-null only when a lazy reader is configured under this message name.
String lazy=(String)lazyReaders.get(name);

if ("record".equals(found.getType())) {
	DomMappedRecord record=getRecord(found);
	if (lazy!=null) {
		// With a lazy reader the record is not parsed now. The template record, the raw input, the
		// reader setting and the strict and validate flags are handed to the ParsingCollection
		// instead.
		ParsingCollection pc=new ParsingCollection(record,content,lazy,found.getStrictParse(),found.getValidateOnParse());
		nm.setContent(pc);
		if (debug) {
			System.err.println("\t\tParsed ParsingCollection "+pc);
		}
	} else {
		String validator=null;
		// For a non-strict parse the validator is switched to "null" and truncation is allowed for
		// this one parse. The old validator is kept so it can be put back afterwards. Example:
		// validator "X" becomes "null" during the parse and "X" again after it, and if there was
		// no validator the key is removed.
		if (! found.getStrictParse()) {
			DomMetaData meta=record.getMetaData();
			validator=(String)meta.get("validator");
			meta.put("validator","null");
			meta.put("allows-truncate","true");
		}
		// Without a lazy reader, checkIncomming stores the record content as the String returned
		// by getString.
		if (content instanceof String) {
			record.parse((String)content);
		} else {
			// byte []
			record.parse((byte [])content);
		}
		if (! found.getStrictParse()) {
			DomMetaData meta=record.getMetaData();
			if (validator!=null)
				meta.put("validator",validator);
			else
				meta.remove("validator");
			meta.remove("allows-truncate");
		}
		nm.setContent(record);
		if (debug) {
			System.err.println("\t\tParsed Record "+record.getRecordName());
		}
	}
} else {
	if (lazy!=null) {
		// With a lazy reader, only a java.lang.String target can be wrapped. Here the content is
		// the raw input that checkIncomming kept unconverted.
		if (!"java.lang.String".equals(found.getDataEngineName())) {
			StringBuilder err=new StringBuilder("Don't know what to do with ");
			err.append(found.getName()).append(" which is a ");
			err.append(found.getDataEngineName()).append(" and ");
			err.append(content.getClass().getName());
			IllegalArgumentException bx=new IllegalArgumentException(err.toString());
			throw bx;
		}
		// replace with reader
		ParsingCollection pc=new ParsingCollection(null,content,lazy,found.getStrictParse(),found.getValidateOnParse());
		// The URI is cleared while the ParsingCollection is set as content and then put back
		// unchanged.
		String uri=nm.getUri();
		nm.setUri(null);
		nm.setContent(pc);
		if (debug) {
			System.err.println("\t\tParsed "+nm.getContent().getClass().getName()+" "+nm.getContent()+" to java.lang.String");
		}
		nm.setUri(uri);
	} else {
		// Blob, java and args content is passed on exactly as checkIncomming converted it.
		nm.setContent(content);
	}
}

if (debug) {
	content=nm.getContent();
	if (content==null)
		System.err.println("\t\tContent : null");
	else
		System.err.println("\t\tContent : "+content.getClass().getName());
}

return found;
}

// Returns null for null input. With an expected message the check is mandatory and a mismatch
// throws; otherwise every candidate is tried.
MessageDetail identifyIncomming(Object input) throws Exception {

if (debug) {
	System.err.println("identifyIncomming() "+(input==null ? "null" : input.getClass().getName())+" expected "+expectedMessage);
}

if (input==null) {
	return null;
}

MessageDetail found=null;
if (expectedMessage!=null) {
	found=checkIncomming(input,expectedMessage,true);
} else {
	found=searchIncomming(input);
}

return found;
}

// Tests the input against the MessageDetail named by expected and returns that detail with its
// content stored on it. A slash after the first character selects record matching by data engine
// name; for example "key/message-01" has its slash at index 3, while "/x" is matched as an
// ordinary message name. When mandatory is false, a candidate that does not match returns null
// instead of throwing. If no input detail carries the name at all, "Unknown message" is thrown in
// both modes.
private MessageDetail checkIncomming(Object input,String expected,boolean mandatory) throws Exception {
if (debug) {
	System.err.println("\tcheckIncomming "+input.getClass().getName()+" expected "+expected);
}
MessageDetail found=null;
boolean record=false;
if (expected.indexOf("/")>0) {
	record=true;	
}

// A null messageDetail skips the loop and ends in the "Unknown message" error.
for( int i=0 ; messageDetail!=null && i<messageDetail.length ; i++ ) {
	if (! messageDetail[i].isProcessInput())
		// not an input
		continue;
	if (record) {
		String deName=messageDetail[i].getDataEngineName();
		if (deName.equals(expected)) {
			if (debug) {
				System.err.println("\tchecking record ["+messageDetail[i]+"]");
			}
			// For a BytesMessage with a lazy reader, getString gives "" without reading the body.
			String content=getString(input,messageDetail[i].getName());
			String name=null;
			if (content!=null) {
				// An empty String from a BytesMessage means the body was not loaded (lazy reader
				// or empty body). With a filter, only the first 4096 bytes are used to identify
				// the record; without one, the name alone is accepted. The message itself is
				// stored and returned at once.
				if (input instanceof BytesMessage && content.length()==0) {
					if (messageDetail[i].getFilter()!=null) {
						String header=getStringHeader(input);
						name=identifyRecord(header,expected);
					} else {
						name=expected;
					}
					if (name!=null) {
						found=messageDetail[i];
						found.setContent(input);
						return found;
					}
				} else
					name=identifyRecord(content,expected);
			}
			// name stays null when getString returned null or the data engine did not recognise
			// the content.
			if (name==null) {
				if (! mandatory)
					return null;
				StringBuilder err=new StringBuilder("Unrecognized message format for ");
				err.append(expected);
				throw new IllegalArgumentException(err.toString());
			}
			found=messageDetail[i];
			found.setContent(content);
			break;
		} else {
			if (debug) {
				System.err.println("\tskipping record "+messageDetail[i].getName());
			}
		}
	} else {
		if (messageDetail[i].getName().equals(expected)) {
			if (debug) {
				System.err.println("\tchecking other "+messageDetail[i]);
			}
			Object content=null;
			found=messageDetail[i];
			String name=found.getName();
			String deName=found.getDataEngineName();
			boolean bad=false;
			Throwable badError=null;
			// Text-like inputs are turned into a String first, so blob filters see the text and
			// java conversion starts from the original input.
			if (input instanceof TextMessage || input instanceof MapMessage || input instanceof String) {
				if (debug) {
					System.err.println("\t\tString "+input.getClass().getName());
				}
				// The JMS "FileName" property is read for filters that match on file names. A
				// missing property or any error reading it leaves an empty name.
				String fileName="";
				if (input instanceof Message) {
					try {
						Message msg=(Message)input ;
						fileName=msg.getStringProperty("FileName");
						if (fileName==null)
							fileName="";
					} catch( Exception mx ){
						fileName="";
					}
				}
				String str=getString(input,name);
				if ("blob".equals(found.getType())) {
					// A blob with no filter always matches, because matchBlob returns true. With a
					// filter, the message is also accepted when its destination name equals the
					// port id.
					if (matchBlob(messageDetail[i],str,fileName) || matchPort(messageDetail[i],input)) {
						content=str;
					} else {
						if (! mandatory)
							return null;
						StringBuilder err=new StringBuilder("Unrecognized message for ");
						err.append(expected);
						throw new IllegalArgumentException(err.toString());
					}
				} else if ("java".equals(found.getType())) {
					if (matchBlob(messageDetail[i],str,fileName) || matchPort(messageDetail[i],input)) {
						try {
							content=toJava(input,deName);
						} catch( Throwable bx ){
							badError=bx;
						}
						// null from toJava means the input cannot become the configured type.
						if (content==null)
							bad=true;
					} else {
						if (! mandatory)
							return null;
						StringBuilder err=new StringBuilder("Unrecognized message for ");
						err.append(expected);
						throw new IllegalArgumentException(err.toString());
					}
				} else if ("args".equals(found.getType())) {
					// toJavaArray accepts only String, byte[], ObjectMessage or Object[] input, so
					// a TextMessage or MapMessage with an args type gets null here and is reported
					// as bad.
					String [] par=GenUtility.getParametersType(deName);
					try {
						content=toJavaArray(input,par);
					} catch( Throwable bx ){
						badError=bx;
					}
					if (content==null)
						bad=true;
				} else
					bad=true;
			} else if (input instanceof BytesMessage || input instanceof byte [] || input instanceof File) {
				if (debug) {
					System.err.println("\t\tbytes "+input.getClass().getName());
				}
				String fileName="";
				if (input instanceof Message) {
					try {
						Message msg=(Message)input ;
						fileName=msg.getStringProperty("FileName");
						if (fileName==null)
							fileName="";
					} catch( Exception mx ){
						fileName="";
					}
				} else if (input instanceof File) {
					// For a File, its own name stands in for the FileName property.
					fileName=((File)input).getName();
				}
				if ("blob".equals(found.getType())) {
					if (matchBlob(messageDetail[i],input,fileName) || matchPort(messageDetail[i],input)) {
						// Blob content is the input object itself, not a copy of its bytes.
						content=input;
					} else {
						if (! mandatory)
							return null;
						StringBuilder err=new StringBuilder("Unrecognized message for ");
						err.append(expected);
						throw new IllegalArgumentException(err.toString());
					}
				} else if ("java".equals(found.getType())) {
					// A String target with a lazy reader keeps the raw input unconverted, and
					// parse wraps it in a ParsingCollection. The filter and port checks are not
					// applied here.
					if ("java.lang.String".equals(deName) && lazyReaders.get(found.getName())!=null) {
						found.setContent(input);
						break;
					}
					try {
						content=toJava(input,deName);
					} catch( Throwable bx ){
						badError=bx;
					}
					if (content==null)
						bad=true;
				} else if ("args".equals(found.getType())) {
					String [] par=GenUtility.getParametersType(deName);
					try {
						content=toJavaArray(input,par);
					} catch( Throwable bx ){
						badError=bx;
					}
					if (content==null)
						bad=true;
				}
			} else if (input instanceof ObjectMessage) {
				if (debug) {
					System.err.println("\t\tObject "+input.getClass().getName());
				}
				// Object messages bypass filter and port checks; only java and args types can
				// match them, and a blob gets reported as bad.
				if ("java".equals(found.getType())) {
					try {
						content=toJava(input,deName);
					} catch( Throwable bx ){
						badError=bx;
					}
					if (content==null)
						bad=true;
				} else if ("args".equals(found.getType())) {
					String [] par=GenUtility.getParametersType(deName);
					try {
						content=toJavaArray(input,par);
					} catch( Throwable bx ){
						badError=bx;
					}
					if (content==null)
						bad=true;
				} else
					bad=true;
			}
			// Inputs of any other class reach this point with bad false and content null, and are
			// accepted with null content.
			if (bad) {
				if (! mandatory)
					return null;
				StringBuilder err=new StringBuilder("Bad message type for ");
				err.append(expected).append(" : ");
				err.append(deName);
				IllegalArgumentException bx=new IllegalArgumentException(err.toString());
				if (badError!=null)
					bx.initCause(badError);
				throw bx;
			}
			found.setContent(content);
			break;
		} else {
			if (debug) {
				System.err.println("\tskipping other "+messageDetail[i].getName());
			}
		}
	}
}
if (found!=null)
	return found;
// have not found
StringBuilder err=new StringBuilder("Unknown message for ");
err.append(expected);
throw new IllegalArgumentException(err.toString());
}

// Candidate names keep the order of messageDetail, so the first input that matches wins. Records
// are listed under their data engine name, and checkIncomming then picks the first input detail
// with that name. Each try is non-mandatory, so a mismatch moves on to the next name, but
// exceptions thrown while reading or identifying the input propagate.
public MessageDetail searchIncomming(Object input) throws Exception {
if (messageName==null) {
	List msgName=new ArrayList();
	for( int i=0 ; i<messageDetail.length ; i++ ) {
		if (messageDetail[i].isProcessInput()) {
			if ("record".equals(messageDetail[i].getType()))
				msgName.add(messageDetail[i].getDataEngineName());
			else
				msgName.add(messageDetail[i].getName());
		}
	}
	messageName=(String [])msgName.toArray(new String[msgName.size()]);
}

// With no input details configured, nothing is tried and null is returned.
if (messageName.length==0) {
	return null;
}

if (debug) {
	System.err.println("searchIncomming "+input.getClass().getName());
}

for( int i=0 ; i<messageName.length ; i++ ) {
	if (debug) {
		System.err.println("Try for "+messageName[i]);
	}
	MessageDetail found=checkIncomming(input,messageName[i],false);
	if (found!=null) {
		if (debug) {
			System.err.println("\tFound ok "+messageName[i]);
		}
		return found;
	}
	if (debug) {
		System.err.println("\tFailed for "+messageName[i]);
	}
}

// no recognition
StringBuilder err=new StringBuilder("Unrecognized message in ");
for( int i=0 ; i<messageName.length ; i++ ) {
	if (i>0)
		err.append(", ");
	err.append(messageName[i]);
}
throw new IllegalArgumentException(err.toString());
}

// Gives the whole body as bytes. A BytesMessage is read in full and then reset, so later readers
// start again from the beginning. With a lazy reader configured under name, the body is not read
// and an empty array is returned.
private byte [] getBytes(Object input,String name) throws Exception {
byte [] bytes=null;
if (input instanceof BytesMessage) {
	BytesMessage msg=(BytesMessage)input;
	long size=msg.getBodyLength();
	if (debug) {
		System.err.println("\t\tgetBytes len "+size);
	}
	if (lazyReaders.get(name)==null) {
			// The body length is cast to int to size the buffer, so a body has to fit in a single
			// Java array.
			bytes=new byte[(int)size];
			msg.readBytes(bytes);
			msg.reset();
	} else {
		// a lazy reader is configured, the body is not loaded
		bytes=new byte[0];
	}
} else if (input instanceof File) {
	bytes=FileContent.getContent((File)input);
} else if (input instanceof byte []) {
	bytes=(byte [])input;
} else if (input instanceof String) {
	// Strings are encoded with the platform default charset.
	bytes=((String)input).getBytes();
} else {
	throw new IllegalArgumentException(input.getClass().getName());
}
return bytes;
}

// Gives the text form of the input using the platform default charset. A MapMessage gives only its
// toString() text. A BytesMessage with a lazy reader gives "", which checkIncomming reads as "body
// not loaded".
private String getString(Object input,String name) throws Exception {
String str=null;
if (input instanceof TextMessage) {
	str=((TextMessage)input).getText();
} else if (input instanceof BytesMessage) {
	if (lazyReaders.get(name)!=null) {
			str="";
	} else {
		// read content
		str=new String(getBytes(input,name));
	}
} else if (input instanceof MapMessage) {
	str=input.toString();
} else if (input instanceof String) {
	str=(String)input;
} else if (input instanceof byte []) {
	str=new String((byte [])input);
} else if (input instanceof File) {
	str=new String(FileContent.getContent((File)input));
} else {
	str=input.toString();
}
return str;
}

// Converts the input into an object of the named class, or returns null when this input and type
// do not go together. java.lang.String targets are served directly from strings, text messages and
// bytes messages. Every other case first loads the class, which throws for unknown names, then
// parses XmlBeans types through their Factory. After that it tries a parse method, deserialization
// or MailMessage parsing, depending on the input class.
private Object toJava(Object input,String type) throws Exception {
if (debug) {
	System.err.println("\t\ttoJava() "+input.getClass().getName()+" type "+type);
}
if ("java.lang.String".equals(type)) {
	if (input instanceof String) {
		return input;
	} else if (input instanceof FSTextMessage) {
		try {
			return ((FSTextMessage)input).getText();
		} catch( JMSException x ){
			if (debug) {
				System.err.println("\t\ttoJava() "+x);
			}
			throw x;
		}
	} else if (input instanceof TextMessage) {
		TextMessage msg=(TextMessage)input;
		try {
			return msg.getText();
		} catch( JMSException x ){
			if (debug) {
				System.err.println("\t\ttoJava() "+x);
			}
			throw x;
		}
	} else if (input instanceof FSBytesMessage) {
		FSBytesMessage msg=(FSBytesMessage)input;
		String cs=null;
		try {
			// The Charset message property chooses the decoding of the file content; when it is
			// absent, the platform default is used.
			cs=msg.getStringProperty("Charset");
			if (cs!=null)
				Charset.forName(cs);
		} catch( Exception e ){
		}
		// The content behind this message is handled as a File.
		File file=(File)Delegate.getContent(msg);
		return cs==null ? new String(FileContent.getContent(file)) : FileContent.getContentAsString(file,cs);
	} else if (input instanceof BytesMessage) {
		BytesMessage msg=(BytesMessage)input;
		try {
			// The body is read from its current position and the message is not reset afterwards.
			byte [] buff=new byte[(int)msg.getBodyLength()];
			msg.readBytes(buff);
			return new String(buff);
		} catch( Exception x ){
			if (debug) {
				System.err.println("\t\ttoJava() "+x);
			}
			throw x;
		}
	}
}
Class clazz=null;
try {
	// The context class loader is preferred, falling back to the loader of this class when a
	// thread has none.
	ClassLoader cl=Thread.currentThread().getContextClassLoader();
	if (cl==null)
		cl=InputProcessor.class.getClassLoader();
	clazz=cl.loadClass(type);
	if (XmlObject.class.isAssignableFrom(clazz)) {
		// XmlBeans types are parsed through their generated Factory
		clazz=cl.loadClass(type+"$Factory");

		Class [] args=new Class[1];
		args[0]=String.class;
		Method meth=clazz.getMethod("parse",args);

		// Only String, byte[] and FSTextMessage input give parse() any text; other inputs pass
		// null.
		String ins=null;
		if (input instanceof String) {
			ins=(String)input;
		} else if (input instanceof byte []) {
			ins=new String((byte [])input);
		} else if (input instanceof FSTextMessage) {
			ins=((FSTextMessage)input).getText();
		}
		Object [] pars=new Object[1];
		pars[0]=ins;

		return meth.invoke(null,pars);
	}
} catch( Exception x ){
	if (debug)
		x.printStackTrace();
	else
		System.err.println("InputProcessor.toJava() "+type+" : "+(clazz==null ? "null" : clazz.getName())+" : "+x);
	throw x;
}

// try straight creation
if (input instanceof String) {
	// A String input is accepted only when parseJava returns an object whose class name equals
	// type exactly, or when the target is java.lang.Object; a subclass result gives null. If
	// parseJava returns null, the raw String is kept only for a java.lang.Object target.
	Object o=parseJava(input,type);
	if (o!=null) {
		if (o.getClass().getName().equals(type) || "java.lang.Object".equals(type))
			input=o;
		else
			return null;
	} else {
		if ("java.lang.String".equals(type) || "java.lang.Object".equals(type))
			return input;
		else
			return null;
	}
	return input;
} else if (input instanceof byte []) {
	byte [] bytes=(byte [])input;
	// A byte[] target of java.lang.String is decoded with the platform default charset.
	if ("java.lang.String".equals(type))
		return new String(bytes);

	try {
		// see if serialized
		Object o=Serialization.getBufferedObject(bytes);
				System.err.println("\t\tContains java object : "+o.getClass().getName());
		if ("java.lang.Object".equals(type) || o.getClass().getName().equals(type))
			return o;
	} catch( Exception x ){
		System.err.println("InputProcessor.toJava() "+x);
		Object o=parseJava(input,type);
		if (o!=null) {
			if (o.getClass().getName().equals(type) || "java.lang.Object".equals(type))
				return o;
			else
				return null;
		} else if ("java.lang.Object".equals(type))
			return input;
		else
			return null;
	}
	return null;
} else if (input instanceof ObjectMessage) {
	try {
		// The payload is returned for a java.lang.Object target or when its class name matches
		// exactly. A String payload can also be parsed as a mail message from its default-charset
		// bytes.
		Object o=((ObjectMessage)input).getObject();
		if ("java.lang.Object".equals(type) || o.getClass().getName().equals(type))
			return o;
		else if ("zenvizo.jms.MailMessage".equals(type) && o instanceof String) {
			ByteArrayInputStream bais=new ByteArrayInputStream(((String)o).getBytes());
			boolean dbg=false;
			// Mail parse debug is on for every process when process.parse-mail.debug holds the
			// single value "true". Otherwise it is on only when one of the values equals this
			// process name, ignoring case. Example: values ["orders","Billing"] with process
			// "billing" turn it on, while ["true","x"] turns it on only for processes named "true"
			// or "x".
			String [] s=DynamicConfigProperties.getQualifiedProperty("process.parse-mail.debug");
			if (s!=null) {
				if (s.length==1 && "true".equals(s[0]))
					dbg=true;
				else {
					for( int ii=0 ; ii<s.length ; ii++ ) {
						if (dispatcher.getProcessName().equalsIgnoreCase(s[ii])) {
							dbg=true;
							break;
						}
					}
				}
			}
			return new MailMessage(bais,true,dbg);
		} else
			return null;
	} catch( Exception x ){
		// When reading the object payload fails for an FSObjectMessage and the target is a mail
		// message, the mail is parsed from the raw body bytes instead. Other failures are logged
		// and rethrown.
		if (input instanceof FSObjectMessage && "zenvizo.jms.MailMessage".equals(type)) {
			try {
				byte [] data=((FSObjectMessage)input).getBodyBytes();
				ByteArrayInputStream bais=new ByteArrayInputStream(data);
				boolean dbg=false;
				String [] s=DynamicConfigProperties.getQualifiedProperty("process.parse-mail.debug");
				if (s!=null) {
					if (s.length==1 && "true".equals(s[0]))
						dbg=true;
					else {
						for( int ii=0 ; ii<s.length ; ii++ ) {
							if (dispatcher.getProcessName().equalsIgnoreCase(s[ii])) {
								dbg=true;
								break;
							}
						}
					}
				}
				return new MailMessage(bais,true,dbg);
			} catch( Exception e ){
				System.err.println("InputProcessor.toJava() "+e);
				throw e;
			}
		} else {
			System.err.println("InputProcessor.toJava() "+x);
			throw x;
		}
	}
} else if (input instanceof FSTextMessage) {
	try {
		// An FSTextMessage can only become a mail message here; every other type gives null.
		String text=((FSTextMessage)input).getText();
		if ("zenvizo.jms.MailMessage".equals(type)) {
			ByteArrayInputStream bais=new ByteArrayInputStream(text.getBytes());
			boolean dbg=false;
			String [] s=DynamicConfigProperties.getQualifiedProperty("process.parse-mail.debug");
			if (s!=null) {
				if (s.length==1 && "true".equals(s[0]))
					dbg=true;
				else {
					for( int ii=0 ; ii<s.length ; ii++ ) {
						if (dispatcher.getProcessName().equalsIgnoreCase(s[ii])) {
							dbg=true;
							break;
						}
					}
				}
			}
			return new MailMessage(bais,true,dbg);
		}
	} catch( Exception x ){
		System.err.println("InputProcessor.toJava() "+x);
		throw x;
	}
	return null;
} else if (input instanceof FSBytesMessage) {
	try {
		if ("zenvizo.jms.MailMessage".equals(type)) {
			// The mail message is parsed from the stream that Delegate prepares, without loading
			// the whole body first.
			InputStream is=Delegate.prepareRead((Message)input);
			boolean dbg=false;
			String [] s=DynamicConfigProperties.getQualifiedProperty("process.parse-mail.debug");
			if (s!=null) {
				if (s.length==1 && "true".equals(s[0]))
					dbg=true;
				else {
					for( int ii=0 ; ii<s.length ; ii++ ) {
						if (dispatcher.getProcessName().equalsIgnoreCase(s[ii])) {
							dbg=true;
							break;
						}
					}
				}
			}
			return new MailMessage(is,true,dbg);
		} else {
			return null;
		}
	} catch( Exception x ){
		System.err.println("InputProcessor.toJava() "+x);
		throw x;
	}
} else if (input instanceof File) {
// from SmtpInputProcessor
	try {
		// File input can only become a mail message; the file is passed straight to MailMessage.
		if ("zenvizo.jms.MailMessage".equals(type)) {
			boolean dbg=false;
			String [] s=DynamicConfigProperties.getQualifiedProperty("process.parse-mail.debug");
			if (s!=null) {
				if (s.length==1 && "true".equals(s[0]))
					dbg=true;
				else {
					for( int ii=0 ; ii<s.length ; ii++ ) {
						if (dispatcher.getProcessName().equalsIgnoreCase(s[ii])) {
							dbg=true;
							break;
						}
					}
				}
			}
			return new MailMessage((File)input,true,dbg);
		} else {
			return null;
		}
	} catch( Exception x ){
		System.err.println("InputProcessor.toJava() "+x);
		throw x;
	}
}

// Any other input and type pair, such as a plain BytesMessage with a bean type, gives null, which
// checkIncomming reports as a bad message.
return null;
}

// Creates the type through its no-argument constructor and returns whatever its public
// parse(Object) method returns, which is not necessarily that instance. When there is no such
// method, XMLJava fills the new instance from the text form of src and the instance is returned.
// Every other failure is logged and rethrown.
private Object parseJava(Object src,String type) throws Exception {
ClassLoader cl=Thread.currentThread().getContextClassLoader();
if (cl==null)
	cl=getClass().getClassLoader();
Object dest=null;
try {
	Class clazz=cl.loadClass(type);
	dest=clazz.newInstance();
	
	Class [] args=new Class[1];
	args[0]=Object.class;
	Method parse=dest.getClass().getMethod("parse",args);
	if (parse==null)
		return null;
	
	Object [] pars=new Object[1];
	pars[0]=src;
	
	return parse.invoke(dest,pars);
} catch( NoSuchMethodException x ){
	System.err.println("InputProcessor.parseJava() "+x);
	// If the XML conversion also fails, its exception replaces the missing-method error as the one
	// thrown.
	Exception error=x;
	if (dest!=null) {
		// no parse method, try the XML to Java conversion
		XMLJava conv=new XMLJava();
		String xml=null;
		if (src instanceof String) {
			xml=(String)src;
		} else if (src instanceof byte []) {
			xml=new String((byte [])src);
		} else {
			xml=src.toString();
		}
		try {
			conv.convert(xml,dest);
			return dest;
		} catch( Exception xx ){
			error=xx;
		}
	}
	if (debug)
		error.printStackTrace();
	else
		System.err.println("InputProcessor.parseJava() "+error);
	throw error;
} catch( Exception x ){
	if (debug)
		x.printStackTrace();
	else
		System.err.println("InputProcessor.parseJava() "+x);
	throw x;
}
}

// Builds a single-element argument array from String, byte[] or ObjectMessage input, but only when
// exactly one parameter type is declared. An Object[] input is returned as it is. Every other
// input gives null. type must hold at least one entry, because the debug line reads type[0].
private Object [] toJavaArray(Object input,String [] type) throws Exception {
if (debug) {
	System.err.println("\t\ttoJavaArray() "+input.getClass().getName()+" type "+type[0]);
}
if (input instanceof String || input instanceof byte [] || input instanceof ObjectMessage) {
	// it has to be a single param
	if (type.length!=1)
		return null;
	Object o=toJava(input,type[0]);
	if (o==null)
		return null;
	Object [] result=new Object[1];
	result[0]=o;
	return result;
}
if (input instanceof Object []) {
	return (Object [])input;
}
return null;
}

// Asks the data engine to recognise content against a one-element candidate list. Returns the
// recognised name, or null when the record is not recognised.
private String identifyRecord(Object content,String what) {
if (debug) {
	System.err.println("\t\t\trecognize record "+what);
}
String [] mn=new String[1];
mn[0]=what;
return dispatcher.dataEngine.identify(content,mn);
}

// Returns true when the detail has no filter. Otherwise the input is matched through
// MessageFilter: the file name for file-name filters (only for String, FSBytesMessage and
// BytesMessage input), the file content for File input, and decoded text for bytes. Any other
// input class returns false.
private boolean matchBlob(MessageDetail md,Object what,String fileName) throws Exception {
FilterCondition fc=md.getFilter();
if (fc==null)
	return true;
// filter types 5 and 8 are matched against the file name
if (what instanceof String) {
	if (fc.getType()==FilterCondition.FILE_NAME || fc.getType()==FilterCondition.FILE_NAME_REGEX)
		return (MessageFilter.match(fc,fileName)!=null);
	else
		return (MessageFilter.match(fc,(String)what)!=null);
}
if (what instanceof File) {
	return (MessageFilter.match(fc,(File)what,MessageFilter.defaultCharset)!=null);
}
if (what instanceof byte []) {
	return (MessageFilter.match(fc,new String((byte [])what))!=null);
}
if (what instanceof FSBytesMessage) {
	if (fc.getType()==FilterCondition.FILE_NAME || fc.getType()==FilterCondition.FILE_NAME_REGEX)
		return (MessageFilter.match(fc,fileName)!=null);
	
	FSBytesMessage msg=(FSBytesMessage)what;
	// The filter reads the file behind the message, decoded with its Charset property or
	// MessageFilter's default.
	File content=(File)Delegate.getContent(msg);
	Charset charset=MessageFilter.defaultCharset;
	try {
		String cs=msg.getStringProperty("Charset");
		if (cs!=null)
			charset=Charset.forName(cs);
	} catch( Exception e ){
	}

	return (MessageFilter.match(fc,content,charset)!=null);
}
if (what instanceof BytesMessage) {
	if (fc.getType()==FilterCondition.FILE_NAME || fc.getType()==FilterCondition.FILE_NAME_REGEX)
		return (MessageFilter.match(fc,fileName)!=null);
	
	BytesMessage msg=(BytesMessage)what;
	// The whole body is read for the match and then reset, so the message can be read again later.
	return (MessageFilter.match(fc,new String(getBytes(msg,null)))!=null);
}

return false;
}

// True only for a JMS message whose topic or queue name equals the detail's port id. Any exception
// while reading the destination returns false, including a missing destination or one that is
// neither Topic nor Queue.
private boolean matchPort(MessageDetail md,Object what) throws Exception {
if (debug) {
	System.err.println("\t\t\tMatch port "+md.getPortId()+" input "+what.getClass().getName());
}
if (! (what instanceof Message))
	return false;

Message msg=(Message)what;

try {
	Destination d=msg.getJMSDestination();
	String dst=null;
	if (d instanceof Topic)
		dst=((Topic)d).getTopicName();
	else
		dst=((Queue)d).getQueueName();
	
	if (debug) {
		System.err.println("\t\t\t\tMatching "+md.getPortId()+" dest "+dst);
	}
	
	return dst.equals(md.getPortId());
} catch( Exception e ){
	return false;
}

}

// Reads at most the first 4096 bytes of a BytesMessage and resets it, so later reads start from
// the beginning. The bytes are decoded with the Charset property when one is set and valid,
// otherwise with the platform default.
private String getStringHeader(Object what) throws Exception {
BytesMessage msg=(BytesMessage)what;
byte [] bh=new byte[4096];
int len=msg.readBytes(bh);
msg.reset();

Charset charset=null;
try {
	String cs=msg.getStringProperty("Charset");
	if (cs!=null)
		charset=Charset.forName(cs);
} catch( Exception e ){
}

if (charset==null)
	return new String(bh,0,len);
else
	return new String(bh,0,len,charset);
}

// Splits the data engine name at its first slash; for example "key/message-01" gives rk "key" and
// rn "message-01", and the data engine is asked for the mapped record rn under rk. The name must
// contain a slash.
private DomMappedRecord getRecord(MessageDetail found) {
String deName=found.getDataEngineName();
int slash=deName.indexOf("/");
String rk=deName.substring(0,slash);
String rn=deName.substring(slash+1);
return (DomMappedRecord)(dispatcher.dataEngine).getMappedRecord(rn,rk);
}

// Runs only when validate-on-parse is set and the content is a DomMappedRecord. Records with a
// non-zero metadata type are validated, with RecordValidatorImpl as the default validator and a
// temporary "validate" flag, and the metadata is restored in a finally block. Type 0 records throw
// a ParseException at offset 0 when parsing left an "xsd-validation-errors" property.
void validateRecord(MessageDetail md,NormalizedMessage nm) throws ParseException {
if (! md.getValidateOnParse())
	return ;

if (! (nm.getContent() instanceof DomMappedRecord))
	return ;

DomMappedRecord record=(DomMappedRecord)nm.getContent();
DomMetaData meta=record.getMetaData();

if (meta.getType()!=0) {
	boolean rm=false;
	// put returns the previous value, so null means the flag was absent and must be removed
	// afterwards.
	rm=(meta.put("validate","true")==null);
	String vator=meta.getValidator();
	if (vator==null)
		meta.setValidator("zenvizo.record.RecordValidatorImpl");
	try {
		((DomRecordImpl)record).validate();
	} finally {
		if (rm)
			meta.remove("validate");
		if (vator==null)
			meta.setValidator(null);
	}
} else {
	String ver=meta.getProperty("xsd-validation-errors");
	// null when ok
	if (ver!=null) {
		throw new ParseException(ver,0);
	}
}
}

// test
static public void main(String [] args) throws Exception {
FileContent.getContent(args[0]);
InputProcessor proc=new InputProcessor();
proc.setDebug(true);

proc.messageDetail=new MessageDetail[4];

MessageDetail md=new MessageDetail(0,"test-01","blob:",true,false,null,null,null,null,null,null);
md.setFilter("starts=OBX");
proc.messageDetail[0]=md;

md=new MessageDetail(1,"test-02","java:com.sun.org.apache.xerces.internal.dom.DeferredDocumentImpl",true,false,null,null,null,null,null,null);
md.setFilter("starts=PID");
proc.messageDetail[1]=md;

md=new MessageDetail(2,"test-03","record:key/message-01",true,false,null,null,null,null,null,null);
proc.messageDetail[2]=md;

md=new MessageDetail(3,"test-04","args:test(zenvizo.jms.MailMessage)",true,false,null,null,null,null,null,null);
proc.messageDetail[3]=md;

proc.lazyReaders=new HashMap();

ObjectMessage om=Delegate.createObjectMessage();
om.setObject(new MailMessage());

MessageDetail found=proc.identifyIncomming(om);
System.err.println("Found "+found);
if (found==null)
	return ;
Object result=found.removeContent();
if (result==null)
	System.err.println("Content null");
else {
	System.err.println("Content "+result.getClass().getName());
	// A byte[] result is decoded with the default charset so that it can be printed.
	if (result instanceof byte [])
		result=new String((byte [])result);
	System.err.println("\t"+result);
}
}

}
