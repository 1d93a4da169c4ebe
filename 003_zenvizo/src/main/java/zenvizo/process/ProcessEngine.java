/*
 * Runs one process session on top of a ProcessContext, which holds its messages, variables,
 * timers, flow branches, compensation snapshots and execution stack, and gives process code the
 * helpers it calls while running activities. Two calls must come before execution: setDispatcher
 * wires the dispatcher, tracing and native Java instance and sends the start event, and
 * setEJBContext loads the first stack element that getSequence and the other sequence helpers
 * read. Activity code reads data through the xpath getters and converts it with BaseTransformer,
 * turns invoke failures into FaultException, arms EJB timers for timed scopes and checks them
 * against the clock. It also records faults, human work items and CEP events. Nested and
 * compensation contexts are swapped in and out through a stack, and replay runs onMessage again
 * from a start sequence while getSequence honours the context's skip list and stop sequence.
 */
package zenvizo.process;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.ejb.EJBContext;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.naming.InitialContext;
import javax.xml.xpath.XPathExpressionException;

import zenvizo.cep.CepSystem;
import zenvizo.cep.event.ExecutionEvent;
import zenvizo.convert.JavaXML;
import zenvizo.jms.MailMessage;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.DelegateLog;
import zenvizo.server.log.UserLogRecord;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.server.system.bpm.backer.ActTransitionBacker;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.transform.BaseTransformer;
import zenvizo.transform.Transformer;
import zenvizo.uddi.Search;
import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.HexaBytes;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;
import zenvizo.util.UniqueId;

import org.apache.xmlbeans.XmlObject;

/**
 * ProcessEngine.
 * <p>
 * The process execution engine, driven by a dispatcher.
 * @see Dispatcher
 */

@ClassVersion(
   date = {
     "15/10/2008",
     "05/01/2010",
     "03/03/2010",
     "26/04/2010",
     "22/09/2010",
     "12/04/2011",
     "02/09/2011",
     "12/09/2011",
     "30/03/2012",
     "04/04/2012",
     "11/10/2012",
     "24/10/2012",
     "05/02/2014",
     "09/09/2014",
     "29/09/2014",
     "01/10/2014",
     "19/11/2014",
     "07/12/2017",
     "02/02/2017",
     "29/10/2018",
     "29/04/2019",
     "01/04/2020",
     "21/09/2020",
     "01/10/2020",
     "30/04/2021",
     "03/03/2022"
   },
   reason = {
     "The check to see if the starting activity was already excuted when replaying, was fixed.",
     "processInvokeError() - if the exception was a FaultException (TcpIpConnector), its sequence and name were bad and the notification mechanism failed",
     "Added getXpath() which allows to get either the values or the DomElements",
     "Changed objectToString() to use JavaXML for beans as otherwise for pojo object -> StackOverflowError due to circular refewrences.",
     "logPortError() cast to Exception all the ime even if it was an error.",
     "Added checkRetry for an ejb/jdbc port which faults with java.rmi.NoSuchObjectException: no such object in table to try once more with a newly created provider",   
     "The method getMessageValue(Object, String boolean) was missing",
     "Added Environment.last-fault.stack-trace",
     "Added support for native java code execution (Execute activity)",
     "In castContent() if the input is a record and the output a java String object assemble() is performed and not toString()",
     "Added resetStack() for conversational tcp inbound",
     "getTimeLimit() didn't work as the TimedActivity containing synchronous activities wasn't started",
     "In castContent() if the input is a XmlObject and the output a java String object the content is transformed in XML",
     "In processInvokeError() for a java.lang.reflect.UndeclaredThrowableException caused usually by Axis, the cause is used to get the real exception",
     "logPortError : setError(Throwable)",
     "In processInvokeError() for a java.lang.reflect.UndeclaredThrowableException changed the order of getting causes",
     "In checkAborted() if the execution is aborted remove the last executed activity",
     "in replay() the rewind is commented out and it's made in Dispatcher, see the comment there",
     "Added getProcessSessionDir() to store the outgoing cxf client attachments.",
     "In processInvokeError() if the exception was a FaultException but the name was not standard : invoke-activityName, the exception was propagated so the fault handler was missed. A new FautException with the right nname is thrown and the initial exception becomes the cause.",
     "In processInvokeError() added code for openapi to add in the exception message the body of the error http response.",
     "isMessageNull + getMessageStringValue with default value",
     "added non-human case for workflow sessios started by SystemExecute.startWorkflow()",
     "Changed in the URL of notifyAddHumanWork() userbp to workflow",
     "zenvizo.port.dmp.Utilities replaced with XmlUtility",
     "getVariableStringMultipleValues"
   }
)

