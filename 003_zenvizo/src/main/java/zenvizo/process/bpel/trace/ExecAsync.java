package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * A trace record of an activity that may wait (receive, pick, wait): when the trace ends while
 * it is still open, it is completed with the final status.
 */
public interface ExecAsync {
  void complete(String status, PrintWriter output) throws Exception;
}
