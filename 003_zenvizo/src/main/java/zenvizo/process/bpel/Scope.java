/*
 * Models one scope of a process tree and writes the Java source that runs it. A scope owns a main
 * Sequence plus optional fault handlers, functions, a compensation handler, an alarm handler,
 * timeouts and reporters. Each handler or function holds a nested Scope, a Sequence, or both. Most
 * query methods walk those children recursively and append into a List the caller supplies.
 * generate emits an execScopeN method, then recursively generates the main sequence, a
 * scopeCompensationN method and every handler body; it relies on the sequence numbers reported by
 * getSequenceNumber and getMaxSequence and on the parent links set by setParent.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;
import zenvizo.util.ClassVersion;

/**
 * Sequence numbers tie the generated code together: each emitted method is named after a number
 * (execScopeN, execSequenceN, scopeCompensationN), so nested scopes and sequences need distinct
 * numbers. The generated guard treats the range from getMinSequence to getMaxSequence as belonging
 * to this scope.
 */
@ClassVersion(reason={"When traced (new) and when fault handlers are defined but the error didn't match one of them, the error wasn't propagated",
		              "When a child scope is commented, the scopeCompensation method attached to the childscope is no more called from the scopeCompensation method attached to the main scope",
		              "When traced (new) and an error occured in a handler, the exitHandler and exitScope were not traced",
		              "when an fault handler is executed and generates an exception, it was not thrown farther away",
		              "adding getTransform methods",
		              "adding a flag param to getFaultName() method in order to retreive the complete fault lists",
		              "Added isAsynchronous() to check if it contains async activities that need a timer with setTimer()",
		              "isAsynchronous() added public transient declaration as otherwise nullPointer at process save",
		               "The timer wasn't set if an async reception was in the scope",
		               "Added functions which can be called from the call activity",
		               "Added CEP support",
		               "setScopeStarted() only if the timer is not set",
                       "bug fixed : hasAlert + getAlerts ignored alerts in AlarmHandler. In an alarm handler if an exception occured it was simply trapped so no terminate or throw could be use, fixed.",
                       "If an alarm handler was defined the sequence was not updated to skip the activities if no timeout.",
                       "recursive method 'getTransform' was not retrieving transformers from Functions",
                       "recursive method 'getTransform' was not retrieving transformers from scopes included into handlers (second level scopes)",
                       "add @JsonBackReference annotations"},
					  
					  date={"14/03/2008","11/08/2008","28/10/2008","28/01/2009","03/11/2009","08/01/2010","24/02/2011","22/03/2011","29/08/2011","29/03/2012","16/05/2012","22/06/2013","30/07/2014","31/07/2014","20/10/2014","24/12/2015","13/09/2021"})
public class Scope extends Activity 
{	
	// Bit flags tested against Reporter.getFireType(). Because they are distinct powers of two, a
	// reporter can combine them; for example fire type 3 fires on both start and end. The
	// compensation code below passes the literal 8, which generateFire maps to the "compensate"
	// state.
	static final int FIRE_START=1;
	static final int FIRE_END=2;
	static final int FIRE_FAULT=4;
	
	// Main body of the scope. getChildScopes, getFaultsName, getAlertsName, getAlerts, hasAlert,
	// toString and generate dereference it without a null check, so a null value makes them throw
	// NullPointerException.
	Sequence sequence;
	// Order matters when code is generated: handlers become an if/else chain on the fault name,
	// and the first handler with no name ends that chain, so no dispatch code is emitted for any
	// handler after it.
	FaultHandler[] faultHandler;
	Function[] function;
	CompensationHandler compensationHandler;
	AlarmHandler alarmHandler;
	// A non-null array makes generate emit timer calls. If no alarm handler is set, it also makes
	// getFaultsName report a "timedout-scope-" fault for this scope.
	Timeout[] timeout;
	// Reporters are emitted as inline logging or transform code by generateFire, at the points
	// whose FIRE_ flag matches their fire type.
	Reporter[] reporter;
	
	public transient int minSequence;
	public transient int maxSequence;
	
	public transient long untilCondition;
	public transient long forCondition;
	
	// Jackson treats @JsonBackReference as the back side of a parent/child link and leaves it out
	// of serialized JSON, so saving a process does not loop through it.
	@JsonBackReference 
	public transient Scope[] childScopes;
	
	// These transient values are not read by the matching getters (getFaultName, getAlertName,
	// getTransform, isAsynchronous); each getter recomputes its result from the tree on every
	// call.
	public transient String[] faultName;
	public transient String[] alertName;
	public transient Transform[] transform;
	public transient boolean asynchronous; 
	// Setters & Getters
	public void setSequence(Sequence val) {sequence=val;}
	public Sequence getSequence() {return sequence;}

	public void setFaultHandler(FaultHandler [] val) {faultHandler=val;}
	public FaultHandler [] getFaultHandler() {return faultHandler;}

	public void setCompensationHandler(CompensationHandler val) {compensationHandler=val;}
	public CompensationHandler getCompensationHandler() {return compensationHandler;}
	
	public void setAlarmHandler(AlarmHandler val) {alarmHandler=val;}
	public AlarmHandler getAlarmHandler() {return alarmHandler;}
	
	public void setFunction(Function [] val) {function=val;}
	public Function [] getFunction() {return function;}
	
	public void setTimeout(Timeout [] val) {timeout=val;}
	public Timeout [] getTimeout() {return timeout;}
	
	// Appends the alert names of this scope's own reporters, with no recursion into children. Each
	// reporter name is resolved through the process Definitions. BI reporters are skipped. BAM and
	// execution reporters count only when their definition has generateAlert set. For example, an
	// alerting BAM definition named "orders" adds "bam:orders".
	public void getReporterAlertName(List list)
	{
		if(reporter==null) return;
		Definitions def=getProcess().getDefinitions();
		for(int i=0;i<reporter.length;i++) {
			// An unknown reporter name yields whatever getReporterDefinition returns; a null fails
			// every instanceof test below and adds nothing.
			ReporterDefinition rd=def.getReporterDefinition(reporter[i].getReporterName());
			if(rd instanceof BiReporter) continue;
			if(rd instanceof BamReporter && ((BamReporter) rd).getGenerateAlert()) list.add("bam:"+rd.getName());
			else if(rd instanceof ExecutionReporter && ((ExecutionReporter) rd).getGenerateAlert()) list.add("exec:"+rd.getName());
		}
	}
	public void setReporter(Reporter [] val) {reporter=val;}
	public Reporter [] getReporter() {return reporter;}
	
