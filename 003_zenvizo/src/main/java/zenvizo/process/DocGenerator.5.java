package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Phrase;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.Assign;
import zenvizo.process.bpel.Call;
import zenvizo.process.bpel.CaseBranch;
import zenvizo.process.bpel.Debug;
import zenvizo.process.bpel.Empty;
import zenvizo.process.bpel.Execute;
import zenvizo.process.bpel.Flow;
import zenvizo.process.bpel.ForEach;
import zenvizo.process.bpel.If;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Otherwise;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.RepeatUntil;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Switch;
import zenvizo.process.bpel.Terminate;
import zenvizo.process.bpel.Throw;
import zenvizo.process.bpel.Trace;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.Wait;
import zenvizo.process.bpel.While;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = { "12/11/2009", "02/04/2010", "11/05/2010",
		"23/06/2010", "28/01/2011", "25/02/2011", "11/05/2012", "11/01/2013",
		"18/07/2013", "15/10/2013", "21/10/2014", "17/12/2014", "21/01/2015",
		"03/02/2015", "04/08/2016", "20/02/2019", "14/01/2021", "17/01/2022" }, reason = {
		"Data Queue port", "HprimNet port",
		"MessageReader / MessageWriter",
		"B2Noemie port", "major upgrade : all activities are processed",
		"add extra-doc.html at begining of document (if exists)",
		"handle null condition",
		"handle error on output port with initial=true :-/",
		"more details for queues + model inserted in pdf + new activities",
		"notification list with emails",
		"use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor",
		"setOutputDir()", "generates documentation for every linked-process",
		"bug fixed for linked-process gw",
		"handle URLParser exception + search for global URL resources",
		"add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)",
		"correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader",
		"add error source for processPorts()"
})
public class DocGenerator {
// begin listing bpel fonts
	Font font = FontFactory.getFont("Helvetica", 10f, Font.NORMAL);
	Font bold = FontFactory.getFont("Helvetica", 10f, Font.BOLD);
	Font italic = FontFactory.getFont("Helvetica", 10f, Font.ITALIC);

	/** Comment font */
	Font fontComment = FontFactory
			.getFont("Helvetica", 10f, Font.NORMAL, green);
	Font boldComment = FontFactory.getFont("Helvetica", 10f, Font.BOLD, green);
	Font italicComment = FontFactory.getFont("Helvetica", 10f, Font.ITALIC,
			green);

	/** Error font */
	Font fontError = FontFactory.getFont("Helvetica", 10f, Font.NORMAL, red);
	Font boldError = FontFactory.getFont("Helvetica", 10f, Font.BOLD, red);
	Font italicError = FontFactory.getFont("Helvetica", 10f, Font.ITALIC, red);
	Font activityNameFont = FontFactory.getFont("Helvetica", 10f, Font.BOLD,
			activityNameColor);
	Font activityTypeFont = FontFactory.getFont("Helvetica", 10f, Font.BOLD,
			activityTypeColor);
	/** Attribute font */
	Font conditionFont1 = FontFactory.getFont("Helvetica", 10f, Font.BOLD,
			conditionColor);
	Font conditionFont2 = FontFactory.getFont("Helvetica", 10f, Font.ITALIC,
			conditionColor);

	// end listing
	MyParagraph p;

	// Chunk wrapper that turns a null text into "", so model fields that may be null (names,
	// descriptions) can be passed straight in without a null check at each call site.
	class MyChunk extends Chunk {
		/**
		 * @param content
		 *            the String, null is taken as empty
		 */
		MyChunk(String content) {
			super(content == null ? "" : content);
		}

		/**
		 * @param content
		 *            the String, null is taken as empty
		 * @param fnt
		 *            the Font
		 */
		MyChunk(String content, Font fnt) {
			super(content == null ? "" : content, fnt);
		}
	}

	// Phrase wrapper with the same null-to-empty rule as MyChunk; the no-argument form builds an
	// empty phrase that chunks are added to afterwards.
	class MyPhrase extends Phrase {
		MyPhrase() {
			super();
		}

