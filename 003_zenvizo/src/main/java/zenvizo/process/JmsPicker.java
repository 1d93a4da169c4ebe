/*
 * Waits for one message across several registered JMS message contexts, or rebuilds it from stored
 * blob data when the dispatcher is replaying a session. Contexts are added first with
 * addJmsMessageContext. receive then starts a listener on each, passing this picker, and blocks on
 * its monitor until setReceived or setError has stored a result or the timeout runs out. On the
 * normal path only unsetJmsListener is called afterwards, not closeResources.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;

@ClassVersion( date= {"05/07/2016","24/04/2018"}, reason= {"after receive the listener, consumer are not closed, to allow keeping the provider for synchronous receive operations. Only unsetJmsListener is done. Usefull for non-durable topics where the message production is triggered between 2 receive",
                                                "Added replayFromMessage() to retrieve  blob messages when a process is replayed from it's initial message context."})
public class JmsPicker
{
  // Contexts in insertion order; receive and the replay path read element 0 for the dispatcher, so
  // at least one must be added before receive.
  List msgCtx = new ArrayList();
  NormalizedMessage received;
  JMSException error;

  public void addJmsMessageContext( JmsMessageContext mctx)
  {
    msgCtx.add( mctx);
  }

  public NormalizedMessage receive( int to) throws Exception
  {
    Dispatcher disp= ((JmsMessageContext)msgCtx.get(0)).processContext.getDispatcher();
    if( disp.session2replay!=null)
      return createReplayedMessageContent();

    // A negative timeout becomes 100 ms; zero is kept and ends the wait loop at once.
    if( to<0)
      to= 100;
    long start= System.currentTimeMillis();
    int sz= msgCtx.size();
    try {
      for( int i=0; i<sz; i++)
      {
        JmsMessageContext mc= (JmsMessageContext)msgCtx.get( i);
        mc.startListener( this);
      }
    }
    catch( Exception x) {
      // If any listener fails to start, the resources of every context, including ones already
      // started, are closed before the exception is rethrown.
      x.printStackTrace();
      for( int i=0; i<sz; i++) {
        ((JmsMessageContext)msgCtx.get( i)).closeResources();
      }
      throw x;
    }
    synchronized( this) {
      while( received==null && error==null) {
        // Remaining time is checked before wait because wait(0) would block with no limit; e.g.
        // to=100 with 30 ms gone waits 70 ms, and the loop recomputes after each wakeup.
        if( to - (int)(System.currentTimeMillis()-start)<=0)
          break;
        try {
          wait( to-(int)(System.currentTimeMillis()-start));
        }
        catch( InterruptedException x) {}
      }
      // Runs whether a message arrived, an error was set or time ran out; a failure to unset one
      // listener is printed and does not stop the others. If neither result was set, receive
      // returns null.
      for( int i=0; i<sz; i++)
      {
        JmsMessageContext jctx= (JmsMessageContext)msgCtx.get( i);
        try {
          jctx.unsetJmsListener();
        }
        catch( Exception sx) {
          System.err.println( sx);
        }
      }
    }
    if( error!=null)
      throw error;

    return received;
  }

  void setReceived( NormalizedMessage nm)
  {
    received= nm;
  }

  void setError( JMSException x)
  {
    error= x;
  }

  NormalizedMessage createReplayedMessageContent( ) throws Exception
  {
    JmsMessageContext jmc= (JmsMessageContext)msgCtx.get(0);
    Dispatcher disp= jmc.dispatcher;
    NormalizedMessage nm= new NormalizedMessage( jmc.definitionName);
    nm.setUri( jmc.fullName);

    BlobContainer bc= new BlobContainer( jmc.processName, disp.session2replay, jmc.definitionName);
    disp.getStorage().fillBlobContainer( bc);
    bc.fromStorage( jmc.processContext);

    DomMappedRecord prop= DelegateRec.createMappedRecord();
    nm.setProperties( prop);
    prop.setRecordName( "jms-properties");
    DomData data= prop.addData("destination");
    String dest= jmc.destination;
    // Keeps the part after the last '/', e.g. "queue/orders" gives "orders"; with no slash
    // lastIndexOf is -1 and the whole name is kept.
    int slash= dest.lastIndexOf('/');
    dest= dest.substring(slash+1);
    data.setValue( dest);
    String parent= bc.getAbsoluteFile();
    // The absolute blob path must contain a separator, otherwise substring(0, -1) throws.
    slash= parent.lastIndexOf( File.separatorChar);
    parent= parent.substring( 0, slash);
    data= prop.addData("parentName");
    data.setValue( parent);
    data= prop.addData("fileName");
    data.setValue( bc.getFile());
    data= prop.addData("size");
    data.setValue( Long.toString( bc.getSize()));

    nm.setContent( bc);

    StringBuilder sb= new StringBuilder( bc.getFile());
    sb.append( '#').append( dest);
    sb.append( '#').append( jmc.definitionName);
    disp.setLastMessage( sb.toString());

    if( disp.stderrTrace>0)
      System.err.println( "createReplayedMessageContent " +bc.getAbsoluteFile()+ " for message "+bc.getName());
    return nm;
  }
}
