/*
 * Holds everything one running process instance needs between activities: named messages and
 * variables, iteration positions, port providers per partner link, timers, the activity stack and
 * the replay settings. Serializable fields are what a stored context keeps, while transient fields
 * (providers, transformers, JNDI context, DataEngine, working stack) are rebuilt lazily after a
 * restore through getProvider, getTransformer, getInitialContext and populateCurrentStack. The
 * engine walks the working stack with getNextStackElement and addStackElement, gets providers for
 * invokes, and ends provider transactions through endTransaction. Before storage, close() moves
 * the working stack back into the serialized one and releases non-serializable resources, and
 * discardNonSerializable nulls contents that cannot be stored. rewind, jumpToSequence and
 * truncateStack reposition the stack for replays.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.xml.soap.SOAPElement;

import zenvizo.cep.event.ExecutionEvent;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.port.cxf.ClientBase;
import zenvizo.port.cxf.SoapHeader;
import zenvizo.port.jaxws.JaxwsBase;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.process.bi.Pojo;
import zenvizo.record.DelegateRec;
import zenvizo.record.ParsingCollection;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Container;
import zenvizo.server.DeployedResources;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.HeaderElement;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.resource.AxisStub;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.Serialization;
import zenvizo.util.URLParser;

import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.io.FileUtils;

/**
 * Context of the processus execution, all the informations necessary to
 * execute an instance of a processus.
 * Could be stored in database before executing an activity, and restored to proceed to the 
 * workflow after a crash.
 */
@ClassVersion(
date={"17/02/2010","10/05/2010","28/05/2010","11/10/2010","03/02/2011","22/04/2011",
"16/08/2011","15/12/2011","21/03/2012","18/07/2012","11/10/2012","15/05/2013","02/07/2013",
"19/08/2013","13/07/2016","29/11/2017","09/02/2018","10/10/2018","28/04/2020","27/05/2020","02/06/2020",
"17/06/2020","23/02/2020","07/07/2020","01/10/2020","14/04/2021"
},
reason={
"In close() the compensationAllowed==null test moved at the end from before the messages iteration, could leave unclosed messages when replayed",
"Added transaction support for java ports if they have a beginTransaction(), commit(), rollback() methods.",
"Added content==null and index to array size test in getNext()",
"The replay flag on the StackElements is set by rewind() and not by populateCurrentStack() as for async processes it was always set once the process was awakened and continued.",
"If the process faulted the jms messages synchronously received are sent back n the queue (endTransaction())",
"In endTransaction() commit exception are rethrown.",
"In endTransaction for transacted processes using MessageWriter(s) the commit was done before the message was sent.",
"getProvider() for ws if the url (args[0]) is not an url "+
    "try to get the ServiceResource from the deployed resources for the jndi, and set url, user, pass, timeout and soapHeader if defined.",
"added lock(), unlock() ob updateBI()",
"Added closeJavaProvider()",
"Added resetStack() for conversational tcp inbound",
"Added recordIO() to record execution parameters for receive, pick",
"Added runtime values support through addRuntimeValue(), getRuntimeValue(), runtimeValues()",
"Added removeExecutedActivity() for commented out activities",
"Added user / password on JMS provider",
"Added support for CXF in getProvider().",
"updateBI() - if an error occurs while saving the BI data, the proces is no more in error, "
+ "just the stack trace is printed.",
"Added configureCxfWS() to configure cxf provider from the config properties of ServiceResource.",
"getNext() throws a FaultException on error, in order to be caught by FaultHandlers",
"Added a message to zenvizo.out when discarding a non-seralizable message content in discardNonSerializable().",
"In configureCxfWS all config properties casted to String even if not String. Changed to v.toString()",
"Added getWsdlLocation() to specify the WSDL",
"Addapted for the JAXWS Web service port.",
"Added the system property discard.non-seralizable.warning which must be true to print the warning.",
"In getWorkUser(), if null returns environment initiator/commonName"
+ " if the work was started otherwise than by the WorkflowManager",
"updateBI(): dynamic traces + bugfix : close was not called on commit error"
}
)
public class ProcessContext implements Serializable,Cloneable
{
    // Fixed so stored contexts written by this class keep the same stream identifier; a computed
    // UID would change with any member edit and make deserialization reject them.
    static final long serialVersionUID = 4619545976352481508L;
    // State codes 0 to 9 double as indexes into stateString, so a new state needs both a constant
    // and a matching array entry at that index.
    public static final int UNKNOWN_STATE=-1;
    public static final int INITIAL_STATE=0;
    public static final int FAULTED_STATE=1;
    public static final int TERMINATED_STATE=2;
    public static final int WORKING_STATE=3;
    public static final int WAIT_STATE=4;
    public static final int ABORTED_STATE=5;
    public static final int SUSPENDED_STATE=6;
    public static final int INPUT_ERROR_STATE=7;
    public static final int OUTPUT_ERROR_STATE=8;
    public static final int EXPIRED_STATE=9;

    // Indexed by state code: INITIAL_STATE (0) maps to "starting", WAIT_STATE (4) to "pending",
    // EXPIRED_STATE (9) to "expired".
    public static final String[] stateString={"starting","faulted","terminated",
        "executing","pending","aborted","suspended","input-error","output-error","expired"
    };

    // Changed only through setState, suspend and unsuspend; suspend and unsuspend move it between
    // WAIT_STATE and SUSPENDED_STATE.
    int state=INITIAL_STATE;

    String name;
    String processId;
    int version;
    // Messages keyed by name; addMessage also makes each message point back to this context and
    // drops any iteration registered under that name.
    Map messages=new HashMap();
    Map variables=new HashMap();
    // Per assign name, the iteration position used by getNext: an Iterator, an Integer array index
    // (-1 meaning exhausted) or a Boolean single-shot flag.
    Map iterations=new HashMap();
    // Serializable part of the provider cache: EJB Handles of stateful session beans and
    // Serializable java providers, used by getProvider to rebuild a provider after a restore.
    Map providersHandle=new HashMap();
    // Keyed by the Integer sequence of each TimedActivity; stays null until setDispatcher or
    // rewind calls setTimers.
    Map timedActions;
    boolean hasHumanActivities;
    int sequence;
    // Serialized activity stack; it is emptied when populateCurrentStack copies it into
    // currentStack and refilled by close(), so while a context runs it is usually empty.
    List stack;
    Map scopeStartTime;
    // Keys are sequence numbers as decimal strings (rewind parses them with Integer.parseInt) and
    // values are Lists of ProcessContext; close() clears the working stack of each listed context.
    Map compensationAllowed;
    long suspendTime;
    // -1 means no replay window; rewind sets these four fields and clean() resets them.
    int replayStart=-1;
    int replayStop=-1;
    // Counts rewinds; while it is above zero, adding a message, variable or iterator marks the
    // replay as useful.
    int replayed=0;
    List replaySkip=null;
    int replayEndState=-1;
    // Emptied by rewind so flows are tracked anew from the replay point.
    Map flowCompletion=new HashMap();
    long startTime;
    long endTime;
    String workUser;
    String workPermissions;
    // Integer sequences of executed activities, kept without duplicates by addExecutedActivity.
    List executedActivities=new ArrayList();
    ExecutionEvent executionEvent;

    // Transient state is lost on serialization; the maps start empty in a new instance but are
    // null after deserialization, which is why getProvider, addProvider and getTransformer test
    // for null.
    transient Map providers=new HashMap();
    transient Map transformers=new HashMap();
    transient Context initialContext;
    transient DataEngine dataEngine;
    transient ClassLoader classLoader;
    // Working copy of the stack built by populateCurrentStack; stackIterator walks it and several
    // methods replace that iterator.
    transient List currentStack;
    transient ListIterator stackIterator;
    transient EJBContext ejbContext;
    transient Dispatcher dispatcher;
    transient boolean replayUseful;
    // Messages received synchronously per JMS context; endTransaction(false) sends them back, and
    // a later message for the same context replaces the earlier one.
    transient Map syncReceivedMessages=new HashMap();
    // Category to key to value; clean() sets it to null and addRuntimeValue recreates it.
    transient HashMap<Integer,HashMap<String,String>> runtimeValues=new HashMap();
    transient String currentActivity;
    transient long currentActivityStartTime;

    public ProcessContext()
    {
        // The stack and compensation maps are created here instead of at declaration; clone() and
        // cloneSerializable() build on this constructor, so their copies get a fresh startTime
        // before overwriting it.
        startTime=System.currentTimeMillis();
        stack=new ArrayList();
        compensationAllowed=new HashMap();
        scopeStartTime=new HashMap();
    }

    /**
     * Set the processId (file name)
     */
    public void setProcessId(String val)
    {
        processId=val;
    }

    /**
     * Get the processId (file name)
     */
    public String getProcessId()
    {
        return processId;
    }

    /**
     * Set the processus name
     */
    public void setName(String val)
    {
        name=val;
    }

    /**
     * Get the processus name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the version of the process
     */
    public void setVersion(int val)
    {
        version=val;
    }

    /**
     * Get the version of the process
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Set the EJB context of the bean
     */
    public void setEJBContext(EJBContext ctx)
    {
        this.ejbContext=ctx;
    }

    /**
     * Get the EJB context of the bean
     */
    public EJBContext getEJBContext()
    {
        return ejbContext;
    }

    /**
     * Set the Dispatcher object
     */
    public void setDispatcher(Dispatcher val)
    {
        dispatcher=val;
        // Timers are built only when none exist, so a context restored with its timedActions keeps
        // their state instead of getting fresh ones from the dispatcher; val must be non-null.
        if (timedActions==null)
        {
            setTimers(dispatcher.getTimedActions());
        }
        hasHumanActivities=dispatcher.hasHumanActivities();
    }

    /**
     * Get the Dispatcher object
     */
    public Dispatcher getDispatcher()
    {
        return dispatcher;
    }

    void setTimers(List lst)
    {
        // Each call replaces the whole map; two activities with the same sequence leave only the
        // later one.
        timedActions=new HashMap();
        Iterator it=lst.iterator();
        while (it.hasNext())
        {
            TimedActivity sp=(TimedActivity)it.next();
            timedActions.put(new Integer(sp.getSequence()),sp);
        }
    }

