package zenvizo.process;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import zenvizo.cep.CepSystem;
import zenvizo.cep.event.ExecutionEvent;
import zenvizo.convert.JavaXML;
import zenvizo.jms.Delegate;
import zenvizo.jms.FSTextMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.process.bpel.trace.ExecEnd;
import zenvizo.process.bpel.trace.ExecStart;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.ParsingCollection;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.server.DeployedResources;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.SessionContainer;
import zenvizo.server.SmsSender;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.concurrency.Mode;
import zenvizo.server.concurrency.NotLockedException;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.UserLogRecord;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.TimerBacker;
import zenvizo.transform.Transformer;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DetectMimeSignature;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;
import zenvizo.util.UniqueId;
import zenvizo.util.ZipUtility;

import org.quartz.CronExpression;

@ClassVersion(date = { "14/05/2008", "09/07/2008", "07/07/2009", "27/07/2009", "09/10/2009", "12/11/2009",
		"13/01/2010", "23/03/2010", "31/03/2010", "12/04/2010", "29/04/2010", "18/06/2010", "10/08/2010",
		"23/08/2010", "20/09/2010", "15/10/2010", "23/12/2010", "21/04/2011", "11/05/2011", "17/06/2011",
		"18/07/2011", "17/08/2011", "29/08/2011", "12/09/2011", "16/09/2011", "04/10/2011", "08/11/2011",
		"09/11/2011", "14/02/2012", "24/02/2012", "28/02/2012", "27/03/2012", "04/05/2012", "11/10/2012",
		"15/02/2013", "15/04/2013", "02/07/2013", "23/08/2013", "17/09/2013", "03/10/2013", "09/10/2013",
		"11/06/2014", "19/06/2014", "22/07/2014", "29/10/2014", "02/02/2015", "13/03/2015", "29/05/2015",
		"02/06/2015", "27/07/2015", "21/04/2016", "24/05/2016", "08/09/2016", "14/09/2016", "05/10/2016",
		"02/11/2016", "06/01/2017", "23/02/2017", "10/10/2017", "07/12/2017", "23/03/2018", "18/04/2018",
		"03/09/2018", "25/09/2018", "27/02/2019", "27/05/2019", "17/09/2019", "04/10/2019", "25/11/2019",
		"02/04/2020", "21/09/2020", "18/11/2020", "14/01/2021", "20/04/2020" }, reason = {
				"Correlation content added to the correlations table and as the CorrelationViolationException message",
				"Added Environment.userError to set a Fault state and message without throwing an Exception",
				"A file not found exception on a vcard attachmenet on a mail is not fatal",
				"doParse = false, if the message name starts with 'MailMessage_' (method parse(Object omsg))",
				"Added markFinished() for blob/attachement files cleanup",
				"bug fixed : parsing byte[] blob message",
				"getMessageProperties() fixed for adding gateway properties in gatewayProperties sub-record and not at the first level",
				"Added persistent message support",
				"afterExecution if checkDuplicate enabled and the process is in error with other type of error than FaultException or RuntimeException the resetDuplicate was not called + getMessageProperties() changed : all properties containing / are nodes",
				"The properties of the attached mail messages are filled (fileName,getewayProperties), added attached messages names to the incomming message for mail and ws",
				"getMessageProperties() for a message with a namespace (ns1:root) caused an exception when setting the record name due to the nasmespace",
				"initializeCorrelation() now handles blob properly",
				"change me : when parsing a FSBytesMessage : if <1Mo setContent(byte[]), else setContent(FSBytesMessage)",
				"Changed when to get the FSBytesMessage content only if lazyReaders doesn't contain a MessageReader for the message. && getId() with null message -> NullPointerException.",
				"Introduced parseNew() which structures the old parse() code and identifies messages among several blobs (with filter conditions), records and objects.",
				"The trace is discarded from now on if discarContext and not if discardHistory.",
				"In checkNotify() added setRuntimeValues() to replace ${xxx} with it's environment value if available",
				"In savePersistentMsg() the messages are, from now on, saved on an async exit also.",
				"Added checkNotify() on a parse error if the message was identified.",
				"Added setRuntimeValues on MailTo in checkNotify()",
				"Added UrlResource check on MailTo in checkNotify()",
				"Added buildAlertBody() sendAlertNotification() to build a message body for alerts when the same one is executed several times (loop).",
				"Added lastMessage in the notification mail. Correlations were checked even for initiate type which could find a sessionId if the hash of a new one was the same.",
				"bug fixed : mail.smtp.auth=true if smtp auth needed",
				"cleanup Exception.toString in STATE column",
				"Using form feed to separate the body of the alert as if the message contained a new line the sendAlertNotification() threw IndexOutOfBounds",
				"Added setPropertiesValues (%xxx%) for notification (subject + text) + discardHistory : traces removed for values 'context', 'all' and 'traces'",
				"html notifications + messages attachments",
				"checkNotify(), notifFault[i] can be null, it wasn't checked. ejbTimeout() without session, the reset() wasn't called, notifBody if null triggered each time notifications",
				"removeTimer() some times a NullPointerException occurs. Caught",
				"Added support for aborting a running process : checkAborted() called after each activity execution in the sequence.",
				"Added closePersistentMsg() on savePersistentMsg()",
				"Added attachmentByteArray in checkWSOutAttachments()",
				"Modified nextConversationStep() and decommented the sessionId=null on ExitException(terminate) for conversational tcp inbound",
				"bug fixed in mail format (backslash-f in notifBody)",
				"added lockProcess and unlockProcess when one single instance is specified",
				"added run time values support through loadRuntimeValues()",
				"If stderrTrace is active, the persistent messages are traced", "stop using File.deleteOnExit()",
				"bug fixed in initializeCorrelation for MailMessage + CORRELATION_DEBUG system property for debug (if set to 'true')",
				"setWorkValues() if it has attachments and one is not present (attachment null) -> NullPointerException. Added test.",
				"createNotificationMailSession() use only Manager.getInstance().getMailSession() + use smtp.getDefaultSender if from empty",
				"For unrecognized messages, if there is just 1 receive (myMessage!=null) using its name to get the notification, if defined and also based on the port GenUtility.getInputMessageName()",
				"Added logProcessEvent() for execution statistics",
				"Added BlobContainer.setType() with the detected mime for an incomming file",
				"bug fixed for blob message notification attachment sendAlertNotification()",
				"Changed lastMessage built so that for tcpInbound without an icomming trace file we have the message name",
				"Added the process name to the CorrelationViolationException and the timer infor an exception in ejbTimeout",
				"removeTimer if the timer is not found, an error is printed in zenvizo.out",
				"bug fixed in removeTimer (process timer is ignored)",
				"Just FSBytesMessage and StreamMessage was processed",
				"A process with skipDuplicate, on CorrelationViolationException and Message already processed, the resetDuplicate was called and the next duplicate message was processed",
				"Added messageName to messages properties in addExecProperties",
				"bug fixed in getProcessEngine() for uncrypted with lookup",
				"changed the order of Environment and Runtime initialization to have them when storage.addProcess is called for skipContextStorage",
				"Forgot the runtime value $tracePerSession$",
				"In sendAlertNotification() if the attachment content was String (sync reception with FSTextMessage) this type of content was not tested and the attachment wasn't sent",
				"add attachments in checkNotify()",
				"checkNotify() added the notifFault * as a joker type of alarm",
				"In replay() doing the rewind before using the trace as otherwise -> NullPointer. Before it was done in the ProcessEngine.replay(), to late to initialise the stackElement necessay in the trace initialization.",
				"Add in msgProps missing fields from zenvizo/adt/procdes/messages/jms-message-properties.xml",
				"Added bpmContextType to save the initiating message instead of the context and replayFromMessage() to replay from the saved message instead of context. The createReplayedMessageContent() was also added to restore the lost blob content from BLOBDATA table. MimeDetector was substituted by DetectMimeSignature.",
				"checkNotification now checks rcpt too",
				"added  nativeJavaInstance.setProcessRuntime(null) to reinitialize it between 2 executions on the same instanceof ejb.",
				"Added mainProcessName for building native java class name for linked processes.",
				"added : notifications try to use a 'notifications' smtp resource",
				"Added hasCorrelations() to avoid trying to remove them if there are none. removeCorrelations() in afterExecution is done only if hasCorrelations() is true and only if discardHistory as otherwise is done in storage.UpdateProcess",
				"In removeTimer removed the test to see if timers were removed and the error message, it was bogous.",
				"disable smtp traces if -DDISABLE_NOTIFICATION_TRACES_ON_ERROR=true",
				"removed 'Notifications are disabled' traces (now only if notificationDebug)",
				"Added workflow.complete() in afterExecution with no error",
				"logSmtpSent : truncate if needed status wrote in STAT_VALUE (128)",
				"correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader",
				"In checkNotify() replace _ by - in the from server name." })
public class Dispatcher implements EnterpriseBean, TimedObject {

	// Container context given through setEJBContext; it supplies the timer service and the caller
	// principal, and is cast to Container or SessionContainer to reach the object handler, the
	// SOAP message and the must-stop flag.
	protected EJBContext ejbContext;

	// JMS property names recognised by getMessageProperties; the name at index i is renamed to
	// msgProps[i]. The mapping loop runs over these 13 names only, so msgProps entries past index
	// 12 are never chosen by it.
	static final String jmsProps[] = { "FileName", "ParentName", "FileSize", "Charset", "JMSXDeliveryCount",
			"JMSXRcvTimestamp", "Url", "Host", "Port", "User", "Password", "Directory", "Domain" };

	// Target names for jmsProps, by index. A target with a "gatewayProperties/" prefix goes into a
	// shared gatewayProperties sub-record with the prefix removed, so the JMS property "Url"
	// becomes the data "url" under gatewayProperties, while "FileSize" becomes "size" at the first
	// level.
	static final String msgProps[] = { "fileName", "parentName", "size", "charset", "deliveryCount", "receivedTime",
			"gatewayProperties/url", "gatewayProperties/host", "gatewayProperties/port", "gatewayProperties/user",
			"gatewayProperties/password", "gatewayProperties/ftpDirectory", "gatewayProperties/smbDomain",
			"gatewayProperties/mail/messageId", "gatewayProperties/mail/date", "gatewayProperties/mail/from",
			"gatewayProperties/mail/to", "gatewayProperties/mail/subject", "gatewayProperties/mail/inReplyTo",
			"gatewayProperties/mail/xMailer", "gatewayProperties/mail/priority", "gatewayProperties/mail/importance",
			"gatewayProperties/mail/contentType", "gatewayProperties/mail/contentDescription",
			"gatewayProperties/httpHeaders/cookie", "gatewayProperties/httpHeaders/xForwardedFor",
			"gatewayProperties/httpHeaders/xForwardedHost", "gatewayProperties/httpHeaders/xForwardedServer",
			"gatewayProperties/httpHeaders/customHeader1", "gatewayProperties/httpHeaders/customHeader2",
			"gatewayProperties/httpHeaders/customHeader3", "gatewayProperties/httpHeaders/customHeader4",
			"gatewayProperties/httpHeaders/customHeader5" };

	/**
	 * is initialized to the message name that triggers the process, looked up
	 * in java:comp/env/myMessage.
	 */
	String myMessage;

	/**
	 * the ProcessEngine class instantiated for a new process execution.
	 */
	protected Class engineClass;

	/**
	 * keeps a reference to the last executed process engine instance
	 */
	protected ProcessEngine lastEngine;

	/**
	 * for sub-processes linked by Java calls : contains the main process name
	 * which is not the same as the process name
	 */
	protected String mainProcessName;

	/**
	 * process version. Is propagated into the ProcessEngine.
	 */
	protected int version = 0;

	// getId declares a local array of the same name and reads the MessageDetail's own flags, not
	// this field.
	protected boolean[] initCorrelation;

	/**
	 * details of the messages received or replied by the process.
	 */
	protected MessageDetail[] receiveMessageDetail;

	/**
	 * details of the messages of the invoked services.
	 */
	protected MessageDetail[] invokeMessageDetail;

	/**
	 * data engine names of the input messages which can be received by the
	 * process. Set in initialize().
	 */
	protected String[] jeefsMsgNames;

	/**
	 * names of the reply messages, at the same index as the input message in
	 * jeefsMsgNames. Set in initialize().
	 */
	protected String[] jeefsReplyMsgNames;

	/** persistent message names and uris */
	protected Map persistentMsg = new HashMap();

	/** process name */
	protected String processName;

	/** contains the process description. */
	protected String processDescription;

	/**
	 * data engine instance, looked up in java:comp/env/services/dataEngine.
	 */
	protected DataEngine dataEngine;

	/** stores human tasks (workflow) forms uris */
	protected Map workForms = new HashMap();

	/**
	 * interactive (human) activities, keyed by activity sequence.
	 */
	protected HashMap interactive = new HashMap();

	/**
	 * contains the list of timed activities.
	 * 
	 * @element-type TimedActivity
	 */
	protected List timedActions = new ArrayList();

	/**
	 * contains the timed activities updated by startWork() for the next
	 * execution.
	 * 
	 * @element-type TimedActivity
	 */
	protected List tempTimedActions;

	/**
	 * is used to pass the users with grant on the current activity.
	 */
	protected String workGrant;

	/** contains the session id. */
	protected String sessionId;

	/** JNDI initial context */
	Context initialContext;

	/**
	 * ClassLoader of the Thread on which the Dispatcher is instantiated, or
	 * the Dispatcher class loader if none.
	 */
	ClassLoader classLoader;

	/** jdbc access to the bpm messages storage */
	protected Storage storage;

	/** BPM task storage */
	protected WorkStorage workStorage;

	/**
	 * content of the incoming message checked as a duplicate.
	 */
	protected Object skipDuplicate;

	/**
	 * uri of the last incoming message, followed by '#' and the message name
	 * once identified.
	 */
	protected String lastMessage;

	/** Name of the latest identified message */
	protected String initialMessage;

	/**
	 * list of fault names which disable the process. An empty or null entry
	 * matches all faults.
	 */
	protected String disableOnError[];

	/**
	 * contains the initial trace mode of the process
	 */
	protected int initialTrace;

	/**
	 * contains the current session level trace mode. Is initialized with
	 * "initialTrace" and is set to "actTrace" if this one is set.
	 */
	protected int trace;

	// Stderr trace level captured by initialize; cleanup and updateTrace start again from it, so
	// activity-level changes never outlive one execution.
	protected int initialStderrTrace;

	/**
	 * contains the session level stderr trace mode. Is initialized with
	 * "initialStderrTrace" and is set to "actStderrTrace" if this one is set.
	 * Possible values are : 0=no trace,1=timings,2=xml element messages,3=xml
	 * element messages + timings for stderr trace
	 */
	protected int stderrTrace;

	/**
	 * trace mode set by setTrace(), -1 if not set
	 */
	protected int actTrace = -1;

	// Stderr level set by setTrace for the current activity, -1 when unset; cleanup puts it back
	// to -1 and updateTrace uses it when it is not -1.
	protected int actStderrTrace = -1;

	// Can be switched by the "$tracePerSession$" runtime value in loadRuntimeValues; cleanup
	// restores it from initialTracePerSession.
	protected boolean tracePerSession = true;

	// Value of tracePerSession captured by initialize, restored by cleanup for each execution.
	protected boolean initialTracePerSession = true;

	/** if true, the process is flagged as transaction */
	protected boolean transacted;

	/**
	 * if true a new session has been created for the current execution.
	 */
	protected boolean sessionCreated;

	/**
	 * if it's true, on error the process context is not saved.
	 */
	protected boolean discardContextOnError;

	/** transaction timeout */
	protected int transactionTimeout;

	/** context, all */
	protected String dropHistory;

	/** contains a list of notifications names */
	protected String[] notifName;

	/** contains a list of notifications fault-name */
	protected String[][] notifFault;

	/** contains a list of notifications recipientSMS */
	protected String[] notifSms;

	/** contains a list of notifications recipientMail */
	protected String[] notifMail;

	/** contains a list of notifications sender mail */
	protected String[] notifFrom;

	/** contains a list of notifications subject */
	protected String[] notifSubject;

	/** contains a list of notifications text */
	protected String[] notifText;

	/** contains a list of notifications interval */
	protected long[] notifInterval;

	/** contains a list of notifications cron expressions */
	protected String[] notifCronExpression;

	/** contains a list of notifications body */
	public String[] notifBody;

	/** contains a list of notifications attachments */
	protected String[] notifAttachment;

	/**
	 * lock on the current instance (session id). Set by lock().
	 */
	transient Lock instanceLock;

	/** holds of instanceLock taken by lock() and not yet released by unlock(). */
	transient int instanceLockHolds;

	/**
	 * lock on the current process, used when maxInstances is 1
	 */
	transient Lock processLock;

	/** holds the sequence of the stored process */
	int savedSequence;

	/** execution counter */
	long executionCounter;

	// Transaction begun by startTransaction when the process is transacted; endTransaction commits
	// or rolls it back and sets it to null, and cleanup also clears it.
	UserTransaction userTransaction;

	/** contains true if the session is saved on error */
	boolean sessionSaved;

	/**
	 * map filled with environment entries
	 */
	protected Map envEntry;

	// Reset to false by cleanup before each request.
	protected boolean onRequestMethod;

	// Trace session written to during the execution; null when the XML trace level is 0.
	// updateTrace may point it at realTraceSession or null it, while realTraceSession keeps the
	// session for the end record.
	protected TraceSession traceSession;

	// Keeps the trace session once created, even when traceSession is nulled by a level change, so
	// afterExecution can still write the ExecEnd record and discard the trace.
	protected TraceSession realTraceSession;

	// String form of the last correlation computed without saving; getId uses it as the message of
	// the CorrelationViolationException thrown when no stored session matches the hash.
	String currentCorrelation;

	// Message name to lazy reader value. A non-blank entry makes parseClassical build a
	// ParsingCollection instead of parsing the record, and keeps it from reading a BytesMessage
	// body into memory.
	protected Map lazyReaders = new HashMap();

	// Returned by getReferenceTransKey; holds "reference" unless changed elsewhere.
	protected String referenceTransKey = "reference";

	// Created on the first parseNew call with this dispatcher, then reused for every later message
	// of the instance.
	InputProcessor inputProcessor;

	/**
	 * JNDI name looked up in java:comp/env/zenvizo/jndiName.
	 */
	String jndiName = null;

	/** SMTP session */
	Session notificationMailSession = null;

	/** localized messages */
	static ResourceBundle resBundle = ResourceBundle.getBundle("zenvizo.process.messages", Locale.getDefault());

	/** SMTP debug trace */
	transient FileOutputStream smtpTrace = null;

	/** SMTP debug trace file */
	transient File notifiactionSmtpTraceFile = null;

	/** CEP support */
	transient ExecutionEvent processStart;

	/** timestamp */
	transient long processStartTime;

	// End time of the stored process, read by getProcessEngine when it reloads a session;
	// getSessionInterruptionTime hands it out once and clears it, and reset sets it to 0.
	transient long sessionInterruptionTime;

	/** PrintWriter used for logs if the sms sender can't be found */
	transient PrintWriter smsLogWriter;

	// getProcessContext returns null while this is null.
	transient ProcessEngine currentProcessEngine;

	/**
	 * is null if the process has no native java code. If it's non null, it
	 * contains an instance of the processName+"NativeJavaCode" class, which
	 * gets the process engine of each execution.
	 */
	NativeJavaCode nativeJavaInstance;

	/**
	 * is inactive by default. The cep module should be started, if not, the
	 * event won't be generated.
	 */
	protected boolean generateCepEvent = false;

	/**
	 * if 1, only one instance of the process is executed at a time, using a
	 * process lock.
	 */
	protected int maxInstances;

	// Set to the thread's customer domain before each notification lookup in
	// sendAlertNotification.
	DomainProxyMapper domainProxyMapper = new DomainProxyMapper();

	/** enables notifications debug traces */
	protected boolean notificationDebug = "true".equals(System.getProperty("ENABLE_NOTIFICATION_DEBUG"));

	/**
	 * if not 0, the initial raw message is kept to be able to replay from it.
	 */
	protected int bpmContextType;

	/**
	 * contains the raw input message initially received by the process,
	 * whatever this one is (jms, mail, http, ...)
	 */
	protected transient Object initialRawMessage;

	/**
	 * Temp holder for the session id replayed. Used only in replay from raw
	 * message.
	 */
	protected transient String session2replay;

	// Prepares the bean: JNDI context, stderr trace level, storage and tables, environment
	// lookups, the message-name caches of initialize and the optional native Java code instance.
	// Any failure, including a missing dataEngine or jndiName entry, is rethrown as a
	// CreateException carrying the cause.
	public void ejbCreate() throws CreateException {
		try {
			initialContext = new InitialContext();

			// Read before the Storage is built so that a non-zero stderr level switches storage
			// debugging on.
			getStderrTrace();

			storage = new Storage();
			if (stderrTrace > 0)
				storage.setDebug(true);
			// the tables, created once (create() closes the repository connection it used)
			Storage tables = new Storage();
			tables.create();
			tables.close();
			storage.getBinary();

			try {
				// When the entry is absent, myMessage stays null and parsing identifies the
				// message among all process inputs.
				myMessage = (String) initialContext.lookup("java:comp/env/myMessage");
			} catch (NameNotFoundException nx) {
			}
			/**
			 * Keep process name, coming from the real Application
			 */
			try {
				String pn = (String) initialContext.lookup("java:comp/env/zenvizo/application");
				if (pn != null)
					processName = pn;
			} catch (NameNotFoundException nx) {
			}
			// Not guarded by a catch of its own, so a missing data engine entry aborts creation.
			dataEngine = (DataEngine) initialContext.lookup("java:comp/env/services/dataEngine");
			// The context class loader is read inside a privileged action so the read is done with
			// this code's own permissions; when it is null the Dispatcher's own loader is used.
			classLoader = (ClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					return Thread.currentThread().getContextClassLoader();
				}
			});
			// Unlike myMessage, this lookup is required; NameNotFoundException goes to the outer
			// catch and fails ejbCreate.
			jndiName = (String) initialContext.lookup("java:comp/env/zenvizo/jndiName");
			if (classLoader == null)
				classLoader = getClass().getClassLoader();

			// Runs after the lookups because it reads receiveMessageDetail and the trace fields,
			// which must already be set when ejbCreate runs.
			initialize();

