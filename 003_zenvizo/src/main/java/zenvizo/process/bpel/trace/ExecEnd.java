package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;

/**
 * The last trace record of a process instance: how it ended and how long it ran.
 */
public class ExecEnd extends Exec {
  String error;

  /**
   * @param err the error that ended the instance, null when it ended normally
   */
  public void fill(Throwable err) {
    name="End";
    status="ok";
    if(err!=null) {
      if(err instanceof ExitException)
        status="terminate".equals(err.getMessage()) ? "user-terminated" : "passivated";
      else {
        status=(err instanceof ProcessTimeoutException) ? "timedout" : "faulted";
        error=TraceSession.errorToString(err);
      }
    }
    long start=traceSession!=null ? traceSession.getCreationTime() : 0;
    duration=start>0 ? System.currentTimeMillis()-start : 0;
  }

  public void setError(String val) {
    error=val;
  }

  public void toXml(String indent, PrintWriter output) throws Exception {
    output.println("<exec-end>");
    commonToXml(indent,output);
    output.println(" <status>"+status+"</status>");
    output.println(" <duration>"+duration+"</duration>");
    if(error!=null)
      output.println(" <error>\n"+error+" </error>");
    output.println("</exec-end>");
    output.flush();
  }
}
