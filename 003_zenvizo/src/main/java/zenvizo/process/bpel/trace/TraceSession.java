/*
 * Writes, and reads back, an XML trace file for one process session of a dispatcher. A session
 * creates its file lazily from createExecRecord, under the logs directory. If the file already
 * exists, it is replayed through getExecRecord to rebuild the passivation time, the open block
 * containers and the last unclosed record, and then appended to; otherwise it is rewritten from a
 * fresh header. dataToXml turns messages, records, blobs, strings and arbitrary objects into the
 * XML fragments that records embed. completeBlocks writes exit records for blocks left open.
 */
package zenvizo.process.bpel.trace;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import zenvizo.convert.CharEntity;
import zenvizo.convert.Converter;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLEscaper;
import zenvizo.convert.XMLJava;
import zenvizo.jms.StreamMessageBase;
import zenvizo.process.BlobContainer;
import zenvizo.process.Dispatcher;
import zenvizo.process.GenUtility;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessEngine;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.DetectMimeSignature;
import zenvizo.util.HexaBytes;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xmlbeans.XmlTokenSource;

@ClassVersion(date={"14/04/2010","06/09/2011","09/11/2011","05/12/2011","26/09/2012","19/02/2013","17/06/2014","05/11/2014","13/01/2015","14/04/2015","05/10/2016","23/08/2017","08/02/2018","07/03/2018","01/04/2020","30/04/2021"},
  reason={"Added message attachements names to the traced message.","The errors are HTML escaped.","add public method getTraceFile()","dataToXml now handles XmlTokenSource using zenvizo.port.dmp.Utilities","XML string content which has CDATA sections generated embeded CDATA tags. Fixed with normalizeCdata() in dataToXml().","In dataToXml() if the DomRecord had no meta data -> NullPointer","Traces per session are written in a directory having the process name","Added currentExec, the current execution record, to allow to add an user trace","In dataToXml() if the data has a mime type, it's not added to the record","When adding jb-content for a XML record, if it contains xsi:/xmlns: add CDATA enclosings.","When adding the message properties (DomRecordIml) the MetaData wasn't tested for null","For XmlTokenSource, the message wasn't enclose in CDATA tags","bug fixed : createTrace() : set domain to null only if default domain","In toCdata the charEntity.convert didn't look at XML special chars as >, <..., so switched to apache.","In dataToXml() for String or byte[], if it conained unprintable characters (<32) the data replaced with Unprintable ... as otherwise the xml parse failed. Also a charEntity.convert wad forgotten.","XmlTokeSource is processed with zenvizo.record.XmlUtility"})
public class TraceSession {

  // A TextMessage whose FileName property ends with one of these suffixes is traced by its file
  // name instead of its text. endsWith is case-sensitive, so ".PDF" does not match.
  final static String[] binaryExt = {
    ".pdf",".doc",".rtf",".xls",".odt",".jpg",".gif",".png",".mp3",".mpg",".wav",".wmv"
  };

  // Set by createTrace during replay to the first unclosed record, or else to the last record read
  // before the reader stopped. createExecRecord(Class,int) consumes it once, and completeBlocks
  // completes it when it is an open ExecAsync.
  Exec lastExec;

  // Record most recently created or read back; getCurrentExecRecord exposes it only while the
  // trace level is non-zero.
  Exec currentExec;
  static String nl=System.getProperty("line.separator");

  // toJava parses replayed fragments into Exec objects. toXml is built lazily by getXmlConverter
  // and cleared by dataToXml after any per-call converter, so the shared formats come back.
  Converter toJava;
  Converter toXml;

  static CharEntity charEntity=new CharEntity("ISO-8859-1");

  Dispatcher dispatch;
  ProcessEngine engine;

  // Null until a writer is passed in or createTrace opens the file; close, recordPassivate,
  // recordActivate and completeBlocks write through it.
  PrintWriter out;
  // Set at construction when tracing is on; replay overwrites it with the ExecStart timestamp.
  long creationTime;

  // TreeMap keyed by Integer sequence, so iteration in completeBlocks is in ascending sequence
  // order. It holds ExecEnterBlock records and unclosed ExecAsync records met during replay.
  Map containers;
  File traceFile;
  // When true, the file is logs/[domain/]process/sessionId.xml; otherwise it is
  // logs/[domain/]process.xml.
  boolean tracePerSession;
  // Each getExecRecord call that returns a record clears this. A value survives only when a
  // passivated line is the last content before end of file, because the call then throws
  // EOFException before clearing it.
  long passivatedTime;
  // Becomes true once an ExecStart has been parsed; until then every parsed record is answered
  // with a new ExecEnd.
  boolean headerProcessed=false;

