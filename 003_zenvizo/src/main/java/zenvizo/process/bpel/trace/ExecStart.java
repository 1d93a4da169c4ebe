/*
 * Captures how a process run started and prints it as an exec-start element. fill gathers the
 * process name and session id from the dispatcher, the engine class's serial version UID converted
 * by HexaBytes.toHexa, the trigger kind with its value or message, the start time and two class
 * loader descriptions. The setters overwrite those fields one at a time. toXml prints every field
 * with no skip check, adding trigger value and trigger message only when present.
 */
package zenvizo.process.bpel.trace;

import java.io.ObjectStreamClass;
import java.io.PrintWriter;

import zenvizo.process.Dispatcher;
import zenvizo.util.ClassVersion;
import zenvizo.util.HexaBytes;

@ClassVersion(date={"18/05/2011","15/09/2021"},
  reason={"Added the display of class loaders.",
          "Correction : xml-isation du nom dans print exec pour trace"})
public
class ExecStart extends Exec {
  public static final int TIMER = 0;
  public static final int MESSAGE = 1;
  public static final int USER = 2;
  public static final int REPLAY = 3;
  // Indexed by the trigger constants, e.g. REPLAY (3) maps to replay.
  static final String[] trgNames = { "timer", "message", "user", "replay" };

  String process;
  // Stays 1 unless setVersion replaces it.
  int version = 1;
  String sessionId;
  String serialUid;
  String trigger;
  String triggerValue;
  String triggerMessage;
  String contextClassLoader;
  String processClassLoader;

  public void fill( int trg, String tv, Object data )
  {
    Dispatcher disp = traceSession.getDispatcher();
    process = disp.getProcessName();
    sessionId = disp.getSessionId();

    // ObjectStreamClass.lookup returns null for a class that is not serializable, so the engine's
    // class must be serializable here.
    ObjectStreamClass osc =
      ObjectStreamClass.lookup( traceSession.getProcessEngine().getClass() );
    serialUid = HexaBytes.toHexa( osc.getSerialVersionUID() );

    // trg must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
    trigger = trgNames[trg];
    triggerValue = tv;

    if ( data != null )
      triggerMessage = traceSession.dataToXml( data, "trigger-message", " " );

    // The start time is taken here, so the date printed by toXml is when fill ran.
    timestamp = System.currentTimeMillis();

    contextClassLoader = Thread.currentThread().getContextClassLoader().toString();
    processClassLoader = traceSession.getDispatcher().getClass().getClassLoader().toString();
  }

  public void setProcess( String val )
  {
    process = val;
  }

  public void setSessionId( String val )
  {
    sessionId = val;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  public void setSerialUid( String val )
  {
    serialUid = val;
  }

  public String getSerialUid()
  {
    return serialUid;
  }

  public void setVersion( int val )
  {
    version = val;
  }

  public void setTrigger( String val )
  {
    trigger = val;
  }

  public void setTriggerValue( String val )
  {
    triggerValue = val;
  }

  public void setContextClassLoader( String val )
  {
    contextClassLoader = val;
  }

  public void setProcessClassLoader( String val )
  {
    processClassLoader = val;
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    output.println("<exec-start>");
    output.println(" <process>" + process + "</process>");
    output.println(" <version>" + version + "</version>");
    output.println(" <session-id>" + sessionId + "</session-id>");
    output.println(" <serial-uid>" + serialUid + "</serial-uid>");
    output.println(" <date>" + formatDate() + "</date>");
    output.println(" <trigger>" + trigger + "</trigger>");
    if ( triggerValue != null )
      output.println(" <trigger-value>" + triggerValue + "</trigger-value>");
    if ( triggerMessage != null )
      output.print( triggerMessage );
    output.println(" <process-class-loader>" + processClassLoader + "</process-class-loader>");
    output.println(" <context-class-loader>" + contextClassLoader + "</context-class-loader>");
    output.println("</exec-start>");
    output.flush();
  }
}
