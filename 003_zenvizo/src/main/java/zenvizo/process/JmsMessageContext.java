/*
 * Connects one process definition to a JMS destination found through JNDI, for both receiving and
 * sending. initializeJms creates the connection, session and consumer or producer lazily and keeps
 * them in fields, so the connection settings must be set before the first receive or send.
 * onMessage runs under the picker's lock: it parses each message into a record, tests it against
 * the correlation list, wraps it in a NormalizedMessage, hands it to the picker and notifies it.
 * Output goes either as one Message through sendMessage or in chunks through MessageWriter
 * instances; a null chunk or closeResources closes these writers and sends their messages.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import zenvizo.jms.Delegate;
import zenvizo.jms.StreamMessageBase;
import zenvizo.record.DelegateRec;
import zenvizo.record.LineMessageWriter;
import zenvizo.record.ParsingCollection;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.MessageWriter;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.DetectMimeSignature;

/**
 * Registered as the consumer's listener by startListener; one instance holds at most one
 * connection, session, consumer and producer at a time.
 */
@ClassVersion (date={
	"19/03/2008", "09/02/2010","10/02/2010", "03/02/2011", "21/07/2014","05/02/2015","21/04/2016"
	,"01/07/2016","27/12/2016","21/12/2017","04/01/2019"}, reason={
	"After sending a blob message, a clearBody() is done to clear the content file before the finalization of the StreamMessege. So if the message is re-sent, the file is re-created from the blob table and the FileNotFoundException is avoided.",
	"For a synchronous receive with a record and not a blob, the correlations and transfoormers list was not instantiated -> NullPointerException. Added MessageReader reception.",
	"If a MessageWriter is used, and the message is null, the writer is closed",
	"The received messages, in synchronous receive, are stored in the processContext (setSyncReceivedMessage) to be eventually sent back if the process is faulted",
	"When a TextMessage was received, it was put completelly as the content of the NormalizedMessage. Changed to put just the text.",
	"If the port has several operations with message writers, the same one was used",
	"Added createBytesMessage for non Jeefs provider",
	"Addapted for Hornet Q which uses non typed Consumer and Producer. Not yet for XA",
	"As unsetJmsListener() is used by JmsPicker instead of closing the receiver, if a JmsMessageContext is reused for a new recive, setSelector() closes the receiber if it's not null, so the new selector can be used",
	"In setMessageName() if it was a blob, the fullName was not set so the uri of the received NormalizedMessage was null",
	"foar a LineMessageWriter, a String content is supported in writeMessage()."})
public class JmsMessageContext implements MessageListener {
	Dispatcher dispatcher;
	ProcessContext processContext;
	String processName;
	String processId;
	String definitionName;
	String factory;
	String destination;
	String key;
	String name;
	// Name exactly as passed to setMessageName, prefix included; copied as the uri of each
	// received NormalizedMessage.
	String fullName;
	String uri;
	String selector;
	String user;
	String pass;
	// Durable subscription name; when non-null on a topic session the receiver is a durable
	// subscriber under this name.
	String durable;
	String charset;
	boolean transacted;
	// Used only when a non-XA session is created; changing it afterwards has no effect on an
	// existing session.
	int ackMode=Session.AUTO_ACKNOWLEDGE;
	Context context;
	DataEngine dataEngine;
	// Expected correlation records, index-aligned with transformer: entry i is compared with the
	// output of transformer i.
	ArrayList correlation = new ArrayList();
	ArrayList transformer = new ArrayList();
	JmsPicker picker;
	
	Connection connection;
	// True once connection.start() has been called through startListener or createSender;
	// stopJmsListener resets it.
	boolean started=false;
	Session session;
	MessageConsumer receiver;
	MessageProducer sender;
	// Last message delivered to onMessage, kept so that sendMessage() without argument can resend
	// it.
	Message message;
	String messageWriterName;
	// Writer used by sendChunk without an operation; created on the first chunk and set back to
	// null once its message is sent.
	MessageWriter messageWriter;
	// Message writers per operation
	HashMap <String,String>multiMessageWriterName=new HashMap <String,String>();
	// Writers currently open, keyed by operation; an entry exists only between the first and last
	// chunk of that operation.
	HashMap <String,MessageWriter> multiMessageWriter=new HashMap <String,MessageWriter>();

