/*
 * Searches a loaded BPEL-style process tree for the activities, ports and operations that refer to
 * a given message or variable name, and provides a command-line front end that prints the results.
 * Each tree search starts at the process's root scope. It walks the main sequence, then the fault
 * handlers and alarm handler, and in message searches also the functions, recursing through every
 * nested container activity. The collecting walk appends matches to one list shared across the
 * recursion, while the private boolean walk applies the same per-type tests but stops at the first
 * hit. Port and operation lookups go through the process definitions, and the time spent in the
 * timed searches accumulates in a single counter that main prints.
 */
package zenvizo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.Assign;
import zenvizo.process.bpel.CaseBranch;
import zenvizo.process.bpel.Debug;
import zenvizo.process.bpel.Execute;
import zenvizo.process.bpel.Flow;
import zenvizo.process.bpel.ForEach;
import zenvizo.process.bpel.If;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Otherwise;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.RepeatUntil;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Switch;
import zenvizo.process.bpel.Trace;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.While;

/**
 * One instance serves any number of queries against the same process; the elapsed-time counter
 * grows with each timed query and is never reset.
 */
public class ProcessSearchUtility {

	/**
	 * Process whose root scope every tree walk begins from; main also reads its definitions
	 * directly through this field when listing ports.
	 */
	zenvizo.process.bpel.Process process = null;
	
	/**
	 * Running total, in milliseconds, of wall-clock time spent in getActivitiesByMessage,
	 * getAllActivities and getUsedOperations since construction; each call only adds to it.
	 */
	long ellapsedTime = 0;
	
	/**
	 * Keeps the reference as given, so every search reads the process as it stands at the moment
	 * of the call.
	 */
	public ProcessSearchUtility(zenvizo.process.bpel.Process process) {
		this.process = process;
	}
	
