/*
 * Records a trace activity with an optional condition and prints it as an exec-trace element. fill
 * stores the position, the condition text, its evaluated value and two level numbers. toXml writes
 * the condition in CDATA and reports ignored when the condition was false, ok otherwise.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.convert.CharEntity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecTrace extends Exec {
  String condition;
  boolean conditionValue;
  /**
   * The two levels are stored and exposed through accessors, but toXml does not write them.
   */
  int xmlLevel;
  int stderrLevel;

  public void fill( int parentSeq, int mySeq, String actName,
                    String cond, boolean condVal, int xmlLevel, int stderrLevel )
  {
    if ( contextSequence > mySeq )
      skip = true;

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    // The literal text null, like a null reference, leaves condition unchanged, so a fresh record
    // prints no condition elements.
    if ( ! "null".equals( cond ) )
      condition = cond;
    conditionValue = condVal;
    this.xmlLevel = xmlLevel;
    this.stderrLevel = stderrLevel;
  }

  public void setCondition( String val )
  {
    condition = val;
  }

  public String getCondition()
  {
    return condition;
  }

  public void setConditionValue( boolean val )
  {
    conditionValue = val;
  }

  public boolean getConditionValue()
  {
    return conditionValue;
  }

  public void setXmlLevel( int val )
  {
    xmlLevel = val;
  }

  public int getXmlLevel()
  {
    return xmlLevel;
  }

  public void setStderrLevel( int val )
  {
    stderrLevel = val;
  }

  public int getStderrLevel()
  {
    return stderrLevel;
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip )
      return;

    CharEntity conv = new CharEntity();

    duration = System.currentTimeMillis() - timestamp;
    output.println("<exec-trace name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    if ( condition != null ) {
      output.println(" <condition>" + TraceSession.toCdata( condition ) + "</condition>");
      output.println(" <condition-value>" + conv.convert(Boolean.valueOf(conditionValue)) + "</condition-value>");
      // A false condition ends the element early with status ignored, still writing the duration
      // before it.
      if ( ! conditionValue ) {
        output.println(" <duration>" + duration + "</duration>");
        output.println(" <status>ignored</status>");
        output.println("</exec-trace>");
        output.flush();
        return;
      }
    }
    // Reached when there is no condition or the condition held, and reports ok on this path.
    output.println(" <duration>" + duration + "</duration>");
    output.println(" <status>ok</status>");
    output.println("</exec-trace>");

    output.flush();
  }
}