	// Copies the process name, id, JNDI context, data engine and dispatcher out of the process
	// context once; no JMS resource is opened here.
	public JmsMessageContext(ProcessContext pctx, String defName) throws NamingException {
		processContext=pctx;
		processName=pctx.getName();
		processId=pctx.getProcessId();
		context=pctx.getInitialContext();
		dataEngine=pctx.getDataEngine();
		dispatcher=pctx.getDispatcher();
		definitionName=defName;
	}

	// Example: "xml:orders/Order" gives fullName "xml:orders/Order", key "orders" and name
	// "Order". The literal "blob:" sets only fullName and leaves key and name as they were. Any
	// other value needs a '/' after the optional prefix, because a missing slash makes
	// substring(0,-1) throw.
	public void setMessageName(String name) {
		fullName=name;
		if ("blob:".equals(name)) {
			return;
		}
		int sep=name.indexOf(":");
		// Only a colon after the first character counts as a prefix separator; a leading colon is
		// kept.
		if (sep>0) name=name.substring(sep+1);
		int slash=name.indexOf("/");
		key=name.substring(0,slash);
		this.name=name.substring(slash+1);
	}

	public void setFactory(String val) {
		factory=val;
	}

	public void setDestination(String val) {
		// Normalises to "java:comp/env/jms/...": both "orders" and "java:comp/env/orders" become
		// "java:comp/env/jms/orders", while "jms/orders" only gets the environment prefix.
		if (val.startsWith("java:comp/env/")) val=val.substring("java:comp/env/".length());
		if (!val.startsWith("jms/")) destination="jms/"+val;
		else destination=val;
		destination="java:comp/env/"+destination;
	}

	// A live receiver is rebuilt only when the selector really changes, including a change to
	// null. Without a receiver the value is just stored and used at the next initializeJms(true).
	public void setSelector(String val) {
		boolean doit=false;
		if (receiver!=null) {
			if (val!=null) {
				if (!val.equals(this.selector)) doit=true; // different
			}
			else if (selector!=null) doit=true; // new selector is null
		}
		if (doit) {
			// The listener is removed before the close; a failure there is printed and does not
			// stop the close.
			try {unsetJmsListener();} catch(Exception sx) {System.err.println(sx);}
			// Setting receiver to null makes the next initializeJms(true) create a consumer with
			// the new selector.
			closeConsumer(); // Close receiver if the selector changes
		}
		this.selector=val;
	}

	public void setDurable(String val) {
		durable=val;
	}
	public String getDurable() {
		return durable;
	}

	public void setCharset(String val) {
		charset=val;
	}

	// Read only when the session is created, so call it before the first send or receive.
	public void setJmsParameters(boolean tx, int am) {
		transacted=tx;
		ackMode=am;
	}

	// A null user selects the factory's connection call without credentials; the pair is read only
	// when the connection is created.
	public void setIdentity(String u, String p) {
		user=u;
		pass=p;
	}

	public void setMessageWriter(String val) {
		messageWriterName=val;
	}

	// Maps an operation to the MessageWriter class name that initializeMessageWriter later loads.
	public void setMessageWriter(String name, String op) {
		multiMessageWriterName.put(op, name);
	}

	// Both lists grow together so that their indexes stay aligned for the test in onMessage.
	public void addCorrelation(DomMappedRecord cor, Transformer t) {
		this.correlation.add(cor);
		this.transformer.add(t);
	}

	// The listener is attached before connection.start(), so no message is delivered without it.
	// onMessage also calls this to build a receiver with an extended selector on an already
	// started connection.
	public void startListener(JmsPicker p) throws Exception {
		picker=p;
		initializeJms(true); // receiver

		receiver.setMessageListener(this);
		started=true;
		connection.start();
	}

