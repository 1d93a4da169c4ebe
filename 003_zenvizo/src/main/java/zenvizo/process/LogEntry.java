package zenvizo.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.cep.CepSystem;
import zenvizo.cep.agent.IOUtils;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.log.DelegateLog;
import zenvizo.server.log.UserLogRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;

/**
 * Helper class, accessible directly from scripts, to add log entry for 
 * zenviZo BAM supervision. 
 */
@ClassVersion( date="16/05/2012", reason="Added CEP support")
public class LogEntry implements Serializable
{
  /**
   * Accumulated by addEntry and emptied after every log call, whatever its outcome.
   */
  List entries= new ArrayList();

  /**
   * Operation to record an alert entry in the log with additional key and value pairs.
   * @param type the log entry type
   * @param message the log message
   * @param fields additional key and associated values
   */
  @MethodParameterNames( "type message labelValues")
  public void logEntry( String type, String message, Entry[] fields) 
  {
    // A null prefix records a persisted entry with sub-module "alert".
    logEntry( null, type, message, fields);
  }

  /**
   * Operation to record an entry in the log with additional key and value pairs.
   * @param prefix the sub-module, prefixed by "transient:" for a non persisted entry
   * @param type the log entry type
   * @param message the log message
   * @param fields additional key and associated values
   */
  @MethodInvisible( "true")
  void logEntry( String prefix, String type, String message, Entry[] fields) 
  {
    try
    {
      boolean keep= true;
      Context initialContext= new InitialContext();
      ProcessRuntime runtime= (ProcessRuntime)initialContext.lookup( "java:/comp/env/services/processRuntime");
      
      UserLogRecord rec= null;
      // A "transient:" prefix selects a non-persisted log record built from the configured JNDI
      // name instead of the injected one.
      if( prefix!=null && prefix.startsWith( "transient:"))
        keep= false;
      
      if( keep)
        rec= (UserLogRecord)initialContext.lookup( "java:/comp/env/services/logRecord");
      else {
        String jndi= (String)initialContext.lookup( "java:/comp/env/zenvizo/jndiName");
        rec= DelegateLog.createUserLogRecord( "transient", jndi);
      }
      // Standard fields are added before the caller's fields, so caller keys, all prefixed "ue-",
      // never collide with them.
      rec.initialize( type, message);
      rec.addField( "id", runtime.getProcessId());
      String dn= Container.getThreadDomain();
      if( dn!=null && !"default".equals( dn))
        rec.addField( "domain-name", dn);
      rec.addField( "application", runtime.getProcessName());
      if( prefix!=null) {
        // Strips the 10-character "transient:" marker, so "transient:orders" is recorded as
        // sub-module "orders".
        if( prefix.startsWith( "transient:"))
          prefix= prefix.substring( 10);
        rec.addField( "sub-module", prefix);
      }
      else
        rec.addField( "sub-module", "alert");
      rec.addField( "object-id", "bpm");
      rec.addField( "process-version", Integer.toString( runtime.getProcessVersion()));
      if( fields!=null) {
        for( int i=0; i<fields.length; i++) 
        {
          // Null values are recorded as the text "null" rather than omitted.
          if( fields[i].getValue()!=null)
            rec.addField( fields[i].getKey(), fields[i].getValue());
          else
            rec.addField( fields[i].getKey(), "null");
        }
      }
      rec.record();
    }
    catch( Exception x) {
      // Logging failures are printed and swallowed, so scripts calling this never fail because of
      // the log.
      x.printStackTrace();
    }
  }