    /**
     * Get the InitialContext 
     */
    public synchronized Context getInitialContext() throws NamingException
    {
        // Created on first use and then reused; getProvider calls this before it reads the
        // initialContext field directly.
        if (initialContext==null)
        {
            initialContext=new InitialContext();
        }
        return initialContext;
    }

    /**
     * Set the InitialContext 
     */
    public synchronized void setInitialContext(Context ctx) 
    {
        this.initialContext=ctx;
    }

    /**
     * Get the DataEngine 
     */
    public synchronized DataEngine getDataEngine() throws NamingException
    {
        if (dataEngine==null)
        {
            // Looked up once from JNDI and cached in a transient field, so a restored context
            // looks it up again.
            dataEngine=(DataEngine)getInitialContext().lookup("java:comp/env/services/dataEngine");
        }
        return dataEngine;
    }

    /**
     * Set the DataEngine 
     */
    public synchronized void setDataEngine(DataEngine de)
    {
        this.dataEngine=de;
    }

    /**
     * Set the ClassLoader object
     */
    public void setClassLoader(ClassLoader cl)
    {
        classLoader=cl;
    }

    /**
     * Get the ClassLoader object
     */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Add a NormalizedMessage to the context
     */
    public void addMessage(NormalizedMessage nm)
    {
        addMessage(nm.getName(),nm);
    }

    /**
     * Add a NormalizedMessage to the context
     */
    public void addMessage(String name,NormalizedMessage nm)
    {
        // Any message added after a rewind means the replay changed the data, which isReplayUseful
        // reports.
        if (replayed>0)
        {
            replayUseful=true;
        }
        messages.put(name,nm);
        nm.setContext(this);
        // Dropping the iteration position means a later getNext on this name starts over on the
        // new content.
        iterations.remove(name);
    }

    /**
     * Add a BI message to the context
     */
    public NormalizedMessage getBIMessage(String name,String uri) throws Exception
    {
        // Finds a free name: with "order" taken it tries "order/0", "order/1" and so on, stopping
        // at the first absent key; if "order" is absent, the plain name is used.
        NormalizedMessage nm=(NormalizedMessage)messages.get(name);
        String suffix="";
        if (nm!=null)
        {
            int i=0;
            while (true)
            {
                suffix="/"+i;
                nm=(NormalizedMessage)messages.get(name+suffix);
                if (nm==null)
                {
                    break;
                }
                i++;
            }
        }
        name+=suffix;
        nm=new NormalizedMessage(name);
        // The content is created from the uri with this context, and addMessage then registers the
        // message under the free name.
        nm.createContent(uri,this);
        addMessage(name,nm);
        return nm;
    }

    /**
     * Get a NormalizedMessage from the context
     */
    public NormalizedMessage getMessage(String name)
    {
        NormalizedMessage nm=(NormalizedMessage)messages.get(name);
        if (nm!=null)
        {
            // For blob content, the file name recorded in the message properties is pushed into
            // the container on every read.
            if (nm.getContent()!=null && nm.getContent() instanceof BlobContainer)
            {
                DomMappedRecord properties=nm.getProperties();
                BlobContainer bc=(BlobContainer)nm.getContent();
                if (properties!=null && properties.getFirstValue("fileName")!=null)
                {
                    bc.setFile((String)properties.getFirstValue("fileName"));
                }
            }
        }
        return nm;
    }

    /**
     * Remove a NormalizedMessage from the context
     */
    public NormalizedMessage removeMessage(String name) 
    {
        return (NormalizedMessage)messages.remove(name);
    }

    /**
     * Add a Variable to the context
     */
    public void addVariable(NormalizedMessage nm)
    {
        if (replayed>0)
        {
            replayUseful=true;
        }
        nm.setType(NormalizedMessage.VARIABLE);
        nm.setContext(this);
        variables.put(nm.getName(),nm);
    }

    /**
     * Get a Variable from the context
     */
    public NormalizedMessage getVariable(String name)
    {
        return (NormalizedMessage)variables.get(name);
    }

    /**
     * Add an iterator for the specified name (name or message location)
     * @param assignName the name or message/part string
     * @param content the object to iterate, could be an Iterator, 
     * a java.util.Collection or an array
     */
    public void addIterator(String assignName, Object content) 
    {
        // Picks the position kind from the content: null gives an exhausted index (-1), an
        // Iterator is used as is, a Collection gives a fresh iterator, an array starts at index 0,
        // and any other object gets a Boolean so getNext returns it once.
        Object it=null;
        if (content==null)
        {
            it=new Integer(-1);
        }
        else
        if (content instanceof Iterator)
        {
            it=content;
        }
        else
        if (content instanceof Collection)
        {
            it=((Collection)content).iterator();
        }
        else
        if (content.getClass().isArray())
        {
            it=new Integer(0);
        }
        else
        {
            it=new Boolean(true);
        }
        iterations.put(assignName,it);
        if (replayed>0)
        {
            replayUseful=true;
        }
    }

    /**
     * Test if an iterator is registered in this context
     */
    public boolean hasIterator(String assignName)
    {
        return iterations.get(assignName)!=null;
    }

    /**
     * Get the next iterated object
     */
    @SuppressWarnings("unchecked")
    public Object getNext(String assignName, Object nm) throws FaultException
    {
        // Returns the next item for the assign name, registering an iterator on first use; null
        // means no more items or null content. Any failure becomes a FaultException so fault
        // handlers can catch it. Requires a dispatcher for the trace-level checks.
        try
        {
            Object content=null;
            if (nm instanceof NormalizedMessage)
            {
                content=((NormalizedMessage)nm).getContent();
            }
            else
            {
                content=nm;
            }

            // Null content returns before any iterator is registered, so no position is stored for
            // it.
            if (content==null)
            {
                return null;
            }

            Object it=iterations.get(assignName);
            // Bit 2 of the stderr trace level turns on iteration traces.
            if ((dispatcher.getStderrTraceLevel()&2)==2)
            {
                System.err.print("\tIterate on class ");
                if (content!=null)
                {
                    System.err.print(content.getClass().getName()+" value ");
                }
                else
                {
                    System.err.print(" null content ");
                }
                System.err.println(ProcessEngine.objectToString(content)+" iterator "+it);
            }

            // First call for this name: the position is created from the current content and read
            // back from the map.
            if (it==null)
            {
                addIterator(assignName,content);
                it=iterations.get(assignName);
            }
            Object result=null;

            if ((dispatcher.getStderrTraceLevel()&2)==2)
            {
                System.err.println("\tIterate on "+assignName+" index "+it+" iterators "+iterations);
            }

            if (it instanceof Iterator)
            {
                if (((Iterator)it).hasNext())
                {
                    result=((Iterator)it).next();
                }
            }
            else
            if (it instanceof Integer)
            {
                // Array walk example with a two-element array: index 0 returns element 0 and
                // stores 1; index 1 returns element 1 and, since 2 equals the size, stores -1; the
                // next call sees -1 and returns null.
                int index=((Integer)it).intValue();
                if (index!=-1)
                {
                    int sz=Array.getLength(content);
                    // Covers an array that became shorter than the stored index, for instance
                    // after the message content was replaced by a smaller array.
                    if (index>=sz)
                    {
                        iterations.put(assignName,new Integer(-1));
                        return null;
                    }
                    else
                    {
                        result=Array.get(content,index);
                        if (++index==sz)
                        {
                            iterations.put(assignName,new Integer(-1));
                        }
                        else
                        {
                            iterations.put(assignName,new Integer(index));
                        }
                    }
                }
            }
            else
            if (it instanceof Boolean)
            {
                // Single-shot case: the first call returns the whole content and flips the flag to
                // false, so later calls return null.
                if (((Boolean)it).booleanValue())
                {
                    iterations.put(assignName,new Boolean(false));
                    result=content;
                }
            }

            if ((dispatcher.getStderrTraceLevel()&2)==2)
            {
                System.err.println("\tIterate result "+ProcessEngine.objectToString(result)+" on iterator "+it);
            }
            return result;
        }
        catch (Throwable e)
        {
            // Reading the stack trace sits in its own try so any failure there keeps the
            // "get-next" fault name; the root cause is attached with initCause so handlers can
            // still reach it.
            Throwable t=e;
            String name="get-next";
            try
            {
                // The fault name is the first non-zenvizo method on the stack, or "get-next" when
                // none is found. The root cause message is used.
                for (int i=0; i<t.getStackTrace().length; i++)
                {
                    if (!t.getStackTrace()[i].getClassName().startsWith("zenvizo."))
                    {
                        name=t.getStackTrace()[i].getMethodName();
                        break;
                    }
                }
            }
            catch (Exception ignored)
            {}
            while (t.getCause()!=null) t=t.getCause();
            FaultException fe= new FaultException(name,0,t.getMessage());
            fe.initCause(t);
            throw fe;
        }
    }

    /**
     * Removes an iterator 
     */
    @SuppressWarnings("unchecked")
    public void removeIterator(String assignName)
    {
        // Must be called to restart an iteration under the same name; getNext keeps an exhausted
        // position until then.
        iterations.remove(assignName);
        if ((dispatcher.getStderrTraceLevel()&2)==2)
        {
            System.err.println("\tRemove iterator "+assignName);
        }
    }

    /**
     * Get the process start date
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Set the process end date
     */
    public void setEndTime()
    {
        endTime=System.currentTimeMillis();
    }

    /**
     * Get the process end date
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * Get the current activity sequence number
     */
    public int getSequence()
    {
        return sequence;
    }

    /**
     * Set the current activity sequence number to the next
     */
    public void incrementSequence()
    {
        sequence++;
    }

    /**
     * Get the port provider of the partnerLink
     */
    public Object getProvider(String name) throws Exception
    {
        // Only reads the cache: no provider is created here, and null comes back for an unknown
        // name or a context whose providers map was lost in serialization.
        if (providers!=null)
        {
            return providers.get(name);
        }
        return null;
    }

