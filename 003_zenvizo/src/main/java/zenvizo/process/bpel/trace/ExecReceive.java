/*
 * Records a receive activity that may span a wait. fill stores its position and message details,
 * reusing the timestamp and id of a record the trace session already holds for the same sequence,
 * and endFill stores the outcome. toXml writes the opening part on its first call and the closing
 * part once endFill has run; complete closes the element with a given status instead. The
 * inherited closed flag stops any further output once either path has finished.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"16/04/2010","15/09/2021"},
  reason={"The closed flag wasn't set on completeBlock() and an incomplete exec-receive was added when exiting a scope/handler",
          "Correction : xml-isation du nom dans print exec pour trace"})
public 
class ExecReceive extends Exec implements ExecAsync {
  String messageName;
  String port;
  String operation;
  String message;
  String rawMessage;
  String error;
  // Set by fill; when true, the opening part includes an async element.
  boolean async;
  // firstPartDone and allAvailable decide which half of the element toXml prints.
  boolean firstPartDone = false;
  boolean allAvailable = false;
  long passivated;
  long activated;

  public void fill( int parentSeq, int mySeq, String actName,
                    String p, String op, String msg, boolean asy )
  {
    if ( contextSequence > mySeq )
      skip = true;

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    messageName = msg;
    port = p;
    operation = op;
    async = asy;

    // The cast expects any container held for this sequence to be an ExecReceive; when one is
    // found, the opening part is treated as already written.
    ExecReceive saved = (ExecReceive)traceSession.getContainer( sequence );
    if ( saved != null ) {
      timestamp = saved.getTimestamp();
      id = saved.getId();
      firstPartDone = true;
    }
  }

  public void setMessageName( String val )
  {
    messageName = val;
  }

  public String getMessageName()
  {
    return messageName;
  }

  public void setMessage( String val )
  {
    message = val;
  }

  public String getMessage()
  {
    return message;
  }

  public void setRawMessage( String val )
  {
    rawMessage = val;
  }

  public String getRawMessage()
  {
    return rawMessage;
  }

  public void setPort( String val )
  {
    port = val;
  }

  public String getPort()
  {
    return port;
  }

  public void setOperation( String val )
  {
    operation = val;
  }

  public String getOperation()
  {
    return operation;
  }

  public void setError( String val )
  {
    error = val;
  }

  public String getError()
  {
    return error;
  }

  public void setAsync( boolean val )
  {
    async = val;
  }

  public boolean getAsync()
  {
    return async;
  }

  // Stored as the time parsed by GenUtility.parseTime; neither passivated nor activated is printed
  // by toXml.
  public void setPassivated( String val )
  {
    passivated = GenUtility.parseTime( val );
  }

  public void setActivated( String val )
  {
    activated = GenUtility.parseTime( val );
  }

  public void setFirstPartDone()
  {
    firstPartDone = true;
  }

  public void endFill( Object msg, Object raw )
  {
    // A null message means the wait timed out; a Throwable means validation failed, and its
    // toString becomes the error.
    if ( msg == null )
      status = "timedout";
    else if ( msg instanceof Throwable ) {
      status = "validation-failed";
      error = msg.toString();
    }
    else {
      message = traceSession.dataToXml( msg, "jb-message", " " );
      if ( raw != null )
        rawMessage = traceSession.dataToXml( raw, "jb-raw-message", " " );
      status = "message-received";
    }

    long ts = traceSession.getPassivatedTime();

    // A positive passivated time from the session replaces the timestamp, so duration counts from
    // that moment, e.g. passivated at 2000 and now 2600 gives 600.
    if ( ts > 0L )
      timestamp = ts;

    duration = System.currentTimeMillis() - timestamp;

    allAvailable = true;
  }

  // Written in two parts: the opening is printed first, the result once endFill() has run
  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip || closed )
      return;

    // A call made after the opening part but before endFill prints nothing.
    if ( !firstPartDone ) {
      output.println("<exec-receive name=\""+StringUtility.escapeXml(true, name)+"\">");
      commonToXml( indent, output );

      output.print( " <message-name>" );
      output.print( TraceSession.toCdata( messageName ) );
      output.println( "</message-name>" );

      output.println(" <port>" + port + "</port>" );
      output.println(" <operation>" + operation + "</operation>" );

      if ( async )
        output.println(" <async>true</async>");

      firstPartDone = true;
      output.flush();
    }
    else if ( allAvailable ) {
      // Resetting firstPartDone and setting closed after the closing tag means later calls print
      // nothing.
      firstPartDone = false;

      output.println(" <status>" + status + "</status>");

      if ( message != null )
        output.print( message );

      if ( rawMessage != null )
        output.print( rawMessage );

      if ( error != null )
        output.println(" <error>" + error + "</error>");

      output.println(" <duration>" + duration + "</duration>");
      output.println("</exec-receive>");

      output.flush();

      closed = true;
    }
  }

  // Writes only the status, duration and closing tag, whatever firstPartDone holds; the status
  // argument hides the field, which stays unchanged.
  public void complete( String status, PrintWriter output )
    throws Exception
  {
    if ( closed )
      return;

    // Duration is measured up to the moment of completion.
    duration = System.currentTimeMillis() - timestamp;

    output.println(" <status>" + status + "</status>");
    output.println(" <duration>" + duration + "</duration>");
    output.println("</exec-receive>");

    output.flush();

    closed = true;
  }
}