  /**
   * Operation to record an alert entry in the log with one additional key and String value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, String val)
  {
    // The single-pair logEntry overloads ignore and keep the entries built with addEntry.
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    if( val==null)
      val= "null";
    ent[0].setValue( val);
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and String value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, String val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    // Null is stored as the text "null", so every entry has a non-null value.
    if( val==null)
      val= "null";
    ent.setValue( val);
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and integer value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, int val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    ent[0].setValue( Integer.toString(val));
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and integer value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, int val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    ent.setValue( Integer.toString(val));
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and character value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, char val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    ent[0].setValue( Character.toString(val));
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and character value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, char val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    ent.setValue( Character.toString(val));
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and long value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, long val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    ent[0].setValue( Long.toString(val));
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and long value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, long val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    ent.setValue( Long.toString(val));
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and float value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, float val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    ent[0].setValue( Float.toString(val));
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and float value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, float val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    ent.setValue( Float.toString(val));
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and double value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, double val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    ent[0].setValue( Double.toString(val));
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and double value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, double val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    ent.setValue( Double.toString(val));
    entries.add( ent);
  }
  
  /**
   * Operation to record an alert entry in the log with one additional key and object value pair.
   * @param type the log entry type
   * @param message the log message
   * @param key additional key
   * @param val associated value
   */
  @MethodParameterNames( "type message label value")
  public void logEntry( String type, String message, String key, Object val)
  {
    Entry[] ent= new Entry[1];
    ent[0]= new Entry();
    ent[0].setKey( key);
    if( val==null)
      ent[0].setValue( "null");
    else
      ent[0].setValue( val.toString());
    logEntry( type, message, ent);
  }

  /**
   * Operation to add one key and object value pair to this entry.
   * @param key additional key
   * @param val associated value
   */
  public void addEntry( String key, Object val)
  {
    Entry ent= new Entry();
    ent.setKey( key);
    if( val==null)
      ent.setValue( "null");
    else
      ent.setValue( val.toString());
    entries.add( ent);
  }
  
  
  /**
   * persist=false adds the "transient:" prefix so the record is not persisted.
   */
  @MethodInvisible( "true")
  public void log( String reporterType, String reporterName, String message, boolean persist)
  {
    log( reporterType, reporterName, message, persist, false);
  }
  
  /**
   * Entries accumulated with addEntry are written once, then cleared even when the CEP send fails.
   */
  public void log( String reporterType, String reporterName, String message, boolean persist, boolean cep)
  {
    if( persist)
      logEntry( reporterType, reporterName, message, (Entry[])entries.toArray( new Entry[0]));
    else
      logEntry( "transient:"+reporterType, reporterName, message, (Entry[])entries.toArray( new Entry[0]));

    // The CEP event is sent only when requested, the CEP system is running and at least one entry
    // exists.
    if( cep && Manager.getInstance().isExternalSystemStarted( "CepSystem") &&  entries.size()>0)
    {
      try
      {
        int sz= entries.size();
        Map evt= new HashMap();
        boolean something= false;
        for( int i=0; i<sz; i++) 
        {
          Entry entry= (Entry)entries.get( i);
          if( entry.getValue()!=null) {
            String key= entry.getKey();
            // The "ue-" prefix added by Entry.setKey is removed before the key becomes an event
            // property name.
            if( key.startsWith( "ue-"))
              key= key.substring( 3);
            evt.put( GenUtility.toJavaName( key), entry.getValue().toString());
            something= true;
          }
        }
        if( something)
        {
          Context initialContext= new InitialContext();
          ProcessRuntime runtime= (ProcessRuntime)initialContext.lookup( "java:/comp/env/services/processRuntime");
          String pn= runtime.getProcessName();
          // Event type combines process and reporter names, e.g. "BamEvent" + class form of the
          // process + "_" + class form of the reporter.
          String evtType= "BamEvent"+ GenUtility.toJavaClass(pn)+ "_" + GenUtility.toJavaClass(reporterName);
          // These reserved keys are set after the user entries, so they overwrite any entry that
          // maps to the same name.
          evt.put( "mapEventType", evtType);
          evt.put( "event", reporterName);
          evt.put( "process", pn);
          evt.put( "sessionId", runtime.getProcessId());
          long now= System.currentTimeMillis();
          evt.put( "timestamp", Long.toString(now));
          evt.put( "dateTime", IOUtils.formatTimestamp( now));
          CepSystem.getInstance().sendEvent( evt, evtType);
        }
      }
      catch( Exception x) {
        x.printStackTrace();
      }
    }
    entries.clear();
  }

  public class Entry
  {
    String key;
    String value;
    
    public void setKey( String k) {
      // Every key is stored with the "ue-" prefix, so getKey returns "ue-" plus the name given.
      key= "ue-" + k;
    }
    
    public String getKey() {
      return key;
    }
    
    public void setValue( String val) {
      value= val;
    }
    
    public String getValue() {
      return value;
    }
  }
}
