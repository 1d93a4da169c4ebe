/*
 * Records one pass through a loop block: fill copies identity from the block's enter record and
 * takes the next counter value from it. toXml prints an exec-loop element with that counter and
 * the optional rendered counter value.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecLoop extends Exec {
  /**
   * Declared here, this field hides the inherited skip, so toXml tests the value set by
   * fill(ExecEnterBlock).
   */
  boolean skip;
  int counter;
  String counterValue;

  public void fill( ExecEnterBlock enter, Object val )
  {
    fill( enter );

    if ( val != null )
      counterValue = traceSession.dataToXml( val, "counter-value", " " );
  }

  public void setCounter( int val )
  {
    counter = val;
  }

  public int getCounter()
  {
    return counter;
  }

  public void setCounterValue( String val )
  {
    counterValue = val;
  }

  public String getCounterValue()
  {
    return counterValue;
  }

  public void fill( ExecEnterBlock enter )
  {
    containerSequence = enter.getContainerSequence();
    id = enter.getId();
    sequence = enter.getSequence();
    name = enter.getName();
    skip = contextSequence > sequence;

    // Each call takes the enter record's counter and advances it: a counter at 0 gives this pass 0
    // and leaves 1 for the next. enter must not be null.
    counter = enter.getCounter();
    enter.setCounter( counter + 1 );
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip )
      return;

    output.println("<exec-loop name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <counter>" + counter + "</counter>");
    if ( counterValue != null )
      output.print( counterValue );
    output.println("</exec-loop>");

    output.flush();
  }
}
