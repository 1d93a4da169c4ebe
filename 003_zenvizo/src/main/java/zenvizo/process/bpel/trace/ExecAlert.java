/*
 * Trace message for an alert activity, filled by the generated code and then written as an
 * exec-alert element. fill stores the sequences, the name and the optional condition, text and
 * cause fields, and treats the literal text "null" as no value. toXml writes nothing when skip is
 * set; when the condition is present and false it writes only the condition, the duration and an
 * ignored status. Otherwise it writes the alert details, with status exception when fatal and ok
 * when not.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.convert.CharEntity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
   Trace message for an exec-alert activity.
*/
@ClassVersion(
    date="15/09/2021",
    reason={"Correction : xml-isation du nom dans print exec pour trace"
    })
public class ExecAlert extends Exec {
  String causeName;
  String text;
  String causeExpression;
  String causeValue;
  String condition;
  boolean conditionValue;
  boolean fatal;

  public void fill(int parentSeq, int mySeq, String actName, String cond, boolean condVal, String cn, String ce, String txt, String cv, boolean ft) {
    fill(parentSeq, mySeq, actName, cond, condVal);

    // Only the literal text "null" counts as absent; any other value, the empty string included,
    // is kept.
    if(!"null".equals(txt))
      text=txt;

    if(!"null".equals(cn))
      causeName=cn;

    if(!"null".equals(ce))
      causeExpression=ce;

    if(!"null".equals(cv))
      causeValue=cv;

    fatal=ft;
  }

  // Example: context sequence 12 and mySeq 8 sets skip, so toXml writes nothing; 8 and 8 does not.
  public void fill(int parentSeq, int mySeq, String actName, String cond, boolean condVal) {
    // Activite deja passee dans le contexte courant: ne pas emettre
 	if(contextSequence>mySeq)
	  skip=true;

    containerSequence=parentSeq;
    sequence=mySeq;
    name=actName;

    if(!"null".equals(cond))
      condition=cond;

    conditionValue=condVal;
  }

  public void setCauseName(String val) {
    causeName=val;
  }
  public String getCauseName() {
    return causeName;
  }
  public void setText(String val) {
    text=val;
  }
  public String getText() {
    return text;
  }
  public void setCauseValue(String val) {
    causeValue=val;
  }
  public String getCauseValue() {
    return causeValue;
  }
  public void setCauseExpression(String val) {
    causeExpression=val;
  }
  public String getCauseExpression() {
    return causeExpression;
  }
  public void setCondition(String val) {
    condition=val;
  }
  public String getCondition() {
    return condition;
  }
  public void setConditionValue(boolean val) {
    conditionValue=val;
  }
  public boolean getConditionValue() {
    return conditionValue;
  }
  public void setFatal(boolean val) {
    fatal=val;
  }
  public boolean getFatal() {
    return fatal;
  }

  @Override
  public void toXml(String indent, PrintWriter output) throws Exception {
    if(skip)
      return;

    CharEntity conv=new CharEntity();

    // Duration is measured when the message is written, from the instantiation timestamp, so it
    // depends on when toXml is called.
    duration=System.currentTimeMillis()-timestamp;
    output.println("<exec-alert name=\""+StringUtility.escapeXml(true, name)+"\">");

    commonToXml(indent,output);

    if(condition!=null) {
      output.println(" <condition>"+TraceSession.toCdata(condition)+"</condition>"); 
      output.println(" <condition-value>"+conv.convert(Boolean.valueOf(conditionValue))+"</condition-value>");

      // A false condition closes the element early with status ignored, leaving out the text,
      // cause fields and fatal flag.
      if(!conditionValue) {
        output.println(" <duration>"+duration+"</duration>");
        output.println(" <status>ignored</status>");
        output.println("</exec-alert>");
        output.flush();
        return;
      }
    }

    // Text is written with its characters converted to entities.
    if(text!=null)
      output.println(" <text>"+conv.convert(text)+"</text>");

    // The cause name and value are converted to character entities, while the cause expression
    // goes into CDATA like the condition.
    if(causeName!=null)
        output.println(" <cause-name>"+conv.convert(causeName)+"</cause-name>");

    if(causeExpression!=null)
        output.println(" <cause-expression>"+TraceSession.toCdata(causeExpression)+"</cause-expression>");

    if(causeValue!=null)
        output.println(" <cause-value>"+conv.convert(causeValue)+"</cause-value>");

    // Status is exception only when fatal is set, otherwise ok.
    String statName="ok";
    if(fatal) {
        output.println(" <fatal>true</fatal>");
        statName="exception";
    }

    output.println(" <duration>"+duration+"</duration>");
    output.println(" <status>"+statName+"</status>");

    output.println("</exec-alert>");

    output.flush();
  }
}