  // Simple class names of records that getExecRecord always parses, even when they are closed;
  // other record types are parsed only when their closing tag is missing.
  static final String[] parseClasses={"ExecEnd",
                                      "ExecReceive",
                                      "ExecWait",
                                      "ExecStart",
                                      "ExecEnterScope",
                                      "ExecExitScope",
                                      "ExecEnterSequence",
                                      "ExecExitScope",
                                      "ExecExitSequence",
                                      "ExecEnterPick",
                                      "ExecExitPick",
                                      "ExecEnterIf",
                                      "ExecExitIf",
                                      "ExecEnterWhile",
                                      "ExecExitWhile",
                                      "ExecLoop",
                                      "ExecEnterRepeatUntil",
                                      "ExecExitRepeatUntil",
                                      "ExecEnterForEach",
                                      "ExecExitForEach",
                                      "ExecEnterHandler",
                                      "ExecExitHandler",
                                      "ExecEnterSwitch",
                                      "ExecExitSwitch",
                                      "ExecEnterFlow",
                                      "ExecExitFlow"};
  // Used as a set: each name maps to itself, so a non-null get means the class is listed.
  static HashMap needParse;
  static {
    needParse=new HashMap();
    for(int i=0;i<parseClasses.length;i++) {
      needParse.put(parseClasses[i],parseClasses[i]);
    }
  }

  public TraceSession(Dispatcher dispatcher) throws Exception {
    this(dispatcher,null);
  }

  // containers and toJava are created before the early returns, so replay works even with no
  // dispatcher. With a null dispatcher or trace level 0, out stays null and creationTime stays 0.
  // A null writer is allowed; the file is then opened later by createExecRecord.
  public TraceSession(Dispatcher dispatcher,PrintWriter writer) throws Exception {
    containers=new TreeMap();
    dispatch=dispatcher;
    toJava=new XMLJava();
    if(dispatch==null)
      return;

    if(dispatch.getTrace()==0)
      return;

    tracePerSession=dispatch.getTracePerSession();
    if(writer==null && dispatch.getSessionId()!=null && engine!=null)
      writer=createTrace();

    out=writer;
    creationTime=System.currentTimeMillis();
  }

// -----------------------------------------------------------

  void addContainer(int sequence,Exec container) {
    // A second container with the same sequence replaces the first.
    containers.put(new Integer(sequence),container);
  }

  Exec getContainer(int sequence) {
    // Removes while returning, so a second call for the same sequence returns null.
    return (Exec)containers.remove(new Integer(sequence));
  }

// -----------------------------------------------------------

  public void setProcessEngine(ProcessEngine processEngine) {
    engine=processEngine;
  }

  public ProcessEngine getProcessEngine() {
    return engine;
  }

  Dispatcher getDispatcher() {
    return dispatch;
  }

  public PrintWriter getTraceWriter() {
    return out;
  }

  public Converter getXmlConverter() {
    // The converter is shared and kept, but dataToXml nulls it after building its own, so a later
    // call here rebuilds it with these formats.
    if(toXml==null) {
      toXml=new JavaXML();
      toXml.setFormat("initial-indent=1");
      toXml.setFormat("xml-header=false");
      toXml.setFormat("check-circular=true");
      toXml.setFormat("date-time=iso");
    }
    return toXml;
  }

  public Converter getJavaConverter() {
    return toJava;
  }

  public int getContextSequence() {
    // Answers -1 when no engine is set or the engine has no process context.
    if(engine==null || engine.getProcessContext()==null)
      return -1;

    return engine.getProcessContext().getSequence();
  }

  public long getCreationTime() {
    return creationTime;
  }

  public int getTrace() {
    // Dereferences dispatch, so a dispatcher must have been given.
    return dispatch.getTrace();
  }

  public File getTraceFile() {
    return traceFile;
  }

  /** Returns the time passivated && reset it to 0 */
  public long getPassivatedTime() {
    // Read-and-clear: a second call returns 0 unless replay has set the time again.
    long time=passivatedTime;
    passivatedTime=0;
    return time;
  }

  /** Returns the currently loaded execution record */
  public Exec getCurrentExecRecord() {
    if(dispatch.getTrace()==0)
      return null;

    return currentExec;
  }

  /** Creates a new execution record, or if execClass is null, set the current exec record to null */
  public Exec createExecRecord(Class execClass) {
    // Any failure is swallowed: instantiation of a class without an accessible no-arg constructor,
    // a class that is not an Exec, or an I/O error from createTrace. currentExec is then cleared
    // and null returned. The writer is opened before initialize. A null execClass still opens the
    // trace and clears currentExec.
    try {
      if(dispatch.getTrace()==0) {
        currentExec=null;
        return null;
      }

      Exec exec=null;
      if(execClass!=null)
        exec=(Exec)execClass.newInstance();

      if(out==null)
        out=createTrace();

      if(exec!=null)
        exec.initialize(this);

      currentExec=exec;
      return exec;
    } catch(Exception e) {}
    currentExec=null;
    return null;
  }

