/*
 * Implements the BPEL rethrow activity. generate() writes Java source for a method that runs only
 * when the runtime sequence matches this activity's number. Inside a fault handler that method
 * throws the enclosing scope's fault again; otherwise it only advances the sequence.
 * setSequenceNumber() also prints a stack trace when the activities named PE2 or PE3 are
 * renumbered.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.util.Utility;

public class ReThrow extends Activity
{    
    /**
     * An Exception is created only to capture the current call stack, which decides whether the
     * trace is printed. Any error during that check is swallowed, and the new number is always
     * passed on to super.
     */
    @Override
    public void setSequenceNumber(int val)
    {
        // trace sequence changes of these activities, except when called from scope cloning
        if("PE2".equals(getName()) || "PE3".equals(getName()))
        {
            try
            {
                Exception ex=new Exception("RETHROW     ["+getName()+"] set sequence old:"+getSequenceNumber()+" => new:"+val);
                StackTraceElement[] elt=ex.getStackTrace();
                boolean b=true;
                for(int i=0; i<elt.length; i++)
                {
                    // elt[i+1] is the frame that called cloneScope, so the trace is skipped only
                    // when cloneScope was entered directly from one of these three methods.
                    if(elt[i].getMethodName().equals("cloneScope") && (elt[i+1].getMethodName().equals("checkGraph") || 
                                                                       elt[i+1].getMethodName().equals("checkProcess") ||
                                                                       elt[i+1].getMethodName().equals("updateErrorTree")))
                    {
                        b = false;
                        break;
                    }
                }
                if(b)
                {
                    Utility.PrintErrln();
                    Utility.PrintException(ex);
                }
            }
            catch(Exception e){}
        }           
        super.setSequenceNumber(val);
    }
    
    /**
     * For example, sn=7 emits execReThrow7, which returns at once unless getSequence() is 7. A
     * commented-out activity removes its executed record and advances the sequence without
     * tracing.
     */
    public void generate(PrintWriter out,Process process)
            throws Exception
    {
        int sn=getSequenceNumber();
        out.println();
        out.println("\t// "+getName());
        out.println("\tvoid execReThrow"+sn+"() throws FaultException {");
        out.println("\t\tint realSeq=getSequence();");
        out.println("\t\tif(stderrTrace>0)");
        out.println("\t\t\ttraceActivity(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
        out.println("\t\tif(realSeq!="+sn+")");
        out.println("\t\t\treturn;");
        
        // do not trace this activity if commented out
        out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
        out.println("\t\tif(commentedOut) {");
        out.println("\t\t\tremoveExecutedActivity(realSeq);");
        out.println("\t\t\tincrementSequence();");
        out.println("\t\t\treturn;");
        out.println("\t\t}");
        
        out.println("\t\tFaultException fx=null;");
        // This is decided when the code is generated, not at runtime. Outside a fault handler fx
        // stays null, so the generated method never throws and only increments the sequence.
        if(isInFaultHandler())
            out.println("\t\tfx=getScopeFault();");
        
        int parentSeq=getParentActivitySequence();
        out.println("\t\tExecReThrow exec=null;");
        out.println("\t\tif(traceSession!=null) {");
        out.println("\t\t\texec=(ExecReThrow)traceSession.createExecRecord(ExecReThrow.class);");
        out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", fx);");
        out.println("\t\t\texec.toXml();");
        out.println("\t\t}");
        // When fx is thrown, incrementSequence() is not reached and the sequence is left
        // unchanged.
        out.println("\t\tif(fx!=null)");
        out.println("\t\t\tthrow fx;");
        out.println("\t\tincrementSequence();");
        out.println("\t}");
    }
    
    /**
     * The walk starts at the parent's parent and moves up to the root. It returns true at the
     * first FaultHandler it finds.
     */
    private boolean isInFaultHandler()
    {
        NamedDescription cur=parent;
        while((cur=cur.getParent())!=null)
        {
            if(cur instanceof FaultHandler)
                return true;
        }
        return false;
    }
}
