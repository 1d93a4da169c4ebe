package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import zenvizo.process.bpel.BamReporter;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ExecutionReporter;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.ReporterDefinition;
import zenvizo.process.bpel.Scope;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion( 
		date = { "12/11/2009", "02/04/2010", "11/05/2010", "23/06/2010", "28/01/2011", "25/02/2011", "11/05/2012", "11/01/2013", 
		"18/07/2013", "15/10/2013", "21/10/2014", "17/12/2014", "21/01/2015", "03/02/2015", "04/08/2016", 
		"20/02/2019", "14/01/2021", "17/01/2022"},
		reason = { "Data Queue port" , "HprimNet port", "MessageReader / MessageWriter", "B2Noemie port",
					"major upgrade : all activities are processed",
					"add extra-doc.html at begining of document (if exists)",
					"handle null condition",
					"handle error on output port with initial=true :-/",
					"more details for queues + model inserted in pdf + new activities",
					"notification list with emails",
					"use of MyChunk, MyParagraph, MyPhrase in order to avoid NPE if null String in constructor",
					"setOutputDir()",
					"generates documentation for every linked-process",
					"bug fixed for linked-process gw",
					"handle URLParser exception + search for global URL resources",
					"add boolean generateHtml + generateRtf (default to false) + generatePdf (default true)",
					"correction : utilisation de ResourceBundle au lieu de zenvizo.ui.util.ResourceLoader",
					"add error source for processPorts()"
					}
	)
public class DocGenerator
{
	private zenvizo.process.bpel.Process process;
	Font font = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL);
	Font bold = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
	Font italic = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC);
	Font fontComment = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, green);
	Font boldComment = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, green);
	Font italicComment = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, green);
	Font fontError = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, red);
	Font boldError = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, red);
	Font italicError = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, red);
	Font activityNameFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, activityNameColor);
	
	// Chunk that accepts null text (rendered as an empty string)
	class MyChunk extends Chunk
	{
		/**
		 * Null text becomes an empty string, so chunks can be built straight from optional model
		 * fields.
		 */
		MyChunk(String s)
		{
			super(s==null?"":s);
		}
		MyChunk(String s, Font font)
		{
			super(s==null?"":s, font);
		}
	}

	// Builds a list item headed by the scope name, then adds its description and reporters and
	// lists its sequence activities; isfault selects red fonts for fault-handler scopes.
	private void getScopeActivities(Scope scope, Port[] ports, List scopeList, boolean isfault)
	{
		Font cbold;
		if(scope.getCommentOut())
			cbold = boldComment;
		else
		if(isfault)
			cbold = boldError;
		else
			cbold = bold;
		
		ListItem item = new ListItem();
		item.add(new MyChunk(getString("MainDomain")+" ", cbold));
		item.add(new MyChunk(scope.getName(), cbold));
		// The separator appears only when addScopeComment will write a description, so an empty
		// description leaves no dangling colon.
		if(!StringUtility.isEmpty(scope.getDescription()) || !StringUtility.isEmpty(scope.getSequence().getDescription()))
			item.add(" : ");
		scopeList.add(item);
		// The numbered sub-list is appended right after the scope's item, but the sequence
		// activities are written into scopeList, not into this sub-list.
		List newScope = new List(true, 15f);
		scopeList.add(newScope);
		
		addScopeComment(scope, isfault, item);
		
		getSequenceActivities(scope.getSequence(), ports, scopeList, isfault);
	}
	// Variant for callers that already own a list item: no header or sub-list is added, only the
	// description, reporters and activities.
	private void getScopeActivities(Scope scope, Port[] ports, List scopeList, boolean isfault, ListItem item)
	{
		addScopeComment(scope, isfault, item);
		
		getSequenceActivities(scope.getSequence(), ports, scopeList, isfault);
	}
	private void addScopeComment(Scope scope, boolean isfault, ListItem item)
	{
		Font cfont;
		Font cbold;
		Font citalic;
		Font actNameFnt;
		// Commented-out scopes take green fonts and win over the fault colours; activity names use
		// the green bold font instead of the usual colour.
		if(scope.getCommentOut())
		{
			cfont = fontComment;
			cbold = boldComment;
			citalic = italicComment;
			actNameFnt  = boldComment;
		}
		else
		{
			actNameFnt = activityNameFont;
			if(isfault)
			{
				cfont = fontError;
				cbold = boldError;
				citalic = italicError;
			}
			else
			{
				cfont = font;
				cbold = bold;
				citalic = italic;
			}
		}
		
		// Shows only one description: the scope's own if set, otherwise the sequence's, matching
		// the " : " separator added by the caller.
		if(!StringUtility.isEmpty(scope.getDescription()))
			item.add(new MyChunk(scope.getDescription(), citalic));
		else
			if(!StringUtility.isEmpty(scope.getSequence().getDescription()))
				item.add(new MyChunk(scope.getSequence().getDescription(), citalic));

		if(scope.getReporter()!=null)
		{
			// Opens with CRLF so the reporter list starts on its own line after the description;
			// the loop adds one entry per reporter, separated by ", " from the second on.
			item.add(new MyChunk("\r\n"+getResourceString("reporters")+" : ", cbold));
			ReporterDefinition rd;
			for(int i=0; i<scope.getReporter().length; i++)
			{
				if(i>0)
					item.add(", ");
				item.add(new MyChunk(scope.getReporter()[i].getReporterName(), actNameFnt));
				item.add(new MyChunk(" "+getResourceString("ofType")+" ", cfont));
				rd = process.getDefinitions().getReporterDefinition(scope.getReporter()[i].getReporterName());
				// A definition of none of these three types, or a name with no definition (null
				// fails every instanceof), adds no type label after "ofType".
				if(rd instanceof BiReporter)
					item.add(new MyChunk("BI", citalic));
				else
				if(rd instanceof BamReporter)
					item.add(new MyChunk("BAM", citalic));
				else
				if(rd instanceof ExecutionReporter)
					item.add(new MyChunk("EXEC", citalic));
				// fire type codes: 0 never, 1 on start, 2 at end, 4 on fault, 8 on compensate
				switch(scope.getReporter()[i].getFireType())
				{
					case 0: item.add(new MyChunk(" ("+getResourceString("neverFired")+")", cfont));break;
					case 1: item.add(new MyChunk(" ("+getResourceString("fireOnStart")+")", cfont));break;
					case 2: item.add(new MyChunk(" ("+getResourceString("fireAtEnd")+")", cfont));break;
					case 4: item.add(new MyChunk(" ("+getResourceString("fireOnFault")+")", cfont));break;
					case 8: item.add(new MyChunk(" ("+getResourceString("fireOnCompensate")+")", cfont));break;
				}
			}
		}
	}
	
}
