/*
 * Writes, through a PrintWriter, the Java source of one execAlert method for an alert in a
 * process. The generated method runs only when the runtime sequence equals this alert's sequence
 * number. It skips and advances when commented out, and may wrap its body in the condition
 * expression. It then logs the entry and fills a trace record, and finally either throws a
 * FaultException for a fatal alert or adds the alert to the matching notification bodies. The
 * setters must be called before generate, which reads the fields directly.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(
		date={"23/10/2008","22/10/2009","28/04/2009","17/08/2011"},
		reason={"The sequence wasn't incremented for a conditional fatal alert if the condition didn't verify",
				"escapeExpression put between square brackets for composed expressions which are only partially cast to String",
				"Added the cause name and the cause value in the FaultException for a fatal alert",
				"Escaped the causeName in trace and using Dispatcher.buildAlertBody() to consolidate several calls of a same alert notification. The All the notifications are called, not just the first one."}
		)
public class Alert extends Activity {
	String condition;
	String text;
	String causeName;
	String causeValue;
	boolean fatal;
	int type;

	/**
	 * @param val the condition to set
	 */
	public void setCondition(String val) {
		condition = val;
	}
	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}
	/**
	 * @param val the text to set
	 */
	public void setText(String val) {
		text = val;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param val the causeName to set
	 */
	public void setCauseName(String val) {
		causeName = val;
	}
	/**
	 * @return the causeName
	 */
	public String getCauseName() {
		return causeName;
	}
	/**
	 * @param val the causeValue to set
	 */
	public void setCauseValue(String val) {
		causeValue = val;
	}
	/**
	 * @return the causeValue
	 */
	public String getCauseValue() {
		return causeValue;
	}
	/**
	 * @param val the fatal to set
	 */
	public void setFatal(boolean val) {
		fatal = val;
	}
	/**
	 * @return the fatal
	 */
	public boolean getFatal() {
		return fatal;
	}
	/**
	 * Writes the Java source of the execAlert method for this alert.
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		// Records whether an if-block was opened, so its closing brace and else branch are written
		// later.
		boolean hasCond=false;
		int sn=getSequenceNumber();
		out.println();
		out.println("\t// "+getName());
		out.println("\tvoid execAlert"+sn+"() throws FaultException {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
        // With sn 4 and a real sequence of 3, the generated method returns at once, so only the
        // alert whose turn it is does any work.
        out.println("\t\tif(realSeq!="+sn+")");
        out.println("\t\t\treturn;");
        out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
        // A commented-out alert still removes its executed entry and advances the sequence, so the
        // next activity can run.
        out.println("\t\tif(commentedOut) {");
        out.println("\t\t\tremoveExecutedActivity(realSeq);");
        out.println("\t\t\tincrementSequence();");
        out.println("\t\t\treturn;");
        out.println("\t\t}");
		String tab="";
		out.println("\t\tExecAlert execAlert=null;");
		out.println("\t\tif(traceSession!=null)");
		out.println("\t\t\texecAlert=(ExecAlert) traceSession.createExecRecord(ExecAlert.class);");
		int parentSeq=getParentActivitySequence();
		out.println("\t\ttry {");
		// A blank or whitespace-only condition is set to null on this object itself, and that null
		// is what the later trace calls pass to escapeExpression2String.
		if(condition!=null && condition.trim().length()>0) {
			out.println("\t\t\tif("+condition+") {");
			tab="\t";
			hasCond=true;
		}
		else
			condition=null;

		out.println("\t\t\t"+tab+"LogEntry log= (LogEntry) getProvider(\"zenvizo_log\",\"java:zenvizo.process.LogEntry\");");
		out.print("\t\t\t"+tab+"log.logEntry(\""+getName()+"\",\""+GenUtility.escapeStringConstant(text)+"\",\""+GenUtility.escapeStringConstant(causeName)+"\", ");
		out.println(GenUtility.escapeExpression(causeValue)+");");
		out.println("\t\t\t"+tab+"if(execAlert!=null) {");
		out.println("\t\t\t\t"+tab+"execAlert.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+", true, \""+GenUtility.escapeStringConstant(causeName)+"\", "+GenUtility.escapeStringConstant("\""+causeValue+"\"")+", \""+GenUtility.escapeStringConstant(text)+"\", \"\"+("+GenUtility.escapeExpression(causeValue)+"), "+fatal+");");
		out.println("\t\t\t\t"+tab+"execAlert.toXml();");
		out.println("\t\t\t"+tab+"}");
		// A fatal alert throws right after logging, so no notification code is emitted for it.
		if(fatal) {
			out.println("\t\t\t"+tab+"throw new FaultException(\""+getName()+"\", "+sn+", "+GenUtility.escapeExpression2String(text)+"+\"\\n\"+"+GenUtility.escapeExpression2String(causeName)+"+\" : \"+("+GenUtility.escapeExpression(causeValue)+"));");
		}
		else {
			Notification notif[]=process.getNotification();
			if(notif!=null) 
			{
				for (int i = 0; i < notif.length; i++) {
					// Notifications without an alert list or without an email are passed over.
					if(notif[i].getAlert()==null || notif[i].getEmail()==null)
						continue;
					String an[]=notif[i].getAlert();
					for(int j=0;j<an.length;j++) {
						// An entry equal to this alert's name, or a blank entry that matches any
						// alert, adds this alert to that notification's body; break keeps it to
						// one addition even if several entries match. Index i ties the generated
						// code to the same notification slot.
						if(getName().equals(an[j]) || an[j].trim().length()<=0)
						{
							out.println("\t\t\t"+tab+"dispatcher.notifBody["+i+"]=dispatcher.buildAlertBody(context,dispatcher.notifBody["+i+"], \""+getName()+"\", \""+GenUtility.escapeStringConstant(text)+"\", "+GenUtility.escapeExpression2String(causeName)+"+\" : \"+("+GenUtility.escapeExpression(causeValue)+"));");
							break;
						}
					}
				}
			}
		}
		// With a condition, the increment follows the if/else, so a skipped alert still advances;
		// a fatal one whose condition holds throws before reaching it.
		if(hasCond) {
			out.println("\t\t\t}");
			out.println("\t\t\telse {");
			out.println("\t\t\t\tif(stderrTrace>0)");
			out.println("\t\t\t\t\ttraceActivity(\"\\tSkipped "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
			out.println("\t\t\t\tif(execAlert!=null) {");
			out.println("\t\t\t\t\texecAlert.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+", false);");
			out.println("\t\t\t\t\texecAlert.toXml();");
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
			out.println("\t\t\tincrementSequence();");
		}
		else if(!fatal)
			out.println("\t\t\tincrementSequence();");
			
		// Any other exception raised in the body is wrapped in a FaultException with the alert
		// name, sequence and text, and is kept as its cause.
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tFaultException fx=null;");
		out.println("\t\t\tif(ex instanceof FaultException)");
		out.println("\t\t\t\tfx=(FaultException) ex;");
		out.println("\t\t\telse {");
		out.println("\t\t\t\tfx=new FaultException(\""+getName()+"\", "+sn+", \""+GenUtility.escapeStringConstant(text)+"\");");
		out.println("\t\t\t\tfx.initCause(ex);");
		out.println("\t\t\t}");
		out.println("\t\t\tthrow fx;");
		out.println("\t\t}");
		out.println("\t}");
	}
}