			Class nativeCodeClass = null;
			try {
				/*
				 * try to get the NativeCode class using mainProcess name
				 * instead of process name for linked jee processes.
				 */
				String cn = getClass().getName();
				// The native code class is looked up in the Dispatcher's own package: for a
				// Dispatcher class "a.b.X" the name is "a.b." followed by GenUtility.toJavaClass
				// of mainProcessName (or of processName when mainProcessName is empty) and
				// "NativeJavaCode".
				StringBuilder sb = new StringBuilder(cn.substring(0, cn.lastIndexOf(".") + 1));
				if (!StringUtility.isEmpty(mainProcessName))
					sb.append(GenUtility.toJavaClass(mainProcessName));
				else
					sb.append(GenUtility.toJavaClass(processName));
				sb.append("NativeJavaCode");
				nativeCodeClass = classLoader.loadClass(sb.toString());
			} catch (java.lang.ClassNotFoundException nx) {
			}
			// A missing class leaves nativeJavaInstance null; a found class is instantiated
			// through its no-argument constructor.
			if (nativeCodeClass != null)
				nativeJavaInstance = (NativeJavaCode) nativeCodeClass.newInstance();
		} catch (Exception x) {
			CreateException cx = new CreateException();
			cx.initCause(x);

			throw cx;
		}
	}

	// Releases the instance lock hold kept since the last execution, closes storage and the last
	// engine's persistent messages, then drops the storage references. A failure while closing
	// messages is only printed.
	public void ejbRemove() {
		/**
		 * removes last exec instance lock.
		 */
		unlock();

		if (storage != null)
			storage.close();
		try {
			closePersistentMsg(lastEngine);
		} catch (Exception x) {
			x.printStackTrace();
		}
		storage = null;
		workStorage = null;
	}

	/**
	 * initialize some data needed at process and instance level.
	 */
	protected void initialize() throws Exception {
		/**
		 * cache the name of the input messages and replied messages. They will
		 * be used by getInboundReply() and parse()
		 */
		if (receiveMessageDetail != null && jeefsMsgNames == null) {
			// Built only once per instance (jeefsMsgNames null). The first pass counts process
			// inputs, the second stores their data engine names and sequences, the third gives
			// each reply message the index of the input with the same sequence.
			int sz = 0;
			for (int i = 0; i < receiveMessageDetail.length; i++)
				if (receiveMessageDetail[i].isProcessInput())
					sz++;
			jeefsMsgNames = new String[sz];
			jeefsReplyMsgNames = new String[sz];
			int[] seqs = new int[sz];
			sz = 0;
			for (int i = 0; i < receiveMessageDetail.length; i++)
				if (receiveMessageDetail[i].isProcessInput()) {
					seqs[sz] = receiveMessageDetail[i].getSequence();
					jeefsMsgNames[sz++] = receiveMessageDetail[i].getDataEngineName();
				}
			for (int i = 0; i < receiveMessageDetail.length; i++)
				if (!receiveMessageDetail[i].isProcessInput()) {
					// Example: inputs A (sequence 3, data engine name "k/a") and B (sequence 7,
					// "k/b") with a reply R at sequence 3 give jeefsMsgNames ["k/a","k/b"] and
					// jeefsReplyMsgNames ["R", null]; getInboundReply later maps "k/a" to R.
					for (int j = 0; j < seqs.length; j++)
						if (receiveMessageDetail[i].getSequence() == seqs[j]) {
							jeefsReplyMsgNames[j] = receiveMessageDetail[i].getName();
							break;
						}
				}
		}

		/** keeps initial trace values */
		initialTrace = trace;
		// These captured values are what cleanup restores at the start of every execution.
		initialStderrTrace = stderrTrace;

		initialTracePerSession = tracePerSession;

	}

	/**
	 * get the process name
	 */
	public String getProcessName() {
		return processName;
	}

	/**
	 * @stereotype Inferred
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @stereotype Inferred
	 */
	public NativeJavaCode getNativeJavaInstance() {
		return nativeJavaInstance;
	}

	// Timer info is a space separated list: a session id, or the process name for a process-level
	// schedule, then an optional scope sequence, then any third token for an unsuspend timer. For
	// example "ab12 5" times out scope 5 of session ab12, "ab12 5 unsuspend" resumes it, and
	// "<processName>" starts a new session.
	public void ejbTimeout(Timer timer) {
		boolean scheduled = false;
		String info = (String) timer.getInfo();
		StringTokenizer st = new StringTokenizer(info);
		sessionId = st.nextToken();

		// A process-level schedule: the bean is reset and a fresh session id is created, so the
		// execution runs as a new session.
		if (processName.equals(sessionId)) {
			reset();
			scheduled = true;
			sessionId = UniqueId.toHexString(UniqueId.createId());
			sessionCreated = true;
		} else {
			/**
			 * Remove the timer before awaking the suspended process.
			 */
			timer.cancel();
			// The session timer is cancelled before reset, and the id is kept across reset because
			// cleanup sets sessionId to null.
			String sid = sessionId;
			reset();
			sessionId = sid;
		}
		String sess = sessionId;
		int scope = -1;
		boolean unsuspend = false;
		// Scope and unsuspend tokens are read only for session timers; a scheduled timer's info
		// has no further tokens in use.
		if (!scheduled && st.hasMoreTokens()) {
			scope = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens())
				unsuspend = true;
		}
		ProcessEngineExecution engine = null;
		boolean human = false;
		Throwable error = null;
		try {
			// Serialises executions only when maxInstances is 1; unlockProcess in the finally
			// block releases it on every exit.
			lockProcess();
			if (storage == null)
				storage = new Storage();
			// An unsuspend timer only needs the stored engine; a session timeout loads it in any
			// state so the state test below decides; a schedule builds a new engine.
			if (unsuspend) {
				engine = (ProcessEngineExecution) getStoredEngine(sessionId);
			} else if (scheduled == false) {
				engine = (ProcessEngineExecution) getProcessEngine(sessionId, true);
				if (traceSession != null)
					traceSession.setProcessEngine((ProcessEngine) engine);
			} else {
				engine = (ProcessEngineExecution) getProcessEngine(null);

				if (traceSession != null) {
					traceSession.setProcessEngine((ProcessEngine) engine);
					ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
					exec.fill(ExecStart.TIMER, null, null);
					exec.toXml();
				}
			}
			// A scheduled run without an engine ends here; sess is set to null so the finally
			// block does not complete a work item.
			if (engine == null && scheduled == true) {
				sess = null;
				return;
			}
			// The session is human when an interactive activity is registered under the saved
			// sequence, which getStoredEngine or getProcessEngine just set.
			human = interactive.get(Integer.toString(savedSequence)) != null;
			if (scheduled == false) {
				// Unsuspend timer: the timers of the saved sequence are removed, the context is
				// unsuspended and put back in the wait state, and the process row is updated
				// without running the engine.
				if (scope != -1 && unsuspend == true) {
					((ProcessEngine) engine).ejbContext = ejbContext;
					((ProcessEngine) engine).removeTimer(savedSequence);
					/**
					 * first of all, change suspend state
					 */
					setSuspend((ProcessEngine) engine, false, 0L);
					if (human)
						getWorkStorage().unsuspend(sessionId);
					((ProcessEngine) engine).getProcessContext().setState(ProcessContext.WAIT_STATE);
					ProcessDescription pd = new ProcessDescription((ProcessEngine) engine);
					try {
						storage.updateProcess(pd);
					} catch (Exception sx) {
						sx.printStackTrace();
					}
					sess = null;
					return;
				} else if (engine.getProcessContext() == null || engine.getProcessContext().getState() != ProcessContext.WAIT_STATE) {
					/**
					 * just ignore this timer execution
					 */
					sess = null;
					// The timer fired for a session that is no longer waiting, so it is ignored
					// and the instance lock taken while loading the engine is released.
					unlock();
					return;
				}
				// A scope number marks only that scope as timed out; without one the whole process
				// is flagged as timed out.
				if (scope != -1)
					((ProcessEngine) engine).setScopeTimedout(scope);
				else
					((ProcessEngine) engine).setTimedout(true);
				((ProcessEngine) engine).removeTimer(savedSequence);
			}
			engine.setDispatcher(this);
			// Runs with no message, so the engine continues from the timed-out flags or, for a new
			// session, from its start.
			engine.onMessage(null);
			afterExecution((ProcessEngine) engine, null, false, false);
		} catch (Exception x) {
			error = x;
			try {
				// The exception is passed with rethrow false, so it is recorded by afterExecution
				// and not thrown to the timer service; a failure inside afterExecution is only
				// printed.
				afterExecution((ProcessEngine) engine, x, false, false);
			} catch (Throwable fx) {
				System.err.println("ejbTimeout error : process " + processName + " timerInfo [" + info + "] exception "
						+ fx);
				fx.printStackTrace();
			}
		} finally {
			// For human sessions still marked live, the work item is completed with the error, if
			// any, so the task list reflects the timeout.
			if (human && sess != null) {
				try {
					ActivityBacker ab = new ActivityBacker();
					ab.setProcess(processName);
					ab.setSessid(sess);
					getWorkStorage().setDebug(ab.getDebug());
					getWorkStorage().complete(ab, error);
				} catch (Exception sex) {
					sex.printStackTrace();
				}
			}
			unlockProcess();
		}
	}

	protected void removeTimer(String sessId) {
		try {
			// Without a timer service there is nothing to cancel.
			TimerService ts = ejbContext.getTimerService();
			if (ts == null)
				return;
			Collection col = ts.getTimers();

			Iterator it = col.iterator();

			while (it.hasNext()) {
				Timer timer = (Timer) it.next();
				try {
					// For sessId "ab12": infos "ab12", "ab12 5" and "ab12 5 unsuspend" are
					// cancelled, while "ab123" is kept.
					String id = (String) timer.getInfo();
					// Timers are matched on the first word of their info, so every timer of the
					// session is cancelled, but not those of a session whose id only begins with it.
					// A timer with null info makes equals throw; that case is only printed.
					if (id.equals(sessId) || id.startsWith(sessId + " "))
						timer.cancel();
				} catch (NullPointerException nex) {
					DomainProxyMapper.printMessage("Couldn't cancel timer " + timer, null);
				}
			}
		} catch (Exception x) {
			// Any other failure is wrapped in an EJBException named "removeTimer" with the cause
			// attached.
			EJBException ex = new EJBException("removeTimer");
			ex.initCause(x);
			throw ex;
		}
	}

	/**
	 * parses the content of the message as a record if the uri starts with
	 * "record:".
	 */
	public void parse(NormalizedMessage nm, String uri) throws Exception {
		// The uri is always stored; only a "record:key/name" uri leads to parsing.
		nm.setUri(uri);
		if (!uri.startsWith("record:"))
			return;
		uri = uri.substring(7);
		// For "record:orders/Order" the key is "orders" and the record name "Order"; a uri without
		// a slash makes substring throw.
		int slash = uri.indexOf("/");
		String key = uri.substring(0, slash);
		String name = uri.substring(slash + 1);

		DomMappedRecord record = (DomMappedRecord) dataEngine.getMappedRecord(name, key);
		Object content = nm.getContent();
		// Content must be a String or byte[]; the parsed record replaces it.
		if (content instanceof String)
			record.parse((String) content);
		else
			record.parse((byte[]) content);

		nm.setContent(record);
	}

	/**
	 * creates a NormalizedMessage instance for the raw message omsg. Convert
	 * the message into a record using the dataEngine. Sets also the message
	 * meta-data in the properties record and throw a MessageFormatException if
	 * any error occurs.
	 */
	protected NormalizedMessage parse(Object omsg) throws Exception {
		/**
		 * Get the Process trace level
		 */
		getStderrTrace();
		// The raw message is kept unless the context is saved in serialized form, so
		// replayFromMessage can run the same message again.
		if (bpmContextType != ProcessBase.SERIALIZED_CONTEXT)
			initialRawMessage = omsg;
		// Setting the system property zenvizo.bpm.parse.classical to any value switches to the
		// older parsing path.
		if (System.getProperty("zenvizo.bpm.parse.classical") != null)
			return parseClassical(omsg);
		return parseNew(omsg);
	}

	// Identification, parsing and validation are done by the InputProcessor. On failure the error
	// is stored, a notification may be sent, the trace and CEP and statistic events are written,
	// and a MessageFormatException carrying the cause is thrown.
	private NormalizedMessage parseNew(Object omsg) throws Exception {
		NormalizedMessage nm = new NormalizedMessage();
		nm.setRawContent(omsg);
		boolean validateError = false;
		if (inputProcessor == null)
			inputProcessor = new InputProcessor(this);
		if (stderrTrace != 0)
			inputProcessor.setDebug(true);
		// The caller principal name, when present, is kept as the message principal.
		if (ejbContext.getCallerPrincipal() != null)
			nm.setPrincipal(ejbContext.getCallerPrincipal().getName());
		/**
		 * Record the last input message uri.
		 */
		lastMessage = getIncommingMessageUri(omsg);

		try {
			// lastMessage becomes "uri#messageName"; when the uri is null, string concatenation
			// gives "null#messageName".
			MessageDetail found = inputProcessor.parse(omsg, nm);
			lastMessage += "#" + nm.getName();
			/**
			 * Keeps initial process input message name
			 */
			initialMessage = nm.getName();
			// Set after identification so that a failure in validateRecord is reported as
			// "validate-<name>" rather than "parse(...)".
			validateError = true;
			inputProcessor.validateRecord(found, nm);

		} catch (Exception px) {
			// The message name for the notification lookup falls back from the identified name to
			// myMessage, then to GenUtility.getInputMessageName.
			String msgn = nm.getName();
			if (msgn == null)
				msgn = myMessage;
			if (msgn == null)
				msgn = GenUtility.getInputMessageName(receiveMessageDetail, omsg);
			DomainProxyMapper.printMessage("Parse error on " + omsg.toString());
			DomainProxyMapper.printMessage("Message name [" + msgn + "]", px);
			// Only the first input whose name or data engine name matches is considered; when it
			// has no notification name nothing is sent.
			if (msgn != null && msgn.trim().length() > 0 && receiveMessageDetail != null) {
				for (int i = 0; i < receiveMessageDetail.length; i++) {
					if (receiveMessageDetail[i].isProcessInput() == true) {
						if (receiveMessageDetail[i].getName().equals(msgn)
								|| receiveMessageDetail[i].getDataEngineName().equals(msgn)) {
							if (receiveMessageDetail[i].getNotificationName() == null)
								break;
							checkNotify(null, receiveMessageDetail[i].getNotificationName(), px.toString());
							break;
						}
					}
				}
			}
			// Stores the session row in input-error state; it also creates a sessionId when none
			// exists yet.
			recordProcessError(px);
			/**
			 * trace exception
			 */
			Object content = nm.getContent();
			String txt = "parse(" + content + ")";
			if (validateError)
				txt = "validate-" + nm.getName();
			if (traceSession != null) {
				ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
				// A String content is traced as is; any other content is traced as the whole
				// NormalizedMessage.
				if (!(nm.getContent() instanceof String))
					content = nm;
				exec.fill(ExecStart.MESSAGE, lastMessage, content);
				exec.toXml();
			}
			MessageFormatException iex = new MessageFormatException(txt, savedSequence, px.toString());
			iex.initCause(px);
			// Sent only when cleanup or loadRuntimeValues created processStart, which needs CEP
			// generation on and the CepSystem started.
			if (processStart != null) {
				processStart.setSessionId(getSessionId());
				processStart.setStatus(iex.toString());
				String uri = lastMessage;
				if (uri != null) {
					// The trigger is the uri without the message name: "/in/a.xml#Q#Order" becomes
					// "/in/a.xml", since the cut is at the first '#'.
					int sep = uri.indexOf("#");
					if (sep > 0)
						uri = uri.substring(0, sep);
					processStart.setTrigger(uri);
				}
				processStart.setUserTimestamp(System.currentTimeMillis());
				processStart.setCpu(0);
				processStart.setError(true);
				CepSystem.getInstance().sendEvent(processStart);
			}
			/** log stat as there are no engine (lastEngine) at this stage */
			ExecutionEvent ee = new ExecutionEvent();
			// This statistic is logged for every parse failure, as there is no engine at this
			// stage.
			ee.setSessionId(getSessionId());
			ee.setStatus(iex.toString());
			String uri = lastMessage;
			if (uri != null) {
				int sep = uri.indexOf("#");
				if (sep > 0)
					uri = uri.substring(0, sep);
				ee.setTrigger(uri);
			}
			ee.setUserTimestamp(System.currentTimeMillis());
			ee.setCpu(0);
			logProcessEvent(ee);
			throw iex;
		}
		// Bit 2 of the stderr level enables message dumps; levels 2 and 3 both have it.
		if ((stderrTrace & 2) == 2) {
			DomainProxyMapper.printMessage("Execution triggered[2] by " + nm);
		}
		return nm;
	}

	// Older path used when the zenvizo.bpm.parse.classical system property is set. JMS messages
	// are matched against myMessage and receiveMessageDetail; blob inputs and "MailMessage_" names
	// skip parsing; other contents are identified by the data engine and parsed into a mapped
	// record.
	private NormalizedMessage parseClassical(Object omsg) throws Exception {
		NormalizedMessage nm = new NormalizedMessage();
		nm.setRawContent(omsg);
		boolean validateError = false;
		Object content = null;
		try {
			boolean doParse = true;
			if (ejbContext.getCallerPrincipal() != null)
				nm.setPrincipal(ejbContext.getCallerPrincipal().getName());
			String name = null;
			if (omsg instanceof Message) {
				Message msg = (Message) omsg;
				lastMessage = getIncommingMessageUri(omsg);
				// A TextMessage with configured message details only supplies its text here;
				// identification and parsing happen further down.
				if (msg instanceof TextMessage && (receiveMessageDetail != null
						|| (myMessage != null && myMessage.length() != 0))) {
					content = ((TextMessage) msg).getText();
				} else {
					String msgName = null;
					if (!(msg instanceof TextMessage)) {
						if (myMessage != null && myMessage.length() > 0) {
							// A myMessage containing '/' after its first character is a data
							// engine name ("key/name") and is compared with data engine names;
							// otherwise it is compared with message names.
							boolean de = myMessage.indexOf("/") > 0;
							for (int i = 0; receiveMessageDetail != null && i < receiveMessageDetail.length; i++) {
								String deName = receiveMessageDetail[i].getDataEngineName();
								if (de == false) {
									deName = receiveMessageDetail[i].getName();
								}
								if (deName.equals(myMessage)
										&& receiveMessageDetail[i].isProcessInput() == true) {
									msgName = receiveMessageDetail[i].getName();
									name = deName;
									// Blob inputs get the uri "blob:" and are not parsed; getId
									// later stores their content in a BlobContainer.
									if ("blob".equals(receiveMessageDetail[i].getType())) {
										nm.setUri("blob:");
										doParse = false;
									}
									break;
								}
							}
							if (name == null)
								name = myMessage;
							if (msgName != null) {
								nm.setProperties(getMessageProperties(msg, msgName));
								nm.setName(msgName);
							} else {
								nm.setProperties(getMessageProperties(msg, "jms"));
							}
						} else if (receiveMessageDetail != null && receiveMessageDetail.length == 1) {
							msgName = receiveMessageDetail[0].getName();
						}
						/**
						 * If the message has been identified.
						 */
						if (msgName != null) {
							nm.setProperties(getMessageProperties(msg, msgName));
							nm.setName(msgName);
						} else if (doParse == false) {
							StringBuilder sb = new StringBuilder();
							sb.append("Can't figure out the corresponding");
							sb.append(" process message for ");
							try {
								Destination dest = msg.getJMSDestination();
								if (dest instanceof Queue) {
									sb.append("queue=").append(((Queue) dest).getQueueName());
								} else {
									// Any destination that is not a Queue is cast to Topic.
									sb.append("topic=").append(((Topic) dest).getTopicName());
								}
								sb.append(' ');
								Enumeration enumer = msg.getPropertyNames();
								while (enumer.hasMoreElements()) {
									String pn = (String) enumer.nextElement();
									sb.append(pn).append("=").append(msg.getObjectProperty(pn)).append(' ');
								}
							} catch (Exception ex) {
								/** do nothing next error will be thrown */
							}
							throw new IllegalArgumentException(sb.toString());
						}
						if (msg instanceof ObjectMessage) {
							content = ((ObjectMessage) msg).getObject();
							nm.setContent(content);
						} else if (msg instanceof BytesMessage) {
							/** Lazy reader management */
							if (nm.getName() == null || lazyReaders.get(nm.getName()) == null) {
								long size = ((BytesMessage) msg).getBodyLength();
								if (size < 1024000L) {
									content = new byte[(int) size];
									((BytesMessage) msg).readBytes((byte[]) content);
									nm.setContent(content);
								} else {
									DomainProxyMapper.printMessage(
											"WARNING: NormalizedMessage.setContent(BytesMessage) to big to manage "
													+ size,
											null);
									nm.setContent(msg);
								}
							}
						} else {
							nm.setContent(msg);
						}
						// A myMessage starting with "MailMessage_" marks a mail input whose
						// content is used unparsed.
						if (myMessage != null && myMessage.startsWith("MailMessage_"))
							doParse = false;
					} else {
						content = ((TextMessage) msg).getText();
						nm.setContent(content);
					}
					if ((stderrTrace & 2) == 2) {
						DomainProxyMapper.printMessage("Execution triggered[1] by " + nm, null);
					}
					// For unparsed messages the NormalizedMessage is complete at this point.
					if (doParse == false) {
						return nm;
					}
				}
			} else {
				// Non-JMS input (for example a File or a byte[]) is used directly as the content
				// to identify and parse.
				content = omsg;
			}

			if (name == null) {
				if (myMessage != null && myMessage.length() > 0) {
					boolean de = myMessage.indexOf("/") > 0;
					for (int i = 0; receiveMessageDetail != null && i < receiveMessageDetail.length; i++) {
						String deName = receiveMessageDetail[i].getDataEngineName();
						if (de == false) {
							deName = receiveMessageDetail[i].getName();
						}
						if (deName.equals(myMessage) && receiveMessageDetail[i].isProcessInput() == true) {
							name = receiveMessageDetail[i].getName();
							// A non-JMS blob input keeps its raw content and is returned unparsed
							// below.
							if ("blob".equals(receiveMessageDetail[i].getType())) {
								nm.setUri("blob:");
								nm.setContent(content);
								nm.setName(name);
								doParse = false;
							}
							break;
						}
					}
				}
				if (doParse) {
					/**
					 * checks that the message is understood by the process
					 */
					if (myMessage != null && myMessage.length() > 0) {
						String mn[] = new String[1];
						mn[0] = myMessage;
						name = dataEngine.identify(content, mn);
					} else {
						name = dataEngine.identify(content, jeefsMsgNames);
					}
				}
			}
			// The error lists myMessage, or all candidate names separated by ':' when myMessage is
			// null.
			if (name == null) {
				StringBuilder err = new StringBuilder("Unrecognized message format in ");
				if (myMessage != null) {
					err.append(myMessage);
				} else {
					for (int i = 0; i < jeefsMsgNames.length; i++)
						err.append(jeefsMsgNames[i]).append(':');
				}
				throw new IllegalArgumentException(err.toString());
			}
			if (doParse) {
				// The identified data engine name is split at its first slash: "billing/Invoice"
				// gives key "billing" and record "Invoice"; path keeps the full name for the
				// MessageDetail lookup.
				String path = name;
				int slash = name.indexOf("/");
				String key = name.substring(0, slash);
				name = name.substring(slash + 1);

				DomMappedRecord record = (DomMappedRecord) dataEngine.getMappedRecord(name, key);
				MessageDetail md = null;
				// md is the process input whose data engine name equals the identified name; its
				// name and a "record:" uri are set on the message.
				for (int i = 0; receiveMessageDetail != null && i < receiveMessageDetail.length; i++) {
					if (receiveMessageDetail[i].getDataEngineName().equals(path)
							&& receiveMessageDetail[i].isProcessInput() == true) {
						nm.setName(receiveMessageDetail[i].getName());
						md = receiveMessageDetail[i];
						/**
						 * Store the record URI.
						 */
						nm.setUri("record:" + receiveMessageDetail[i].getDataEngineName());
						break;
					}
				}
				String validator = null;
				// Without strict parsing, the record's validator is replaced by "null" and
				// truncation allowed for this parse; the previous validator is put back, or
				// removed, right after parsing.
				if (md.getStrictParse() == false) {
					DomMetaData meta = record.getMetaData();
					validator = (String) meta.get("validator");
					meta.put("validator", "null");
					meta.put("allows-truncate", "true");
				}
				/** Lazy reader management */
				String lazy = (String) lazyReaders.get(nm.getName());
				if (lazy == null || lazy.trim().length() == 0) {
					if (content instanceof String)
						record.parse((String) content);
					else
						record.parse((byte[]) content);
					if (!md.getStrictParse()) {
						DomMetaData meta = record.getMetaData();
						if (validator != null)
							meta.put("validator", validator);
						else
							meta.remove("validator");
						meta.remove("allows-truncate");
					} else if (md.getValidateOnParse()) {
						DomMetaData meta = record.getMetaData();
						if (meta.getType() != 0) {
							boolean rm = meta.put("validate", "true") == null;
							String vator = meta.getValidator();
							if (vator == null)
								meta.setValidator("zenvizo.record.RecordValidatorImpl");
							try {
								((DomRecordImpl) record).validate();
							} finally {
								validateError = true;
								if (rm)
									meta.remove("validate");
								if (vator == null)
									meta.setValidator(null);
							}
						}
					}
					nm.setContent(record);
				} else {
					// With a lazy reader, the record is parsed later by the ParsingCollection,
					// which receives the raw message and the reader.
					ParsingCollection pc = new ParsingCollection(record, omsg, lazy, md.getStrictParse(),
							md.getValidateOnParse());
					nm.setContent(pc);
				}
			}
			// JMS properties are rebuilt under the identified name, replacing any properties set
			// above.
			if (omsg instanceof Message)
				nm.setProperties(getMessageProperties((Message) omsg, name));
			lastMessage += "#" + nm.getName();
		} catch (Exception px) {
			DomainProxyMapper.printMessage("parseClassical", px);
			recordProcessError(px);
			/**
			 * trace exception
			 */
			String txt = "parse(" + content + ")";
			if (validateError)
				txt = "validate-" + nm.getName();
			if (traceSession != null) {
				ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
				if (!(content instanceof String))
					content = nm;
				exec.fill(ExecStart.MESSAGE, lastMessage, content);
				exec.toXml();
			}
			MessageFormatException iex = new MessageFormatException(txt, savedSequence, px.toString());
			iex.initCause(px);
			throw iex;
		}
		if ((stderrTrace & 2) == 2) {
			DomainProxyMapper.printMessage("Execution triggered[2] by " + nm, null);
		}
		return nm;
	}

	/**
	 * calls getId(nm, null)
	 */
	protected String getId(NormalizedMessage nm) throws Exception {
		// Null id: the session is found through correlations or created.
		return getId(nm, null);
	}

	/**
	 * resolves the session id of the message through its correlations, or
	 * creates a new one.
	 */
	protected String getId(NormalizedMessage nm, String id) throws Exception {
		// Returns the existing session id, either given or found through an input correlation, or
		// null when a new session was created; the new id is left in sessionId. Callers can tell a
		// new session from the null return.
		sessionId = id;
		boolean initCor = false;

		/**
		 * get the MessageDetail for the incoming message
		 */
		MessageDetail detail = null;
		String name = null;
		if (nm != null && nm.getName() != null) {
			name = nm.getName();
			int i = 0;
			/**
			 * if the message is input for the process
			 */
			for (; i < receiveMessageDetail.length; i++) {
				if (receiveMessageDetail[i].getName().equals(name)
						&& receiveMessageDetail[i].isProcessInput() == true) {
					detail = receiveMessageDetail[i];
					break;
				}
			}
			if (detail != null) {
				String corr[] = detail.getCorrelation();

				if (corr != null) {
					String[] corrPat = detail.getCorrelationPattern();
					String[] corrTrans = detail.getCorrelationTransformer();
					boolean[] initCorrelation = detail.getInitCorrelation();
					// Only correlations whose pattern starts with "in" are examined. An initiating
					// one only computes its hash; the first non-initiating one is looked up in
					// storage and ends the loop.
					for (int j = 0; j < corr.length; j++) {
						/**
						 * check if we have an input correlation
						 */
						if (corrPat[j].startsWith("in") == true) {
							if (initCorrelation[j] == true)
								initCor = true;
							// Also leaves the readable correlation in currentCorrelation for the
							// error message below.
							String hash = initializeCorrelation(nm, corr[j], corrTrans[j], false);
							if (initCor == false) {
								// A correlation named "key/corr" is stored under "corr".
								int slash = corr[j].indexOf("/");
								String cn = corr[j];
								if (slash != -1)
									cn = corr[j].substring(slash + 1);
								CorrelationDescription cd = storage.getCorrelation(processName, hash, cn);
								if (cd == null) {
									String msg = currentCorrelation;
									if (msg == null)
										msg = "ProcessId not found!";
									Exception cx = new CorrelationViolationException(name, 0, msg);
									recordProcessError(cx);
									/**
									 * trace exception
									 */
									if (traceSession != null) {
										// For the trace record the session id is borrowed from the
										// file name of lastMessage: "/in/a.xml#Q#Order" gives
										// "a.xml"; without a lastMessage the process name is used.
										// sessionId is cleared again before throwing.
										if (lastMessage != null) {
											sessionId = lastMessage;
											int sep = sessionId.lastIndexOf(File.separator);
											sessionId = sessionId.substring(sep + 1);
											sep = sessionId.indexOf("#");
											if (sep > 0)
												sessionId = sessionId.substring(0, sep);
										} else
											sessionId = processName;
										ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
										exec.fill(ExecStart.MESSAGE, nm.getName(), nm);
										exec.toXml();
										sessionId = null;
									}
									throw cx;
								} else if (cd != null)
									sessionId = cd.getSessId();
								break;
							}
						}
					}
				}
			}
		}
		// Captured before a new id is created, so new sessions return null.
		String ret = sessionId;
		if (sessionId == null) {
			/**
			 * create session Id
			 */
			sessionId = UniqueId.toHexString(UniqueId.createId());

			/**
			 * check if message is a duplicate
			 */
			if (nm != null && detail != null && detail.getSkipDuplicate() == true) {
				// Kept so afterExecution can reset the duplicate marker when the execution fails,
				// letting the same content be processed again.
				skipDuplicate = nm.getContent();
				if ("true".equals(System.getProperty("CORRELATION_DEBUG")))
					System.err.println("Checking duplicate for " + processName + " message " + nm.getName());
				if (dataEngine.isDuplicate(skipDuplicate, processName, 1000 * 60 * 60 * 24)) {
					if (nm.getRawContent() instanceof Message)
						((Message) nm.getRawContent()).acknowledge();
					throw new CorrelationViolationException(name, 0, "Message already processed (duplicate)!");
				}
			}

			sessionCreated = true;

			/**
			 * Get Process trace mode
			 */
			getStderrTrace();
			// Initiating in-correlations are saved only now, after the new sessionId exists,
			// because the stored correlation carries it.
			if (initCor == true)
				initializeCorrelation(nm, true);
		} else {
			/**
			 * reset the EJB for the existing session
			 */
			reset();

			/**
			 * reset session id to right value
			 */
			sessionId = ret;
		}
		if (nm != null) {
			Object content = nm.getContent();
			// Stream message content (replayed or not) is copied into a BlobContainer stored for
			// this session, which then replaces the content; during a replay the stored blob is
			// first restored into the message's file.
			if (content instanceof StreamMessageBase) {
				createReplayedMessageContent(content, sessionId);

				BlobContainer bc = new BlobContainer(processName, sessionId, name);
				DomMappedRecord properties = nm.getProperties();
				// The blob file keeps the "fileName" property when the message has one.
				if (properties != null && properties.getFirstValue("fileName") != null)
					bc.setFile((String) properties.getFirstValue("fileName"));
				bc.toStorage(storage, (StreamMessageBase) content);
				/**
				 * set the content of the normalized message as the
				 * BlobContainer instance
				 */
				nm.setContent(bc);
				bc.fromStorage(storage);
				/** set Content type */
				bc.setType(DetectMimeSignature.detectMime(bc.getAbsoluteFile()));
				String cs = (String) nm.getProperty("charset");
				if (cs != null)
					bc.setCharset(cs);
			} else if ("blob:".equals(nm.getUri()) && nm.getContent() != null) {
				/**
				 * create BlobContainer
				 */
				BlobContainer bc = new BlobContainer(processName, sessionId, name);
				// "blob:" content is turned into a stream according to its type: byte[],
				// BytesMessage, File, else String.
				DomMappedRecord properties = nm.getProperties();
				if (properties != null && properties.getFirstValue("fileName") != null)
					bc.setFile((String) properties.getFirstValue("fileName"));
				InputStream in;
				if (nm.getContent() instanceof byte[])
					in = new ByteArrayInputStream((byte[]) nm.getContent());
				else if (nm.getContent() instanceof BytesMessage)
					in = new BytesMessageInputStream((BytesMessage) nm.getContent());
				else if (nm.getContent() instanceof java.io.File)
					in = new FileInputStream((java.io.File) nm.getContent());
				else
					in = new StringBufferInputStream((String) nm.getContent());
				bc.setInputStream(in);
				bc.toStorage(storage);

				nm.setContent(bc);
				bc.fromStorage(storage);
				bc.setType(DetectMimeSignature.detectMime(bc.getAbsoluteFile()));
				String cs = (String) nm.getProperty("charset");
				if (cs != null)
					bc.setCharset(cs);
			}
		}
		return ret;
	}

	/**
	 * saves the initiating in or out correlations of the message.
	 */
	public void initializeCorrelation(NormalizedMessage nm, boolean in) throws Exception {
		// Saves every initiating correlation whose pattern starts with "in" or "out", as chosen by
		// the flag, for each message detail with the message's name; null message or no details
		// does nothing.
		if (nm == null || receiveMessageDetail == null)
			return;
		/**
		 * compute hashCodes for in or out correlations
		 */
		String pat = "out";
		if (in == true)
			pat = "in";
		String mname = nm.getName();
		for (int i = 0; i < receiveMessageDetail.length; i++) {
			if (receiveMessageDetail[i].getName().equals(mname)) {
				String corr[] = receiveMessageDetail[i].getCorrelation();
				if (corr != null) {
					String[] corrPat = receiveMessageDetail[i].getCorrelationPattern();
					String[] corrTrans = receiveMessageDetail[i].getCorrelationTransformer();
					boolean[] initCorr = receiveMessageDetail[i].getInitCorrelation();
					for (int j = 0; j < corr.length; j++)
						if (initCorr[j] == true && corrPat[j].startsWith(pat) == true) {
							initializeCorrelation(nm, corr[j], corrTrans[j], true);
						}
				}
			}
		}
	}

	/**
	 * computes the correlation hash of the message and saves the correlation
	 * if save is true.
	 */
	public String initializeCorrelation(NormalizedMessage nm, String cn, String tn, boolean save) throws Exception {
		nm.getName();
		if ("true".equals(System.getProperty("CORRELATION_DEBUG"))) {
			DomainProxyMapper.printMessage("CORR: INITIALIZE-COR message-name=" + nm.getName() + " cn=" + cn + " tn="
					+ tn + " save=" + save, null);
			DomainProxyMapper.printMessage("CORR: MESSAGE=" + nm.getContent(), null);
			DomainProxyMapper.printMessage("CORR: MESSAGE END =====================================", null);
		}
		String key = null;
		// A correlation name "key/corr" gives data engine key "key"; a bare name uses key
		// processName + ".CORRELATION", for example "order.CORRELATION".
		int slash = cn.indexOf("/");
		if (slash != -1) {
			key = cn.substring(0, slash);
			cn = cn.substring(slash + 1);
		} else {
			key = processName + ".CORRELATION";
		}
		DomMappedRecord cor = (DomMappedRecord) dataEngine.getMappedRecord(cn, key);

		// The transformer that fills the correlation record is found under the same key, as
		// "key/tn".
		Transformer transfo = dataEngine.getTransformer(key + "/" + tn);

		Object content = nm.getContent();
		Object[] args = null;
		DomMappedRecord props = nm.getProperties();

		// Transformer arguments: an Object[] content (not a blob) is extended with the properties,
		// {a,b} becoming {a,b,props}; a blob passes only {props}; any other content passes
		// {content, props}. The uri must not be null here.
		if (content instanceof Object[] && !nm.getUri().startsWith("blob:")) {
			int len = Array.getLength(content);
			len++;
			args = new Object[len];
			System.arraycopy(content, 0, args, 0, len - 1);
			args[len - 1] = props;
		} else if (content instanceof BlobContainer || nm.getUri().startsWith("blob:")) {
			args = new Object[1];
			args[0] = props;
		} else {
			args = new Object[2];
			args[0] = content;
			args[1] = props;
		}
		transfo.transform(args, cor);

		// The hash identifies the correlation values of this process and correlation name; see
		// computeHash.
		String hash = computeHash(cor, processName, cn);

		if ("true".equals(System.getProperty("CORRELATION_DEBUG"))) {
			DomainProxyMapper.printMessage("CORR: INIT-CORREL nm=" + nm + " set-name=" + key + "/" + cn + " mapper-name="
					+ key + "/" + tn + " transfo=" + transfo + " hash=" + hash, null);
			DomainProxyMapper.printMessage("CORR: CORRELATION=" + cor, null);
		}

		// A clone carries the correlationId so that the record filled by the transformer is not
		// modified.
		DomMappedRecord cc = (DomMappedRecord) cor.clone();
		cc.put("correlationId", hash);

		// Saving stores the correlation under the current sessionId and then clears the values of
		// the transformer's record; without saving only currentCorrelation is updated.
		if (save) {
			CorrelationDescription cd = new CorrelationDescription();
			cd.setName(processName);
			cd.setHash(hash);
			cd.setCorrelation(cn);
			cd.setSessId(sessionId);
			cd.setContent(cc);
			storage.addCorrelation(cd);
			cor.clearValues();
		} else
			currentCorrelation = CorrelationDescription.correlationToString(cc);

		return hash;
	}

	/**
	 * 
	 * @stereotype Implicit
	 */
	public static String getIncommingMessageUri(Object omsg) {
		String uri = null;
		if (omsg instanceof Message) {
			Message msg = (Message) omsg;
			try {
				// The uri is ParentName, a separator when ParentName lacks one, FileName, '#', and
				// the destination name: parent "/in", file "a.xml", queue "Q" give "/in/a.xml#Q".
				String parent = msg.getStringProperty("ParentName");
				String file = msg.getStringProperty("FileName");
				Object dest = msg.getJMSDestination();
				String destName = null;
				if (dest instanceof Queue)
					destName = ((Queue) dest).getQueueName();
				else if (dest instanceof Topic)
					destName = ((Topic) dest).getTopicName();
				else
					destName = dest.toString();
				// A message without ParentName makes the StringBuilder constructor throw; the
				// catch below leaves the uri null.
				StringBuilder sb = new StringBuilder(parent);
				if (parent.endsWith(File.separator) == false)
					sb.append(File.separator);
				sb.append(file).append('#').append(destName);
				uri = sb.toString();
			} catch (Exception pnx) {
			}
		} else if (omsg instanceof File)
			uri = ((File) omsg).getAbsolutePath();
		// A File gives its absolute path; any other object gives null.
		return uri;
	}

	/**
	 * constructs the properties mapped record instance containing the
	 * destination, message time and id and the JMS message properties. The
	 * known gateway properties are renamed, the properties containing '/' are
	 * set as nodes.
	 */
	public static DomMappedRecord getMessageProperties(Message jms, String name) {

		// The properties record is named after the message without its namespace prefix:
		// "ns1:Order" gives "Order-properties".
		DomMappedRecord p = DelegateRec.createMappedRecord();
		p.setMetaData(new DomMetaDataImpl());
		/**
		 * remove namespace
		 */
		int sep = name.indexOf(":");
		if (sep != -1)
			name = name.substring(sep + 1);
		p.setRecordName(name + "-properties");
		try {
			// Destination, timestamp and message id are always present; JMS properties follow.
			p.put("destination", jms.getJMSDestination());
			p.put("messageTime", jms.getJMSTimestamp());
			p.put("messageId", jms.getJMSMessageID());
			/**
			 * get JMS message properties
			 */
			Enumeration en = jms.getPropertyNames();
			DomMappedRecord gateway = null;
			while (en.hasMoreElements()) {
				String pn = (String) en.nextElement();
				String msgPName = pn;
				boolean isnode = false;
				DomMappedRecord current = p;
				DomMappedRecord target = p;
				// A property name with '/' builds nested records, each part after a slash with its
				// first character lower-cased when longer than one character: "mail/Subject"
				// becomes data "subject" in record "mail", created once and reused for the next
				// property under "mail".
				while ((sep = msgPName.indexOf('/')) != -1) {
					isnode = true;
					String node = msgPName.substring(0, sep);
					target = (DomMappedRecord) current.getFirst(node);
					if (target == null)
						target = (DomMappedRecord) current.addRecord(node);
					current = target;
					msgPName = msgPName.substring(sep + 1);
					/** change first char as lower case */
					if (msgPName.length() > 1)
						msgPName = Character.toLowerCase(msgPName.charAt(0)) + msgPName.substring(1);
				}
				// Flat names in jmsProps are renamed; other flat names keep their JMS name at the
				// first level.
				if (isnode == false) {
					target = p;
					current = p;
					for (int i = 0; i < jmsProps.length; i++)
						if (jmsProps[i].equals(pn)) {
							msgPName = msgProps[i];
							break;
						}
					if (msgPName == null)
						continue; /** skip if not correctly mapped */
					// Renamed targets with a slash go under one gatewayProperties record created
					// on first need: "Host" becomes "gatewayProperties/host", stored as "host"
					// inside it.
					if (msgPName.indexOf("/") == -1) {
						target = p;
					} else {
						if (gateway == null)
							gateway = (DomMappedRecord) p.addRecord("gatewayProperties");
						target = gateway;
						sep = msgPName.indexOf("/");
						msgPName = msgPName.substring(sep + 1);
					}
				}
				// Every value is stored as its string form.
				Object pv = jms.getObjectProperty(pn);
				DomData dd = target.addData(msgPName);
				dd.setValue(pv.toString());
			}
		} catch (JMSException x) {
			x.printStackTrace();
		}
		return p;
	}

	/** computes the MD5 hex hash of the correlation values */
	String computeHash(DomMappedRecord rec, String procName, String name) {
		// The hashed text is "process:correlation:" followed by the record values joined by ':',
		// nested records included: process "order", correlation "byId", values "42" and "EU" hash
		// "order:byId:42:EU". Null elements and values add nothing but keep their separator, so
		// [null,"x"] gives "order:byId::x".
		StringBuilder sb = new StringBuilder(procName);
		sb.append(':').append(name).append(':');

		DomIndexedRecord xir = ((DomMappedRecordImpl) rec).getIndexedRecord();
		append(sb, xir);
		if ("true".equals(System.getProperty("CORRELATION_DEBUG")))
			DomainProxyMapper.printMessage("CORR: HASH-ON [" + sb + "]", null);

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException exp) {
		}
		// getBytes uses the platform default charset, so non-ASCII values hash according to it.
		byte[] id = md.digest(sb.toString().getBytes());
		sb = new StringBuilder();
		for (int i = 0; id != null && i < id.length; i++) {
			// Each byte is written as two lower-case hex digits, 0x0a giving "0a", for a
			// 32-character result.
			String str = Integer.toString(id[i] & 0xff, 16);
			if (str.length() == 1)
				sb.append('0');
			sb.append(str);
		}
		return sb.toString();
	}

	// Walks positions in order, recursing into nested indexed records, with ':' before each
	// position after the first.
	private void append(StringBuilder sb, DomIndexedRecord xir) {
		int size = xir.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(":");
			DomElement component = (DomElement) xir.get(i);
			if (component == null)
				continue;
			if (component instanceof DomIndexedRecord)
				append(sb, (DomIndexedRecord) component);
			else {
				String val = (String) ((DomData) component).getValue();
				if (val == null)
					continue;
				sb.append(val);
			}
		}
	}

	/**
	 * calls getProcessEngine(id, false)
	 */
	protected ProcessEngine getProcessEngine(String id) throws Exception {
		return getProcessEngine(id, false);
	}

	/**
	 * get the stored process engine of the session, or creates a new one if
	 * id is null. Use allStates=true to accept a stored process in any state.
	 * 
	 * @stereotype Inferred
	 */
	protected ProcessEngine getProcessEngine(String id, boolean allStates) throws Exception {
		// The instance lock is taken first and normally released by afterExecution; the not-found
		// path below releases it itself. A non-null id reloads the stored engine, a null id builds
		// a new one with a fresh Environment message and process row.
		ProcessEngine engine = null;
		/**
		 * We lock for all the execution duration to prevent concurrent
		 * instances using the same data object. This is usually unlocked at the
		 * end of the afterExecution().
		 */
		lock();
		// The instance id is the object handler part before its first '/': "node1/abc" gives
		// "node1".
		String instanceId = null;
		if (ejbContext instanceof Container) {
			instanceId = ((Container) ejbContext).getObjectHandler();
			if (instanceId != null) {
				int idx = instanceId.indexOf("/");
				instanceId = instanceId.substring(0, idx);
			}
		}
		if (id != null) {
			try {
				// The lookup uses the sessionId field; the id argument only selects this branch.
				Object contextContent = storage.getContextContent(processName, sessionId);
				if (contextContent != null) {
					// A stored content that is not an engine is the saved raw trigger message; it
					// is kept in initialRawMessage and null is returned so replay can run the
					// message again. The instance lock is still held.
					if (contextContent instanceof ProcessEngine == false) {
						initialRawMessage = contextContent;
						return null;
					}
					engine = (ProcessEngine) contextContent;
					savedSequence = engine.getProcessContext().getSequence();
					configureProcessRuntime(engine.getProcessContext());
					/**
					 * for error report, get last session interruption time
					 */
					ProcessDescription pd = storage.getProcess(processName, sessionId);
					if (pd != null)
						sessionInterruptionTime = pd.getEnd();
				}
				// A missing engine, or one not waiting when allStates is false, releases the lock
				// and throws a CorrelationViolationException. FaultException is rethrown; any
				// other exception is only printed and the method goes on.
				if (engine == null
						|| (engine.getProcessContext().getState() != ProcessContext.WAIT_STATE && allStates == false)) {
					unlock();
					throw new CorrelationViolationException(lastMessage, 0,
							"Session not found for id " + sessionId + " process " + processName);
				}
			} catch (FaultException x) {
				throw x;
			} catch (Exception x) {
				x.printStackTrace();
			}

			// Marks the stored process as awake for this version and instance.
			storage.awakeProcess(processName, sessionId, version, instanceId);
		} else {
			/**
			 * create it.
			 */
			Class[] params = { java.lang.String.class };
			// The engine class needs a public constructor taking the process name; reflection
			// failures are only printed and leave engine null.
			try {
				Constructor cons = engineClass.getConstructor(params);
				Object[] args = { processName };
				engine = (ProcessEngine) cons.newInstance(args);
				engine.setProcessId(sessionId);
				engine.setVersion(version);
				engine.setEJBInstanceId(instanceId);

			} catch (NoSuchMethodException x) {
				x.printStackTrace();
			} catch (InstantiationException x) {
				x.printStackTrace();
			} catch (IllegalAccessException x) {
				x.printStackTrace();
			} catch (InvocationTargetException x) {
				x.printStackTrace();
			}
			// Called with lastMessage, as recordProcessError does before it adds its own row.
			if (lastMessage != null)
				storage.delDummyProcess(processName, lastMessage, version);
			/**
			 * Environment initialization
			 */
			ProcessContext pctx = engine.getProcessContext();
			// Every new engine starts with an "Environment" message holding the initiator, process
			// name, version, id, start time, locale, configuration parameters and, after
			// addProcess, the execution counter.
			NormalizedMessage nm = new NormalizedMessage("Environment");
			DomMappedRecord env = (DomMappedRecord) dataEngine.getMappedRecord(null, null);
			env.setRecordName("Environment");
			nm.setContent(env);
			pctx.addMessage(nm);
			addExecProperties(env, null, "initiator");
			env.put("processName", processName);
			env.put("processVersion", Integer.toString(version));
			if (sessionId != null)
				env.put("processId", sessionId);
			env.put("startTime", GenUtility.formatTime());
			env.put("locale", Locale.getDefault().toString());

			/**
			 * Environment entries
			 */
			if (envEntry != null) {
				DomMappedRecord cp = (DomMappedRecord) env.addRecord("configParameter");
				Iterator it = envEntry.keySet().iterator();
				while (it.hasNext()) {
					String cpname = (String) it.next();
					String cpvalue = (String) envEntry.get(cpname);
					boolean encrypted = false;
					// A name "encrypted/x" is stored as "x" (the prefix is 10 characters). The
					// decrypted text replaces the value only when it starts with "WL", which is
					// removed; a decrypt failure keeps the value as is.
					if (cpname.startsWith("encrypted/")) {
						encrypted = true;
						cpname = cpname.substring(10);
						try {
							String s = Cipher.decrypt("WL", cpvalue);
							if (s.startsWith("WL"))
								cpvalue = s.substring(2);
						} catch (Exception exc) {
						}
					}
					// A JNDI entry "java:/comp/env/<name>" overrides the value; for encrypted
					// names the "encrypted/<name>" entry is tried next and, when found, no stack
					// trace is printed.
					try {
						cpvalue = (String) initialContext.lookup("java:/comp/env/" + cpname);
					} catch (Exception e) {
						boolean displayStackTrace = true;
						if (encrypted) {
							try {
								cpvalue = (String) initialContext
										.lookup("java:/comp/env/encrypted/" + cpname);
								displayStackTrace = false;
							} catch (Exception f) {
							}
						}
						if (displayStackTrace)
							e.printStackTrace();
					}
					// System property references in the value are resolved last.
					cpvalue = StringUtility.parseSystemProperty(cpvalue);

					cp.put(cpname, cpvalue);
				}
			}
			configureProcessRuntime(pctx);
			// addProcess returns the execution counter, which is also published in the Environment
			// as "counter".
			executionCounter = storage.addProcess(processName, null, sessionId, instanceId, version);
			env.put("counter", Long.toString(executionCounter));
		}
		ProcessContext pc = engine.getProcessContext();
		/**
		 * Set process context transient data.
		 */
		if (pc.getState() == ProcessContext.INITIAL_STATE || pc.getState() == ProcessContext.WAIT_STATE || pc.getState() == ProcessContext.WORKING_STATE) {
			// Transient data (EJB context, JNDI context, data engine, class loader) is set only
			// for initial, wait or working contexts.
			engine.setEJBContext(ejbContext);

			pc.setInitialContext(initialContext);
			pc.setDataEngine(dataEngine);
			pc.setClassLoader(classLoader);
		}
		try {
			ProcessRuntime runtime = (ProcessRuntime) initialContext.lookup("java:/comp/env/services/processRuntime");
			if (runtime != null)
				runtime.setProcessContext(pc);
		} catch (Exception x) {
			x.printStackTrace();
		}
		// Order matters: the transaction starts before persistent messages are loaded so their
		// reads belong to it, and lastEngine is set before loadRuntimeValues because updateTrace
		// uses it.
		startTransaction();
		loadPersistentMsg(engine);
		lastEngine = engine;
		loadRuntimeValues(pc, processName);
		// Native code gets the current engine and its runtime is cleared so nothing carries over
		// from the previous execution of this instance.
		if (nativeJavaInstance != null) {
			nativeJavaInstance.setProcessEngine(engine);
			nativeJavaInstance.setProcessRuntime(null);
		}
		if ((stderrTrace & 2) == 2) {
			DomainProxyMapper.printMessage("Using engine " + engine);
			NormalizedMessage env = engine.getProcessContext().getMessage("Environment");
			DomainProxyMapper.printMessage("Initial environment " + Integer.toHexString(env.getContent().hashCode())
					+ "\n" + env, null);
		}
		return engine;
	}

	// Loads the stored engine without the state checks or new-engine setup of getProcessEngine.
	// The instance lock is released when no engine is found or on failure; otherwise the caller
	// must release it.
	ProcessEngine getStoredEngine(String id) {
		ProcessEngine engine = null;
		if (id == null)
			return null;
		try {
			lock();
			// The lookup uses the sessionId field; id is only checked for null.
			engine = storage.getProcessContext(processName, sessionId);
			if (engine != null)
				savedSequence = engine.getProcessContext().getSequence();
			if (engine == null) {
				unlock();
				return null;
			}
			// Transient EJB context is restored on both the engine and its context.
			engine.ejbContext = ejbContext;
			engine.getProcessContext().setEJBContext(ejbContext);
			String instanceId = null;
			if (ejbContext instanceof Container) {
				instanceId = ((Container) ejbContext).getObjectHandler();
				if (instanceId != null) {
					int idx = instanceId.indexOf("/");
					instanceId = instanceId.substring(0, idx);
				}
			}
			storage.awakeProcess(processName, sessionId, version, instanceId);
		} catch (Exception x) {
			unlock();
			x.printStackTrace();
		}
		if (nativeJavaInstance != null)
			nativeJavaInstance.setProcessEngine(engine);
		return engine;
	}

	/**
	 * @stereotype Implicit
	 */
	public Storage getStorage() {
		return storage;
	}

	public long getExecutionCounter() {
		return executionCounter;
	}

	/**
	 * get the BPM task storage, created on first use.
	 * 
	 * @stereotype Implicit
	 */
	public WorkStorage getWorkStorage() throws Exception {
		// Created on first use with the storage connection, so storage must exist.
		if (workStorage == null) {
			workStorage = new WorkStorage(storage.getConnection());
		}
		return workStorage;
	}

	/**
	 * method called by the GUI to originate a new process from user interface
	 * (no initial message).
	 */
	public String startWork(String user) throws Exception {
		return startWork(user, null, null);
	}

	/**
	 * method called by the GUI to originate a new process from user interface
	 * (no initial message). Default rights and timers can be set by
	 * perm/timers.
	 */
	public String startWork(String user, String perms, List timers) throws Exception {
		// Updated timers are accepted only when the list has as many entries as timedActions, and
		// used only if at least one backer reports a change; getTimedActions consumes them once.
		if (timers != null && timers.size() == timedActions.size()) {
			List updTimers = new ArrayList();
			boolean updated = false;
			Iterator it = timers.iterator();
			while (it.hasNext()) {
				TimerBacker tb = (TimerBacker) it.next();
				updTimers.add(tb.getUpdateTimedActivity());
				if (tb.isUpdated())
					updated = true;
			}
			if (updated)
				tempTimedActions = updTimers;
		}
		/**
		 * create session Id
		 */
		sessionId = UniqueId.toHexString(UniqueId.createId());
		sessionCreated = true;
		/**
		 * Start process time statistics
		 */
		processStartTime = System.currentTimeMillis();
		/**
		 * Get Process trace mode
		 */
		getStderrTrace();
		// The engine is built as a new session with the user recorded as initiator and work user
		// before onMessage(null) runs it.
		ProcessEngineExecution engine = null;
		try {
			engine = (ProcessEngineExecution) getProcessEngine(null);
			if (traceSession != null) {
				traceSession.setProcessEngine((ProcessEngine) engine);
				ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
				exec.fill(ExecStart.USER, user, null);
				exec.toXml();
			}
			ProcessContext pctx = engine.getProcessContext();
			addExecProperties((DomMappedRecord) pctx.getMessage("Environment").getContent(), user, "initiator");
			engine.setDispatcher(this);
			pctx.setWorkUser(user);
			pctx.setWorkPermissions(perms);
			engine.onMessage(null);
			afterExecution((ProcessEngine) engine, null, false, false);
		} catch (Exception x) {
			if ((x instanceof ExitException) == false)
				x.printStackTrace();
			// Errors are rethrown by afterExecution with runtime set, so a FaultException reaches
			// the caller wrapped in an EJBException.
			afterExecution((ProcessEngine) engine, x, true, true);
		}
		return engine.getProcessContext().getProcessId();
	}

	/**
	 * method called by the GUI to get the data of the activity form
	 */
	public List getWorkValues(ActivityBacker ab) throws Exception {
		// Builds the form values from the stored context, then closes any open transaction, keeps
		// the state and stores it. The finally block releases the lock taken by getStoredEngine; a
		// missing engine returns null.
		sessionId = ab.getSessid();
		try {
			ProcessEngine engine = getStoredEngine(sessionId);
			if (engine == null)
				return null;
			NormalizedMessage nm = getFormNormalizedMessage(ab, engine.getProcessContext());
			List wv = GenUtility.getWorkForm(nm);
			engine.setDispatcher(this);
			/**
			 * Try to close any open transaction (e.g. if you exit the form).
			 */
			ProcessContext ctx = engine.getProcessContext();
			// close may change the context state, so it is saved and put back.
			int state = ctx.getState();
			ctx.close();
			ctx.setState(state);
			ctx.clean();
			/**
			 * Press state in the storage.
			 */
			ProcessDescription pd = new ProcessDescription(engine);
			try {
				storage.updateProcess(pd);

			} catch (Exception sx) {
				sx.printStackTrace();
			}
			return wv;
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		} finally {
			unlock();
		}
	}

	/**
	 * method called by the GUI to set the data and complete activity
	 */
	public boolean setWorkValues(ActivityBacker ab, List values) throws Exception {
		// Runs the process with the submitted form values as input message, loading the engine
		// through getProcessEngine under the process lock, and completes the work item in the
		// finally block with the error or exit reason.
		sessionId = ab.getSessid();
		getStderrTrace();
		Throwable error = null;
		ProcessEngineExecution engine = null;
		try {
			lockProcess();
			engine = (ProcessEngineExecution) getProcessEngine(sessionId);
			// With no engine, ab is set to null so the finally block skips work completion.
			if (engine == null) {

				ab = null;
				return false;
			}
			if (traceSession != null)
				traceSession.setProcessEngine((ProcessEngine) engine);

			NormalizedMessage in = getFormNormalizedMessage(ab, engine.getProcessContext());
			GenUtility.setWorkForm(values, in);
			addExecProperties(in, ab.getUser());
			MessageDetail detail = null;
			String recName = in.getName();
			for (int i = 0; i < receiveMessageDetail.length; i++) {
				if (receiveMessageDetail[i].getName().equals(recName)
						&& receiveMessageDetail[i].isProcessInput() == true) {
					detail = receiveMessageDetail[i];
					break;
				}
			}
			// The form's message must be a process input, since its MessageDetail supplies the
			// attachment list.
			String[] att = detail.getAttachment();
			engine.setDispatcher(this);

			ProcessContext pctx = engine.getProcessContext();

			if (att != null) {
				for (int i = 0; i < att.length; i++) {
					// An attachment spec is "name" for a blob or "name:key/record" for a record:
					// "invoice:billing/Invoice" gives attName "invoice" and deName
					// "billing/Invoice".
					int sep = att[i].indexOf(':');
					String attName = att[i];
					String deName = null;
					if (sep != -1) {
						/** record */
						attName = att[i].substring(0, sep);
						deName = att[i].substring(sep + 1);
					}
					/**
					 * can be null if attachments are from work item automatic
					 * definition
					 */
					NormalizedMessage attachment = pctx.getMessage(attName);
					BlobContainer bc = null;
					if (deName == null) {
						boolean add = false;
						if (attachment == null) {
							attachment = new NormalizedMessage(attName);
							bc = new BlobContainer(processName, sessionId, attName);
							attachment.setContent(bc);
							add = true;
						} else
							bc = (BlobContainer) attachment.getContent();
						// A blob attachment is added to the context only when the storage has a
						// stored blob for it.
						if (storage.fillBlobContainer(bc) == true) {
							bc.fromStorage((ProcessEngine) engine);
							if (add)
								pctx.addMessage(attachment);
						}
					} else {
						/** record attachments */
						bc = new BlobContainer(processName, sessionId, attName);

						if (storage.fillBlobContainer(bc) == true) {
							bc.fromStorage((ProcessEngine) engine);
							// A record attachment's stored file is parsed with the default charset
							// and becomes the message content.
							byte[] btxt = FileContent.getContent(bc.getFile());
							sep = deName.indexOf('/');
							String key = deName.substring(0, sep);
							DomMappedRecord record = (DomMappedRecord) dataEngine
									.getMappedRecord(deName.substring(sep + 1), key);
							record.parse(new String(btxt));
							if (attachment == null) {
								attachment = new NormalizedMessage(attName);
								attachment.setUri("record:" + deName);
								pctx.addMessage(attachment);
							}
							attachment.setContent(record);
						}
					}
					if (attachment != null) {
						addExecProperties(attachment, ab.getUser());
						DomMappedRecord props = attachment.getProperties();
						// Size and time properties are written only when positive.
						if (bc.getSize() > 0)
							props.put("size", Long.toString(bc.getSize()));
						if (bc.getModifiedTime() > 0)
							props.put("messageTime", GenUtility.formatTime(bc.getModifiedTime()));
					}
				}
			}
			engine.getProcessContext().setWorkUser(ab.getUser());
			engine.getProcessContext().setWorkPermissions(ab.getPermissions());
			engine.onMessage(in);
			afterExecution((ProcessEngine) engine, null, false, false);
			return true;
		} catch (Exception x) {
			// An ExitException is a normal end and is not passed to the work storage as an error.
			if ((x instanceof ExitException) == false)
				error = x;
			afterExecution((ProcessEngine) engine, x, true, false);
			return true;
		} finally {
			if (ab != null) {
				// Without an error, the final context state is reported to the work storage as an
				// ExitException message: "aborted", "terminated" or "async".
				if (error == null) {
					ProcessContext ctx = engine.getProcessContext();
					if (ctx.getState() == ProcessContext.ABORTED_STATE)
						error = new ExitException("aborted");
					else if (ctx.getState() == ProcessContext.TERMINATED_STATE)
						error = new ExitException("terminated");
					else if (ctx.getState() == ProcessContext.WAIT_STATE)
						error = new ExitException("async");
				}
				ab.setProcessVersion(version);
				getWorkStorage().setDebug(ab.getDebug());
				getWorkStorage().complete(ab, error);
			}
			unlockProcess();
		}
	}

	// Forces a stored session into a state. Terminated or aborted states also remove timers and
	// correlations. Returns false only when no stored engine exists; failures are printed and
	// still return true. The finally block releases the getStoredEngine hold.
	public boolean changeState(String sess, int state) {
		sessionId = sess;
		try {
			ProcessEngine engine = getStoredEngine(sessionId);
			if (engine == null)
				return false;
			engine.setDispatcher(this);
			ProcessContext ctx = engine.getProcessContext();
			/**
			 * Try to close any open transaction (e.g. if you exit the form).
			 * Now set the new state
			 */
			ctx.close();
			ctx.setState(state);
			boolean ended = false;
			if (state == ProcessContext.TERMINATED_STATE || state == ProcessContext.ABORTED_STATE)
				ended = true;
			if (ended) {
				removeTimer(sessionId);
				ctx.clean();
			}
			/**
			 * Press state in the storage.
			 */
			ProcessDescription pd = new ProcessDescription(engine);
			try {
				storage.updateProcess(pd);
				if (ended)
					storage.removeCorrelations(processName, sessionId);
			} catch (Exception sx) {
				sx.printStackTrace();
			}
		} catch (Exception x) {
			x.printStackTrace();
			return true;
		} finally {
			unlock();
		}
		return true;
	}

	// Loads the session (taking the instance lock) and delegates; the inner setSuspend releases
	// the lock in its finally block.
	public boolean setSuspend(String sess, boolean how, long until) throws Exception {
		sessionId = sess;
		ProcessEngine engine = null;
		try {
			engine = getStoredEngine(sessionId);
			if (engine == null)
				return false;
			setSuspend(engine, how, until);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		}
	}

	// Suspends or resumes the context; timers and storage change only when suspend or unsuspend
	// reports that the state changed.
	void setSuspend(ProcessEngine engine, boolean how, long until) throws Exception {
		try {
			ProcessContext ctx = engine.getProcessContext();
			boolean didit = false;
			if (how == true)
				didit = ctx.suspend();
			else
				didit = ctx.unsuspend();
			if (didit == true) {
				if (how == true) {
					// Suspension cancels all session timers. A positive until, an absolute time in
					// ms, creates an "unsuspend" timer: until = now + 60000 gives a 60000 ms delay
					// with info "sid seq unsuspend", which ejbTimeout recognises by its third
					// token.
					removeTimer(sessionId);
					ctx.close();
					/**
					 * create an unsuspend timer if a limit is given.
					 */
					if (until > 0) {
						TimerService ts = ejbContext.getTimerService();
						StringBuilder sb = new StringBuilder(sessionId);
						sb.append(' ').append(Integer.toString(ctx.getSequence()));
						sb.append(" unsuspend");
						ts.createTimer(until - System.currentTimeMillis(), sb.toString());
					}
				} else {
					/**
					 * on unsuspend reset the timers
					 */
					if (engine.getTimers() != null) {
						TimerService ts = ejbContext.getTimerService();
						Iterator it = engine.getTimers().values().iterator();
						while (it.hasNext()) {
							TimedActivity tp = (TimedActivity) it.next();
							if (tp.getState() != 1)
								continue;
							StringBuilder sb = new StringBuilder(sessionId);
							if (tp.getScope()) {
								sb.append(' ').append(Integer.toString(tp.getSequence()));
							}
							ts.createTimer(tp.getEnd() - System.currentTimeMillis(), sb.toString());
						}

					}
					/**
					 * on unsuspend reset the due timers
					 */
					if (interactive.get(Integer.toString(savedSequence)) != null) {
						Map due = new HashMap();
						Iterator it = interactive.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							int seq = Integer.parseInt(key);
							long tl = engine.getTimeLimit(seq);
							if (tl > 0)
								due.put(key, new Long(tl));
						}
						getWorkStorage().updateDue(processName, sessionId, due);
					}
				}
				/**
				 * Press state in the storage.
				 */
				ProcessDescription pd = new ProcessDescription(engine);
				try {
					storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		} finally {
			// Releases the hold taken by getStoredEngine, including when ejbTimeout calls this
			// during an unsuspend timer.
			unlock();
		}
	}

	// Replays a session either from its stored context, rewinding from start to stop while
	// skipping the listed activities, or, when only the raw trigger message was stored, by running
	// that message again. Errors go through afterExecution without rethrow, so the result is true
	// unless there is nothing to replay.
	public boolean replay(String id, int start, int stop, List skip, int endState) throws Exception {
		sessionId = id;
		ProcessEngineExecution engine = null;
		try {
			/**
			 * replay from saved context or from raw message database saved
			 * version
			 */
			engine = (ProcessEngineExecution) getProcessEngine(sessionId, true);
			if (stderrTrace > 0) {
				if (initialRawMessage != null)
					System.err.println("Replay from initial message " + initialRawMessage.getClass());
				else
					System.err.println("Replay context from " + start + " to " + stop + " skip " + skip);
			}
			if (engine == null) {
				if (initialRawMessage == null)
					return false;
				// The replay from message runs as a new session; session2replay keeps the old id
				// so stored blobs can be restored into the replayed message.
				sessionId = null;
				session2replay = id;
				return replayFromMessage(initialRawMessage);
			}
			ProcessDescription pd = storage.getProcess(processName, sessionId);
			lastMessage = pd.getLastMessage();
			engine.setDispatcher(this);

			ProcessContext pctx = engine.getProcessContext();
			// start must be among the activities already executed in the stored context.
			if (pctx.executedActivities.contains(new Integer(start)) == false) {
				System.err.println("ProcessEngine.replay executedActivities " + pctx.executedActivities);
				throw new IllegalArgumentException("Not yet executed " + start);
			}
			/** define context transient data */
			((ProcessEngine) engine).setEJBContext(ejbContext);
			pctx.setInitialContext(initialContext);
			pctx.setDataEngine(dataEngine);
			pctx.setClassLoader(classLoader);
			// Timers of the old run are cancelled before rewinding.
			removeTimer(sessionId);

			/** rewind before the trace initialization which needs the stack element */
			((ProcessEngine) engine).setStackElement(pctx.rewind(start, stop, skip, endState));

			if (traceSession != null) {
				traceSession.setProcessEngine((ProcessEngine) engine);
				ExecStart exec = (ExecStart) traceSession.createExecRecord(ExecStart.class);
				exec.fill(ExecStart.REPLAY, null, null);
				exec.toXml();
			}
			((ProcessEngine) engine).replay(start, stop, skip, endState);
			afterExecution((ProcessEngine) engine, null, false, false);
		} catch (Exception x) {
			if ((x instanceof ExitException) == false)
				x.printStackTrace();
			afterExecution((ProcessEngine) engine, x, true, false);
		}
		return true;
	}

	/**
	 * replay from the saved initial trigger message instead of the process
	 * context
	 */
	private boolean replayFromMessage(Object msg) throws Exception {
		// The entry point is found by reflection on the runtime class: public onMessage(Message)
		// for JMS messages, public onRequest(Object) otherwise. An InvocationTargetException is
		// unwrapped to its Exception cause before printing and rethrowing.
		if (msg instanceof Message) {
			try {
				if (stderrTrace > 0) {
					System.err.println("replayFromMessage calling onMessage");
				}
				Class[] pars = { Message.class };
				Method execute = getClass().getMethod("onMessage", pars);
				Object[] args = new Object[1];
				args[0] = msg;
				execute.invoke(this, args);
				return true;
			} catch (Exception e) {
				Exception x = e;
				if (x instanceof InvocationTargetException && x.getCause() instanceof Exception)
					x = (Exception) x.getCause();
				x.printStackTrace();
				throw x;
			}
		}
		try {
			if (stderrTrace > 0) {
				System.err.println("replayFromMessage calling onRequest");
			}
			Class[] pars = { Object.class };
			Method execute = getClass().getMethod("onRequest", pars);
			Object[] args = new Object[1];
			args[0] = msg;
			execute.invoke(this, args);
			return true;
		} catch (Exception e) {
			Exception x = e;
			if (x instanceof InvocationTargetException && x.getCause() instanceof Exception)
				x = (Exception) x.getCause();
			x.printStackTrace();
			throw x;
		}
	}

	/**
	 * restores the stored blob content into the file of the replayed
	 * StreamMessage message
	 */
	private void createReplayedMessageContent(Object msg, String sid) throws Exception {
		// Acts only during a replay from message (session2replay set) and only for stream
		// messages.
		if (session2replay == null)
			return;
		if (msg instanceof StreamMessageBase == false)
			return;
		StreamMessageBase jeefs = (StreamMessageBase) msg;
		String jeefsFile = (String) jeefs.getObjectProperty("FileName");
		// The target path is zenvizo.base/bpm/<process>/<sid>/<FileName>; a FileName whose
		// canonical path leaves the session directory, such as "../other/x", is refused.
		String fn = System.getProperty("zenvizo.base") + "/bpm/" + processName + "/" + sid + "/" + jeefsFile;
		fn = fn.replace('/', File.separatorChar);
		File baseDir = new File(
				(System.getProperty("zenvizo.base") + "/bpm/" + processName + "/" + sid).replace('/', File.separatorChar));
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!new File(fn).getCanonicalPath().startsWith(basePath))
			throw new IllegalArgumentException("Invalid file name " + jeefsFile);
		// The blob stored for the replayed session under this file name is written to fn; the
		// message points at fn whether or not a blob was found.
		boolean found = storage.getBlobByFileName(processName, session2replay, jeefsFile, fn);
		if (stderrTrace > 0) {
			System.err.println("createReplayedMessageContent " + fn + " for message " + jeefsFile + " foundBlob "
					+ found);
		}
		Delegate.setContent(jeefs, new File(fn));
	}

	private NormalizedMessage getFormNormalizedMessage(ActivityBacker ab, ProcessContext pctx) throws Exception {
		// The form is registered under "activity/branch", or "activity/" without branch: activity
		// "approve" gives "approve/".
		StringBuffer sb = new StringBuffer(ab.getActivity());
		sb.append("/");
		if (ab.getBranch() != null)
			sb.append(ab.getBranch());
		String uri = (String) workForms.get(sb.toString());
		// The form uri's part after its first ':' is the data engine name of the input message the
		// form fills.
		int sep = uri.indexOf(":");
		String recName = uri.substring(sep + 1);

		String msgName = null;
		for (int i = 0; i < receiveMessageDetail.length; i++) {
			if (receiveMessageDetail[i].getDataEngineName().equals(recName)
					&& receiveMessageDetail[i].isProcessInput() == true) {
				msgName = receiveMessageDetail[i].getName();
				break;
			}
		}
		NormalizedMessage nm = pctx.getMessage(msgName);
		// A missing form message is created only while the process is initial, waiting or working;
		// otherwise a ProcessTimeoutException reports the state.
		if (nm == null) {
			if (pctx.getState() != ProcessContext.INITIAL_STATE && pctx.getState() != ProcessContext.WAIT_STATE && pctx.getState() != ProcessContext.WORKING_STATE) {
				throw new ProcessTimeoutException("", pctx.getSequence(), pctx.getStateString());
			}
			nm = new NormalizedMessage(msgName);
			nm.createContent(uri, pctx, false);
			pctx.addMessage(nm);
		}
		return nm;
	}

	/**
	 * ends the execution: ends the transaction, saves the persistent
	 * messages, updates the process state in the storage, sends the
	 * notifications and unlocks the instance. If rethrow is true the
	 * exception is thrown again, wrapped in an EJBException if runtime is
	 * true.
	 */
	protected void afterExecution(ProcessEngine engine, Exception x, boolean rethrow, boolean runtime)
			throws FaultException {

		// The user durations are closed for both the CEP start event and the context's statistics
		// event before any end work.
		endUserExecutionEvent(processStart);

		ProcessContext ctx = null;
		ProcessDescription pd = null;
		if (engine != null) {
			ctx = engine.getProcessContext();
			endUserExecutionEvent(ctx.getExecutionEvent());
			// Alerts accumulated in notifBody during the run are sent before the transaction ends.
			sendAlertNotification(ctx);
			/**
			 * Handle UserTransaction
			 */
			try {
				// A failing transaction end becomes the error when there was none, and the context
				// transaction is still ended; a failure there replaces the error.
				endTransaction(ctx, x);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (x == null)
					x = ex;
				try {
					ctx.endTransaction(true);
				} catch (Exception tx) {
					x = tx;
				}
			}
			/**
			 * saves persistent msg
			 */
			try {
				// Persistent messages are saved according to the outcome and closed before the
				// context itself is closed.
				savePersistentMsg(engine, x);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			engine.restoreMainProcessContext();
			ctx.close();
		}
		if (stderrTrace > 0 && engine != null) {

			engine.traceActivity("Execution ended ", x);

			if ((stderrTrace & 2) == 2) {
				if (ctx != null && ctx.getMessage("Environment") != null) {

					StringBuilder builder = new StringBuilder();
					builder.append("Environment ");
					builder.append(ProcessEngine.objectToString(ctx.getMessage("Environment").getContent()));
					engine.traceActivity(builder.toString());
				}
			}
		}
		// Fills the container's execution log fields from the context and error.
		fillExecutionContext(ctx, x);
		String discard = null;
		String userError = null;
		String userStatus = null;
		if (ctx != null) {
			if (ctx.getMessage("Environment") != null) {
				DomMappedRecord env = (DomMappedRecord) ctx.getMessage("Environment").getContent();

				// Environment values set during the run: discardHistory, userError (reported as
				// "user-fault : ...") and, only without userError, userStatus ("user-stat : ...").
				discard = (String) env.getFirstValue("discardHistory");

				userError = (String) env.getFirstValue("userError");
				if (userError != null)
					userError = "user-fault : " + userError;
				else {
					userStatus = (String) env.getFirstValue("userStatus");
					if (userStatus != null)
						userStatus = "user-stat : " + userStatus;
				}
			}
		}
		boolean discardHistory = false;
		boolean discardContext = false;
		boolean discardTraces = false;
		// Precedence is context, then all, then traces; "traces" is read only from the
		// Environment. Example: Environment "traces" with dropHistory "all" selects
		// discardHistory, since the "all" test runs first.
		if ("context".equalsIgnoreCase(discard) || "context".equalsIgnoreCase(dropHistory)) {
			/**
			 * Discard context & traces.
			 */
			discardContext = true;
		} else if ("all".equalsIgnoreCase(discard) || "all".equalsIgnoreCase(dropHistory)) {
			/**
			 * Discard calls history
			 */
			discardHistory = true;
		} else if ("traces".equalsIgnoreCase(discard)) {
			/**
			 * Discard traces
			 */
			discardTraces = true;
		}
		// discardContextOnError drops the context on any error that is not an ExitException.
		if (discardContextOnError == true && x != null && (x instanceof ExitException) == false)
			discardContext = true;
		// Success: ctx is used directly, so this branch expects an engine.
		if (x == null) {
			ctx.setCurrentActivity("End");
			removeTimer(sessionId);
			ctx.setState(ProcessContext.TERMINATED_STATE);
			ctx.updateBI();
			ctx.clean();
			if (realTraceSession != null) {
				/**
				 * Forces the dump of traces even if trace level is zero
				 */
				int tmpTrace = trace;
				if (trace == 0)
					trace = 3;
				ExecEnd exec = (ExecEnd) realTraceSession.createExecRecord(ExecEnd.class);
				exec.fill(null);
				exec.toXml();
				trace = tmpTrace;
			}
			// A description without engine stores the process row without its context.
			pd = new ProcessDescription(engine);
			if (discardContext)
				pd.setProcessEngine(null);
			if (realTraceSession != null && (discardContext || discardHistory || discardTraces))
				realTraceSession.discardTrace();
			try {
				// Full discard deletes the process row, and its correlations when the process
				// defines any; otherwise the row is updated, in faulted state when userError was
				// set.
				if (discardHistory) {
					/**
					 * Clean the database.
					 */
					storage.removeProcess(processName, sessionId);
					if (engine.getDispatcher().hasCorrelations())
						storage.removeCorrelations(processName, sessionId);
				} else {
					if (userError != null) {
						ctx.setState(ProcessContext.FAULTED_STATE);
						pd.setState(userError);
						pd.setStateId(ProcessContext.FAULTED_STATE);
					} else if (userStatus != null)
						pd.setState(userStatus);
					storage.updateProcess(pd);
				}
			} catch (Exception sx) {
				sx.printStackTrace();
			}
			// The session work directory gets its ".finished" marker before statistics are logged.
			markFinished();
			endExecutionEvent(engine.getProcessContext().getExecutionEvent(), ctx.getStateString());
			logProcessEvent(engine.getProcessContext().getExecutionEvent());
			engine = null;
			// Work items are completed only for processes with interactive activities; a failure
			// there is thrown as the FaultException "complete WorkFlow".
			if (interactive.size() > 0) {
				ActivityBacker ab = new ActivityBacker();
				ab.setProcess(processName);
				ab.setSessid(sessionId);
				if (ctx != null)
					ab.setUser(ctx.getWorkUser());
				try {
					getWorkStorage().complete(ab, null);
				} catch (Exception wx) {
					FaultException wfex = new FaultException("complete WorkFlow", 0, "WorkFlow");
					throw wfex;
				}
			}
			unlock();
			fireProcessEnd(null);
			return;
		} else if (x instanceof ExitException && "replay".equals(x.getMessage())) {
			// The replay end state decides how the replayed run is closed: faulted becomes a
			// FaultException, wait an "async" exit, terminated, aborted and suspended a
			// "terminate" exit; any other value also terminates and resets replayEndState to -1.
			switch (engine.getProcessContext().replayEndState) {
			case ProcessContext.FAULTED_STATE:
				x = new FaultException("replay", ctx.getSequence(), "replay");
				break;
			case ProcessContext.WAIT_STATE:
				x = new ExitException("async");
				break;
			case ProcessContext.TERMINATED_STATE:
			case ProcessContext.ABORTED_STATE:
			case ProcessContext.SUSPENDED_STATE:
				x = new ExitException("terminate");
				break;
			default:
				x = new ExitException("terminate");
				engine.getProcessContext().replayEndState = -1;
				break;
			}
		}
		if (x instanceof ExitException) {
			/**
			 * terminated or async ? do not remove the stored process
			 */
			if (("terminate".equals(x.getMessage()) == false && ("aborted".equals(x.getMessage()) == false))) {
				/**
				 * Save process context.
				 */
				ctx.setCurrentActivity("Pend");
				// Any exit other than "terminate" or "aborted" (such as "async") leaves the
				// process waiting, with the pending time written to "sleepTime" in the
				// Environment.
				ctx.setState(ProcessContext.WAIT_STATE);
				DomMappedRecord env = (DomMappedRecord) ctx.getMessage("Environment").getContent();
				env.put("sleepTime", Long.toString(System.currentTimeMillis()));
				if (traceSession != null)
					traceSession.recordPassivate();
				pd = new ProcessDescription(engine);
				/**
				 * set the earliest pending timer end as the process timeout.
				 */
				if (engine.getTimers() != null) {
					// The earliest end among pending timers (state 1) becomes the stored timeout:
					// pending ends 1000 and 500 plus a finished one at 100 give 500; none pending
					// stores no timeout.
					long to = Long.MAX_VALUE;
					Iterator it = engine.getTimers().values().iterator();
					while (it.hasNext()) {
						TimedActivity tp = (TimedActivity) it.next();
						if (tp.getState() == 1 && tp.getEnd() < to)
							to = tp.getEnd();
					}
					if (to != Long.MAX_VALUE)
						pd.setTimeout(to);
				}
				try {
					storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			} else {
				// A terminate or abort ends the session: timers removed, state from the replay end
				// state when positive, else terminated or aborted; an aborted run skips updateBI.
				removeTimer(sessionId);

				if (engine.getProcessContext().replayEndState > 0)
					ctx.setState(engine.getProcessContext().replayEndState);
				else if ("terminate".equals(x.getMessage())) {
					ctx.setCurrentActivity("End");
					ctx.setState(ProcessContext.TERMINATED_STATE);
				} else {
					ctx.setCurrentActivity("Abort");
					ctx.setState(ProcessContext.ABORTED_STATE);
				}
				if (ctx.getState() != ProcessContext.ABORTED_STATE)
					ctx.updateBI();
				ctx.clean();

				if (realTraceSession != null) {
					/** Forces the dump of traces even if trace level is zero */
					int tmpTrace = trace;
					if (trace == 0)
						trace = 3;
					ExecEnd exec = (ExecEnd) realTraceSession.createExecRecord(ExecEnd.class);
					exec.fill(null);
					exec.toXml();
					trace = tmpTrace;
				}
				pd = new ProcessDescription(engine);
				if (discardContext)
					pd.setProcessEngine(null);
				if (realTraceSession != null && (discardContext || discardHistory || discardTraces))
					realTraceSession.discardTrace();
				try {
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else {
						if (userError != null) {
							ctx.setState(ProcessContext.FAULTED_STATE);
							pd.setState(userError);
							pd.setStateId(ProcessContext.FAULTED_STATE);
						} else if (userStatus != null)
							pd.setState(userStatus);
						else if (ctx.getState() == ProcessContext.ABORTED_STATE) {
							pd.setState ("aborted");
							pd.setStateId(ProcessContext.ABORTED_STATE);
						}
						storage.updateProcess(pd);
					}
				} catch (Exception sx) {
					sx.printStackTrace();
				}
				markFinished();

				/** throw Abort exception */
				if ("aborted".equals(x.getMessage())) {
					endExecutionEvent(engine.getProcessContext().getExecutionEvent(), "aborted");
					logProcessEvent(engine.getProcessContext().getExecutionEvent());
					engine = null;
					unlock();
					fireProcessEnd ("aborted");
					throw (ExitException) x;
				}

				// After terminate the session id is cleared, so the statistics event below carries
				// a null session id.
				sessionId = null;
			}
			endExecutionEvent(engine.getProcessContext().getExecutionEvent(), ctx.getStateString());
			logProcessEvent(engine.getProcessContext().getExecutionEvent());
			engine = null;
			unlock();
			fireProcessEnd(null);
		} else if (x instanceof FaultException) {
			// A fault is printed, may disable the process, and becomes the engine's execution
			// report when it has none.
			System.err.println(GenUtility.errorToString(x));
			checkDisable(x);
			if (engine != null && engine.getExecutionReport() == null)
				engine.setExecutionReport(x);
			if (ctx != null) {
				if(isAborted ())
					ctx.setCurrentActivity("Abort");
				else
					ctx.setCurrentActivity("Error");
				removeTimer(sessionId);
				// Notifications are chosen by the fault name.
				checkNotify(ctx, ((FaultException) x).getName(), x.getMessage());
				pd = new ProcessDescription(engine);

				// Package prefixes are removed from the exception text stored in the state column.
				String xmsg = cleanupException(x);

				// The stored state follows the fault type: format errors are input errors; content
				// errors from "send(" are output errors and others input errors; timeouts are
				// expired and also drop correlations so a new instance can start; a container stop
				// is aborted; anything else is faulted.
				if (x instanceof MessageFormatException) {
					ctx.setState(ProcessContext.INPUT_ERROR_STATE);
					pd.setState(ProcessContext.stateString[ProcessContext.INPUT_ERROR_STATE] + " : " + xmsg);
					pd.setStateId(ProcessContext.INPUT_ERROR_STATE);
				} else if (x instanceof MessageContentException) {
					MessageContentException mx = (MessageContentException) x;
					if (mx.getName().startsWith("send(")) {
						ctx.setState(ProcessContext.OUTPUT_ERROR_STATE);
						pd.setState(ProcessContext.stateString[ProcessContext.OUTPUT_ERROR_STATE] + " : " + xmsg);
						pd.setStateId(ProcessContext.OUTPUT_ERROR_STATE);
					} else {
						ctx.setState(ProcessContext.INPUT_ERROR_STATE);
						pd.setState(ProcessContext.stateString[ProcessContext.INPUT_ERROR_STATE] + " : " + xmsg);
						pd.setStateId(ProcessContext.INPUT_ERROR_STATE);
					}
				} else if (x instanceof ProcessTimeoutException) {
					ctx.setState(ProcessContext.EXPIRED_STATE);
					pd.setState(ProcessContext.stateString[ProcessContext.EXPIRED_STATE] + " : " + xmsg);
					pd.setStateId(ProcessContext.EXPIRED_STATE);
					try {
						/**
						 * when a process is on timeout, remove the
						 * correlations, so a new one can be instantiated.
						 */
						storage.removeCorrelations(processName, sessionId);
					} catch (Exception sx) {
						sx.printStackTrace();
					}
				} else if (isAborted ()) {
					ctx.setState(ProcessContext.ABORTED_STATE);
					pd.setState(ProcessContext.stateString[ProcessContext.ABORTED_STATE] + " : " + xmsg);
					pd.setStateId(ProcessContext.ABORTED_STATE);
				} else {
					ctx.setState(ProcessContext.FAULTED_STATE);
					pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + xmsg);
					pd.setStateId(ProcessContext.FAULTED_STATE);
				}
				ctx.updateBI();
				ctx.clean();
				if (discardContext) {
					pd.setProcessEngine(null);
					if (realTraceSession != null)
						realTraceSession.discardTrace();
				}
				try {
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else
						storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			} else if (sessionId != null && (x instanceof MessageFormatException) == false
					&& (x instanceof CorrelationViolationException) == false) {
				/**
				 * Error before the ProcessEngine is called.
				 */
				try {
					if (sessionSaved == false) {
						pd = storage.getProcess(processName, sessionId);
						pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + x.toString());
						pd.setStateId(ProcessContext.FAULTED_STATE);
						if (discardContext) {
							pd.setProcessEngine(null);
							if (realTraceSession != null)
								realTraceSession.discardTrace();
						}
					}
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else {
						if (sessionSaved == false)
							storage.updateProcess(pd);
					}
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			}
			if (realTraceSession != null) {
				/** Forces the dump of traces even if trace level is zero */
				int tmpTrace = trace;
				if (trace == 0)
					trace = 3;

				ExecEnd exec = (ExecEnd) realTraceSession.createExecRecord(ExecEnd.class);
				exec.fill(x);
				exec.toXml();
				trace = tmpTrace;
			}
			// The duplicate marker is reset so the same content can be sent again after a failure,
			// except for duplicates and correlation violations; the fault message must not be null
			// here.
			if (skipDuplicate != null
					&& ((x instanceof CorrelationViolationException) == false
							&& (x.getMessage().startsWith("Message already processed") == false))) {
				if ("true".equals(System.getProperty("CORRELATION_DEBUG")))
					System.err.println("Reset duplicate(1) for " + processName);
				dataEngine.resetDuplicate(skipDuplicate, processName);
			}
			markFinished();
			if (engine != null) {
				endExecutionEvent(engine.getProcessContext().getExecutionEvent(), ctx.getStateString());
				logProcessEvent(engine.getProcessContext().getExecutionEvent());
			}
			unlock();
			engine = null;
			sessionId = null;
			fireProcessEnd(x.toString());
			// With runtime the fault is wrapped in an EJBException with cause; otherwise the
			// FaultException itself is thrown.
			if (rethrow) {
				if (runtime) {
					EJBException ex = new EJBException(x.toString());
					ex.initCause(x);
					throw ex;
				}
				throw (FaultException) x;
			}
		} else if (x instanceof RuntimeException) {
			// Runtime exceptions follow the fault handling without per-type states: the state is
			// always faulted and the duplicate marker is always reset.
			if (x instanceof InvocationTargetException && x.getCause() != null)
				DomainProxyMapper.printMessage(GenUtility.errorToString(x.getCause()), null);
			else
				DomainProxyMapper.printMessage(GenUtility.errorToString(x), null);
			checkDisable(x);
			if (engine != null && engine.getExecutionReport() == null)
				engine.setExecutionReport(x);
			if (ctx != null) {
				ctx.setCurrentActivity("Error");
				removeTimer(sessionId);
				checkNotify(ctx, x.getClass().getName(), x.getMessage());
				ctx.setState(ProcessContext.FAULTED_STATE);
				ctx.updateBI();
				ctx.clean();
				pd = new ProcessDescription(engine);
				pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + x.toString());
				if (discardContext) {
					pd.setProcessEngine(null);
					if (realTraceSession != null)
						realTraceSession.discardTrace();
				}
				try {
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else
						storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			} else if (sessionId != null) {
				try {
					pd = storage.getProcess(processName, sessionId);
					pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + x.toString());
					pd.setProcessEngine(null);
					if (realTraceSession != null)
						realTraceSession.discardTrace();
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else
						storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			}
			if (realTraceSession != null) {
				/** Forces the dump of traces even if trace level is zero */
				int tmpTrace = trace;
				if (trace == 0)
					trace = 3;

				ExecEnd exec = (ExecEnd) realTraceSession.createExecRecord(ExecEnd.class);
				exec.fill(x);
				exec.toXml();
				trace = tmpTrace;
			}
			if (skipDuplicate != null) {
				if ("true".equals(System.getProperty("CORRELATION_DEBUG")))
					System.err.println("Reset duplicate(2) for " + processName);
				dataEngine.resetDuplicate(skipDuplicate, processName);
			}
			markFinished();
			if (engine != null) {
				endExecutionEvent(engine.getProcessContext().getExecutionEvent(), ctx.getStateString());
				logProcessEvent(engine.getProcessContext().getExecutionEvent());
			}
			engine = null;
			sessionId = null;
			unlock();
			fireProcessEnd(x.toString());
			if (rethrow) {
				// The runtime exception is rethrown unchanged.
				throw (RuntimeException) x;
			}
		} else {
			// Other checked exceptions are handled like runtime ones and, when rethrow is true,
			// thrown wrapped in an EJBException.
			x.printStackTrace();
			checkDisable(x);
			if (ctx != null) {
				ctx.setCurrentActivity("Error");
				removeTimer(sessionId);
				checkNotify(ctx, x.getClass().getName(), x.getMessage());
				ctx.setState(ProcessContext.FAULTED_STATE);
				ctx.updateBI();
				ctx.clean();
				pd = new ProcessDescription(engine);
				pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + x.toString());
				if (discardContext) {
					pd.setProcessEngine(null);
					if (realTraceSession != null)
						realTraceSession.discardTrace();
				}
				try {
					if (discardHistory)
						storage.removeProcess(processName, sessionId);
					else
						storage.updateProcess(pd);
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			} else if (sessionId != null) {
				try {
					pd = storage.getProcess(processName, sessionId);
					// The stored row may be missing here, so it is checked before use.
					if (pd != null) {
						pd.setState(ProcessContext.stateString[ProcessContext.FAULTED_STATE] + " : " + x.toString());
						pd.setProcessEngine(null);
						if (realTraceSession != null)
							realTraceSession.discardTrace();
						if (discardHistory)
							storage.removeProcess(processName, sessionId);
						else
							storage.updateProcess(pd);
					}
				} catch (Exception sx) {
					sx.printStackTrace();
				}
			}
			if (realTraceSession != null) {
				/** Forces the dump of traces even if trace level is zero */
				int tmpTrace = trace;
				if (trace == 0)
					trace = 3;

				ExecEnd exec = (ExecEnd) realTraceSession.createExecRecord(ExecEnd.class);
				exec.fill(x);
				exec.toXml();
				trace = tmpTrace;
			}
			if (skipDuplicate != null) {
				if ("true".equals(System.getProperty("CORRELATION_DEBUG")))
					System.err.println("Reset duplicate(3) for " + processName);
				dataEngine.resetDuplicate(skipDuplicate, processName);
			}
			markFinished();
			if (ctx != null) {
				endExecutionEvent(ctx.getExecutionEvent(), ctx.getStateString());
				logProcessEvent(ctx.getExecutionEvent());
			}
			engine = null;
			sessionId = null;
			unlock();
			fireProcessEnd(x.toString());
			if (rethrow) {
				EJBException ex = new EJBException(x.toString());
				ex.initCause(x);
				throw ex;
			}
		}
	}

	/**
	 * sends the process end event to the CEP system.
	 */
	private void fireProcessEnd (String stat)
	{
		// The start event is cloned so each process end is sent as its own event object; nothing
		// is sent without CEP.
		if (processStart == null)
			return;
		processStart = (ExecutionEvent) processStart.clone ();
		endExecutionEvent (processStart, stat);
		CepSystem.getInstance ().sendEvent(processStart);
	}

	private void endUserExecutionEvent(ExecutionEvent ee) {
		if (ee == null)
			return;
		// User duration is the time since the event's user timestamp.
		ee.setUserDuration(System.currentTimeMillis() - ee.getUserTimestamp());
	}

	private void endExecutionEvent(ExecutionEvent ee, String stat) {
		// Any non-null status flags an error, except "aborted". CPU is the thread CPU time, in
		// nanoseconds, minus the value recorded at start: 5000000 at start and 12000000 now give
		// 7000000. Start and end must run on the same thread for this to be meaningful.
		ee.setEventKind("PROCESS_END");
		ee.setExecDuration(System.currentTimeMillis() - ee.getExecTimestamp());
		ee.setSessionId(sessionId);
		if (stat != null) {
			ee.setStatus(stat);
			if ("aborted".equals(stat) == false)
				ee.setError(true);
		}
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		long cpu = thread.getThreadCpuTime(Thread.currentThread().getId());
		ee.setCpu(cpu - ee.getCpu());
	}

	/**
	 * locks the current instance (session id).
	 */
	void lock() throws Exception {
		// Holds are counted so nested calls, such as getProcessEngine followed by
		// ProcessContext.updateBI, release the lock only on their last unlock. The lock object is
		// created only when none is held, so its name is the sessionId at the first hold.
		if (instanceLock == null) {
			LockFactory lf = (LockFactory) initialContext.lookup("java:/comp/env/services/lockFactory");
			// The lock is named after the current session id and kept until its last hold is released.
			instanceLock = lf.create("bpm/" + sessionId);
		}
		instanceLock.lock(Mode.Write);
		instanceLockHolds++;
	}

	/**
	 * unlocks the current instance.
	 */
	void unlock() {
		// A NotLockedException is ignored, and the hold count is lowered anyway; after two lock()
		// calls, two unlock() calls are needed before the lock object is dropped.
		try {
			if (instanceLock != null)
				instanceLock.unlock();
		} catch (NotLockedException nlx) {
			/** Ignored */
		} finally {
			// lock() is taken again while held (ProcessContext.updateBI), so the lock is dropped
			// only with its last hold.
			if (instanceLockHolds > 0)
				instanceLockHolds--;
			if (instanceLockHolds == 0)
				instanceLock = null;
		}
	}

	/**
	 * locks the process. Used only when the process runs as a single instance
	 * (maxInstances = 1)
	 */
	protected void lockProcess() throws Exception {
		// Only a single-instance process takes the process-wide lock "bpm/<processName>".
		if (maxInstances != 1)
			return;
		if (processLock == null) {
			LockFactory lf = (LockFactory) initialContext.lookup("java:/comp/env/services/lockFactory");
			processLock = lf.create("bpm/" + processName);
		}
		processLock.lock(Mode.Write);
	}

	/**
	 * unlocks the process.
	 */
	protected void unlockProcess() {
		// Not counted like the instance lock: one call releases it and drops the lock object.
		try {
			if (processLock != null)
				processLock.unlock();
		} catch (NotLockedException nlx) {
			/** Ignored */
		} finally {
			processLock = null;
		}
	}

	/**
	 * checks if the process has to be disabled on error. If there is no
	 * disableOnError list, it just returns.
	 */
	public void checkDisable(Throwable x) {
		// Without a list nothing is disabled. A non-fault error always disables; a fault disables
		// when an entry is null, empty or equal to its name. The Disabler runs on its own thread.
		if (disableOnError == null)
			return;
		if (x instanceof FaultException) {
			String faultName = ((FaultException) x).getName();
			boolean disable = false;
			for (int i = 0; i < disableOnError.length; i++) {
				if (disableOnError[i] == null || disableOnError[i].length() == 0
						|| disableOnError[i].equals(faultName)) {
					disable = true;
					break;
				}
			}
			if (disable == false)
				return;
		}
		Disabler disabler = new Disabler(processName);
		disabler.start();
	}

	List getTimedActions() {
		// Timers updated by startWork are used once; otherwise clones of the process timers are
		// returned so the definitions stay unchanged. The pending updates are cleared either way.
		List ta = null;
		/** timers updated by startWork() ? */
		if (tempTimedActions != null) {
			ta = tempTimedActions;
		} else {
			/**
			 * return clones so that the timedActions list isn't modified
			 */
			ta = new ArrayList();
			int sz = timedActions.size();
			for (int i = 0; i < sz; i++)
				ta.add(((TimedActivity) timedActions.get(i)).clone());
		}
		tempTimedActions = null;
		return ta;
	}

	/**
	 * obtains the list of TimerBacker objects. If the session Id is null, it
	 * returns the timers defined for the process, otherwise the timers of the
	 * stored process.
	 */
	public List getTimers(String sess) throws Exception {
		// A null session returns backers for the process-level definitions under the instance
		// lock, named "bpm/null" since sessionId is null; otherwise the stored session's timers.
		// The finally block releases the lock; a missing engine returns null.
		sessionId = sess;
		ProcessEngine engine = null;
		List timers = null;
		List backers = null;
		try {
			if (sess == null) {
				lock();
				timers = timedActions;
			} else {
				engine = getStoredEngine(sessionId);
				if (engine == null)
					return null;
				timers = new ArrayList();
				Map tr = engine.getTimers();
				Iterator it = tr.values().iterator();
				while (it.hasNext())
					timers.add(it.next());
			}
			backers = new ArrayList();
			Iterator it = timers.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				backers.add(new TimerBacker((TimedActivity) obj));
			}
		} finally {
			unlock();
		}
		return backers;
	}

	/**
	 * sets the timers of the stored process from the list of TimerBacker
	 * objects. If no timer has been updated, nothing is done.
	 */
	public boolean setTimers(String sess, List lst) throws Exception {
		// Nothing changes unless at least one backer was updated. Then the engine timers are
		// replaced, the EJB timers recreated for pending activities with the same info format as
		// on unsuspend, and the process row updated. The lock is released in the finally block.
		sessionId = sess;
		ProcessEngine engine = null;
		try {
			engine = getStoredEngine(sessionId);
			if (engine == null)
				return false;
			engine.setDispatcher(this);
			List timers = new ArrayList();
			boolean updated = false;
			Iterator it = lst.iterator();
			while (it.hasNext()) {
				TimerBacker tb = (TimerBacker) it.next();
				timers.add(tb.getUpdateTimedActivity());
				if (tb.isUpdated())
					updated = true;
			}
			if (updated) {
				engine.setTimers(timers);
				/**
				 * recreate the EJB timers of the pending timed activities
				 */
				removeTimer(sessionId);
				TimerService ts = ejbContext.getTimerService();
				Iterator it1 = engine.getTimers().values().iterator();
				while (it1.hasNext()) {
					TimedActivity tp = (TimedActivity) it1.next();
					if (tp.getState() != 1)
						continue;
					StringBuilder sb = new StringBuilder(sessionId);
					if (tp.getScope()) {
						sb.append(' ').append(Integer.toString(tp.getSequence()));
					}
					ts.createTimer(tp.getEnd() - System.currentTimeMillis(), sb.toString());
				}
				/**
				 * Update process state in storage
				 */
				ProcessDescription pd = new ProcessDescription(engine);
				storage.updateProcess(pd);
			}
		} finally {
			unlock();
		}
		return true;
	}

	/** mail attachments added to the context as messages */
	protected void checkMailAttachments(NormalizedMessage nm, ProcessContext pctx) throws Exception {
		// Only mail content with attachments is handled. The i-th attachment spec of the input
		// message is paired with the i-th mail attachment, up to the shorter of the two lists.
		if (nm.getContent() instanceof MailMessage == false)
			return;
		MailMessage mm = (MailMessage) nm.getContent();
		if (mm.getAttachmentCount() == 0)
			return;
		/**
		 * we have attachments, check the MessageDetail
		 */
		String name = nm.getName();
		MessageDetail md = null;
		for (int i = 0; i < receiveMessageDetail.length; i++) {
			String mdn = receiveMessageDetail[i].getName();
			if (mdn.equals(name) && receiveMessageDetail[i].isProcessInput() == true) {
				md = receiveMessageDetail[i];
				break;
			}
		}
		if (md == null)
			return;
		String[] att = md.getAttachment();
		if (att == null)
			return;
		int ratLen = mm.getAttachmentName().length;
		for (int i = 0; i < att.length && i < ratLen; i++) {
			// deName starts empty, so a spec without ':' takes the blob branch and a new message
			// gets the uri "record:".
			String deName = "";
			String attName = att[i];
			int sep = att[i].indexOf(':');
			// The separator must be after the first character; a spec starting with ':' is used
			// whole as the name.
			if (sep > 0) {
				attName = att[i].substring(0, sep);
				deName = att[i].substring(sep + 1);
			}
			NormalizedMessage attached = pctx.getMessage(attName);
			if (attached == null) {
				attached = new NormalizedMessage(attName);
				if (deName != null)
					attached.setUri("record:" + deName);
				/**
				 * add message in table
				 */
				pctx.addMessage(attached);
			}
			addExecProperties(attached);
			nm.addAttached(attName, mm.getAttachmentName()[i]);
			DomMappedRecord props = attached.getProperties();
			/**
			 * add gatewayProperties by default (mail properties are duplicated)
			 */
			DomMappedRecord mainProps = nm.getProperties();
			// Attached messages get a copy of the main message's gatewayProperties.
			if (mainProps != null) {
				DomMappedRecord gwp = (DomMappedRecord) mainProps.getFirst("gatewayProperties");
				if (gwp != null)
					props.put("gatewayProperties", gwp);
			}
			props.put("fileName", mm.getAttachmentName()[i]);

			if (deName == null || deName.indexOf('/') == -1) {
				/**
				 * Create BlobContainer if attachment is not a record
				 */
				BlobContainer bc = (BlobContainer) attached.getContent();
				if (bc == null) {
					bc = new BlobContainer(processName, pctx.getProcessId(), attName);
					attached.setContent(bc);
				}
				bc.setType(mm.getAttachmentType(i));
				bc.setRemoteFile(mm.getAttachmentName(i));
				bc.setFile(mm.getAttachmentName(i));
				bc.setSize(mm.getAttachmentFile(i).length());
				try {
					FileInputStream fis = new FileInputStream(mm.getAttachmentFile(i));
					bc.setInputStream(fis);
					bc.toStorage(storage);
					fis.close();
					bc.fromStorage(pctx);
					if (bc.getSize() > 0)
						props.put("size", Long.toString(bc.getSize()));
					if (bc.getModifiedTime() > 0)
						props.put("messageTime", GenUtility.formatTime(bc.getModifiedTime()));
				} catch (Exception x) {
					// A failure to store a ".vcf" attachment is only printed; for any other file
					// it aborts the call.
					if (mm.getAttachmentFile(i).getName().endsWith(".vcf") == false) {
						throw x;
					}
					x.printStackTrace();
				}
			} else {
				// Record attachments are parsed from the attachment bytes with the default charset
				// and timestamped with the mail date.
				byte[] btxt = mm.getAttachment(i);
				sep = deName.indexOf('/');
				String key = deName.substring(0, sep);
				DomMappedRecord record = (DomMappedRecord) dataEngine.getMappedRecord(deName.substring(sep + 1), key);
				record.parse(new String(btxt));
				attached.setContent(record);
				if (mm.getAttachmentFile(i).length() > 0)
					props.put("size", Long.toString(mm.getAttachmentFile(i).length()));
				props.put("messageTime", GenUtility.formatTime(mm.getDate().getTime()));
			}
		}
	}

	/**
	 * checks the incoming web service attachments of the input message and
	 * adds them as NormalizedMessage instances.
	 */
	protected void checkWSInAttachments(ProcessContext pctx, String mn) throws Exception {
		/**
		 * The WS is replayed. Attachments are already handled
		 */
		if (pctx.getReplayed() > 0)
			return;
		Iterator wsAttach = null;
		try {
			// Outside a web service call the container throws IllegalStateException and there are
			// no attachments to read.
			SOAPMessage msg = ((SessionContainer) ejbContext).getSOAPMessage();

			wsAttach = msg.getAttachments();

		} catch (IllegalStateException x) {
			return;
		}

		MessageDetail md = null;
		for (int i = 0; i < receiveMessageDetail.length; i++)
			if (receiveMessageDetail[i].getName().equals(mn) && receiveMessageDetail[i].isProcessInput() == true) {
				md = receiveMessageDetail[i];
				break;
			}
		if (md == null)
			return;
		String[] att = md.getAttachment();
		NormalizedMessage nm = pctx.getMessage(mn);
		if (att != null) {
			int i = 0;
			// SOAP attachments are paired by position with the attachment specs; extra SOAP
			// attachments are skipped.
			while (wsAttach.hasNext()) {
				AttachmentPart ap = (AttachmentPart) wsAttach.next();
				if (i < att.length) {
					int sep = att[i].indexOf(':');
					String deName = "";
					String attName = att[i];
					if (sep > 0) {
						attName = att[i].substring(0, sep);
						deName = att[i].substring(sep + 1);
					}
					InputStream fin = null;
					// A FileInputStream content is read directly; other contents are read from the
					// raw content stream.
					if (ap.getContent() instanceof FileInputStream)
						fin = (InputStream) ap.getContent();
					else
						fin = ap.getRawContent();
					String fn = null;
					// The file name comes from the "name" MIME header when not blank, else from
					// the data handler.
					if (ap.getMimeHeader("name") != null) {
						String[] mh = ap.getMimeHeader("name");
						if (mh.length > 0) {
							fn = mh[0];
							if (fn.trim().length() == 0)
								fn = null;
						}
					}
					if (fn == null) {
						fn = ap.getDataHandler().getName();
					}
					if (nm != null)
						nm.addAttached(attName, (fn != null ? fn : ""));
					NormalizedMessage attached = pctx.getMessage(attName);
					if (deName == null || deName.indexOf('/') == -1) {
						/**
						 * Create BlobContainer if attachment is not a record
						 */
						BlobContainer bc = null;
						boolean add = false;
						if (attached == null) {
							// New blob messages take the full spec as name, which equals attName
							// for a spec without ':'.
							attached = new NormalizedMessage(att[i]);
							bc = new BlobContainer(processName, pctx.getProcessId(), att[i]);
							add = true;
						} else
							bc = (BlobContainer) attached.getContent();
						bc.setFile(fn);
						bc.setRemoteFile(fn);
						bc.setInputStream(fin);
						// Blob attachments record the caller principal as user and the data
						// handler content type as type.
						bc.setUser(ejbContext.getCallerPrincipal().getName());
						bc.setType(ap.getDataHandler().getContentType());
						bc.toStorage(storage);
						bc.fromStorage(pctx);
						fin.close();
						if (add) {
							attached.setContent(bc);
							pctx.addMessage(attached);
						}
						addExecProperties(attached, ejbContext.getCallerPrincipal().getName());
						DomMappedRecord props = attached.getProperties();
						if (bc.getSize() > 0)
							props.put("size", Long.toString(bc.getSize()));
						if (bc.getModifiedTime() > 0)
							props.put("messageTime", GenUtility.formatTime(bc.getModifiedTime()));
						props.put("fileName", fn);
					} else {
						// Record attachments are read fully, parsed with the default charset and
						// stored with their byte length as size.
						byte[] btxt = FileContent.getContent(fin);
						fin.close();
						sep = deName.indexOf('/');
						String key = deName.substring(0, sep);
						DomMappedRecord record = (DomMappedRecord) dataEngine
								.getMappedRecord(deName.substring(sep + 1), key);
						record.parse(new String(btxt));
						if (attached == null) {
							attached = new NormalizedMessage(attName);
							pctx.addMessage(attached);
						}
						attached.setUri("record:" + deName);
						attached.setContent(record);
						addExecProperties(attached);
						DomMappedRecord props = attached.getProperties();
						props.put("size", Long.toString(btxt.length));
						props.put("fileName", fn);
					}
				}
				i++;
			}
		}
		((SessionContainer) ejbContext).getSOAPMessage().removeAllAttachments();
	}

	/**
	 * checks the attachments of the output message and puts them as message
	 * context properties of the web service reply.
	 */
	protected void checkWSOutAttachments(ProcessContext pctx, String mn) throws Exception {
		// Only runs inside a web service call; the reply message's attachment specs are taken from
		// its non-input MessageDetail.
		try {
			((SessionContainer) ejbContext).getSOAPMessage();
		} catch (IllegalStateException x) {
			return;
		}

		MessageDetail md = null;
		for (int i = 0; i < receiveMessageDetail.length; i++)
			if (receiveMessageDetail[i].getName().equals(mn) && receiveMessageDetail[i].isProcessInput() == false) {
				md = receiveMessageDetail[i];
				break;
			}
		if (md == null)
			return;
		String[] att = md.getAttachment();
		if (att != null) {
			for (int i = 0; i < att.length; i++) {
				int sep = att[i].indexOf(':');
				String deName = "";
				String attName = att[i];
				if (sep > 0) {
					attName = att[i].substring(0, sep);
					deName = att[i].substring(sep + 1);
				}
				NormalizedMessage nm = pctx.getMessage(attName);

				if (nm != null) {
					Object content = nm.getContent();
					if (content != null) {
						if ((stderrTrace & 2) == 2)
							DomainProxyMapper.printMessage("\tAttachment " + nm.getName() + "="
									+ ProcessEngine.objectToString(content), null);
						// Each non-null attachment becomes a message context property keyed by
						// kind and position: a record or String gives
						// "attachmentString.<i>:<name>", a byte[] gives
						// "attachmentByteArray.<i>:<name>", other content is taken as a
						// BlobContainer giving "attachmentFile.<i>:<mime type>" with its absolute
						// file. For i = 0 and a String in "report" the key is
						// "attachmentString.0:report".
						if (content instanceof DomRecord) {
							DomRecord dr = (DomRecord) content;
							((SessionContainer) ejbContext).putMessageContextProperty(
									"attachmentString." + i + ":" + nm.getName(), dr.assemble());
						} else if (content instanceof String) {
							((SessionContainer) ejbContext).putMessageContextProperty(
									"attachmentString." + i + ":" + nm.getName(), content);
						} else if (content instanceof byte[]) {
							((SessionContainer) ejbContext).putMessageContextProperty(
									"attachmentByteArray." + i + ":" + nm.getName(), content);
						} else {
							BlobContainer bc = (BlobContainer) content;
							bc.fromStorage(pctx);
							((SessionContainer) ejbContext).putMessageContextProperty(
									"attachmentFile." + i + ":" + bc.getType(), bc.getAbsoluteFile());
						}
					}
				}
			}
		}
	}

	/**
	 * @stereotype Inferred
	 */
	public void addExecProperties(NormalizedMessage in) {
		addExecProperties(in, null);
	}

	/**
	 * adds uri, caller, executionId, host, server, receivedTime and message
	 * name to the message properties
	 */
	protected void addExecProperties(NormalizedMessage in, String user) {
		// Messages without properties get an "attributes" record; receivedTime is set only if
		// absent, while uri, caller and messageName are overwritten.
		DomMappedRecord prop = in.getProperties();
		if (prop == null) {
			prop = (DomMappedRecord) dataEngine.getMappedRecord(null, null);
			prop.setRecordName("attributes");
			prop.setMetaData(new DomMetaDataImpl());
			in.setProperties(prop);
		}
		if (in.getUri() != null)
			prop.put("uri", in.getUri());
		addExecProperties(prop, user, "caller");
		if (prop.get("receivedTime") == null)
			prop.put("receivedTime", GenUtility.formatTime());
		prop.put("messageName", in.getName());
	}

	void addExecProperties(DomMappedRecord prop, String user, String userTag) {
		// Without an explicit user the caller principal is used. An existing caller record is
		// emptied before refilling, and each user parameter "key=value", such as "dept=sales",
		// becomes a field; parameters without '=' are skipped.
		if (user == null && ejbContext.getCallerPrincipal() != null)
			user = ejbContext.getCallerPrincipal().getName();
		Manager mgr = Manager.getInstance();
		if (user != null) {
			DomMappedRecord caller = (DomMappedRecord) prop.getFirst(userTag);
			if (caller == null)
				caller = (DomMappedRecord) prop.addRecord(userTag);
			else
				DelegateRec.clearContent(caller);
			caller.put("commonName", user);
			User usr = mgr.getZenvizoSecurityAccess().getUser(user);
			if (usr != null) {
				String[] params = usr.getParameters();
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						if (params[i] != null) {
							int sep = params[i].indexOf("=");
							if (sep != -1)
								caller.put(params[i].substring(0, sep), params[i].substring(sep + 1));
						}
					}
				}

			}
		}
		try {
			// executionId and host are optional: a missing entry or failure leaves them unset.
			String val = (String) initialContext.lookup("java:comp/env/zenvizo/executionId");
			prop.put("executionId", val);
		} catch (NamingException nx) {
		}
		try {
			prop.put("host", mgr.getNode());
		} catch (Exception x) {
		}
		prop.put("zenvizoServer", mgr.getServerName());
	}

	/**
	 * contains true if the process has timed activities
	 * 
	 * @stereotype Helper
	 */
	public boolean hasTimers() {
		try {

			String val = (String) initialContext.lookup("java:comp/env/zenvizo/executionId");
		} catch (Exception x) {
		}
		// Reflects the process-level timed activity definitions, not the timers of any session.
		return timedActions.size() > 0;
	}

	/**
	 * contains true if the process has human tasks.
	 */
	boolean hasHumanActivities() {
		// Human activities are detected from the registered work forms.
		return workForms.size() > 0;
	}

	/**
	 * update the process last Message current value
	 */
	void setLastMessage(String lm) {
		lastMessage = lm;
	}

	/**
	 * returns the last Message
	 */
	String getLastMessage() {
		return lastMessage;
	}

	/**
	 * records the process in message error state in the storage.
	 */
	void recordProcessError(Exception px) throws Exception {
		// Used before any engine exists: a session id is created if needed, the row for
		// lastMessage is replaced, and it is stored in input-error state with the cleaned message.
		// sessionSaved tells afterExecution not to overwrite this row.
		if (sessionId == null)
			sessionId = UniqueId.toHexString(UniqueId.createId());
		getStorage().delDummyProcess(processName, lastMessage, version);
		getStorage().addProcess(processName, lastMessage, sessionId, null, version);

		ProcessDescription pd = new ProcessDescription();
		pd.setLastMessage(lastMessage);
		String xmsg = cleanupException(px);
		pd.setState(ProcessContext.stateString[ProcessContext.INPUT_ERROR_STATE] + " : " + xmsg);
		pd.setStateId(ProcessContext.INPUT_ERROR_STATE);
		pd.setName(processName);
		pd.setVersion(version);
		pd.setSessId(sessionId);

		getStorage().updateProcess(pd);
		sessionSaved = true;
	}

	protected void setEJBContext(EJBContext ctx) {
		ejbContext = ctx;
	}

	// Prepares the instance for the next request: new start time and CEP event, per-execution
	// flags and trace sessions cleared, trace levels restored, native code reset.
	protected void cleanup() {
		/**
		 * Start process time statistics
		 */
		processStartTime = System.currentTimeMillis();
		// A CEP start event is created only when CEP generation is on and the CepSystem is
		// started.
		if (generateCepEvent == true && Manager.getInstance().isExternalSystemStarted("CepSystem")) {
			processStart = createProcessStart();
		} else
			processStart = null;
		/**
		 * Ready for next request.
		 */
		sessionCreated = false;
		discardContextOnError = false;
		userTransaction = null;
		sessionSaved = false;
		sessionId = null;
		onRequestMethod = false;
		traceSession = null;
		realTraceSession = null;
		// Alert bodies are cleared entry by entry so alerts only gather within one execution.
		if (notifBody != null)
			for (int i = 0; i < notifBody.length; i++)
				notifBody[i] = null;
		trace = initialTrace;
		stderrTrace = initialStderrTrace;
		tracePerSession = initialTracePerSession;
		actStderrTrace = -1;
		actTrace = -1;
		if (nativeJavaInstance != null)
			nativeJavaInstance.reset();
	}

	// The "default" domain is recorded as null; the thread CPU time saved here is the baseline
	// endExecutionEvent subtracts.
	private ExecutionEvent createProcessStart() {
		ExecutionEvent ee = new ExecutionEvent();
		ee.setEventKind("PROCESS_START");
		ee.setProcess(processName);
		String dom = Container.getThreadDomain();
		if ("default".equals(dom))
			dom = null;
		ee.setCustomerDomain(dom);
		ee.setExecTimestamp(System.currentTimeMillis());
		ee.setUserTimestamp(System.currentTimeMillis());
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		ee.setCpu(thread.getThreadCpuTime(Thread.currentThread().getId()));
		return ee;
	}

	/**
	 * 
	 * @stereotype Implicit
	 */
	protected void undeploy() throws Exception {
		// Cancels every timer of the bean's timer service, process schedules included, after the
		// resources are undeployed.
		undeployResources();
		TimerService ts = ejbContext.getTimerService();
		Iterator it = ts.getTimers().iterator();
		while (it.hasNext()) {
			Timer ti = (Timer) it.next();
			ti.cancel();
		}
	}

	/**
	 * 
	 * @stereotype Implicit
	 */
	protected void reset() {
		// Like cleanup, but also re-reads the stderr trace level from JNDI and clears the
		// interruption time.
		cleanup();
		/** Get Process trace mode */
		getStderrTrace();
		sessionInterruptionTime = 0L;
	}

	private void createTraceSession() throws Exception {
		// Both trace fields point at the same new session only when the XML trace level is
		// positive.
		if (trace > 0) {
			traceSession = new TraceSession(this);
			realTraceSession = traceSession;
		}
	}

	/**
	 * resets the stack and the trace for the next step of a conversational
	 * service.
	 * 
	 * @stereotype Implicit
	 */
	protected void nextConversationStep(boolean conv, ProcessEngine eng) throws FaultException {
		// Each step of a conversational service starts a new transaction, allows the error row to
		// be saved again, resets the engine stack and opens a new trace session; a trace creation
		// failure is only printed.
		if (conv == true) {
			startTransaction();
			sessionSaved = false;
			eng.resetStack();
			/**
			 * new trace for each request
			 */
			traceSession = null;
			realTraceSession = null;
			try {
				createTraceSession();
			} catch (Exception x) {
				DomainProxyMapper.printMessage("Dispatcher.nextConversationStep() ", x);
			}
		}
	}

	/**
	 * undeploys the resources.
	 * 
	 * @stereotype Implicit
	 */
	protected void undeployResources() throws Exception {
	}

	/**
	 * deploys the resources.
	 * 
	 * @stereotype Implicit
	 */
	protected void deployResources() throws Exception {
	}

	/**
	 * returns the content of the reply message, validated if strict parse is
	 * set.
	 * 
	 * @stereotype Implicit
	 */
	protected Object getInboundReply(ProcessEngine engine, NormalizedMessage nm) throws Exception {
		// The reply name comes from the "myReply" environment entry, else from the reply cached
		// for the input message's data engine name. The reply is validated under strict parsing,
		// its out-correlations are saved and its name written to the Environment before its
		// content is returned.
		if (engine == null)
			return null;
		/**
		 * first check input env. or use matching type
		 */
		String reply = null;
		try {
			reply = (String) initialContext.lookup("java:comp/env/myReply");
		} catch (Exception x) {
		}
		NormalizedMessage out = null;
		if (reply == null) {
			/**
			 * the local process reply.
			 */
			if (nm != null && jeefsMsgNames != null && jeefsReplyMsgNames != null) {
				String uri = nm.getUri();
				// The input message's uri must be set; "record:k/a" gives "k/a", which at index 0
				// of jeefsMsgNames selects jeefsReplyMsgNames[0].
				if (uri.startsWith("record:")) {
					uri = uri.substring(7);
					for (int i = 0; i < jeefsMsgNames.length; i++)
						if (uri.equals(jeefsMsgNames[i])) {
							reply = jeefsReplyMsgNames[i];
							break;
						}
				}
			}
		}
		if (reply != null) {
			out = engine.getProcessContext().getMessage(reply);
			if (out != null) {
				for (int i = 0; i < receiveMessageDetail.length; i++) {
					if (receiveMessageDetail[i].getName().equals(reply) == true
							&& receiveMessageDetail[i].isProcessInput() == false) {
						if (receiveMessageDetail[i].getStrictParse() == true) {
							try {
								out.validate();
							} catch (Exception vx) {
								// A validation failure becomes a MessageContentException named
								// "validate-<reply>" at the current sequence.
								MessageContentException fx = new MessageContentException("validate-" + reply,
										engine.getProcessContext().getSequence(), vx.toString());
								fx.initCause(vx);
								throw fx;
							}
						}
						break;
					}
				}
			}
			// Returns at once when the reply message is absent.
			initializeCorrelation(out, false);
			/**
			 * keeps the output message name in the environment
			 */
			DomMappedRecord env = (DomMappedRecord) engine.getProcessContext().getMessage("Environment").getContent();
			env.put("output-message-name", reply);
		}
		if ((stderrTrace & 2) == 2) {
			DomainProxyMapper.printMessage(
					"Execution returns msg " + reply + "=" + ProcessEngine.objectToString(out), null);
		}
		else if (stderrTrace > 0) {
			DomainProxyMapper.printMessage(
					"Execution returns msg " + reply, null);
		}
		if (out == null)
			return null;
		return out.getContent();
	}

	/**
	 * checks the notifications for a given fault name. If a notification
	 * matches, the notification email is sent.
	 */
	public void checkNotify(ProcessContext pctx, String name, String msg) {
		// Sends at most one notification per call. Notifications are scanned in order; an entry
		// matches when it is "*", blank or equal to the fault name, then must satisfy the optional
		// cron expression and the NotificationChecker interval for the resolved recipient. With
		// faults [["Timeout"],["*"]], "Timeout" sends only the first notification, unless its cron
		// is not satisfied, in which case the second is sent.
		if ("true".equals(System.getProperty("DISABLE_NOTIFICATIONS"))) {
			if (notificationDebug)
				System.err.println("Notifications are disabled !");
			return;
		}
		if (notificationDebug)
			System.err.println(
					"Dispatcher.checkNotify " + "pctx=" + (pctx == null ? "null" : pctx.getName()) + " name=[" + name
							+ "] msg=[" + msg + "]");
		if (notifFault == null) {
			if (notificationDebug)
				System.err.println("Dispatcher.checkNotify : notifFault is null - skipped");
			return;
		}
		Manager mgr = Manager.getInstance();
		Date now = new Date();
		NotificationChecker nc = (NotificationChecker) mgr.getTempTableManager();
		for (int i = 0; i < notifFault.length; i++) {
			if (notifFault[i] == null)
				continue;
			for (int j = 0; j < notifFault[i].length; j++) {
				/**
				 * case incomming fault name is equal or notification is *
				 */
				if ("*".equals(notifFault[i][j]) || name.equals(notifFault[i][j])
						|| notifFault[i][j].trim().length() == 0) {
					// Quartz decides whether now satisfies the cron expression; an expression that
					// fails to build is ignored and the notification goes on.
					if (StringUtility.isEmpty(notifCronExpression[i]) == false) {
						try {
							CronExpression ce = new CronExpression(notifCronExpression[i]);
							boolean b = ce.isSatisfiedBy(now);
							if (b == false) {
								if (notificationDebug)
									System.err.println("Dispatcher.checkNotify CE '" + notifCronExpression[i]
											+ "' is not satified - skipped");
								continue;
							}
						} catch (Exception x) {
						}

					}
					String rcpt = GenUtility.setRuntimeValues(notifMail[i]);
					// A recipient without '@' is taken as a deployed url resource name; when its
					// url starts with "email:" the rest becomes the recipient.
					if (rcpt.indexOf('@') == -1) {
						UrlResource rto = (UrlResource) DeployedResources.getResource("url", rcpt);
						if (rto != null) {
							int sep = rto.getUrl().indexOf("email:");
							if (sep == 0) {
								rcpt = rto.getUrl().substring("email:".length());
							}
						}
					}
					// The checker is keyed by process, fault name and recipient, with the
					// notification's interval.
					if (nc.checkNotify(processName, name, rcpt, notifInterval[i]))
						checkNotify(pctx, name, msg, notifFrom[i], notifMail[i], notifSubject[i], notifText[i],
								notifAttachment[i]);
					else {
						if (notificationDebug)
							System.err.println("Dispatcher.checkNotify notifInterval '" + notifInterval[i]
									+ "' is not satified - skipped");
						continue;
					}

				} else {
					if (notificationDebug)
						System.err.println("Dispatcher.checkNotify notifFault '" + notifFault[i][j].trim()
								+ "' is not satified - skipped");
					continue;
				}
				// After a mail attempt the SMS of the same notification is sent, then the method
				// returns.
				if (notifSms != null)
					checkNotifySms(pctx, name, msg, notifSms[i], notifSubject[i], notifText[i]);
				return;
			}
		}
	}

	/**
	 * sends an SMS notification to the "to" recipients.
	 */
	public void checkNotifySms(ProcessContext pctx, String name, String msg, String to, String subj, String text) {
		if ("true".equals(System.getProperty("DISABLE_NOTIFICATIONS"))) {
			if (notificationDebug)
				System.err.println("Notifications are disabled !");
			return;
		}
		if (to == null)
			return;
		// Without an SMS sender the error is logged once per instance, since the log writer is
		// kept and checked.
		SmsSender ss = (SmsSender) Manager.getInstance().getExternalSystemThread(SmsSender.class);
		if (ss == null) {
			if (smsLogWriter == null) {
				smsLogWriter = Manager.getInstance().getLogWriter();
				LogRecord logRecord = new LogRecord();
				logRecord.fill("error", "manager.bad-sms-sender");
				logRecord.addField("sms-sender", "null");
				logRecord.addField("process", processName);
				smsLogWriter.print(logRecord);
				smsLogWriter.flush();
			}
			return;
		}
		to = GenUtility.setRuntimeValues(to);
		// A recipient of digits only, or an empty one, is a phone number; otherwise a url resource
		// whose url starts with "sms:" supplies the number.
		boolean numeric = true;
		for (int i = 0; i < to.length(); i++)
			if (Character.isDigit(to.charAt(i)) == false) {
				numeric = false;
				break;
			}
		if (numeric == false) {
			UrlResource rto = (UrlResource) DeployedResources.getResource("url", to);
			if (rto != null) {
				int sep = rto.getUrl().indexOf("sms:");
				if (sep == 0) {
					to = rto.getUrl().substring("sms:".length());
				}
			}
		}
		if (msg != null)
			msg = GenUtility.setRuntimeValues(msg);
		subj = GenUtility.setRuntimeValues(subj);
		subj = GenUtility.setPropertiesValues(subj);
		text = GenUtility.setRuntimeValues(text);
		text = GenUtility.setPropertiesValues(text);
		String server = null;
		String host = null;
		if (System.getProperty("zenvizo.hostname") != null)
			host = System.getProperty("zenvizo.hostname");
		if (pctx != null) {
			DomMappedRecord env = (DomMappedRecord) pctx.getMessage("Environment").getContent();
			server = (String) env.getFirstValue("zenvizoServer");
			if (host == null)
				host = (String) env.getFirstValue("host");
		}
		// The SMS text is subject, text, fault name, optional ": msg", then server@host, process
		// and session.
		StringBuilder sb = new StringBuilder(subj);
		sb.append(' ').append(text).append(' ').append(name);
		if (msg != null)
			sb.append(" : ").append(msg).append("  ");
		sb.append(" Zenvizo ");
		if (server != null)
			sb.append(server);
		if (host != null)
			sb.append('@').append(host).append(" ");
		sb.append(" Process : ").append(processName);
		sb.append(" Session : ").append(sessionId);
		try {
			ss.sendSms(to, sb.toString());
		} catch (Exception x) {
			// Send failures are logged only while no log writer has been kept, so once per
			// instance.
			if (smsLogWriter == null) {
				smsLogWriter = Manager.getInstance().getLogWriter();
				LogRecord logRecord = new LogRecord();
				logRecord.fill("error", "manager.sms-send-error");
				logRecord.addField("process", processName);
				logRecord.setError(x);
				smsLogWriter.print(logRecord);
				smsLogWriter.flush();
			}
		}
	}

	/**
	 * sends the notification email without attachment.
	 */
	public void checkNotify(ProcessContext pctx, String name, String msg, String from, String to, String subj,
			String text) {
		checkNotify(pctx, name, msg, from, to, subj, text, null);
	}

	/**
	 * sends the notification email with the given comma separated
	 * attachments.
	 */
	public void checkNotify(ProcessContext pctx, String name, String msg, String from, String to, String subj,
			String text, String attachment) {
		// Builds and sends one notification mail: recipient and texts with runtime and property
		// values substituted, HTML unless USE_TEXT_NOTIFICATION is "true", optional attachments,
		// then a debug SMTP session. The temporary attachment files are deleted in the finally
		// block, and the SMTP trace is logged there.
		if ("true".equals(System.getProperty("DISABLE_NOTIFICATIONS"))) {
			if (notificationDebug)
				System.err.println("Notifications are disabled !");
			return;
		}
		if (notificationDebug)
			System.err.println("Dispatcher.checkNotify avant" + " msg [" + msg + "] [" + subj + "] [" + text + "]");
		to = GenUtility.setRuntimeValues(to);
		if (to.indexOf('@') == -1) {
			UrlResource rto = (UrlResource) DeployedResources.getResource("url", to);
			if (rto != null) {
				int sep = rto.getUrl().indexOf("email:");
				if (sep == 0) {
					to = rto.getUrl().substring("email:".length());
				}
			}
		}
		msg = GenUtility.setRuntimeValues(msg);
		subj = GenUtility.setRuntimeValues(subj);
		subj = GenUtility.setPropertiesValues(subj);
		text = GenUtility.setRuntimeValues(text);
		text = GenUtility.setPropertiesValues(text);
		if (notificationDebug)
			System.err.println(
					"Dispatcher.checkNotify apres" + " msg [" + msg + "] [" + subj + "] [" + text + "]");
		if (notificationDebug)
			System.err.println("Dispatcher.checkNotify: name=" + name + " msg=[" + msg + "]" + " from=" + from
					+ " to=" + to + " subject=[" + subj + "] text=[" + text + "]");
		boolean logSmtp = false;
		ArrayList<File> attFile = new ArrayList<File>();
		try {
			boolean html = true;
			if ("true".equals(System.getProperty("USE_TEXT_NOTIFICATION")))
				html = false;
			String nl = "\n";
			if (html == true)
				nl = "<br>\n";
			try {
				// Line breaks become "<br>" only when the text has none yet.
				if (html == true && text.indexOf("<br>") == -1) {
					text = text.replaceAll("\r\n", "<br>");
					text = text.replaceAll("\n", "<br>");
				}
			} catch (Exception exc) {
			}
			// "zenvizo" and "fr" are defaults used when no environment or hostname property gives a
			// value.
			String server = "zenvizo";
			// Server and host defaults stay when neither the Environment nor the zenvizo.hostname
			// property gives a value; the Environment host is used only when the property is
			// absent.
			String host = "fr";
			if (System.getProperty("zenvizo.hostname") != null)
				host = System.getProperty("zenvizo.hostname");
			if (pctx != null) {
				DomMappedRecord env = (DomMappedRecord) pctx.getMessage("Environment").getContent();
				server = (String) env.getFirstValue("zenvizoServer");
				if (server == null)
					server = "zenvizo";
				if ("fr".equals(host))
					host = (String) env.getFirstValue("host");
			}
			/**
			 * no notification sender configured
			 */
			if (from == null || from.length() == 0 || "null".equals(from)) {
				// Without a configured sender, the first SMTP resource's default sender is tried,
				// then processName, '@', the server with '_' replaced by '-', '.', and the host;
				// server "srv_1" becomes "srv-1".
				try {
					String ds = Manager.getInstance().getResources().getSmtp()[0].getDefaultSender();
					if (ds != null && ds.length() > 0)
						from = ds;
				} catch (Exception exc) {
				}
				if (from == null || from.length() == 0 || "null".equals(from))
					from = processName + "@" + server.replace('_', '-') + "." + host;
			}
			// The body is the text, then "name : msg", server@host, session, the last message uri
			// when known, and the current date.
			StringBuilder sb = new StringBuilder(text);
			sb.append(nl).append(name);
			sb.append(" : ").append(msg).append(nl).append(nl);
			sb.append("Zenvizo : ").append(server).append('@');
			sb.append(host).append(nl);
			sb.append("Session : ").append(sessionId).append(nl);
			if (lastMessage != null)
				sb.append("Message : ").append(lastMessage).append(nl);

			sb.append(new Date().toString());
			MailMessage mm = new MailMessage();
			mm.setFromAddress(from);
			mm.setToAddress(to);
			mm.setSubject(subj);
			mm.setDate(new java.util.Date());
			if (html == false)
				mm.setText(sb.toString());
			else
				mm.setHtmlText(sb.toString());
			/**
			 * add attachments if any
			 */
			try {
				if (attachment != null) {
					// Attachments are comma-separated: "_trace_" attaches the zipped trace file,
					// any other entry names a message of the last engine's context.
					String[] attachments = StringUtility.toArray(attachment, ",");
					if (attachments != null)
						for (int ii = 0; ii < attachments.length; ii++) {
							if (notificationDebug) {
								System.err.println("=> Dispatcher.checkNotify: notification attachment '"
										+ attachments[ii] + "'");
							}
							try {
								if ("_trace_".equals(attachments[ii])) {
									/** zipped trace file */
									if (traceSession != null) {
										File trace = traceSession.getTraceFile();
										if (trace != null && trace.exists()) {
											File zip = File.createTempFile("traces_" + processName, ".zip");
											ZipUtility.Zip(trace, zip);
											mm.addAttachment("traces_" + processName + ".zip", zip);
											attFile.add(zip);
										}
									}
								} else {
									// message : attachment is a message name of the process context
									if (attachments[ii] != null && attachments[ii].length() > 0) {
										try {
											NormalizedMessage nm = lastEngine.context.getMessage(attachments[ii]);
											String attName = nm.getName();
											// A message's "fileName" property names the
											// attachment; Environment is named "Environment.xml",
											// indented with a tab of 2, and its "&#10;", "&#13;"
											// and "&#9;" references are turned back into
											// characters.
											if (nm.getProperties() != null
													&& nm.getProperties().get("fileName") != null)
												attName = (String) nm.getProperties().getFirstValue("fileName");
											else if ("Environment".equals(attName))
												attName = "Environment.xml";
											Object content = nm.getContent();
											if (notificationDebug) {
												System.err.println("attachment " + ii + " '" + attachments[ii]
														+ "' content is "
														+ (content == null ? "null" : content.getClass().getName())
														+ " toString ["
														+ content + "]\nwith properties :" + nm.getProperties());
											}
											if (content instanceof DomRecord) {
												DomRecord dr = (DomRecord) content;
												if ("Environment".equals(nm.getName())) {
													if (dr.getMetaData() == null)
														dr.createMetaData();
													dr.getMetaData().putProperty("indent", "true");
													dr.getMetaData().putProperty("tab", "2");
												}
												String txt = (String) dr.assemble();
												if ("Environment.xml".equals(attName)) {
													txt = StringUtility.replace(txt, "&#10;", "\n");
													txt = StringUtility.replace(txt, "&#13;", "\r");
													txt = StringUtility.replace(txt, "&#9;", "\t");
												}
												File file = File
														.createTempFile("msg_" + nm.getName() + "_" + processName,
																".data");
												FileOutputStream fos = new FileOutputStream(file);
												fos.write(txt.getBytes());
												fos.flush();
												fos.close();
												mm.addAttachment(attName, file);
												attFile.add(file);
											} else if (content instanceof BlobContainer) {
												((BlobContainer) content).fromStorage();
												File src = new File(((BlobContainer) content).getAbsoluteFile());
												File dest = File
														.createTempFile("msg_" + nm.getName() + "_" + processName,
																".data");
												FileUtility.CopyFile(src, dest);
												mm.addAttachment(attName, dest);
												attFile.add(dest);
											} else if (content instanceof FSTextMessage) {
												File file = File
														.createTempFile("fstxt_" + nm.getName() + "_" + processName,
																".txt");
												FileOutputStream fos = new FileOutputStream(file);
												fos.write(((FSTextMessage) content).getText().getBytes());
												fos.flush();
												fos.close();
												mm.addAttachment(attName, file);
												attFile.add(file);
											} else if (content instanceof MailMessage) {
												mm.addMailMessage((MailMessage) content);
											} else if (content instanceof Object[]) {
												attName = (String) nm.getProperties().getFirstValue("uri");
												Object tab[] = (Object[]) content;
												StringBuilder sbb = new StringBuilder(attName);
												sbb.append(" :\n");
												JavaXML j2x = new JavaXML();
												j2x.setFormat("class-comments=false");
												j2x.setFormat("generate-all=true");
												for (int jj = 0; jj < tab.length; jj++) {
													Object obj = tab[jj];
													sbb.append("object[").append(jj).append("]=[");
													if (obj != null) {
														String clazz = obj.getClass().getName();
														if (clazz.startsWith("java.") == false)
															obj = j2x.convert(obj);
													}
													sbb.append(obj);
													sbb.append("]\n");
												}
												File file = File
														.createTempFile("msg_" + nm.getName() + "_" + processName,
																".data");
												FileOutputStream fos = new FileOutputStream(file);
												fos.write(sbb.toString().getBytes());
												fos.flush();
												fos.close();
												mm.addAttachment(attName + ".txt", file);
												attFile.add(file);
											} else if (content instanceof String) {
												String txt = (String) content;
												File file = File
														.createTempFile("msg_" + nm.getName() + "_" + processName,
																".data");
												FileOutputStream fos = new FileOutputStream(file);
												fos.write(txt.getBytes());
												fos.flush();
												fos.close();
												mm.addAttachment(attName, file);
												attFile.add(file);
											}
										} catch (Exception e) {
											// A failing attachment is printed and skipped, so the
											// mail is still sent.
											System.err.println("error processing attachment " + ii + " ("
													+ attachments[ii] + ")");
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								System.err.println(
										"error processing attachment " + ii + " (" + attachments[ii] + ")");
								e.printStackTrace();
							}
						}
				}

			} catch (Exception e) {

			}
			// The session is created before each send, since every call opens a new SMTP trace
			// file.
			createNotificationMailSession();
			javax.mail.Message mail = mm.getMimeMessage(notificationMailSession);

			Transport.send(mail);
			if (notificationDebug)
				System.err.println("Dispatcher.checkNotify: mail sent");
		} catch (Exception x) {
			// A send failure forces the SMTP trace to be printed.
			logSmtp = true;
			x.printStackTrace();
			return;
		} finally {
			// The SMTP trace is processed only when createNotificationMailSession opened one.
			if (smtpTrace != null)
				logSmtpSent(to, logSmtp);
			for (int ii = 0; ii < attFile.size(); ii++)
				attFile.get(ii).delete();
		}
	}

	// The "notifications" mail session from the Manager is cached per instance; each call opens a
	// new temporary trace file and sends the session debug output to it. Failures opening the
	// trace are ignored.
	void createNotificationMailSession() throws Exception {
		/**
		 * Mail session always obtained from the manager ("notifications"
		 * resource), with the smtp debug trace in a temp file.
		 */
		if (notificationMailSession == null)
			notificationMailSession = Manager.getInstance().getMailSession ("notifications");
		try {
			notifiactionSmtpTraceFile = File.createTempFile("dbg-smtp-disp", ".eml");
			smtpTrace = new FileOutputStream(notifiactionSmtpTraceFile);
			notificationMailSession.setDebugOut(new PrintStream(smtpTrace));
			notificationMailSession.setDebug(true);
		} catch (Exception x) {
		}
	}

	javax.mail.Message createMailMessage() throws Exception {
		createNotificationMailSession();
		return new MimeMessage(notificationMailSession);
	}

	/**
	 * builds an alert body : the text, a form feed, then the given body or
	 * "aName : aMsg" if the body is null.
	 */
	public String buildAlertBody(ProcessContext pctx, String body, String aName, String aMsg, String text) {
		// Alert bodies read "text", a form feed, then the body or "name : msg": text "Loop", name
		// "Timeout", msg "x" give "Loop\fTimeout : x". sendAlertNotification relies on the form
		// feed to find the name.
		text = GenUtility.setRuntimeValues(text);
		StringBuilder sb = new StringBuilder(text);
		sb.append('\f');
		if (body == null) {
			aMsg = GenUtility.setRuntimeValues(aMsg);
			sb.append(aName).append(" : ").append(aMsg);
		} else {
			sb.append(body);
		}
		return sb.toString();
	}

	/**
	 * sends the alert notifications built in notifBody.
	 */
	private void sendAlertNotification(ProcessContext pctx) {
		// Sends one mail, and possibly an SMS, for every alert body filled during the execution,
		// each gated by the NotificationChecker interval of its notification.
		if (notifBody == null)
			return;
		if ("true".equals(System.getProperty("DISABLE_NOTIFICATIONS"))) {
			if (notificationDebug)
				System.err.println("Notifications are disabled !");
			return;
		}
		// With a context, server and host are taken from the Environment even when empty there.
		String server = "zenvizo";
		String host = "fr";
		if (pctx != null) {
			DomMappedRecord env = (DomMappedRecord) pctx.getMessage("Environment").getContent();
			server = (String) env.getFirstValue("zenvizoServer");
			host = (String) env.getFirstValue("host");
		}
		Manager mgr = Manager.getInstance();
		NotificationChecker nc = (NotificationChecker) mgr.getTempTableManager();
		for (int i = 0; i < notifBody.length; i++) {
			domainProxyMapper.setCustomerDomain(Container.getThreadDomain());
			domainProxyMapper.getDomainNotification(notifName[i]);
			if (notifBody[i] == null)
				continue;
			// The alert name is the text after the last form feed (char 12, '\f') up to " : ":
			// "Loop\fTimeout : x" gives idx 5, end 12 and name "Timeout".
			int idx = notifBody[i].lastIndexOf(12) + 1;
			int end = notifBody[i].indexOf(" : ", idx);
			String name = notifBody[i].substring(idx, end);
			String rcpt = GenUtility.setRuntimeValues(notifMail[i]);
			if (rcpt.indexOf('@') == -1) {
				UrlResource rto = (UrlResource) DeployedResources.getResource("url", rcpt);
				if (rto != null) {
					int sep = rto.getUrl().indexOf("email:");
					if (sep == 0) {
						rcpt = rto.getUrl().substring("email:".length());
					}
				}
			}
			if (nc.checkNotify(processName, name, rcpt, notifInterval[i])) {
				boolean html = true;
				if ("true".equals(System.getProperty("USE_TEXT_NOTIFICATION")))
					html = false;
				String nl = "\n";
				if (html == true)
					nl = "<br>\n";
				String msgText = notifText[i];
				try {
					if (html == true && msgText.indexOf("<br>") == -1) {
						msgText = msgText.replaceAll("\r\n", "<br>");
						msgText = msgText.replaceAll("\n", "<br>");
					}
				} catch (Exception exc) {
				}
				msgText = GenUtility.setRuntimeValues(msgText);
				StringBuilder sb = new StringBuilder(msgText);
				// Form feeds become line breaks for display, and then "<br>" in HTML mode.
				String bodyText = notifBody[i].replace('\f', '\n');
				try {
					if (html == true && bodyText.indexOf("<br>") == -1) {
						bodyText = bodyText.replaceAll("\r\n", "<br>");
						bodyText = bodyText.replaceAll("\n", "<br>");
					}
				} catch (Exception exc) {
				}
				sb.append(nl).append(bodyText).append(nl).append(nl);
				sb.append("Zenvizo : ").append(server).append('@');
				sb.append(host).append(nl);
				sb.append("Session : ").append(processName);
				sb.append(" : ").append(sessionId).append(nl);
				if (lastMessage != null)
					sb.append("Message : ").append(lastMessage).append(nl);
				sb.append(new Date().toString());
				String subj = GenUtility.setRuntimeValues(notifSubject[i]);
				subj = GenUtility.setPropertiesValues(subj);
				String from = notifFrom[i];
				if (from == null || from.length() == 0 || "null".equals(from)) {
					try {
						String ds = Manager.getInstance().getResources().getSmtp()[0].getDefaultSender();
						if (ds != null && ds.length() > 0)
							from = ds;
					} catch (Exception exc) {
					}
					// Here the server name is used as is, without the '_' replacement done in
					// checkNotify.
					if (from == null || from.length() == 0 || "null".equals(from))
						from = processName + "@" + server + "." + host;
				}
				String text = sb.toString();
				text = GenUtility.setPropertiesValues(text);
				if (notificationDebug)
					System.err.println(
							"Dispatcher.sendAlertNotification from=" + from + " rcpt=" + rcpt + " subject=["
									+ subj + "] text=[" + text + "]");
				// The SMS is sent before the mail, with the alert body as text.
				if (notifSms != null)
					checkNotifySms(pctx, name, null, notifSms[i], subj, bodyText);
				try {
					if (html == true && text.indexOf("<br>") == -1) {
						text = text.replaceAll("\r\n", "<br>");
						text = text.replaceAll("\n", "<br>");
					}
				} catch (Exception exc) {
				}
				boolean logSmtp = false;
				ArrayList<File> attFile = new ArrayList<File>();
				try {
					MailMessage mm = new MailMessage();
					mm.setFromAddress(from);
					mm.setToAddress(rcpt);
					mm.setSubject(subj);
					mm.setDate(new java.util.Date());
					if (html == false)
						mm.setText(text);
					else
						mm.setHtmlText(text);
					try {
						if (notifAttachment != null) {
							String[] attachments = StringUtility.toArray(notifAttachment[i], ",");
							if (attachments != null)
								for (int ii = 0; ii < attachments.length; ii++) {
									try {

										if ("_trace_".equals(attachments[ii])) {
											/** zipped trace file */
											if (traceSession != null) {
												File zip = File.createTempFile("traces_" + processName, ".zip");
												ZipUtility.Zip(traceSession.getTraceFile(), zip);
												mm.addAttachment("traces_" + processName + ".zip", zip);
												attFile.add(zip);
											}
										} else {
											// message : attachment is a message name of the process context
											if (attachments[ii] != null && attachments[ii].length() > 0) {
												try {
													NormalizedMessage nm = lastEngine.context.getMessage(attachments[ii]);
													String attName = nm.getName();
													if (nm.getProperties() != null
															&& nm.getProperties().get("fileName") != null)
														attName = (String) nm.getProperties().getFirstValue("fileName");
													else if ("Environment".equals(attName))
														attName = "Environment.xml";
													Object content = nm.getContent();
													if (content instanceof DomRecord) {
														DomRecord dr = (DomRecord) content;
														if ("Environment".equals(nm.getName())) {
															if (dr.getMetaData() == null)
																dr.createMetaData();
															dr.getMetaData().putProperty("indent", "true");
															dr.getMetaData().putProperty("tab", "2");
														}
														String txt = (String) dr.assemble();
														if ("Environment.xml".equals(attName)) {
															txt = StringUtility.replace(txt, "&#10;", "\n");
															txt = StringUtility.replace(txt, "&#13;", "\r");
															txt = StringUtility.replace(txt, "&#9;", "\t");
														}
														File file = File
																.createTempFile("msg_" + nm.getName() + "_" + processName,
																		".data");
														FileOutputStream fos = new FileOutputStream(file);
														fos.write(txt.getBytes());
														fos.flush();
														fos.close();
														mm.addAttachment(attName, file);
														attFile.add(file);
													} else if (content instanceof BlobContainer) {
														((BlobContainer) content).fromStorage();
														File src = new File(((BlobContainer) content).getAbsoluteFile());
														File dest = File
																.createTempFile("msg_" + nm.getName() + "_" + processName,
																		".data");
														FileUtility.CopyFile(src, dest);
														mm.addAttachment(attName, dest);
														attFile.add(dest);
													} else if (content instanceof FSTextMessage) {
														File file = File
																.createTempFile("fstxt_" + nm.getName() + "_" + processName,
																		".txt");
														FileOutputStream fos = new FileOutputStream(file);
														fos.write(((FSTextMessage) content).getText().getBytes());
														fos.flush();
														fos.close();
														mm.addAttachment(attName, file);
														attFile.add(file);
													} else if (content instanceof MailMessage) {
														mm.addMailMessage((MailMessage) content);
													} else if (content instanceof Object[]) {
														attName = (String) nm.getProperties().getFirstValue("uri");
														Object tab[] = (Object[]) content;
														StringBuilder sbb = new StringBuilder(attName);
														sbb.append(" :\n");
														JavaXML j2x = new JavaXML();
														j2x.setFormat("class-comments=false");
														j2x.setFormat("generate-all=true");
														for (int jj = 0; jj < tab.length; jj++) {
															Object obj = tab[jj];
															sbb.append("object[").append(jj).append("]=[");
															if (obj != null) {
																String clazz = obj.getClass().getName();
																if (clazz.startsWith("java.") == false)
																	obj = j2x.convert(obj);
															}
															sbb.append(obj);
															sbb.append("]\n");
														}
														File file = File
																.createTempFile("msg_" + nm.getName() + "_" + processName,
																		".data");
														FileOutputStream fos = new FileOutputStream(file);
														fos.write(sbb.toString().getBytes());
														fos.flush();
														fos.close();
														mm.addAttachment(attName + ".txt", file);
														attFile.add(file);
													} else if (content instanceof String) {
														String txt = (String) content;
														File file = File
																.createTempFile("msg_" + nm.getName() + "_" + processName,
																		".data");
														FileOutputStream fos = new FileOutputStream(file);
														fos.write(txt.getBytes());
														fos.flush();
														fos.close();
														mm.addAttachment(attName, file);
														attFile.add(file);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
						}

					} catch (Exception e) {

					}

					createNotificationMailSession();
					javax.mail.Message mail = mm.getMimeMessage(notificationMailSession);

					Transport.send(mail);
				} catch (Exception x) {
					logSmtp = true;
					x.printStackTrace();
				} finally {
					if (smtpTrace != null)
						logSmtpSent(rcpt, logSmtp);
					for (int ii = 0; ii < attFile.size(); ii++)
						attFile.get(ii).delete();
				}
			}
		}
	}

	/**
	 * prints the smtp trace and records the smtp status in the execution
	 * statistics. forceLog = true forces the printing of the trace.
	 */
	private void logSmtpSent(String rcpt, boolean forceLog) {
		// Replays the SMTP trace: lines are printed, except the message body between the "354"
		// reply after DATA and the "." line, which is only counted, 2 bytes per line for CRLF. The
		// "354" line is printed and also counted: with a 20-character 354 line and three
		// 10-character body lines the size is 22 + 36 = 58. The line after "." is kept as the
		// status.
		try {
			smtpTrace.flush();
			smtpTrace.close();
			BufferedReader br = new BufferedReader(new FileReader(notifiactionSmtpTraceFile));
			String line;
			int msgsz = 0;
			boolean trace = true;
			boolean willsend = false;
			boolean willEnd = false;
			String status = null;
			while ((line = br.readLine()) != null) {
				if ("DATA".equalsIgnoreCase(line)) {
					willsend = true;

				} else if (line.startsWith("354") && willsend) {
					writeSmtpDebug("-- SMTP -- " + line, forceLog);
					trace = false;
				} else if (".".equals(line) && !trace) {
					trace = true;
					willsend = false;
					willEnd = true;
					writeSmtpDebug("-- SMTP -- (" + msgsz + " bytes messages sent)", forceLog);
				} else {
					willsend = false;
					if (willEnd) {
						status = line;
						willEnd = false;
					}
				}
				if (trace)
					writeSmtpDebug("-- SMTP -- " + line, forceLog);
				else
					msgsz += (line.length() + 2);
			}
			br.close ();
			// With a session, the status is stored in ZENVIZO_BPM_EXEC_STAT as
			// "smtp-notify:<recipient>", truncated to 127 characters, with time, process and
			// domain ("default" stored as null).
			if (sessionId != null) {
				PreparedStatement ps = null;
				try {
					ps = storage.getConnection().prepareStatement(
							"insert into ZENVIZO_BPM_EXEC_STAT (SESSID,STAT_NAME,STAT_VALUE,CDATE,PROC_NAME,DOMAIN_NAME) values(?,?,?,?,?,?)");
					ps.setString(1, sessionId);
					ps.setString(2, "smtp-notify:" + rcpt);
					ps.setString(3, StringUtility.truncate (status, 127));
					ps.setLong(4, System.currentTimeMillis());
					ps.setString(5, processName);
					String val = Container.getThreadDomain();
					if ("default".equals(val))
						val = null;
					ps.setString(6, val);
					ps.executeUpdate();
				} finally {
					try {
						ps.close();
					} catch (Exception isx) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The temporary trace file is deleted whatever happened.
			notifiactionSmtpTraceFile.delete();
		}
	}

	private void writeSmtpDebug(String msg, boolean forceLog) {
		// DISABLE_NOTIFICATION_TRACES_ON_ERROR set to "true" silences even forced traces.
		if ("true".equals(System.getProperty("DISABLE_NOTIFICATION_TRACES_ON_ERROR")))
			return;
		if (forceLog || notificationDebug)
			DomainProxyMapper.printMessage(msg, null);
	}

	/**
	 * check if the process is transacted
	 */
	boolean getTransacted() {
		return transacted;
	}

	/**
	 * 
	 * @argument stereotype Inferred
	 */
	public int getTrace() {
		return trace;
	}

	/**
	 * returns true if the whole session is traced
	 */
	public boolean getTracePerSession() {
		return tracePerSession;
	}

	/**
	 * 
	 * @argument stereotype Inferred
	 */
	public TraceSession getTraceSession() {
		return traceSession;
	}

	/**
	 * 
	 * @argument stereotype Inferred
	 */
	public int getStderrTraceLevel() {
		return stderrTrace;
	}

	// Returns the stored interruption time once and clears it; with none it returns the current
	// time.
	public long getSessionInterruptionTime() {
		if (sessionInterruptionTime == 0)
			return System.currentTimeMillis();
		long sit = sessionInterruptionTime;
		sessionInterruptionTime = 0L;
		return sit;
	}

	/**
	 * if the process is transacted starts a UserTransaction. If there is no
	 * UserTransaction the transacted member is set to false.
	 */
	protected void startTransaction() throws FaultException {
		// A missing UserTransaction switches transactions off for this instance; a positive
		// timeout is applied before begin; other failures become a FaultException
		// "end-transaction".
		if (transacted == false)
			return;
		try {
			userTransaction = (UserTransaction) initialContext.lookup("java:comp/UserTransaction");
			if (transactionTimeout > 0)
				userTransaction.setTransactionTimeout(transactionTimeout);
			userTransaction.begin();
		} catch (NamingException x) {
			transacted = false;
		} catch (Throwable x) {
			FaultException fx = new FaultException("end-transaction", 0, x.toString());
			fx.initCause(x);
			throw fx;
		}
	}

	/**
	 * commits the UserTransaction if there is no error or an ExitException,
	 * rolls it back otherwise.
	 */
	protected void endTransaction(ProcessContext ctx, Throwable err) throws FaultException {
		// Commits on success or on an ExitException and rolls back otherwise, telling the context
		// which; the transaction is cleared only when this succeeds.
		if (userTransaction == null)
			return;
		try {
			if (err == null || (err instanceof ExitException)) {
				userTransaction.commit();
				ctx.endTransaction(true);
			} else {
				userTransaction.rollback();
				ctx.endTransaction(false);
			}
			userTransaction = null;
		} catch (Throwable x) {
			FaultException fx = new FaultException("end-transaction", 0, x.toString());
			fx.initCause(x);
			throw fx;
		}
	}

	/**
	 * updates the stack sequence with the sequence of the input message if
	 * the session isn't a new one.
	 */
	public void updateSequence(NormalizedMessage nm, ProcessEngine engine) {
		// Only for an existing session: when the input message's sequence differs from the saved
		// one, the context stack is moved to it.
		if (nm == null || sessionCreated == true)
			return;
		MessageDetail md = null;
		for (int i = 0; i < receiveMessageDetail.length; i++)
			if (receiveMessageDetail[i].getName().equals(nm.getName()) && receiveMessageDetail[i].isProcessInput()) {
				md = receiveMessageDetail[i];
				break;
			}
		if (md != null && md.getSequence() != savedSequence) {
			savedSequence = md.getSequence();
			ProcessContext ctx = engine.getProcessContext();
			ctx.updateStackSequence(savedSequence);

			if ((stderrTrace & 1) == 1)
				DomainProxyMapper.printMessage("Updating sequence to " + savedSequence, null);
		}
	}

	/**
	 * 
	 * @argument stereotype Inferred
	 */
	public String getReferenceTransKey() {
		return referenceTransKey;
	}

	/**
	 * 
	 * @stereotype Inferred
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * returns the first MessageDetail instance corresponding to the name or
	 * the data engine name. Returns null if not found.
	 * 
	 * @stereotype Finder
	 */
	MessageDetail searchMessageDetail(String name, String deName, int direction) {
		if (receiveMessageDetail == null)
			return null;
		// name takes precedence; deName is searched only when name is null, and the first entry
		// matching by name is returned.
		if (name != null) {
			int i = 0;
			for (; i < receiveMessageDetail.length; i++) {
				if (receiveMessageDetail[i].getName().equals(name)) {
					if (direction == MessageDetail.INPUT) {
						if (receiveMessageDetail[i].isProcessInput() == true)
							return receiveMessageDetail[i];
					} else if (direction == MessageDetail.OUTPUT) {
						if (receiveMessageDetail[i].isProcessInput() == false)
							return receiveMessageDetail[i];
					}
					return receiveMessageDetail[i];
				}
			}
		} else if (deName != null) {
			int i = 0;
			for (; i < receiveMessageDetail.length; i++) {
				String den = receiveMessageDetail[i].getDataEngineName();
				if (deName.equals(den)) {
					if (direction == MessageDetail.INPUT) {
						if (receiveMessageDetail[i].isProcessInput() == true)
							return receiveMessageDetail[i];
					} else if (direction == MessageDetail.OUTPUT) {
						if (receiveMessageDetail[i].isProcessInput() == false)
							return receiveMessageDetail[i];
					}
					return receiveMessageDetail[i];
				}
			}
		}
		return null;
	}

	/**
	 * returns the lazy reader of the message, null if none
	 */
	String getLazyReader(String name) {
		return (String) lazyReaders.get(name);
	}

	/**
	 * reads the stderr trace level from java:comp/env/StderrTrace. Possible
	 * values are : 0=no trace,1=timings,2=xml element messages,3=xml element
	 * messages + timings, "true" is 3. If nothing is found, the level is
	 * unchanged.
	 * 
	 * @stereotype Helper
	 */
	private void getStderrTrace() {
		// "true" means level 3; a missing or non-numeric entry leaves the level unchanged.
		try {
			String level = (String) initialContext.lookup("java:comp/env/StderrTrace");
			if ("true".equals(level))
				stderrTrace = 3;
			else
				stderrTrace = Integer.parseInt(level);
		} catch (Exception x) {
		}
	}

	// When the session's work directory exists, an empty "<sessionId>.finished" file is created in
	// it; for process "order" and session "ab12" that is "ab12.finished" under WORK +
	// "order/ab12".
	private void markFinished() {
		if (sessionId == null || processName == null)
			return;
		String sdName = BlobContainer.WORK + processName + "/" + sessionId;
		File file = new File(sdName.replace('/', File.separatorChar));
		if (file.exists() == false)
			return;
		try {
			String endName = sdName + "/" + sessionId + ".finished";
			file = new File(endName.replace('/', File.separatorChar));
			file.createNewFile();
		} catch (IOException iox) {
			DomainProxyMapper.printMessage("Can't create file " + file.getAbsolutePath(), iox);
		}
	}

	/**
	 * creates and loads the persistent messages missing in the process
	 * context.
	 */
	private void loadPersistentMsg(ProcessEngine engine) throws Exception {
		// Only persistent messages missing from the context are created from their uri and loaded;
		// debug follows stderr bit 2.
		ProcessContext ctx = engine.getProcessContext();
		ctx.setDispatcher(this);

		Iterator it = persistentMsg.entrySet().iterator();
		while (it.hasNext() == true) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			String uri = (String) entry.getValue();
			NormalizedMessage nm = ctx.getMessage(name);
			if (nm == null) {
				nm = new NormalizedMessage(name);
				nm.createContent(uri, ctx);
				ctx.addMessage(nm);
				PersistMessage pm = (PersistMessage) nm.getContent();
				if ((stderrTrace & 2) == 2)
					pm.setDebugOn();
				else
					pm.setDebugOff();
				pm.setProcessName(processName);
				pm.load();
			}
		}
	}

	/**
	 * saves the persistent messages on success, terminate or async exit (and
	 * on replay depending on the replay end state), then closes them.
	 */
	private void savePersistentMsg(ProcessEngine engine, Throwable x) throws Exception {
		// Persistent messages are saved on success and on "terminate" or "async" exits, then
		// closed in every case; each configured message must be present in the context.
		boolean savePersist = false;
		if (x == null)
			savePersist = true;
		if (x instanceof ExitException) {
			if ("terminate".equals(x.getMessage()) || "async".equals(x.getMessage()))
				savePersist = true;
			else if ("replay".equals(x.getMessage())) {
				// Replays ending in FAULTED_STATE or WAIT_STATE do not save the persistent messages;
				// all other end states do.
				switch (engine.getProcessContext().replayEndState) {
				case ProcessContext.FAULTED_STATE:
				case ProcessContext.WAIT_STATE:
					break;
				case ProcessContext.TERMINATED_STATE:
				case ProcessContext.ABORTED_STATE:
				case ProcessContext.SUSPENDED_STATE:
					savePersist = true;
					break;
				default:
					savePersist = true;
					break;
				}
			}
		}
		ProcessContext ctx = engine.getProcessContext();
		if (savePersist) {
			Iterator it = persistentMsg.entrySet().iterator();
			while (it.hasNext() == true) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				NormalizedMessage nm = ctx.getMessage(name);
				PersistMessage pm = (PersistMessage) nm.getContent();
				pm.save();
			}
		}
		closePersistentMsg(engine);
	}

	// A null engine, as after ejbRemove with no prior execution, closes nothing.
	private void closePersistentMsg(ProcessEngine engine) throws Exception {
		if (engine == null)
			return;
		ProcessContext ctx = engine.getProcessContext();
		Iterator it = persistentMsg.entrySet().iterator();
		while (it.hasNext() == true) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			NormalizedMessage nm = ctx.getMessage(name);
			PersistMessage pm = (PersistMessage) nm.getContent();
			if (pm != null)
				pm.close();
		}
	}

	/**
	 * get a localized string for the given key.
	 */
	public static String getLocalized(String key) {
		// A missing key is printed and the key itself is returned.
		String ret = null;
		try {
			ret = resBundle.getString(key);
		} catch (Exception mrx) {
		}
		if (ret == null) {
			System.err.println("MissingResourceException [" + key + "]");
			ret = key;
		}
		return ret;
	}

	/**
	 * updates the trace levels with the runtime values of the activity, if
	 * any.
	 */
	public void updateTrace(ProcessEngine eng, String act, int xml, int stderr) {
		// Runtime trace values of the activity use -2 for absent or non-numeric. When at least one
		// is present, the other falls back to the given level and updateTrace applies both.
		ProcessContext pc = eng.getProcessContext();
		String rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_XML, act);
		int rtTraceXml = -2;
		try {
			if (rts != null)
				rtTraceXml = Integer.parseInt(rts);
		} catch (Exception x) {
		}
		rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_ERR, act);
		int rtTraceErr = -2;
		try {
			if (rts != null)
				rtTraceErr = Integer.parseInt(rts);
		} catch (Exception x) {
		}
		if (rtTraceXml != -2 || rtTraceErr != -2) {
			if (rtTraceXml == -2)
				rtTraceXml = xml;
			if (rtTraceErr == -2)
				rtTraceErr = stderr;
			updateTrace(rtTraceXml, rtTraceErr);
		}
	}

	/**
	 * update trace level with the passed parameters. The rule is :
	 * 
	 * <pre>
	 * Process initial trace < actTrace < parameter
	 * </pre>
	 * 
	 * -1 keeps the current level.
	 */
	public void updateTrace(int xml, int stderr) {
		// Levels are rebuilt from the initial value, then the activity value set by setTrace, then
		// the parameter, -1 keeping the previous step: initial 0, actTrace 2 and xml -1 give 2,
		// while xml 1 gives 1. lastEngine must be set.
		trace = initialTrace;
		if (actTrace != -1)
			trace = actTrace;
		stderrTrace = initialStderrTrace;
		if (actStderrTrace != -1)
			stderrTrace = actStderrTrace;
		if (xml != -1)
			trace = xml;
		// A positive level reuses the real trace session or creates one, starting it with the
		// initial message or a timer record; level 0 stops writing but keeps realTraceSession.
		if (trace > 0) {
			if (realTraceSession == null) {
				try {
					realTraceSession = new TraceSession(this);
					realTraceSession.setProcessEngine(lastEngine);
					ExecStart exec = (ExecStart) realTraceSession.createExecRecord(ExecStart.class);
					NormalizedMessage sm = lastEngine.getProcessContext().getMessage(initialMessage);
					if (sm != null) {
						/** lastMessage */
						exec.fill(ExecStart.MESSAGE, lastMessage, sm.getContent());
					} else {
						/** Timer */
						exec.fill(ExecStart.TIMER, null, null);
					}
					exec.toXml();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			traceSession = realTraceSession;
		} else if (trace == 0) {
			traceSession = null;
		}
		if (stderr != -1)
			stderrTrace = stderr;
		lastEngine.setTrace(traceSession, stderrTrace);
	}

	/**
	 * sets the activity trace levels
	 */
	public void setTrace(int xml, int stderr) {
		// Stored only; the levels take effect at the next updateTrace.
		actTrace = xml;
		actStderrTrace = stderr;

	}

	/**
	 * returns a serializable clone of the current process context, null if
	 * there is no current process engine.
	 */
	public ProcessContext getProcessContext() {
		// A serializable clone is returned, not the live context.
		if (currentProcessEngine == null)
			return null;
		return currentProcessEngine.getProcessContext().cloneSerializable();
	}

	private String cleanupException(Throwable x) {
		// Package prefixes are removed for display: "java.lang.IllegalStateException: x" becomes
		// "IllegalStateException: x".
		String xmsg = x.toString();
		try {
			xmsg = xmsg.replaceAll("java.lang.", "").
					replaceAll("java.text.", "").
					replaceAll("org.xml.sax.", "");
		} catch (Exception ex) {
		}
		return xmsg;
	}

	boolean isAborted ()
	{
		// A stop request from the container marks the execution as aborted; other contexts never
		// are.
		if (ejbContext instanceof Container)
			return ((Container) ejbContext).getMustStop ();
		return false;
	}

	// True when any received, replied or invoked message defines correlations; used to skip
	// correlation removal.
	boolean hasCorrelations() {
		if (receiveMessageDetail != null) {
			for (MessageDetail md: receiveMessageDetail) {
				if (md.getCorrelation () != null)
					return true;
			}
		}
		if (invokeMessageDetail != null) {
			for (MessageDetail md: invokeMessageDetail) {
				if (md.getCorrelation () != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * populates the {@link ExecutionContext } with the process infos. If there
	 * is no container, does nothing.
	 */
	private void fillExecutionContext(ProcessContext pctx, Exception x) {
		// Only for a Container with an execution context. bpm-status comes from the Environment
		// "status", else "terminated" on success, the exit message, or the exception text; every
		// data value under "execStatus" is logged as "bpm-<key>". A null context needs a non-null
		// error.
		if ((ejbContext instanceof Container) == false)
			return;
		Container container = (Container) ejbContext;
		ExecutionContext exeCtx = container.getExecutionContext();
		if (exeCtx == null)
			return;
		String uri = lastMessage;
		if (uri != null) {
			int sep = uri.indexOf("#");
			if (sep > 0)
				uri = uri.substring(0, sep);
			exeCtx.addLogField("bpm-trigger", uri);
		}
		try {
			if (StringUtility.isEmpty(Container.getThreadDomain()) == false
					&& "default".equals(Container.getThreadDomain()) == false)
				exeCtx.addLogField("domain", Container.getThreadDomain());
		} catch (Exception x1) {
		}
		/**
		 * add process start time
		 */
		exeCtx.addLogField("bpm-startTime", Long.toString(processStartTime));

		if (pctx != null) {
			DomMappedRecord rec = (DomMappedRecord) pctx.getMessage("Environment").getContent();
			String val = (String) rec.getFirstValue("userError");
			if (val != null)
				exeCtx.addLogField("bpm-userError", val);
			val = (String) rec.getFirstValue("userStatus");
			if (val != null)
				exeCtx.addLogField("bpm-userStatus", val);
			val = (String) rec.getFirstValue("status");
			if (val != null)
				exeCtx.addLogField("bpm-status", val);
			else if (x == null)
				exeCtx.addLogField("bpm-status", "terminated");
			else if (x instanceof ExitException)
				exeCtx.addLogField("bpm-status", x.getMessage());
			else
				exeCtx.addLogField("bpm-status", x.toString());
			val = (String) rec.getFirstValue("counter");
			if (val != null)
				exeCtx.addLogField("bpm-counter", val);
			rec = (DomMappedRecord) rec.getFirst("execStatus");
			if (rec != null) {
				Iterator it = rec.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry ent = (Map.Entry) it.next();
					String key = (String) ent.getKey();
					DomElement el = (DomElement) ent.getValue();
					if (el == null || el instanceof DomData == false)
						continue;
					val = (String) ((DomData) el).getValue();
					if (val == null)
						continue;
					exeCtx.addLogField("bpm-" + key, val);
				}
			}
		} else {
			if (x instanceof ExitException)
				exeCtx.addLogField("bpm-status", x.getMessage());
			else
				exeCtx.addLogField("bpm-status", x.toString());
		}
	}

	/**
	 * loads the runtime values of the process and applies them to the
	 * configuration parameters, the trace levels, the history discarding, the
	 * CEP events and the notification recipients.
	 */
	private void loadRuntimeValues(ProcessContext pc, String procName) throws Exception {
		// Runtime values are applied after the Environment exists: configuration overrides, trace
		// levels and the per-session flag, the trace session, discardHistory, CEP and the
		// notification recipients.
		storage.loadRuntimeValues(pc, procName);

		// RT_CONFIG_PROP runtime values override configuration parameters; "encrypted/x" keys are
		// decrypted and stored as "x".
		Map<String, String> rtv = pc.runtimeValues(ProcessRuntime.RT_CONFIG_PROP);
		DomMappedRecord env = (DomMappedRecord) pc.getMessage("Environment").getContent();

		// configParameter exists only when environment entries were defined for the process.
		if (env.getFirstValue("configParameter") != null) {
			DomMappedRecord cp = (DomMappedRecord) env.getFirstValue("configParameter");
			if (rtv != null) {
				Iterator<String> it = rtv.keySet().iterator ();
				while (it.hasNext ()) {
					String key = it.next ();
					String value = rtv.get (key);
					if (key.startsWith("encrypted/") == true) {
						key = key.substring(10);
						try {
							String s = Cipher.decrypt("WL", value);
							if (s.startsWith("WL"))
								value = s.substring(2);
						} catch (Exception exc) {
						}
					}
					cp.put(key, value);
				}
			}
		}
		// "$general$" holds process-wide trace levels; -2 means absent or non-numeric.
		String rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_XML, "$general$");
		int rtTraceXml = -2;
		try {
			if (rts != null)
				rtTraceXml = Integer.parseInt(rts);
		} catch (Exception x) {
		}
		rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_XML, "$tracePerSession$");
		if ("true".equals(rts))
			tracePerSession = true;
		else if ("false".equals(rts))
			tracePerSession = false;
		rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_ERR, "$general$");
		int rtTraceErr = -2;
		try {
			if (rts != null)
				rtTraceErr = Integer.parseInt(rts);
		} catch (Exception x) {
		}
		rts = pc.getRuntimeValue(ProcessRuntime.RT_TRACE_XML, "$tracePerSession$");
		if ("true".equals(rts))
			tracePerSession = true;
		else if ("false".equals(rts))
			tracePerSession = false;
		try {
			// The trace session is created from the current level before runtime levels are
			// applied; updateTrace then creates or drops it as needed.
			createTraceSession();
		} catch (Exception x) {
			DomainProxyMapper.printMessage("Dispatcher.loadRuntimeValues() create trace ", x);
		}
		if (rtTraceXml != -2 || rtTraceErr != -2) {
			if (rtTraceXml == -2)
				rtTraceXml = trace;
			if (rtTraceErr == -2)
				rtTraceErr = stderrTrace;
			updateTrace(rtTraceXml, rtTraceErr);
		}
		// A runtime discardHistory is written to the Environment, where afterExecution reads it.
		rts = pc.getRuntimeValue(ProcessRuntime.RT_GENPARS, "discardHistory");
		if (rts != null && rts.length() > 0)
			env.put("discardHistory", rts);
		// The runtime "cep" value turns the CEP start event on (when the CepSystem is started) or
		// off for this execution.
		rts = pc.getRuntimeValue(ProcessRuntime.RT_GENPARS, "cep");
		if (rts != null) {
			if ("true".equals(rts) && processStart == null
					&& Manager.getInstance().isExternalSystemStarted("CepSystem"))
				processStart = createProcessStart();
			if ("false".equals(rts))
				processStart = null;
		}
		// The statistics event attached to the context is created for every execution, whether or
		// not CEP is on.
		ExecutionEvent ee = createProcessStart();
		pc.setExecutionEvent(ee);
		rtv = pc.runtimeValues(ProcessRuntime.RT_NOTIFY_MAILTO);
		// RT_NOTIFY_MAILTO and RT_NOTIFY_SMS runtime values replace the mail and SMS recipients of
		// the notification of the same name; a blank value sets it to null.
		if (rtv != null && notifFault != null && notifFault.length > 0 && notifMail != null) {
			Iterator<String> it = rtv.keySet().iterator ();
			while (it.hasNext ()) {
				String key = it.next ();
				for (int i = 0; i < notifName.length; i++) {
					if (notifName[i] == null || notifName[i].equals(key) == false)
						continue;
					String val = rtv.get (key);
					// A blank runtime value removes the recipient: value " " for notification
					// "alert" sets its mail recipient to null.
					if (val.trim().length() == 0)
						val = null;
					notifMail[i] = val;
					break;
				}
			}
		}
		rtv = pc.runtimeValues(ProcessRuntime.RT_NOTIFY_SMS);
		if (rtv != null && notifSms != null) {
			Iterator<String> it = rtv.keySet().iterator ();
			while (it.hasNext ()) {
				String key = it.next ();
				for (int i = 0; i < notifName.length; i++) {
					if (notifName[i] == null || notifName[i].equals(key) == false)
						continue;
					String val = rtv.get (key);
					if (val.trim().length() == 0)
						val = null;
					notifSms[i] = val;
					break;
				}
			}
		}
	}

	/**
	 * creates a log for processing statistics.
	 */
	private void logProcessEvent(ExecutionEvent ee) {

		// Without a log record service the statistic is skipped after printing the naming error.
		UserLogRecord logRecord = null;
		try {
			logRecord = (UserLogRecord) initialContext.lookup("java:/comp/env/services/logRecord");
		} catch (NamingException x) {
			DomainProxyMapper.printMessage("logProcessEvent ", x);
			return;
		}
		logRecord.initialize("processExecuted", "process executed");
		String val = Container.getThreadDomain();
		// The domain field is written only for a non-empty domain other than "default".
		if (val != null && val.length() > 0 && "default".equals(val) == false)
			logRecord.addField("domain", val);

		logRecord.addField("process", ee.getProcess());
		logRecord.addField("sessionId", ee.getSessionId());
		logRecord.addField("cpu", Long.toString(ee.getCpu()));
		logRecord.addField("execDuration", Long.toString(ee.getExecDuration()));
		logRecord.addField("userDuration", Long.toString(ee.getUserDuration()));
		logRecord.addField("execTime", Long.toString(ee.getExecTimestamp()));
		logRecord.addField("inOutDuration", Long.toString(ee.getInOutDuration()));
		logRecord.addField("status", ee.getStatus());
		logRecord.record();
	}

	private void configureProcessRuntime(ProcessContext pc) {
		/* set EJBContext also for async/conversational */
		try {
			ProcessRuntime runtime = (ProcessRuntime) initialContext.lookup("java:/comp/env/services/processRuntime");
			if (runtime != null)
				runtime.setProcessContext(pc);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