	/**
	 * Collects every activity that refers to the named message, using getActivity's per-type
	 * tests, and returns null rather than an empty array when nothing matches, so callers must
	 * check for null.
	 */
	public Activity[] getActivitiesByMessage(String name) {
		long t0 = System.currentTimeMillis();

		ArrayList<Activity> list = new ArrayList<Activity>();
		// The root sequence is walked first, so its matches lead the result, followed by fault
		// handler, alarm handler and function matches in that order.
		getActivity(name, process.getScope().getSequence(), list);

		if (process.getScope().getFaultHandler() != null) {
			for (int fi=0; fi<process.getScope().getFaultHandler().length; fi++) {
				// A handler body is either a scope or a bare sequence; when a scope exists only
				// its sequence is searched and the bare sequence is not looked at.
				if (process.getScope().getFaultHandler()[fi].getScope()!=null) {
					getActivity(name, process.getScope().getFaultHandler()[fi].getScope().getSequence(), list);
				}
				else
				if (process.getScope().getFaultHandler()[fi].getSequence()!=null) {
					getActivity(name, process.getScope().getFaultHandler()[fi].getSequence(), list);
				}
			}
		}
		if (process.getScope().getAlarmHandler() != null) {
			if (process.getScope().getAlarmHandler().getScope()!=null) {
				getActivity(name, process.getScope().getAlarmHandler().getScope().getSequence(), list);
			}
			else
			if (process.getScope().getAlarmHandler().getSequence()!=null) {
				getActivity(name, process.getScope().getAlarmHandler().getSequence(), list);
			}
		}
		
		// Function bodies follow the same scope-or-sequence choice as the handlers; they are
		// visited only in this message search, not in getAllActivities.
		if (process.getScope().getFunction()!=null) {
			for (int fi=0; fi<process.getScope().getFunction().length; fi++) {
				if (process.getScope().getFunction()[fi].getScope() != null) {
					getActivity(name,
							process.getScope().getFunction()[fi].getScope().getSequence(),
							list);
				} else if (process.getScope().getFunction()[fi].getSequence() != null) {
					getActivity(name,
							process.getScope().getFunction()[fi].getSequence(),
							list);
				}
			}
		}

		// The time is added only when the walk completes normally; an exception thrown during the
		// walk leaves the counter unchanged.
		ellapsedTime += (System.currentTimeMillis() - t0);
		if (list.size() > 0) {
			return list.toArray(new Activity[list.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * Short form that lists control and leaf activities without adding the container scopes and
	 * sequences themselves.
	 */
	public Activity[] getAllActivities() {
		return getAllActivities(false);
	}
	
	/**
	 * Passes a null name to getActivity, which then accepts every activity except Pick and Flow
	 * nodes, and except scopes and sequences unless includeScopeAndSequence is set. Containers are
	 * added just before their contents, so the list is in depth-first pre-order. The main sequence
	 * comes first, then the fault handlers, then the alarm handler; function bodies are not
	 * visited here.
	 */
	public Activity[] getAllActivities(boolean includeScopeAndSequence) {
		long t0 = System.currentTimeMillis();

		ArrayList<Activity> list = new ArrayList<Activity>();
		
		if (includeScopeAndSequence) {
			// When containers are requested, the root scope and root sequence are the first two
			// entries of the result.
			list.add(process.getScope());
			list.add(process.getScope().getSequence());
		}
		getActivity(null, process.getScope().getSequence(), list, includeScopeAndSequence);

		if (process.getScope().getFaultHandler() != null) {
			for (int fi=0; fi<process.getScope().getFaultHandler().length; fi++) {
				if (process.getScope().getFaultHandler()[fi].getScope()!=null) {
					if (includeScopeAndSequence) {
						list.add(process.getScope().getFaultHandler()[fi].getScope());
						list.add(process.getScope().getFaultHandler()[fi].getScope().getSequence());
					}
					getActivity(null, process.getScope().getFaultHandler()[fi].getScope().getSequence(), list, includeScopeAndSequence);
				}
				else
				if (process.getScope().getFaultHandler()[fi].getSequence()!=null) {
					if (includeScopeAndSequence) {
						list.add(process.getScope().getFaultHandler()[fi].getSequence());
					}
					getActivity(null, process.getScope().getFaultHandler()[fi].getSequence(), list, includeScopeAndSequence);
				}
			}
		}
		// For the alarm handler only the contents are listed; no scope or sequence entry is added
		// for it at this level, whatever the flag.
		if (process.getScope().getAlarmHandler() != null) {
			if (process.getScope().getAlarmHandler().getScope()!=null) {
				getActivity(null, process.getScope().getAlarmHandler().getScope().getSequence(), list, includeScopeAndSequence);
			}
			else
			if (process.getScope().getAlarmHandler().getSequence()!=null) {
				getActivity(null, process.getScope().getAlarmHandler().getSequence(), list, includeScopeAndSequence);
			}
		}
		
		ellapsedTime += (System.currentTimeMillis() - t0);
		// Returns null, not an empty array, when the walk found nothing.
		if (list.size() > 0) {
			return list.toArray(new Activity[list.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns those operations of the port whose input or output message name useMessage finds
	 * referenced anywhere in the process. Returns null both when the port has no operations and
	 * when none is used. The early null return leaves the elapsed-time counter untouched. For
	 * example, a port with three operations where only the second one's output is referenced
	 * yields an array of length 1.
	 */
	public Operation[] getUsedOperations(Port port) {
		long t0 = System.currentTimeMillis();


		ArrayList<Operation> oplist = new ArrayList<Operation>();
		Operation[] operations = port.getOperation();
		if (operations == null) {
			return null;
		}
		for (int j=0; j<operations.length; j++) {
			boolean found = false;
			// Input is tested first; the output is tested only when the input did not already
			// qualify the operation, so each operation is added at most once.
			if (operations[j].getInput() != null) {
				if (useMessage(operations[j].getInput())) {
					found = true;
				}
			}
			if (!found && operations[j].getOutput() != null) {
				if (useMessage(operations[j].getOutput())) {
					found = true;
				}
			}
			if (found) {
				oplist.add(operations[j]);
			}
		}

		ellapsedTime += (System.currentTimeMillis() - t0);
		if (oplist.size() > 0) {
			return oplist.toArray(new Operation[oplist.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * True as soon as any part of the process refers to the message: the root sequence, then the
	 * fault handlers, the alarm handler and the functions. Unlike getActivitiesByMessage, a
	 * handler whose body has both a scope and a bare sequence has both searched. This method adds
	 * nothing to the elapsed-time counter itself.
	 */
	public boolean useMessage(String messageName) {
		if (useMessage(messageName, process.getScope().getSequence())) {
			return true;
		}
		
		if (process.getScope().getFaultHandler() != null) {
			for (int fi=0; fi<process.getScope().getFaultHandler().length; fi++) {
				if (process.getScope().getFaultHandler()[fi].getScope() != null) {
					if (useMessage(messageName,
							process.getScope().getFaultHandler()[fi].getScope().getSequence())) {
						return true;
					}
				}
				if (process.getScope().getFaultHandler()[fi].getSequence() != null) {
					if (useMessage(messageName,
							process.getScope().getFaultHandler()[fi].getSequence())) {
						return true;
					}
				}
			}
		}
		if (process.getScope().getAlarmHandler() != null) {
			if (process.getScope().getAlarmHandler().getScope() != null) {
				if (useMessage(messageName,
						process.getScope().getAlarmHandler().getScope().getSequence())) {
					return true;
				}
			}
			if (process.getScope().getAlarmHandler().getSequence() != null) {
				if (useMessage(messageName,
						process.getScope().getAlarmHandler().getSequence())) {
					return true;
				}
			}
		}
		if (process.getScope().getFunction() != null) {
			for (int fi=0; fi<process.getScope().getFunction().length; fi++) {
				if (process.getScope().getFunction()[fi].getScope() != null) {
					if (useMessage(messageName,
							process.getScope().getFunction()[fi].getScope().getSequence())) {
						return true;
					}
				}
				if (process.getScope().getFunction()[fi].getSequence() != null) {
					if (useMessage(messageName,
							process.getScope().getFunction()[fi].getSequence())) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the distinct quoted names passed to isMessageNotNull or getMessage inside a
	 * condition expression; extractFromCondition performs the scan.
	 */
	public static String[] extractMessagesFromCondition(String condition) {
		String[] messageMethods = {
			"isMessageNotNull",
			"getMessage"
		};
		return extractFromCondition(condition, messageMethods);
	}
	
	/**
	 * Same scan as for messages, keyed on the isVariableNotNull and getVariable calls instead.
	 */
	public static String[] extractVariablesFromCondition(String condition) {
		String[] variableMethods = {
			"isVariableNotNull",
			"getVariable"
		};
		return extractFromCondition(condition, variableMethods);
	}
	
	/**
	 * For each method name, finds every occurrence, skips forward to the next double quote and
	 * takes the text up to the following quote as a name. Names are collected as map keys, so
	 * repeats collapse and the result follows HashMap iteration order rather than order of
	 * appearance. Returns null for a null condition or when no name is found.
	 */
	private static String[] extractFromCondition(String condition, String[] methods) {
		if (condition == null) return null;

		HashMap<String,Boolean> map = new HashMap<String, Boolean>();
		for (String method : methods) {
			char c = 0;
			int idx = 0;
			int beg = 0;
			int end = 0;
			// Each later pass resumes searching just past the closing quote of the previous name,
			// so several calls to the same method are all picked up.
			for (idx = condition.indexOf(method); idx >= 0; idx = condition.indexOf(method, idx)) {
				idx += method.length();
				
				// Skips ahead to the opening quote. For getMessage("Order") idx starts at 10 on
				// the parenthesis, and the loop stops with c holding the quote at 11 and idx
				// already at 12, the first character of the name.
				for (c = condition.charAt(idx); c != '"' && idx < condition.length() ; c = condition.charAt(idx++)) ;
				// Reaching the end of the string without an opening quote ends the scan for this
				// method name.
				if (c != '"') break;
				
				// Continuing the example, beg is 12 and the loop below stops on the closing quote
				// at 17 with idx at 18. That makes end 17, and substring(12, 17) gives Order.
				beg = idx;
				for (c = condition.charAt(idx++); c != '"' && idx < condition.length() ; c = condition.charAt(idx++)) ;
				// An unterminated name is dropped and ends the scan for this method name.
				if (c != '"') break;
				end = idx - 1;
				
				map.put(condition.substring(beg, end), true);
				
				// Stops once the closing quote was the last character, since nothing is left to
				// search after it.
				if (idx < 0 || idx >= condition.length()) break;
			}
		}
		// An empty result is reported as null, matching the other search methods of this class.
		if (map.size() == 0) return null;
		String[] str = new String[map.size()];
		int idx = 0;
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext() ; ) {
			str[idx++] = iter.next();
		}
		return str;
	}
	
	/**
	 * True when any operation of the named port has the message as its input or output name. Any
	 * exception during the port or operation lookup yields false instead of propagating.
	 */
	private boolean isMessageUsedByPort(String portName, String msgName) {
		try {
			Port port = process.getDefinitions().getPort(portName);
			Operation[] operations = port.getOperation();
			if (operations == null) return false;
			for (int j=0; j<operations.length; j++) {
				// String.equals against a null input or output simply returns false, so operations
				// without one need no separate check.
				if (msgName.equals(operations[j].getInput())) {
					return true;
				}
				if (msgName.equals(operations[j].getOutput())) {
					return true;
				}
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Narrower check used for Invoke: only the one operation the activity calls is tested, so a
	 * message used only by a sibling operation on the same port does not count.
	 */
	private boolean isMessageUsedByPort(String portName, String opName, String msgName) {
		try {
			Port port = process.getDefinitions().getPort(portName);
			Operation operation = port.getOperation(opName);
			if (msgName.equals(operation.getInput())) {
				return true;
			}
			if (msgName.equals(operation.getOutput())) {
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Message-search form that never adds container scopes or sequences to the list.
	 */
	private void getActivity(String messageName, Sequence sequence, List<Activity> activities) {
		getActivity(messageName, sequence, activities, false);
	}
	
	/**
	 * Appends to activities each activity in the sequence that matches messageName, recursing into
	 * every nested body. How a match is judged depends on the type. Receive and Invoke use port
	 * lookups, and Transform and Assign use exact name equality. Alert, Trace, Debug, the loops,
	 * If and Switch branches use substring tests on their expressions. A null messageName turns
	 * every test into an unconditional match. Results accumulate in the caller's list in
	 * depth-first order.
	 */
	private void getActivity(String messageName, Sequence sequence, List<Activity> activities, boolean includeScopeAndSequence) {
		// A null sequence contributes nothing, so callers may pass missing bodies straight
		// through.
		if (sequence == null) return;
		
		Activity[] activity = sequence.getActivity();
		
		for (int i=0; i<activity.length; i++) {
			if (activity[i] instanceof Receive) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					// A Receive carries only a port name, so it matches when any operation on that
					// port uses the message.
					if (isMessageUsedByPort(((Receive)activity[i]).getPortName(), messageName)) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Invoke) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					if (isMessageUsedByPort(((Invoke)activity[i]).getPortName(), ((Invoke)activity[i]).getOperationName(), messageName)) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Transform) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					Transform transform = (Transform)activity[i];
					boolean found = false;
					if (transform.getInput() != null) {
						for (int ti=0; ti<transform.getInput().length; ti++) {
							// A Transform matches when any input, or failing that its output,
							// names the message or the variable exactly; the search name is
							// compared against both kinds of name.
							if (transform.getInput()[ti].getMessage() != null && messageName.equals(transform.getInput()[ti].getMessage())) {
								found = true;
								break;
							} else if (transform.getInput()[ti].getVariable() != null && messageName.equals(transform.getInput()[ti].getVariable())) {
								found = true;
								break;
							}
						}
					}
					if (!found && transform.getOutput() != null) {
						if (transform.getOutput().getMessage() != null && messageName.equals(transform.getOutput().getMessage())) {
							found = true;
						} else if (transform.getOutput().getVariable() != null && messageName.equals(transform.getOutput().getVariable())) {
							found = true;
						}
					}
					if (found) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Assign) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					Assign assign = (Assign)activity[i];
					// An Assign is checked on its source then its target, message name before
					// variable name; the first hit adds it, so it appears once.
					if (assign.getFrom() != null && messageName.equals(assign.getFrom().getMessage())) {
						activities.add(sequence.getActivity()[i]);
					} else if (assign.getFrom() != null && messageName.equals(assign.getFrom().getVariable())) {
						activities.add(sequence.getActivity()[i]);
					} else if (assign.getTo() != null && messageName.equals(assign.getTo().getMessage())) {
						activities.add(sequence.getActivity()[i]);
					} else if (assign.getTo() != null && messageName.equals(assign.getTo().getVariable())) {
						activities.add(sequence.getActivity()[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Alert) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					Alert alert = (Alert)activity[i];
					// Condition and cause are matched by substring, so a search for Order also
					// matches text that mentions OrderLine.
					if (alert.getCondition() != null && alert.getCondition().indexOf(messageName) != -1) {
						activities.add(activity[i]);
					} else if (alert.getCauseValue() != null && alert.getCauseValue().indexOf(messageName) != -1) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Trace) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					Trace trace = (Trace)activity[i];
					if (trace.getCondition() != null && trace.getCondition().indexOf(messageName) != -1) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Debug) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else {
					Debug trace = (Debug)activity[i];
					if (trace.getCondition() != null && trace.getCondition().indexOf(messageName) != -1) {
						activities.add(activity[i]);
					}
				}
			}
			else
			if (activity[i] instanceof Execute) {
				// Execute is added whatever the search name, so it shows up in every message
				// search result as well as in full listings.
				activities.add(activity[i]);
			}
			else
			if (activity[i] instanceof Pick) {
				// The Pick node itself is never added. Each onMessage branch and the onAlarm
				// branch is searched through its scope's sequence when it has a scope, otherwise
				// through its bare sequence.
				OnMessage[] onMessage = ((Pick)activity[i]).getOnMessage();
				for (int j=0; onMessage != null && j<onMessage.length; j++) {
					if (onMessage[j].getScope()!=null) {
						if (includeScopeAndSequence) {
							activities.add(onMessage[j].getScope());
							activities.add(onMessage[j].getScope().getSequence());
						}
						getActivity(messageName, onMessage[j].getScope().getSequence(), activities, includeScopeAndSequence);
					} else {
						if (includeScopeAndSequence) {
							activities.add(onMessage[j].getSequence());
						}
						getActivity(messageName, onMessage[j].getSequence(), activities, includeScopeAndSequence);
					}
				}
				OnAlarm onAlarm = ((Pick)activity[i]).getOnAlarm();
				if (onAlarm != null) {
					if (onAlarm.getScope() != null) {
						if (includeScopeAndSequence) {
							activities.add(onAlarm.getScope());
							activities.add(onAlarm.getScope().getSequence());
						}
						getActivity(messageName, onAlarm.getScope().getSequence(), activities, includeScopeAndSequence);
					} else {
						if (includeScopeAndSequence) {
							activities.add(onAlarm.getSequence());
						}
						getActivity(messageName, onAlarm.getSequence(), activities, includeScopeAndSequence);
					}
				}
			}
			else
			if (activity[i] instanceof Switch) {
				// The Switch node is listed only when listing everything; in a message search only
				// its matching case branches and inner activities are.
				if (messageName == null) {
					activities.add(activity[i]);
				}
				CaseBranch[] branch = ((Switch)activity[i]).getCaseBranch();
				for (int j=0; branch != null && j<branch.length; j++) {
					// A case branch is listed when listing everything, or when its condition
					// contains the name as a substring; its body is searched in both cases.
					if (messageName == null) {
						((List) activities).add(branch[j]);
					} else if (branch[j].getCondition().indexOf(messageName) != -1) {
						((List) activities).add(branch[j]);
					}
					if (branch[j].getScope() != null) {
						if (includeScopeAndSequence) {
							activities.add(branch[j].getScope());
							activities.add(branch[j].getScope().getSequence());
						}
						getActivity(messageName, branch[j].getScope().getSequence(), activities, includeScopeAndSequence);
					} else {
						if (includeScopeAndSequence) {
							activities.add(branch[j].getSequence());
						}
						getActivity(messageName, branch[j].getSequence(), activities, includeScopeAndSequence);
					}
				}
				Otherwise other = ((Switch)activity[i]).getOtherwise();
				// With no name, the otherwise is added when it is present.
				if (messageName == null && other != null) {
					((List) activities).add(other);
				}
				// The otherwise body is searched in both modes, through its scope when one is
				// present, otherwise through its bare sequence.
				if (other != null) {
					if (other.getScope() != null) {
						if (includeScopeAndSequence) {
							activities.add(other.getScope());
							activities.add(other.getScope().getSequence());
						}
						getActivity(messageName, other.getScope().getSequence(), activities, includeScopeAndSequence);
					} else {
						if (includeScopeAndSequence) {
							activities.add(other.getSequence());
						}
						getActivity(messageName, other.getSequence(), activities, includeScopeAndSequence);
					}
				}
			}
			else
			if (activity[i] instanceof Flow) {
				// A Flow holds its parallel bodies as either an array of scopes or an array of
				// sequences, with scopes taking priority; the Flow node itself is never added.
				if (((Flow)activity[i]).getScope() != null) {
					for (int j=0; j<((Flow)activity[i]).getScope().length; j++) {
						if (includeScopeAndSequence) {
							activities.add(((Flow)activity[i]).getScope()[j]);
							activities.add(((Flow)activity[i]).getScope()[j].getSequence());
						}
						getActivity(messageName, ((Flow)activity[i]).getScope()[j].getSequence(), activities, includeScopeAndSequence);
					}
				} else {
					for (int j=0; j<((Flow)activity[i]).getSequence().length; j++) {
						if (includeScopeAndSequence) {
							activities.add(((Flow)activity[i]).getSequence()[j]);
						}
						getActivity(messageName, ((Flow)activity[i]).getSequence()[j], activities, includeScopeAndSequence);
					}
				}
			}
			else
			if (activity[i] instanceof While) {
				// While, ForEach, RepeatUntil and If share one pattern. The node is listed when
				// listing everything or when its expression contains the name, and then its body
				// is searched through its scope or else its bare sequence.
				if (messageName == null) {
					activities.add(activity[i]);
				} else if (((While)activity[i]).getCondition().indexOf(messageName) != -1) {
					activities.add(activity[i]);
				}
				if (((While)activity[i]).getScope() != null) {
					if (includeScopeAndSequence) {
						activities.add(((While)activity[i]).getScope());
						activities.add(((While)activity[i]).getScope().getSequence());
					}
					getActivity(messageName, ((While)activity[i]).getScope().getSequence(), activities, includeScopeAndSequence);
				} else {
					if (includeScopeAndSequence) {
						activities.add(((While)activity[i]).getSequence());
					}
					getActivity(messageName, ((While)activity[i]).getSequence(), activities, includeScopeAndSequence);
				}
			}
			else
			if (activity[i] instanceof ForEach) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else if (((ForEach)activity[i]).getCounterValue().indexOf(messageName) != -1) {
					activities.add(activity[i]);
				}
				if (((ForEach)activity[i]).getScope() != null) {
					if (includeScopeAndSequence) {
						activities.add(((ForEach)activity[i]).getScope());
						activities.add(((ForEach)activity[i]).getScope().getSequence());
					}
					getActivity(messageName, ((ForEach)activity[i]).getScope().getSequence(), activities, includeScopeAndSequence);
				} else {
					if (includeScopeAndSequence) {
						activities.add(((ForEach)activity[i]).getSequence());
					}
					getActivity(messageName, ((ForEach)activity[i]).getSequence(), activities, includeScopeAndSequence);
				}
			}
			else
			if (activity[i] instanceof RepeatUntil) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else if (((RepeatUntil)activity[i]).getCondition().indexOf(messageName) != -1) {
					activities.add(activity[i]);
				}
				if (((RepeatUntil)activity[i]).getScope() != null) {
					if (includeScopeAndSequence) {
						activities.add(((RepeatUntil)activity[i]).getScope());
						activities.add(((RepeatUntil)activity[i]).getScope().getSequence());
					}
					getActivity(messageName, ((RepeatUntil)activity[i]).getScope().getSequence(), activities, includeScopeAndSequence);
				} else {
					if (includeScopeAndSequence) {
						activities.add(((RepeatUntil)activity[i]).getSequence());
					}
					getActivity(messageName, ((RepeatUntil)activity[i]).getSequence(), activities, includeScopeAndSequence);
				}
			}
			else
			if (activity[i] instanceof If) {
				if (messageName == null) {
					activities.add(activity[i]);
				} else if (((If)activity[i]).getCondition().indexOf(messageName) != -1) {
					activities.add(activity[i]);
				}
				if (((If)activity[i]).getScope() != null) {
					if (includeScopeAndSequence) {
						activities.add(((If)activity[i]).getScope());
						activities.add(((If)activity[i]).getScope().getSequence());
					}
					getActivity(messageName, ((If)activity[i]).getScope().getSequence(), activities, includeScopeAndSequence);
				} else {
					if (includeScopeAndSequence) {
						activities.add(((If)activity[i]).getSequence());
					}
					getActivity(messageName, ((If)activity[i]).getSequence(), activities, includeScopeAndSequence);
				}
			}
			else
			if (activity[i] instanceof Scope) {
				// A nested scope is searched like the root: its sequence, then each fault handler
				// body, then the alarm handler body. Unlike the root walk, the alarm handler's
				// containers are added here when includeScopeAndSequence is set.
				if (includeScopeAndSequence) {
					activities.add(activity[i]);
					activities.add(((Scope)activity[i]).getSequence());
				}
				getActivity(messageName, ((Scope)activity[i]).getSequence(), activities, includeScopeAndSequence);
				if (((Scope)activity[i]).getFaultHandler() != null) {
					for (int fi=0; fi<((Scope)activity[i]).getFaultHandler().length; fi++) {
						if (((Scope)activity[i]).getFaultHandler()[fi].getScope() != null) {
							if (includeScopeAndSequence) {
								activities.add(((Scope)activity[i]).getFaultHandler()[fi].getScope());
								activities.add(((Scope)activity[i]).getFaultHandler()[fi].getScope().getSequence());
							}
							getActivity(messageName, ((Scope)activity[i]).getFaultHandler()[fi].getScope().getSequence(), activities, includeScopeAndSequence);
						} else if (((Scope)activity[i]).getFaultHandler()[fi].getSequence() != null) {
							if (includeScopeAndSequence) {
								activities.add(((Scope)activity[i]).getFaultHandler()[fi].getSequence());
							}
							getActivity(messageName, ((Scope)activity[i]).getFaultHandler()[fi].getSequence(), activities, includeScopeAndSequence);
						}
					}
				}
				if (((Scope)activity[i]).getAlarmHandler() != null) {
					if (((Scope)activity[i]).getAlarmHandler().getScope() != null) {
						if (includeScopeAndSequence) {
							activities.add(((Scope)activity[i]).getAlarmHandler().getScope());
							activities.add(((Scope)activity[i]).getAlarmHandler().getScope().getSequence());
						}
						getActivity(messageName, ((Scope)activity[i]).getAlarmHandler().getScope().getSequence(), activities, includeScopeAndSequence);
					} else if (((Scope)activity[i]).getAlarmHandler().getSequence() != null) {
						if (includeScopeAndSequence) {
							activities.add(((Scope)activity[i]).getAlarmHandler().getSequence());
						}
						getActivity(messageName, ((Scope)activity[i]).getAlarmHandler().getSequence(), activities, includeScopeAndSequence);
					}
				}
			}
			else
			if (activity[i] instanceof Sequence) {
				// A directly nested sequence is added as a container when requested and then
				// searched in place.
				if (includeScopeAndSequence) {
					activities.add(activity[i]);
				}
				getActivity(messageName, (Sequence)activity[i], activities, includeScopeAndSequence);
			} else {
				// Any other activity type has no name to test, so it is listed only when listing
				// everything.
				if (messageName == null) {
					activities.add(activity[i]);
				}
			}
		}
	}
	
	/**
	 * Boolean counterpart of getActivity. It applies the same per-type tests but returns at the
	 * first match, and it ignores types it has no test for, Execute included. Where a node has
	 * both a scope and a bare sequence, both are searched, while getActivity takes only one of
	 * them.
	 */
	private boolean useMessage(String messageName, Sequence sequence) {
		if (sequence == null) return false;
		
		Activity[] activity = sequence.getActivity();
		
		for (int i=0; i<activity.length; i++) {
			if (activity[i] instanceof Receive) {
				if (isMessageUsedByPort(((Receive)activity[i]).getPortName(), messageName)) {
					return true;
				}
			}
			else
				if (activity[i] instanceof Invoke) {
					// As in getActivity, an Invoke is tested only against the operation it calls,
					// not every operation of its port.
					if (isMessageUsedByPort(((Invoke)activity[i]).getPortName(),
							((Invoke)activity[i]).getOperationName(),
							messageName)) {
						return true;
					}
				}
				else
					if (activity[i] instanceof Transform) {
						Transform transform = (Transform)activity[i];
						boolean found = false;
						if (transform.getInput() != null) {
							for (int ti=0; ti<transform.getInput().length; ti++) {
								if (transform.getInput()[ti].getMessage() != null && messageName.equals(transform.getInput()[ti].getMessage())) {
									found = true;
									break;
								} else if (transform.getInput()[ti].getVariable() != null && messageName.equals(transform.getInput()[ti].getVariable())) {
									found = true;
									break;
								}
							}
						}
						if (!found && transform.getOutput() != null) {
							if (transform.getOutput().getMessage() != null && messageName.equals(transform.getOutput().getMessage())) {
								found = true;
							} else if (transform.getOutput().getVariable() != null && messageName.equals(transform.getOutput().getVariable())) {
								found = true;
							}
						}
						if (found) {
							return true;
						}
					}
					else
						if (activity[i] instanceof Assign) {
							Assign assign = (Assign)activity[i];
							if (assign.getFrom() != null && messageName.equals(assign.getFrom().getMessage())) {
								return true;
							} else if (assign.getFrom() != null && messageName.equals(assign.getFrom().getVariable())) {
								return true;
							} else if (assign.getTo() != null && messageName.equals(assign.getTo().getMessage())) {
								return true;
							} else if (assign.getTo() != null && messageName.equals(assign.getTo().getVariable())) {
								return true;
							}
						}
						else
							if (activity[i] instanceof Alert) {
								Alert alert = (Alert)activity[i];
								if (alert.getCondition() != null && alert.getCondition().indexOf(messageName) != -1) {
									return true;
								} else if (alert.getCauseValue() != null && alert.getCauseValue().indexOf(messageName) != -1) {
									return true;
								}
							}
							else
								if (activity[i] instanceof Trace) {
									Trace trace = (Trace)activity[i];
									if (trace.getCondition() != null && trace.getCondition().indexOf(messageName) != -1) {
										return true;
									}
								}
								else
									if (activity[i] instanceof Debug) {
										Debug debug = (Debug)activity[i];
										if (debug.getCondition() != null && debug.getCondition().indexOf(messageName) != -1) {
											return true;
										}
									}
									else
										if (activity[i] instanceof Pick) {
											OnMessage[] onMessage = ((Pick)activity[i]).getOnMessage();
											// A branch's scope sequence is tried before its bare
											// sequence; the bare sequence needs no null guard
											// because this method returns false for a null
											// sequence.
											for (int j=0; onMessage != null && j<onMessage.length; j++) {
												if (onMessage[j].getScope()!=null) {
													if (useMessage(messageName, onMessage[j].getScope().getSequence())) {
														return true;
													}
												}
												if (useMessage(messageName, onMessage[j].getSequence())) {
													return true;
												}
											}
											OnAlarm onAlarm = ((Pick)activity[i]).getOnAlarm();
											if (onAlarm != null) {
												if (onAlarm.getScope() != null) {
													if (useMessage(messageName, onAlarm.getScope().getSequence())) {
														return true;
													}
												}
												if (onAlarm.getSequence() != null) {
													if (useMessage(messageName, onAlarm.getSequence())) {
														return true;
													}
												}
											}
										}
										else
											if (activity[i] instanceof Switch) {
												CaseBranch[] branch = ((Switch)activity[i]).getCaseBranch();
												for (int j=0; branch != null && j<branch.length; j++) {
													// A case branch whose condition mentions the name
													// counts as a use before its body is even searched.
													if (branch[j].getCondition().indexOf(messageName) != -1) {
														return true;
													}
													if (branch[j].getScope() != null) {
														if (useMessage(messageName, branch[j].getScope().getSequence())) {
															return true;
														}
													}
													if (branch[j].getSequence() != null) {
														if (useMessage(messageName, branch[j].getSequence())) {
															return true;
														}
													}
												}
												Otherwise other = ((Switch)activity[i]).getOtherwise();
												if (other != null) {
													if (other.getScope() != null) {
														if (useMessage(messageName, other.getScope().getSequence())) {
															return true;
														}
													}
													if (other.getSequence() != null) {
														if (useMessage(messageName, other.getSequence())) {
															return true;
														}
													}
												}
											}
											else
												if (activity[i] instanceof Flow) {
													// Flow bodies are its scopes when present, otherwise
													// its sequences, the same choice getActivity makes.
													if (((Flow)activity[i]).getScope() != null) {
														for (int j=0; j<((Flow)activity[i]).getScope().length; j++) {
															if (useMessage(messageName, ((Flow)activity[i]).getScope()[j].getSequence())) {
																return true;
															}
														}
													} else {
														for (int j=0; j<((Flow)activity[i]).getSequence().length; j++) {
															if (useMessage(messageName, ((Flow)activity[i]).getSequence()[j])) {
																return true;
															}
														}
													}
												}
												else
													if (activity[i] instanceof While) {
														if (((While)activity[i]).getCondition().indexOf(messageName) != -1) {
															return true;
														}
														if (((While)activity[i]).getScope() != null) {
															if (useMessage(messageName, ((While)activity[i]).getScope().getSequence())) {
																return true;
															}
														}
														if (((While)activity[i]).getSequence() != null) {
															if (useMessage(messageName, ((While)activity[i]).getSequence())) {
																return true;
															}
														}
													}
													else
														if (activity[i] instanceof ForEach) {
															if (((ForEach)activity[i]).getCounterValue().indexOf(messageName) != -1) {
																return true;
															}
															if (((ForEach)activity[i]).getScope() != null) {
																if (useMessage(messageName, ((ForEach)activity[i]).getScope().getSequence())) {
																	return true;
																}
															}
															if (((ForEach)activity[i]).getSequence() != null) {
																if (useMessage(messageName, ((ForEach)activity[i]).getSequence())) {
																	return true;
																}
															}
														}
														else
															if (activity[i] instanceof RepeatUntil) {
																if (((RepeatUntil)activity[i]).getCondition().indexOf(messageName) != -1) {
																	return true;
																}
																if (((RepeatUntil)activity[i]).getScope() != null) {
																	if (useMessage(messageName, ((RepeatUntil)activity[i]).getScope().getSequence())) {
																		return true;
																	}
																}
																if (((RepeatUntil)activity[i]).getSequence() != null) {
																	if (useMessage(messageName, ((RepeatUntil)activity[i]).getSequence())) {
																		return true;
																	}
																}
															}
															else
																if (activity[i] instanceof If) {
																	if (((If)activity[i]).getCondition().indexOf(messageName) != -1) {
																		return true;
																	}
																	if (((If)activity[i]).getScope() != null) {
																		if (useMessage(messageName, ((If)activity[i]).getScope().getSequence())) {
																			return true;
																		}
																	}
																	if (((If)activity[i]).getSequence() != null) {
																		if (useMessage(messageName, ((If)activity[i]).getSequence())) {
																			return true;
																		}
																	}
																}
																else
																	if (activity[i] instanceof Scope) {
																		// A nested scope is searched through its sequence,
																		// its fault handlers and its alarm handler in that
																		// order, stopping at the first hit.
																		if (useMessage(messageName, ((Scope)activity[i]).getSequence())) {
																			return true;
																		}
																		if (((Scope)activity[i]).getFaultHandler() != null) {
																			for (int fi=0; fi<((Scope)activity[i]).getFaultHandler().length; fi++) {
																				if (((Scope)activity[i]).getFaultHandler()[fi].getScope() != null) {
																					if (useMessage(messageName, ((Scope)activity[i]).getFaultHandler()[fi].getScope().getSequence())) {
																						return true;
																					}
																				}
																				if (((Scope)activity[i]).getFaultHandler()[fi].getSequence() != null) {
																					if (useMessage(messageName, ((Scope)activity[i]).getFaultHandler()[fi].getSequence())) {
																						return true;
																					}
																				}
																			}
																		}
																		if (((Scope)activity[i]).getAlarmHandler() != null) {
																			if (((Scope)activity[i]).getAlarmHandler().getScope() != null) {
																				if (useMessage(messageName, ((Scope)activity[i]).getAlarmHandler().getScope().getSequence())) {
																					return true;
																				}
																			}
																			if (((Scope)activity[i]).getAlarmHandler().getSequence() != null) {
																				if (useMessage(messageName, ((Scope)activity[i]).getAlarmHandler().getSequence())) {
																					return true;
																				}
																			}
																		}
																	}
																	else
																		if (activity[i] instanceof Sequence) {
																			if (useMessage(messageName, (Sequence)activity[i])) {
																				return true;
																			}
																		}
		}
		// Reached only when nothing in this sequence or anything nested below it uses the message.
		return false;
	}
	
	/**
	 * Total milliseconds spent in the timed searches since construction.
	 */
	public long getEllapsedTime() {
		return ellapsedTime;
	}
	
	/**
	 * Prints the option summary to standard error; main calls it for bad or missing arguments.
	 */
	public static void usage() {
		System.err.println("usage: -f <process.xml | process.ear> -c <activity | all | port | msg | var> [-n nom_a_rechercher][-q (quiet)]");
	}
	
	/**
	 * Command-line entry point. It reads the options, loads the process from an XML file or from
	 * META-INF/process.xml inside an .ear archive, and then runs one command: activity, all, port,
	 * msg or var. Any unrecognised argument prints usage and exits before anything is loaded.
	 */
	public static void main(String args[]) throws Exception {
		String cmd = "activity";
		String filename = null;
		String name = null;
		String uri = null;
		boolean quiet = false;
		boolean includeScopeAndSequence = false;
		
		for (int i=0; i<args.length; i++) {
			// An option that takes a value uses the next argument only when one exists. A trailing
			// -f, -n, -u or -c falls through to the final else and prints usage.
			if ("-f".equals(args[i]) && i<(args.length-1)) {
				filename = args[++i];
			}
			else
			if ("-n".equals(args[i]) && i<(args.length-1)) {
				name = args[++i];
			}
			else
			if ("-u".equals(args[i]) && i<(args.length-1)) {
				// -u limits the unnamed activity listing to messages whose URI contains this text.
				uri = args[++i];
			}
			else
			if ("-c".equals(args[i]) && i<(args.length-1)) {
				cmd = args[++i];
			}
			else
			if ("-q".equals(args[i])) {
				quiet = true;
			}
			else
			if ("-i".equals(args[i])) {
				// -i makes the all command include container scopes and sequences in its listing.
				includeScopeAndSequence = true;
			}
			else
			if ("-?".equals(args[i])) {
				usage();
				return;
			}
			else {
				usage();
				return;
			}
		}
		
		// The file is the one required option; every command needs a loaded process.
		if (filename == null) {
			usage();
			return;
		}
		
		File file = new File(filename);
		if (!file.exists()) {
			System.err.println(filename + " : file not found");
			usage();
			return;
		}
		if (!file.isFile()) {
			System.err.println(filename + " : is not a file");
			usage();
			return;
		}
		String processXml = null;
		
		// The .ear suffix test is case-sensitive; any other file name is read whole as process
		// XML.
		if (filename.endsWith(".ear")) {
			processXml = new String(JarUtility.getContent(file, "META-INF/process.xml"));
		} else {
			processXml = new String(FileContent.getContent(file));
		}
		
		zenvizo.process.bpel.Process process = new zenvizo.process.bpel.Process();
		process.load(processXml);
		
		ProcessSearchUtility pu = new ProcessSearchUtility(process);
		
		if ("activity".equalsIgnoreCase(cmd)) {
			if (name != null) {
				System.out.println ("Message [ "+name+" ]");
				// Prints the comma-separated port.operation list from getMessagePorts, which is
				// empty when no operation carries the message.
				System.out.println ("  Port(s) "+pu.getMessagePorts(name));
				System.out.println ("    ACTIVITE     SEQ  NOM");
				Activity[] list = pu.getActivitiesByMessage(name);
				if (list != null) {
					for (int i=0; i<list.length; i++) {
						// Type column: the simple class name padded on the right to 12 characters,
						// so Receive becomes Receive plus five spaces; longer names are left as
						// they are.
						String type = list[i].getClass().getName();
						int dot = type.lastIndexOf('.');
						if (dot != -1) {
							type = type.substring(dot+1);
						}
						while (type.length()<12) {
							type += " ";
						}
						// Sequence column padded on the left to 3 characters, so 7 prints as two
						// spaces then 7; wider numbers are not cut.
						String sn = ""+list[i].getSequenceNumber();
						while (sn.length()<3) {
							sn = " "+sn;
						}
						System.out.println ("  * "+type+" "+sn+"  [ "+list[i].getName()+" ]");
					}
				}
			} else {
				// Without -n every defined message except Environment is searched. A message is
				// printed only if it has matches and, when -u was given, its URI contains that
				// text.
				for (int j=0; j<process.getDefinitions().getMessage().length; j++) {
					if ("Environment".equals(process.getDefinitions().getMessage()[j].getName()))
						continue;
					Activity[] list = pu.getActivitiesByMessage(process.getDefinitions().getMessage()[j].getName());
					// The search runs before the URI test, so the printed elapsed time also covers
					// messages that the filter then hides.
					if (list != null && (uri==null || process.getDefinitions().getMessage()[j].getUri().indexOf(uri) != -1)) {
						System.out.println ("Message [ "+process.getDefinitions().getMessage()[j].getName()+" ]");
						System.out.println ("  Port(s) "+pu.getMessagePorts(process.getDefinitions().getMessage()[j].getName()));
						System.out.println ("    ACTIVITE     SEQ  NOM");
						for (int i=0; i<list.length; i++) {
							String type = list[i].getClass().getName();
							int dot = type.lastIndexOf('.');
							if (dot != -1) {
								type = type.substring(dot+1);
							}
							while (type.length()<12) {
								type += " ";
							}
							String sn = ""+list[i].getSequenceNumber();
							while (sn.length()<3) {
								sn = " "+sn;
							}
							System.out.println ("  * "+type+" "+sn+"  [ "+list[i].getName()+" ]");
						}
					}
				}
			}
			System.out.println("Ellapsed time : "+pu.getEllapsedTime()+" ms");
		} else if ("all".equalsIgnoreCase(cmd)) {
			// Lists the whole tree in pre-order, with the same type and sequence columns as the
			// activity command.
			Activity[] list = pu.getAllActivities(includeScopeAndSequence);
			System.out.println ("    ACTIVITE     SEQ  NOM");
			for (int i=0; list != null && i<list.length; i++) {
				String type = list[i].getClass().getName();
				int dot = type.lastIndexOf('.');
				if (dot != -1) {
					type = type.substring(dot+1);
				}
				while (type.length()<12) {
					type += " ";
				}
				String sn = ""+list[i].getSequenceNumber();
				while (sn.length()<3) {
					sn = " "+sn;
				}
				// A non-blank description is appended, trimmed and in parentheses; a null or blank
				// one adds nothing.
				String descr = list[i].getDescription();
				if (descr != null && descr.trim().length()>0) {
					descr = " ("+descr.trim()+")";
				} else {
					descr = "";
				}
				System.out.println ("  * "+type+" "+sn+"  [ "+list[i].getName()+" ]"+descr);
			}
			System.out.println("Ellapsed time : "+pu.getEllapsedTime()+" ms");
		} else if ("port".equalsIgnoreCase(cmd)) {
			Port[] ports = pu.process.getDefinitions().getPort();
			for (int i=0; i<ports.length; i++) {
				// Here -n selects ports by name, ignoring case. Only ports with at least one used
				// operation are printed, with the used and total operation counts.
				if (name == null || ports[i].getName().equalsIgnoreCase(name)) {
					Operation[] operations = pu.getUsedOperations(ports[i]);
					if (operations != null) {
						System.out.println("PORT '"+ports[i].getName()+" : "+operations.length+" operations used / "+ports[i].getOperation().length+" total");
						for (int j=0; j<operations.length; j++) {
							if (quiet) {
								// Quiet mode shortens operation names by removing common package
								// prefixes. replaceAll takes regular expressions, so each dot in
								// these patterns matches any character.
								System.out.println("  "+(j+1)+". "+operations[j].getName().replaceAll("java.lang.","").replaceAll("javax.xml.rpc.holders.","").replaceAll("java.util.",""));
							} else {
								System.out.println("  "+(j+1)+". "+operations[j].getName());
							}
						}
					}
				}
			}
			System.out.println("Ellapsed time : "+pu.getEllapsedTime()+" ms");
		}
		else if ("msg".equalsIgnoreCase(cmd)) {
			// Lists every message defined in the process with its URI, numbered from 1.
			if (process.getDefinitions().getMessage() != null) {
				System.out.println ("MESSAGES :");
				for (int i=0; i<process.getDefinitions().getMessage().length; i++) {
					System.out.println("  "+(i+1)+". "+process.getDefinitions().getMessage()[i].getName()+"  "+process.getDefinitions().getMessage()[i].getUri());
				}
			}
		}
		else if ("var".equalsIgnoreCase(cmd)) {
			// Lists every defined variable with its message type and type, numbered from 1.
			if (process.getDefinitions().getVariable() != null) {
				System.out.println ("VARIABLES :");
				for (int i=0; i<process.getDefinitions().getVariable().length; i++) {
					System.out.println("  "+(i+1)+". "+process.getDefinitions().getVariable()[i].getName()
							+"  "+process.getDefinitions().getVariable()[i].getMessageType()
							+" ("+process.getDefinitions().getVariable()[i].getType()+")");
				}
			}
		} else {
			// Any other command name is reported on standard error, after the process has already
			// been loaded.
			System.err.println(cmd+": command not supported");
		}
	}
	
	/**
	 * Builds a comma-separated list of port.operation entries, in port then operation order, for
	 * every operation whose input or output is the named message. Because of the else-if, an
	 * operation with the name as both input and output is listed once. Package prefixes are
	 * removed from the operation name, so an operation send(java.lang.String) on port P appears as
	 * P.send(String).
	 */
	private String getMessagePorts(String name) {
		StringBuilder sb = new StringBuilder();
		Port [] ports = process.getDefinitions().getPort();
		for (int i=0; i<ports.length; i++) {
			Operation[] operations = ports[i].getOperation();
			if (operations != null) {
				for (int j=0; j<operations.length; j++) {
					if (name.equals(operations[j].getInput())) {
						// The separator goes before every entry after the first, so the list never
						// starts or ends with a comma.
						if (sb.length()>0) sb.append(", ");
						String op = operations[j].getName();
						op = op.replaceAll("java.lang.", "").replaceAll("javax.xml.rpc.holders.", "").replaceAll("java.util.", "");
						sb.append(ports[i].getName()+"."+op);
					} 
					else if (name.equals(operations[j].getOutput())) {
						if (sb.length()>0) sb.append(", ");
						String op = operations[j].getName();
						op = op.replaceAll("java.lang.", "").replaceAll("javax.xml.rpc.holders.", "").replaceAll("java.util.", "");
						sb.append(ports[i].getName()+"."+op);
					}
				}
			}
		}
		return sb.toString();
	}
}
