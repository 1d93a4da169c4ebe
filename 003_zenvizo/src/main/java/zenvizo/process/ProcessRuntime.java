/*
 * Gives process code a facade over its ProcessContext: identity and replay data, wrapped access to
 * messages and variables, creation of new ones from the dispatcher's definitions, runtime values,
 * CEP event sending and stderr tracing. The package-private constructor and setProcessContext must
 * run before the public methods; nearly all of them dereference processContext directly, and only
 * getMessage checks it for null. Messages and variables are returned as new ProcessMessage
 * wrappers over the context's own NormalizedMessage objects, so content set through a wrapper
 * reaches the context. Trace output goes to stderr only when isUserTraceEnabled reads a true flag
 * from the Environment message.
 */
package zenvizo.process;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import zenvizo.cep.CepSystem;
import zenvizo.cep.agent.IOUtils;
import zenvizo.process.bpel.trace.Exec;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * This class contains miscellaneous data about a process context and access
 * to messages through the ProcessContext.
 * <p/>
 *
 */
@ClassVersion(date = {"01/07/2010", "07/07/2011",
                        "17/07/2012", "30/08/2012", "02/07/2013",
                        "05/11/2014", "27/01/2015", "21/09/2017",
                        "26/02/2019"},
    reason = {"Added blob message creation support",
              "Added messageIterator()",
              "Added variableIterator()",
              "4.6 added CEP support sendSimpleCepEvent()",
              "Added runtime values support through getRuntimeValue() and runtimeValues()",
              "Added setUserExecTrace()",
              "Added createVariable() and createMessage() allows to create any message, not only the in / out ones",
              "Added methods to write traces on stderr",
              "RT_TRANSFORMER"
              })
public class ProcessRuntime {

    // Category codes for getRuntimeValue and runtimeValues; each code equals the index of its name
    // in categories.
    public static final int RT_CONFIG_PROP      = 1;
    public static final int RT_COMMENTED        = 2;
    public static final int RT_TRACE_XML        = 3;
    public static final int RT_TRACE_ERR        = 4;
    public static final int RT_NOTIFY_MAILTO    = 5;
    public static final int RT_NOTIFY_SMS       = 6;
    public static final int RT_GENPARS          = 7;
    public static final int RT_PORT_PARAM       = 8;
    public static final int RT_TRANSFORMER      = 9;

    // Entry 0 is a placeholder so that names line up with codes 1 to 9.
    public static final String[] categories = new String[] {
                        "-"
                        ,"RT_CONFIG_PROP"
                        ,"RT_COMMENTED"
                        ,"RT_TRACE_XML"
                        ,"RT_TRACE_ERR"
                        ,"RT_NOTIFY_MAILTO"
                        ,"RT_NOTIFY_SMS"
                        ,"RT_GENPARS"
                        ,"RT_PORT_PARAM"
                        ,"RT_TRANSFORMER"
                };

    ProcessRuntime() {
    }

    ProcessContext processContext;

    void setProcessContext(ProcessContext pc) {
        this.processContext = pc;
    }

    ProcessContext getProcessContext() {
        return this.processContext;
    }

    public String getProcessId() {
        return processContext.getProcessId();
    }

    public String getProcessName() {
        return processContext.getName();
    }

    public int getProcessVersion() {
        return processContext.getVersion();
    }

    public long getStartTime() {
        return processContext.getStartTime();
    }

    public boolean isReplaying() {
        return processContext.getReplayed() > 0;
    }

    public int getReplayCount() {
        return processContext.getReplayed();
    }

    // Returns null both when no context is set and when the context has no message of that name.
    public ProcessMessage getMessage(String name) {

        if (this.processContext == null)
            return null;

        NormalizedMessage nm = processContext.getMessage(name);
        if (nm == null)
            return null;
        
        return new ProcessMessage(nm, ProcessMessage.MESSAGE, this.processContext, false);
    }
    
    // Copies the wrappers into a list first, so the iterator sees no later additions and removing
    // through it leaves the context untouched.
    public Iterator messageIterator() {
        
        Iterator it = this.processContext.messages.values().iterator();
        List list = new ArrayList();
        while (it.hasNext()) {
            NormalizedMessage nm = (NormalizedMessage) it.next();
            list.add(new ProcessMessage(nm, ProcessMessage.MESSAGE, this.processContext, false));
        }
        
        return list.iterator();
    }
    