	// Stopping the connection pauses delivery for the whole connection, senders included; the
	// receiver stays open and can be reused.
	public void stopJmsListener() throws Exception {
		if (receiver==null) return;
		if (connection!=null) {
			connection.stop();
			started=false;
			receiver.setMessageListener(null);
		}
	}
	// Detaches the listener but leaves the connection running and the receiver open.
	public void unsetJmsListener() throws Exception {
		if (receiver!=null) {
			receiver.setMessageListener(null);
		}
	}

	// Starts the connection only once: a connection already started by startListener is left as it
	// is.
	public void createSender() throws Exception {
		initializeJms(false);
		if (!started) {
			started=true;
			connection.start();
		}
	}
	public void closeConsumer() {
		// After close the field is nulled so that initializeJms(true) builds a new receiver.
		if (receiver!=null) { // always closed, even without connection
			try {receiver.close();} catch(JMSException xx) {;}
			receiver=null; // forces recreation of the receiver
		}
	}
	// Closes each writer before its message is sent, so the bytes message holds the complete
	// content. Sending may itself open the connection through initializeJms(false). The connection
	// is then closed and all JMS fields reset, so the next call starts again from the factory
	// lookup.
	public void closeResources() throws Exception {
		if (messageWriter!=null) {
			Message msg=messageWriter.getJmsWriter();
			messageWriter.close();
			sendMessage(msg);
			messageWriter=null;
		}

		// multiMessageWriter
		if (multiMessageWriter.size()>0) {
			// Removing through the iterator empties the map without a
			// ConcurrentModificationException.
			Collection <MessageWriter>col=multiMessageWriter.values();
			Iterator<MessageWriter> mwIt=col.iterator();
			while (mwIt.hasNext()) {
				MessageWriter mw=mwIt.next();
				Message msg=mw.getJmsWriter();
				mw.close();
				sendMessage(msg);
				mwIt.remove();
			}
			// The operation-to-class mapping is cleared too, so later per-operation chunks need
			// setMessageWriter(name, op) again.
			multiMessageWriterName.clear();
		}

		if (connection!=null) {
			stopJmsListener();
			closeConsumer();
			if (sender!=null) {
				try {
					sender.close();
				} catch(JMSException xx) {;}
			}
			sender=null;
			try {
				connection.close();
			} catch(JMSException xx) {;}
			connection=null;
			session=null;
			receiver=null;
			sender=null;
		}
	}