  /** Creates, if needed, a new execution record,
    * or reuse the end of "non closed" last execution
  */
  public Exec createExecRecord(Class execClass,int sequence) {
    // An unclosed record left by replay is resumed instead of creating a new one, but only when
    // its context sequence matches. It is re-initialized and lastExec is cleared, so it is reused
    // at most once.
    if(lastExec!=null && lastExec.getContextSequence()==sequence) {
      lastExec.initialize(this);
      Exec exec=lastExec;
      lastExec=null;
      currentExec=exec;
      return exec;
    }
    return createExecRecord(execClass);
  }

  // Reads one record: it collects trimmed lines from its opening tag to the line starting with the
  // matching closing tag, then maps the tag to a class and parses it when needed. It returns null
  // for closed records of unlisted types and for loop records. It throws EOFException when only
  // header, passivated or activated lines remain.
  public Exec getExecRecord(LineNumberReader in) throws Exception {
    if(toJava==null)
      toJava=new XMLJava();

    String line=null;
    String tag=null;
    String name=null;
    StringBuilder sb=new StringBuilder();
    boolean eof=true;
    boolean something=false;
    int rootTags=0;

    while((line=in.readLine())!=null) {
      line=line.trim();

      if(tag==null) {
        // Up to two header lines (XML declaration, exec-process root or stylesheet) are skipped
        // per call before the first record line.
        if(rootTags<2 && (  line.startsWith("<?xml ")          ||
                            line.startsWith("<exec-process")    ||
                            line.startsWith("<?xml-stylesheet ")   )) {
          ++rootTags;
          continue;
        }

        something=true;

      // Handle activation/passivation records
        if(line.startsWith("<passivated>")) {
          // Drops the 12-character "<passivated>" opening and keeps the text before "</" as the
          // formatted time.
          line=line.substring(12);
          int pos=line.indexOf("</");
          line=line.substring(0,pos);
          passivatedTime=GenUtility.parseTime(line);
          something=false;
          continue;
        }
        if(line.startsWith("<activated>")) {
          passivatedTime=0;
          something=false;
          continue;
        }

      // Calc class name
        int end=line.indexOf(" ");
        if(end==-1)
          name=line.substring(1,line.length()-1);
        else
          name=line.substring(1,end);

        tag="</"+name+">";

        // Each dash-separated part of the tag is capitalised onto the package name. Example:
        // "exec-enter-scope" gives zenvizo.process.bpel.trace.ExecEnterScope.
        StringBuilder csb=new StringBuilder("zenvizo.process.bpel.trace.");
        StringTokenizer tokenizer=new StringTokenizer(name,"-");
        while(tokenizer.hasMoreTokens()) {
          String tok=tokenizer.nextToken();
          csb.append(Character.toUpperCase(tok.charAt(0)));
          csb.append(tok.substring(1));
        }
        name=csb.toString();
      }

      // The opening line is also appended, so sb holds the whole fragment.
      sb.append(line);
      if(line.startsWith(tag)) {
        eof=false;
        break;
      }
    }

    // Nothing but headers and activation markers were read, which ends the replay loop in
    // createTrace.
    if(!something)
      throw new EOFException();

    // At end of file without a closing tag, the tag is appended so the fragment still parses, and
    // eof stays true to mark the record as unclosed.
    if(eof)
      sb.append(tag);

    passivatedTime=0;
    if(name==null) {
      currentExec=null;
      return null;
    }

    Exec exec=null;
    int sep=name.lastIndexOf(".");
    if(sep==-1) {
      currentExec=null;
      return null;
    }

    String cn=name.substring(sep+1);
    // Closed records whose class is not listed skip parsing; exec stays null, so null is returned
    // below.
    if(needParse.get(cn)!=null || eof) {
// Construct the instance from the xml
      try {
        // out was already opened in append mode by createTrace before replay, so createExecRecord
        // does not re-enter createTrace here.
        exec=createExecRecord(Class.forName(name));
      } catch(Exception x) {
        currentExec=null;
        return null;
      }

      try {
        toJava.convert(sb.toString(),exec);
      } catch(Exception x) {
        // The fragment is printed with the error and the error rethrown; createTrace catches it
        // and stops replaying.
        System.err.println("Convert2Java error on \n["+sb.toString()+"]\n"+x);
        throw x;
      }

      // A file that does not begin with an ExecStart yields an ExecEnd, which createTrace treats
      // as a finished process, so it starts a new file.
      if(!headerProcessed && !(exec instanceof ExecStart)) {
        currentExec=new ExecEnd();
        return currentExec;
      }

      if(exec instanceof ExecStart) {
        headerProcessed=true;
      // Exec start is the beginning of a new or continued process instance
      // need to get the session Id
        ExecStart execStart=(ExecStart)exec;
        // A trace written for another session id also yields ExecEnd.
        String sessionId=execStart.getSessionId();
        if(!dispatch.getSessionId().equals(sessionId)) {
          currentExec=new ExecEnd();
          return currentExec;
        }

      // Get the serial version uid and verify it
        String serialUid=execStart.getSerialUid();
        // The engine class's serial version UID, in HexaBytes hex form, must equal the uid stored
        // in ExecStart; otherwise the trace is restarted. This needs the engine to be set before
        // replay.
        ObjectStreamClass streamClass=ObjectStreamClass.lookup(engine.getClass());
        long serialVersion=streamClass.getSerialVersionUID();
        if(!HexaBytes.toHexa(serialVersion).equals(serialUid)) {
          currentExec=new ExecEnd();
          return currentExec;
        }

        creationTime=exec.getTimestamp();
      }
      else
      if(exec instanceof ExecEnterBlock)
        addContainer(exec.getSequence(),exec);
      else
      if(exec instanceof ExecExitBlock) {
        // Uses get rather than remove, so the block stays registered; completeBlocks then skips it
        // because it is marked complete.
        ExecEnterBlock block=(ExecEnterBlock)containers.get(new Integer(exec.getSequence()));
        if(block!=null)
          block.setBlockComplete(true);
      }
      else
      if(exec instanceof ExecLoop) {
        // Loop records only copy their counter into the enclosing block; null is returned, so
        // replay keeps reading.
        ExecEnterBlock block=(ExecEnterBlock)containers.get(new Integer(exec.getSequence()));
        if(block!=null)
          block.setCounter(((ExecLoop)exec).getCounter());

        currentExec=null;
        return null;
      }
      else
      if(eof && exec instanceof ExecAsync)
        addContainer(exec.getSequence(),exec);

      // Only a record cut off by end of file is left unclosed; createTrace stops at the first such
      // record.
      if(eof)
        exec.setClosed(false);
      else
        exec.setClosed(true);
    }
    currentExec=exec;
    return exec;
  }

// -----------------------------------------------------------