    // An existing name throws IllegalArgumentException. Definitions are rows {name, uri} read
    // reflectively from the dispatcher; an undefined name returns null, and a content creation
    // failure becomes a "message-creation" FaultException carrying the current sequence and the
    // original cause.
    public ProcessMessage createMessage(String name) throws FaultException {
        if (this.processContext.getMessage(name) != null) {
            throw new IllegalArgumentException("Message " + name + " exists.");
        }

        String[][] msgs = (String[][])getProcessField("msg");
        if (msgs == null) {
            System.err.println("ProcessRuntime.createMessage no messages");
            return null;
        }

        NormalizedMessage nm = null;
        String uri = null;
        // The first definition row whose name matches wins.
        for (String[] onemsg : msgs) {
            if (onemsg[0].equals(name)) {
                nm = new NormalizedMessage(name);
                uri = onemsg[1];
                try {
                    nm.createContent(uri, this.processContext);
                }
                catch (Exception x) {
                    FaultException fex = new FaultException("message-creation", this.processContext.getSequence(), x.toString());
                    fex.initCause(x);
                    throw fex;
                }
                break;
            }
        }
        // The message is registered, stamped with messageTime and given the dispatcher's exec
        // properties before its wrapper is returned.
        if (nm != null) {
            this.processContext.addMessage(nm);
            nm.setProperty("messageTime", GenUtility.formatTime());
            this.processContext.getDispatcher().addExecProperties(nm, null);
            int mt = ProcessMessage.MESSAGE;
            boolean hasContent = true;
            // Any URI starting with "blob" gets a false created flag, which is passed on to
            // BlobMessage when the content is read.
            if (uri.startsWith("blob")) {
                mt = ProcessMessage.BLOB_CONTENT;
                hasContent = false;
            }
            
            return new ProcessMessage(nm, mt, this.processContext, hasContent);
        }
        else {
            return null;
        }
    }
 
    // Works like createMessage but reads the variable definitions. A definition may carry a part
    // after '#': "record:Order#Item" creates content for part "Item" of "record:Order". Since sep
    // must be positive, a leading '#' means no part.
    public ProcessMessage createVariable(String name) throws FaultException {
        if (this.processContext.getVariable(name) != null) {
            throw new IllegalArgumentException("Variable " + name + " exists " + this.processContext.getVariable(name));
        }

        String[][] vars = (String[][])getProcessField("var"); 
        if (vars == null) {
            System.err.println("ProcessRuntime.createVariable no variables");
            return null;
        }
        for (String[] onevar : vars) {
            if (onevar[0].equals(name)) {
                NormalizedMessage nm = new NormalizedMessage(name);
                int sep = onevar[1].indexOf("#");
                String part = null;
                String uri = onevar[1];
                if (sep>0){
                    uri = onevar[1].substring(0, sep);
                    part = onevar[1].substring(sep + 1);
                }
                // The stored URI keeps the full definition text, including any "#part" suffix.
                nm.setUri(onevar[1]);
                try {
                    if (part != null)
                        nm.createContentPart(uri, part, this.processContext);
                    else
                        nm.createContent(uri, this.processContext);
                }
                catch (Exception x) {
                    FaultException fex = new FaultException("variable-creation", this.processContext.getSequence(), x.toString());
                    fex.initCause(x);
                    throw fex;
                }
                this.processContext.addVariable(nm);
                this.processContext.getDispatcher().addExecProperties(nm, null);
                int mt = ProcessMessage.VARIABLE;
                boolean hasContent = true;
                if (uri.startsWith("blob")) {
                    mt = ProcessMessage.BLOB_CONTENT;
                    hasContent = false;
                }
                return new ProcessMessage(nm, mt, this.processContext, hasContent);
            }
        }

        return null;
    }

    // Maps "msg" and "var" to the dispatcher's definition fields and uses any other string as the
    // field name itself. getDeclaredField searches only the runtime class, not its superclasses;
    // any failure is printed to stderr and yields null.
    private Object getProcessField(String what) {
        Class clazz = this.processContext.getDispatcher().getClass();
        String fieldName = null;
        
        switch (what) {
            case "msg" : fieldName = "allMsgDefinition"; break;
            case "var" : fieldName = "allVarDefinition"; break;
                default: fieldName = what;
        }
        
        try {
            Field field = clazz.getDeclaredField(fieldName);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(this.processContext.getDispatcher());
        }
        catch (Throwable x) {
            System.err.println("Dispatcher.getAllDefinitions " + fieldName + " on " + this.processContext.getDispatcher() + " " + x);
            return null;
        }
    }
    
    public ProcessMessage getVariable(String name) {
        NormalizedMessage nm = this.processContext.getVariable(name);
        if (nm == null) {
            return null;
        }
        else {
            return new ProcessMessage(nm, ProcessMessage.VARIABLE, this.processContext, false);
        }
    }
    
    public Iterator variableIterator() {
        
        // Same snapshot approach as messageIterator.
        Iterator it = this.processContext.variables.values().iterator();
        List list = new ArrayList();
        while (it.hasNext()) {
            NormalizedMessage nm = (NormalizedMessage) it.next();
            list.add(new ProcessMessage(nm, ProcessMessage.VARIABLE, this.processContext, false));
        }
        
        return list.iterator();
    }
    
    public boolean isTransacted() {
        return processContext.getDispatcher().getTransacted();
    }
    