public class ProcessEngine
   implements Serializable {
   static final long serialVersionUID = 7355252754773686512L;

   protected ProcessContext context;
   // Last fault passed to recordScopeFault, returned by getScopeFault; it is serialized with the
   // engine, unlike the transient fields below.
   FaultException scopeFault;
   protected Map timers;
   protected String lastMessage;
   // The top-level context saved by setDispatcher; restoreMainProcessContext switches back to it
   // and then clears it, so it is only meaningful until that call.
   protected transient ProcessContext mainContext;
   // Contexts pushed by updateProcessContext, created lazily and popped by
   // restoreLastProcessContext in last-in, first-out order.
   protected transient Stack contextStack;
   protected transient Date expiration;
   protected transient long duration;
   protected transient boolean timedout;
   // Sequence of the scope whose EJB timer fired, or -1 when none; setDispatcher and
   // checkScopeTimeout reset it to -1.
   protected transient int scopeTimedout = -1;
   protected transient EJBContext ejbContext;
   // Current frame of the context's execution stack; getSequence, forceSequence and jumpToSequence
   // read and move its sequence, so it must be loaded by setEJBContext or resetStack first.
   protected transient StackElement stackElement;
   // The transient fields are not serialized, so after a restore they stay unset until
   // setDispatcher and setEJBContext fill them again.
   protected transient Dispatcher dispatcher;
   protected transient String receivedMessage;
   protected transient TraceSession traceSession;
   protected transient Object executionReport;
   transient String ejbInstanceId;
   protected int trace;
   // Bit mask for stderr tracing; getXpath prints each lookup and its result when bit 2 is set,
   // e.g. a value of 3 or 6 turns it on and 1 or 4 does not.
   protected int stderrTrace;

   protected static final int FLOW_TODO = 0;
   protected static final int FLOW_PENDING = 1;
   protected static final int FLOW_COMPLETED = 2;
   protected transient NativeJavaCode nativeJavaInstance;

   // A new engine always starts with a fresh context whose process id is a new unique id written
   // in hex; setProcessId can replace it later.
   public ProcessEngine(String name) {
      context = new ProcessContext();
      context.setName(name);
      context.setProcessId(UniqueId.toHexString(UniqueId.createId()));
   }

   public void setProcessId(String id) {
      // A null id leaves the generated id in place instead of clearing it.
      if(id != null)
         context.setProcessId(id);
   }

   public void setVersion(int vers) {
      context.setVersion(vers);
   }

   public void setDispatcher(final Dispatcher disp) {
      // The start event is sent only when the dispatcher carries one; its trigger is the last
      // message URI cut at the first '#', e.g. "jms:in#order" gives "jms:in", while a '#' at index
      // 0 keeps the whole string because sep must be greater than 0.
      if(disp != null && disp.processStart != null) {
         disp.processStart.setSessionId(disp.getSessionId());
         disp.processStart.setUserTimestamp(System.currentTimeMillis());
         String uri = disp.getLastMessage();
         if(uri != null) {
            int sep = uri.indexOf("#");
            if(sep > 0)
               uri = uri.substring(0, sep);
            disp.processStart.setTrigger(uri);
         }
         CepSystem.getInstance().sendEvent(disp.processStart);
      }

      // The lines from here on read the dispatcher unconditionally, so disp must be non-null even
      // though the block above allows null.
      dispatcher = disp;
      traceSession = dispatcher.getTraceSession();
      stderrTrace = dispatcher.getStderrTraceLevel();
      context.setDispatcher(disp);
      // Recording this context as the main one lets restoreMainProcessContext come back to it from
      // any depth of nested contexts.
      mainContext = context;
      lastMessage = disp.getLastMessage();
      scopeTimedout = -1;
      nativeJavaInstance = dispatcher.getNativeJavaInstance();
      // Registers this engine with the dispatcher as the one currently running.
      disp.currentProcessEngine = this;
   }

   void setTrace(final TraceSession ts, final int et) {
      traceSession = ts;
      stderrTrace = et;
   }

   public Dispatcher getDispatcher() {
      return dispatcher;
   }

   // Besides storing the EJB context for timers, roles and principal, this loads the first stack
   // element, so it must run before any getSequence call.
   public void setEJBContext(EJBContext ctx) {
      ejbContext = ctx;
      context.setEJBContext(ctx);
      nextStackElement();
   }

   public ProcessContext getProcessContext() {
      return context;
   }

   String getReceivedMessage() {
      return receivedMessage;
   }

   void setReceivedMessage(final String msg) {
      receivedMessage = msg;
   }

   protected void restoreMainProcessContext() {
      // Nothing to restore when no nested context was entered or when the current context already
      // is the main one.
      if(mainContext == null || mainContext == context)
         return;
      // The main context is updated from the nested one being left before becoming current again,
      // and the whole nested stack is discarded.
      mainContext.updateSequence(context);
      context = mainContext;
      contextStack = null;
      mainContext = null;
   }

   protected void restoreLastProcessContext() {
      // An empty or never-created stack means no nested context is active, so the call is a no-op.
      if(contextStack == null || contextStack.isEmpty())
         return;
      ProcessContext ctx = (ProcessContext)contextStack.pop();
      // The popped context is updated from the one being left, so progress made in the nested
      // context carries over to its parent.
      ctx.updateSequence(context);
      context = ctx;
   }

   // Pushes the current context and makes ctx current after updating it from the old one; every
   // call should be balanced by restoreLastProcessContext or undone by restoreMainProcessContext.
   protected void updateProcessContext(final ProcessContext ctx) {
      if(contextStack == null)
         contextStack = new Stack();
      contextStack.push(context);
      ctx.updateSequence(context);
      context = ctx;
   }

   public int getState() {
      return context.getState();
   }

   public Date getExpiration() {
      return expiration;
   }

   public long getDuration() {
      return duration;
   }

   public void setTimedout(final boolean how) {
      timedout = how;
   }

   public void setScopeTimedout(final int scope) {
      scopeTimedout = scope;
   }

   // A replay count above zero marks a replaying context; a missing context counts as not
   // replaying.
   protected boolean isReplaying() {
      if(context == null)
         return false;
      return(context.getReplayed() > 0);
   }

   public int getSequence() {
      int seq = -1;
      // While the trace Exec.initialize method is on the current thread's stack the sequence is
      // returned as is, without skip handling, stop checking or being recorded as executed.
      boolean tracing = traceSession != null &&
         ThreadUtility.contains("zenvizo.process.bpel.trace.Exec.initialize(",
         Thread.currentThread().getStackTrace());
      if(tracing)
         return stackElement.getSequence();
      // During replay a sequence in the skip list is stepped over by incrementing and recursing
      // until a free one is found, e.g. skip {5, 6} at sequence 5 moves to 6, then 7, and returns
      // 7.
      if(context.replaySkip != null) {
         Integer is = new Integer(stackElement.getSequence());
         if(context.replaySkip.contains(is)) {
            incrementSequence();
            seq = getSequence();
         }
         else
            seq = stackElement.getSequence();
      }
      else
         seq = stackElement.getSequence();

      // Passing the replay stop sequence ends the replay: the sequence is stored in the context
      // and ExitException("replay") unwinds execution, e.g. stop 12 with seq 13 throws while seq
      // 12 still runs.
      if(context.replayStop > 0 && seq > context.replayStop) {
         context.sequence = seq;
         throw new ExitException("replay");
      }

      // Each normal call records the sequence as an executed activity, so getSequence is not a
      // pure read; checkAborted later removes the last one recorded.
      context.addExecutedActivity(seq);
      return seq;
   }

   protected void removeExecutedActivity(final int seq) {
      context.removeExecutedActivity(seq);
   }

   // The stack element and the context advance together so both keep the same current sequence.
   protected void incrementSequence() {
      stackElement.sequence++;
      context.incrementSequence();
   }

   // With -1 the context replay is updated at the current sequence; otherwise replay is switched
   // off once mySeq has been reached or passed. Both branches call getSequence, which also records
   // an executed activity.
   protected void updateReplay(final int mySeq) {
      if(mySeq == -1)
         context.updateReplay(getSequence());
      else if(mySeq >= getSequence())
         stackElement.replay = false;
   }

   // Loads the next frame from the context and aligns the context sequence with it.
   protected void nextStackElement() {
      stackElement = context.getNextStackElement();
      context.sequence = stackElement.sequence;
   }

   protected boolean hasNextStackElement() {
      return context.hasNextStackElement();
   }

   // Clears the context stack, drops the current frame and loads a fresh one, so the next
   // getSequence starts from the reset stack.
   protected void resetStack() {
      if(getDebug())
         System.err.println("ProcessEngine.resetStack()");
      context.resetStack();
      stackElement = null;
      nextStackElement();
   }

   protected void truncateStack(final int seq) {
      context.truncateStack(seq);
   }

   // Attaches the fault to the current frame, stores the frame in the context and moves on to a
   // new one.
   protected void updateStack(final FaultException fx) {
      stackElement.fault = fx;
      context.addStackElement();
      nextStackElement();
   }

   void setStackElement(final StackElement se) {
      stackElement = se;
   }

   protected void forceSequence(final int seq) {
      // Outside replay the sequence is always set; during replay it only moves forward and ends
      // the replay, e.g. replaying at 10, forcing 8 is ignored while forcing 12 sets 12 and clears
      // replay.
      if(stackElement.getReplay() == false || seq > stackElement.sequence) {
         stackElement.replay = false;
         stackElement.sequence = seq;
         // Unlike forceLocalSequence and jumpToSequence, this also resets the frame's start
         // sequence.
         stackElement.startSequence = seq;
         context.sequence = seq;
      }
   }

   protected void forceLocalSequence(int ls, final int seq) {
      // The local sequence is forced in the context even when the replay rule below ignores seq.
      context.forceSequence(ls, seq);
      if(stackElement.getReplay() == false || seq > stackElement.sequence) {
         stackElement.replay = false;
         stackElement.sequence = seq;
         context.sequence = seq;
      }
   }

   protected void jumpToSequence(int seq) {
      // Same forward-only rule during replay as forceSequence, but the frame's start sequence is
      // left unchanged.
      if(stackElement.getReplay() == false || seq > stackElement.sequence) {
         stackElement.replay = false;
         stackElement.sequence = seq;
         context.sequence = seq;
      }
   }

   // Stores a clone of ctx under the scope so that later changes to the live context do not alter
   // the snapshot kept for compensation.
   protected void allowCompensation(final String scope,
      final ProcessContext ctx) {
      List allowed = (List)context.compensationAllowed.get(scope);
      if(allowed == null) {
         // A LinkedList is created here, which is what getCompensationAllowed casts the stored
         // list to.
         allowed = new LinkedList();
         context.compensationAllowed.put(scope, allowed);
      }
      allowed.add(ctx.clone());
   }

   protected ProcessContext getCompensationAllowed(final String scope) {
      LinkedList allowed =
         (LinkedList)context.compensationAllowed.get(scope);
      if(allowed == null)
         return null;
      // Snapshots are used newest first; the scope key is removed once its list is empty, so a
      // second call for that scope then returns null.
      ProcessContext ctx = (ProcessContext)allowed.removeLast();
      if(allowed.isEmpty())
         context.compensationAllowed.remove(scope);
      // The snapshot becomes the current context, pushing the previous one, so the caller must
      // restore it afterwards.
      updateProcessContext(ctx);
      return ctx;
   }

   protected void checkScopeTimeout(final int min, final int max)
      throws ProcessTimeoutException {

      // Only a fired timer whose scope falls within min..max inclusive is examined, e.g. min 4 and
      // max 9 with scope 7 timed out checks scope 7.
      if(scopeTimedout >= min && scopeTimedout <= max)
         checkScopeTimeout(scopeTimedout);
   }

   protected void checkScopeTimeout(final int scope)
      throws ProcessTimeoutException {

      // A fired timer for this scope cancels the scope timer, clears the flag and throws a timeout
      // named "timedout-" plus the scope, e.g. "timedout-7".
      if(scope == scopeTimedout) {
         removeTimer(scope);
         scopeTimedout = -1;
         throw new ProcessTimeoutException("timedout-" + scope,
            scope, Integer.toString(scope));
      }
      // You cannot proceed while in any step contained in the timed activity.
      long limit = getTimeLimit(scope);
      // A limit of 0 from getTimeLimit means no deadline applies.
      if(limit == 0)
         return;
      TimedActivity ta = context.getTimedActivity(scope);
      if(ta == null)
         return;
      // Without a fired timer the wall clock is compared with the limit, but only while the timed
      // activity is in state 1, the state in which removeTimer calls end().
      if(ta.getState() == 1)
         if(System.currentTimeMillis() > limit)
            throw new ProcessTimeoutException("timedout-" + scope,
               scope, Integer.toString(scope));
   }

   // Returns the earliest deadline, in epoch milliseconds, among the activity's own timer and
   // every enclosing timed activity, with 0 meaning none.
   protected long getTimeLimit(final int seq) {
      TimedActivity ta;
      Iterator it;
      long timeLimit = Long.MAX_VALUE;
      ta = context.getTimedActivity(seq);
      if(ta != null) {
         int state = ta.getState();
         // The activity's own timer counts only in state 1; its end time becomes the first
         // candidate.
         if(state == 1)
            timeLimit = ta.getEnd();
      }
      //If it's in a timed activity.
      for(it = context.timedActions.values().iterator(); it.hasNext();) {
         ta = (TimedActivity)it.next();
         // An enclosing timed activity in state 1 lowers the limit when its end is earlier.
         if(ta.contains(seq)) {
            int state = ta.getState();
            if(state == 1) {
               if(ta.getEnd() < timeLimit)
                  timeLimit = ta.getEnd();
            }
         }
      }
      //How about an activity into a scope that is restarted using period + until ?
      if(timeLimit == Long.MAX_VALUE) {
         long startTime;
         long period;
         long until;
         long end;
         Long lst;
         for(it = context.timedActions.values().iterator(); it.hasNext();) {
            ta = (TimedActivity)it.next();
            // A restarted scope's deadline is computed from its recorded start time; a scope with
            // no start time recorded is ignored.
            if(ta.contains(seq)) {
               if((lst = (Long)context.scopeStartTime.get(new Integer(ta.getSequence()))) == null) 
                  continue;
               end = 0;
               startTime = lst.longValue();
               period = ta.getPeriod();
               until = ta.getUntil();
               // With a period the deadline is start plus period unless that reaches until, e.g.
               // start 1000, period 500, until 0 gives 1500, while until 1200 gives 1200 because
               // 1500 is not below 1200.
               if(period != 0 && (until == 0 || (period + startTime) < until)) {
                  end = startTime + period;
               }
               else
                  end = until;
               if(end < timeLimit)
                  timeLimit = end;
            }
         }
      }
      // Both "nothing found" and a negative result are reported as 0.
      if(timeLimit == Long.MAX_VALUE)
         timeLimit = 0;
      if(timeLimit < 0)
         timeLimit = 0;
      return timeLimit;
   }

   protected Object getProvider(final String name, final String uri)
      throws Exception {
      return context.getProvider(name, uri);
   }

   // Returns true only for a NoSuchObjectException on the first attempt against an "ejb:" URI,
   // after dropping the cached provider and creating a new one; the caller can then invoke again
   // with retry set to true.
   protected boolean checkRetry(final Throwable x, final String name,
      final String uri, final boolean retry) {
      if(!(x instanceof NoSuchObjectException))
         return false;
      // A second failure is not retried, which bounds the retries to one.
      if(retry)
         return false;
      if(!uri.startsWith("ejb:"))
         return false;
      System.err.println("Invoke checkRetry uri " + uri + " name " + name + " retry " + retry + " " + x);
      context.removeProvider(name);
      try {
         // Creation failure returns false, and the removed provider stays removed.
         context.getProvider(name, uri);
         return true;
      }
      catch(Exception px) {
         return false;
      }

   }

   // Starts the timed activity for seq, if any, and arms a one-shot EJB timer that fires at its
   // end time, e.g. an end 30000 ms ahead gives a 30-second timer.
   protected void addTimer(final int seq, final boolean isScope) {
      TimedActivity tp = context.getTimedActivity(seq);
      if(tp != null) {
         tp.setScope(isScope);
         tp.start();
         // An end time of zero or less after start() is rejected before any timer is created.
         if(tp.getEnd() <= 0)
            throw new IllegalArgumentException("Bad timer for " +
               tp.getDescription() + " : " + tp.getEnd());
         TimerService ts = ejbContext.getTimerService();
         StringBuilder sb =
            new StringBuilder(context.getProcessId());
         // Scope timers carry "processId seq" as info, which removeTimer parses; other timers
         // carry only the process id.
         if(isScope) {
            sb.append(' ');
            sb.append(Integer.toString(tp.getSequence()));
         }
         ts.createTimer(tp.getEnd() - System.currentTimeMillis(), sb.toString());
      }
   }

   // Ends the timed activity if it is in state 1, then cancels the first EJB timer whose info is
   // this process id, a space and seq.
   protected void removeTimer(final int seq) {
      TimedActivity tp = context.getTimedActivity(seq);
      if(tp != null) {
         int state = tp.getState();
         if(state == 1)
            tp.end();
         String sessId = context.getProcessId();
         TimerService ts = ejbContext.getTimerService();
         Collection col = ts.getTimers();
         Iterator it = col.iterator();
         while(it.hasNext()) {
            Timer timer = (Timer)it.next();
            String id = (String)timer.getInfo();
            if(id == null)
               continue;
            int sep = id.indexOf(" ");
            // Info without a space, as set by addTimer for non-scope timers, or for another
            // process, is skipped, so only scope timers are ever cancelled here.
            if(sep == -1 || !sessId.equals(id.substring(0, sep)))
               continue;
            // The part after the space must be an integer, otherwise parseInt throws
            // NumberFormatException.
            int s = Integer.parseInt(id.substring(sep + 1));
            if(s == seq) {
               timer.cancel();
               break;
            }
         }
      }
   }

   Map getTimers() {
      return context.timedActions;
   }

   void setTimers(final List timers) {
      context.setTimers(timers);
   }

   String getLastMessage() {
      return lastMessage;
   }

   protected Object invokeNativeJava(final String methodName) throws Exception {
      // Requires setDispatcher to have supplied the native Java instance.
      return nativeJavaInstance.invoke(methodName);
   }

   protected boolean isMessageNotNull(final String name) {
      // A message counts as present only when both the message and its content are non-null;
      // isMessageNull is the exact negation.
      return(context.getMessage(name) != null &&
         context.getMessage(name).getContent() != null);
   }

   protected boolean isVariableNotNull(final String name) {
      return(context.getVariable(name) != null &&
         context.getVariable(name).getContent() != null);
   }

   protected boolean isMessageNull(final String name) {
      return(context.getMessage(name) == null ||
         context.getMessage(name).getContent() == null);
   }

   protected boolean isVariableNull(final String name) {
      return(context.getVariable(name) == null ||
         context.getVariable(name).getContent() == null);
   }

   protected Object getMessageValue(final String name, final String xpath)
      throws XPathExpressionException {

      return getMessageValue(name, xpath, true);
   }

   // With text true the xpath yields values, with false the matching elements; a missing message
   // or empty content gives null.
   protected Object getMessageValue(final String name, final String xpath,
      final boolean text)
      throws XPathExpressionException {

      NormalizedMessage nm = context.getMessage(name);
      if(nm == null || nm.getContent() == null)
         return null;
      return getXpath(nm.getContent(), xpath, text);
   }

   protected Object getMessageValue(Object content, final String xpath)
      throws XPathExpressionException {
      return getXpathValue(content, xpath);
   }

   protected Object getMessageValue(Object content, final String xpath,
      final boolean text)
      throws XPathExpressionException {
      return getXpath(content, xpath, text);
   }

   protected Object getXpathValue(Object content, final String xpath)
      throws XPathExpressionException {
      return getXpath(content, xpath, true);
   }

   // Resolves the xpath against a mapped record, a Java array or any other content; a single hit
   // is unwrapped, several are returned as Object[], and no hit gives null.
   protected Object getXpath(Object content, String xpath,
      final boolean text)
      throws XPathExpressionException {

      if(content == null)
         return null;

      // A null or blank xpath returns the content itself unchanged.
      if(xpath == null || xpath.trim().length() == 0)
         return content;

      Object[] res = null;
      if(content instanceof DomMappedRecord) {
         Object result = null;
         // text chooses getValue, which returns values, over get, which returns the record
         // elements.
         if(text)
            result = ((DomMappedRecord)content).getValue(xpath);
         else
            result = ((DomMappedRecord)content).get(xpath);
         if(result != null) {
            // A non-array result is wrapped so the final unwrapping treats both shapes alike.
            if(result instanceof Object[])
               res = (Object[])result;
            else {
               res = new Object[1];
               res[0] = result;
            }
         }
      }
      else if(content.getClass().isArray()) {
         // xpath has to be '<int>' or '<int>/path/path/path'
         if(xpath.length() > 0) {
            // grap the int
            StringBuilder sb = new StringBuilder();
            int len = xpath.length(), i;
            for(i = 0; i < len; i++) {
               char c = xpath.charAt(i);
               if(c < '0' || c > '9')
                  break;
               sb.append(c);
            }
            // An xpath not starting with a digit leaves the buffer empty and Integer.parseInt
            // throws NumberFormatException; an index past the array end makes Array.get throw.
            int idx = Integer.parseInt(sb.toString());
            Object elem = Array.get(content, idx);
            // eventually continue the xpath
            xpath = xpath.substring(i); // remove the int
            if(xpath.length() > 0 && xpath.charAt(0) == '/') // remove the '/'
               xpath = xpath.substring(1);
            if(xpath.length() > 0) // if we have more use the sub elem
               res = XmlUtility.evaluateXPath(xpath, elem);
            else { // else this is the end
               res = new Object[1];
               res[0] = elem;
            }
         }
         else {
            // xpath is empty '' - return all as Object[]
            int len = Array.getLength(content);
            res = new Object[len];
            for(int i = 0; i < len; i++)
               res[i] = Array.get(content, i);
         }
      }
      else
         res = XmlUtility.evaluateXPath(xpath, content);

      // Only the part of the xpath left after the array index is printed in the trace.
      if((stderrTrace & 2) == 2) {
         System.err.println("\tGet Xpath [" + xpath + "] from " + objectToString(content));
         System.err.println("\tGet Xpath result " + objectToString(res));
      }

      if(res == null)
         return null;
      if(res.length == 1)
         return res[0];
      return res;
   }

   // Converts the value with BaseTransformer; a missing value returns null, and a failed
   // conversion is rethrown as ClassCastException naming the source class, with the conversion
   // error as its cause.
   protected String getMessageStringValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val != null) {
         try {
            val = (String)
               BaseTransformer._convertDefault_(val, String.class, null);
         }
         catch(Exception x) {
            ClassCastException ccx =
               new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
         }
      }
      return (String)val;
   }

   // The default applies only when an exception is thrown, including xpath errors and failed
   // conversions; a missing message or an empty result still returns null.
   protected String getMessageStringValue(final String name, final String xpath,
      final String defaultValue) {
      try {
         return getMessageStringValue(name, xpath);
      }
      catch(Throwable t) {
         return defaultValue;
      }
   }

   // An array result is joined into one string, e.g. ["a", "b"] with separator "," gives "a,b"; a
   // null separator joins with nothing and a single value is converted alone.
   protected String getMessageStringMultipleValues(final String name,
      final String xpath, String separator)
      throws XPathExpressionException {
      Object val = getMessageValue(name, xpath);
      if(val != null) {
         try {
            if(val.getClass().isArray()) {
               // The cast works for object arrays, which getXpath returns for several hits; any
               // failure here is rethrown as ClassCastException like the conversion errors.
               Object[] array = (Object[])val;
               if(separator == null)
                  separator = "";
               StringBuilder sb = new StringBuilder();
               for(int i = 0; i < array.length; i++) {
                  if(i > 0)
                     sb.append(separator);
                  sb.append(
                     BaseTransformer._convertDefault_(array[i], String.class, null));
               }
               val = sb.toString();
            }
            else {
               val = (String)
                  BaseTransformer._convertDefault_(val, String.class, null);
            }
         }
         catch(Exception x) {
            ClassCastException ccx =
               new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
         }
      }
      return (String)val;
   }

   // Missing values read as 0, so a caller cannot tell an absent value from a stored 0; the char,
   // long, float, double and boolean getters below follow the same pattern with 0, 0 and false.
   protected int getMessageIntValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Integer pv = (Integer)
            BaseTransformer._convertDefault_(val, Integer.class, null);
         return pv.intValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected char getMessageCharValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return (char)0;
      try {
         Character pv = (Character)
            BaseTransformer._convertDefault_(val, Character.class, null);
         return pv.charValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected long getMessageLongValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Long pv = (Long)
            BaseTransformer._convertDefault_(val, Long.class, null);
         return pv.longValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected float getMessageFloatValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Float pv = (Float)
            BaseTransformer._convertDefault_(val, Float.class, null);
         return pv.floatValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected double getMessageDoubleValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Double pv = (Double)
            BaseTransformer._convertDefault_(val, Double.class, null);
         return pv.doubleValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected boolean getMessageBooleanValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageValue(name, xpath);
      if(val == null)
         return false;
      try {
         Boolean pv = (Boolean)
            BaseTransformer._convertDefault_(val, Boolean.class, null);
         return pv.booleanValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected Object getVariableValue(final String name, final String xpath)
      throws XPathExpressionException {

      return getVariableValue(name, xpath, true);
   }

   // Same resolution as getMessageValue but on the named variable; a missing variable or empty
   // content gives null.
   protected Object getVariableValue(final String name, final String xpath,
      final boolean text)
      throws XPathExpressionException {

      NormalizedMessage nm = context.getVariable(name);
      if(nm != null && nm.getContent() != null) {
         return getXpath(nm.getContent(), xpath, text);
      }
      return null;
   }

   protected Object getVariableValue(Object content, final String xpath)
      throws XPathExpressionException {
      return getXpathValue(content, xpath);
   }

   // Null passes through; conversion failures become ClassCastException with the original error as
   // cause.
   protected String getVariableStringValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return null;
      try {
         return (String)
            BaseTransformer._convertDefault_(val, String.class, null);
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   // Same joining rules as getMessageStringMultipleValues, applied to a variable.
   protected String getVariableStringMultipleValues(final String name,
      final String xpath, String separator)
      throws XPathExpressionException {
      Object val = getVariableValue(name, xpath);
      if(val != null) {
         try {
            if(val.getClass().isArray()) {
               Object[] array = (Object[])val;
               if(separator == null)
                  separator = "";
               StringBuilder sb = new StringBuilder();
               for(int i = 0; i < array.length; i++) {
                  if(i > 0)
                     sb.append(separator);
                  sb.append(
                     BaseTransformer._convertDefault_(array[i], String.class, null));
               }
               val = sb.toString();
            }
            else {
               val = (String)
                  BaseTransformer._convertDefault_(val, String.class, null);
            }
         }
         catch(Exception x) {
            ClassCastException ccx =
               new ClassCastException(val.getClass().getName());
            ccx.initCause(x);
            throw ccx;
         }
      }
      return (String)val;
   }

   // Any Throwable from the lookup or conversion returns the default, but a missing variable
   // returns null.
   protected String getVariableStringValue(final String name,
      final String xpath, final String defaultValue) {
      try {
         return getVariableStringValue(name, xpath);
      }
      catch(Throwable t) {
         return defaultValue;
      }
   }

   // Missing values read as 0, or false and char 0 in the getters below, so an absent value and a
   // stored 0 look the same.
   protected int getVariableIntValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Integer pv = (Integer)
            BaseTransformer._convertDefault_(val, Integer.class, null);
         return pv.intValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected char getVariableCharValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return (char)0;
      try {
         Character pv = (Character)
            BaseTransformer._convertDefault_(val, Character.class, null);
         return pv.charValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected long getVariableLongValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Long pv = (Long)
            BaseTransformer._convertDefault_(val, Long.class, null);
         return pv.longValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected float getVariableFloatValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Float pv = (Float)
            BaseTransformer._convertDefault_(val, Float.class, null);
         return pv.floatValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected double getVariableDoubleValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return 0;
      try {
         Double pv = (Double)
            BaseTransformer._convertDefault_(val, Double.class, null);
         return pv.doubleValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected boolean getVariableBooleanValue(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getVariableValue(name, xpath);
      if(val == null)
         return false;
      try {
         Boolean pv = (Boolean)
            BaseTransformer._convertDefault_(val, Boolean.class, null);
         return pv.booleanValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   // Reads the message's property record rather than its content; a blank xpath returns the whole
   // property record and a missing message or record gives null.
   protected Object getMessageProperty(final String name, final String xpath)
      throws XPathExpressionException {

      NormalizedMessage nm = context.getMessage(name);
      if(nm == null || nm.getProperties() == null)
         return null;
      if(xpath == null || xpath.trim().length() == 0)
         return nm.getProperties();
      // The cast assumes getValue returns an array; single hits are unwrapped the same way as in
      // getXpath.
      Object[] res = (Object[])nm.getProperties().getValue(xpath);
      if(res == null)
         return null;
      if(res.length == 1)
         return res[0];
      return res;
   }

   // Property getters follow the content getters: null or 0 or false for missing values,
   // ClassCastException with the cause for failed conversions.
   protected String getMessageStringProperty(final String name,
      final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return null;
      try {
         return (String)
            BaseTransformer._convertDefault_(val, String.class, null);
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected int getMessageIntProperty(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return 0;
      try {
         Integer pv = (Integer)
            BaseTransformer._convertDefault_(val, Integer.class, null);
         return pv.intValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected char getMessageCharProperty(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return (char)0;
      try {
         Character pv = (Character)
            BaseTransformer._convertDefault_(val, Character.class, null);
         return pv.charValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected long getMessageLongProperty(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return 0;
      try {
         Long pv = (Long)
            BaseTransformer._convertDefault_(val, Long.class, null);
         return pv.longValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected float getMessageFloatProperty(final String name, final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return 0;
      try {
         Float pv = (Float)
            BaseTransformer._convertDefault_(val, Float.class, null);
         return pv.floatValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   protected boolean getMessageBooleanProperty(final String name,
      final String xpath)
      throws XPathExpressionException {

      Object val = getMessageProperty(name, xpath);
      if(val == null)
         return false;
      try {
         Boolean pv = (Boolean)
            BaseTransformer._convertDefault_(val, Boolean.class, null);
         return pv.booleanValue();
      }
      catch(Exception x) {
         ClassCastException ccx =
            new ClassCastException(val.getClass().getName());
         ccx.initCause(x);
         throw ccx;
      }
   }

   // Both role and principal checks delegate to the EJB context, so setEJBContext must have run.
   protected boolean isCallerInRole(final String role) {
      return ejbContext.isCallerInRole(role);
   }

   protected String getPrincipal() {
      return ejbContext.getCallerPrincipal().getName();
   }

   protected int compare(final String test, final Object o1, final Object o2) {
      return 0;
   }

   protected Object compute(final String op, final Object o1, final Object o2) {
      return null;
   }

   // Records a history entry only for a JMS ObjectMessage carrying a MailMessage, and only when
   // the process has human activities; any failure is printed and not propagated.
   protected void addHistory(final Message msg) {
      try {
         if(!(msg instanceof ObjectMessage))
            return;
         if(!(((ObjectMessage)msg).getObject() instanceof MailMessage))
            return;
         if(!context.getDispatcher().hasHumanActivities())
            return;
         MailMessage mm = (MailMessage)((ObjectMessage)msg).getObject();
         WorkStorage ws = context.getDispatcher().getWorkStorage();
         ActTransitionBacker ab = new ActTransitionBacker();
         String dom = Container.getThreadDomain();
         // The "default" domain is stored as no domain.
         if("default".equals(dom))
            dom = null;
         ab.setDomain(dom);
         ab.setActivityId("");
         // The first recipient becomes the history user and gets "@domain" appended when it has no
         // '@', e.g. "user1" in domain "dom1" becomes "user1@dom1".
         String un = mm.getTo()[0];
         if(un != null && ab.getDomain() != null && un.indexOf("@") == -1)
            un += '@' + ab.getDomain();
         ab.setUser(un);
         ab.setTransition(14);
         ab.setSessid(context.getProcessId());
         ab.setValue(mm.getSubject());
         ws.addHistory(ab);
      }
      catch(Exception x) {
         x.printStackTrace();
      }
   }

   // A missing message yields null, which addHumanWork accepts and simply skips delegation.
   protected void addHumanWork(final ActivityBacker ab, final String msgName)
      throws Exception {
      NormalizedMessage nm = context.getMessage(msgName);
      addHumanWork(ab, nm);
   }

   protected void addHumanWork(final ActivityBacker ab, NormalizedMessage nm)
      throws Exception {
      String dom = Container.getThreadDomain();
      if("default".equals(dom))
         dom = null;
      ab.setDomain(dom);
      // Each workPrincipal element of the message properties adds a delegation for this work, with
      // permission "E" and comment "process" when those fields are missing.
      if(nm != null) {
         DomMappedRecord props = nm.getProperties();
         if(props != null) {
            DomElement[] de = (DomElement[])props.get("workPrincipal");
            if(de != null) {
               WorkStorage ws = dispatcher.getWorkStorage();
               for(int i = 0; i < de.length; i++) {
                  DomMappedRecord princ = (DomMappedRecord)de[i];
                  String name = (String)princ.getFirstValue("commonName");
                  String type = (String)princ.getFirstValue("type");
                  String perm = (String)princ.getFirstValue("permission");
                  if(perm == null)
                     perm = "E";
                  String comment = (String)princ.getFirstValue("comment");
                  if(comment == null)
                     comment = "process";
                  ws.delegate(ab.getActivityId(), ab.getSessid(), dom, "bpm",
                     type, name, perm, comment);
               }
            }
         }
      }
      // A "non-human" permission is cleared and autoNext is switched off before the work is
      // stored.
      if("non-human".equals(ab.getPermissions())) {
         ab.setPermissions(null);
         ab.setAutoNext(false);
      }
      WorkStorage ws = dispatcher.getWorkStorage();
      // The work is stored before notification, so a failure in notifyAddHumanWork propagates
      // after the work already exists.
      ws.addWork(ab);
      notifyAddHumanWork(ab);
   }

   // Logs the new work and mails its link to every user of the granted roles
   private void notifyAddHumanWork(final ActivityBacker ab)
      throws Exception {
      // Work that moves on automatically is neither logged nor mailed.
      if(ab.getAutoNext())
         return;
      WorkStorage ws = dispatcher.getWorkStorage();
      String[] roles = ws.getGrantedRoles(ab.getActivityId());
      if(roles == null || roles.length == 0)
         return;
      Manager mgr = Manager.getInstance();
      ZenvizoSecurityAccess sa = mgr.getZenvizoSecurityAccess();
      ArrayList users = new ArrayList();
      // Users of all granted roles are gathered without duplicates; a role that throws
      // IllegalStateException is skipped.
      for(int i = 0; i < roles.length; i++) {
         try {
            String[] usr = sa.getUsers(roles[i]);
            if(usr != null) {
               for(int j = 0; j < usr.length; j++)
                  if(!users.contains(usr[j]))
                     users.add(usr[j]);
            }
         }
         catch(IllegalStateException e) {
         }
      }
      // Without any user no log record is written.
      if(users.size() == 0)
         return;
      String jndi = dispatcher.getJndiName();
      UserLogRecord rec =
         DelegateLog.createUserLogRecord("transient", jndi);
      rec.initialize("work", "new-work");
      rec.addField("id", context.getProcessId());
      rec.addField("application", "new-human-task");
      rec.addField("sub-module", "exec");
      rec.addField("object-id", "bpm");
      rec.addField("process-version", Integer.toString(context.getVersion()));
      StringBuilder sb = new StringBuilder(dispatcher.getProcessName());
      sb.append('/').append(ab.getActivity());
      String branch = ab.getBranch();
      // A missing branch is written as "0" both in this path and in the work URL.
      if(branch == null)
         branch = "0";
      sb.append('/').append(branch);
      sb.append('/').append(ab.getActivityId());
      sb.append('/').append(ab.getSessid());
      sb.append('/');
      int sz = users.size();
      for(int i = 0; i < sz; i++) {
         if(i > 0)
            sb.append(';');
         sb.append(users.get(i));
      }
      for(int i = 0; i < sz; i++) {
         User u = sa.getUser((String)users.get(i));
         String[] params = u.getParameters();
         String email = null;
         if(params != null) {
            // The email is the value after the first '=' of the first "mail=" parameter; users
            // without one are logged but not mailed.
            for(int j = 0; j < params.length; j++) {
               if(params[j] == null)
                  continue;
               if(params[j].startsWith("mail=")) {
                  int sep = params[j].indexOf("=");
                  email = params[j].substring(sep + 1);
                  break;
               }
            }
         }
         //http://<serveur>:<port>/workflow/forceWork.jsf?JB_WL_USER=<user>&JB_WL_PASS=<password>&JB_WL_WORK=<process>
         //&JB_WL_SESSID=<sessionID>&JB_WL_ACTIVITY=<activity>&JB_WL_BRANCH=<branch>
         StringBuilder url = new StringBuilder("http://");
         url.append(mgr.getNode()).append(':');
         int port = mgr.getZenvizoServer().getTomcatConfig().getHttpPort();
         url.append(port).append("/workflow/forceWork.jsf?JB_WL_USER=");
         url.append(u.getName()).append("&JB_WL_PASS=");
         if(u.getPassword() != null)
            url.append(HexaBytes.toHexa(u.getPassword()));
         else if(u.getEncryptedPassword() != null)
            url.append(HexaBytes.toHexa(u.decrypt(u.getEncryptedPassword())));
         url.append("&JB_WL_WORK=").append(dispatcher.getProcessName());
         url.append("&JB_WL_SESSID=").append(ab.getSessid());
         url.append("&JB_WL_ACTIVITY=").append(ab.getActivity());
         url.append("&JB_WL_BRANCH=").append(branch);
         // The logged URL has the JB_WL_PASS value removed by matching lowercase hex digits; the
         // field is added once per user to the same record.
         rec.addField("ue-work-url", url.toString().replaceFirst("JB_WL_PASS=[0-9a-f]*", "JB_WL_PASS="));
         if(email != null) {
            try {
               javax.mail.Message mail = dispatcher.createMailMessage();
               // A failure for one user is printed and the loop goes on with the next user.
               if(mail == null)
                  throw new IllegalArgumentException("Can't create Mail Message");
               String from = null;
               try {
                  String ds =
                     Manager.getInstance().getResources().getSmtp()[0].
                     getDefaultSender();
                  if(ds != null && ds.length() > 0)
                     from = ds;
               }
               catch(Exception x) {
               }
               // Without a configured SMTP default sender, the sender becomes processName@node.
               if(from == null)
                  from = dispatcher.getProcessName() + "@" + mgr.getNode();
               mail.setFrom(InternetAddress.parse(from)[0]);
               mail.setRecipients(javax.mail.Message.RecipientType.TO,
                  InternetAddress.parse(email));
               String subj = Dispatcher.getLocalized("wf.mail.subj.1") + " " +
                  dispatcher.getProcessName() + " " +
                  Dispatcher.getLocalized("wf.mail.subj.2") + " " +
                  ab.getUser();
               mail.setSubject(subj);
               mail.setSentDate(new Date());
               sb = new StringBuilder(Dispatcher.getLocalized("wf.mail.hello"));
               sb.append(' ').append(u.getName()).append(',');
               sb.append("<br/>");
               sb.append(Dispatcher.getLocalized("wf.mail.txt.1")).append(' ');
               sb.append(dispatcher.getProcessName());
               sb.append(' ').append(Dispatcher.getLocalized("wf.mail.txt.2"));
               sb.append(' ').append(ab.getUser());
               sb.append(" :");
               sb.append("<br/>");
               sb.append("<a href=\"");
               sb.append(url);
               sb.append("\">").append(dispatcher.getProcessName());
               sb.append("</a>");
               mail.setContent(sb.toString(), "text/html");
               Transport.send(mail);
            }
            catch(Throwable x) {
               x.printStackTrace();
            }
         }
      }
      // The single record holding all users' URLs is written after the loop.
      rec.record();
   }

   // Re-runs the session from start by calling onMessage; stop, skip and endState are only written
   // to the log record here, and the stop and skip rules are applied by getSequence through the
   // context.
   protected void replay(int start, int stop,
      final List skip, int endState)
      throws Exception {
      if(getDebug()) {
         System.err.println("ProcessEngine.replay start " + start +
            " stop " + stop + " skip " + skip);
      }
      LogRecord logRecord = LogRecord.newInstance();
      boolean logReplay = false;
      try {
         LogRecord.setUserBundle("zenvizo.server.LogResources");
         // fill decides whether the replay is logged; only then are the record fields collected.
         logReplay = logRecord.fill("info", "replay.superviser");
         if(logReplay) {
            logRecord.addField("module", "replay");
            try {
               // Failed JNDI lookups are ignored, which leaves those fields out of the log record.
               InitialContext ctx = new InitialContext();
               ProcessRuntime runtime =
                  (ProcessRuntime)ctx.lookup("java:/comp/env/services/processRuntime");
               logRecord.addField("sess-id", runtime.getProcessId());
               logRecord.addField("application", runtime.getProcessName());
               logRecord.addField("process-version",
                  Integer.toString(runtime.getProcessVersion()));
               String clientHost = (String)ctx.lookup("java:comp/env/zenvizo/clientHost");
               if(clientHost != null) {
                  logRecord.addField("remote-address", clientHost);
               }
               String userName = (String)ctx.lookup("java:/comp/env/zenvizo/userName");
               if(userName != null && userName.length() > 0)
                  logRecord.addField("user", userName);
            }
            catch(Exception e) {
            }
            logRecord.addField("start", "" + start);
            logRecord.addField("stop", "" + stop);
            logRecord.addField("skip", skip == null ? "null" : skip.toString());
            logRecord.addField("endState", "" + endState);
         }

         if(getDebug()) {
            System.err.println("ProcessEngine.replay stackElement " +
               stackElement);
         }

         // Execution restarts from the start sequence.
         context.sequence = start;

         NormalizedMessage nm = null;
         if(lastMessage != null) {
            // The message is looked up by the name after the last '#' of the last message URI,
            // then by the whole URI, e.g. "jms:in#order" tries "order" first; with no last message
            // onMessage gets null.
            int sep = lastMessage.lastIndexOf("#");
            if(sep != -1) {
               nm = context.getMessage(lastMessage.substring(sep + 1));
            }
            if(nm == null)
               nm = context.getMessage(lastMessage);
         }
         ((ProcessEngineExecution)this).onMessage(nm);
      }
      catch(Exception e) {
         // A failure is stored in the log record and rethrown; the record is printed in the
         // finally block whether replay succeeds or fails.
         logRecord.setError(e);
         throw e;
      }
      finally {
         try {
            if(logReplay) {
               PrintWriter logWriter = Manager.getInstance().getLogWriter();
               logWriter.print(logRecord);
               logWriter.flush();
            }
         }
         catch(Throwable e) {
         }
      }
   }

   //convert a exception into a FaultException
   protected void processInvokeError(final Throwable ex, final String act,
      final int seq)
      throws FaultException {
      processInvokeError(ex, act, seq, null);
   }

   // Turns any invoke failure into a FaultException named "invoke-" plus the activity, e.g. act
   // "getOrder" gives "invoke-getOrder", except ObjectNotFoundException, which empties the result
   // message and returns normally.
   protected void processInvokeError(Throwable ex, final String act,
      final int seq, final String result)
      throws FaultException {

      if(ex == null)
         return;
      if(ex instanceof FaultException) {
         FaultException fex = (FaultException)ex;
         // A FaultException already named "invoke-..." with a non-zero sequence is rethrown
         // unchanged so its fault handler matches; otherwise it is rewrapped with this activity
         // and sequence, keeping its cause or itself as the cause.
         if(fex.getName() == null || !fex.getName().startsWith("invoke-")
            || fex.getSequence() == 0) {
            fex = new FaultException("invoke-" + act, seq, ex.getMessage());
            if(ex.getCause() != null)
               fex.initCause(ex.getCause());
            else
               fex.initCause(ex);
         }
         throw fex;
      }
      Throwable lastEx = ex;
      // Reflection and proxy wrappers are peeled until the real exception is reached.
      while(true) {
         if(ex instanceof InvocationTargetException) {
            lastEx = ex;
            ex = ((InvocationTargetException)ex).getCause();
            continue;
         }
         if(ex instanceof UndeclaredThrowableException) {
            lastEx = ex;
            ex = ex.getCause();
            continue;
         }
         break;
      }
      // When a wrapper has no cause, the last wrapper is used so ex never ends up null.
      if(ex == null)
         ex = lastEx;

      // A missing object is not a fault: the result message content is set to null to signal no
      // result.
      if(ex instanceof ObjectNotFoundException) {
         if(result != null) {
            NormalizedMessage nm = context.getMessage(result);
            if(nm != null)
               nm.setContent(null);
         }
         return;
      }
      FaultException fx = null;
      // 'Hack' to get the response of openapi/swagger ApiException
      String cn = ex.getClass().getName();
      cn = cn.substring(cn.lastIndexOf('.') + 1);
      // Matching on the simple class name only, a public getResponseBody() method called
      // reflectively adds the HTTP error body to the fault message; if that call fails, the plain
      // message is used.
      if("ApiException".equals(cn)) {
         try {
            Method met = ex.getClass().getMethod("getResponseBody", (Class[])null);
            String body = (String) met.invoke(ex);
            if(body != null) {
               String msg = ex.toString() + " : " + body;
               fx = new FaultException("invoke-" + act, seq, msg);
            }
          }
          catch(Exception x) {
             System.err.println("ApiException " + x);
          }
      }
      if(fx == null) {
         fx = new FaultException("invoke-" + act, seq, ex.toString());
      }
      // The unwrapped exception becomes the cause, so recordScopeFault can report it.
      fx.initCause(ex);
      throw fx;
   }

   protected static String objectToString(final Object obj) {
      return objectToString(obj, "");
   }

   // Prefixes the class name and hash code, then renders the value by type; nested arrays are
   // indented one tab deeper at each level.
   protected static String objectToString(Object obj,
      final String indent) {
      if(obj == null)
         return "null";
      boolean didit = false;
      String lineSep = System.getProperty("line.separator");
      StringBuilder sb = new StringBuilder(obj.getClass().getName());
      sb.append('(').append(Integer.toString(obj.hashCode())).append("):");
      //Some object types don't have a toString that is helpful.
      if(obj instanceof DomRecordImpl) {
         DomRecordImpl dr = (DomRecordImpl)obj;
         DomMetaData md = dr.getMetaData();
         // The metadata flags are set only for the XML dump and then each is restored, or removed
         // when it had no previous value, so the record's own settings are left unchanged.
         String ind = (String)md.put("indent", "true");
         String noxml = (String)md.put("noxml", "false");
         String xmlns = (String)md.put("xmlns", "false");
         String ret = (String)dr.toXml();
         if(ind == null)
            md.remove("indent");
         else
            md.put("indent", ind);
         if(noxml == null)
            md.remove("noxml");
         else
            md.put("noxml", noxml);
         if(xmlns == null)
            md.remove("xmlns");
         else
            md.put("xmlns", xmlns);
         sb.append(ret);
         didit = true;
      }
      else if(obj instanceof String || obj instanceof byte[]) {
         // Bytes are decoded with the platform default charset before printing.
         if(obj instanceof byte[])
            obj = new String((byte[])obj);
         sb.append('[').append(obj).append(']');
         didit = true;
      }
      else if(obj instanceof Object[]) {
         Object[] ca = (Object[])obj;
         // Each element goes on its own line as "index=value"; an empty array leaves didit false,
         // so its toString() is appended instead.
         for(int i = 0; i < ca.length; i++) {
            sb.append(lineSep + "\t" + indent).
               append(i).append('=');
            didit = true;
            if(ca[i] == null)
               sb.append("null");
            else
               sb.append(objectToString(ca[i], indent + "\t"));
         }
         sb.append(lineSep);
      }
      else if(obj instanceof XmlObject) {
         try {
            sb.append(XmlUtility.toXml((XmlObject)obj));
            sb.append(lineSep);
            didit = true;
         }
         catch(IOException iox) {
            System.err.println("objectToString " + iox);
         }
      }
      else {
         //POJO can cause a StackOverflowError
         JavaXML toXml = new JavaXML();
         toXml.setFormat("initial-indent=4");
         toXml.setFormat("xml-header=false");
         toXml.setFormat("check-circular=true");
         toXml.setFormat("date-time=iso");
         sb.append(toXml.convert(obj));
         sb.append(lineSep);
         didit = true;
      }
      if(!didit)
         sb.append(obj.toString());
      return sb.toString();
   }

   protected void addFlow(final int seq, final int maxSeq) {
      Map branch = new TreeMap();
      context.flowCompletion.put(new Integer(seq), branch);
      branch.put(new Integer(maxSeq), new Integer(FLOW_TODO));
   }

   protected void setFlowState(final int flow, final int bn, final int state) {
      // Throws NullPointerException if addFlow was not called for this flow.
      Map branch = (Map)context.flowCompletion.get(new Integer(flow));
      branch.put(new Integer(bn), new Integer(state));
   }

   protected int getFlowBranchTodo(final int flow) {
      Map branch = (Map)context.flowCompletion.get(new Integer(flow));
      for(Iterator it = branch.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry ent = (Map.Entry)it.next();
         if(FLOW_TODO == ((Integer)ent.getValue()).intValue())
            return ((Integer)ent.getKey());
      }
      return Integer.MAX_VALUE;
   }

   protected boolean isFlowCompleted(final int flow) {
      Map branch = (Map)context.flowCompletion.get(new Integer(flow));
      for(Iterator it = branch.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry ent = (Map.Entry)it.next();
         if(FLOW_PENDING == ((Integer)ent.getValue()).intValue())
            return false;
      }
      return true;
   }

   protected FaultException getScopeFault() {
      return scopeFault;
   }

   // Stores the fault and copies it into the Environment message's last-fault record, reused and
   // cleared when present; that message must exist and hold a DomMappedRecord.
   protected void recordScopeFault(final String scope, final FaultException x) {
      scopeFault = x;
      DomMappedRecord env = (DomMappedRecord)
         context.getMessage("Environment").getContent();
      DomMappedRecord fault = (DomMappedRecord)env.getFirst("last-fault");
      if(fault == null)
         fault = (DomMappedRecord) env.addRecord("last-fault");
      else
         fault.clear();
      fault.put("scope", scope);
      String fn = x.getClass().getName();
      int sep = fn.lastIndexOf(".");
      if(sep != -1)
         fn = fn.substring(sep + 1);
      // The type is the simple class name, e.g. "FaultException"; the sequence is written only
      // when positive.
      fault.put("type", fn);
      if(x.getSequence() > 0)
         fault.put("sequence", Integer.toString(x.getSequence()));
      fn = x.getName();
      if(fn != null)
         fault.put("name", fn);
      fn = x.getMessage();
      if(fn != null)
         fault.put("message", fn);
      // Cause details, including its stack trace, are added only when the fault has a cause; a
      // failure while printing the trace is ignored.
      Throwable th = x.getCause();
      if(th != null) {
         fault.put("cause-type", th.getClass().getName());
         fn = th.getMessage();
         if(fn != null)
            fault.put("cause-message", StringUtility.humanReadable(fn, true));
         try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            th = StringUtility.ZenvizoThrowable(th);
            th.printStackTrace(pw);
            fault.put("stack-trace", sw.toString());
         }
         catch(Exception e) {
         }
      }
   }

   protected void setExecutionReport(final Object val) {
      executionReport = val;
   }

   protected Object getExecutionReport() {
      return executionReport;
   }

   void setEJBInstanceId(final String id) {
      ejbInstanceId = id;
   }

   String getEJBInstanceId() {
      return ejbInstanceId;
   }

   // Writes an outbound-port error record; if the log record cannot be looked up a warning is
   // printed and nothing is logged.
   protected void logPortError(final String port, final Throwable x) {

      UserLogRecord rec = null;
      try {
         rec = (UserLogRecord)
            context.getInitialContext().lookup("java:/comp/env/services/logRecord");
      }
      catch(Exception xx) {
         System.err.println("=== WARNING : can't get " +
            "java:/comp/env/services/logRecord (" + xx.toString() + ") ===========================");
         xx.printStackTrace();
         return;
      }
      rec.initialize("error", "outbound-port.error");
      rec.addField("id", context.getProcessId());
      rec.addField("application", context.getName());
      rec.addField("name", port);
      String dom = Container.getThreadDomain();
      if("default".equals(dom))
         dom = null;
      if(dom != null) {
         rec.addField("customerDomain", dom);
      }
      rec.setError(x);
      rec.record();
   }

   // Every non-null throwable counts as an SQL failure except ObjectNotFoundException, either
   // directly or one level inside a FaultException and then an InvocationTargetException.
   protected boolean isSqlError(Throwable ex) {
      if(ex == null)
         return false;
      if(ex instanceof ObjectNotFoundException) //Not having a result is not a sql failure
         return false;
      if(ex instanceof FaultException)
         ex = ((FaultException)ex).getCause();
      if(ex instanceof InvocationTargetException)
         ex = ((InvocationTargetException)ex).getCause();
      if(ex instanceof ObjectNotFoundException) //Not having a result in a FaultException is not a sql failure
         return false;
      return true;
   }

   // Converts content from the uriIn type to the uriOut type through a registered transformer and
   // then default conversion, returning the content unchanged whenever no conversion applies or
   // one fails.
   protected Object castContent(final String uriIn, final String uriOut,
      Object content) {
      if(content == null)
         return null;
      if(uriIn == null || uriOut == null)
         return content;
      //Implementation limitation - transform in the case of a blob - ToDo
      if(uriIn.startsWith("blob:") || uriOut.startsWith("blob:"))
         return content;
      if(uriIn.startsWith("args:"))
         return content; //Sequence of values
      // For a String target a record is assembled and an XmlObject serialized with an XML header;
      // if serialization fails, the general path below is tried.
      if(uriOut.equals("java:java.lang.String")) {
         //Assemble is better than a pure String dump.
         if(uriIn.startsWith("record:")) {
            return (String)((DomRecord)content).assemble();
         }
         //XmlObject instead of DomRecord
         else if(content instanceof XmlObject) {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            try {
               sb.append(XmlUtility.toXml((XmlObject)content));
               return sb.toString();
            }
            catch(Exception x) {
               System.err.println("ProcessEngine.castContent content " + x);
            }
         }
      }
      //Compute for the target to see if only one parameter for the args:...)
      String out = null;
      // An "args:" target with exactly one parameter converts to that parameter's type; more or
      // fewer parameters leave the content as is.
      if(uriOut.startsWith("args:")) {
         String[] params = GenUtility.getParametersType(uriOut);
         if(params == null || params.length != 1)
            return content; //Sequence of values
         out = params[0];
      }
      // The type is whatever follows the first ':', e.g. "java:java.lang.Integer" gives
      // "java.lang.Integer".
      int sep = uriIn.indexOf(':');
      String in = uriIn.substring(sep+1);
      sep = uriOut.indexOf(':');
      if(out == null)
        out = uriOut.substring(sep+1);
      try {
         Transformer transformer = null;
         String[] trans = 
            dispatcher.dataEngine.searchTransformer(in, out);
         if(trans != null) {
            // Only a transformer whose key before '/' equals the dispatcher's reference key is
            // used; the first such match wins.
            for(int i = 0; i < trans.length; i++) {
               sep = trans[i].indexOf("/");
               if(sep != -1) {
                 String key = trans[i].substring(0, sep);
                 if(key.equals(dispatcher.getReferenceTransKey())) {
                    transformer = dispatcher.dataEngine.getTransformer(trans[i]);
                    break;
                 }
               }
            }
         }
         if(transformer != null) {
            NormalizedMessage nm = new NormalizedMessage();
            // The transformer fills a fresh empty content created for uriOut.
            nm.createContent(uriOut, context);
            Object outData = nm.getContent();
            content = transformer.transform(content, outData);
         }
      }
      catch(Exception x) {
         x.printStackTrace();
      }
      try {
        // Default conversion needs out to be a loadable class name; otherwise the exception is
        // ignored and the content, transformed or not, is returned.
        return BaseTransformer._convertDefault_(content, Class.forName(out), null);
      }
      catch(Exception e) {
      }
      return content;
   }

   // Configures a UDDI search from parallel key and value arrays and returns the binding URI it
   // finds.
   protected String getUddiBinding(final String[] keys, final String[] vals)
      throws Exception {
      Search search = new Search();
      GenUtility.configure(search, keys, vals);
      return search.getBindingUri();
   }

   protected void updateTrace(final String act, final int xml,
      final int stderr) {
      dispatcher.updateTrace(this, act, xml, stderr);
   }

   protected void updateTrace(final int xml, final int stderr) {
      dispatcher.updateTrace(xml, stderr);
   }

   protected void checkAborted() {
      // An aborted run removes the activity most recently recorded by getSequence, so it is not
      // counted as executed, then unwinds with ExitException("aborted").
      if(!dispatcher.isAborted())
         return;
      List ea = context.getExecutedActivities();
      int last = ea.size() - 1;
      if(last != -1)
         ea.remove(last);
      throw new ExitException("aborted");
   }

   protected void setCurrentActivity(final String act) {
      context.setCurrentActivity(act);
   }

   //CepSystem conditional.
   protected ExecutionEvent fireActivityStart(final String act,
      final long start) {
      // Events are produced only when the CepSystem is started and the dispatcher enables CEP
      // events; null is returned otherwise, which fireActivityEnd accepts.
      if(!(Manager.getInstance().isExternalSystemStarted("CepSystem") &&
         dispatcher.generateCepEvent))
         return null;
      ExecutionEvent evt = new ExecutionEvent();
      evt.setEventKind("ACTIVITY_START");
      evt.setProcess(dispatcher.getProcessName());
      String dom = Container.getThreadDomain();
      // The "default" domain is sent as an empty string.
      if("default".equals(dom))
         dom = "";
      evt.setCustomerDomain(dom);
      evt.setSessionId(dispatcher.getSessionId());
      evt.setActivity(act);
      evt.setUserTimestamp(System.currentTimeMillis());
      // A positive start time is used as the execution timestamp; otherwise the current time is
      // used.
      if(start > 0)
         evt.setExecTimestamp(start);
      else
         evt.setExecTimestamp(evt.getUserTimestamp());
      ThreadMXBean thread = ManagementFactory.getThreadMXBean();
      // The thread's CPU time is stored as a baseline that fireActivityEnd subtracts; ThreadMXBean
      // returns -1 when CPU time measurement is unsupported or disabled.
      evt.setCpu(thread.getThreadCpuTime(Thread.currentThread().getId()));
      CepSystem.getInstance().sendEvent(evt);
      return evt;
   }

   protected void fireActivityEnd(ExecutionEvent evt, final String stat) {
      if(evt == null)
         return;
      // A clone is sent so the start event passed in keeps its own fields.
      evt = (ExecutionEvent)evt.clone();
      evt.setEventKind("ACTIVITY_END");
      if(stat != null)
        evt.setStatus(stat);
      evt.setExecDuration(System.currentTimeMillis() - evt.getExecTimestamp());
      // The user duration is computed only if it is still zero.
      if(evt.getUserDuration() == 0L)
        evt.setUserDuration(System.currentTimeMillis() - evt.getUserTimestamp());
      ThreadMXBean thread = ManagementFactory.getThreadMXBean();
      // CPU time becomes the difference since the start event, measured on the current thread.
      evt.setCpu(thread.getThreadCpuTime(Thread.currentThread().getId()) -
        evt.getCpu());
      CepSystem.getInstance().sendEvent(evt);
   }

   protected String getRuntimeValue(final int category, final String key) {
      return context.getRuntimeValue(category, key);
   }

   // A runtime value of "true" or "false" for the activity overrides the built-in flag; any other
   // value or none keeps comment.
   protected boolean isCommentedOut(final String activity, final boolean comment) {
      String val = getRuntimeValue(ProcessRuntime.RT_COMMENTED, activity);
      if(val != null && "false".equals(val))
         return false;
      if("true".equals(val))
         return true;
      return comment;
   }

   protected void traceActivity(final String msg) {
      DomainProxyMapper.printMessage(msg, null);
   }

   protected void traceActivity(final String msg, final Throwable t) {
      DomainProxyMapper.printMessage(msg, t);
   }

   //The directory for all file inside the process for the session (ex: cxf client attachments)
   protected String getProcessSessionDir() {
      // Builds WORK + process name + "/" + process id and then turns every '/' into the platform
      // separator, so on Windows each '/' becomes '\'.
      StringBuilder sb = new StringBuilder(BlobContainer.WORK);
      sb.append(dispatcher.getProcessName()).append('/');
      sb.append(context.getProcessId());
      return sb.toString().replace('/', File.separatorChar);
   }

   // Read on each call, so setting the system property affects the next check without a restart.
   public static boolean getDebug() {
      return "true".equals(System.getProperty("zenvizo.process.debug"));
   }
}
