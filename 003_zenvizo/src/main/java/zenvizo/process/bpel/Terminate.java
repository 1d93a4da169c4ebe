/*
 * Generates an execTerminateN method that ends the process by throwing ExitException when the
 * current sequence equals this activity's number. Before throwing, it may copy the content of a
 * named message or variable into executionReport, and it writes a trace record. When the activity
 * is commented out, it instead removes the executed activity and advances the sequence.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;

/**
 * The Terminate class is used to stop the process execution, optionally
 * setting the execution report from a message or a variable.<br>
 */
@ClassVersion(	date={"24/03/2010","02/03/2012","26/06/2012"},
		reason={"Added executionReport variable or message",
                        "The trace was written only if an execution report was specified",
                        "The generated code was bad, no method declaration and end bracket"
                })
public class Terminate extends Activity {

	public transient boolean mess;
	public transient boolean var;
        
        String  message;
        String  variable;

	public String getMessage() {
		return message;
	}
        
	public void setMessage(String message) {
		this.message=message;
	}

	public String getVariable() {
		return variable;
	}
        
	public void setVariable(String variable) {
		this.variable=variable;
	}

        // True only for a non-empty message; null and "" both give false.
        public boolean isMess() {
            return getMessage()!=null && getMessage().length()>0;
        }

        public boolean isVar() {
            return getVariable()!=null && getVariable().length()>0;
        }
        
        /**
         * Outputs the execution method that stops the process by throwing
         * an ExitException. A comment describing the method is written to
         * the parameter stream and then the method is written.
         *
         * @param out PrintWriter output stream for the process class
         */
        public void generate(PrintWriter out, Process process) throws Exception {
            int sn=getSequenceNumber();
            out.println("\t\t// Terminate "+getName());
            out.println("\tvoid execTerminate"+sn+"() throws FaultException {");
            out.println("\t\tint realSeq=getSequence();");
            out.println("\t\tif(stderrTrace>0)");
            out.println("\t\t\ttraceActivity(\"Execute zenvizo.process.bpel.Terminate seq "+sn+", real seq \"+realSeq);");
            // An exact match is used because a terminate has no child activities and so no range
            // to cover.
            out.println("\t\tif(realSeq=="+sn+") {");
            out.println("\t\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
            out.println("\t\t\tif(commentedOut==false) {");
            // A message wins over a variable when both are set. The lookup result is copied only
            // when found, so an absent name leaves executionReport unchanged.
            if(message!=null || variable!=null) {
                    out.print("\t\t\t\tNormalizedMessage exRep=context.");
                    if(message!=null)
                        out.println("getMessage(\""+message+"\");");
                    else
                        out.println("getVariable(\""+variable+"\");");
                    out.println("\t\t\t\tif(exRep!=null)");
                    out.println("\t\t\t\t\texecutionReport=exRep.getContent();");
            }
            // The trace record is written before the throw, since nothing after the throw in this
            // method runs.
            out.println("\t\t\t\tif(traceSession!=null) {");
            out.println("\t\t\t\t\tExecTerminate execTerm=(ExecTerminate) traceSession.createExecRecord(ExecTerminate.class);");
            out.println("\t\t\t\texecTerm.fill("+getSequenceNumber()+", " +sn+ ", \"" +getName() +"\");");
            out.println("\t\t\t\t\texecTerm.toXml();");
            out.println("\t\t\t\t}");
            out.println("\t\t\t\tthrow new ExitException(\"terminate\");");
            out.println("\t\t\t}");
            // A commented-out terminate is skipped by advancing the sequence to the next activity.
            out.println("\t\t\telse {");
            out.println("\t\t\t\tremoveExecutedActivity(realSeq);");
            out.println("\t\t\t\tincrementSequence();");
            out.println("\t\t\t}");
            out.println("\t\t}");
            out.println("\t}");
	}
}
