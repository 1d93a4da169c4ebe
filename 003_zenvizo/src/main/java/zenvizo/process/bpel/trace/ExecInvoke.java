/*
 * Records one invoke activity in two steps: fill stores its position, port, operation and rendered
 * argument when the call starts, and endFill stores the result or error and the elapsed time when
 * it returns. toXml then prints everything as one exec-invoke element unless the record is
 * skipped.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import javax.jms.Message;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecInvoke extends Exec {
  /**
   * Argument, result and raw message hold XML fragments already rendered by the trace session, and
   * toXml prints them verbatim.
   */
  String argument;
  String result;
  String error;
  String port;
  String operation;
  String rawMessage;

  public void fill( int parentSeq, int mySeq, String actName, String p, String op, Object arg )
  {
    // The record is skipped when its sequence lies below the context sequence, e.g.
    // contextSequence 7 with mySeq 4.
    if ( contextSequence > mySeq )
      skip = true;

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    port = p;
    operation = op;

    if ( arg != null )
      argument = traceSession.dataToXml( arg, "jb-argument", " " );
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

  public void setArgument( String val )
  {
    argument = val;
  }

  public String getArgument()
  {
    return argument;
  }

  public void setResult( String val )
  {
    result = val;
  }

  public String getResult()
  {
    return result;
  }

  public void setRawMessage( String val )
  {
    rawMessage = val;
  }

  public String getRawMessage()
  {
    return rawMessage;
  }

  public void endFill( Object res )
  {
    // Null or a plain value is taken as the result; a Throwable is passed on as the error instead.
    if ( res == null || !( res instanceof Throwable ) )
      endFill( res, null );
    else
      endFill( null, (Throwable)res );
  }

  public void endFill( Object res, Throwable err )
  {
    status = "ok";

    if ( res != null ) {
      // A JMS Message is kept as the raw message under jb-raw-message, any other value as the
      // result under jb-result.
      if ( res instanceof Message )
        rawMessage = traceSession.dataToXml( res, "jb-raw-message", " " );
      else
        result = traceSession.dataToXml( res, "jb-result", " " );
    }

    if ( err != null ) {
      status = "error";
      error = TraceSession.errorToString( err );
    }

    // Duration runs from the record's timestamp to now, so endFill must be called when the invoke
    // returns.
    duration = System.currentTimeMillis() - timestamp;
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip )
      return;

    output.println("<exec-invoke name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <port>" + port + "</port>");
    output.println(" <operation>" + operation + "</operation>");

    if ( argument != null )
      output.print( argument );

    if ( result != null )
      output.print( result );

    if ( rawMessage != null )
      output.print( rawMessage );

    if ( error != null ) {
      output.println(" <error>");
      output.print( error );
      output.println(" </error>");
    }

    output.println(" <status>" + status + "</status>");
    output.println(" <duration>" + duration + "</duration>");
    output.println("</exec-invoke>");

    output.flush();
  }
}
