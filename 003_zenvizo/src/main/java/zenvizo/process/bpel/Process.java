/*
 * Root of a process definition: it holds run settings (transactions, tracing, instance and wait
 * limits, persistence, SMTP, class path), the definitions and the root scope. load fills the
 * object from XML through XMLJava, then sorts the scope and links the scope's parent to this
 * process. The lookup methods walk the scope tree to gather receives, invokes, executes, user
 * work, expirable activities, alerts and handler scopes. getFaultName and getAlertName combine
 * names derived from the definitions' ports with names collected from the scope tree. Most lookups
 * return null, not an empty array, when there is no scope.
 */
package zenvizo.process.bpel;

import java.util.ArrayList;

import zenvizo.convert.XMLJava;
import zenvizo.util.ClassVersion;

@ClassVersion(date={ "10/11/2009" ,
                     "24/03/2010" ,
                     "28/02/2011" ,
                     "04/03/2011" ,
                     "09/11/2011" ,
                     "18/01/2012" ,
                     "29/06/2012" ,
                     "04/09/2012" ,
                     "31/01/2014" ,
                     "20/01/2015",
                     "22/01/2015" ,
                     "12/11/2018" ,
                     "14/02/2019" ,
                     "15/03/2019"},
           reason={ "Adding : group",
                    "Adding execution status",
                    "Adding last modified field (not mandatory; used by ProcessBuilder only)",
                    "trace default value = 0",
                    "port-warning-jam- + port-warning-inactivity-",
                    "Fault handlers supressed input ports fault names, they are now added",
                    "generate cep event flag",
                    "getDataURI() changed getMessageType() with getType",
                    "port-warning-restored",
                    "getFaultName() : never remove jms port-dysfunction",
                    "getDataURI() for a variable, the # wasn't searched for and anyway the message name not uri was returned",
                    "persistence",
                    "add port-warning-expiration in getAlertName()",
                    "Changed default waitTimeout from -1 to 10 as -1 means no timeout (0), so if an ejb session wasn't available, an exception was raised."
                  }
          )
