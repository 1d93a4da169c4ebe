/*
 * Holds the description of one activity message. The constructor fixes its sequence, its name, the
 * type and data-engine name split from a "type:name" string, the input and skip-duplicate flags,
 * attachment names with mandatory flags, and the correlation settings. Setters add parse options,
 * the destination, a filter compiled from text, a port id and a notification name. Content is
 * handed over once: setContent stores it and removeContent returns it and clears it.
 */
package zenvizo.process;

import zenvizo.jms.filter.FilterCondition;
import zenvizo.util.ClassVersion;

/**
 * Describes an activity message detail.
 */
@ClassVersion( date= {"20/11/2008","14/09/2010"}, reason= {"Added destination for message recognition if no formula and several input ports",
                                                           "Added content to use the new identifyIncomming() dispatcher method."})
public class MessageDetail
{
  static final int INPUT= 1;
  static final int OUTPUT= 2;
  
  int sequence;
  String dataEngineName;
  String type;
  String name;
  String destination;

  // Parse options stay false until their setters are called.
  boolean strictParse;
  boolean validateOnParse;  
  boolean createInstance;
  boolean processInput;
  boolean skipDuplicate;
  
  String[] attachment;
  boolean[] mandatory;
  
  String[] correlation;
  String[] correlationPattern;
  String[] correlationTransformer;
  boolean[] initCorrelation;

  transient Object content;
  transient FilterCondition filter;
  transient String portId;
  transient String notificationName;
  
  public MessageDetail( int seq, String nm, String deName, boolean in, boolean skip, String[] att, boolean[] mandat, String[] corr, String[] corrPat, String[] corrTran, boolean[] initCor)
  {
    sequence= seq;
    name= nm;
    // Splits at the first ':' only: "jms:queue/in" gives type "jms" and name "queue/in", "jms:"
    // gives an empty name, and with no colon type stays null and the whole string is the name.
    int sep= deName.indexOf( ':');
    if( sep!=-1) {
      type= deName.substring( 0, sep);
      if( sep==deName.length()-1)
        dataEngineName= "";
      else
        dataEngineName= deName.substring( sep+1);
    }
    else
      dataEngineName= deName;
    processInput= in;
    skipDuplicate= skip;
    // Arrays are stored as given, not copied, and the getters return these same arrays.
    attachment= att;
    mandatory= mandat;
    correlation= corr;
    correlationPattern= corrPat;
    correlationTransformer= corrTran;
    initCorrelation= initCor;
  }
  
  public String getDestination() {
    return destination;
  }
  
  public void setDestination( String dst) {
    destination= dst;
  }
  
  public String getName() {
    return name;
  }
  
  public int getSequence() {
    return sequence;
  }
  
  public boolean isProcessInput() {
    return processInput;
  }
  
  public String getDataEngineName() {
    return dataEngineName;
  }
  
  public String getType() {
    return type;
  }
  
  public boolean getSkipDuplicate() {
    return skipDuplicate;
  }
  
  public boolean[] getInitCorrelation() {
    return initCorrelation;
  }
  
  public String[] getAttachment() {
    return attachment;
  }
  
  public boolean[] getMandatory() {
    return mandatory;
  }
  
  public String[] getCorrelation() {
    return correlation;
  }
  
  public String[] getCorrelationPattern() {
    return correlationPattern;
  }
  
  public String[] getCorrelationTransformer() {
    return correlationTransformer;
  }
  
  public void setValidateOnParse( boolean val) {
    validateOnParse= val;
  }
  
  public boolean getValidateOnParse()
  {
    return validateOnParse;
  }
  
  public void setStrictParse( boolean val)
  {
    strictParse= val;
  }
  
  public boolean getStrictParse() {
    return strictParse;
  }
  
  public void setFilter( String val) 
  {
    try {
      // If parsing fails, the error is printed and the field keeps its earlier value, so getFilter
      // may return null or an earlier condition.
      filter= new FilterCondition( val);
    }
    catch( Exception x) {
      System.err.println( x);
    }
  }
  
  public FilterCondition getFilter() {
    return filter;
  }
  
  public void setPortId( String val) {
    portId= val;
  }
  
  public String getPortId() {
    return portId;
  }

  public void setNotificationName( String val) {
    notificationName= val;
  }
  
  public String getNotificationName() {
    return notificationName;
  }
  
  void setContent( Object val) 
  {
    if( content!=null && content instanceof String && ((String)content).length()==0)
      content= null;
    
    content= val;
  }
  
  // Returns the stored content and clears it, so a second call without a new setContent yields
  // null.
  Object removeContent() {
    Object val= content;
    content= null;
    return val;
  }
  
  @Override
  public String toString()
  {
    // Labels dataEngineName as "uri"; the filter text is appended only when a filter was set.
    StringBuilder sb= new StringBuilder( "name:"+name);
    sb.append( " type:"+type).append( " uri:"+dataEngineName);
    sb.append( " seq:"+sequence).append( " input "+processInput);
    if( filter!=null)
      sb.append( " ").append( filter.toString());
    return sb.toString();
  }
}