		/**
		 * @param string
		 *            the String, null is taken as empty
		 */
		MyPhrase(String string) {
			super(string == null ? "" : string);
		}

		/**
		 * @param string
		 *            the String, null is taken as empty
		 * @param font
		 *            the Font
		 */
		MyPhrase(String string, Font font) {
			super(string == null ? "" : string, font);
		}
	}

	/**
	 * Add to the List the list of activities inside a Sequence
	 * 
	 * @param sequence
	 *            : the sequence of activities to parse to fill in the list
	 * @param ports
	 *            : the list of ports to seek in the activities
	 * @param scopeList
	 *            : the List to fill in
	 * @param isfault
	 *            : set to true if this sequence is a faultHandler
	 */
	private void getSequenceActivities(Sequence sequence, Port[] ports,
			List scopeList, boolean isfault) {
		// A missing sequence adds nothing, so callers may pass optional sequences (for example a
		// fault handler without one) directly.
		if (sequence == null)
			return;
		Activity[] activity = sequence.getActivity();

		for (int i = 0; i < activity.length; i++) {
			Font cfont;
			Font cbold;
			Font citalic;
			Font actNameFnt;
			Font actTypeFnt;
			Font conditionFnt1;
			Font conditionFnt2;
			// A commented-out activity is drawn fully in the comment fonts, even inside a fault
			// handler; otherwise only the body and type fonts turn to the error fonts when isfault
			// is set, while name and condition fonts stay the same.
			if (activity[i].getCommentOut()) {
				cfont = fontComment;
				cbold = boldComment;
				citalic = italicComment;
				actNameFnt = boldComment;
				actTypeFnt = boldComment;
				conditionFnt1 = italicComment;
				conditionFnt2 = italicComment;
			} else {
				actNameFnt = activityNameFont;
				conditionFnt1 = conditionFont1;
				conditionFnt2 = conditionFont2;
				if (isfault) {
					cfont = fontError;
					cbold = boldError;
					citalic = italicError;
					actTypeFnt = boldError;
				} else {
					cfont = font;
					cbold = bold;
					citalic = italic;
					actTypeFnt = activityTypeFont;
				}
			}
			// Simple activities are rendered by getActivityDocumentation in the final else branch;
			// only the structured activities below (Switch, If, Pick, Flow, loops, Sequence,
			// Scope) are expanded here into nested lists. An activity type that is in neither
			// group adds nothing to the list.
			if (!(activity[i] instanceof Receive)
					&& !(activity[i] instanceof Invoke)
					&& !(activity[i] instanceof Alert)
					&& !(activity[i] instanceof Assign)
					&& !(activity[i] instanceof Throw)
					&& !(activity[i] instanceof Terminate)
					&& !(activity[i] instanceof Empty)
					&& !(activity[i] instanceof Wait)
					&& !(activity[i] instanceof Execute)
					&& !(activity[i] instanceof Call)
					&& !(activity[i] instanceof Debug)
					&& !(activity[i] instanceof Trace)
					&& !(activity[i] instanceof Transform)) {

				if (activity[i] instanceof Switch) {
					// The two-argument-plus-indent List is a numbered list with lettered items and
					// a 15 point indent, used for branch lists; the plain List(true, 15) form used
					// for bodies is numbered.
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Switch") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					branchItem.add(branchList);
					scopeList.add(branchItem);
					CaseBranch[] branch = ((Switch) activity[i])
							.getCaseBranch();
					// A null case array is treated as no branches. A branch is drawn from its
					// scope when it has one, otherwise from its sequence, which must then be
					// non-null.
					for (int j = 0; branch != null && j < branch.length; j++) {
						if (branch[j].getScope() != null) {
							Scope scope = branch[j].getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Branch") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getName(), actNameFnt));
							if (!StringUtility
									.isEmpty(branch[j].getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getDescription().trim(),
										citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getResourceString("condition")
									+ " : ", conditionFnt1));
							// The branch condition is trimmed without a null check, so a case
							// branch must carry a condition here, unlike If, which prints a marker
							// for a null condition.
							p.add(new MyChunk(branch[j].getCondition().trim(),
									conditionFnt2));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Scope") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getScope().getName(),
									actNameFnt));
							// Only a separator is added here; the scope's own description is
							// written later by addScopeComment into the item. The scope's sequence
							// must be non-null for this test.
							if (!StringUtility.isEmpty(scope.getDescription())
									|| !StringUtility.isEmpty(scope
											.getSequence().getDescription()))
								p.add(" : ");
							ListItem item = new ListItem(p);
							branchList.add(item);

							// The scope comment is added before the child list so that it appears
							// between the header and the nested activities.
							addScopeComment(branch[j].getScope(), isfault, item);
							List newScope = new List(true, 15);
							item.add(newScope);
							getSequenceActivities(branch[j].getScope()
									.getSequence(), ports, newScope, isfault);
							// faulthandler de el scope
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getScope().getSequence(),
												ports, faultScope, true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								// The fault handler entry is appended after the scope's
								// activities, so it is listed last inside the scope.
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Branch") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getName(), actNameFnt));
							if (!StringUtility
									.isEmpty(branch[j].getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getDescription().trim(),
										citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getResourceString("condition")
									+ " : ", conditionFnt1));
							p.add(new MyChunk(branch[j].getCondition().trim(),
									conditionFnt2));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Sequence") + " ",
									actTypeFnt));
							p.add(new MyChunk(branch[j].getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(branch[j].getSequence()
									.getDescription()))
								p.add(new MyChunk(" : "
										+ branch[j].getSequence()
												.getDescription().trim(),
										citalic));

							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(branch[j].getSequence(),
									ports, newSequence, isfault);
						}
					}
					// traitement du Otherwise
					Otherwise other = ((Switch) activity[i]).getOtherwise();
					// Otherwise is optional and is drawn after all case branches, with the same
					// scope-or-sequence choice as a case branch.
					if (other != null) {
						if (other.getScope() != null) {
							Scope scope = other.getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Otherwise") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getName(), actNameFnt));
							if (!StringUtility.isEmpty(other.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getDescription().trim(), citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Scope") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getScope().getName(),
									actNameFnt));
							// Unlike the case branch, only the scope description decides the
							// separator here, not the scope's sequence description.
							if (!StringUtility.isEmpty(scope.getDescription()))
								p.add(" : ");
							ListItem item = new ListItem(p);
							branchList.add(item);

							addScopeComment(other.getScope(), isfault, item);

							List newScope = new List(true, 15);
							item.add(newScope);
							getSequenceActivities(other.getScope().getSequence(),
									ports, newScope, isfault);
							// faulthandler de el scope
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int j = 0; j < scope.getFaultHandler().length; j++) {
									if (scope.getFaultHandler()[j].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j].getScope()
												.getSequence(), ports,
												faultScope, true);
									else if (scope.getFaultHandler()[j]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Otherwise") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getName(), actNameFnt));
							if (!StringUtility.isEmpty(other.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getDescription().trim(), citalic));
							p.add(new MyChunk("\r\n"));
							p.add(new MyChunk(getString("Sequence") + " ",
									actTypeFnt));
							p.add(new MyChunk(other.getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(other.getSequence()
									.getDescription()))
								p.add(new MyChunk(" : "
										+ other.getSequence().getDescription()
												.trim(), citalic));
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(other.getSequence(), ports,
									newSequence, isfault);
						}
					}
				} else if (activity[i] instanceof If) {
					List ifList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("If") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					// A null If condition is printed as a visible marker instead of failing, so an
					// incomplete model still yields a document.
					if (((If) activity[i]).getCondition() != null)
						sp.add(new MyChunk(((If) activity[i]).getCondition(),
								conditionFnt2));
					else
						sp.add(new MyChunk("/!\\ null /!\\", conditionFnt2));
					ListItem ifItem = new ListItem(sp);
					scopeList.add(ifItem);
					// When the If has a scope, the scope description is framed as " (...)" if the
					// If has its own description, or introduced by " : " otherwise;
					// getScopeActivities is expected to write that description into ifItem between
					// the opening and closing marks.
					if (((If) activity[i]).getScope() != null) {
						// if a condition + un description de If + Un desc de
						// scope
						if (!StringUtility.isEmpty(((If) activity[i]).getScope()
								.getDescription())) {
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(new MyChunk(" ("));
							else
								ifItem.add(new MyChunk(" : "));
						}
						Scope scope = ((If) activity[i]).getScope();
						getScopeActivities(scope, ports, ifList, isfault, ifItem);
						// if a condition + un description de If + Un desc de
						// scope
						if (!StringUtility.isEmpty(((If) activity[i]).getScope()
								.getDescription())
								&& !StringUtility.isEmpty(((If) activity[i])
										.getDescription()))
							ifItem.add(new MyChunk(")"));
						// The body list is attached only after the closing parenthesis so the
						// description text stays on the header line.
						ifItem.add(ifList);
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							// Here the fault handler goes into the body list itself, so it follows
							// the body activities at the same level.
							ifList.add(item2);
						}
					} else {
						// Without a scope the If must have a sequence; its description is framed
						// the same way, written directly here.
						if (!StringUtility.isEmpty(((If) activity[i]).getSequence()
								.getDescription())) {
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(" (");
							else
								ifItem.add(" : ");
							ifItem.add(new MyChunk(((If) activity[i]).getSequence()
									.getDescription(), citalic));
							if (!StringUtility.isEmpty(((If) activity[i])
									.getDescription()))
								ifItem.add(")");
						}
						getSequenceActivities(((If) activity[i]).getSequence(),
								ports, ifList, isfault);
						ifItem.add(ifList);
					}
				} else if (activity[i] instanceof Pick) {
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Pick") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					branchItem.add(branchList);
					scopeList.add(branchItem);
					OnMessage[] onMessage = ((Pick) activity[i]).getOnMessage();
					// A null onMessage array means no message branches. Each branch is drawn from
					// its scope if present, else from its sequence.
					for (int j = 0; onMessage != null && j < onMessage.length; j++) {
						if (onMessage[j].getScope() != null) {
							Scope scope = onMessage[j].getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " "
									+ getString("OnMessage") + " ",
									actTypeFnt));
							p.add(new MyChunk(onMessage[j].getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onMessage[j]
									.getDescription()))
								p.add(new MyChunk(" : "
										+ onMessage[j].getDescription(),
										citalic));
							if (!StringUtility.isEmpty(scope.getDescription())
									|| !StringUtility.isEmpty(scope
											.getSequence().getDescription())) {
								if (!StringUtility.isEmpty(onMessage[j]
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
							}
							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							item.add(newScope);
							branchList.add(item);
							// getScopeActivities runs after the item is already in the branch
							// list, so the filled body shows up in place.
							getScopeActivities(onMessage[j].getScope(), ports,
									newScope, isfault, item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getScope().getSequence(),
												ports, faultScope, true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " "
									+ getString("OnMessage") + " ",
									actTypeFnt));
							p.add(new MyChunk(onMessage[j].getSequence()
									.getName(), actNameFnt));
							if (!StringUtility.isEmpty(onMessage[j]
									.getDescription()))
								p.add(new MyChunk(" : "
										+ onMessage[j].getDescription(),
										citalic));
							if (!StringUtility.isEmpty(onMessage[j]
									.getSequence().getDescription())) {
								if (!StringUtility.isEmpty(onMessage[j]
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
								p
										.add(new MyChunk(onMessage[j]
												.getSequence().getDescription(),
												citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(onMessage[j].getSequence(),
									ports, newSequence, isfault);
						}
					}
					OnAlarm onAlarm = ((Pick) activity[i]).getOnAlarm();
					if (onAlarm != null) {
						if (onAlarm.getScope() != null) {
							Scope scope = onAlarm.getScope();
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " "
									+ getString("OnAlarm") + " ", actTypeFnt));
							p.add(new MyChunk(onAlarm.getScope().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onAlarm.getDescription()))
								p.add(new MyChunk(" : "
										+ onAlarm.getDescription(), citalic));
							// condition d'affichage
							if (!StringUtility.isEmpty(onAlarm.getDescription())) {
								if (StringUtility.isEmpty(onAlarm
										.getDescription())
										&& StringUtility.isEmpty(onAlarm
												.getSequence().getDescription()))
									p.add(" : ");
								else
									p.add("\r\n");
							}
							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							// Here the scope body is filled before newScope is attached to the
							// item, which is the reverse of the onMessage order; both give the
							// same final tree.
							getScopeActivities(onAlarm.getScope(), ports, newScope,
									isfault, item);
							item.add(newScope);
							branchList.add(item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int j = 0; j < scope.getFaultHandler().length; j++) {
									if (scope.getFaultHandler()[j].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j].getScope()
												.getSequence(), ports,
												faultScope, true);
									else if (scope.getFaultHandler()[j]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[j]
												.getSequence(), ports,
												faultScope, true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(
										getString("FaultHandler"), boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						} else {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " "
									+ getString("OnAlarm") + " ", actTypeFnt));
							p.add(new MyChunk(onAlarm.getSequence().getName(),
									actNameFnt));
							if (!StringUtility.isEmpty(onAlarm.getDescription()))
								p.add(new MyChunk(" : "
										+ onAlarm.getDescription(), citalic));
							if (!StringUtility.isEmpty(onAlarm.getSequence()
									.getDescription())) {
								if (!StringUtility.isEmpty(onAlarm
										.getDescription()))
									p.add("\r\n");
								else
									p.add(" : ");
								p.add(new MyChunk(onAlarm.getSequence()
										.getDescription(), citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(onAlarm.getSequence(), ports,
									newSequence, isfault);
						}
					}
				} else if (activity[i] instanceof Flow) {
					List branchList = new List(true, true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Flow") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem branchItem = new ListItem(sp);
					branchItem.add(branchList);
					scopeList.add(branchItem);
					if (((Flow) activity[i]).getScope() != null) {
						// Flow scopes are walked from the last to the first, so they appear in
						// reverse array order; all scopes come before all sequences, which are
						// also reversed.
						for (int j = ((Flow) activity[i]).getScope().length - 1; j >= 0; j--) {
							Scope scope = ((Flow) activity[i]).getScope()[j];
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Scope") + " ", actTypeFnt));
							p.add(new MyChunk(
									((Flow) activity[i]).getScope()[j].getName(),
									actNameFnt));

							ListItem item = new ListItem(p);
							List newScope = new List(true, 15);
							item.add(newScope);
							branchList.add(item);
							getScopeActivities(((Flow) activity[i]).getScope()[j],
									ports, newScope, isfault, item);
							if (scope.getFaultHandler() != null) {
								List faultScope = new List(true, true, 15);
								for (int jj = 0; jj < scope.getFaultHandler().length; jj++) {
									if (scope.getFaultHandler()[jj].getScope() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj].getScope()
												.getSequence(), ports, faultScope,
												true);
									else if (scope.getFaultHandler()[jj]
											.getSequence() != null)
										getSequenceActivities(scope
												.getFaultHandler()[jj]
												.getSequence(), ports, faultScope,
												true);
								}
								MyPhrase p2 = new MyPhrase("", fontError);
								p2.add(new MyChunk(getString("FaultHandler"),
										boldError));
								ListItem item2 = new ListItem(p2);
								item2.add(faultScope);
								newScope.add(item2);
							}
						}
					}
					if (((Flow) activity[i]).getSequence() != null) {
						for (int j = ((Flow) activity[i]).getSequence().length - 1; j >= 0; j--) {
							MyPhrase p = new MyPhrase("", cfont);
							p.add(new MyChunk(getString("Sequence") + " ", actTypeFnt));
							p.add(new MyChunk(((Flow) activity[i]).getSequence()[j]
									.getName(), actNameFnt));
							if (!StringUtility.isEmpty(((Flow) activity[i])
									.getSequence()[j].getDescription())) {
								p.add(" : ");
								p.add(new MyChunk(((Flow) activity[i])
										.getSequence()[j].getDescription(),
										citalic));
							}
							ListItem item = new ListItem(p);
							List newSequence = new List(true, 15);
							item.add(newSequence);
							branchList.add(item);
							getSequenceActivities(((Flow) activity[i])
									.getSequence()[j], ports, newSequence,
									isfault);
						}
					}
				} else if (activity[i] instanceof While) {
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("While") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					// A While condition is passed without a null check; MyChunk turns null into an
					// empty chunk, so a missing condition shows as a blank after the label.
					sp.add(new MyChunk(((While) activity[i]).getCondition(),
							conditionFnt2));

					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((While) activity[i]).getScope() != null) {
						// if a condition + un description de While + Un desc de
						// scope
						if (!StringUtility.isEmpty(((While) activity[i]).getScope()
								.getDescription())) {
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((While) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de While + Un desc de
						// scope
						if (!StringUtility.isEmpty(((While) activity[i]).getScope()
								.getDescription())
								&& !StringUtility
										.isEmpty(((While) activity[i])
												.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((While) activity[i]).getSequence()
								.getDescription())) {
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((While) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((While) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((While) activity[i]).getSequence(),
								ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof ForEach) {
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("ForEach") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					// The counter line and its collection type are only shown when a counter name
					// is set. Value type 1 is a message collection, 2 a variable collection and 4
					// a range; any other value adds no type text.
					if (!StringUtility.isEmpty(((ForEach) activity[i])
							.getCounterName())) {
						sp.add("\r\n");
						sp.add(new MyChunk(
								getResourceString("counter") + " : ", cfont));
						sp.add(new MyChunk(
								((ForEach) activity[i]).getCounterName(), citalic));
						// value type: 1 message collection, 2 variable collection, 4 range
						switch (((ForEach) activity[i]).getValueType()) {
						case 1:
							sp.add(new MyChunk(" "
									+ getResourceString("messageCollectionType"),
									cfont));
							break;
						case 2:
							sp.add(new MyChunk(" "
									+ getResourceString("variableCollectionType"),
									cfont));
							break;
						case 4:
							sp.add(new MyChunk(" "
									+ getResourceString("rangeType"), cfont));
							break;
						}
					}
					// The completion condition is optional and is shown in the body fonts, not the
					// condition fonts used by While, If and RepeatUntil.
					if (!StringUtility.isEmpty(((ForEach) activity[i])
							.getCompletionCondition())) {
						sp.add("\r\n");
						sp.add(new MyChunk(
								getResourceString("condition") + " : ", cfont));
						sp.add(new MyChunk(((ForEach) activity[i])
								.getCompletionCondition(), citalic));
					}
					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((ForEach) activity[i]).getScope() != null) {
						// if a condition + un description de ForEach + Un desc de
						// scope
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getScope().getDescription())) {
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((ForEach) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de ForEach + Un desc de
						// scope
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getScope().getDescription())
								&& !StringUtility.isEmpty(((ForEach) activity[i])
										.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((ForEach) activity[i])
								.getSequence().getDescription())) {
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((ForEach) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((ForEach) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((ForEach) activity[i]).getSequence(),
								ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof RepeatUntil) {
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("RepeatUntil") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					sp.add("\r\n");
					sp.add(new MyChunk(
							getResourceString("condition") + " : ", conditionFnt1));
					// As with While, a null RepeatUntil condition turns into an empty chunk rather
					// than a failure.
					sp.add(new MyChunk(((RepeatUntil) activity[i]).getCondition(),
							conditionFnt2));

					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					if (((RepeatUntil) activity[i]).getScope() != null) {
						// if a condition + un description de Repeat + Un desc
						// de
						// scope
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getScope().getDescription())) {
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(new MyChunk(" ("));
							else
								loopItem.add(new MyChunk(" : "));
						}
						Scope scope = ((RepeatUntil) activity[i]).getScope();
						getScopeActivities(scope, ports, loopList, isfault,
								loopItem);
						// if a condition + un description de Repeat + Un desc de
						// scope
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getScope().getDescription())
								&& !StringUtility
										.isEmpty(((RepeatUntil) activity[i])
												.getDescription()))
							loopItem.add(new MyChunk(")"));
						loopItem.add(loopList);
						// faulthandler de el scope
						if (scope.getFaultHandler() != null) {
							List faultScope = new List(true, true, 15);
							for (int j = 0; j < scope.getFaultHandler().length; j++) {
								if (scope.getFaultHandler()[j].getScope() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getScope()
											.getSequence(), ports, faultScope,
											true);
								else if (scope.getFaultHandler()[j].getSequence() != null)
									getSequenceActivities(scope
											.getFaultHandler()[j].getSequence(),
											ports, faultScope, true);
							}
							MyPhrase p2 = new MyPhrase("", fontError);
							p2.add(new MyChunk(getString("FaultHandler"), boldError));
							ListItem item2 = new ListItem(p2);
							item2.add(faultScope);
							loopList.add(item2);
						}
					} else {
						if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
								.getSequence().getDescription())) {
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(" (");
							else
								loopItem.add(" : ");
							loopItem.add(new MyChunk(((RepeatUntil) activity[i])
									.getSequence().getDescription(), citalic));
							if (!StringUtility.isEmpty(((RepeatUntil) activity[i])
									.getDescription()))
								loopItem.add(")");
						}
						getSequenceActivities(((RepeatUntil) activity[i])
								.getSequence(), ports, loopList, isfault);
						loopItem.add(loopList);
					}
				} else if (activity[i] instanceof Sequence) {
					List loopList = new List(true, 15);
					MyPhrase sp = new MyPhrase("", cfont);
					sp.add(new MyChunk(getString("Sequence") + " - ", actTypeFnt));
					sp.add(new MyChunk(activity[i].getName(), actNameFnt));
					if (!StringUtility.isEmpty(activity[i].getDescription()))
						sp.add(new MyChunk(" : " + activity[i].getDescription(),
								citalic));
					ListItem loopItem = new ListItem(sp);
					scopeList.add(loopItem);
					getSequenceActivities((Sequence) activity[i], ports,
							loopList, isfault);
					loopItem.add(loopList);
				} else if (activity[i] instanceof Scope) {
					Scope scope = (Scope) activity[i];
					MyPhrase p = new MyPhrase("", cfont);
					p.add(new MyChunk(getString("Scope") + " ", actTypeFnt));
					p.add(new MyChunk(scope.getName(), actNameFnt));
					// Only the separator is written for a scope's description; the text itself is
					// expected from getScopeActivities, which runs next with this item.
					if (!StringUtility.isEmpty(scope.getDescription()))
						p.add(new MyChunk(" : ", cfont));

					ListItem item = new ListItem(p);
					List newScope = new List(true, 15);
					getScopeActivities(scope, ports, newScope, isfault, item);
					item.add(newScope);
					scopeList.add(item);
					// faulthandler du scope
					if (scope.getFaultHandler() != null) {
						List faultScope = new List(true, true, 15);
						for (int j = 0; j < scope.getFaultHandler().length; j++) {
							if (scope.getFaultHandler()[j].getScope() != null)
								getSequenceActivities(scope.getFaultHandler()[j]
										.getScope().getSequence(), ports,
										faultScope, true);
							else if (scope.getFaultHandler()[j].getSequence() != null)
								getSequenceActivities(scope.getFaultHandler()[j]
										.getSequence(), ports, faultScope, true);
						}
						MyPhrase p2 = new MyPhrase("", fontError);
						p2.add(new MyChunk(getString("FaultHandler"), boldError));
						ListItem item2 = new ListItem(p2);
						item2.add(faultScope);
						// The scope's fault handler is appended to the scope's own child list
						// after its activities, not beside the scope in scopeList.
						newScope.add(item2);
					}
				}
			} else {
				ListItem item = new ListItem(getActivityDocumentation(
						activity[i], ports, isfault));
				scopeList.add(item);
			}
		}
	}

}