public class Process extends ProcessBase
  {
  boolean inMemory;
  boolean transacted;
  int transactionTimeout;
  // Starts at 0 unless setTrace is called.
  int trace=0;
  boolean tracePerSession;
  int version=1;
  String disableOnError[];

  String smtpHost,smtpUser,smtpPassword;
  boolean strictOrder;
  boolean skipDuplicate;
  // Default 1; a stored 0 is read back as 16 by getMaxInstances, while negative values are
  // returned unchanged.
  int maxInstances=1;
  int persistence=60;
  // Default 10; getWaitTimeout turns 0 or a negative value into -1.
  int waitTimeout=10;
  String execStatus[];
  String extraClassPath;

  ToolDefinitions toolDefinitions;
  Scope scope;

  // Transient fields, so Java serialization leaves them out.
  public transient Activity firstReceive;
  public transient Activity firstUserWork;
  public transient Activity[] receive;
  public transient Activity[] invoke;
  public transient Activity[] userWork;
  public transient Activity[] expirable;

  public transient String []faultName;
  public transient String []alertName;
  public transient Alert []alerts;
  public transient Execute []execute;

  public void setInMemory(boolean val) { this.inMemory=val; }
  public boolean getInMemory() { return inMemory; }

  public void setTransacted(boolean val) { this.transacted=val; }
  public boolean getTransacted() { return transacted; }

  public void setTransactionTimeout(int val) { this.transactionTimeout=val; }
  public int getTransactionTimeout() { return transactionTimeout; }

  public void setVersion(int val) { this.version=val; }
  public int getVersion() { return version; }

  public void setTrace(int val) { this.trace=val; }
  public int getTrace() { return trace; }

  public void setTracePerSession(boolean val) { tracePerSession=val; }
  public boolean getTracePerSession() { return tracePerSession; }

  public void setMaxInstances(int val) { this.maxInstances=val; }
  public int getMaxInstances() { return maxInstances==0?16:maxInstances; } // 0 is replaced by a limit of 16

  public void setWaitTimeout(int val) { this.waitTimeout=val; }
  public int getWaitTimeout() { return waitTimeout<=0?-1:waitTimeout; }  // if waitTimeout==0 (or negative), there will be no timeout (wait indefinitely).

  public void setPersistence(int val) { this.persistence=val; }
  // Same rule as getWaitTimeout: 0 or a negative value becomes -1, while the default 60 is
  // returned as is.
  public int getPersistence() { return persistence<=0?-1:persistence; }

  public void setDisableOnError(String[] val) { this.disableOnError=val; }
  public String[] getDisableOnError() { return disableOnError; }

  public void setSmtpHost(String val) { this.smtpHost=val; }
  public String getSmtpHost() { return smtpHost; }

  public void setSmtpUser(String val) { this.smtpUser=val; }
  public String getSmtpUser() { return smtpUser; }

  public void setSmtpPassword(String val) { this.smtpPassword=val; }
  public String getSmtpPassword() { return smtpPassword; }

  public void setExecStatus(String[] val) { this.execStatus=val; }
  public String[] getExecStatus() { return execStatus; }

  public void setStrictOrder(boolean val) { this.strictOrder=val; }
  public boolean getStrictOrder() { return strictOrder; }

  public void setSkipDuplicate(boolean val) { this.skipDuplicate=val; }
  public boolean getSkipDuplicate() { return skipDuplicate; }

  public void setExtraClassPath(String val) { this.extraClassPath=val; }
  public String getExtraClassPath() { return extraClassPath; }

  public void setScope(Scope val) { this.scope=val; }
  public Scope getScope() { return scope; }

  @Override
  public void setDefinitions(Definitions val) { this.definitions=val; }

  @Override
  public Definitions getDefinitions() { return definitions; }

  // Resolves a variable or message name to a message uri through the definitions. Returns null
  // when the name or the definitions are null, or when a lookup finds nothing.
  public String getDataURI(String name, boolean variable)
    {
    if((name!=null)&&(definitions!=null))
      {
      // Text after the first # is dropped only when # is not at position 0: "order#line" becomes
      // "order", but "#x" stays whole.
      int sep=name.indexOf("#");
      if(sep>0) name=name.substring(0,sep);

      Variable var;
      if(variable)
        {
        var=definitions.getVariable(name);
        if(var==null) return null;

        // When the variable's message type is "variable", its type names another variable, so the
        // lookup recurses as a variable; otherwise its type names a message whose uri is returned.
        if("variable".equals(var.getMessageType())) name=getDataURI(var.getType(),true); else name=getDataURI(var.getType(),false);
        return name;
        }
      else
        {
        Message msg=definitions.getMessage(name);
        if(msg==null) return null;
        return msg.getUri();
        }
      }
    return null;
    }

  public void setToolDefinitions(ToolDefinitions val) { this.toolDefinitions=val; }
  public ToolDefinitions getToolDefinitions() { return toolDefinitions; }

  public Activity getFirstReceive()
    {
    // Returns null when there is no scope or the scope has no sequence, like getReceive.
    if(scope==null) return null;
    Sequence seq=scope.getSequence();
    if(seq==null) return null;

    return seq.getFirstReceive();
    }

  // The scope must be non-null. The first function with a matching name decides the result: its
  // scope is preferred over its sequence, and null comes back when it has neither.
  public Activity getCallTarget(String name) // Scope or Sequence
    {
    if(name==null) return null;
    Function []function=scope.getFunction();
    if(function==null) return null;

    for(int i=0;i<function.length;i++)
      {
      if(name.equals(function[i].getName()))
        {
        if(function[i].getScope()!=null) return function[i].getScope();
        if(function[i].getSequence()!=null) return function[i].getSequence();
        break;
        }
      }
    return null;
    }

  /**
  * Returns all the receives of the process, starting from the root scope
  */
  public Activity[] getReceive()
    {
    // Returns null, not an empty array, when there is no scope or no root sequence. Receives are
    // collected by the root sequence, whereas getInvoke and getUserWork start from the scope
    // itself.
    if(scope==null) return null;
    Sequence seq=scope.getSequence();
    if(seq==null) return null;
    
    ArrayList <Activity>lst=new ArrayList<Activity>();
    seq.getReceive(lst);    
    return lst.toArray(new Activity[0]);
    }

  /**
  * Returns all the invokes of the process, starting from the root scope
  */
  public Invoke[] getInvoke()
    {
    if(scope==null) return null;
    ArrayList <Invoke> lst=new ArrayList<Invoke>();
    scope.getInvoke(lst);
    return lst.toArray(new Invoke[0]);
    }

  public Execute[] getExecute()
    {
    if(scope==null) return null;
    ArrayList <Execute> lst=new ArrayList<Execute>();
    scope.getExecute(lst);
    return lst.toArray(new Execute[lst.size()]);
    }

  public Activity getFirstUserWork()
    {
    if(scope==null) return null;
    Sequence seq=scope.getSequence();
    if(seq==null) return null;
    return seq.getFirstUserWork();
    }

  public Activity[] getUserWork()
    {
    if(scope==null) return null;
    ArrayList <Activity> lst=new ArrayList<Activity>();
    scope.getUserWork(lst);
    return lst.toArray(new Activity[0]);
    }

  // The root scope comes first when it has a timeout, followed by the expirable activities
  // gathered by its sequence. When there is no sequence, the result is null even if the scope
  // qualified.
  public Activity[] getExpirable()
    {
    if(scope==null) return null;
    ArrayList <Activity> lst=new ArrayList<Activity>();
    if(scope.getTimeout()!=null) lst.add(scope);

    Sequence seq=scope.getSequence();
    if(seq==null) return null;
    seq.getExpirable(lst);
    return lst.toArray(new Activity[0]);
    }

  public void sort() { if(scope==null) return; scope.sort(); }

  /**
  * Returns null if the Activity doesn't belong to a handler (either alarm, or fault handler,
  * or compensation handler).
  */
  public Scope getHandlerScope(Activity a)
    {
    // Walks up the parents, starting with a itself. The parent of the first alarm, fault or
    // compensation handler found is cast to Scope, so such handlers must sit directly under a
    // Scope.
    NamedDescription cur=a;
    while((cur!=null)&&!((cur instanceof AlarmHandler)||(cur instanceof FaultHandler)||(cur instanceof CompensationHandler))) cur=cur.getParent();
    if(cur==null) return null;
    return (Scope)cur.getParent();
    }

  @Override
  public void setParent(NamedDescription p) { super.setParent(p); if(scope!=null) scope.setParent(this); }

  // a itself counts when it is a Scope with a timeout; otherwise the nearest such ancestor is
  // returned, or null if there is none.
  public Scope getParentScopeWithTimeout(Activity a)
    {
    NamedDescription cur=a;
    Scope s;
    while(cur!=null)
      {
      if(cur instanceof Scope)
        {
        s=(Scope)cur;
        if(s.getTimeout()!=null) return s;
        }
      cur=cur.getParent();
      }
    return null;
    }

  // Without definitions or ports, only the scope's fault names are returned. Otherwise port names
  // come first, then the scope's own names, then the names from the root receives.
  public String []getFaultName()
    {
    if(scope==null) return null;
    if(definitions==null) return scope.getFaultName();
    Port port[]=definitions.getPort();
    if(port==null) return scope.getFaultName();

    ArrayList <String> faults=new ArrayList <String>();
    for(int i=0;i<port.length;i++)
      {
      // A jms port named "in" yields "port-dysfunction-in"; websrv and ejb ports contribute a name
      // only when they receive.
      if("jms".equals(port[i].getType())) faults.add("port-dysfunction-"+port[i].getName());
      else if(port[i].isReceive()&&("websrv".equals(port[i].getType())||"ejb".equals(port[i].getType()))) faults.add("port-dysfunction-"+port[i].getName());
      }
    scope.getFaultsName(faults);

    // The root receives are wrapped in a temporary Sequence whose parent is this process, so that
    // Sequence.getFaultsName can collect their fault names; only names not already present are
    // added.
    Activity[] rcv=getReceive(); // from root-scope
    if(rcv!=null)
      {
      Sequence tempSeq=new Sequence();
      tempSeq.setParent(this);
      tempSeq.setActivity(rcv);
      ArrayList <String> tempFaults=new ArrayList <String>();

      tempSeq.getFaultsName(tempFaults);
      for(int i=0;i<tempFaults.size();i++)
        {
        String fn=tempFaults.get(i);
        if(!faults.contains(fn)) faults.add(fn);
        }
      }

    // Makes sure every jms port's port-dysfunction name is present, adding it only when missing.
    // Any exception is printed, and the names gathered so far are still returned.
    try {
        for(int i=0;i<port.length;i++)
          {
          if("jms".equals(port[i].getType()))
            {
            String n="port-dysfunction-"+port[i].getName();
            boolean found=false;
            for(int ii=0;ii<faults.size();ii++) if(faults.get(ii).equals(n)) { found=true; break; }
            if(!found) faults.add(n);
            }
          }
        }
    catch(Exception e) { e.printStackTrace(); }

    return faults.toArray(new String[0]);
    }

  // For a jms port "q" this adds port-warning-q plus the jam, inactivity, restored and expiration
  // variants; a receiving websrv or ejb port adds only port-warning-<name>.
  public String[] getAlertName()
    {
    if(scope==null) return null;
    if(definitions==null) return scope.getAlertName();
    Port port[]=definitions.getPort();
    if(port==null) return scope.getAlertName();

    ArrayList <String> alerts=new ArrayList <String>();
    for(int i=0;i<port.length;i++)
      {
      if("jms".equals(port[i].getType()))
        {
        alerts.add("port-warning-"+port[i].getName());
        alerts.add("port-warning-jam-"+port[i].getName());
        alerts.add("port-warning-inactivity-"+port[i].getName());
        alerts.add("port-warning-restored-"+port[i].getName());
        alerts.add("port-warning-expiration-"+port[i].getName());
        }
      else if(port[i].isReceive()&&("websrv".equals(port[i].getType())||"ejb".equals(port[i].getType()))) alerts.add("port-warning-"+port[i].getName());
      }
    // If the scope throws, the stack trace is printed and the port alerts collected so far are
    // still returned.
    try { scope.getAlertsName(alerts); } catch(Exception e) { e.printStackTrace(); }

    return alerts.toArray(new String[0]);
    }

  public Alert[] getAlerts()
    {
    if(scope==null) return null;
    ArrayList <Alert> alerts=new ArrayList <Alert>();
    scope.getAlerts(alerts);
    return alerts.toArray(new Alert[alerts.size()]);
    }

  @Override
  public void load(String xml)
    {
    XMLJava conv=new XMLJava();
    conv.setFormat("package.1=zenvizo.process.bpel");
    conv.setFormat("package.2=zenvizo.server.deploy");

    conv.setFormat("ignore-comments=false");

    // Each element listed is mapped to activity, and the three reporter elements are mapped to
    // reporter-definition.
    conv.setFormat("map-all.assign=activity");
    conv.setFormat("map-all.call-java=activity");
    conv.setFormat("map-all.compensate=activity");
    conv.setFormat("map-all.empty=activity");
    conv.setFormat("map-all.flow=activity");
    conv.setFormat("map-all.invoke=activity");
    conv.setFormat("map-all.pick=activity");
    conv.setFormat("map-all.receive=activity");
    conv.setFormat("map-all.reply=activity");
    conv.setFormat("map-all.scope=activity");
    conv.setFormat("map-all.sequence=activity");
    conv.setFormat("map-all.switch=activity");
    conv.setFormat("map-all.terminate=activity");
    conv.setFormat("map-all.throw=activity");
    conv.setFormat("map-all.transform=activity");
    conv.setFormat("map-all.wait=activity");
    conv.setFormat("map-all.while=activity");
    conv.setFormat("map-all.alert=activity");
    conv.setFormat("map-all.trace=activity");
    conv.setFormat("map-all.debug=activity");
    conv.setFormat("map-all.call=activity");
    conv.setFormat("map-all.execute=activity");
    conv.setFormat("map-all.if=activity");
    conv.setFormat("map-all.re-throw=activity");
    conv.setFormat("map-all.for-each=activity");
    conv.setFormat("map-all.repeat-until=activity");
    conv.setFormat("map-all.bi-reporter=reporter-definition");
    conv.setFormat("map-all.bam-reporter=reporter-definition");
    conv.setFormat("map-all.execution-reporter=reporter-definition");
    // After conversion, sort orders the scope tree, and then setParent(null) passes null to the
    // superclass and sets the root scope's parent to this process.
    conv.convert(xml,this);
    sort(); // Scope.sort
    setParent(null);
    }
  }