	// The picker lock must be held because the end of the method calls picker.notifyAll(); picker
	// must have been set by startListener, or this synchronized block throws NullPointerException.
	public void onMessage(Message msg) {
		synchronized(picker) {
			try {
				// The string built here reads file#destination#definition. Example on Unix:
				// ParentName "/in", FileName "a.txt", queue "Q1", definition "D" gives
				// "/in/a.txt#Q1#D". Without FileName the JMS message id takes the file's place.
				String parent=msg.getStringProperty("ParentName");
				String file=msg.getStringProperty("FileName");
				StringBuilder sb=new StringBuilder();
				if (parent!=null) {
					sb.append(parent);
					if (!parent.endsWith(File.separator)) sb.append(File.separator);
				}
				Object dest=msg.getJMSDestination();
				String destName=null;
				if (dest instanceof Queue) {
					destName=((Queue) dest).getQueueName();
				}
				else if (dest instanceof Topic) {
					destName=((Topic) dest).getTopicName();
				}
				else destName=dest.toString();
				if (file!=null) {
					sb.append(file);
				}
				else {
					sb.append(msg.getJMSMessageID());
				}
				sb.append('#').append(destName);
				sb.append('#').append(definitionName);
				dispatcher.setLastMessage(sb.toString());
				DomMappedRecord record=null;
				if (name!=null) { // If the port operation has only one message, there is no record, "name" is null
					// key and name come from setMessageName; a null result skips parsing and
					// correlation.
					record=(DomMappedRecord) dataEngine.getMappedRecord(name, key);
				}
				ParsingCollection parseCol=null;

				if (record!=null) { // parsing & correlation test
					// A non-blank lazy reader replaces eager parsing with a ParsingCollection, and
					// the correlation test is then skipped.
					String lazy=dispatcher.getLazyReader(definitionName);
					if (lazy==null || lazy.trim().length()==0) {
						// Blobs messages are not parsed
						if (msg instanceof TextMessage) {
							record.parse(((TextMessage)msg).getText());
						}
						// One result record is reused for every transformer; the loop stops at the
						// first entry whose output differs from its expected correlation. An empty
						// correlation list always passes.
						DomMappedRecord realCor=DelegateRec.createMappedRecord();
						int sz=correlation.size();
						boolean ko=false;
						for(int i=0;i<sz;i++) {
							Transformer trans=(Transformer)transformer.get(i);
							trans.transform(record,realCor); // Result: in realCor
							if (!realCor.equals(correlation.get(i))) { // correlation test
								ko=true;
								break;
							}
						}
						if (ko) { // not correlated
							// The connection is not stopped here: a listener must not stop its own
							// connection (JMS 2.0 throws IllegalStateException, older providers
							// deadlock). The session delivers serially, so no further message
							// reaches this listener while the selector is being rebuilt.
							msg.acknowledge();
							receiver.close();
							receiver=null;
							// Example: processId "42" and selector "type='A'" give "type='A' AND
							// REJECTED-42 IS NULL". The message is then flagged REJECTED-42=true
							// and sent back to the same destination, so this process's new
							// receiver no longer selects it while others can.
							String extraSel="REJECTED-"+processId+" IS NULL";
							if (selector==null) selector=extraSel;
							else selector+=" AND "+extraSel;
							// Needed before setStringProperty, since the properties of a received
							// message are read-only.
							makePropertiesWritable(msg);
							msg.setStringProperty("REJECTED-"+processId,"true");
							sendMessage(msg);
							// Builds a new receiver with the extended selector and attaches this
							// listener again; the picker is not notified for a rejected message.
							startListener(picker);
							return;
						}
					}
					else {
						MessageDetail md=dispatcher.searchMessageDetail(definitionName,null,MessageDetail.INPUT);
						parseCol=new ParsingCollection(record,msg,lazy,md.getStrictParse(),md.getValidateOnParse());
					}
				}

				// Content goes in this order: lazy collection, parsed record, blob stored from a
				// stream message, the text of a TextMessage, and otherwise the raw Message.
				message=msg; // message is kept to be processed at the end of the process
				NormalizedMessage nm=new NormalizedMessage(name);
				nm.setUri(fullName);
				if (parseCol!=null) {
					nm.setContent(parseCol);
				}
				else if (record!=null) nm.setContent(record);
				else if (msg instanceof StreamMessageBase) {
					BlobContainer bc=new BlobContainer(processName,processId,definitionName);
					bc.setFile(file);
					// The stream is written to the dispatcher's storage and read back, so the
					// blob's absolute file exists before its MIME type is detected.
					bc.toStorage(dispatcher.getStorage(),(StreamMessageBase)msg);
					nm.setContent(bc);
					bc.fromStorage(dispatcher.getStorage());
					// Search mime signature
					bc.setType(DetectMimeSignature.detectMime(bc.getAbsoluteFile()));
				}
				else if (msg instanceof TextMessage) {
					nm.setContent(((TextMessage)msg).getText());
				}
				else nm.setContent(msg);
				// Properties are named after the record when there is one, otherwise after the
				// definition.
				nm.setProperties(Dispatcher.getMessageProperties(msg,record!=null? record.getRecordName():definitionName));
				DomMappedRecord prop=nm.getProperties();
				if (prop!=null) {
					prop.put("uri",fullName);
				}

				picker.setReceived(nm);
				// Acknowledged only after the picker has the message; a failure before this point
				// leaves it unacknowledged.
				msg.acknowledge();
				processContext.setSyncReceivedMessage(this,msg); // kept for an eventual repost on error
				// Wakes the thread waiting on the picker for setReceived.
				try {picker.notifyAll();} catch(IllegalMonitorStateException e) {;}

			} catch(Exception x) {
				x.printStackTrace();
				// The definition name is the exception message and the original failure is its
				// cause, so the waiting thread learns which definition failed.
				JMSException jx=new JMSException(definitionName); // error message is the definition name
				jx.initCause(x);
				picker.setError(jx);
				picker.notifyAll();
			}
		}
	}

	public void sendMessage() throws Exception {
		sendMessage(message);
	}