	// The scope's own number is the lowest number of its range; generate emits the body of its
	// entry block only when the runtime sequence equals this value.
	public int getMinSequence() {return getSequenceNumber();}
	// Returns the largest sequence number reachable from the main sequence, the fault handlers,
	// the functions and the alarm handler, checking both the nested scope and the sequence of
	// each. The compensation handler is not included. Example: main sequence max 12, a fault
	// handler scope max 18 and an alarm sequence max 15 give 18.
	public int getMaxSequence()
	{
		// The main sequence's maximum is the starting point, so a scope with no handlers returns
		// just that value.
		int max = sequence.getMaxSequence();
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) {
				Scope sc=faultHandler[i].getScope();
				if(sc!=null) {
					int m=sc.getMaxSequence();
					if(m> max) max=m;
				}
				Sequence sq=faultHandler[i].getSequence();
				if(sq!=null) {
					int m=sq.getMaxSequence();
					if(m> max) max=m;
				}
			}
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) {
				Scope sc=function[i].getScope();
				if(sc!=null) {
					int m=sc.getMaxSequence();
					if(m> max) max=m;
				}
				Sequence sq=function[i].getSequence();
				if(sq!=null) {
					int m=sq.getMaxSequence();
					if(m> max) max=m;
				}
			}
		}
		if(alarmHandler!=null) {
			Scope sc=alarmHandler.getScope();
			if(sc!=null) {
				int m=sc.getMaxSequence();
				if(m> max) max=m;
			}
			Sequence sq=alarmHandler.getSequence();
			if(sq!=null) {
				int m=sq.getMaxSequence();
				if(m> max) max=m;
			}
		}
		return max;
	}
	
	// Collects user work items depth first, in this order: main sequence, alarm handler,
	// compensation handler, fault handlers, functions. Unlike getInvoke, it visits both the nested
	// scope and the sequence of each handler when both are set.
	public void getUserWork(List lst)
	{
		if(sequence!=null) sequence.getUserWork(lst);
		if(alarmHandler!=null) {
			Scope sc=alarmHandler.getScope();
			if(sc!=null) sc.getUserWork(lst);
			Sequence sq=alarmHandler.getSequence();
			if(sq!=null) sq.getUserWork(lst);
		}
		if(compensationHandler!=null) {
			Scope sc=compensationHandler.getScope();
			if(sc!=null) sc.getUserWork(lst);
			Sequence sq=compensationHandler.getSequence();
			if(sq!=null) sq.getUserWork(lst);
		}
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) {
				Scope sc=faultHandler[i].getScope();
				if(sc!=null) sc.getUserWork(lst);
				Sequence sq=faultHandler[i].getSequence();
				if(sq!=null) sq.getUserWork(lst);
			}
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) {
				Scope sc=function[i].getScope();
				if(sc!=null) sc.getUserWork(lst);
				Sequence sq=function[i].getSequence();
				if(sq!=null) sq.getUserWork(lst);
			}
		}
	}
	
	// Returns the earliest non-zero "until" value among the timeouts, with 0 meaning none.
	// Example: timeouts with 0, 5000 and 3000 give 3000. A null array, or timeouts that are all 0,
	// give 0, because Long.MAX_VALUE is kept only as a sentinel.
	public long getUntilCondition()
	{
		if(timeout==null) return 0;
		long min=Long.MAX_VALUE;
		for(int i=0;i<timeout.length;i++) {
			// Zero entries are ignored so that a timeout which only sets a "for" duration does not
			// force the minimum to 0.
			if(timeout[i].getUntilCondition()!=0 && timeout[i].getUntilCondition()<min) min=timeout[i].getUntilCondition();
		}
		if(min==Long.MAX_VALUE) return 0;
		return min;
	}
	
	// Same rule as getUntilCondition, applied to the "for" durations: the smallest non-zero value
	// wins, and 0 means no duration is set. Example: 60000 and 0 give 60000.
	public long getForCondition()
	{
		if(timeout==null) return 0;
		long min=Long.MAX_VALUE;
		for(int i=0;i<timeout.length;i++) {
			if(timeout[i].getForCondition()!=0 && timeout[i].getForCondition()<min) min=timeout[i].getForCondition();
		}
		if(min==Long.MAX_VALUE) return 0;
		return min;
	}
		
	// Delegates sorting to the main sequence and to the sequence and nested scope of each
	// compensation, alarm, fault and function handler; nested scopes recurse back into this
	// method.
	public void sort()
	{
		if(sequence!=null) sequence.sort();
		if(compensationHandler!=null) {
			Sequence seq=compensationHandler.getSequence();
			if(seq!=null) seq.sort();
			Scope scope=compensationHandler.getScope();
			if(scope!=null) scope.sort();
		}
		if(alarmHandler!=null) {
			Sequence seq=alarmHandler.getSequence();
			if(seq!=null) seq.sort();
			Scope scope=alarmHandler.getScope();
			if(scope!=null) scope.sort();
		}
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) {
				Sequence seq=faultHandler[i].getSequence();
				if(seq!=null) seq.sort();
				Scope scope=faultHandler[i].getScope();
				if(scope!=null) scope.sort();
			}
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) {
				Sequence seq=function[i].getSequence();
				if(seq!=null) seq.sort();
				Scope scope=function[i].getScope();
				if(scope!=null) scope.sort();
			}
		}
	}
	
	// Asks the main sequence to collect the scopes directly nested in it. The default compensation
	// code uses the result to call child compensations.
	Scope [] getChildScopes() {
		ArrayList scopes=new ArrayList();
		sequence.getChildScopes(scopes);
		// Returns null rather than an empty array when there are no children, so callers must
		// check for null before iterating.
		if(scopes.size()==0) return null;
		return (Scope[]) scopes.toArray(new Scope[0]);
	}
	
	// Shorthand for the incomplete mode, where a catch-all fault handler empties the result.
	public String [] getFaultName()
	{
		return getFaultName(false);
	}
	// Collects into a fresh list and returns it as an array; with complete=true a catch-all
	// handler does not clear what was gathered.
	public String [] getFaultName(boolean complete)
	{
		ArrayList faults=new ArrayList();
		getFaultsName(faults, complete);
		return (String[]) faults.toArray(new String[0]);
	}
	
	public void getFaultsName(List faults)
	{
		getFaultsName(faults,false);
	}
	// Computes the faults that can escape this scope. It starts with the faults of the main
	// sequence, adds a timeout fault, adds the faults of the compensation handler and functions,
	// then lets each fault handler remove what it catches and add what its own body raises.
	// Example: the body raises A and B, one handler catches A and its body raises C, giving [B,
	// C].
	public void getFaultsName(List faults, boolean complete)
	{
		// Main-sequence faults go in first so that the handler loop below can remove the ones it
		// catches.
		sequence.getFaultsName(faults);
		// Without an alarm handler a timeout is not caught inside the scope, so it is reported as
		// a fault named after the scope, e.g. "timedout-scope-Payment".
		if(getTimeout()!=null && getAlarmHandler()==null) faults.add("timedout-scope-"+getName());
		if(compensationHandler!=null) {
			Scope scope=compensationHandler.getScope();
			if(scope!=null) scope.getFaultsName(faults,complete);
			Sequence seq=compensationHandler.getSequence();
			if(seq!=null) seq.getFaultsName(faults);
		}
		if(getFunction()!=null) {
			Function [] fh=getFunction();
			for(int i=0;i<fh.length;i++) {
				Scope scope=fh[i].getScope();
				if(scope!=null) scope.getFaultsName(faults,complete);
				Sequence seq=fh[i].getSequence();
				if(seq!=null) seq.getFaultsName(faults);
			}
		}
		// The handler loop runs last, so a handler can also remove a fault raised by the
		// compensation handler or by a function.
		if(getFaultHandler()!=null) {
			FaultHandler [] fh=getFaultHandler();
			for(int j=0;j<fh.length;j++) {
				Sequence seq=null;
				// When the handler holds a nested scope, that scope's main sequence is checked for
				// a rethrow; otherwise the handler's own sequence is checked.
				if(fh[j].getScope()!=null) seq=fh[j].getScope().getSequence();
				else seq=fh[j].getSequence();
				if(seq!=null) {
					boolean rethrow=false;
					Activity fac[]=seq.getActivity();
					if(fac!=null) {
								// Only the direct activities of that sequence are checked; a
								// ReThrow nested deeper is not seen.
								for(int k=0;k<fac.length;k++) {
									if(fac[k] instanceof ReThrow) {
										rethrow=true;
										break;
									}
								}
					}
					// A handler that rethrows leaves its fault in the list, and the faults of its
					// own body are not added either.
					if(rethrow) continue;
				}					
				// List.remove(Object) drops only the first matching entry, so a name collected
				// twice still appears once after its handler runs.
				if ( fh[j].getFaultName()!=null ) faults.remove(fh[j].getFaultName());
				else {
					// An unnamed handler catches everything: in incomplete mode nothing escapes,
					// so the list is emptied and the remaining handlers are not examined.
					if(complete == false) {
						faults.clear();
						return;
					}
				}
				// Faults raised inside the handler body are added after removal, so they escape
				// even when they share a name with the caught fault.
				Scope scope=fh[j].getScope();
				if(scope!=null) scope.getFaultsName(faults,complete);
				seq=fh[j].getSequence();
				if(seq!=null) seq.getFaultsName(faults);
			}
		}
	}
	
	// Array form of getAlertsName, built from a fresh list.
	public String [] getAlertName()
	{
		ArrayList alerts=new ArrayList();
		getAlertsName(alerts);
		return (String[]) alerts.toArray(new String[0]);
	}
	
	// Collects alert names from the main sequence, the compensation handler, the fault handlers,
	// the alarm handler and the functions, and then from this scope's reporters. No commented-out
	// filtering is applied here, unlike getAlerts.
	public void getAlertsName(List alerts)
	{
		sequence.getAlertsName(alerts);
		if(compensationHandler!=null) {
			Scope scope=compensationHandler.getScope();
			if(scope!=null) scope.getAlertsName(alerts);
			Sequence seq=compensationHandler.getSequence();
			if(seq!=null) seq.getAlertsName(alerts);
		}		
		if(getFaultHandler()!=null) {
			FaultHandler [] fh=getFaultHandler();
			for(int j=0;j<fh.length;j++) {
				Scope scope=fh[j].getScope();
				if(scope!=null) scope.getAlertsName(alerts);
				Sequence seq=fh[j].getSequence();
				if(seq!=null) seq.getAlertsName(alerts);
			}
		}
		if(getAlarmHandler()!=null) {
			Scope scope=getAlarmHandler().getScope();
			if(scope!=null) scope.getAlertsName(alerts);
			Sequence seq=getAlarmHandler().getSequence();
			if(seq!=null) seq.getAlertsName(alerts);
		}
		if(getFunction()!=null) {
			Function [] fh=getFunction();
			for(int j=0;j<fh.length;j++) {
				Scope scope=fh[j].getScope();
				if(scope!=null) scope.getAlertsName(alerts);
				Sequence seq=fh[j].getSequence();
				if(seq!=null) seq.getAlertsName(alerts);
			}
		}
		// Reporter names are appended last and only for alerting BAM and execution definitions, as
		// getReporterAlertName decides.
		getReporterAlertName(alerts);
	}
	
	public void getAlerts(List alerts)
	{
		getAlerts(alerts,false);
	}
	// Collects alert objects. With fetchAll=false, a commented-out scope contributes nothing, and
	// commented-out nested scopes and sequences are skipped. With fetchAll=true, every branch is
	// visited whatever its commentOut flag.
	public void getAlerts(List alerts, boolean fetchAll)
	{
		// The scope's own commentOut flag is checked here, so callers do not need to check it
		// before calling.
		if(commentOut && fetchAll==false) return;
		sequence.getAlerts(alerts,fetchAll);
		if(compensationHandler!=null) {
			Scope scope=compensationHandler.getScope();
			if(scope!=null && (fetchAll || !scope.commentOut)) scope.getAlerts(alerts,fetchAll);
			Sequence seq=compensationHandler.getSequence();
			if(seq!=null && (fetchAll || !seq.commentOut)) seq.getAlerts(alerts,fetchAll);
			
		}		
		if(getFaultHandler()!=null) {
			FaultHandler [] fh=getFaultHandler();
			for(int j=0;j<fh.length;j++) {
				Scope scope=fh[j].getScope();
				if(scope!=null && (fetchAll || !scope.commentOut)) scope.getAlerts(alerts,fetchAll);
				Sequence seq=fh[j].getSequence();
				if(seq!=null && (fetchAll || !seq.commentOut)) seq.getAlerts(alerts,fetchAll);
			}
		}	
		if(getAlarmHandler()!=null) {
			Scope scope=getAlarmHandler().getScope();
			if(scope!=null && (fetchAll || !scope.commentOut))  scope.getAlerts(alerts,fetchAll);
			Sequence seq=getAlarmHandler().getSequence();
			if(seq!=null && (fetchAll || !seq.commentOut)) seq.getAlerts(alerts,fetchAll);
		}
		if(getFunction()!=null) {
			Function [] fh=getFunction();
			for(int j=0;j<fh.length;j++) {
				Scope scope=fh[j].getScope();
				if(scope!=null && (fetchAll || !scope.commentOut)) scope.getAlerts(alerts,fetchAll);
				Sequence seq=fh[j].getSequence();
				if(seq!=null && (fetchAll || !seq.commentOut)) seq.getAlerts(alerts,fetchAll);
			}
		}		
		// The Reporter objects themselves are added here, each one, without looking up their
		// definitions; this differs from getAlertsName, which filters by definition type and
		// generateAlert.
		if(getReporter()!=null) {
			for(int i=0;i<getReporter().length;i++) alerts.add(getReporter()[i]);
		}
	}
	
	// Returns true as soon as any branch reports an alert, in the same order as getAlerts. Nested
	// scopes are skipped when commented out, but nested sequences are asked regardless of their
	// commentOut flag.
	public boolean hasAlert()
	{
		if(sequence.hasAlert()) return true;
		if(compensationHandler!=null) {
			Scope scope=compensationHandler.getScope();
			// The commentOut test runs before the recursive call, so a commented-out subtree is
			// not walked at all.
			if(scope!=null && !scope.commentOut && scope.hasAlert()) return true;
			Sequence seq=compensationHandler.getSequence();
			if(seq!=null && seq.hasAlert()) return true;
		}		
		if(getFaultHandler()!=null) {
			FaultHandler [] fh=getFaultHandler();
			for(int j=0;j<fh.length;j++) {
				Sequence seq=fh[j].getSequence();
				if(seq!=null && seq.hasAlert()) return true;
				Scope scope=fh[j].getScope();
				if(scope!=null && !scope.commentOut && scope.hasAlert()) return true;
			}
		}
		if(getAlarmHandler()!=null) {
			Sequence seq=getAlarmHandler().getSequence();
			if(seq!=null && seq.hasAlert()) return true;
			Scope scope=getAlarmHandler().getScope();
			if(scope!=null && !scope.commentOut && scope.hasAlert()) return true;
		}
		if(getFunction()!=null) {
			Function [] fh=getFunction();
			for(int j=0;j<fh.length;j++) {
				Sequence seq=fh[j].getSequence();
				if(seq!=null && seq.hasAlert()) return true;
				Scope scope=fh[j].getScope();
				if(scope!=null && !scope.commentOut && scope.hasAlert()) return true;
			}
		}
		// A non-null reporter array returns true whatever its contents or reporter kinds, even
		// when it is empty.
		if(getReporter()!=null) return true;
		return false;
	}
	// Collects invoke activities, starting with the main sequence. For each handler the nested
	// scope is visited and the sequence is used only when there is no scope. A null main sequence
	// returns before any handler is visited.
	void getInvoke(List list) {
		if(sequence==null) return;
		sequence.getInvoke(list);
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) {
				// The else branch means a handler holding both a scope and a sequence contributes
				// only the scope's invokes here.
				if(faultHandler[i].getScope()!=null) faultHandler[i].getScope().getInvoke(list);
				else if(faultHandler[i].getSequence()!=null) faultHandler[i].getSequence().getInvoke(list);
			}
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) {
				if(function[i].getScope()!=null) function[i].getScope().getInvoke(list);
				else if(function[i].getSequence()!=null) function[i].getSequence().getInvoke(list);
			}
		}
		if(compensationHandler!=null) {
			if(compensationHandler.getScope()!=null) compensationHandler.getScope().getInvoke(list);
			else if(compensationHandler.getSequence()!=null) compensationHandler.getSequence().getInvoke(list);
		}
		if(alarmHandler!=null) {
			if(alarmHandler.getScope()!=null) alarmHandler.getScope().getInvoke(list);
			else if(alarmHandler.getSequence()!=null) alarmHandler.getSequence().getInvoke(list);
		}
	}
	
	// Same traversal as getInvoke, but for execute activities: the main sequence first, then for
	// each handler the nested scope, or its sequence when no scope is set.
	public void getExecute(List list) {
		if(sequence==null) return;
		sequence.getExecute(list);
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) {
				if(faultHandler[i].getScope()!=null) faultHandler[i].getScope().getExecute(list);
				else if(faultHandler[i].getSequence()!=null) faultHandler[i].getSequence().getExecute(list);
			}
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) {
				if(function[i].getScope()!=null) function[i].getScope().getExecute(list);
				else if(function[i].getSequence()!=null) function[i].getSequence().getExecute(list);
			}
		}
		if(compensationHandler!=null) {
			if(compensationHandler.getScope()!=null) compensationHandler.getScope().getExecute(list);
			else if(compensationHandler.getSequence()!=null) compensationHandler.getSequence().getExecute(list);
		}
		if(alarmHandler!=null) {
			if(alarmHandler.getScope()!=null) alarmHandler.getScope().getExecute(list);
			else if(alarmHandler.getSequence()!=null) alarmHandler.getSequence().getExecute(list);
		}
	}
	
	// Sets this scope's own parent and then points the main sequence, the compensation, fault,
	// function and alarm handlers at this scope. Timeouts and reporters are not re-parented.
	// generate reads the parent link to choose where execution continues after the scope.
	@Override
	public void setParent(NamedDescription p)
	{
		super.setParent(p);
		if(sequence!=null) sequence.setParent(this);
		if(compensationHandler!=null) compensationHandler.setParent(this);
		if(faultHandler!=null) {
			for(int i=0;i<faultHandler.length;i++) faultHandler[i].setParent(this);
		}
		if(function!=null) {
			for(int i=0;i<function.length;i++) function[i].setParent(this);
		}
		if(alarmHandler!=null) alarmHandler.setParent(this);
	}
	
	// True when at least one reporter's fire type contains every bit of type. Example: fire type 3
	// with FIRE_END (2) gives 3 & 2 = 2, so true; fire type 1 gives 0, so false. Callers test this
	// before generateFire, which needs a non-null reporter array.
	boolean isReporterFired(int type)
	{
		if(reporter==null) return false;
		for(int i=0;i<reporter.length;i++) {
			// generateFire matches with a non-zero AND instead; for the single-bit flags used here
			// both tests agree.
			if( (reporter[i].getFireType() & type)==type ) { 
				return true;
			}
		}
		return false;
	}
	
	// Array form of the recursive collector below.
	public Transform[] getTransform()
	{
		ArrayList lst=new ArrayList();
		getTransform(lst);
		return (Transform[]) lst.toArray( new Transform[0]);
	}
	// Only the main sequence is searched; handlers and functions do not contribute expirable
	// activities.
	void getExpirable(List lst)
	{
		getSequence().getExpirable(lst);
	}
	// Collects transformers in this order: fault handlers, alarm handler, compensation handler,
	// functions, then the main sequence. Both the sequence and the nested scope of each handler
	// are visited, and nested scopes recurse back into this method.
	void getTransform(List lst)
	{
		FaultHandler [] fhs=getFaultHandler();
		if(fhs!=null) {
			for(int j=0;j<fhs.length;j++) {
				Sequence seq=fhs[j].getSequence();
				if(seq!=null) seq.getTransform(lst);
				Scope scope=fhs[j].getScope();
				if(scope!=null) scope.getTransform(lst);
			}
		}
		AlarmHandler ah=getAlarmHandler();
		if(ah!=null) {
			Sequence seq=ah.getSequence();
			if(seq!=null) seq.getTransform(lst);
			Scope scope=ah.getScope();
			if(scope!=null) scope.getTransform(lst);
		}
		CompensationHandler ch=getCompensationHandler();
		if(ch!=null) {
			Sequence seq=ch.getSequence();
			if(seq!=null) seq.getTransform(lst);
			Scope scope=ch.getScope();
			if(scope!=null) scope.getTransform(lst);
		}
		Function [] funcs=getFunction();
		if(funcs!=null) {
			for(int j=0;j<funcs.length;j++) {
				Sequence seq=funcs[j].getSequence();
				if(seq!=null) seq.getTransform(lst);
				Scope scope=funcs[j].getScope();
				if(scope!=null) scope.getTransform(lst);
			}
		}
		// Unlike most traversals in this class, this one tolerates a null main sequence.
		Sequence seq=getSequence();
		if(seq!=null) seq.getTransform(lst);
	}
	
	// Emits execScopeN for this scope, then the main sequence's code, then a scopeCompensationN
	// method, then the code of the compensation, fault, function and alarm handler bodies. The
	// emitted method enters the scope, runs the body, and turns faults, timeouts and terminations
	// into handler calls, trace records and reporter logs.
	public	void generate(PrintWriter out, Process process) throws Exception
	{
		boolean xtry=false;
		int i;
		
		int sn=getSequenceNumber();
		// nextSeq is where execution continues after the scope. It defaults to one past everything
		// the scope owns; inside a Sequence, the next sibling's number is used instead. Example:
		// sn 5 and max 12 give 13, unless the parent sequence's next activity is numbered 20.
		int nextSeq=getMaxSequence()+1;
		int parentSeq=getParentActivitySequence();
		// Outside a sequence, only a blank separator line is written before the method.
		if(parent instanceof Sequence) {
			Activity next=((Sequence) parent).getNextActivity();
			if(next!=null) nextSeq=next.getSequenceNumber();
		}
		else {
			out.println();
		}
		// Only the root scope (number 0) prints its own progress line; nested scopes and sequences
		// are announced by the caller before it calls generate.
		if(sn==0 && process.getTrace()>0) System.err.println("Generating "+sn+"\tScope"+"\t: "+getName());

		out.println("\t// Scope "+getName());
		// The method name carries the sequence number; handler code below calls execScopeN and
		// execSequenceN of nested parts that this method generates further down in the same
		// output.
		out.println("\tvoid execScope"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
   		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
   		// Whether the scope is commented out is decided at run time from its name and the
   		// design-time flag, so the same generated code can skip or run it.
   		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		// A commented-out scope still respects the range guard; inside its range it jumps to
		// nextSeq so that none of its activities run.
		out.println("\t\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("\t\t\t\treturn;");
		out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		// The root scope skips updateStack; nested scopes call it on every entry.
		if(sn>0) {
			out.println("\t\tupdateStack(null);");
		}
   		// Resuming with a sequence outside [sn, max] means the scope finished earlier or has not
   		// been reached. Example: with sn 5 and max 12, realSeq 3 returns at once.
   		out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
   		out.println("\t\t\treturn;");
   		
   		out.println("\t\tExecEnterScope execEnter=null;");
   		out.println("\t\tif(traceSession!=null) {");
   		out.println("\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
   		out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
   		out.println("\t\t\texecEnter.toXml();");
        out.println("\t\t}");

   		// generateFire's emitted code refers to the locals start and doNotFireAfter, so they must
   		// be declared before any reporter code. doNotFireAfter is true when the run already lies
   		// past this scope.
   		if(getReporter()!=null) {
   			out.println("\t\tlong start=System.currentTimeMillis();");
   			out.println("\t\tboolean doNotFireAfter=getSequence()>"+getMaxSequence()+";");
   		}
   		String xtab="\t\t";

		// The condition is constant, so xtry becomes true and the try block and every catch clause
		// below are always emitted.
		if(true) {
			xtry=true;
			out.println(xtab+"try {");
			xtab+="\t";
			// The entry block runs only when the sequence equals the scope's own number, i.e. on
			// first entry. incrementSequence then moves past it, so a resumed run does not repeat
			// start reporters or timer setup.
			out.println(xtab+"if(getSequence()=="+sn+") {");
			if(isReporterFired(FIRE_START)) 
				generateFire(out,FIRE_START, null,xtab+"\t", process);
			boolean timerSet=false;
			// A timer is armed at entry only when the scope has timeouts and isAsynchronous finds
			// activities that wait outside memory.
			if(timeout!=null  && isAsynchronous()) {  
				ProcessGenerator.setTimer(out, sn, false,true,xtab+"\t");
				timerSet=true;
			}
			// Without a timer, context.scopeStarted records the entry under sn; execution
			// reporters later read context.getScopeDuration for the same sn.
			if(timerSet==false) {
				out.println(xtab+"\tcontext.scopeStarted("+sn+");");
			}
			out.println(xtab+"\tincrementSequence();");
			out.println(xtab+"}");
			// On a resumed run the timer is armed again, with setTimer's first boolean set to
			// true; the entry block passes false.
			if(timeout!=null) {
				out.println(xtab+"else if(getSequence()!="+sn+") {");
				ProcessGenerator.setTimer(out, sn, true,true,xtab+"\t");
				out.println(xtab+"}");
			}
			
			Sequence seq=getSequence();
			out.println(xtab+"execSequence"+seq.getSequenceNumber()+"();");
			// The timer is removed only after the body returns normally; the catch clauses remove
			// it on their own paths.
			if(timeout!=null) out.println(xtab+"removeTimer("+sn+");");
			// For nested scopes with any handler, the stack is cut back to this scope and the
			// sequence is forced to nextSeq before continuing.
			if(sn!=0 && (faultHandler!=null || compensationHandler!=null||alarmHandler!=null)) {
				out.println(xtab+"truncateStack("+sn+");");
				out.println(xtab+"forceLocalSequence("+sn+", "+nextSeq+");");
			}
			// Compensation is allowed only when the body ran to its end, i.e. the sequence is one
			// past the main sequence's max: with max 12 the test is getSequence()==13. The key is
			// sn as text, matching getCompensationAllowed in scopeCompensationN.
			if(sn>0 && compensationHandler!=null) {
				out.println(xtab+"if(getSequence()=="+(sequence.getMaxSequence()+1)+")");
				out.println(xtab+"\tallowCompensation(\""+sn+"\",context);");
			}
			if(isReporterFired(FIRE_END)) 
		   		generateFire(out, FIRE_END, null,xtab, process);
		   	out.println(xtab+"if(traceSession!=null) {");
        	out.println(xtab+"\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
          	out.println("\t\t\texec.setContextSequence("+sn+");");
 	       	// When tracing was off at entry there is no enter record. One is built here only to
 	       	// fill the exit record, and its toXml is not called.
 	       	out.println("\t\t\tif(execEnter==null) {");
        	out.println("\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
        	out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
    	    out.println("\t\t\t}");
        	out.println(xtab+"\texec.fill(execEnter,null);");
        	out.println(xtab+"\texec.toXml();");
        	out.println(xtab+"}");
		   	// Normal completion returns from inside the try, so code after the catch clauses is
		   	// reached only through a handled fault.
		   	out.println(xtab+"return;");
		}
		if(xtry==true) {
			// ExitException is caught only when end reporters exist. Exits other than "terminate"
			// are rethrown at once. A terminate fires the end reporters and then rethrows, so the
			// run still stops.
			if(isReporterFired(FIRE_END)) {
				out.println("\t\t} catch (ExitException x) {");
				out.println("\t\t\tif(traceSession!=null && \"terminate\".equals(x.getMessage())) {");
		    	out.println("\t\t\t\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
		      	out.println("\t\t\texec.setContextSequence("+sn+");");
  		       	out.println("\t\t\t\tif(execEnter==null) {");
		    	out.println("\t\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
		    	out.println("\t\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
	    	    out.println("\t\t\t\t}");
		    	out.println("\t\t\t\texec.fill(execEnter,x);");
		    	out.println("\t\t\t\texec.toXml();");
		    	out.println("\t\t\t}");
		    	out.println("\t\t\tif(\"terminate\".equals(x.getMessage())==false)");
		    	out.println("\t\t\t\tthrow x;");
				generateFire(out, FIRE_END, null,xtab+"\t", process);
		    	out.println("\t\t\tthrow x;");
			}
			// With an alarm handler a timeout is caught here and handled locally: the fault is
			// recorded, fault reporters fire and the timer is dropped. The handler body then runs,
			// and execution continues at nextSeq.
			if(alarmHandler!=null) {
		    	out.println("\t\t} catch (ProcessTimeoutException x) {");
		   		out.println("\t\t\trecordScopeFault(\""+GenUtility.escapeStringConstant(getName())+"\",x);");
   			    if(isReporterFired(FIRE_FAULT)) 
   			    	generateFire(out,FIRE_FAULT, "x",xtab+"\t", process);
		   		out.println("\t\t\tremoveTimer("+sn+");");
		   		// handSeq and maxHandSeq only feed the trace record; they stay 0 if the alarm
		   		// handler holds neither a scope nor a sequence.
		   		int handSeq=0;
				int maxHandSeq=0;
				if(alarmHandler.getScope()!=null) {
					handSeq=alarmHandler.getScope().getSequenceNumber();
					maxHandSeq=alarmHandler.getScope().getMaxSequence();
				}
				else if(alarmHandler.getSequence()!=null) {
					handSeq=alarmHandler.getSequence().getSequenceNumber();
					maxHandSeq=alarmHandler.getSequence().getMaxSequence();
				}
		    	out.println("\t\t\tExecEnterHandler execEnterHand=null;"); 
		    	out.println("\t\t\tif(traceSession!=null) {");
		   		out.println("\t\t\t\texecEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
        		out.println("\t\t\t\texecEnterHand.fill("+sn+", "+handSeq+", "+maxHandSeq+", \""+alarmHandler.getName()+"\",null);");
        		out.println("\t\t\t\texecEnterHand.toXml();");
        		out.println("\t\t\t}");
		    	out.println("\t\t\tString handlerStat=\"ok\";");
		    	out.println("\t\t\tException handlerEx=null;");
		   		// A nested scope is preferred over a sequence, matching how the alarm handler body
		   		// is generated at the end of this method.
		   		Scope scope=alarmHandler.getScope();
		   		if(scope!=null) {
					out.println("\t\t\tforceSequence("+scope.getSequenceNumber()+");");
					out.println("\t\t\ttry {");
					out.println("\t\t\t\texecScope"+scope.getSequenceNumber()+"();");
					out.println("\t\t\t} catch (Exception xx) {");
		    		out.println("\t\t\t\thandlerStat=\"error\";");
  		    		out.println("\t\t\t\thandlerEx=xx;");
			    	out.println("\t\t\t}");
				   	// After the handler, the stack is cut back and the sequence forced to nextSeq,
				   	// so execution resumes after the scope instead of at the timed-out activity.
				   	out.println("\t\t\ttruncateStack("+sn+");");
					out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
					out.println("\t\t\tupdateStack(null);");
				}
		   		else if(alarmHandler.getSequence()!=null) {
		   			Sequence sq=alarmHandler.getSequence();
		   			out.println("\t\t\tupdateStack(null);");
		   			out.println("\t\t\tforceSequence("+sq.getSequenceNumber()+");");
					out.println("\t\t\ttry {");
			    	out.println("\t\t\t\texecSequence"+sq.getSequenceNumber()+"();");
		    		out.println("\t\t\t} catch (Exception xx) {");
		    		out.println("\t\t\t\thandlerStat=\"error\";");
  		    		out.println("\t\t\t\thandlerEx=xx;");
			    	out.println("\t\t\t}");
				   	out.println("\t\t\ttruncateStack("+sn+");");
					out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
			    	out.println("\t\t\tupdateStack(null);");
				}
      		    out.println("\t\t\tif(traceSession!=null) {");
				out.println("\t\t\t\tExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
              	out.println("\t\t\t\texecH.fill(execEnterHand);");
              	out.println("\t\t\t\texecH.setStatus(handlerStat);");
              	out.println("\t\t\t\texecH.toXml();");
		    	out.println("\t\t\t\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
		      	out.println("\t\t\texec.setContextSequence("+sn+");");
  		       	out.println("\t\t\t\tif(execEnter==null) {");
		    	out.println("\t\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
		    	out.println("\t\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
    	    	out.println("\t\t\t\t}");
		    	out.println("\t\t\t\texec.fill(execEnter,x);");
		    	out.println("\t\t\t\texec.toXml();");
              	out.println("\t\t\t}");
              	// An exception from the handler body is held until the trace records are written,
              	// then rethrown.
              	out.println("\t\t\tif(handlerEx!=null)");
              	out.println("\t\t\t\tthrow handlerEx;");
			}
			// The constant xtry makes the FaultException clause unconditional; every scope decides
			// here whether a fault is handled or passed upward.
			if(xtry==true) {
			out.println("\t\t} catch (FaultException x) {");
 		    out.println("\t\t\trecordScopeFault(\""+GenUtility.escapeStringConstant(getName())+"\",x);");
   		    if(timeout!=null) out.println("\t\t\tremoveTimer("+sn+");");
   		    // With no fault handlers the fault is printed and traced here; the throw emitted
   		    // further down passes it on.
   		    if(faultHandler==null) {
				out.println("\t\t\tx.printStackTrace();");
				out.println("\t\t\tif(traceSession!=null) {");
		    	out.println("\t\t\t\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
		      	out.println("\t\t\texec.setContextSequence("+sn+");");
   		       	out.println("\t\t\t\tif(execEnter==null) {");
		    	out.println("\t\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
		    	out.println("\t\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
	    	    out.println("\t\t\t\t}");
		    	out.println("\t\t\t\texec.fill(execEnter,x);");
		    	out.println("\t\t\t\texec.toXml();");
		    	out.println("\t\t\t}");
			}
			else {
    		    // execEnterHand is created once per caught fault and filled by whichever handler
    		    // matches; catched records whether any handler matched.
    		    out.println("\t\t\tExecEnterHandler execEnterHand=null;"); 
			    out.println("\t\t\tboolean catched=false;");
	    		out.println("\t\t\tif(traceSession!=null)");
		        out.println("\t\t\t\texecEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
			}
			// Reporters
			boolean catchAll=false;
			if(isReporterFired(FIRE_FAULT)) {
   			    generateFire(out,FIRE_FAULT, "x",xtab, process);
				if(faultHandler==null) {
					catchAll=true;
					out.println("\t\t\tthrow x;");
				}
			}
			// These locals are shared by every branch of the handler chain, so they are declared
			// once before it.
			if(faultHandler!=null && faultHandler.length>0) {
				out.println("\t\t\t\tString handlerStat=\"ok\";");
				out.println("\t\t\t\tException handlerError=null;");
			}
			// Emits an if/else-if chain on x.getName(). Example: handlers [A, unnamed, B] give "if
			// A {...} else {...}", and B gets no branch, though its body is still generated later.
			for(i=0;faultHandler!=null && i<faultHandler.length;i++) {
				if(i==0) out.print("\t\t\t");
				else out.print("\t\t\telse ");
				int handSeq=0;
				int maxHandSeq=0;
				if(faultHandler[i].getScope()!=null) {
					handSeq=faultHandler[i].getScope().getSequenceNumber();
					maxHandSeq=faultHandler[i].getScope().getMaxSequence();
				}
				else if(faultHandler[i].getSequence()!=null) {
					handSeq=faultHandler[i].getSequence().getSequenceNumber();
					maxHandSeq=faultHandler[i].getSequence().getMaxSequence();
				}
				// Here a blank name also counts as catch-all, while getFaultsName treats only a
				// null name that way.
				if(faultHandler[i].getFaultName()!=null && faultHandler[i].getFaultName().trim().length()>0)
					out.println("if(x.getName().equals(\""+faultHandler[i].getFaultName()+"\")) {");
				else {
					catchAll=true;
					// An unnamed first handler gets no opening brace: its body is emitted
					// unguarded and the loop breaks before a closing brace would be printed.
					if(i>0) out.println("{");
				}
	    		out.println("\t\t\t\tif(execEnterHand!=null) {");
		    	out.println("\t\t\t\t\texecEnterHand.fill("+sn+", "+handSeq+", "+maxHandSeq+", \""+faultHandler[i].getName()+"\",x);");
    	    	out.println("\t\t\t\t\texecEnterHand.toXml();");
    	    	out.println("\t\t\t\t}");
   				out.println("\t\t\t\tif(stderrTrace>0)");
   				out.println("\t\t\t\t\ttraceActivity(\"Execute FaultHandler for scope="+sn+" "+getName()+" fault=\"+x.getName());");
   				Scope scope=faultHandler[i].getScope();
   				// updateStack(x) passes the fault in before the handler scope runs; exceptions
   				// from the handler are held in handlerError rather than thrown at once.
   				if(scope!=null) {
					out.println("\t\t\t\tupdateStack(x);");
					out.println("\t\t\t\tforceSequence("+scope.getSequenceNumber()+");");
					out.println("\t\t\t\ttry {");
					out.println("\t\t\t\t\texecScope"+scope.getSequenceNumber()+"();");
					out.println("\t\t\t\t} catch (Exception xx) {");
		    		out.println("\t\t\t\t\thandlerStat=\"error\";");
  		    		out.println("\t\t\t\t\thandlerError=xx;");
			    	out.println("\t\t\t\t}");
				   	// As in the alarm path, the sequence is forced to nextSeq so that a handled
				   	// fault continues after the scope.
				   	out.println("\t\t\t\ttruncateStack("+sn+");");
					out.println("\t\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
					out.println("\t\t\t\tupdateStack(null);");
				}
   				else if(faultHandler[i].getSequence()!=null) {
   					Sequence sq=faultHandler[i].getSequence();
   					out.println("\t\t\t\tupdateStack(x);");
   					out.println("\t\t\t\tforceSequence("+sq.getSequenceNumber()+");");
					out.println("\t\t\t\ttry {");
			    	out.println("\t\t\t\t\texecSequence"+sq.getSequenceNumber()+"();");
		    		out.println("\t\t\t\t} catch (Exception xx) {");
		    		out.println("\t\t\t\t\thandlerStat=\"error\";");
  		    		out.println("\t\t\t\t\thandlerError=xx;");
			    	out.println("\t\t\t\t}");
				   	out.println("\t\t\t\ttruncateStack("+sn+");");
					out.println("\t\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
					out.println("\t\t\t\tupdateStack(null);");
				}
				out.println("\t\t\t\tcatched=true;");
	    		out.println("\t\t\t\tif(traceSession!=null) {");
				out.println("\t\t\t\t\tExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
              	out.println("\t\t\t\t\texecH.fill(execEnterHand);");
              	out.println("\t\t\t\t\texecH.setStatus(handlerStat);");
              	out.println("\t\t\t\t\texecH.toXml();");
	    	    out.println("\t\t\t\t}");
				// For an unnamed first handler there is no open brace, so the loop stops here
				// without closing one.
				if(i==0 && catchAll==true) break; // Use only the first one when catch*
				out.println("\t\t\t}");
				// An unnamed handler after named ones is closed first, then the chain ends.
				if(catchAll==true) break; // Use only the first one when catch*
			}
			// The scope's exit record is written once after the chain, whichever handler ran.
			if(faultHandler!=null) {
				out.println("\t\t\tif(traceSession!=null) {");
		    	out.println("\t\t\t\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
		      	out.println("\t\t\texec.setContextSequence("+sn+");");
  		       	out.println("\t\t\t\tif(execEnter==null) {");
		    	out.println("\t\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
		    	out.println("\t\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
	    	    out.println("\t\t\t\t}");
		    	out.println("\t\t\t\texec.fill(execEnter,x);");
		    	out.println("\t\t\t\texec.toXml();");
		    	out.println("\t\t\t}");
			}
			// Without a catch-all, a handler error wins over the original fault, and the fault
			// itself is rethrown only when no branch matched. With no handlers at all, the throw
			// is unconditional.
			if(catchAll==false) {
				if(faultHandler!=null) {
                	out.println("\t\t\t\t\tif(handlerError!=null)");
                	out.println("\t\t\t\t\t\tthrow handlerError;");
					out.println("\t\t\tif(catched==false)");
				}
				out.println("\t\t\t\tthrow x;");
			}
            else if(faultHandler!=null) {
                out.println("\t\t\tif(handlerError!=null)");
                out.println("\t\t\t\tthrow handlerError;");
            }
			// The root scope also traces any other exception as a scope exit before rethrowing it.
			if(sn==0) {
	        	out.println("\t\t} catch (Exception x) {");
	        	out.println("\t\t\tif(traceSession!=null) {");
	        	out.println("\t\t\t\tExecExitScope exec=(ExecExitScope) traceSession.createExecRecord(ExecExitScope.class);");
	          	out.println("\t\t\texec.setContextSequence("+sn+");");
	           	out.println("\t\t\t\tif(execEnter==null) {");
	        	out.println("\t\t\t\t\texecEnter=(ExecEnterScope) traceSession.createExecRecord(ExecEnterScope.class);");
	        	out.println("\t\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
   	    		out.println("\t\t\t\t}");
	        	out.println("\t\t\t\texec.fill(execEnter,x);");
	        	out.println("\t\t\t\texec.toXml();");
	        	out.println("\t\t\t}");
	        	out.println("\t\t\tthrow x;");
			}
			
			out.println("\t\t}");
			}
		}
		out.println("\t}");

		// The main sequence is generated right after the scope method, which defines the
		// execSequenceN called from the try block.
		Sequence seq=getSequence();
		if(process.getTrace()>0) System.err.println("Generating "+seq.getSequenceNumber()+"\t"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+"\t: "+seq.getName());
		seq.generate(out, process);
		
		// Generate a default scope compensation() if there is no compensation handler
		boolean compensate=false;
		// Without a compensation handler, compensating this scope means compensating its child
		// scopes.
		if(compensationHandler==null) {
			sequence.getActivity();
			compensate=true;
			if(compensate) {
				out.println();
				out.println("\t// Default compensation for Scope "+getName());
				out.println("\tvoid scopeCompensation"+sn+"() throws Exception {");
				out.println("\t\tif(stderrTrace>0)");
		   		out.println("\t\t\ttraceActivity(\"Execute scopeCompensation"+sn+"()\");");
		   		// getChildScopes may return null; the loop below checks for it.
		   		Scope child[]=getChildScopes();
				if(isReporterFired(8)) {
					out.println("\t\tlong start=System.currentTimeMillis();");
					out.println("\t\tboolean doNotFireAfter=false;");
			   		    generateFire(out,8, null,"\t\t", process);
		   		}
				if(child!=null) {
				 		// Children are compensated in reverse order. Example: children numbered 7,
				 		// 15 and 22 give calls to 22, then 15, then 7. Commented-out children get
				 		// no call, since they never ran.
				 		for(i=child.length-1;i>=0;i--) {
				 			if(!child[i].getCommentOut()) out.println("\t\tscopeCompensation"+child[i].getSequenceNumber()+"();");
				 		}
				}
				out.println("\t}");
			}
		}
		else {
			// With a handler, scopeCompensationN runs it once for each pending allowCompensation
			// entry recorded under this scope's number.
			out.println();
			out.println("\t// Compensation "+compensationHandler.getName()+" for Scope "+getName());
			out.println("\tvoid scopeCompensation"+sn+"() throws Exception {");
			out.println("\t\tif(stderrTrace>0)");
	   		out.println("\t\t\ttraceActivity(\"Execute scopeCompensation"+sn+"()\");");
	   		out.println("\t\tExecEnterHandler execEnterHand=null;");
	   		out.println("\t\tif(traceSession!=null) {");
	   		out.println("\t\t\texecEnterHand=(ExecEnterHandler) traceSession.createExecRecord(ExecEnterHandler.class);");
	   		out.println("\t\t\texecEnterHand.fill("+sn+", -1,"+compensationHandler.getMaxSequence()+", \""+compensationHandler.getName()+"\", \"compensate\");");
        	out.println("\t\t\texecEnterHand.toXml();");
        	out.println("\t\t}");
			if(isReporterFired(8)) 
   			    {
   			    	out.println("\t\tlong start=System.currentTimeMillis();");
   			    	out.println("\t\tboolean doNotFireAfter=false;");
   			    	generateFire(out,8, null,"\t\t", process);
   			    }
			out.println("\t\tProcessContext compCtx=null;");
			out.println("\t\tupdateStack(null);");
			// The loop ends when getCompensationAllowed returns null for this key, so the handler
			// runs once per registration, not just once.
			out.println("\t\twhile(getCompensationAllowed(\""+sn+"\")!=null) {");
			out.println("\t\t\ttry {");
			// Requires the handler to hold a scope or a sequence; with neither, getSequence() is
			// null and generation throws.
			if(compensationHandler.getScope()!=null) {
				out.println("\t\t\t\tforceSequence("+compensationHandler.getScope().getSequenceNumber()+");");
				out.println("\t\t\t\texecScope"+compensationHandler.getScope().getSequenceNumber()+"();");
			}
			else {
				out.println("\t\t\t\tforceSequence("+compensationHandler.getSequence().getSequenceNumber()+");");
				out.println("\t\t\t\texecSequence"+compensationHandler.getSequence().getSequenceNumber()+"();");
			}
			// restoreLastProcessContext runs in finally, so a failing handler still restores the
			// context before the exception leaves the loop.
			out.println("\t\t\t} finally {");
			out.println("\t\t\t\trestoreLastProcessContext();");
   			out.println("\t\t\t}");
   			out.println("\t\t}");
   			out.println("\t\tif(traceSession!=null) {");
   			out.println("\t\t\tExecExitHandler execH=(ExecExitHandler) traceSession.createExecRecord(ExecExitHandler.class);");
    		out.println("\t\t\texecH.fill(execEnterHand);");
    		out.println("\t\t\texecH.toXml();");
			out.println("\t\t}");
			out.println("\t\tupdateStack(null);");
			out.println("\t}");
			
			// Generate the compensation handler
			if(compensationHandler.getScope()!=null) {
				Scope s=compensationHandler.getScope();
				if(process.getTrace()>0) System.err.println("Generating "+s.getSequenceNumber()+"\t"+s.getClass().getName().substring(s.getClass().getName().lastIndexOf(".")+1)+"\t: "+s.getName());
				s.generate(out, process);
			}
			else {
				Sequence s=compensationHandler.getSequence();
				if(process.getTrace()>0) System.err.println("Generating "+s.getSequenceNumber()+"\t"+s.getClass().getName().substring(s.getClass().getName().lastIndexOf(".")+1)+"\t: "+s.getName());
				s.generate(out, process);
			}
		}
		// Every fault handler's body is generated, including those past a catch-all, and both the
		// scope and the sequence when a handler has both.
		for(i=0;faultHandler!=null && i<faultHandler.length;i++) {
			Scope scope=faultHandler[i].getScope();
			if(scope!=null) {
				if(process.getTrace()>0) System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
				scope.generate(out, process);
			
			}
			Sequence sq=faultHandler[i].getSequence();
			if(sq!=null) {
				if(process.getTrace()>0) System.err.println("Generating "+sq.getSequenceNumber()+"\t"+sq.getClass().getName().substring(sq.getClass().getName().lastIndexOf(".")+1)+"\t: "+sq.getName());
				sq.generate(out, process);
			}
		}
		// Function bodies are generated the same way; the code in this method does not call them.
		for(i=0;function!=null && i<function.length;i++) {
			Scope scope=function[i].getScope();
			if(scope!=null) {
				if(process.getTrace()>0) System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
				scope.generate(out, process);
			
			}
			Sequence sq=function[i].getSequence();
			if(sq!=null) {
				if(process.getTrace()>0) System.err.println("Generating "+sq.getSequenceNumber()+"\t"+sq.getClass().getName().substring(sq.getClass().getName().lastIndexOf(".")+1)+"\t: "+sq.getName());
				sq.generate(out, process);
			}
		}
		// Only one alarm body is generated, the scope if set, else the sequence, matching the
		// branch the timeout catch calls.
		if(alarmHandler!=null) {
			Scope scope=alarmHandler.getScope();
			if(scope!=null) {
				if(process.getTrace()>0) System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
				scope.generate(out, process);
			}
			else {
				Sequence sq=alarmHandler.getSequence();
				if(sq!=null) {
					if(process.getTrace()>0) System.err.println("Generating "+sq.getSequenceNumber()+"\t"+sq.getClass().getName().substring(sq.getClass().getName().lastIndexOf(".")+1)+"\t: "+sq.getName());
					sq.generate(out, process);
				}
			}
		}
	}
	
	// For each reporter whose fire type shares a bit with type, looks up its definition and emits
	// a logging or transform block in the caller's catch or entry context. The emitted code uses
	// start, doNotFireAfter, context, and x for faults, so callers must have those in scope.
	// reporter must be non-null.
	void generateFire(PrintWriter out, int type, String fault,String xtab, Process proc)
	{
		int sn=getSequenceNumber();
		Definitions def=proc.getDefinitions();
		for(int i=0;i<reporter.length;i++) {
			if((reporter[i].getFireType()&type)!=0) {
			ReporterDefinition rd = def.getReporterDefinition(reporter[i].getReporterName());
        	if(rd instanceof ExecutionReporter) {
        		// The filter text is pasted as a Java boolean expression in the generated code,
        		// not checked here.
        		if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
        			// For end, fault and compensate events, doNotFireAfter also guards the block,
        			// so a run resumed past the scope does not log its end again. Start events use
        			// only the filter.
        			if(type!=FIRE_START) {
        				out.println(xtab+"if(doNotFireAfter==false && "+reporter[i].getFilter()+") {");
        			}
        			else out.println(xtab+"if("+reporter[i].getFilter()+") {");
        		}
        		else if(type!=FIRE_START) {
        			out.println(xtab+"if(doNotFireAfter==false) {");
        		}
        		else out.println(xtab+"{");
        		
        		// The definition's generateAlert flag becomes the persist argument of log.log.
        		boolean persist=((ExecutionReporter) rd).getGenerateAlert();
				out.println(xtab+"\tLogEntry log= (LogEntry) getProvider(\"zenvizo_log\",\"java:zenvizo.process.LogEntry\");");
				out.println(xtab+"\tlog.addEntry(\"counter\",dispatcher.getExecutionCounter());");
				out.println(xtab+"\tlog.addEntry(\"start-time\",start);");
				String state=null;
	        	// Any non-start event logs end time and duration; duration comes from the start
	        	// that scopeStarted recorded under sn.
	        	if(type!=FIRE_START) {
	        		state="end";
	        		out.println(xtab+"\tlong duration=context.getScopeDuration("+sn+");");
					out.println(xtab+"\tlog.addEntry(\"end-time\",System.currentTimeMillis());");
					out.println(xtab+"\tlog.addEntry(\"duration\",duration);");
	        	}
	        	// FIRE_END keeps the "end" state set above; type 8 gives "compensate".
	        	if(type==FIRE_START) state="start";
	        	else if(type==8) state="compensate";
	        	else if(type==FIRE_FAULT) {
	        		state="fault";
	        		out.println(xtab+"\tlog.addEntry(\"fault\",x.toString());");
				}
				String rn=reporter[i].getReporterName();
				// When a reporter has no name, the scope's name is logged instead.
				if(rn==null) rn=getName();
				out.println(xtab+"\tlog.log(\"exec\",\""+rn+"\",\""+state+"\","+persist+");");
				out.println(xtab+"}");
			}
			else if(rd instanceof BamReporter) {
				BamReporter br=(BamReporter) rd;
				boolean persist=br.getGenerateAlert();
				boolean cep=br.getGenerateCepEvent();
        		if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
        			out.println(xtab+"if("+reporter[i].getFilter()+") {");
        		}
        		else out.println(xtab+"{");
				out.println(xtab+"\tLogEntry log= (LogEntry) getProvider(\"zenvizo_log\",\"java:zenvizo.process.LogEntry\");");
				String rn=reporter[i].getReporterName();
				// A global BAM reporter logs under the name "*" instead of its own.
				if(br.getGlobal()) rn="*";
       			String vn[]=br.getValueName();
       			String val[]=br.getValue();
       			// Each value name is paired with the value at the same index, so the value array
       			// must be at least as long as the name array.
       			for(int j=0;vn!=null && j<vn.length;j++) {
       				out.print(xtab+"\tlog.addEntry(\""+GenUtility.escapeStringConstant(vn[j])+"\", ");
       				// Values that GenUtility.isXpathExpression accepts are emitted unquoted as
       				// code; others become escaped string literals. Example: name "region" with
       				// value "west" becomes log.addEntry("region", "west").
       				if(GenUtility.isXpathExpression(val[j])) out.print(val[j]);
       				else out.print("\""+GenUtility.escapeStringConstant(val[j])+"\"");
       				out.println(");");
       			}
	        	String state=null;
	        	if(type==FIRE_END) state="end";
	        	else if(type==FIRE_START) state="start";
	        	else if(type==8) state="compensate";
	        	else if(type==FIRE_FAULT) {
	        		state="fault";
	        		out.println(xtab+"\tlog.addEntry(\"fault\",x.toString());");
				}
				out.println(xtab+"\tlog.log(\"bam\",\""+rn+"\",\""+state+"\","+persist+", "+cep+");");
				out.println(xtab+"}");
        	}
			else if(rd instanceof BiReporter) {
				BiReporter bir = (BiReporter) rd;
   				out.println(xtab+"if(stderrTrace>0)");
   				out.println(xtab+"\ttraceActivity(\"Execute BI transform for "+reporter[i].getReporterName()+"\");");
        		if(reporter[i].getFilter()!=null && reporter[i].getFilter().trim().length()>0) {
        			out.println(xtab+"if("+reporter[i].getFilter()+") {");
        		}
        		else out.println(xtab+"{");
        		String btab=xtab+"\t";
        		// The transformer is looked up by the process name, ".BIREPORTER/" and the
        		// definition's transformer name.
        		out.println(btab+"Transformer transformer=context.getTransformer(\""+proc.getName()+".BIREPORTER/"+bir.getTransformer()+"\");");
        		out.println(btab+"transformer.setDataEngine(context.getDataEngine());");
				out.println(btab+"boolean notNull=false;");
				out.println(btab+"Object [] in=null;");
				// With no input the array stays null and notNull stays false, so the emitted
				// transform never runs.
				if(bir.getInput()!=null) {
					if(bir.getInput().length==1) {
						// A single input prefers a variable when one is named; otherwise it reads
						// a message.
						boolean variable = bir.getInput()[0].getVariable()!=null;
						String mt=bir.getInput()[0].getMessageType();
						if(variable==false) {
							String in=bir.getInput()[0].getMessage();
							// Any message type other than "content", or a missing type, chooses
							// between properties and body as the branch labels show: a non-null
							// type other than "content" reads properties, otherwise the body is
							// read.
							if(mt!=null && mt.equals("content")==false) { // Properties
								out.println(btab+"if(context.getMessage(\""+in+"\")!=null) {");
								out.println(btab+"\tnotNull=true;");
								out.println(btab+"\tin=new Object[1];");
								out.println(btab+"\tin[0]=context.getMessage(\""+in+"\").getProperties();");
								out.println(btab+"}");
							}
							else { // Body
								out.println(btab+"\tif(context.getMessage(\""+in+"\")!=null && context.getMessage(\""+in+"\").getContent()!=null) {");
								out.println(btab+"\tnotNull=true;");
								// A body that is already an Object array is used as the input
								// array directly; anything else is wrapped in a one-element array.
								out.println(btab+"\tif(context.getMessage(\""+in+"\").getContent() instanceof Object [])");
								out.println(btab+"\t\tin=(Object []) context.getMessage(\""+in+"\").getContent();");
								out.println(btab+"\telse {");
								out.println(btab+"\t\tin=new Object[1];");
								out.println(btab+"\t\tin[0]=context.getMessage(\""+in+"\").getContent();");
								out.println(btab+"\t}");
								out.println(btab+"}");
							}
						}
						else {
							String in=bir.getInput()[0].getVariable();
							out.println(btab+"if(context.getVariable(\""+in+"\")!=null && context.getVariable(\""+in+"\").getContent()!=null) {");
							out.println(btab+"\tnotNull=true;");
							out.println(btab+"\tif(context.getVariable(\""+in+"\").getContent() instanceof Object [])");
							out.println(btab+"\t\tin=(Object []) context.getVariable(\""+in+"\").getContent();");
							out.println(btab+"\telse {");
							out.println(btab+"\t\tin=new Object[1];");
							out.println(btab+"\t\tin[0]=context.getVariable(\""+in+"\").getContent();");
							out.println(btab+"\t}");
							out.println(btab+"}");
						}
					}
					else {
						// With several inputs the array has one slot per input; slots whose source
						// is missing stay null, and notNull is true if any slot was filled.
						Value mn[]=bir.getInput();
						out.println(btab+"in=new Object["+mn.length+"];");
						for(int j=0;j<mn.length;j++) {
							String mt=mn[j].getMessageType();
							boolean variable = mn[j].getVariable()!=null;
							if(variable==false) {
								if(mt!=null && mt.equals("content")==false) { //Properties
									out.println(btab+"if(context.getMessage(\""+mn[j].getMessage()+"\")!=null && context.getMessage(\""+mn[j].getMessage()+"\").getProperties()!=null) {");
									out.println(btab+"\tnotNull=true;");
									out.println(btab+"\tin["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getProperties();");
									out.println(btab+"}");
								}
								else { //Body
									out.println(btab+"if(context.getMessage(\""+mn[j].getMessage()+"\")!=null && context.getMessage(\""+mn[j].getMessage()+"\").getContent()!=null) {");
									out.println(btab+"\tnotNull=true;");
									out.println(btab+"\tin["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getContent();");
									out.println(btab+"}");
								}
							}
							else  {
								out.println(btab+"if(context.getVariable(\""+mn[j].getVariable()+"\")!=null && context.getVariable(\""+mn[j].getVariable()+"\").getContent()!=null) {");
								out.println(btab+"\tnotNull=true;");
								out.println(btab+"\tin["+j+"]=context.getVariable(\""+mn[j].getVariable()+"\").getContent();");
								out.println(btab+"}");
							}
						}
					}
				}

				String ret=null;
				// The output message name must be non-empty, since its first character is read to
				// build the class name.
				ret=bir.getOutput().getMessage();
       			
       			out.println(btab+"if(notNull==true) {");
				// The class name is the Java name of the process, a dot, and the output name with
				// its first letter upper-cased; for example output "invoiceData" gives the suffix
				// "InvoiceData".
				out.println(btab+"\tNormalizedMessage nm=context.getBIMessage(\""+ret+"\",\"java:"+GenUtility.toJavaName(proc.getName())+"."+Character.toUpperCase(ret.charAt(0))+ret.substring(1)+"\");");
				out.println(btab+"\tObject out=nm.getContent();");
				// Bit 2 of stderrTrace turns on tracing of each transform input and of the output.
				out.println(btab+"\tif((stderrTrace&2)==2) {");
				out.println(btab+"\t\tfor(int count=0;count<in.length;count++)");
				out.println(btab+"\t\t\ttraceActivity(\"transfo-bi-in-\"+count+\"=\"+objectToString(in[count]));");
				out.println(btab+"\t}");
				out.println(btab+"\tout=transformer.transform(in,out);");
				out.println(btab+"\tnm.setContent(out);");
				out.println(btab+"\tif((stderrTrace&2)==2)");
				out.println(btab+"\t\ttraceActivity(\"transfo-bi-out=\"+objectToString(out));");
    			out.println(btab+"\tcontext.updateBI(nm);");
				out.println(btab+"}");

        		out.println(xtab+"}");	 
			}
    	}
		}
	}
	
	// Shows only the scope's name and its main sequence; handlers are not printed.
	@Override
	public String toString()
	{
		String lf=System.getProperty("line.separator");
		Sequence seq=getSequence();
		StringBuilder buff=new StringBuilder();
		buff.append("   SCOPE:<"+getName()+">"+lf);
		buff.append(seq.toString());
		return buff.toString();
	}
	
	// Decides whether the main sequence has activities that wait outside memory, so generate arms
	// a timer at scope entry. Receives and expirable activities are gathered and each one is
	// tested by its kind; a null main sequence gives false.
	public boolean isAsynchronous()
	{
		if(sequence==null) return false;
		List lst=new ArrayList();
		// Both collectors append to the same list, so one activity may be tested twice; the result
		// is the same either way.
		sequence.getReceive(lst);
		sequence.getExpirable(lst);
		int sz=lst.size();
		for(int i=0;i<sz;i++) {
			Activity act=(Activity) lst.get(i);
			// Nested scopes are skipped; each generates its own timer logic.
			if(act instanceof Scope) continue;
			if(act instanceof Pick) {
				Pick exp=(Pick) act;
				// A pick counts only with an onAlarm timeout, and only if it is not the process's
				// first receive or is interactive.
				if( (exp!=getProcess().getFirstReceive() || exp.getInteractive()==true) && exp.getOnAlarm()!=null && exp.getOnAlarm().getTimeout()!=null) return true;
			}
			else if(act instanceof Wait && ((Wait) act).getInMemory()==false) return true;
			else if(act instanceof Receive) {
				Receive rcv=(Receive) act;
				// The process's first receive never counts; any other receive counts unless it is
				// kept in memory.
				if(act!=getProcess().getFirstReceive()&& rcv.getInMemory()==false) return true;
			}
		}
		return false;
	}
}
