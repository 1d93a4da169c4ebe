/*
 * Records a compensate step together with the scope it targets, and writes it as an
 * exec-compensate element. fill sets the sequence data, and toXml prints it with the common fields
 * and duration.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecCompensate extends Exec {

    String scopeName;

    public void fill(int parentSeq,int mySeq,String actName,String scName) {

        // Skipped when contextSequence is beyond this step; toXml then writes nothing.
        if (contextSequence>mySeq) skip=true;

        containerSequence=parentSeq;
        sequence=mySeq;
        name=actName;
        // A literal "null" scope name leaves scopeName unset, so no scope-name element is printed.
        if (!"null".equals(scName)) scopeName=scName;
    }
    public void setScopeName(String val) {scopeName=val;}

    public String getScopeName() {return scopeName;}


    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        // Duration is computed at print time, so it runs from the inherited timestamp up to toXml.
        duration=System.currentTimeMillis()-timestamp;
        output.println("<exec-compensate name=\""+ StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        if (scopeName!=null) output.println(" <scope-name>"+scopeName+"</scope-name>");
        output.println(" <duration>"+duration+"</duration>");
        output.println("</exec-compensate>");
        output.flush();
    }
}