    // Looks up a message first, then a variable of that name. Returns false when none is found,
    // its content is null, the CepSystem is not started, or no stream accepts the event; only
    // DomMappedRecord content is turned into a map event.
    public boolean sendSimpleCepEvent(String name) {
        NormalizedMessage nm = this.processContext.getMessage(name);
        if (nm == null)
            nm = this.processContext.getVariable(name);
        
        if (nm == null || nm.getContent() == null) {
            return false;
        }
        
        if (!Manager.getInstance().isExternalSystemStarted("CepSystem")) {
            return false;
        }
        
        Object evt = null;

        if (nm.getContent() instanceof DomMappedRecord) {
            
            // Currently supported type: the record fields become the map event entries

            DomMappedRecord rec = (DomMappedRecord)nm.getContent();
            DomIndexedRecord idx = DelegateRec.createIndexedRecord(rec);
            Map map = new HashMap();
            evt = map;

            // The event type joins the Java-style process name with the Java class form of the
            // message name; timestamp and dateTime come from the same instant.
            map.put("mapEventType", GenUtility.toJavaName(getProcessName())+GenUtility.toJavaClass(nm.getName()));
            long now = System.currentTimeMillis();
            map.put("timestamp", Long.toString(now));
            map.put("dateTime", IOUtils.formatTimestamp(now));
            for (int i = 0, sz = idx.size(); i < sz; i++) {
                DomElement elem = (DomElement)idx.get(i);

                // Only DomData children become entries, keyed by Java-style element name; nested
                // records are skipped.
                if (elem instanceof DomData) {
                    map.put(GenUtility.toJavaName(elem.getElementName()), ((DomData)elem).getValue());
                }
            }
        }

        // The event is sent only after a stream id is found for it.
        String sid = CepSystem.getInstance().getStreamIdByEvent(evt);
        if (sid == null) {
            return false;
        }
        
        CepSystem.getInstance().sendEvent(evt);
        return true;
    }
    
    public String getRuntimeValue(int category, String key) {
        return processContext.getRuntimeValue(category, key);
    }
    
    public Map<String, String> runtimeValues(int category) {
        return processContext.runtimeValues(category);
    }
    
    /**
     * Sets a user text on the current execution record of the trace session.
     *
     * @return false when there is no trace session, no current execution record or an error occurs.
     */
    public boolean setUserExecTrace(String text) {
        // The catch also covers failures while reaching the dispatcher or trace session, which are
        // printed and reported as false.
        try {
            TraceSession ts = processContext.getDispatcher().getTraceSession();
            if (ts == null)
                return false;
            Exec exec = ts.getCurrentExecRecord();
            if (exec == null)
                return false;
            exec.setUserTrace(text);
            return true;
        }
        catch (Exception x) {
            System.err.println("ProcessRuntime.setUserExecTrace() " + getProcessName() + " : " + x);
            return  false;
        }
    }

    
    /**
     * Get the current ProcessRuntime through a JNDI lookup.
     *
     * @return a <code>ProcessRuntime</code> to the data internal to current running process, or null if the lookup fails.
     */
    public static ProcessRuntime getProcessRuntime() {
        // Any lookup failure, including a bound object that is not a ProcessRuntime, returns null.
        try {
            InitialContext ctx = new InitialContext();
            return (ProcessRuntime) ctx.lookup("java:/comp/env/services/processRuntime");
        }
        catch (Exception e) {
            return null;
        }
    }

    
    // userTrace "true" enables tracing; otherwise StderrTrace is checked, so userTrace "false"
    // with StderrTrace "true" still enables it. Any failure, such as a missing Environment
    // message, prints a stack trace and returns false. Every trace method re-reads this flag on
    // each call.
    public boolean isUserTraceEnabled() {
        try {
            ProcessMessage env = getMessage("Environment");
            DomMappedRecordImpl record = (DomMappedRecordImpl)env.getContent();
            String debug = (String)record.getFirstValue("configParameter/userTrace");
            if (!Boolean.parseBoolean(debug))
                debug = (String)record.getFirstValue("configParameter/StderrTrace");
            return Boolean.parseBoolean(debug);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }
    
    // Builds an exception whose message is "name:version:id:text", strips its stack with
    // StringUtility, then hands it to printException, which checks the flag again.
    public void printExceptionClean(String str) {
        if (!isUserTraceEnabled())
            return;
        
        if (str == null)
            str = "";
        
        String string = getProcessName()+":"+getProcessVersion()+":"+getProcessId()+":"+str;
        Exception ex = new Exception(string);
        StringUtility.CleanThrowable(ex);
        printException(ex);
    }

    public void printException(String str) {
        printException(null, str);
    }
    
    public void printException(Throwable th) {
        printException(th, null);
    }
    
    // A given throwable is printed without the header; otherwise a new Exception carrying the
    // header gives a stack trace of the calling code.
    private void printException(Throwable th, String str) {
        
        if (!isUserTraceEnabled())
            return;
        
        if (th != null)
            th.printStackTrace();
        else {
            if (str == null)
                str = "";

            String string = getProcessName()+":"+getProcessVersion()+":"+getProcessId()+":"+str;        
            Exception ex = new Exception(string);
            ex.printStackTrace();
        }
    }
    
    public void printErrln() {
        printErrln("");
    }
    
    // For example, process Order, version 3 and id p42 with text "done" print "Order:3:p42:done".
    public void printErrln(String str) {
        if (!isUserTraceEnabled())
            return;

        if (str == null)
            str = "";
        
        String string = getProcessName()+":"+getProcessVersion()+":"+getProcessId()+":"+str;
        System.err.println(string);
    }
}