  static String toCdata(String data) {
    // data must be non-null. It is wrapped in CDATA only when escapeXml would change its length,
    // that is, when it holds a character that escapeXml replaces, such as < or &. For example,
    // "a<b" becomes "<![CDATA[a<b]]>", while "abc" is returned unchanged.
    if(data.startsWith("<![CDATA["))
      return data;

    String escaped=StringEscapeUtils.escapeXml(data);
    if(escaped.length()!=data.length()) {
      StringBuilder sb=new StringBuilder("<![CDATA[");
      sb.append(data);
      sb.append("]]>");
      data=sb.toString();
    }
    return data;
  }

  public String dataToXml(Object data,String title,String indent) {
    return dataToXml(data,title,null,indent);
  }

  public String dataToXml(Object data,String title,Map extra,String indent) {
    // With a dispatcher, output needs the bit of value 2 in the trace level; for example, level 1
    // gives null and level 3 formats. With no dispatcher, data is always formatted.
    if(dispatch!=null && (dispatch.getTrace() & 2)!=2) {
      return null;
    }
    StringBuilder sb=new StringBuilder(indent);

    // The title "no-tag" suppresses both the title wrapper and, for non-null data, the jb-content
    // tags. This is how array elements are nested.
    if(title!=null && !"no-tag".equals(title)) {
      sb.append('<').append(title).append('>').append(nl);
    }

    DomRecord props=null;

  // Normalized message handling, an extra contains name, kind, uri and attached file names
    if(data instanceof NormalizedMessage) {
      NormalizedMessage message=(NormalizedMessage)data;

    // Get the message properties
      props=message.getProperties();

      // The caller's extra map is changed: keys the message writes itself are removed so they are
      // not written twice.
      if(extra!=null) {
        extra.remove("name");
        extra.remove("message");
        extra.remove("variable");
        if(message.getUri()!=null)
          extra.remove("uri");
      }
      // A MESSAGE name is CDATA-wrapped when needed; a variable name is written as it is.
      if(message.getType()==NormalizedMessage.MESSAGE) {
        sb.append(indent).append(" <name>");
        sb.append(toCdata(message.getName()));
        sb.append("</name>").append(nl);
      }
      else {
        sb.append(indent).append(" <variable>").append(message.getName())
          .append("</variable>").append(nl);
      }
      if(message.getUri()!=null) {
        sb.append(indent).append(" <uri>").append(message.getUri())
          .append("</uri>").append(nl);
      }

    // Handle any attached file
      Map attachements=message.getAttached();
      // Keys are message names and values are file names; both must be Strings, and an empty file
      // name omits the file element.
      if(attachements!=null) {
        Iterator it=attachements.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry entry=(Map.Entry)it.next();
          String msgName=(String)entry.getKey();
          String fileName=(String)entry.getValue();
          sb.append(indent).append(" <attachment>").append(nl);
          sb.append(indent).append("  <message>").append(msgName)
            .append("</message>").append(nl);
          if(fileName.length()>0) {
            sb.append(indent).append("  < file>").append(fileName)
            .append("< /file>").append(nl);
          }
          sb.append(indent).append(" </attachment>").append(nl);
        }
      }
      // From here on the message content is treated as the data, so the JMS unwrapping below also
      // applies to it.
      data=message.getContent();
    }

