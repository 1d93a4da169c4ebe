package zenvizo.process;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.CaseBranch;
import zenvizo.process.bpel.Flow;
import zenvizo.process.bpel.ForEach;
import zenvizo.process.bpel.If;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Otherwise;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.RepeatUntil;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Switch;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.While;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.ClassVersion;

@ClassVersion(date = {"12/11/2009","02/04/2010","11/05/2010","23/06/2010","28/01/2011","25/02/2011","11/05/2012","11/01/2013","18/07/2013","15/10/2013","21/10/2014","17/12/2014","21/01/2015","03/02/2015","04/08/2016","20/02/2019","14/01/2021","17/01/2022"}, reason = {"Data Queue port","HprimNet port","MessageReader / MessageWriter","B2Noemie port","major upgrade : all activities are processed","add extra-doc.html at begining of document (if exists)","handle null condition","handle error on output port with initial=true :-/","more details for queues + model inserted in pdf + new activities","notification list with emails","use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor","setOutputDir()","generates documentation for every linked-process","bug fixed for linked-process gw","handle URLParser exception + search for global URL resources","add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)","correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader","add error source for processPorts()"})

public class DocGenerator {

// The bundle is loaded once, for the default locale at class load time. Changing the locale later
// does not affect it.
static ResourceBundle resBundle = ResourceBundle.getBundle("zenvizo.process.docgenerator", Locale.getDefault());
private zenvizo.process.bpel.Process process;
private Resources resources;
private Resources jbresources;
boolean french;
boolean debug;




// Walks a sequence depth-first and records Receive, Pick, Invoke, Transform and Alert activities
// by sequence number. Activities sharing a number overwrite each other, so the one visited last
// wins.
private void getActivity(Sequence sequence, Map<Integer, Activity> act) {
	if (sequence == null) return;
	Activity[] activity = sequence.getActivity();
	for (int i=0; i<activity.length; i++) {
		if (activity[i] instanceof Receive) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		// A Pick is the only activity that is both recorded and descended into. Each branch uses
		// its scope's sequence when it has a scope, and otherwise its own sequence.
		if (activity[i] instanceof Pick) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
			OnMessage[] onMessage = ((Pick)activity[i]).getOnMessage();
			for (int j=0; onMessage!=null && j<onMessage.length; j++) {
				if (onMessage[j].getScope() != null) {
					getActivity(onMessage[j].getScope().getSequence(), act);
				}
				else {
					getActivity(onMessage[j].getSequence(), act);
				}
			}
			OnAlarm onAlarm = ((Pick)activity[i]).getOnAlarm();
			if (onAlarm != null) {
				if (onAlarm.getScope() != null) {
					getActivity(onAlarm.getScope().getSequence(), act);
				}
				else {
					getActivity(onAlarm.getSequence(), act);
				}
			}
		}
		else {
		if (activity[i] instanceof Invoke) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		if (activity[i] instanceof Transform) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		if (activity[i] instanceof Alert) {
			act.put(activity[i].getSequenceNumber(), activity[i]);
		}
		else {
		// Switch and the loop and If containers are never recorded themselves. Only the activities
		// nested inside them reach the map.
		if (activity[i] instanceof Switch) {
			CaseBranch[] branch = ((Switch)activity[i]).getCaseBranch();
			for (int j=0; branch!=null && j<branch.length; j++) {
				if (branch[j].getScope() != null) {
					getActivity(branch[j].getScope().getSequence(), act);
				}
				else {
					getActivity(branch[j].getSequence(), act);
				}
			}
			Otherwise other = ((Switch)activity[i]).getOtherwise();
			if (other != null) {
				if (other.getScope() != null) {
					getActivity(other.getScope().getSequence(), act);
				}
				else {
					getActivity(other.getSequence(), act);
				}
			}
		}
		else {
		if (activity[i] instanceof Flow) {
			// When the Flow has a scope array, its plain sequences are not visited. Otherwise
			// getSequence() must return an array, because it is read without a null check.
			if (((Flow)activity[i]).getScope() != null) {
				for (int j=0; j<((Flow)activity[i]).getScope().length; j++) {
					getActivity(((Flow)activity[i]).getScope()[j].getSequence(), act);
				}
			}
			else {
				for (int j=0; j<((Flow)activity[i]).getSequence().length; j++) {
					getActivity(((Flow)activity[i]).getSequence()[j], act);
				}
			}
		}
		else {
		if (activity[i] instanceof While) {
			if (((While)activity[i]).getScope() != null) {
				getActivity(((While)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((While)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof ForEach) {
			if (((ForEach)activity[i]).getScope() != null) {
				getActivity(((ForEach)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((ForEach)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof RepeatUntil) {
			if (((RepeatUntil)activity[i]).getScope() != null) {
				getActivity(((RepeatUntil)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((RepeatUntil)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof If) {
			if (((If)activity[i]).getScope() != null) {
				getActivity(((If)activity[i]).getScope().getSequence(), act);
			}
			else {
				getActivity(((If)activity[i]).getSequence(), act);
			}
		}
		else {
		if (activity[i] instanceof Scope) {
			getActivity(((Scope)activity[i]).getSequence(), act);
		}
		else {
		if (activity[i] instanceof Sequence) {
			getActivity((Sequence)activity[i], act);
		}
		}}}}}}}}}}}}
	}
}

// Returns the name of the first Receive bound to the port, or null when none matches.
private String getActivity(String portName) {
	Activity[] activity = process.getReceive();
	for (int i=0; i<activity.length; i++) {
		if (activity[i] instanceof Receive) {
			Receive rcv = (Receive)activity[i];
			if (rcv.getPortName().equals(portName)) return activity[i].getName();
		}
	}
	return null;
}

// Resolves a JDBC resource name to a database name. It checks the local resources before the
// jbresources set, then tries the "databaseName" property, then the last path segment of "url".
// Any failure returns the name it was given.
private String getDataBase(String jdbc) {
	try {
		JdbcSource src = resources.getJdbcSource(jdbc);
		if (src == null) src = jbresources.getJdbcSource(jdbc);
		if (src == null) return jdbc;
		ConfigProperty[] cp = src.getConfigProperty();
		String s = (String)ConfigProperty.getValue("databaseName", cp);
		if (s != null) return s;
		s = (String)ConfigProperty.getValue("url", cp);
		if (s == null) return jdbc;
		int slash = s.lastIndexOf('/');
		if (slash != -1) s = s.substring(slash + 1);
		return s;
	}
	catch (Exception e) {
		System.err.println("error getDataBase("+jdbc+")");
		e.printStackTrace();
		return jdbc;
	}
}

private String getDuration(long t) {
	StringBuilder sb = new StringBuilder("");
	long day, hour, min, sec;

	// Breaks the milliseconds into units from largest to smallest, subtracting each one before
	// computing the next. For example, 90061001 gives "1 day 1 hour 1 minute 1 second", with no
	// spaces between the units.
	day = t / (24*3600*1000);
	if (day > 0) {
		sb.append(day).append(" ").append(getString("day"));
		// The plural is formed by adding "s" to the bundle text, whatever the language.
		if (day>1) sb.append("s");
		t -= (day * (24*3600*1000));
	}

	hour = t / (3600*1000);
	if (hour > 0) {
		sb.append(hour).append(" ").append(getString("hour"));
		if (hour>1) sb.append("s");
		t -= (hour * (3600*1000));
	}

	min = t / (60*1000);
	if (min > 0) {
		sb.append(min).append(" ").append(getString("minute"));
		if (min>1) sb.append("s");
		t -= (min * (60*1000));
	}

	sec = t / 1000;
	if (sec > 0) {
		sb.append(sec).append(" ").append(getString("second"));
		if (sec>1) sb.append("s");
		t -= (sec * 1000);
	}

	// Leftover milliseconds are shown only when every larger unit was zero. For example, 1500
	// gives "1 second", while 500 gives "500 ms". A zero or negative value also lands here.
	if (sb.length() == 0) sb.append(t).append(" ms");
	return sb.toString();
}

private String getString(String key) {
	try {
		// Keys are looked up with a "DocGenerator." prefix. A missing key returns the bare key, or
		// the key in brackets when debug is on.
		String ret = resBundle.getString("DocGenerator."+key);
		if (ret != null) return ret;
		else {
			System.err.println("MissingResourceException [DocGenerator."+key+"]");
			if (!debug) return key;
			return "[ "+key+" ]";
		}
	} catch (Exception e) {
		System.err.println("MissingResourceException [DocGenerator."+key+"]");
		if (debug) return "[ "+key+" ]";
		return key;
	}
}

// Unlike getString, this adds no prefix and ignores debug. A missing key is logged and returned
// unchanged.
private String getResourceString(String key) {
	String ret = null;
	try {
		ret = resBundle.getString(key);
	} catch (Exception e) {}
	if (ret == null) {
		System.err.println("MissingResourceException [" + key + "]");
		ret = key;
	}
	return ret; 
}

private String getDescription(String s) {
	if (french) return s;
	return s;
}



}
