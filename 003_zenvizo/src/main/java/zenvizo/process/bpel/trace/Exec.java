package zenvizo.process.bpel.trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import zenvizo.convert.Converter;
import zenvizo.process.GenUtility;
import zenvizo.process.ProcessEngine;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
   This is the root class for all execution trace messages.

   @see TraceSession
*/
@ClassVersion(
    date={"31/07/2014", "05/11/2014", "15/09/2021"},
    reason={"for all ExecExit* objects the contextSequence is not set as it's already incremented and this adds a bad sequence to the executedActivities list",
      "Added setUserTrace()",
      "Correction : xml-isation du nom dans print exec pour trace"
    })
public abstract class Exec {
  /**
     New line
  */
  static String nl = System.getProperty("line.separator");

  /**
     Session trace
  */
  TraceSession traceSession;

  /**
     Time of instantiation
  */
  long timestamp;

  /**
     Time of execution/end of fill
  */
  long duration;

  /**
     Last message of this object
   */
  boolean closed=false;

  /**
     Sequential number of context activity
     set to currentSequence for exec entries so that, during replay,
     when the sequence is greater than this attribute the
     response is emitted in asynchronous mode as if it was the last recorded action
  */
  int contextSequence=-1;

  /**
     Sequential number of the activity
  */
  int sequence=-1;

  /**
     For replay, sequential number of container activity
  */
  int containerSequence=-1;

  Converter toJava;
  Converter toXml;

  /**
     Current process instance
  */
  ProcessEngine engine;

  /**
     Current output, where to write the message
  */
  PrintWriter out;

  /**
     This message id, derived from the hash code
  */
  String id;

  /**
     Name of the activity that produced this trace message
  */
  String name;

  /**
     Status of activity
  */
  String status;

  /**
     When true, the message is not emitted.
  */
  boolean skip;

  /**
     User defined comment or message attached to this activity
   */
  String userTrace;

  /**
   * Rempli apres execution pour ajouter des infos complementaires
   */
   public transient Map data;

  /**
     Initialize from the trace session.

     @param ts Session trace
  */
  void initialize(TraceSession ts) {
    // Converters, writer and engine are taken only when tracing is on; otherwise they stay null.
    traceSession=ts;

    if(ts!=null && ts.getTrace()>0) {
      engine=ts.getProcessEngine();
      toJava=ts.getJavaConverter();
      toXml=ts.getXmlConverter();
      out=ts.getTraceWriter();

      // ExecExit* records do not take the engine sequence, which is already incremented at exit
      // time and would record a wrong activity.
      if(engine!=null && getClass().getName().indexOf("ExecExit")==-1) {
          contextSequence=engine.getSequence();
     }
    }

    // Preset timestamp and id, for example from setDate or setId, are kept.
    if(timestamp==0)
      timestamp=System.currentTimeMillis();

    if(id==null) {
      byte[] uid = new byte[4];

      int hash = this.hashCode();
      // Only the low 4 bits of the lowest byte are kept, so the id is 8 hex digits starting with
      // "0". Example: hash 0x12345678 gives bytes 08,56,34,12 and id "08563412".
      uid[0]=(byte)((hash)&15);
      uid[1]=(byte)(hash >>> 8);
      uid[2]=(byte)(hash>>> 16);
      uid[3]=(byte)(hash >>> 24);

      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < uid.length; i++) {
        String hex = Integer.toHexString(uid[i] & 0xFF);
        // Pad single digits so every byte gives two characters.
        if (hex.length() == 1) {
          sb.append('0');
        }
        sb.append(hex);
      }

      id = sb.toString();
    }
  }

  public void setDate(String val) {
    timestamp = GenUtility.parseTime(val);
  }
  public void setTimestamp(long val) {
    timestamp=val;
  }
  public long getTimestamp() {
    return timestamp;
  }
  public void setDuration(long val) {
    duration=val;
  }
  public long getDuration() {
    return duration;
  }
  public void setId(String val) {
    id=val;
  }
  public String getId() {
    return id;
  }
  public void setName(String val) {
    name=val;
  }
  public String getName() {
    return name;
  }
  public void setSkip(boolean val) {
    skip=val;
  }
  public int getContextSequence() {
    return contextSequence;
  }
  public void setContextSequence(int val) {
    contextSequence=val;
  }
  public void setContainerSequence(int val) {
    containerSequence=val;
  }
  public int getContainerSequence() {
    return containerSequence;
  }
  public void setSequence(int val) {
    sequence=val;
  }
  public int getSequence() {
    return sequence;
  }
  public void setStatus(String val) {
    status=val;
  }
  public String getStatus() {
    return status;
  }

  /**
   * Ajouter une info complementaire a imprimer apres execution
   */
   public void addData(String name, Object val) {
       if(data==null)
     data = new HashMap();
       data.put(name,val);
   }

   public Map getData() {
       return data;
   }

  public void setUserTrace(String val) {
    userTrace=val;
  }
  public String getUserTrace() {
    return userTrace;
  }
  /**
     Emit this last trailing object (when finish, exit)
  */
  public void setClosed(boolean how) {
    closed=how;
  }
  public boolean getClosed() {
    return closed;
  }

  /**
     Convert exec info to XML
  */
  public void toXml() {
    toXml("");
  }

  /**
     Convert exec info to XML and write it to the trace output

     @param indent Leading spaces
  */
  public void toXml(String indent) {
    // Uses the session's trace level; with a null session this throws NullPointerException.
    if(traceSession.getTrace()==0)
      return;

      // Write failures are printed and swallowed so tracing never stops the process.
      try {
        toXml(indent,out);
      } catch (Exception x) {
        x.printStackTrace();
      }
  }
  public abstract void toXml(String indent, PrintWriter output) throws Exception ;

  /**
     Dispose common elements of this class to output buffer
  */
  protected void commonToXml(String indent, PrintWriter output) throws Exception {
    output.println(" <id>"+id+"</id>");
    output.println(" <name>"+StringUtility.escapeXml(true,name)+"</name>");

    if(sequence!=-1)
      output.println(" <sequence>"+sequence+"</sequence>");

    if(contextSequence!=-1)
      output.println(" <context-sequence>"+contextSequence+"</context-sequence>");

    // 0 is the root process and is written; only negative values are left out.
    if(containerSequence>=0) // Root process = 0
      output.println(" <container-sequence>"+containerSequence+"</container-sequence>");

    output.println(" <date>"+formatDate()+"</date>");

    if (userTrace!=null)
        output.println(" <user-trace>"+TraceSession.toCdata(userTrace)+"</user-trace>");
  }

  @Override
  public String toString() {
      // The writer is flushed before reading the buffer.
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(bas);
      try {
          toXml("",pw);
          pw.flush();
          return bas.toString();
      } catch (Exception ex) {
          ex.printStackTrace();
          return (super.toString());
      }
  }

  /**
     Format timestamp
  */
  public String formatDate() {
    return GenUtility.formatTime(timestamp);
  }
}