    /**
     * Get the port provider of the partnerLink
     */
    public Object getProvider(String name,String uri) throws Exception 
    {
        return getProvider(name, uri, null, null);
    }

/**
     * Get the port provider of the partnerLink
     */
    @SuppressWarnings("unchecked")
    public Object getProvider(String name,String uri, Class[] pars, Object[] args) throws Exception 
    {
        // Returns the cached provider or builds one from the uri scheme (jms:, ws:, ejb:, java:,
        // url:) and caches it under the partner link name; pars and args are constructor or
        // create() arguments for ejb and java ports and URL or resource settings for ws ports.
        Object provider=null;
         if (providers==null)
        {
            providers=new HashMap();
        }
        else
        {
            provider=providers.get(name);
        }
         
        if (provider!=null)
        {
            // The "null" string is the marker addProvider stores for a partner link explicitly
            // given no provider.
            if ("null".equals(provider))
            {
                return null;
            }
            return provider;
        }

        Object handler=null;
        // A restored context has no providers but may still hold handles; these take priority over
        // building from the uri.
        if (providersHandle!=null)
        {
            handler=providersHandle.get(name);
        }

        // Called for its side effect: the ws and ejb branches read the initialContext field
        // directly.
        getInitialContext();

        if (handler!=null)
        {
            if (handler instanceof Handle)
            {
                // A Handle gives back the same stateful session bean that was in use before the
                // context was stored.
                provider=((Handle)handler).getEJBObject();
            }
            else
            {
                provider=handler;
            }
        }
        else
        if (uri.startsWith("jms:"))
        {
            // Uri form "jms:factory#destination"; for "jms:jms/cf#jms/q" the factory is
            // "java:comp/env/jms/cf" and the destination "java:comp/env/jms/q".
            int sharp=uri.indexOf("#");
            JmsMessageContext jms=new JmsMessageContext(this,name);
            jms.setFactory("java:comp/env/"+uri.substring(4, sharp));
            jms.setDestination("java:comp/env/"+uri.substring(sharp+1));

            Resources dr=getManager().getResources();
            Jms jrs=dr.getJmsByConnectionFactory(uri.substring(4, sharp));
            // Credentials come from the deployed JMS resource whose connection factory matches;
            // without one, no identity is set.
            if (jrs!=null)
            {
                ConfigProperty[] cp=jrs.getConfigProperty();
                String user=ConfigProperty.getStringValue("userName", cp);
                String pass=ConfigProperty.getStringValue("password", cp);
                jms.setIdentity(user,pass);
            }
            // In a transacted process the session is transacted, so endTransaction can commit or
            // roll back what this port sent.
            if (dispatcher.getTransacted())
            {
                jms.setJmsParameters(true, Session.AUTO_ACKNOWLEDGE);
            }
            jms.createSender();
            provider=jms;
        }
        else
        if (uri.startsWith("ws:"))
        {
            // args[0], when given, is either an endpoint URL or the JNDI name of a ServiceResource
            // that supplies URL, credentials, timeout and SOAP header settings.
            String resourcesJndi=null;
            String url=null;
            String user=null;
            String pass=null;
            int timeout=0;
            String headerNameSpace=null;
            String headerLocalName=null;
            HeaderElement[] headerElement=null;
            ServiceResource sr=null;
            if (args!=null && args.length>0)
            {
                try
                {
                    // The parse only checks the form: a MalformedURLException sends the value to
                    // the resource lookup instead.
                    new URLParser((String)args[0]);
                    url=(String)args[0];
                }
                catch (MalformedURLException mx)
                {
                    resourcesJndi=(String)args[0];

                    DeployedResources dr=getManager().getDeployedResources();
                    sr=dr.getServiceResource(resourcesJndi);
                    if (sr!=null)
                    {
                        // A blank URL in the resource leaves url null, so the endpoint compiled
                        // into the service is used.
                        if (sr.getUrl()!=null && sr.getUrl().trim().length()>0)
                        {
                            url=sr.getUrl();
                        }
                        user=sr.getUser();
                        pass=sr.getPassword();
                        timeout=sr.getTimeout();
                        headerNameSpace=sr.getNameSpace();
                        headerLocalName=sr.getLocalName();
                        // Header elements are used only when both the header namespace and local
                        // name are defined.
                        if (headerNameSpace!=null && headerLocalName!=null && sr.getHeaderElements()!=null)
                        {
                            headerElement=sr.getHeaderElements();
                        }
                    }
                }
            }


            // Uri form "ws:service#portClass[#portName]"; "ws:service/Foo#com.x.FooPort" looks up
            // "java:comp/env/service/Foo" with port class "com.x.FooPort".
            int sep=uri.indexOf("#");
            Object srv=initialContext.lookup("java:comp/env/"+uri.substring(3,sep));
            String portClass=uri.substring(sep+1);
            String portName=null;
            sep=portClass.indexOf("#");
            if (sep!=-1)
            {
                portName=portClass.substring(sep+1);
                portClass=portClass.substring(0,sep);
            }
            // Without an explicit port name, the simple class name is used: "com.x.FooPort" gives
            // "FooPort".
            if (portName==null)
            {
                sep=portClass.lastIndexOf(".");
                if (sep!=-1)
                {
                    portName=portClass.substring(sep+1);
                }
                else
                {
                    portName=portClass;
                }
            }
            // The first letter is lowered to match a bean property name, so "FooPort" becomes
            // "fooPort".
            portName=Character.toLowerCase(portName.charAt(0))+portName.substring(1);

            // Services that are neither CXF nor JAX-WS clients are handled as Axis services
            // returning an AxisStub port.
            if (!(srv instanceof ClientBase) && !(srv instanceof JaxwsBase))
            {
                if (url==null)
                {
                    // Without a URL the port comes from a bean getter: first the property named
                    // after the port, then any property whose type name equals the port class.
                    BeanInfo bi=Introspector.getBeanInfo(srv.getClass());
                    PropertyDescriptor[] pd=bi.getPropertyDescriptors();
                    int i=0;
                    for(; i<pd.length; i++)
                    {
                        if (portName.equals(pd[i].getName()))
                        {
                            Method met=pd[i].getReadMethod();
                            if (met==null)
                            {
                                throw new NoSuchMethodError("get "+portName);
                            }
                            // A matching property without a read method stops the search with
                            // NoSuchMethodError instead of trying the type match.
                            provider=met.invoke(srv,(Object[])null);
                            break;
                        }
                    }
                    if (provider==null)
                    {
                        for(int idx=0; idx<pd.length; idx++)
                        {
                            if (pd[idx].getPropertyType()!=null && 
                                portClass.equals(pd[idx].getPropertyType().getName()))
                            {
                                Method met=pd[idx].getReadMethod();
                                if (met==null)
                                {
                                    throw new NoSuchMethodError("get "+portName);
                                }
                                provider=met.invoke(srv,(Object[])null);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // With two args, args[1] names an SSH domain proxy and the URL is remapped for
                    // the thread's domain; args is then replaced by a one-element array so args[0]
                    // can carry the URL into the getter.
                    if (args!=null && args.length==2)
                    {
                        String domain=Container.getThreadDomain();
                        DomainProxyMapper dpm=new DomainProxyMapper();
                        dpm.setCustomerDomain(domain);
                        dpm.setSshDomainProxy((String)args[1]);
                        url=dpm.getDomainProxyMappingURL(url);
                        args=new Object[1];
                    }

                    // With a URL the port comes from a getter taking a single java.net.URL, first
                    // by the name "get"+port name ("getFooPort"), then by return type equal to the
                    // port class.
                    Method[] met=srv.getClass().getMethods();
                    String metName="get"+Character.toUpperCase(portName.charAt(0))+portName.substring(1);
                    for (int i=0; i<met.length; i++)
                    {
                        if (metName.equals(met[i].getName()))
                        {
                            Class[] pt=met[i].getParameterTypes();
                            if (pt.length==1 && pt[0].equals(URL.class))
                            {
                                args[0]=new URL(url);
                                provider=met[i].invoke(srv,args);
                                break;
                            }
                        }
                    }
                    if (provider==null)
                    {
                        for (int i=0; i<met.length; i++)
                        {
                            if (met[i].getReturnType()!=null && 
                                portClass.equals(met[i].getReturnType().getName()))
                            {
                                Class[] pt=met[i].getParameterTypes();
                                if (pt.length==1 && pt[0].equals(URL.class))
                                {
                                    args[0]=new URL(url);
                                    provider=met[i].invoke(srv,args);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The cast assumes the Axis port found above is an AxisStub; credentials, timeout
                // and header are applied only when the lookup supplied them.
                AxisStub stub=(AxisStub)provider;
                if (user!=null)
                {
                    stub.setUsername(user);
                    if (pass!=null)
                    {
                        stub.setPassword(pass);
                    }
                }
                // A zero timeout keeps the stub's own setting.
                if (timeout>0)
                {
                    stub.setTimeout(timeout);
                }
                if (headerElement!=null)
                {
                    // One SOAP header holds a child element per configured header element, each
                    // carrying its text value.
                    SOAPHeaderElement head=new SOAPHeaderElement(headerNameSpace,headerLocalName);
                    for (int i=0; i<headerElement.length; i++)
                    {
                        SOAPElement elem=head.addChildElement(headerElement[i].getName());
                        elem.addTextNode(headerElement[i].getValue());
                    }
                    stub.setHeader(head);
                }
            }
            else
            {
                // CXF and JAX-WS clients are themselves the provider, configured in place from the
                // URL and resource settings.
                provider=srv;
                if (args!=null && args.length==2)
                {
                    String domain=Container.getThreadDomain();
                    DomainProxyMapper dpm=new DomainProxyMapper();
                    dpm.setCustomerDomain(domain);
                    dpm.setSshDomainProxy((String)args[1]);
                    url=dpm.getDomainProxyMappingURL(url);
                }
                if (srv instanceof ClientBase)
                {
                    ClientBase cxf=(ClientBase)srv;
                    if (url!=null)
                    {
                        cxf.setUrl(url);
                    }
                    if (user!=null)
                    {
                        cxf.setHttpUsername(user);
                        if (pass!=null)
                        {
                            cxf.setHttpPassword(pass);
                        }
                    }
                    if (timeout>0)
                    {
                        // The same timeout value is used for connecting and for receiving.
                        cxf.setConnectionTimeout(timeout);
                        cxf.setReceiveTimeout(timeout);
                    }

                    // Looked up for every CXF client, with or without a resource; a null result
                    // leaves the client's WSDL location unchanged.
                    String loc=getWsdlLocation(sr);
                    if (loc!=null)
                    {
                        cxf.setWsdlLocation(loc);
                    }

                    if (headerElement!=null)
                    {
                        SoapHeader[] head=new SoapHeader[headerElement.length];
                        for (int i=0; i<headerElement.length; i++)
                        {
                            head[i]=new SoapHeader();
                            head[i].setNamespaceURI(headerNameSpace);
                            head[i].setLocalPart(headerElement[i].getName());
                            head[i].setPrefix(headerElement[i].getPrefix());
                            head[i].setValue(headerElement[i].getValue());
                        }
                        cxf.setSoapHeader(head);
                    }
                    // Config properties of the resource are applied after the headers above,
                    // through reflection in configureCxfWS.
                    if (sr!=null)
                    {
                        ConfigProperty[] cp=sr.getConfigProperty();
                        if (cp!=null)
                        {
                            configureCxfWS(cxf,cp);
                        }
                    }
                }
                else
                if (srv instanceof JaxwsBase)
                {
                    JaxwsBase jaxws=(JaxwsBase)srv;
                    if (url!=null)
                    {
                        jaxws.setUrl(url);
                    }
                    
                    if (user!=null)
                    {
                        jaxws.setHttpUsername(user);
                        if (pass!=null)
                        {
                            jaxws.setHttpPassword(pass);
                        }
                    }
                    if (timeout>0)
                    {
                        jaxws.setTimeout(timeout);
                    }
                    if (sr!=null)
                    {
                        ConfigProperty[] cp=sr.getConfigProperty();
                        if (cp!=null)
                        {
                            configureJaxwsWS(jaxws,cp);
                        }
                    }
                                        
                    String loc=getWsdlLocation(sr);
                    if (loc!=null)
                    {
                        jaxws.setWsdlLocation(loc);
                    }
                }
            }
        }
        else
        if (uri.startsWith("ejb:"))
        {
            // "ejb:remote:ejb/Bar" drops the text up to the first colon, giving "ejb/Bar";
            // "ejb:ejb/Bar" is used as is.
            String jndi=uri.substring(4);
            if (jndi.indexOf(":")>0)
            {
                jndi=jndi.substring(jndi.indexOf(":")+1);
            }
            Object rem=initialContext.lookup("java:comp/env/"+jndi);
            if (rem instanceof EJBHome)
            {
                // Narrowing is needed for remote homes; create is found by the given parameter
                // types on the home interface and invoked with args.
                EJBHome home=(EJBHome)PortableRemoteObject.narrow(rem, EJBHome.class);
                EJBMetaData md=home.getEJBMetaData();
                Class hc=md.getHomeInterfaceClass();
                Method create=hc.getMethod("create",pars);
                EJBObject ejb=(EJBObject)create.invoke(PortableRemoteObject.narrow(rem, hc), args);

                // Stateful session beans have their Handle kept so a restored context can reach
                // the same bean; stateless beans and beans whose remote interface is a SQL query
                // map are not kept, and close() removes those.
                if (md.isSession())
                {
                    boolean keep=true;
                    if (md.isStatelessSession())
                    {
                        keep=false;
                    }
                    else
                    if (md.isSession())
                    {

                        Class rc=md.getRemoteInterfaceClass();
                        if (GenUtility.isSqlQueryMap(rc))
                        {
                            keep=false;
                        }
                    }
                    if (keep)
                    {
                        if (providersHandle==null)
                        {
                            providersHandle=new HashMap();
                        }
                        providersHandle.put(name,ejb.getHandle());
                    }
                }
                provider=ejb;
            }
            else
            {
                // Anything other than an EJB home found at that name is used directly as the
                // provider.
                provider=rem;
            }
        }
        else
        if (uri.startsWith("java:"))
        {
            try
            {
                // "java:com.x.Port" loads com.x.Port with the process class loader and calls the
                // constructor matching pars with args.
                Class cl=classLoader.loadClass(uri.substring(5));
                Constructor con=cl.getConstructor(pars);
                Object obj=con.newInstance(args);
                // Serializable java providers are kept in the handle map, so the same instance
                // comes back after a restore instead of a new one.
                if (obj instanceof java.io.Serializable)
                {
                    if (providersHandle==null)
                    {
                        providersHandle=new HashMap();
                    }
                    providersHandle.put(name,obj);
                }
                provider=obj;
            }
            catch (ClassNotFoundException e)
            {
                System.err.println("==> CLASS NOT FOUND : "+e.getMessage()+
                    " --------------------------------------------");
                System.err.println("--------------------------------------------");
                throw e;
            }
        }
        else
        if (uri.startsWith("url:"))
        {
            // TODO Handle repeateable synchronous HTTP constructions.
        }
        // A scheme with no handling (such as url:) caches a null provider, and the next call finds
        // nothing and tries again.
        providers.put(name,provider);
        return provider;
    }

    /**
     * Add a port provider to the partnerLink
     */
    @SuppressWarnings("unchecked")
    public void addProvider(String name,Object provider) throws Exception
    {
        // A null provider is recorded with the "null" marker so getProvider returns null for this
        // name without building one from a uri.
        if (providers==null)
        {
            providers=new HashMap();
        }
        if (provider==null)
        {
            providers.put(name,"null");
            return;
        }
        if (provider instanceof EJBObject)
        {
            EJBObject ejb=(EJBObject)provider;
            EJBHome home=ejb.getEJBHome();
            EJBMetaData md=home.getEJBMetaData();
            // Only stateful session beans get their Handle stored, mirroring the ejb: branch of
            // getProvider.
            if (md.isSession() && !md.isStatelessSession())
            {
                if (providersHandle==null)
                {
                    providersHandle=new HashMap();
                }
                providersHandle.put(name,ejb.getHandle());
            }
        }
        providers.put(name,provider);
    }

    /**
     * Remove a port provider of a partnerLink
     */
    @SuppressWarnings("unchecked")
    public void removeProvider(String name)
    {
        // Both maps are cleared so a later getProvider builds a new provider instead of restoring
        // the old one from its handle.
        if (providersHandle!=null)
        {
            providersHandle.remove(name);
        }
        if (providers!=null)
        {
            providers.remove(name);
        }
    }
    
    /**
     * Begin transaction on java port.
     */
    public void beginTransaction(Object provider)
    {
        beginTransaction(provider,false);
    }

    /**
     * Begin transaction on java port.
     */
    public void beginTransaction(Object provider,boolean force)
    {
        // Runs only when the dispatcher has a user transaction, or when forced; JMS, EJB and Axis
        // providers are skipped because they are not driven through this reflective hook.
        if (dispatcher==null || !(dispatcher.userTransaction!=null || force))
        {
            return;
        }
        if (provider instanceof JmsMessageContext ||
                provider instanceof EJBObject ||
                provider instanceof AxisStub)
        {
            return;
        }

        try
        {
            // Any provider class with a public no-argument beginTransaction() takes part; other
            // classes are ignored, and errors from the call are only printed.
            Method met=provider.getClass().getMethod("beginTransaction", (Class[])null);
            met.invoke(provider,(Object[])null);
        }
        catch (NoSuchMethodException x)
        {
            return;
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
    
    /*
     * End the transaction on all the providers.
     */
    void endTransaction(boolean commit) throws Exception 
    {
        // Ends the transaction on every cached provider, then on rollback puts synchronously
        // received JMS messages back by sending them again through their context.
        if (providers!=null)
        {
            Iterator providerIt=providers.values().iterator();
            while (providerIt.hasNext())
            {
                Object provider=providerIt.next();
                endTransaction(provider,commit);
            }
        }
        // Send failures are printed and the loop goes on, so one failed resend does not stop the
        // others.
        if (!commit && syncReceivedMessages!=null)
        {
            // Send back the synchronous received messages
            Iterator syncIt=syncReceivedMessages.entrySet().iterator();
            while (syncIt.hasNext())
            {
                Map.Entry entry=(Map.Entry)syncIt.next();
                JmsMessageContext jms=(JmsMessageContext)entry.getKey();
                Message msg=(Message)entry.getValue();
                try
                {
                    jms.sendMessage(msg);
                }
                catch (Exception x)
                {
                    System.err.println("Just a trace, continuing...");
                    x.printStackTrace();
                }

            }
        }

    }

    /*
     * End the transaction on a provider.
     * A pending MessageWriter message is sent before the commit or rollback.
     */
    public void endTransaction(Object provider,boolean commit) throws Exception 
    {
         // A pending MessageWriter is closed and its message sent before the session commit, so
         // that message is part of the same transaction.
         if (provider instanceof JmsMessageContext)
        {
            try
            {
                JmsMessageContext jms=(JmsMessageContext)provider;
                if (jms.messageWriter!=null)
                {
                    Message msg=jms.messageWriter.getJmsWriter();
                    jms.messageWriter.close();
                    jms.sendMessage(msg);
                    jms.messageWriter=null;
                }
                // JMS commit and rollback failures are printed and not rethrown.
                Session sess=jms.getSession();
                if (commit)
                {
                    sess.commit();
                }
                else
                {
                    sess.rollback();
                }
            }
             catch (Exception x)
            {
                System.err.println("Just a trace, continuing...");
                x.printStackTrace();
            }
        }
        else
        if (provider instanceof EJBObject || provider instanceof AxisStub)
        {
            return;
        }
        else
        {
            try
            {
                // Java ports take part by exposing public no-argument commit() and rollback();
                // providers without them are left alone.
                String metName="commit";
                if (!commit)
                {
                    metName="rollback";
                }                
                
                Method met=provider.getClass().getMethod(metName, (Class[])null);
                met.invoke(provider,(Object[])null);
            }
            catch (NoSuchMethodException x)
            {
                return;
            }
            catch (Exception x)
            {
                // A failing commit is rethrown so the caller sees it, while a failing rollback is
                // only printed.
                x.printStackTrace();
                if (commit)
                {
                   throw x;
                }
            }
        }
   }

    /**
     * Close the context, release all the non-serializable elements
     */
    @SuppressWarnings("unchecked")
    public void close()
    {
        // Nothing to fold back when the working stack was never built, which also skips releasing
        // providers and the other steps below.
        if (currentStack==null)
        {
            return;
        }

        // Keep the StackElements started before the current sequence
        Iterator it=currentStack.iterator();
        while (it.hasNext())
        {
            StackElement se=(StackElement)it.next();
            // Elements started at or after the current sequence are dropped; those started before
            // it are appended to the serialized stack for the next run.
            if (se.getStartSequence()>=sequence)
            {
                continue;
            }
            stack.add(se);
        }

        // Without a providers map the method stops here, before the iteration, message and
        // compensation steps.
        if (providers==null)
        {
            return;
        }
        Iterator providerIt=providers.keySet().iterator();
        while (providerIt.hasNext())
        {
            String name=(String)providerIt.next();
            Object provider=providers.get(name);
            boolean isEjb=false;
            try
            {
                if (provider instanceof JmsMessageContext)
                {
                    ((JmsMessageContext)provider).closeResources();
                }
                else
                if (provider instanceof EJBObject)
                {
                    // Remove the session beans whose handle is not kept
                    isEjb=true;
                    EJBObject ejb=(EJBObject)provider;
                    // Session beans without a stored Handle are removed here; those with a Handle
                    // stay alive for a later getProvider.
                    if (ejb.getEJBHome().getEJBMetaData().isSession() &&
                        (providersHandle==null || providersHandle.get(name)==null))
                    {
                        ejb.remove();
                    }
                }
                else
                if (provider instanceof TcpIpConnector)
                {
                    ((TcpIpConnector)provider).close();
                }
                else
                {
                    closeJavaProvider(provider);
                }
            }
            catch (Exception x)
            {
                // When an EJB cannot be closed its Handle is dropped, so a restore will not try to
                // reuse it.
                if (isEjb && providersHandle!=null)
                {
                    providersHandle.remove(name);
                }
            }
            // Every provider leaves the cache through the iterator, whatever happened above, so
            // the map ends empty.
            providerIt.remove();
        }

        // Live Iterator positions are not serializable and are dropped; Integer and Boolean
        // positions survive storage.
        Iterator iterationIt=iterations.keySet().iterator();
        while (iterationIt.hasNext())
        {
            String key=(String)iterationIt.next();
            Object iter=iterations.get(key);
            if (iter instanceof Iterator)
            {
                iterationIt.remove();
            }
        }

        // Messages whose content is a ParsingCollection are closed and then removed from the
        // context.
        Iterator messageIt=messages.keySet().iterator();
        while (messageIt.hasNext())
        {
            String key=(String)messageIt.next();
            NormalizedMessage nm=(NormalizedMessage)messages.get(key);
            if (nm.getContent() instanceof ParsingCollection)
            {
                ((ParsingCollection)nm.getContent()).close();
                messageIt.remove();
            }
        }
        transformers=null;
        
        // Clearing the working stack of each compensation context makes it rebuild from its
        // serialized stack when used again.
        if (compensationAllowed==null)
        {
            return;
        }

        // Release the current stacks of the contexts kept for compensation
        Iterator compensationIt=compensationAllowed.keySet().iterator();
        while (compensationIt.hasNext())
        {
            String key=(String)compensationIt.next();
            List ca=(List)compensationAllowed.get(key);
            int sz=ca.size();
            for (int i=0; i<sz; i++)
            {
                ProcessContext ctx=(ProcessContext)ca.get(i);
                ctx.currentStack=null;
            }
        }
    }

    public void closeJavaProvider(Object provider)
    {
        // Same skip list as beginTransaction; other providers are closed through a public
        // no-argument close() when they have one, and errors are printed.
        if (provider instanceof JmsMessageContext ||
                provider instanceof EJBObject ||
                provider instanceof AxisStub)
        {
            return;
        }

        try
        {
            Method met=provider.getClass().getMethod("close", (Class[])null);
            met.invoke(provider,(Object[])null);
        }
        catch (NoSuchMethodException x)
        {
            return;
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Clean the Context, keep only the strict necessary information for the restart after 
     * a Fault or Termination.
     */
    @SuppressWarnings("unchecked")
    public void clean()
    {
        // Handles, replay settings, runtime values and the current activity are dropped; messages,
        // variables, stack and sequence stay for the restart.
        providersHandle=null;
        replayStart=-1;
        replayStop=-1;
        replaySkip=null;
        replayEndState=-1;
        runtimeValues=null;
        currentActivity=null;
        currentActivityStartTime=0;
    }

    /**
     * Retrieve a transformer from the table cache or in the DataEngine
     */
    @SuppressWarnings("unchecked")
    public Transformer getTransformer(String tn) throws Exception 
    {
        // Transformers are cached by name in a transient map; after a restore the cache is rebuilt
        // from the DataEngine on demand.
        Transformer trans=null;
        if (transformers==null)
        {
            transformers=new HashMap();
        }
        else
        {
            trans=(Transformer)transformers.get(tn);
        }
        if (trans!=null)
        {
            return trans;
        }
        DataEngine de=getDataEngine();
        trans=de.getTransformer(tn);
        transformers.put(tn,trans);
        return trans;
    }

    void setState(int newState)
    {
        state=newState;
    }

    public int getState()
    {
        return state;
    }

    public String getStateString()
    {
        // Valid only for codes 0 to 9, matching the indexes of stateString.
        return stateString[state];
    }

    /**
     * Suspend the process
     */
    @SuppressWarnings("unchecked")
    public boolean suspend()
    {
        // Only a waiting process can be suspended; each timed activity is asked to suspend at the
        // current sequence, and the state changes only if at least one agreed.
        if (state!=WAIT_STATE)
        {
            return false;
        }
        boolean didit=false;
        Iterator it=timedActions.values().iterator();
        while (it.hasNext())
        {
            TimedActivity sp=(TimedActivity)it.next();
            if (sp.suspend(sequence))
            {
                didit=true;
            }
        }
        // The suspend time is recorded even when no timed activity suspended.
        suspendTime=System.currentTimeMillis();
        if (didit)
        {
            state=SUSPENDED_STATE;
        }
        return didit;
    }

    /**
     * Unsuspend the process
     */
    @SuppressWarnings("unchecked")
    public boolean unsuspend()
    {
        // The reverse of suspend: only a suspended process, back to WAIT_STATE if any timed
        // activity resumed; the suspend time is reset either way.
        boolean didit=false;
        if (state!=SUSPENDED_STATE)
        {
            return false;
        }
        Iterator it=timedActions.values().iterator();
        while (it.hasNext())
        {
            TimedActivity sp=(TimedActivity)it.next();
            if (sp.unsuspend(sequence))
            {
                didit=true;
            }
        }
        if (didit)
        {
            state=WAIT_STATE;
        }
        suspendTime=0;
        return didit;
    }

    /**
     * Get the timed activity in progress in the process context
     */
    public TimedActivity getTimedActivity(int seq)
    {
        // Returns null for a sequence without a timed activity; timedActions must have been built
        // by setDispatcher or rewind.
        return (TimedActivity)timedActions.get(new Integer(seq));
    }

    /**
     * Get the suspend time
     */
    public long getSuspendTime()
    {
        return suspendTime;
    }

    /**
     * Tells if the process has human activities
     */
    public boolean hasHumanActivities()
    {
        return hasHumanActivities;
    }

    void setWorkUser(String usr)
    {
        workUser=usr;
    }

    public String getWorkUser()
    {
        // Falls back to the Environment message's initiator/commonName when no work user was set,
        // which requires that message to exist.
        String wu=workUser;
        if (wu==null)
        {
            DomMappedRecord env=(DomMappedRecord)getMessage("Environment").getContent();
            wu=(String)env.getFirstValue("initiator/commonName");
        }
        return wu;
    }

    void setWorkPermissions(String usr)
    {
        workPermissions=usr;
    }

    public String getWorkPermissions()
    {
        return workPermissions;
    }

    public StackElement getNextStackElement()
    {
        // The first stack call builds the working stack lazily; null means the iterator is past
        // the last element.
        if (currentStack==null)
        {
            populateCurrentStack();
        }

        if (!stackIterator.hasNext())
        {
            return null;
        }

        return (StackElement)stackIterator.next();
    }

    public boolean hasNextStackElement()
    {
        if (currentStack==null)
        {
            populateCurrentStack();
        }

        return stackIterator.hasNext();
    }

    public void addStackElement()
    {
        if (currentStack==null)
        {
            populateCurrentStack();
        }

        // A new element is added only at the end of the working stack; previous() steps back over
        // it so the next getNextStackElement returns it.
        if (!stackIterator.hasNext())
        {
            StackElement se=new StackElement(sequence,null);
            stackIterator.add(se);
            stackIterator.previous();
        }
    }

    private void populateCurrentStack()
    {
        // Copies the serialized stack into the working list, seeds it with an element at sequence
        // 0 when empty, and clears the serialized stack until close() refills it.
        currentStack=new ArrayList();
        currentStack.addAll(stack);
        if (currentStack.size()==0)
        {
            currentStack.add(new StackElement(0,null));
        }
        stackIterator=currentStack.listIterator();
        stack.clear(); 
    }

    public List getStack()
    {
        // Returns clones of the serialized stack elements, so callers cannot change this context's
        // stack through the result.
        List retStack=new ArrayList();
        int sz=this.stack.size();
        for (int i=0; i<sz; i++)
        {
            StackElement se=(StackElement)stack.get(i);
            retStack.add(se.clone());
        }
        return retStack;
    }

    void updateReplay(int seq)
    {
        // The element whose range from start sequence to sequence contains seq leaves replay mode;
        // only the first such element is changed.
        ListIterator lit=currentStack.listIterator();
        while (lit.hasNext())
        {
            StackElement se=(StackElement)lit.next();
            if (se.getStartSequence()<=seq && seq<=se.getSequence())
            {
                se.setReplay(false);
                break;
            }
        }
    }

    void forceSequence(int which,int to)
    {
        // Moves the end sequence of the enclosing element to the given value, unless that element
        // is still being replayed.
        ListIterator lit=currentStack.listIterator();
        while (lit.hasNext())
        {
            StackElement se=(StackElement)lit.next();
            if (se.getStartSequence()<=which && which<=se.getSequence())
            {
                if (se.getReplay())
                {
                    break;
                }
                se.setSequence(to);
                break;
            }
        }
    }

    void truncateStack(int seq)
    {
        // Finds the element containing seq and, unless it is being replayed, removes every element
        // after it.
        ListIterator lit=currentStack.listIterator();
        while (lit.hasNext())
        {
            StackElement se=(StackElement)lit.next();
            if (se.getStartSequence()<=seq && seq<=se.getSequence())
            {
                if (se.getReplay())
                {
                    break;
                }
                
                // After the removals the iterator sits right after the matching element, so
                // addStackElement appends there next.
                while (lit.hasNext())
                {
                    lit.next();
                    lit.remove();
                }
                stackIterator=lit;
                break;
            }
        }
    }

    void updateSequence(ProcessContext ctx)
    {
        // Shares the other context's working list and iterator rather than copying them, so stack
        // moves made through either context are seen by both.
        currentStack=ctx.currentStack;
        sequence=ctx.sequence;
        stackIterator=ctx.stackIterator;
    }
    
    void resetStack()
    {
        if (ProcessEngine.getDebug())
        {
            System.err.println("ProcessContext.resetStack");
        }
        // Clears stack, sequence and executed activities so the next stack call starts from a
        // fresh element at sequence 0.
        stack.clear(); 
        currentStack=null;
        stackIterator=null;
        sequence=0;
        executedActivities.clear();
    }

    @SuppressWarnings("unchecked")
    StackElement rewind(int start, int stop,List skip,int endState)
    {
        // Prepares a replay from start: records the window, marks every element as replayed, drops
        // elements started after start, resets the first element to start and rebuilds timers and
        // completion data.
        sequence=start;
        replayStart=start;
        // A stop of 0 is stored as -1, meaning the replay has no stop point.
        replayStop=(stop==0)? -1:stop;
        replaySkip=skip;
        replayEndState=endState;
        replayed++;
        
        int sz=currentStack.size();
        for (int i=0; i<sz; i++)
        {
            StackElement se=(StackElement)currentStack.get(i);
            se.setReplay(true);
        }

        stackIterator=currentStack.listIterator();

        // With start 5 and elements starting at 0, 3, 7 and 9, the first element over 5 is the one
        // at 7, so it and every later one are removed, leaving 0 and 3.
        boolean remove=false;
        while (stackIterator.hasNext())
        {
            StackElement se=(StackElement)stackIterator.next();
            if (!remove && se.getStartSequence()>start)
            {
                remove=true;
            }
            if (remove)
            {
                stackIterator.remove();
            }
        }
        // If every element was removed, a seed element at sequence 0 is inserted so the stack is
        // never empty.
        if (!stackIterator.hasPrevious())
        {
            stackIterator.add(new StackElement(0,null));
        }
        // The iterator restarts at the head and stands after the first element, whose sequence
        // becomes start with its fault cleared.
        stackIterator=currentStack.listIterator();
        StackElement se=(StackElement)stackIterator.next();
        se.setSequence(start);
        se.setFault(null);
        
        // Timers are rebuilt from the dispatcher, so timer state from before the rewind is
        // discarded.
        setTimers(dispatcher.getTimedActions());
        
        flowCompletion.clear();
        executedActivities.clear();
        // Compensation entries for scopes after start are removed; key "7" is dropped when start
        // is 5.
        Iterator it=compensationAllowed.keySet().iterator();
        while (it.hasNext())
        {
            String key=(String)it.next();
            if (Integer.parseInt(key)>start)
            {
                it.remove();
            }
        }
        
        return se;
    }

    /**
     * Position the stack on the given sequence
     */
    StackElement jumpToSequence(int seq)
    {
        // Finds the first element strictly spanning seq (start below, sequence above) and sets its
        // sequence to seq; if none does, the last element examined is returned, or null for an
        // empty stack.
        sequence=seq;
        stackIterator=currentStack.listIterator();

        StackElement se=null;
        while (stackIterator.hasNext())
        {
            se=(StackElement)stackIterator.next();
            if (se.getStartSequence()<seq && se.getSequence()>seq)
            {
                se.sequence=seq;
                break;
            }
        }
        return se;
    }

    void updateStackSequence(int seq)
    {
        // Same match as jumpToSequence, but the context sequence and stack iterator are not
        // changed.
        Iterator it=currentStack.listIterator();

        while (it.hasNext())
        {
            StackElement se=(StackElement)it.next();
            if (se.getStartSequence()<seq && se.getSequence()>seq)
            {
                se.sequence=seq;
                break;
            }
        }
    }

    int getReplayed()
    {
        return replayed;
    }
    
    boolean isReplayUseful()
    {
        // A first run, a replay that added data, or a terminated process counts as useful.
        if (replayed==0)
        {
            return true;
        }
        if (replayUseful)
        {
            return true;
        }
        if (getState()==ProcessContext.TERMINATED_STATE)
        {
            return true;
        }
        return false;
    }

    /**
     * Get the executed activities list, used after an abort or a fault 
     * to find the last executed activity
     */
    @SuppressWarnings("unchecked")
    public List getExecutedActivities() 
    {
        return executedActivities;
    }

    @SuppressWarnings("unchecked")
    public void addExecutedActivity(int seq)
    {
        // Sequences are stored once; adding one already present does nothing.
        Integer is=new Integer(seq);
        if (executedActivities.contains(is))
        {
            return;
        }
        executedActivities.add(is);
    }

    public void removeExecutedActivity(int seq)
    {
        Integer is=new Integer(seq);
        // Passing an Integer object selects List.remove(Object), removing the sequence value
        // rather than the element at that index.
        executedActivities.remove(is);
    }

    void updateBI() throws FaultException
    {
        updateBI(null);
    }

    @SuppressWarnings("unchecked")
    public void updateBI(NormalizedMessage myNm) throws FaultException 
    {
        // Saves changed BI pojos in one Hibernate session: with no argument, every message with a
        // Pojo content and a "bi:" uri; otherwise only myNm. Errors are printed or logged and do
        // not reach the caller.
        boolean commit=false;
        HibernateSessionProxy hibernate=null;
        TreeMap tree=new TreeMap();

        long t0=System.currentTimeMillis();

        // A TreeMap makes the saves run in message name order.
        if (myNm==null)
        {
            Iterator it=messages.values().iterator();
            while (it.hasNext())
            {
                NormalizedMessage nm=(NormalizedMessage)it.next();
                Object content=nm.getContent();
                if (content!=null && content instanceof Pojo &&
                    nm.getUri()!=null && nm.getUri().startsWith("bi:") && nm.getContent()!=null)
                {
                    tree.put(nm.getName(),nm);
                }
            }
        }
        else
        if (myNm.getContent()!=null)
        {
            tree.put(myNm.getName(),myNm);
        }
        
        try
        {
            try
            {
                // A failure to lock is only traced, and the save continues without the lock;
                // unlock in the finally runs either way.
                dispatcher.lock();
            }
            catch (Exception lx)
            {
                if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                {
                    System.err.println("ProcessContext.updateBI() : error while locking dispatcher: "+lx);
                }                
            }
            
            String processName="?";
            try
            {
                // The application name read from JNDI names the Hibernate session and selects the
                // per-process trace and commit settings; "?" is used if the lookup fails.
                processName=(String)initialContext.lookup("java:comp/env/zenvizo/application");
            }
            catch (Exception x)
            {}
            DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: start "+traceExecCtx());
            
            Iterator it=tree.keySet().iterator();
            while (it.hasNext())
            {
                String errorMessage=null;
                String name=(String)it.next();
                NormalizedMessage nm=(NormalizedMessage)tree.get(name);

                int hash=0;
                Object env=getMessage("Environment");
                if (env!=null) hash=env.hashCode();
                DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: processing message '"+name+"' ctx="+Integer.toHexString(hashCode()));

                Object content=nm.getContent();

                // The session is requested once, for the first message; if that fails the method
                // returns and nothing is saved.
                if (hibernate==null)
                {
                    Manager mgr=getManager();

                    try
                    {
                        DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: getting session ============================= ctx="+Integer.toHexString(hashCode()));
                        hibernate=mgr.getHibernateSession(processName);
                        hibernate.setDebug(DynamicConfigProperties.condition("process.bi.enable-traces="+processName));
                        hibernate.setLoggerName("bihibernate");
                        hibernate.setProcessName(processName);
                        DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: hibernate:<"+hibernate+"> ctx="+Integer.toHexString(hashCode()));
                    }
                    catch (Exception x)
                    {
                        if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                        {
                            System.err.println("ProcessContext.updateBI : error getting hibernate session : "+x);
                            x.printStackTrace();
                        }                            
                        return;
                    }
                }

                try
                {
                    Pojo pojo=(Pojo)content;
                    errorMessage=pojo.getClass().getName();
                    DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: pojo.getTouched()="+pojo.getTouched()+" ctx="+Integer.toHexString(hashCode()));
                    DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: errorMessage="+errorMessage+" ctx="+Integer.toHexString(hashCode()));
                    // Only pojos marked as touched are saved; merging first yields the instance
                    // attached to this session, which is then saved.
                    if (pojo.getTouched())
                    {
                        DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: merge pojo "+pojo.hashCode()+" ctx="+Integer.toHexString(hashCode()));
                        pojo=(Pojo)pojo.merge(hibernate);
                        DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: save pojo "+pojo.hashCode()+" ctx="+Integer.toHexString(hashCode()));
                        pojo.save(hibernate);
                        commit=true;
                    }
                }
                catch (Exception x)
                {
                    // A failing pojo is traced and the loop goes on with the next one; commit
                    // stays true if another pojo was saved.
                    DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","error","["+processName+"] PC.updateBI: saving pojo ctx="+Integer.toHexString(hashCode()),x);
                    if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                    {
                        System.err.println("ProcessContext.updateBI : error saving pojo "+errorMessage+" : "+x);
                        x.printStackTrace();
                    }
                }
            }

            DynamicConfigProperties.log4j("process.bi.enable-traces2="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: commit="+commit+" - hibernate "+(hibernate==null?"is null":"is not null")+" ctx="+Integer.toHexString(hashCode()));
            if (hibernate!=null)
            {
                try
                {
                    // A flush can be forced by setting, independent of whether anything was saved.
                    if (DynamicConfigProperties.condition("process.bi.hibernate-force-flush="+processName))
                    {
                        hibernate.flush();
                        DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: flush forced ctx="+Integer.toHexString(hashCode()));
                    }

                    if (commit)
                    {
                        hibernate.getTransaction().commit();
                        DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: hibernate.getTransaction().commit() done. ctx="+Integer.toHexString(hashCode()));
                    }
                }
                catch (Exception x)
                {
                    DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","error","["+processName+"] PC.updateBI: commiting transaction ctx="+Integer.toHexString(hashCode()),x);
                    if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                    {
                        System.err.println("ProcessContext.updateBI : error in commit : "+x);
                        x.printStackTrace();
                    }
                    // After a failed commit, rollback happens only if the per-process rollback
                    // setting is on.
                    if (DynamicConfigProperties.condition("process.bi.rollback="+processName))
                    {
                        try
                        {
                            hibernate.getTransaction().rollback();
                            DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: hibernate.getTransaction().rollback() done. ctx="+Integer.toHexString(hashCode()));
                        }
                        catch (Exception e)
                        {
                            DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","error","["+processName+"] PC.updateBI: rollbacking transaction ctx="+Integer.toHexString(hashCode()),e);
                        }
                    }
                }
                finally
                {
                    try
                    {
                        // The JDBC connection is always taken back from the session and closed,
                        // after an optional direct commit.
                        Connection biCon=hibernate.disconnect();
                        if (biCon!=null)
                        {
                            DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: biCon.getAutoCommit()="+biCon.getAutoCommit()+" ctx="+Integer.toHexString(hashCode()));
                            
                            try
                            {
                                // force-commit commits the raw connection unconditionally;
                                // smart-commit commits only when auto-commit is off.
                                if (DynamicConfigProperties.condition("process.bi.force-commit="+processName))
                                {
                                    biCon.commit();
                                    DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: commit forced on sql connection ctx="+Integer.toHexString(hashCode()));
                                }
                                else
                                if (DynamicConfigProperties.condition("process.bi.smart-commit="+processName) &&
                                    !biCon.getAutoCommit())
                                {
                                    biCon.commit();
                                    DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: commit forced  on sql connection because auto-commit is not set ctx="+Integer.toHexString(hashCode()));
                                }
                            }
                            catch (Exception x)
                            {
                                DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","error","["+processName+"] PC.updateBI: commiting sql connection",x);
                                if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                                {
                                    System.err.println("ProcessContext.updateBI : error in force-commit : "+x);
                                    x.printStackTrace();
                                }
                            }
    
                            biCon.close();
                            DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: biCon closed ctx="+Integer.toHexString(hashCode()));
                            
                        }
                        else
                        {
                           DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: biCon is null... ctx="+Integer.toHexString(hashCode()));
                        }
                    }
                    catch (Exception x)
                    {
                        DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","error","["+processName+"] PC.updateBI: disconnecting",x);
                        if (!"true".equals(DynamicConfigProperties.getProperty("process.bi.disable-trace-errors")))
                        {
                            System.err.println("ProcessContext.updateBI : error in disconnect : "+x);
                            x.printStackTrace();
                        }
                    }
                }
                DynamicConfigProperties.log4j("process.bi.enable-traces="+processName,"bihibernate","debug","["+processName+"] PC.updateBI: duration="+(System.currentTimeMillis()-t0)+" ctx="+Integer.toHexString(hashCode())+" ---------------");
            }            
        }
        finally
        {
            // Runs even when the session could not be obtained and the method returned early.
            dispatcher.unlock();
        }
    }

    public void scopeStarted(int seq)
    {
        // Records when the scope started and starts its timed activity if that activity is still
        // in state 0; the search stops at the first activity with this sequence.
        scopeStartTime.put(new Integer(seq),new Long(System.currentTimeMillis()));
        Iterator it=timedActions.values().iterator();
        while (it.hasNext())
        {
            TimedActivity tp=(TimedActivity)it.next();
            if (tp.getSequence()!=seq)
            {
                continue;
            }
            if (tp.getState()==0)
            {
                tp.start();
            }
            break;
        }
    }

    public long getScopeDuration(int seq)
    {
        // scopeStarted must have run for seq; otherwise the missing start time fails on unboxing.
        return System.currentTimeMillis()-
            ((Long)scopeStartTime.get(new Integer(seq))).longValue();
    }

    @SuppressWarnings("unchecked")
    public void recordInvoke(String act,long start)
    {
        recordIO(act, "invoke",start);
    }


    @SuppressWarnings("unchecked")
    public void recordIO(String act,String type,long start)
    {
        // The Environment message must exist; invoke and execute results go under lastInvoke,
        // other activity types under lastInput.
        DomMappedRecord env=(DomMappedRecord)getMessage("Environment").getContent();
        String root=null;
        if ("invoke".equals(type) || "execute".equals(type))
        {
            root="lastInvoke";
        }
        else
        {
            root="lastInput";
        }
        DomMappedRecord invoke=(DomMappedRecord)env.getFirst(root);
        if (invoke==null)
        {
            invoke=(DomMappedRecord)env.addRecord(root);
        }
        else
        {
            // An existing record is emptied and reused, so only the latest activity of each kind
            // is kept.
            DelegateRec.clearContent(invoke);
        }
        invoke.put("activityName",act);
        invoke.put("activityType",type);
        invoke.put("startTime",Long.toString(start));
        invoke.put("endTime",Long.toString(System.currentTimeMillis()));
        // The clock is read again here, so the duration can differ by a millisecond from endTime
        // minus startTime; start 1000 and now 1250 give duration "250".
        invoke.put("duration",Long.toString(System.currentTimeMillis()-start));
        if (executionEvent!=null)
        {
            // Each recorded I/O adds its duration to the running total of the execution event.
            executionEvent.setInOutDuration(executionEvent.getInOutDuration()+(System.currentTimeMillis()-start));
        }
    }

    @SuppressWarnings("unchecked")
    void setExecutionEvent(ExecutionEvent ee)
    {
        executionEvent=ee;
    }

    ExecutionEvent getExecutionEvent()
    {
        return executionEvent;
    }

    void setSyncReceivedMessage(JmsMessageContext jms, Message msg)
    {
        // One message per JMS context; a second synchronous receive on the same context replaces
        // the first.
        if (syncReceivedMessages==null)
        {
            syncReceivedMessages=new HashMap();
        }
        syncReceivedMessages.put(jms,msg);
    }


    void discardNonSerializable(ProcessEngine eng)
    {
        discardNonSerializable();
        // The scope fault is also checked: if it cannot be serialized, it is replaced by a plain
        // FaultException with the same name, sequence, message and stack trace but no cause.
        FaultException fault=eng.getScopeFault();
        if (fault!=null)
        {
            try
            {
                Serialization.getByteBuffer(fault);
            }
            catch (Throwable x)
            {
                FaultException nf=new FaultException(fault.getName(), fault.getSequence(), fault.getMessage());
                nf.setStackTrace(fault.getStackTrace());
                eng.scopeFault=nf;
            }            
        }
    }

    void discardNonSerializable()
    {
        // Contents that cannot be serialized are set to null in place so the context can be
        // stored.
        Iterator it=messages.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry ent=(Map.Entry)it.next();
            NormalizedMessage nm=(NormalizedMessage)ent.getValue();
            if (!nm.isSerializable())
            {
                nm.setContent(null);
                // The warning is printed only when the system property is exactly "true".
                String warning=System.getProperty("discard.non-seralizable.warning");
                if ("true".equals(warning))
                {
                    System.err.println("WARNING : discarding message "+
                        "content "+nm.getName()+" in process "+
                        " "+name+" needed by the context storage."
                        +" If this message is a Web Service or RMI return, the result"
                        + " will be null, no error or warning is raised "
                        + " on the client side.");
                }
            }
        }
        
        // Variables are cleaned the same way, without a warning.
        Iterator variableIt=variables.entrySet().iterator();
        while (variableIt.hasNext())
        {
            Map.Entry ent=(Map.Entry)variableIt.next();
            NormalizedMessage nm=(NormalizedMessage)ent.getValue();
            if (!nm.isSerializable())
            {
                nm.setContent(null);
            }
        }
    }

    static String getEngineStack()
    {
        // Returns the first frame from a source file ending in Engine.java other than
        // ProcessEngine.java, or null when there is none.
        Exception x=new Exception();
        StackTraceElement[] st=x.getStackTrace();
        for (int i=0; i<st.length; i++)
        {
            if (st[i].getFileName().endsWith("Engine.java") &&
                !st[i].getFileName().equals("ProcessEngine.java"))
            {
                return st[i].toString();
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        // Only messages and variables (each cloned), the handle map, name, id, sequence, start
        // time and a clone of the execution event are carried over; the clone starts with an empty
        // stack and its own state.
        ProcessContext ctx=new ProcessContext();
        
        Iterator it=
            messages.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry ent=(Map.Entry)it.next();
            NormalizedMessage cloned=
                (NormalizedMessage)((NormalizedMessage)ent.getValue()).clone();
            ctx.messages.put(ent.getKey(), cloned);
        }

        Iterator it1=
            variables.entrySet().iterator();
        while (it1.hasNext())
        {
            Map.Entry ent=(Map.Entry)it1.next();
            ctx.variables.put(ent.getKey(), 
                ((NormalizedMessage)ent.getValue()).clone());
        }

        if (providersHandle!=null)
        {
            // HashMap.clone is shallow: the clone gets its own map holding the same handle
            // objects.
            ctx.providersHandle=(Map)((HashMap)providersHandle).clone();
        }

        ctx.name=name;
        ctx.processId=processId;
        ctx.sequence=sequence;
        ctx.stack=new ArrayList();
        ctx.startTime=startTime;

        if (executionEvent!=null)
        {
            ctx.executionEvent=(ExecutionEvent)executionEvent.clone();
        }

        return ctx;
    }


    @SuppressWarnings("unchecked")
    public ProcessContext cloneSerializable()
    {
        // Like clone(), but non-serializable contents are nulled on the clones, and executed
        // activities and current activity are copied, giving a snapshot that can be serialized.
        ProcessContext ctx=new ProcessContext();
        
        Iterator it=
            messages.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry ent=(Map.Entry)it.next();
            NormalizedMessage cloned=
                (NormalizedMessage)((NormalizedMessage)ent.getValue()).clone();
            if (!cloned.isSerializable())
            {
                cloned.setContent(null);
            }
            ctx.messages.put(ent.getKey(), cloned);
        }

        Iterator it1=
            variables.entrySet().iterator();
        while (it1.hasNext())
        {
            Map.Entry ent=(Map.Entry)it1.next();
            NormalizedMessage cloned=
                (NormalizedMessage)((NormalizedMessage)ent.getValue()).clone();
            if (!cloned.isSerializable())
            {
                cloned.setContent(null);
            }
            ctx.variables.put(ent.getKey(), cloned);
        }

        ctx.name=name;
        ctx.processId=processId;
        ctx.sequence=sequence;
        ctx.startTime=startTime;
        // The list is cloned so later additions to this context's executed activities do not show
        // in the snapshot.
        ctx.executedActivities=(ArrayList)((ArrayList)executedActivities).clone();
        ctx.currentActivity=currentActivity;
        ctx.currentActivityStartTime=currentActivityStartTime;

        return ctx;
    }

    void setCurrentActivity(String act)
    {
        // Setting an activity also stamps its start time.
        currentActivity=act;
        currentActivityStartTime=System.currentTimeMillis();
    }

    public String getCurrentActivity()
    {
        return currentActivity;
    }

    public long getCurrentActivityStartTime()
    {
        return currentActivityStartTime;
    }

    void addRuntimeValue(int category, String key, String value)
    {
        // The outer map is recreated after clean() or deserialization left it null; category is
        // boxed to an Integer key.
        if (runtimeValues==null)
        {
            runtimeValues=new HashMap();
        }
        HashMap<String,String> cm=runtimeValues.get(category);
        if (cm==null)
        {
            cm=new HashMap();
            runtimeValues.put(category, cm);
        }
        cm.put(key, value);
    }

    String getRuntimeValue(int category, String key)
    {
        if (runtimeValues==null)
        {
            return null;
        }
        // Null when no value was stored for the category or the key.
        HashMap<String,String> cm=runtimeValues.get(category);
        if (cm!=null)
        {
            return cm.get(key);
        }
        return null;
    }


    HashMap<String,String> runtimeValues(int category)
    {
        if (runtimeValues==null)
        {
            return null;
        }
        HashMap<String,String> cm=runtimeValues.get(category);
        if (cm==null)
        {
            return null;
        }
        // Returns a shallow copy, so callers can change the returned map without changing the
        // stored values.
        return (HashMap)(cm.clone());
    }


    private Manager getManager()
    {
         // Fetches the Manager inside a privileged block so the call keeps working when the
         // calling code has fewer permissions.
         Manager mgr=(Manager)AccessController.doPrivileged(new PrivilegedAction(){
               @Override
               public Object run() 
               {
                    return Manager.getInstance();
               }
           });
         return mgr;
    }

    private void configureCxfWS(ClientBase client, ConfigProperty[] cp)
    {
        // Passes every config property except soap.header* to GenUtility.configure as parallel
        // name and value arrays; soap.header* properties each become a SoapHeader passed to the
        // client afterwards.
        ArrayList names=new ArrayList();
        ArrayList values=new ArrayList();
        for (ConfigProperty one:cp)
        {
            if (one.getConfigPropertyName().startsWith("soap.header"))
            {
                // handled below as SoapHeader
                continue;
            }
            String name=one.getConfigPropertyName();
            Object v=one.getConfigPropertyValue();
            String val=null;
            if (v!=null)
            {
                val=v.toString();
                // Values starting with "${" are resolved through GenUtility.setRuntimeValues; null
                // values stay null in the arrays.
                if (val.startsWith("${"))
                {
                    val=GenUtility.setRuntimeValues(val);
                }
            }
            names.add(name);
            values.add(val);
        }
        try
        {
            if (names.size()>0)
            {
                // Bit 2 of the trace level also makes the reflective configure step print what it
                // sets.
                boolean debugConfigure=(dispatcher.getStderrTraceLevel()&2)>0;
                GenUtility.configure(client, 
                        (String[])names.toArray(new String[names.size()]), 
                        (String[])values.toArray(new String[values.size()]), debugConfigure);
            }
        }
        catch (Exception x)
        {
            System.err.println("ProcessContext.configureCxfWS "+x);
            x.printStackTrace();
        }
        // Headers from soap.header* properties are set in a second setSoapHeader call, after the
        // headers getProvider built from the resource's header elements.
        ArrayList array=new ArrayList();
        for (ConfigProperty one:cp)
        {
            if (one.getConfigPropertyName().startsWith("soap.header"))
            {
                String val=(String)one.getConfigPropertyValue();
                val=GenUtility.setRuntimeValues(val);
                SoapHeader header=new SoapHeader(val);
                array.add(header);                
            }
        }
        if (array.size()>0)
        {
            client.setSoapHeader((SoapHeader[])array.toArray(new SoapHeader[array.size()]));
        }
    }

    private void configureJaxwsWS(JaxwsBase client, ConfigProperty[] cp)
    {
        ArrayList names=new ArrayList();
        ArrayList values=new ArrayList();
        // Same as configureCxfWS but without the soap.header split: every property goes to
        // GenUtility.configure.
        for (ConfigProperty one:cp)
        {
            String name=one.getConfigPropertyName();
            Object v=one.getConfigPropertyValue();
            String val=null;
            if (v!=null)
            {
                val=v.toString();
                if (val.startsWith("${"))
                {
                    val=GenUtility.setRuntimeValues(val);
                }
            }
            names.add(name);
            values.add(val);
        }
        try
        {
            if (names.size()>0)
            {
                boolean debugConfigure=(dispatcher.getStderrTraceLevel()&2)>0;
                GenUtility.configure(client, 
                        (String[])names.toArray(new String[names.size()]), 
                        (String[])values.toArray(new String[values.size()]), debugConfigure);
            }
        }
        catch (Exception x)
        {
            System.err.println("ProcessContext.configureCxfWS "+x);
            x.printStackTrace();
        }
    }

    private String getWsdlLocation(ServiceResource sr) throws Exception
    {
        URL wsdlUrl=null;
        // A null zenvizo.base property makes the StringBuilder throw. With a resource, the path is
        // base/websvcs-res/name/name.wsdl, using the WSDL file name up to its first dot. Otherwise
        // the first WSDL found under base/apps/name/websvcs-res is used.
        StringBuilder sb=new StringBuilder(System.getProperty("zenvizo.base"));
        if (sr!=null)
        {
            String wsdl=sr.getServiceRef().getWsdlFile();
            // A WSDL file named "Order.v1.wsdl" gives "Order", so the path becomes
            // base/websvcs-res/Order/Order.wsdl.
            int dot=wsdl.indexOf('.');
            wsdl=wsdl.substring(0,dot);
            sb.append(File.separator).append("websvcs-res");
            sb.append(File.separator).append(wsdl);
            sb.append(File.separator).append(wsdl).append(".wsdl");
            wsdlUrl=new File(sb.toString()).toURI().toURL();
        }
        else
        {
            sb.append(File.separator).append("apps");
            sb.append(File.separator).append(name);
            sb.append(File.separator).append("websvcs-res");
            String[] suffix={"wsdl","WSDL"};
            Collection<File> found=FileUtils.listFiles(new File(sb.toString()), suffix, true);
            if (!found.isEmpty())
            {
                Iterator<File> it=found.iterator();
                wsdlUrl=it.next().toURI().toURL();
            }
        }        

        if (wsdlUrl==null)
        {
            System.err.println("Process "+name+" WSDL not found : "+sb);
            return null;
        }
        
        String wf=wsdlUrl.toString();
        // A URL is returned only when its file exists; a missing file is printed and gives null.
        if (new File(wsdlUrl.getFile()).exists())
        {
             return wf;
        }
        System.err.println("Process "+name+" WSDL not found : "+wf);
        return null;
    }

    private String traceExecCtx()
    {        
        // Builds a trace suffix only when enable-traces2 is on for the application; otherwise, or
        // if the name lookup fails, it returns an empty string.
        String processName=null;
        try
        {
            processName=(String)initialContext.lookup("java:comp/env/zenvizo/application");
        }
        catch (Exception x)
        {
            return "";
        }
        if (!DynamicConfigProperties.condition("process.bi.enable-traces2="+processName))
        {
            return "";
        }
        
        StringBuilder sb=new StringBuilder(" ctx=");
        sb.append(Integer.toHexString(hashCode()));
        int hash=0;
        NormalizedMessage env=getMessage("Environment");
        if (env!=null)
        {
            hash=env.getContent().hashCode();
        }        
        sb.append(" env=").append(Integer.toHexString(hash));
        sb.append(" thr=").append(Thread.currentThread());
        hash=0;
        // Hash codes identify the context, Environment content, thread context, container and
        // execution context, with 0 where a part is absent.
        ExecutionThreadContext thctx=Manager.getInstance().getExecutionThreadContext();
        if (thctx!=null)
        {
            hash=thctx.hashCode();
        }      
        sb.append(" thrCtx=").append(Integer.toHexString(hash));
        hash=0;
        Container container=null;
        if (thctx!=null)
        {
            container=(Container)thctx.getContainer();
            hash=container.hashCode();
        }      
        sb.append(" container=").append(Integer.toHexString(hash));
        hash=0;
        ExecutionContext exec=null;
        if (container!=null)
        {
            exec=container.getExecutionContext();
            if (exec!=null)
            {
                hash=exec.hashCode();
            }
        }      
        sb.append(" execCtx=").append(Integer.toHexString(hash));
        String execId=null;
        if (exec!=null)
        {
            execId=exec.getExecutionId();
        }
        sb.append(" execId=").append(execId);
        
        // The execution id is printed twice: from the execution context and from the Environment
        // record, so a mismatch between them shows up in the trace.
        execId=null;
        if (env!=null)
        {
            DomMappedRecord envRec=(DomMappedRecord)env.getContent();
            execId=(String)envRec.getFirstValue("executionId");
        }
        sb.append(" / ").append(execId);
        return sb.toString();
    }
}
