/*
 * Sends one request per invoke call over a resource-adapter connection found in JNDI at
 * java:comp/env/eis/ plus the port name, and returns the first element of the reply as a String.
 * The connection, record factory and interaction are created on first use and kept until exchanges
 * calls have been made or an exchange fails; the next call then reconnects. Requests may be a
 * String, a byte array, a DomRecord, or a BlobContainer whose file content is read first. In
 * send-only mode null is returned.
 */
package zenvizo.process;

import java.io.IOException;
import java.io.Serializable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
* zenvizo.process.TcpIpConnector is a JavaBean that allows the user to perform
* TCP/IP communications.
*
 */
@ClassVersion(date={"10/06/2008","17/01/2018","05/10/2018","16/01/2019"},
  reason={
  "BlobContainer argument fixed.",
  "characterSet is not used any more as it is the name of the mapping class"+
    " ant theconnector already makes the conversion.",
  "Added setSendOnly if no result is needed",
  "If setOnly was set a record with no content was returned."+
    " The result is et to null if sendOnly or the record size is 0" 
})
public class TcpIpConnector implements Serializable{
  String portName;
  int count;
  int exchanges;
  // Reply timeout in milliseconds passed to the interaction spec; used only when a reply is
  // awaited.
  int timeout=5000;
  boolean sendOnly;
  String removeHeader,removeFooter,characterSet="ISO-8859-1";
  transient Interaction interaction;
  transient RecordFactory rf;
  transient Connection conn;

  @MethodInvisible("true")
  public void setPortName(String pn){
    portName=pn;
  }
  @MethodInvisible("true")
  public void setMaxExchanges(int ex){
    exchanges=ex;
  }
  @MethodInvisible("true")
  public void setTimeout(int to){
    // Values of 500 or less are ignored, e.g. setTimeout(300) keeps 5000.
    if(to>500)timeout=to;
  }
  @MethodInvisible("true")
  public void setRemoveHeader(String val){
    // Stored unescaped so the configured text can be written with XML entities.
    removeHeader=StringUtility.unescapeXml(val);
  }
  @MethodInvisible("true")
  public void setRemoveFooter(String val){
    removeFooter=StringUtility.unescapeXml(val);
  }
  @MethodInvisible("true")
  public void setCharacterSet(String val){
    characterSet=val;
  }
  @MethodInvisible("true")
  public void setSendOnly(boolean how){
	this.sendOnly=how;
  }
  @MethodParameterNames(value="request")
  @MethodReturnName(value="reply")
  public Object invoke(Object in)throws FaultException{
    if(in instanceof BlobContainer){
      final BlobContainer bc=(BlobContainer)in;
      // The file content replaces the container and is then handled like any other request; a read
      // failure becomes a FaultException.
      try{in=FileContent.getContent(bc.getAbsoluteFile());}
      catch(IOException x){
        FaultException fex=new FaultException("invoke",0,x.toString());
        fex.initCause(x);
        throw fex;
      }
    }
    Object ret;
    String sret;
    try{
      if(interaction==null){
        Context context=new InitialContext();
        ConnectionFactory cf=(ConnectionFactory)context.lookup("java:comp/env/eis/"+portName);
      	if(cf==null) throw new FaultException("java:comp/env/eis/"+portName,0,"ConnectionFactory Not Found!");
	    rf=cf.getRecordFactory();
        conn=cf.getConnection();
	    interaction=conn.createInteraction();
      }
      final SynchroInteractionSpec spec=new SynchroInteractionSpec();
      // Input of any other type adds nothing, so an empty record is sent.
      IndexedRecord ir=rf.createIndexedRecord(null);
      if(in instanceof String||in instanceof byte[]){
        ir.add(in);
      }
      else if(in instanceof DomRecord){
    	  ir.add(((DomRecord)in).assemble());
      }
      if (!this.sendOnly) {
          spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND_RECEIVE);
          spec.setExecutionTimeout(timeout);
      } else {
          spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND);
      }
      try{
        ir=(IndexedRecord)interaction.execute(spec,ir);
      }
      catch(Exception x){
        // A failed exchange drops the connection and resets count so the next call starts afresh.
        try{conn.close();}catch(Exception cx){cx.printStackTrace();}
        conn=null;
        interaction=null;
        count=0;
        throw x;
      }
      count++;
      // With exchanges left at 0, every call closes the connection after one exchange; with 3 it
      // is closed after the third.
      if(count>=exchanges){
        conn.close();
        conn=null;
        interaction=null;
        count=0;
      }
      if(ir==null || this.sendOnly || ir.size()==0){
        return null;
      }
      ret=ir.get(0);
      sret = null;
      if(ret instanceof String) sret=(String)ret;
      else if(ret instanceof byte[]) sret=new String((byte[])ret);
      // Header and footer are each stripped once, e.g. header "<<", footer ">>" and reply
      // "<<abc>>" give "abc".
      if (this.removeHeader != null && sret.startsWith(removeHeader)) sret=sret.substring(removeHeader.length());
      if (this.removeFooter != null && sret.endsWith(removeFooter)) sret=sret.substring(0, sret.length()-removeFooter.length()); 
    }
    catch(Exception e){
      e.printStackTrace();
      // A FaultException passes through unchanged; any other exception is wrapped with its cause.
      if(e instanceof FaultException)throw (FaultException)e;
      FaultException fex=new FaultException("invoke",0,e.toString());
      fex.initCause(e);
      throw fex;
    }
    return sret;
  }
  @MethodInvisible("true")
  public boolean isConfigured(){
    return portName!=null;
  }
  @MethodInvisible("true")
  public void close(){
    // The fields are cleared only if closing succeeds.
    if(conn!=null){
      try{
        conn.close();
        conn=null;
        interaction=null;
      }
      catch(Exception ex){ex.printStackTrace();}
    }
  }
}
