/*
 * Models an ordered list of process activities and walks it recursively to collect, sort and
 * generate code. Most methods follow one pattern: iterate the child array, act on leaf types, and
 * descend into Sequence, Scope, Flow, While, RepeatUntil, ForEach, If, Switch and Pick bodies,
 * appending results depth-first into a list the caller supplies. Several walks climb the parent
 * chain to the enclosing Process for its Definitions, so setParent must have wired the parents
 * first. Generation writes an execSequence method for this sequence and then calls each child's
 * own generate through reflection. While it does so it advances the shared current index, so that
 * nested sequences can ask this one for the activity that follows them.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date = {"09/04/2009", "03/11/2009", "24/03/2010", "24/03/2010", "20/04/2010", "20/06/2010",
"01/04/2011", "18/01/2012", "30/03/2012", "10/07/2012", "16/11/2012", "22/03/2022"},
reason = {"getExpirable(), getReceive() bug for Pick branches",
"adding CompensationHandler for Scope in method getTransform / using Scope getTransform method",
"Correction : method getTransform, calling appropriate method getTransform for each child scope",
"terminate has its own generate() method now",
"Correction : getInvoke() didn't process the Pick activity and the Handlers of the Scope activity -> resources were missing at when generating",
"getMaxSequence() didn't process Pick",
"in sort, scopes was not sorted but only their main sequence. So the scope's handlers was not sorted",
"getFaultsName() uses local list for embeded scopes as the scopes cleared the list if a general fault handler was defined",
"Changed the generating loops to use activity class to avoid adding a dedicated block for each new activity. Each activity must provide a generate() method.",
"Extension of the getFaultsName correction to all scopes embeded in the sequence",
"bug fixed : hasAlert was ignoring Pick activity",
"correction : next activity renvoyait mauvais num de sequence dans certains cas"})
public class Sequence extends Activity
{
	// Child activities in declared order. The collecting walks treat a null array as empty, and
	// sort replaces it with a new array in comparator order.
	Activity[] activity;
	/**
	 * first event activity
	 */
	public transient Activity firstReceive;
	/**
	 * first user interaction activity
	 */
	public transient Activity firstUserWork;
	/**
	 * list of the transformations in the sequence
	 */
	public transient Transform[] transform;
	/**
	 * list of the invocations in the sequence
	 */
	public transient Invoke[] invoke;
	/**
	 * lowest sequence number in the sequence
	 */
	public transient int minSequence;
	/**
	 * highest sequence number in the sequence
	 */
	public transient int maxSequence;

    /**
	 * index of the activity being generated, used to find the next activity in the sequence
     */
    public transient int current;
	/**
	 * Sets the sequence activity
	 * @param val List of sequence activity
	 */
	public void setActivity(Activity[] val) {
		// Stores the array as given and does not set the children's parents; setParent does that,
		// and the walks that climb to the Process depend on it.
		activity=val;
	}
	/**
	 * Gets the sequence activity
	 * @return List of sequence activity
	 */
	public Activity[] getActivity() {
		return activity;
	}
	// Appends every Execute activity reachable from this sequence, depth-first in array order. It
	// descends into nested sequences, into scopes through their own getExecute, into Flow
	// branches, into loop and If bodies, into each Switch case and otherwise, and into each Pick
	// message and alarm branch.
	void getExecute(List lst) {
		if(activity==null)
			return;
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Execute) {
				lst.add(activity[i]);
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getExecute(lst);
			}
			else if(activity[i] instanceof Scope) {
				((Scope)activity[i]).getExecute(lst);
			}
			else if(activity[i] instanceof Flow) {
				// A Flow can carry both parallel sequences and parallel scopes, and either array
				// may be null.
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getExecute(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getExecute(lst);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getExecute(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null)
					scope.getExecute(lst);
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getExecute(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null)
					scope.getExecute(lst);
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getExecute(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null)
					scope.getExecute(lst);
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getExecute(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null)
					scope.getExecute(lst);
			}
			else if(activity[i] instanceof Switch) {
				// The null check sits in the loop condition, so a Switch without cases still
				// reaches its otherwise branch below.
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getExecute(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null)
						scope.getExecute(lst);
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getExecute(lst);
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.getExecute(lst);
				}
			}
			else if(activity[i] instanceof Pick) {
				OnMessage[] om=((Pick)activity[i]).getOnMessage();
				for(int j=0;om!=null && j<om.length;j++) {
					Sequence seq=om[j].getSequence();
					if(seq!=null)
						seq.getExecute(lst);
					Scope scope=om[j].getScope();
					if(scope!=null)
						scope.getExecute(lst);
				}
				// A Pick has a single alarm branch here, searched after all of its message
				// branches.
				OnAlarm oth=((Pick)activity[i]).getOnAlarm();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getExecute(lst);
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.getExecute(lst);
				}
			}
		}
	}
	/**
	 * returns the first receive activity or null
	 * @return The first receive activity
	 */
	public Activity getFirstReceive() {
		// Returns the first Receive or Pick whose createInstance flag is set, searching in array
		// order. It descends only into nested sequences and a scope's main sequence; a Receive or
		// Pick without the flag is passed over.
		if(activity==null)
			return(null);
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Receive) {
				if(((Receive)activity[i]).getCreateInstance()) {
					return(activity[i]);
				}
			}
			else if(activity[i] instanceof Pick) {
				if(((Pick)activity[i]).getCreateInstance()) {
					return(activity[i]);
				}
			}
			else if(activity[i] instanceof Sequence) {
				Activity rcv;
				// The first match in a nested sequence stops the whole search, while a null result
				// lets the loop continue with the next sibling.
				if((rcv=((Sequence)activity[i]).getFirstReceive())!=null)
					return rcv;
			}
			else if(activity[i] instanceof Scope) {
				Sequence seq=((Scope)activity[i]).getSequence();
				if(seq!=null) {
					Activity rcv=seq.getFirstReceive();
					if(rcv!=null)
						return rcv;
				}
			}
		}
		return(null);
	}
	/**
	 * collects the receive activities in the sequence (including sub sequences)
	 * @param lst The list of receive in the sequence
	 */
	public void getReceive(List lst) {
		// Appends Receive and Pick activities depth-first. For any Scope only the sequence
		// returned by its getSequence is searched, not the scope as a whole.
		if(activity==null)
			return;
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Receive) {
				lst.add(activity[i]);
			}
			else if(activity[i] instanceof Pick) {
				// The Pick itself is listed ahead of the receives found inside its branches.
				lst.add(activity[i]);
				OnMessage[] om=((Pick)activity[i]).getOnMessage();
				for(int j=0;om!=null && j<om.length;j++) {
					Sequence seq=om[j].getSequence();
					if(seq!=null) {
						seq.getReceive(lst);
					}
					Scope scope=om[j].getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getReceive(lst);
					}
				}
				OnAlarm oa=((Pick)activity[i]).getOnAlarm();
				if(oa!=null) {
					Sequence seq=oa.getSequence();
					if(seq!=null) {
						seq.getReceive(lst);
					}
					Scope scope=oa.getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getReceive(lst);
					}
				}
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getReceive(lst);
			}
			else if(activity[i] instanceof Scope) {
				Sequence seq=((Scope)activity[i]).getSequence();	
				if(seq!=null)
					seq.getReceive(lst);
			}
			else if(activity[i] instanceof Flow) {
				// Flow scopes are searched only through their main sequence, matching the Scope
				// case above.
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getReceive(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						Sequence sq=scope[j].getSequence();
						if(sq!=null)
							sq.getReceive(lst);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getReceive(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getReceive(lst);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getReceive(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getReceive(lst);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getReceive(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getReceive(lst);
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getReceive(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getReceive(lst);
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getReceive(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getReceive(lst);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getReceive(lst);
					Scope scope=oth.getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getReceive(lst);
					}
				}
			}
		}
	}
	/**
	 * returns the first User interaction activity or null
	 * @return The first user interaction activity
	 */
	public Activity getFirstUserWork() {
		// Builds the user-work list, which also marks interactive receives as a side effect, then
		// returns its first Receive or Pick that creates an instance. For example, a list holding
		// a non-creating Receive followed by a creating Pick yields the Pick, and a list with no
		// creating entry yields null.
		java.util.ArrayList lst=new java.util.ArrayList();
		getUserWork(lst);
		int sz=lst.size();
		for(int i=0;i<sz;i++) {
			Activity activity=(Activity) lst.get(i);
			if(activity instanceof Receive) {
				if(((Receive)activity).getCreateInstance())
					return(activity);
			}
			else if(activity instanceof Pick) {
				if(((Pick)activity).getCreateInstance())
					return(activity);
			}
		}
		return(null);
	}
	/**
	 * collects the user work activities in the sequence (including sub sequences)
	 * @param lst The list of user work in the sequence
	 */
	public void getUserWork(List lst) {
		if(activity==null)
			return;
		// Climbs to the enclosing Process for its Definitions. The loop assumes such an ancestor
		// exists: reaching a null parent fails with a NullPointerException on the next getParent
		// call.
		NamedDescription proc=getParent();
		while(!(proc instanceof Process)) {
			proc=proc.getParent();
		}
		Definitions def=((Process)proc).getDefinitions();
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Receive) {
				Receive rcv=(Receive) activity[i];
				// A Receive counts as user work only when its port resolves in the Definitions and
				// is of user-work type. A match also sets the Receive interactive, a change to the
				// model that outlives this call.
				Port port=def.getPort(rcv.getPortName());
				if(port!=null && port.isUserWorkType()) {
					lst.add(activity[i]);
					rcv.setInteractive(true);
				}
			}
			else if(activity[i] instanceof Pick) {
				Pick pick=(Pick) activity[i];
				OnMessage[] om=pick.getOnMessage();
				// set ensures a Pick is added once even when several of its message branches use
				// user-work ports, while every such branch is still marked interactive.
				boolean set=false;
				for(int j=0;j<om.length;j++) {
					Port port=def.getPort(om[j].getPortName());
					if(port!=null) {
						if(port.isUserWorkType()) {
							if(!set) {
								lst.add(activity[i]);
							}
							set=true;
							om[j].setInteractive(true);
						}
						// Each branch whose port resolves is searched whether or not it is user
						// work. Its scope takes precedence, and the branch sequence is searched
						// only when there is no scope.
						Scope sc=om[j].getScope();
						if(sc!=null) {
							sc.getUserWork(lst);
						}
						else {
							Sequence seq=om[j].getSequence();
							if(seq!=null)
								seq.getUserWork(lst);
						}
					}
				}
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getUserWork(lst);
			}
			else if(activity[i] instanceof Scope) {
				Sequence seq=((Scope)activity[i]).getSequence();	
				if(seq!=null)
					seq.getUserWork(lst);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getUserWork(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						Sequence sq=scope[j].getSequence();
						if(sq!=null)
							sq.getUserWork(lst);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getUserWork(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getUserWork(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getUserWork(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getUserWork(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					seq=scope.getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getUserWork(lst);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getUserWork(lst);
					Scope scope=oth.getScope();
					if(scope!=null) {
						seq=scope.getSequence();
						if(seq!=null)
							seq.getUserWork(lst);
					}
				}
			}
		}
	}
	// Appends activities that can expire: Pick activities with an alarm, Scopes whose timeout is
	// set, and every Wait. It descends through the same containers as the other walks. Like
	// getUserWork, it needs a Process ancestor reachable through getParent.
	public void getExpirable(List lst) {
		if(activity==null)
			return;
		NamedDescription proc=getParent();
		while(!(proc instanceof Process)) {
			proc=proc.getParent();
		}
		((Process)proc).getDefinitions();
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Pick) {
				Pick pick=(Pick) activity[i];
				if(pick.getOnAlarm()!=null)
					lst.add(activity[i]);
				OnMessage[] om=pick.getOnMessage();
				for(int j=0;j<om.length;j++) {
					// A branch scope is listed when it has a timeout and is searched either way.
					// The branch sequence is consulted only when no scope is present.
					Scope sc=om[j].getScope();
					if(sc!=null) {
						if(sc.getTimeout()!=null)
	    					lst.add(sc);
						sc.getExpirable(lst);
					}
					else {
						Sequence seq=om[j].getSequence();
						if(seq!=null)
							seq.getExpirable(lst);
					}
				}
				OnAlarm oa=pick.getOnAlarm();
				if(oa!=null) {
					Scope sc=oa.getScope();
					if(sc!=null) {
						if(sc.getTimeout()!=null)
	    					lst.add(sc);
						sc.getExpirable(lst);
					}
					else {
						Sequence seq=oa.getSequence();
						if(seq!=null)
							seq.getExpirable(lst);
					}
				}
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getExpirable(lst);
			}
			else if(activity[i] instanceof Scope) {
				// A scope is both a candidate and a container, so it is added when it has a
				// timeout and then searched for nested expirables, giving parent-before-child
				// order in the list.
				if(((Scope)activity[i]).getTimeout()!=null)
    				lst.add(activity[i]);
				((Scope)activity[i]).getExpirable(lst);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getExpirable(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						if(scope[j].getTimeout()!=null)
	    					lst.add(scope[j]);
						scope[j].getExpirable(lst);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getExpirable(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					if(scope.getTimeout()!=null)
	    				lst.add(scope);
					scope.getExpirable(lst);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getExpirable(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					if(scope.getTimeout()!=null)
	    				lst.add(scope);
					scope.getExpirable(lst);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getExpirable(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					if(scope.getTimeout()!=null)
	    				lst.add(scope);
					scope.getExpirable(lst);
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getExpirable(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					if(scope.getTimeout()!=null)
	    				lst.add(scope);
					scope.getExpirable(lst);
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getExpirable(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						if(scope.getTimeout()!=null)
	    					lst.add(scope);
						scope.getExpirable(lst);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getExpirable(lst);
					Scope scope=oth.getScope();
					if(scope!=null) {
						if(scope.getTimeout()!=null)
	    					lst.add(scope);
						scope.getExpirable(lst);
					}
				}
			}
			else if(activity[i] instanceof Wait) {
				// Every Wait is listed with no further check.
				lst.add(activity[i]);
			}
		}
	}
	/**
	 * returns the list of the transformations in the sequence
	 * @return List of all Transform in depending sequences
	 */
	public Transform[] getTransform() {
		// Collects into a list and copies it out. The zero-length array only supplies the element
		// type, and toArray allocates one of the right size, so an empty or null activity array
		// yields an empty array rather than null.
		ArrayList lst=new ArrayList();
		getTransform(lst);
		return (Transform[])lst.toArray(new Transform[0]);
	}
	// Unlike getReceive, scopes are handed to their own getTransform rather than to their main
	// sequence alone, so each scope decides which of its content is searched.
	void getTransform(List lst) {
		if(activity==null)
			return;
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Transform) {
				lst.add(activity[i]);
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getTransform(lst);
			}
			else if(activity[i] instanceof Scope) {
				((Scope)activity[i]).getTransform(lst);
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getTransform(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null)
					scope.getTransform(lst);
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getTransform(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null)
					scope.getTransform(lst);
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getTransform(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null)
					scope.getTransform(lst);
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getTransform(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null)
					scope.getTransform(lst);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getTransform(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getTransform(lst);
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getTransform(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null)
						scope.getTransform(lst);
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getTransform(lst);
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.getTransform(lst);
				}
			}
			else if(activity[i] instanceof Pick) {
			    // Pick message branches may be null as a whole here; each branch's sequence and
			    // scope are both searched.
			    Pick pick=(Pick) activity[i];
			    OnMessage[] oms=pick.getOnMessage();
				if(oms!=null) {
				    for(int j=0;j<oms.length;j++) {
					    Sequence seq=oms[j].getSequence();
					    if(seq!=null)
						    seq.getTransform(lst);
					    Scope scope=oms[j].getScope();
					    if(scope!=null)
						    scope.getTransform(lst);
				    }
				}
				OnAlarm oa=pick.getOnAlarm();
				if(oa!=null) {
					Sequence seq=oa.getSequence();
					if(seq!=null)
						seq.getTransform(lst);
					Scope scope=oa.getScope();
					if(scope!=null)
						scope.getTransform(lst);
				}
			}
		}
	}
	/**
	 * returns the list of the invocations in the sequence
	 * @return List of all Invoke in depending sequences
	 */
	public Invoke[] getInvoke() {
		// Same collect-then-copy pattern as getTransform, applied to Invoke activities.
		ArrayList lst=new ArrayList();
		getInvoke(lst);
		return (Invoke[])lst.toArray(new Invoke[0]);
	}
	// Scopes delegate to their own getInvoke, Pick message and alarm branches are searched, and
	// Flow sequences are visited before Flow scopes.
	void getInvoke(List lst) {
		if(activity==null)
			return;
		for(int i=0;i<activity.length;i++) {
			if(activity[i] instanceof Invoke) {
				lst.add(activity[i]);
			}
			else if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getInvoke(lst);
			}
			else if(activity[i] instanceof Scope) {
				((Scope)activity[i]).getInvoke(lst);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getInvoke(lst);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getInvoke(lst);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getInvoke(lst);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					scope.getInvoke(lst);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getInvoke(lst);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					scope.getInvoke(lst);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getInvoke(lst);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					scope.getInvoke(lst);
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getInvoke(lst);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					scope.getInvoke(lst);
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getInvoke(lst);
					Scope scope=cb[j].getScope();
					if(scope!=null)
						scope.getInvoke(lst);
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getInvoke(lst);
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.getInvoke(lst);
				}
			}
			else if(activity[i] instanceof Pick) {
				OnMessage[] om=((Pick)activity[i]).getOnMessage();
				for(int j=0;om!=null && j<om.length;j++) {
					Sequence seq=om[j].getSequence();
					if(seq!=null)
						seq.getInvoke(lst);
					Scope scope=om[j].getScope();
					if(scope!=null)
						scope.getInvoke(lst);
				}
				OnAlarm oth=((Pick)activity[i]).getOnAlarm();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getInvoke(lst);
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.getInvoke(lst);
				}
			}
		}
	}
	/**
	 * Sort by Ascending order the sequence activity
	 * The activity list is iterated for each sub sequence
	 */
	public void sort() {
		// Rebuilds the child array in the order defined by ActivityComparator and sorts each
		// nested container along the way, so the whole subtree ends up ordered. A null or empty
		// array is left as it is.
		if(activity==null || activity.length==0)
			return;
		// A TreeSet keeps one element per comparator-equal group. Two children that the comparator
		// ranks equal leave only the first inserted, and the rebuilt array is then shorter than
		// the original.
		TreeSet tree=new TreeSet(new ActivityComparator());
		for(int i=0;i<activity.length;i++) {
			// Inner sorts run in the same pass; they reorder the child's own contents, not this
			// array.
			tree.add(activity[i]);
			if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).sort();
			}
			else if(activity[i] instanceof Scope) {
				((Scope)activity[i]).sort();
			}
			else if(activity[i] instanceof Flow) {
				((Flow)activity[i]).sort();
			}
			else if(activity[i] instanceof Pick) {
				((Pick)activity[i]).sort();
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.sort();
					Scope scope=cb[j].getScope();
					if(scope!=null)
						scope.sort();
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.sort();
					Scope scope=oth.getScope();
					if(scope!=null)
						scope.sort();
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.sort();
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null)
					scope.sort();
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.sort();
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null)
					scope.sort();
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.sort();
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null)
					scope.sort();
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.sort();
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null)
					scope.sort();
			}
		}
		// The tree iterator returns elements in ascending comparator order. They are copied into a
		// fresh array sized by the tree, not by the old array.
		Activity[] newAct=new Activity[tree.size()];
		Iterator it=tree.iterator();
		for(int i=0;i<newAct.length;i++) {
			newAct[i]=(Activity) it.next();
		}
		activity=newAct;
	}
	/**
	 * returns the minimum sequence redefinition
	 * @return The lowest sequence redefinition
	 */
	public int getMinSequence() {
		// The minimum is this sequence's own number. The generated code treats the range from it
		// up to getMaxSequence as belonging to this sequence.
		return getSequenceNumber();
	}
	/**
	 * returns the maximum allowed sequence redefinition
	 * @return The highest allowed sequence redefinition
	 */
	public int getMaxSequence() {
		// Returns the highest sequence number among the children and everything nested inside
		// them, or 0 when the array is null or empty. For example, children numbered 5, 6 and 9,
		// where the 6 is a Flow holding a sequence whose maximum is 8, give 9; if that inner
		// maximum were 12, the result would be 12.
		if(activity==null)
			return(0);
		int max=0;
		for(int i=0;i<activity.length;i++) {
			// Each child's own number counts, whatever its type, before its nested content is
			// checked.
			if(activity[i].getSequenceNumber()>max)
				max=activity[i].getSequenceNumber();
			if(activity[i] instanceof Sequence) {
				int m=((Sequence)activity[i]).getMaxSequence();
				if(m>max)
					max=m;
			}
			else if(activity[i] instanceof Scope) {
				int m=((Scope)activity[i]).getMaxSequence();
				if(m>max)
					max=m;
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						int m=seq[j].getMaxSequence();
						if(m>max)
							max=m;
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						int m=scope[j].getMaxSequence();
						if(m>max)
							max=m;
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null) {
						int m=seq.getMaxSequence();
						if(m>max)
							max=m;
					}
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						int m=scope.getMaxSequence();
						if(m>max)
							max=m;
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null) {
						int m=seq.getMaxSequence();
						if(m>max)
							max=m;
					}
					Scope scope=oth.getScope();
					if(scope!=null) {
						int m=scope.getMaxSequence();
						if(m>max)
							max=m;
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null) {
					int m=seq.getMaxSequence();
					if(m>max)
						max=m;
				}
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					int m=scope.getMaxSequence();
					if(m>max)
						max=m;
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null) {
					int m=seq.getMaxSequence();
					if(m>max)
						max=m;
				}
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					int m=scope.getMaxSequence();
					if(m>max)
						max=m;
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null) {
					int m=seq.getMaxSequence();
					if(m>max)
						max=m;
				}
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					int m=scope.getMaxSequence();
					if(m>max)
						max=m;
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null) {
					int m=seq.getMaxSequence();
					if(m>max)
						max=m;
				}
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					int m=scope.getMaxSequence();
					if(m>max)
						max=m;
				}
			}
			else if(activity[i] instanceof Pick) {
				// A Pick computes the maximum over its branches itself.
				int m=((Pick)activity[i]).getMaxSequence();
				if(m>max)
					max=m;
			}
		}
		return max;		
	}
	/**
	 * set parent
	 */
	@Override
	public void setParent(NamedDescription p) {
		// Children get this sequence as parent through their own setParent, so a Sequence child
		// repeats the wiring for its own contents. getUserWork, getExpirable, getFaultsName and
		// getNextActivity all climb the parent chain built here.
		super.setParent(p);
		for(int i=0;activity!=null && i<activity.length;i++) {
			if(activity[i]!=null)
				activity[i].setParent(this);
		}
	}
	// Appends the scopes reachable from this sequence without passing through another scope. A
	// Scope is added but not entered, while sequences inside Flow, Switch, loop and If bodies are
	// searched further; a Scope nested inside a Scope child is therefore not listed.
	void getChildScopes(List scopes) {
		for(int i=0;activity!=null && i<activity.length;i++) {
			if(activity[i] instanceof Scope)
				scopes.add(activity[i]);
			if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getChildScopes(scopes);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getChildScopes(scopes);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scopes.add(scope[j]);
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getChildScopes(scopes);
					Scope scope=cb[j].getScope();
					if(scope!=null)
						scopes.add(scope);
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getChildScopes(scopes);
					Scope scope=oth.getScope();
					if(scope!=null)
						scopes.add(scope);
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getChildScopes(scopes);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null)
					scopes.add(scope);
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getChildScopes(scopes);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null)
					scopes.add(scope);
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getChildScopes(scopes);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null)
					scopes.add(scope);
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getChildScopes(scopes);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null)
					scopes.add(scope);
			}
		}
	}
	/**
	 * injects the name of declared faults in the list sent
	 */
	public void getFaultsName(List faults) {
		// Appends the fault names this sequence can raise, built from activity names and port
		// operation metadata. These are receive-, pick-, invoke-, execute- and transform- followed
		// by the activity name, validate- followed by a message name, the timedout- variants,
		// Throw fault names and the names of fatal alerts.
		Port port;
		Operation oper;
		String val;
		NamedDescription proc=getParent();
		// This climb stops at null, unlike the one in getUserWork. With no Process ancestor,
		// process stays null and the port lookups below are skipped rather than failing.
		while(proc!=null && !(proc instanceof Process)) {
			proc=proc.getParent();
		}
		Process process=(Process)proc;
		for(int i=0;activity!=null && i<activity.length;i++) {
			if(activity[i] instanceof Scope) {
				Scope scope=(Scope)activity[i];
				// Each scope fills a fresh list that is then appended, so whatever the scope does
				// to the list it receives cannot touch names already collected here.
				ArrayList localFaults=new ArrayList();
				scope.getFaultsName(localFaults);
				faults.addAll(localFaults);
			}
			if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getFaultsName(faults);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getFaultsName(faults);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getFaultsName(faults);
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getFaultsName(faults);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						ArrayList localFaults=new ArrayList();
						scope.getFaultsName(localFaults);
						faults.addAll(localFaults);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getFaultsName(faults);
					Scope scope=oth.getScope();
					if(scope!=null) {
						ArrayList localFaults=new ArrayList();
						scope.getFaultsName(localFaults);
						faults.addAll(localFaults);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getFaultsName(faults);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					ArrayList localFaults=new ArrayList();
					scope.getFaultsName(localFaults);
					faults.addAll(localFaults);
				}
			}
			else if(activity[i] instanceof Throw) {
				Throw thr=(Throw)activity[i];
				if(thr.getFault()!=null)
					faults.add(thr.getFault().getName());
			}
			else if(activity[i] instanceof Receive) {
				// Every Receive contributes its receive- name, even when its port or operation
				// cannot be resolved.
				faults.add("receive-"+activity[i].getName()); //$NON-NLS-1$
				Receive rcv=(Receive) activity[i];
				val=rcv.getPortName();
				if(val!=null) {
					port=process!=null ? process.getDefinitions().getPort(val) : null;
					if(port!=null) {
						val=rcv.getOperationName();
						if(val!=null) {
							String mn;
							oper=port.getOperation(val);
							// A validate- name is added only when the operation exists and
							// validates. ejb and websrv ports validate the best input message, and
							// other port types the best output. For example, a Receive on a websrv
							// port whose best input is OrderMsg adds validate-OrderMsg.
							if(oper!=null && oper.getValidate()) {
								mn=null;
								if(port.getType().equals("ejb") || port.getType().equals("websrv")) //$NON-NLS-1$ //$NON-NLS-2$
									mn=oper.getBestInput();
								else
									mn=oper.getBestOutput();
								// With no message name, continue moves straight to the next
								// activity, so the timedout-receive- check below is not reached
								// for this Receive.
								if(mn==null)
									continue;
								faults.add("validate-"+mn); //$NON-NLS-1$
							}
							// An in-memory Receive adds timedout-receive- with its name, provided
							// its port and operation name resolve.
							if(rcv.getInMemory()) {
								faults.add("timedout-receive-"+rcv.getName()); //$NON-NLS-1$
							}
						}
					}
				}
			}
			else if(activity[i] instanceof Pick) {
				Pick pick=(Pick) activity[i];
				// Every Pick adds its pick- name first, and the alarm and message branches follow.
				faults.add("pick-"+pick.getName()); //$NON-NLS-1$
				OnAlarm oa=pick.getOnAlarm();
				// The timed-out fault is added only for an alarm with no body. An alarm body, when
				// present, is searched for its own faults.
				if(oa!=null) {
					if(oa.getScope()==null && oa.getSequence()==null)
						faults.add("timedout-pick-"+pick.getName()); //$NON-NLS-1$
					Sequence seq=oa.getSequence();
					if(seq!=null)
						seq.getFaultsName(faults);
					Scope scope=oa.getScope();
					if(scope!=null) {
						ArrayList localFaults=new ArrayList();
						scope.getFaultsName(localFaults);
						faults.addAll(localFaults);
					}
				}
				OnMessage[] om=pick.getOnMessage();
				if(om!=null) {
					for(int j=0;j<om.length;j++) {
						// Each message branch is validated like a Receive. The branch body is
						// searched only when its port and operation names resolve.
						val=om[j].getPortName();
						if(val!=null) {
							String mn,on;
							port=process!=null ? process.getDefinitions().getPort(val) : null;
							if(port!=null) {
								on=om[j].getOperationName();
								if(on!=null) {
									mn=null;
									oper=port.getOperation(on);
									if(oper!=null && oper.getValidate()) {
										if(port.getType().equals("ejb") || port.getType().equals("websrv")) //$NON-NLS-1$ //$NON-NLS-2$
											mn=oper.getBestInput();
										else
											mn=oper.getBestOutput();
										// Here continue skips to the next message branch, leaving
										// this branch's sequence and scope unsearched.
										if(mn==null)
											continue;
										faults.add("validate-"+mn); //$NON-NLS-1$
									}
									Sequence seq=om[j].getSequence();
									if(seq!=null)
										seq.getFaultsName(faults);
									Scope scope=om[j].getScope();
									if(scope!=null) {
										ArrayList localFaults=new ArrayList();
										scope.getFaultsName(localFaults);
										faults.addAll(localFaults);
									}
								}
							}
						}
					}
				}
			}
			else if(activity[i] instanceof Invoke) {
				Invoke invoke=(Invoke)activity[i];
				faults.add("invoke-"+invoke.getName()); //$NON-NLS-1$
				val=invoke.getPortName();
				if(val!=null) {
					port=process!=null ? process.getDefinitions().getPort(val) : null;
					if(port!=null) {
						val=invoke.getOperationName();
						if(val!=null) {
							oper=port.getOperation(val);
							// An Invoke validates in both directions, so it can add two validate-
							// names, one for each non-null best message.
							if(oper!=null && oper.getValidate()) {
								if(oper.getBestInput()!=null)
									faults.add("validate-"+oper.getBestInput()); //$NON-NLS-1$
								if(oper.getBestOutput()!=null)
									faults.add("validate-"+oper.getBestOutput());//$NON-NLS-1$
							}
						}
					}
				}
			}
			else if(activity[i] instanceof Execute) {
				Execute exec=(Execute) activity[i];
				faults.add("execute-"+exec.getName()); //$NON-NLS-1$
			}
			else if(activity[i] instanceof Alert) {
				Alert alert=(Alert) activity[i];
				// Only fatal alerts raise a fault, named by the alert's plain name with no prefix.
				if(alert.getFatal())
					faults.add(alert.getName());
			}
			else if(activity[i] instanceof Transform) {
				faults.add("transform-"+activity[i].getName()); //$NON-NLS-1$
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getFaultsName(faults);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					ArrayList localFaults=new ArrayList();
					scope.getFaultsName(localFaults);
					faults.addAll(localFaults);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getFaultsName(faults);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					ArrayList localFaults=new ArrayList();
					scope.getFaultsName(localFaults);
					faults.addAll(localFaults);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getFaultsName(faults);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					ArrayList localFaults=new ArrayList();
					scope.getFaultsName(localFaults);
					faults.addAll(localFaults);
				}
			}
		}
	}
	/**
	 * injects the name of declared alert in the list sent
	 */
	public void getAlertsName(List alerts) {
		// Appends the name of every Alert reachable from here, with no filtering on commented-out
		// state or on whether the alert is fatal. Scopes supply their own names through
		// getAlertsName.
		for(int i=0;activity!=null && i<activity.length;i++) {
			if(activity[i] instanceof Scope) {
				Scope scope=(Scope)activity[i];
				scope.getAlertsName(alerts);
			}
			if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getAlertsName(alerts);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getAlertsName(alerts);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getAlertsName(alerts);
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getAlertsName(alerts);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						scope.getAlertsName(alerts);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getAlertsName(alerts);
					Scope scope=oth.getScope();
					if(scope!=null) {
						scope.getAlertsName(alerts);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlertsName(alerts);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlertsName(alerts);
				}
			}
			else if(activity[i] instanceof Pick) {
				Pick pick=(Pick) activity[i];
				OnAlarm oa=pick.getOnAlarm();
				if(oa!=null) {
					Sequence seq=oa.getSequence();
					if(seq!=null)
						seq.getAlertsName(alerts);
					Scope scope=oa.getScope();
					if(scope!=null) {
						scope.getAlertsName(alerts);
					}
				}
				OnMessage[] om=pick.getOnMessage();
				if(om!=null) {
					for(int j=0;j<om.length;j++) {
						Sequence seq=om[j].getSequence();
						if(seq!=null) {
							seq.getAlertsName(alerts);
						}
						Scope scope=om[j].getScope();
						if(scope!=null) {
							scope.getAlertsName(alerts);
						}
					}
				}
			}
			else if(activity[i] instanceof Alert) {
				// Only the name is listed here; getAlerts lists the activity object itself.
				alerts.add(activity[i].getName());
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlertsName(alerts);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlertsName(alerts);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlertsName(alerts);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlertsName(alerts);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlertsName(alerts);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlertsName(alerts);
				}
			}
		}
	}
	/**
	 * injects the declared alert activities in the list sent
	 */
	public void getAlerts(List alerts) {
		// Shorthand that leaves commented-out activities out.
		getAlerts(alerts,false);
	}
	
	/**
	 * injects the declared alert activities in the list sent, including commented out ones if fetchAll is set
	 */
	public void getAlerts(List alerts, boolean fetchAll) {
		// A commented-out sequence contributes nothing unless fetchAll is set, and the same check
		// on each child prunes commented-out subtrees. Nested sequences apply the rule again as
		// they are entered.
		if(commentOut && !fetchAll)
			return;
		for(int i=0;activity!=null && i<activity.length;i++) {
			// Reads the field directly, so the array is expected to hold no null entries here.
			if(activity[i].commentOut && !fetchAll)
				continue;
			if(activity[i] instanceof Scope) {
				Scope scope=(Scope)activity[i];
				scope.getAlerts(alerts,fetchAll);
			}
			if(activity[i] instanceof Sequence) {
				((Sequence)activity[i]).getAlerts(alerts,fetchAll);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						seq[j].getAlerts(alerts,fetchAll);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						scope[j].getAlerts(alerts,fetchAll);
					}
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null)
						seq.getAlerts(alerts,fetchAll);
					Scope scope=cb[j].getScope();
					if(scope!=null) {
						scope.getAlerts(alerts,fetchAll);
					}
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null)
						seq.getAlerts(alerts,fetchAll);
					Scope scope=oth.getScope();
					if(scope!=null) {
						scope.getAlerts(alerts,fetchAll);
					}
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlerts(alerts,fetchAll);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlerts(alerts,fetchAll);
				}
			}
			else if(activity[i] instanceof Pick) {
				Pick pick=(Pick) activity[i];
				OnAlarm oa=pick.getOnAlarm();
				if(oa!=null) {
					Sequence seq=oa.getSequence();
					if(seq!=null)
						seq.getAlerts(alerts,fetchAll);
					Scope scope=oa.getScope();
					if(scope!=null) {
						scope.getAlerts(alerts,fetchAll);
					}
				}
				OnMessage[] om=pick.getOnMessage();
				if(om!=null) {
					for(int j=0;j<om.length;j++) {
						Sequence seq=om[j].getSequence();
						if(seq!=null) {
							seq.getAlerts(alerts,fetchAll);
						}
						Scope scope=om[j].getScope();
						if(scope!=null) {
							scope.getAlerts(alerts,fetchAll);
						}
					}
				}
			}
			else if(activity[i] instanceof Alert) {
				// The Alert activity itself is added, not its name.
				alerts.add(activity[i]);
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlerts(alerts,fetchAll);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlerts(alerts,fetchAll);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlerts(alerts,fetchAll);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlerts(alerts,fetchAll);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null)
					seq.getAlerts(alerts,fetchAll);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null) {
					scope.getAlerts(alerts,fetchAll);
				}
			}
		}
	}
	/**
	 * Checks if a sequence contains Alert activity
	 * @return true if the sequence contains Alert activity
	 */
	public boolean hasAlert() {
		// Returns true at the first Alert found depth-first and skips commented-out children.
		// Unlike getAlerts, it does not check this sequence's own commentOut flag.
		for(int i=0;activity!=null && i<activity.length;i++) {
			if(activity[i].commentOut)
				continue;
			if(activity[i] instanceof Scope) {
				Scope scope=(Scope)activity[i];
				if(scope.hasAlert())
					return(true);
			}
			if(activity[i] instanceof Sequence) {
				if(((Sequence)activity[i]).hasAlert())
					return(true);
			}
			else if(activity[i] instanceof Flow) {
				Sequence[] seq=((Flow)activity[i]).getSequence();
				if(seq!=null) {
					for(int j=0;j<seq.length;j++) {
						if(seq[j].hasAlert())
							return(true);
					}
				}
				Scope[] scope=((Flow)activity[i]).getScope();
				if(scope!=null) {
					for(int j=0;j<scope.length;j++) {
						if(scope[j].hasAlert())
							return(true);
					}
				}
			}
			else if(activity[i] instanceof Pick) {
				OnMessage[] onMsg=((Pick)activity[i]).getOnMessage();
				if(onMsg!=null) {
					for(int j=0;j<onMsg.length;j++) {
						if(onMsg[j].getSequence()!=null && onMsg[j].getSequence().hasAlert())
							return(true);
						// For a Pick branch scope, only the scope's main sequence is checked,
						// rather than the scope's own hasAlert used elsewhere in this method.
						if(onMsg[j].getScope()!=null && onMsg[j].getScope().getSequence().hasAlert())
							return(true);
					}
				}
				if(((Pick)activity[i]).getOnAlarm()!=null) {
					if(((Pick)activity[i]).getOnAlarm().getSequence()!=null && ((Pick)activity[i]).getOnAlarm().getSequence().hasAlert())
						return(true);
					if(((Pick)activity[i]).getOnAlarm().getScope()!=null && ((Pick)activity[i]).getOnAlarm().getScope().getSequence().hasAlert())
						return(true);
				}
			}
			else if(activity[i] instanceof Switch) {
				CaseBranch[] cb=((Switch)activity[i]).getCaseBranch();
				for(int j=0;cb!=null && j<cb.length;j++) {
					Sequence seq=cb[j].getSequence();
					if(seq!=null && seq.hasAlert())
						return(true);
					Scope scope=cb[j].getScope();
					if(scope!=null && scope.hasAlert())
						return(true);
				}
				Otherwise oth=((Switch)activity[i]).getOtherwise();
				if(oth!=null) {
					Sequence seq=oth.getSequence();
					if(seq!=null && seq.hasAlert())
						return(true);
					Scope scope=oth.getScope();
					if(scope!=null && scope.hasAlert())
						return(true);
				}
			}
			else if(activity[i] instanceof While) {
				Sequence seq=((While)activity[i]).getSequence();
				if(seq!=null && seq.hasAlert())
					return(true);
				Scope scope=((While)activity[i]).getScope();
				if(scope!=null && scope.hasAlert()) {
					return(true);
				}
			}
			else if(activity[i] instanceof If) {
				Sequence seq=((If)activity[i]).getSequence();
				if(seq!=null && seq.hasAlert())
					return(true);
				Scope scope=((If)activity[i]).getScope();
				if(scope!=null && scope.hasAlert()) {
					return(true);
				}
			}
			else if(activity[i] instanceof RepeatUntil) {
				Sequence seq=((RepeatUntil)activity[i]).getSequence();
				if(seq!=null && seq.hasAlert())
					return(true);
				Scope scope=((RepeatUntil)activity[i]).getScope();
				if(scope!=null && scope.hasAlert()) {
					return(true);
				}
			}
			else if(activity[i] instanceof ForEach) {
				Sequence seq=((ForEach)activity[i]).getSequence();
				if(seq!=null && seq.hasAlert())
					return(true);
				Scope scope=((ForEach)activity[i]).getScope();
				if(scope!=null && scope.hasAlert()) {
					return(true);
				}
			}
			else if(activity[i] instanceof Alert) {
				return(true);
			}
		}
		return false;
	}
	// Writes the execSequence method for this sequence and then the code of each child. The
	// emitted method runs only when the runtime sequence counter lies in this sequence's range and
	// honours a runtime comment-out switch. It records enter and exit trace records, calls each
	// child's exec method in array order inside one try block, and rethrows a caught exception
	// once the exit record is written.
	public void generate(PrintWriter out,Process process) throws Exception {
		int sn=getSequenceNumber();
		out.println();
		out.println("\t// Sequence "+getName());
		out.println("\tvoid execSequence"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		// Range guard in the generated code. With a minimum of 4 and a maximum of 9, a runtime
		// counter of 3 or 10 makes the method return at once, while any value from 4 through 9
		// lets it run.
		out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("\t\t\treturn;");
		// Default resume point just past the highest number inside this sequence; for content
		// numbered up to 9 it is 10.
		int nextSeq=getMaxSequence()+1;
		// When this runs from inside a parent sequence's generate loop, the parent's current index
		// points at this sequence. getNextActivity then yields the sibling that follows, and that
		// sibling's number replaces the default.
		if(parent instanceof Sequence) {
			Activity next=((Sequence)parent).getNextActivity();
			if(next!=null)
				nextSeq=next.getSequenceNumber();			
		}
		else if(parent instanceof Scope) {
			// A sequence that is a scope's body looks one level further up, to the sequence
			// holding the scope, for the activity after that scope.
			NamedDescription np=parent.getParent();
			if(np!=null && np instanceof Sequence) {
				Activity next=((Sequence) np).getNextActivity();
				if(next!=null)
					nextSeq=next.getSequenceNumber();			
			}
		}
		// The commented-out path removes this sequence's record, jumps the counter to nextSeq and
		// returns without running any child.
		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tforceSequence("+nextSeq+");");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		// Computed once and reused in both enter records, so the fallback record carries the same
		// parent number as the normal one.
		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecEnterSequence execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);");
		out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");
		// The counter advances only when it still sits on this sequence's own number. When it
		// already points at one of the children, it is left as it is.
		out.println("\t\tif(getSequence()=="+sn+")");
		out.println("\t\t\tincrementSequence();");
		// The emitted call order follows the array as it stands, so any sort has to happen before
		// generation.
		Activity[] act=getActivity();
		out.println("\t\tException error=null;");
		out.println("\t\ttry {");
		for(int i=0;act!=null && i<act.length;i++) {
			// Each child gets the same emitted prologue before its call. The name is escaped
			// because it is placed inside a Java string literal.
			out.println("\t\t\tupdateTrace(\""+GenUtility.escapeStringConstant(act[i].getName())+"\", "+act[i].getActTrace()+", "+act[i].getActStderrTrace()+");");
			out.println("\t\t\tcheckAborted();");
			sn=act[i].getSequenceNumber();
			String cn=act[i].getClass().getName();
			// Strips the package from the runtime class name: zenvizo.process.bpel.Invoke becomes
			// Invoke, so a child numbered 12 is called as execInvoke12(), matching the
			// execSequence naming this class emits for itself.
			cn=cn.substring(cn.lastIndexOf(".")+1);
			out.println("\t\t\tsetCurrentActivity(\""+cn+"\");");
			out.println("\t\t\texec"+cn+sn+"();");
		}
		// Catching here lets the exit trace record be written for both normal and failed runs, and
		// the saved exception is thrown again afterwards.
		out.println("\t\t} catch (Exception x) {");
		out.println("\t\t\terror=x;");
		out.println("\t\t}");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\tExecExitSequence exec=(ExecExitSequence) traceSession.createExecRecord(ExecExitSequence.class);");
		out.println("\t\t\texec.setContextSequence("+sn+");");
		// When tracing was off at entry but on at exit, an enter record is built on the spot, so
		// the exit record always has one to pair with.
		out.println("\t\t\tif(execEnter==null) {");
		out.println("\t\t\t\texecEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);");
		out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\");");
		out.println("\t\t\t}");
		out.println("\t\t\texec.fill(execEnter,error);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tif(error!=null)");
		out.println("\t\t\tthrow error;");
		out.println("\t}");
		// Parameter types for looking up generate(PrintWriter, Process) on each child's runtime
		// class. getMethod finds only public methods, so a child class without one fails with
		// NoSuchMethodException.
		Class[] args=new Class[] {PrintWriter.class,Process.class};
		Object[] pars=new Object[] {out,process};
    	// current is shared with getNextActivity. It must hold the index of the child being
    	// generated while that child's generate runs, so nested sequences can find their following
    	// sibling.
    	current=0;
    	while(act!=null && current<act.length) {
 			// Progress lines go to standard error only when the process trace level is positive.
 			if(process.getTrace()>0)
 				System.err.println("Generating "+act[current].getSequenceNumber()+"\t"+act[current].getClass().getName().substring(act[current].getClass().getName().lastIndexOf(".")+1)+"\t: "+act[current].getName());
         	// must use the method for the real class of the activity
         	Method generate=act[current].getClass().getMethod("generate", args);
         	// An exception thrown inside a child's generate arrives wrapped in
         	// InvocationTargetException, which propagates out of this method.
         	generate.invoke(act[current], pars);
         	// Incremented only after the child finishes, so the whole subtree below it sees the
         	// same index.
         	current++;
    	}
	}
	// Returns the activity after the one at current. When current is on the last child, it asks
	// the nearest ancestor sequence for the activity that follows, and gives null at the top. For
	// example, with three children, current 1 yields the third child, while current 2 climbs to
	// the enclosing sequence, whose own current names the activity holding this one.
	Activity getNextActivity() {
		if(current>=activity.length-1) {
    		// The walk passes over non-Sequence ancestors, so the answer comes from the first
    		// Sequence found above this one.
    		NamedDescription parent=this;
    		do {
    			parent=parent.getParent();
    		} while(parent!=null && !(parent instanceof Sequence));
    		if(parent==null)
    			return null;
    		return ((Sequence)parent).getNextActivity();
		}
		return activity[current+1];
	}
}