	// Opens the producer lazily. The body is cleared after sending, so the content of the Message
	// object cannot be read back from it afterwards.
	public void sendMessage(Message msg) throws Exception {
		initializeJms(false);
		// Producers that are neither QueueSender nor TopicPublisher send through the generic call.
		if (sender instanceof QueueSender) {
			sender.send(msg);
		}
		else if (sender instanceof TopicPublisher) {
			((TopicPublisher)sender).publish(msg);
		}
		else {
			sender.send(msg);
		}
		msg.clearBody();

	}

	// A null message or null content marks the end of the stream: closeResources closes the
	// writer, sends its bytes message and closes the connection. The first chunk creates the bytes
	// message and loads the writer class named by setMessageWriter(String).
	public void sendChunk(NormalizedMessage nm) throws Exception {
		if (nm==null || nm.getContent()==null) {
			// The last one is closed to send the StorageBlob
			if (messageWriter!=null) {
				closeResources();
			 }
			return;
		}
		if (messageWriter==null) {
			initializeJms(false);
			BytesMessage largeMessage=createBytesMessage();
			// set main properties
			DomMappedRecord properties=nm.getProperties();
			if (properties!=null) {
				Iterator it = properties.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					DomElement de=(DomElement)entry.getValue();
					// Only plain data entries with non-blank text are used: "fileName" becomes the
					// FileName property and "messageId" the JMS message id; other keys are
					// ignored.
					if (!(de instanceof DomData)) {
						continue;
					}
					DomData dd=(DomData) de;
					if (dd.getValue()==null) continue;
					String key=dd.getName();
					String val=(String)dd.getValue();
					val=val.trim();
					if (val.length()==0) continue;
					if (key.equals("fileName")) {
						largeMessage.setStringProperty("FileName",val);
					}
					else if (key.equals("messageId")) {
						largeMessage.setJMSMessageID(val);
					}
				}
			}
			// Loaded through the dispatcher's class loader by the name set in setMessageWriter; a
			// null name makes loadClass fail.
			messageWriter=(MessageWriter) dispatcher.classLoader.loadClass(messageWriterName).newInstance();
			messageWriter.setJmsWriter(largeMessage);
		}
		// A LineMessageWriter also takes String content; any other content must be a DomRecord or
		// the cast throws.
		if (messageWriter instanceof LineMessageWriter && nm.getContent() instanceof String) {
			((LineMessageWriter)messageWriter).writeMessage((String)nm.getContent());
		}
		else {
			messageWriter.writeMessage((DomRecord)nm.getContent());
		}
	}

	// Works like sendChunk(nm) but keeps one writer per operation. The last chunk closes only that
	// operation's writer and sends its message; when no writer is left, closeResources also closes
	// the connection.
	public void sendChunk(NormalizedMessage nm,String op) throws Exception {
		if (nm==null || nm.getContent()==null) {
			// this is the last message of the operation: the operation is searched in the multimessageWriter
			MessageWriter mw=multiMessageWriter.get(op);
			if (mw!=null) {
				Message msg=mw.getJmsWriter();
				mw.close();
				sendMessage(msg);
				multiMessageWriter.remove(op);
				if (multiMessageWriter.size()==0) {
					closeResources();
				}
			}
			return;
		}

		// Returns the existing writer for the operation or creates it on the first chunk.
		MessageWriter mw=initializeMessageWriter(nm,op);
		mw.writeMessage((DomRecord)nm.getContent());
	}

	// Creates the connection, session and producer if needed; the connection is not started here.
	public Session getSession() throws Exception {
		initializeJms(false); // gets session
		return session;
	}

	// A null operation uses the single-writer fields, any other operation uses the maps; in both
	// cases an existing writer is returned unchanged. A new writer gets a fresh bytes message
	// carrying FileName and message id taken from the message's properties.
	private MessageWriter initializeMessageWriter(NormalizedMessage nm,String operation) throws Exception {
		MessageWriter mw=null;
		String mwName=null;
		if (operation==null) {
			if (messageWriter!=null) return messageWriter;
			mwName=messageWriterName;
		}
		else {
			if (multiMessageWriter.get(operation)!=null) return multiMessageWriter.get(operation);
			mwName=multiMessageWriterName.get(operation);
		}
	
		initializeJms(false); // gets session
		BytesMessage largeMessage=createBytesMessage();
		// set main properties
		DomMappedRecord properties=nm.getProperties();
		if (properties!=null) {
			Iterator it = properties.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				DomElement de=(DomElement)entry.getValue();
				if (!(de instanceof DomData)) {
					continue;
				}
				DomData dd=(DomData) de;
				if (dd.getValue()==null) continue;
				String key=dd.getName();
				String val=(String)dd.getValue();
				val=val.trim();
				if (val.length()==0) continue;
				if (key.equals("fileName")) {
					largeMessage.setStringProperty("FileName",val);
				}
				else if (key.equals("messageId")) {
					largeMessage.setJMSMessageID(val);
				}
			}
		}

		mw=(MessageWriter) dispatcher.classLoader.loadClass(mwName).newInstance();
		mw.setJmsWriter(largeMessage);
		if (operation==null) {
			messageWriter=mw;
		}
		else {
			multiMessageWriter.put(operation, mw);
		}
		return mw;

	}

	// Each resource is created only while its field is null, so repeated calls are cheap and later
	// calls reuse earlier objects. rcv true builds only a receiver and rcv false only a sender.
	// The factory type decides whether queue, topic or XA calls are used.
	public void initializeJms(boolean rcv) throws Exception {
		if (connection==null) {
			ConnectionFactory cf=(ConnectionFactory) context.lookup(factory);
			if (cf instanceof QueueConnectionFactory) {
				QueueConnectionFactory qcf=(QueueConnectionFactory)cf;
				if (user==null) connection=qcf.createQueueConnection();			
				else connection=qcf.createQueueConnection(user,pass);
			}
			else if (cf instanceof TopicConnectionFactory) {
				TopicConnectionFactory tcf=(TopicConnectionFactory) cf;
				if (user==null) connection=tcf.createTopicConnection();			
				else connection=tcf.createTopicConnection(user,pass);
			}
			// XA
			else if (cf instanceof XAQueueConnectionFactory) {
				XAQueueConnectionFactory qcf=(XAQueueConnectionFactory)cf;
				if (user==null) connection=qcf.createXAQueueConnection();			
				else connection=qcf.createXAQueueConnection(user,pass);
			}
			else if (cf instanceof XATopicConnectionFactory) {
				XATopicConnectionFactory tcf=(XATopicConnectionFactory) cf;
				if (user==null) connection=tcf.createXATopicConnection();			
				else connection=tcf.createXATopicConnection(user,pass);
			}
			// The client id of a durable subscription on a generic session must be set before any session exists.
			if (durable!=null && selector!=null && connection instanceof QueueConnection) {
				connection.setClientID(processName+"-"+destination);
			}
		}
		if (session==null) {
			if (connection instanceof QueueConnection) {
				// Transaction mode and acknowledge mode apply only to these non-XA sessions; XA
				// sessions are created without them.
				session=((QueueConnection)connection).createSession(transacted,ackMode);
			}
			else if (connection instanceof TopicConnection) {
				session=((TopicConnection)connection).createSession(transacted,ackMode);
			}
			else if (connection instanceof XAQueueConnection) {
				session=((XAQueueConnection)connection).createXAQueueSession();
			}
			else if (connection instanceof XATopicConnection) {
				session=((XATopicConnection)connection).createXATopicSession();
			}
		}

		if (rcv && receiver==null) {
			if (session instanceof QueueSession) {
				Destination dest=(Destination)context.lookup(destination);
				if (selector!=null) {
					if (dest instanceof Queue) {
						QueueSession qs=(QueueSession)session;
						receiver=qs.createReceiver((Queue) dest, selector);
					}
					else {
						// A non-queue destination on a queue session goes through the generic
						// consumer calls; the durable name here is derived and not the value of
						// durable.
						if (durable==null) {
							receiver=session.createConsumer(dest, selector);
						}
						else { 
							// A durable subscription on a generic session needs a client id, set on
							// the connection from the process and destination names when it is made.
							String cid=processName+"-"+destination;
							// Example: process "P" and destination "java:comp/env/jms/t" give the
							// subscription "P-java:comp/env/jms/t-sub". false means messages
							// published on this same connection are still delivered.
							receiver=session.createDurableSubscriber((Topic)dest, cid+"-sub", selector,false); // local messages accepted
						}

					}
				}
				else {
					if (dest instanceof Queue) {
						QueueSession qs=(QueueSession)session;
						receiver=qs.createReceiver((Queue) dest);
					}
					else {
						receiver=session.createConsumer(dest);
					}
				}
			}
			else if (session instanceof TopicSession) {
				Topic topic=(Topic)context.lookup(destination);
				if (durable==null) {
					if (selector==null) receiver=((TopicSession)session).createSubscriber(topic);
					else receiver=((TopicSession)session).createSubscriber(topic,selector,true);	
				}
				else {
					if (selector==null) receiver=((TopicSession)session).createDurableSubscriber(topic,durable); 
					else receiver=((TopicSession)session).createDurableSubscriber(topic,durable,selector,true); // No Local
				}
			}
			// XA
			else if (session instanceof XAQueueSession) {
				// Selectors are not applied on XA sessions.
				QueueSession qs=((XAQueueSession)session).getQueueSession();
				Queue queue=(Queue)context.lookup(destination);
				receiver=qs.createReceiver(queue);
			}
			else if (session instanceof XATopicSession) {
				TopicSession ts = ((XATopicSession)session).getTopicSession();
				Topic topic=(Topic)context.lookup(destination);
				if (durable==null) {
					receiver=ts.createSubscriber(topic);
				}
				else {
					receiver=ts.createDurableSubscriber(topic,durable);
				}
			}
		}
		else if (!rcv && sender==null) {
			if (session instanceof QueueSession) {
				Destination dest=(Destination)context.lookup(destination);
				if (dest instanceof Queue) {
					QueueSession qs=(QueueSession)session;
					sender=qs.createSender((Queue)dest);
				}
				else sender=session.createProducer(dest);
			}
			else if (session instanceof TopicSession) {
				Topic topic=(Topic)context.lookup(destination);
				sender=((TopicSession)session).createPublisher(topic);
			}
			// XA
			else if (session instanceof XAQueueSession) {
				QueueSession qs=((XAQueueSession)session).getQueueSession();
				Queue queue=(Queue)context.lookup(destination);
				sender=qs.createSender(queue);
			}
			else if (session instanceof XATopicSession) {
				TopicSession ts = ((XATopicSession)session).getTopicSession();
				Topic topic=(Topic)context.lookup(destination);
				sender=ts.createPublisher(topic);
			}
		}
	}

	// Properties of a received message are read-only; they are copied, cleared and set again.
	private static void makePropertiesWritable(Message msg) throws JMSException {
		// Values are copied first because clearProperties erases them; clearing is what makes the
		// properties writable again before they are put back.
		HashMap<String,Object> props=new HashMap<String,Object>();
		Enumeration<?> names=msg.getPropertyNames();
		while (names.hasMoreElements()) {
			String n=(String)names.nextElement();
			props.put(n,msg.getObjectProperty(n));
		}
		msg.clearProperties();
		for (Map.Entry<String,Object> e:props.entrySet()) {
			msg.setObjectProperty(e.getKey(),e.getValue());
		}
	}

	// Zenvizo connections create their own bytes messages
	private BytesMessage createBytesMessage() throws JMSException {
		// A class name starting with the package prefix picks the Delegate factory, since such a
		// message must be of that library's type; other providers build the message from the
		// session, which must already exist.
		Object o;
		// Connections from zenvizo classes use Delegate to build the message; others use the
		// session.
		if (connection.getClass().getName().startsWith("zenvizo.")) {
			o=Delegate.createBytesMessage(false);
		}
		else {
			o=session.createBytesMessage();
		}
		// The charset travels as a "Charset" string property on every bytes message built here.
		if (charset!=null) {
			((BytesMessage)o).setStringProperty("Charset",charset);
		}
		return (BytesMessage)o;
	}
}