  // Unwrap the JMS message
    if(data instanceof TextMessage) {
      try {
        String fn=null;
        String altData=null;
        try {
          fn=((TextMessage)data).getStringProperty("FileName");
          if(fn!=null) {
            for(int i=0;i<binaryExt.length;i++) {
              if(fn.endsWith(binaryExt[i])) {
                altData=fn;
                break;
              }
            }
          }
        } catch(JMSException je) {}

        // If getText fails, data stays the TextMessage object and is later converted generically.
        if(altData==null)
          data=((TextMessage)data).getText();
        else
          data=altData;
      } catch(JMSException je) {}
    }
    else
    if(data instanceof ObjectMessage) {
      try {
        // If getObject fails, data stays the message object.
        data=((ObjectMessage)data).getObject();
      } catch(JMSException je) {}
    }
    else
    if(data instanceof StreamMessageBase) {
      try {
        data=((StreamMessageBase)data).getStringProperty("FileName");
      } catch (JMSException ex) {
      }
        data=null;
    }

    // For null data, extra tags still come first, and an empty jb-content is written even under
    // "no-tag".
    if(data==null) {
      if(title!=null && !"no-tag".equals(title))
        sb.append(' ');

      if(extra!=null) {

      // Add extra info if any
        Iterator it=extra.keySet().iterator();
        while(it.hasNext()) {
          String tag=(String)it.next();
          String val=(String)extra.get(tag);
          // Extra values must be Strings and are CDATA-wrapped when needed.
          val=toCdata(val);

          sb.append(indent);
          if(title!=null && !"no-tag".equals(title))
            sb.append(' ');

          sb.append('<').append(tag).append('>').append(val);
          sb.append("</").append(tag).append('>')
          .append(nl);
        }

        sb.append(indent);
        if(title!=null && !"no-tag".equals(title))
          sb.append(' ');
      }
      sb.append("<jb-content></jb-content>").append(nl);
    }
    else {

      if(extra!=null) {

      // Add extra info if any
        Iterator it=extra.keySet().iterator();
        while(it.hasNext()) {
          String tag=(String)it.next();
          String val=(String)extra.get(tag);
          val=toCdata(val);

          sb.append(indent);
          if(title!=null && !"no-tag".equals(title))
            sb.append(' ');

          sb.append('<').append(tag).append('>').append(val);
          sb.append("</").append(tag).append('>')
          .append(nl);
        }
      }


      sb.append(indent);
      if(title!=null && !"no-tag".equals(title))
        sb.append(' ');

      if(!"no-tag".equals(title))
        sb.append("<jb-content>");

      // The record must be a DomRecordImpl. put returns each previous setting, and these are
      // restored afterwards, so the caller's metadata looks unchanged. When the record had none, a
      // temporary metadata object is attached and then removed.
      if(data instanceof DomRecord) {
        DomRecordImpl record=(DomRecordImpl)data;

      // Need to keep whatever settings below !
        DomMetaData md=record.getMetaData();
        boolean nullMd=false;
        if(md==null) {
          nullMd=true;
          md=new DomMetaDataImpl();
          record.setMetaData(md);
        }
        String idt=(String)md.put("indent","true");
        // One extra space nests the record under jb-content; two are used when a title wrapper
        // adds another level.
        String ii=indent+" ";
        if(title!=null && !"no-tag".equals(title))
          ii=indent+"  ";

        md.put("initial-indent",ii);
        String noxml=(String)md.put("noxml","false");
        String xmlns=(String)md.put("xmlns","false");
        String head=(String)md.put("header","false");
        String idAttr=(String)md.put("identity-attr","true");

        // Serialised with the settings put above, before generate-all is set.
        String assembledXml=(String)record.toXml();
        String generateAll=(String)md.put("generate-all","true");
        int type=md.getType();
        if(type!=0) {
          md.put("noattribute","true");
        }
        boolean cdata=false;
        // Output that contains xmlns: or xsi: after its first character is enclosed in CDATA.
        if(assembledXml.indexOf("xmlns:")>0 || assembledXml.indexOf("xsi:")>0)
          cdata=true;

        if(cdata)
          sb.append("<![CDATA[");

        sb.append(assembledXml);

        if(cdata)
          sb.append("]]>");

        sb.append(nl);

        if(nullMd) {
          record.setMetaData(null);
        }
        else {
          if(idt==null)
            md.remove("indent");
          else
            md.put("indent",idt);

          if(noxml==null)
            md.remove("noxml");
          else
            md.put("noxml",noxml);

          if(xmlns==null)
            md.remove("xmlns");
          else
            md.put("xmlns",xmlns);

          if(head==null)
            md.remove("header");
          else
            md.put("header",head);

          if(idAttr==null)
            md.remove("identity-attr");
          else
            md.put("identity-attr",idAttr);

          if(generateAll==null)
            md.remove("generate-all");
          else
            md.put("generate-all",generateAll);

          md.remove("initial-indent");
        }
      }
      else
      if(data instanceof BlobContainer) {
        BlobContainer blob=(BlobContainer)data;

        if(blob.getType()!=null)
          sb.append(indent).append("  <type>")
            .append(blob.getType()).append("</type>")
            .append(nl);

        if(blob.getFile()!=null)
          sb.append(indent).append("  < file>")
            .append(blob.getFile()).append("< /file>")
            .append(nl);

        if(blob.getRemoteFile()!=null)
          sb.append(indent).append("  <remote-file>")
            .append(blob.getRemoteFile()).append("</remote-file>")
            .append(nl);

        if(blob.getComment() !=null)
          sb.append(indent).append("  <comment>")
            .append(blob.getComment()).append("</comment>")
            .append(nl);

        if(blob.getSize()>0L)
          sb.append(indent).append("  <size>")
            .append(blob.getSize()).append("</size>")
            .append(nl);
      }
      else
      if(data instanceof String || data instanceof byte[]) {

        if(data instanceof byte[]) {
          byte[] bdata=(byte[])data;
          // A detected MIME type gives a summary such as "<mime> 2048 bytes". Otherwise any byte
          // below 32, including tab and newline, gives a summary too. For example, bytes 41 0A 42
          // give "Unprintable binary 3 bytes". Bytes without such values are decoded with the
          // platform charset.
          String mime=DetectMimeSignature.detectMime(bdata);
          if(mime==null) {

            boolean unprintable=false;
            for(int i=0;i<bdata.length;i++) {
              int c=bdata[i] & 0xff;
              if(c<32) {
                unprintable=true;
                break;
              }
            }

            if(unprintable)
              data="Unprintable binary "+bdata.length+" bytes";
            else
              data=new String((byte[])data);
          }
          else
            data=mime+" "+bdata.length+" bytes";
        }
        else {
          String sdata=(String)data;
          // Detection runs on the platform-charset bytes, but the count is in chars. Any control
          // char gives a summary: "a\nb" becomes "Unprintable binary 3 bytes".
          String mime=DetectMimeSignature.detectMime(sdata.getBytes());
          if(mime==null) {

            boolean unprintable=false;
            int sl=sdata.length();
            for(int i=0;i<sl;i++) {
              int c=sdata.charAt(i);
              if(c<32) {
                unprintable=true;
                break;
              }
            }

            if(unprintable)
              data="Unprintable binary "+sl+" bytes";
          }
          else
            data=mime+" "+sdata.length()+" bytes";
        }

        // The escaped form is used only as a length test. Text that needs escaping goes through
        // normalizeCdata, which also trims it, and is then enclosed in CDATA; other text is
        // written raw.
        String converted=StringEscapeUtils.escapeXml((String)data);
        boolean cdata=false;
        if(converted.length()!=((String)data).length()) {
          cdata=true;
          data=normalizeCdata((String)data);
        }
        converted=(String)data;

        if(cdata)
          sb.append("<![CDATA[");
        sb.append(converted);
        if(cdata)
          sb.append("]]>");
        sb.append(nl);
      }
      else {
        // An empty array writes one <args></args>, and each null element writes <args/>. DomRecord
        // elements recurse with "no-tag", one indent deeper.
        if(data instanceof Object[]) {
          Object[] array=(Object[])data;
          if(array.length==0) {
            sb.append(indent)
                  .append("  ");
            sb.append("<args></args>").append(nl);
          }
          else {
            for(int l=0;l<array.length;l++) {
              if(array[l]==null) {
                sb.append(indent)
                  .append("  ");
                sb.append("<args/>").append(nl);
              }
              else {
                if(array[l] instanceof DomRecord) {
                  sb.append(dataToXml(array[l],"no-tag",null,indent+"   ")).append(nl);
                }
                else {
                  boolean done=false;
                  // done stays false when XmlUtility throws, so the element then falls through to
                  // JavaXML.
                  if(array[l] instanceof XmlTokenSource) {
                    try {
                      sb.append("<![CDATA[");
                      sb.append(XmlUtility.toXml((XmlTokenSource)array[l]));
                      sb.append("]]>");
                      done=true;
                    } catch(Exception e) {
                      e.printStackTrace();
                    }
                  }
                  if(!done) {
                    // A fresh converter with an "args" root is built for each element; its initial
                    // indent is the indent length plus 2, for example 5 for a three-space indent.
                    toXml=new JavaXML("args");
                    toXml.setFormat("initial-indent="+(indent.length()+2));
                    toXml.setFormat("xml-header=false");
                    toXml.setFormat("check-circular=true");
                    toXml.setFormat("date-time=iso");
                    sb.append(toXml.convert(array[l])).append(nl);
                  }
                }
              }
            }
          }
        }
        else
        if(data instanceof XmlTokenSource) {
          try {
            sb.append("<![CDATA[");
            sb.append(XmlUtility.toXml((XmlTokenSource)data));
            sb.append("]]>");
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
        else {
          toXml=new JavaXML();
          toXml.setFormat("initial-indent="+(indent.length()+2));
          toXml.setFormat("xml-header=false");
          toXml.setFormat("check-circular=true");
          toXml.setFormat("date-time=iso");
          sb.append(toXml.convert(data)).append(nl);
        }

        // Cleared so getXmlConverter does not hand out this per-call converter with its
        // call-specific indent or root.
        toXml=null;
      }

      sb.append(indent);
      if(title!=null && !"no-tag".equals(title))
        sb.append(' ');

      if(!"no-tag".equals(title))
        sb.append("</jb-content>");

      // When properties follow, they are appended right after the closing jb-content tag, with no
      // line break in between.
      if(props==null)
        sb.append(nl);
    }

    // Message properties are written after the content, using the same save-and-restore of
    // metadata as above, but without touching identity-attr or generate-all.
    if(props!=null && !props.isEmpty()) {
// Need to keep whatever settings below !
      boolean nullMd=false;
      DomRecordImpl record=(DomRecordImpl)props;
      DomMetaData md=record.getMetaData();
      if(md==null) {
        md=new DomMetaDataImpl();
        record.setMetaData(md);
        nullMd=true;
      }
      String idt=(String)md.put("indent","true");
      String ii=indent+" ";
      if(title!=null && !"no-tag".equals(title))
        ii=indent+" ";

      md.put("initial-indent",ii);
      String noxml=(String)md.put("noxml","false");
      String xmlns=(String)md.put("xmlns","false");
      String head=(String)md.put("header","false");

      sb.append(record.toXml()).append(nl);

      if(idt==null)
        md.remove("indent");
      else
        md.put("indent",idt);

      if(noxml==null)
        md.remove("noxml");
      else
        md.put("noxml",noxml);

      if(xmlns==null)
        md.remove("xmlns");
      else
        md.put("xmlns",xmlns);

      if(head==null)
        md.remove("header");
      else
        md.put("header",head);

      md.remove("initial-indent");

      if(nullMd)
        record.setMetaData(null);
    }

    if(title!=null && !"no-tag".equals(title))
      sb.append(indent).append("</").append(title).append('>').append(nl);

    return sb.toString();
  }

// -----------------------------------------------------------

  public static String errorToString(Throwable executionError) {
    // Escaped so the error text can sit inside a trace element.
    return XMLEscaper.escape(GenUtility.errorToString(executionError));
  }

// -----------------------------------------------------------

  public static String normalizeCdata(String data) {
  // First trim extra spaces as the search will be for <?xml at the beginning
    data=data.trim();
    // Only text that starts with an XML declaration after trimming is rewritten; all other text
    // comes back trimmed but otherwise unchanged.
    if(!data.startsWith("<?xml"))
      return data;

    int idx=data.indexOf("<![CDATA[");

// This string doesn't have any CDATA's use standard enclosing...
    if(idx==-1)
      return data;

    int lastIndex=0;
    StringBuilder sb=new StringBuilder();
    // Each embedded section is copied up to its "]]>", and that end is replaced by the fixed
    // sequence below. The search starts after the last one found. For example,
    // "<?xml?><a><![CDATA[x]]></a>" becomes
    // "<?xml?><a><![CDATA[x]]><![CDATA[>]]><![CDATA[<![CDATA[</a>".
    while((idx=data.indexOf("<![CDATA[",lastIndex))>0) {
      idx=data.indexOf("]]>",idx);
      sb.append(data.substring(lastIndex,idx));
      lastIndex=idx+3;
      sb.append("]]><![CDATA[>]]><![CDATA[");
    }

    sb.append("<![CDATA[");
    sb.append(data.substring(lastIndex));

    return sb.toString();
  }

// -----------------------------------------------------------

  private PrintWriter createTrace() throws Exception {
    // The domain comes from the current thread. When the manager has a default customer domain and
    // this is the "default" domain, no domain subdirectory is used.
    String domain=Container.getThreadDomain();

  // If the default domain is used, don't use sub directory
    if(Manager.getInstance().hasDefaultCustomerDomain() && "default".equals(domain))
      domain=null;

    if(dispatch.getSessionId()!=null) {
      // The path is zenvizo.base/logs/[domain/]process, and with a per-session trace /sessionId;
      // ".xml" is then appended.
      StringBuilder sb=new StringBuilder(System.getProperty("zenvizo.base"));
      sb.append("/logs/");

      if(domain!=null)
        sb.append(domain).append('/');
      sb.append(dispatch.getProcessName());
      // Only the process directory is created. A per-session file goes inside it, while a shared
      // file is its sibling process.xml.
      new File(sb.toString().replace('/',File.separatorChar)).mkdirs();

      if(tracePerSession)
        sb.append('/').append(dispatch.getSessionId());

      sb.append(".xml");
      String fn=sb.toString().replace('/',File.separatorChar);
      traceFile=new File(fn);

// If the file already exist try to reopen in append mode by first skipping
// the header.
      if(traceFile.exists()) {
        // The append writer is opened before replay so that createExecRecord, called by
        // getExecRecord, sees a writer. Replay stops at the first unclosed record, or when an
        // exception ends it (EOFException at the end, or a parse error).
        LineNumberReader in=new LineNumberReader(
                                  new BufferedReader(
                                    new FileReader(traceFile)));
        out=new PrintWriter(
                new BufferedOutputStream(
                  new FileOutputStream(fn,true)),true);
        // lastExec keeps the last record read when the end of the file ends the loop.
        lastExec=null;
        try {
          while(true) {
            lastExec=getExecRecord(in);
            if(lastExec!=null && !lastExec.getClosed())
              break;
          }
        } catch(Exception e) {
        }
        in.close();
        // Unless the replay ended on an ExecEnd, the session resumes: an activated marker is
        // appended after the existing records.
        if(lastExec==null || !(lastExec instanceof ExecEnd)) {
          recordActivate();
          return out;
        }
// If the process had terminated, we are going to restart with a new file
      }

      lastExec=null;
      // A new or finished trace is truncated and started again with the header lines that
      // getExecRecord skips. The writer auto-flushes on println.
      out=new PrintWriter(
              new BufferedOutputStream(
                new FileOutputStream(fn)),true);
      out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>");
      out.println("<exec-process name=\""+dispatch.getProcessName()+"\">");
      return out;

    }
    return null;
  }

// -----------------------------------------------------------

  public void discardTrace() {
    // Closes, then deletes the file when one was created; traceFile stays null when no trace was
    // opened.
    close();
    if(traceFile!=null)
      traceFile.delete();
  }

// -----------------------------------------------------------

  public void close() {
    try {
      // Any exception, including the one from a null writer, is ignored.
      out.close();
    } catch(Exception x) {}
  }

// -----------------------------------------------------------

  public void recordPassivate() {
    // getExecRecord reads this line back, and its time becomes passivatedTime when the line is
    // last in the file.
    out.println(" <passivated>"+GenUtility.formatTime(System.currentTimeMillis())+"</passivated>");
    out.flush();
  }

// -----------------------------------------------------------

  public void recordActivate() {
    out.println(" <activated>"+GenUtility.formatTime(System.currentTimeMillis())+"</activated>");
    out.flush();
  }

// -----------------------------------------------------------

  void completeBlocks(String status,int sequence,int maxSeq) throws Exception {

// If the last record is an open async, complete it
    if(lastExec!=null && !lastExec.getClosed() && lastExec instanceof ExecAsync) {
      ((ExecAsync)lastExec).complete(status,out);

      if(lastExec instanceof ExecEnterBlock) {
        ((ExecEnterBlock)lastExec).setBlockComplete(true);
      }
    }

    Iterator it=containers.keySet().iterator();
    List blocs=new ArrayList();
    while(it.hasNext()) {
      Integer seq=(Integer)it.next();
      if(seq.intValue()>sequence && seq.intValue()<maxSeq) {
        Exec exec=(Exec)containers.get(seq);
        if(exec instanceof ExecEnterBlock) {
          ExecEnterBlock enter=(ExecEnterBlock)exec;
          if(!enter.isBlockComplete())
            blocs.add(0,enter);
        }
      }
    }

    int sz=blocs.size();
    long timestamp=System.currentTimeMillis();

    for(int i=0;i<sz;i++) {
      Exec exec=(Exec)blocs.get(i);
      if(exec instanceof ExecEnterBlock) {
        ExecEnterBlock enter=(ExecEnterBlock)exec;
        enter.setBlockComplete(true);
        // The tag comes from the class-name text after "Enter", with a dash and lowercase before
        // each later capital. For example, ExecEnterForEach gives "exec-exit-For-each", which
        // getExecRecord maps back to ExecExitForEach.
        String cn=exec.getClass().getName();
        int pos=cn.indexOf("Enter");
        StringBuilder sb=new StringBuilder("exec-exit-");
        cn=cn.substring(pos+5);
        int xl=cn.length();
        for(int j=0;j<xl;j++) {
          char c=cn.charAt(j);
          if(j>0 && Character.isUpperCase(c))
            sb.append('-').append(Character.toLowerCase(c));
          else
            sb.append(c);
        }
        cn=sb.toString();

        out.println("<"+cn+" name=\""+exec.getName()+"\">");
        exec.commonToXml("",out);
        out.println(" <status>"+status+"</status>");
        // Every record written by this call shares one end time, so duration is that time minus
        // each block's enter timestamp.
        long duration=timestamp-exec.getTimestamp();
        out.println(" <duration>"+duration+"</duration>");
        out.println("</"+cn+">");
      }
    }
    // Only println was used above, so this flush pushes out any output that auto-flush has not yet
    // written.
    out.flush();
  }

// -----------------------------------------------------------

}
