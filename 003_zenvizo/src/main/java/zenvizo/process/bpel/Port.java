/*
 * Describes one port of a process definition: its type and subtype, receive and initial flags,
 * addressing (path, uri, gateway, eis), and its operations, faults, config properties and extra
 * properties. The state is a mutable bean filled through setters. getOperation(String) looks up
 * one operation by name. clone builds a new Port and copies each array element by element. equals
 * compares content, matching properties, faults and operations by name or by equality rather than
 * by position, so the order of entries does not affect the result.
 */
package zenvizo.process.bpel;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

@ClassVersion(date={ "10/06/2008" ,
                     "25/06/2008",
                     "28/10/2009",
                     "21/06/2010",
                     "08/09/2010",
                     "13/09/2011",
                     "18/07/2012", 
                     "19/10/2012"
                    },
           reason={ "Feature : new field : extraProperties",
                    "Feature : new port type : plugin",
                    "Feature : new port type : data queue",
                    "Feature : new port type : b2 noemie",
                    "Feature : new port type : ejb database sql",
                    "Correction : unique id (to use instead of port name in method operation names).",
                    "Added SQL subtype for java sql port (!= ejb sql port)",
                    "Added CEP subtype"
                  }
          )
public class Port extends NamedDescription
  {
  // Type strings listed by position; jms, java and ejb each appear at several positions, so
  // searching for a string here does not give a unique index.
  public static final String []portTypes={"jms","mdb","ejb","websrv","java","work","jms","jms","jms","jms","timer","java","log","java","jca","java","jms","java","jms","jms","jms","ejb","java","jms","jms","java"};
  // Subtype values meant for setSubType; clone copies the subtype, but equals does not compare it.
  public static final String SUBTYPE_W4="W4";
  public static final String SUBTYPE_PLUGIN="PLUGIN";
  public static final String SUBTYPE_JMS="JMS";
  public static final String SUBTYPE_CEP="CEP";
  public static final String SUBTYPE_EJBSQL="EJBSQL";
  public static final String SUBTYPE_SQL="SQL";
  public static final String SUBTYPE_SOAP_CXF="SOAP_CXF";
  public static final String SUBTYPE_SOAP_JAXWS="SOAP_JAXWS";
  public static final String SUBTYPE_REST_OPEN_API="REST_OPEN_API";

  // A port receives unless setReceive(false) is called; equals compares this flag, and Process
  // uses it to pick websrv and ejb ports for fault and alert names.
  boolean isReceive=true;
  boolean isInitial=false;

  String type;
  String subtype;

  String path;
  String uri;

  Operation operation[];
  ConfigProperty configProperty[];
  Fault []fault;

  String gateway;

  String eis;
  ConfigProperty extraProperties[];
  // Kept apart from the name; neither clone nor equals reads or copies it.
  String uniqueId;

  // Public and transient; isUserWorkType does not read it and derives its answer from type
  // instead.
  public transient boolean userWorkType;

   public void setUniqueId(String val) { this.uniqueId=val; }
   public String getUniqueId() { return uniqueId; }

  public void setType(String val) { this.type=val; }
  public String getType() { return type; }

  public void setSubType(String val) { this.subtype=val; }
  public String getSubType() { return subtype; }

  public void setGateway(String val) { this.gateway=val; }
  public String getGateway() { return gateway; }

  public void setEis(String val) { this.eis=val; }
  public String getEis() { return eis; }

  public void setUri(String val) { this.uri=val; }
  public String getUri() { return uri; }

  public void setPath(String val) { this.path=val; }
  public String getPath() { return path; }

  public void setReceive(boolean b) { isReceive=b; }
  public boolean isReceive() { return isReceive; }

  public void setInitial(boolean b) { isInitial=b; }
  public boolean isInitial() { return isInitial; }

  public void setOperation(Operation[] val) { this.operation=val; }
  public Operation[] getOperation() { return operation; }

  public Operation getOperation(String name)
    {
    // Linear scan that returns the first operation with a matching name, or null when the array is
    // null or nothing matches; name must be non-null whenever the array has entries, because
    // name.equals is called on it.
    if(operation!=null)for(int i=0;i<operation.length;i++) if(name.equals(operation[i].getName())) return operation[i];
    return null;
    }

  public void setFault(Fault[] val) { this.fault=val; }
  public Fault[] getFault() { return fault; }

  public void setConfigProperty(ConfigProperty[] val) { this.configProperty=val; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }
  
  // True only when type is exactly "work"; a null type gives false.
  public boolean isUserWorkType() { return "work".equals(type); }

  public void setExtraProperties(ConfigProperty []val) { this.extraProperties=val; }
  public ConfigProperty[] getExtraProperties() { return this.extraProperties; }

  // Builds a new Port instead of calling super.clone, so a subclass instance comes back as a plain
  // Port. The unique id and userWorkType keep their defaults in the copy.
  @Override
  public Object clone()
    {
    Port newPort=new Port();
    newPort.setName(getName());
    newPort.setDescriptionFrom(this);
    newPort.setParent(getParent());

    newPort.setType(getType());
    newPort.setUri(getUri());
    newPort.setPath(getPath());
    newPort.setGateway(getGateway());
    newPort.setEis(getEis());
    newPort.setReceive(isReceive());
    newPort.setInitial(isInitial());
    newPort.setSubType(getSubType());

    // Extra properties are copied through ConfigProperty.arrayClone; operations, faults and config
    // properties are cloned one element at a time below, so a null element in any of those arrays
    // throws NullPointerException.
    if(getExtraProperties()!=null) newPort.setExtraProperties(ConfigProperty.arrayClone(getExtraProperties()));

    if(getOperation()!=null)
      {
      Operation []newOps=new Operation[getOperation().length];
      for(int i=0;i<newOps.length;i++) newOps[i]=(Operation)getOperation()[i].clone();
      newPort.setOperation(newOps);
      }

    if(getFault()!=null)
      {
      Fault []newFault=new Fault[getFault().length];
      for(int i=0;i<newFault.length;i++) newFault[i]=(Fault)getFault()[i].clone();
      newPort.setFault(newFault);
      }

    if(getConfigProperty()!=null)
      {
      ConfigProperty []newCP=new ConfigProperty[getConfigProperty().length];
      for(int i=0;i<newCP.length;i++) newCP[i]=(ConfigProperty)getConfigProperty()[i].clone();
      newPort.setConfigProperty(newCP);
      }

    return newPort;
    }

  // Two ports are equal when their scalar fields, receive flag and all four arrays match. Each
  // pair of nullable values counts as equal when both are null or when equals holds.
  @Override
  public boolean equals(Object obj)
    {
    if((obj!=null)&&(obj instanceof Port))
      {
      if(obj==this) return true;
      Port port=(Port)obj;

      if(getName()!=null) { if(!getName().equals(port.getName())) return false; } else if(port.getName()!=null) return false;
      if(getDescriptionBundle()!=null) { if(!getDescriptionBundle().equals(port.getDescriptionBundle())) return false; } else if(port.getDescriptionBundle()!=null) return false;

      if(getType()!=null) { if(!getType().equals(port.getType())) return false; } else if(port.getType()!=null) return false;
      if(getUri()!=null) { if(!getUri().equals(port.getUri())) return false; } else if(port.getUri()!=null) return false;
      if(getPath()!=null) { if(!getPath().equals(port.getPath())) return false; } else if(port.getPath()!=null) return false;
      if(getGateway()!=null) { if(!getGateway().equals(port.getGateway())) return false; } else if(port.getGateway()!=null) return false;
      if(getEis()!=null) { if(!getEis().equals(port.getEis())) return false; } else if(port.getEis()!=null) return false;
      // Subtype, the initial flag and the unique id are not part of the comparison.
      if(isReceive()!=port.isReceive()) return false;

      // Properties are matched by name with ConfigProperty.get, so order does not matter. Only
      // this port's entries are looked up: this={a=1} against other={a=1,b=2} passes this block.
      if(getExtraProperties()!=null)
        {
        if(port.getExtraProperties()==null) return false;
        ConfigProperty cp1,cp2;
        ConfigProperty[] cps=getExtraProperties();
        for(int i=0;i<cps.length;i++)
          {
          cp1=cps[i];
          cp2=ConfigProperty.get(cp1.getConfigPropertyName(),port.getExtraProperties());
          if(cp2==null) return false;
          if(cp1.getConfigPropertyValue()!=null) { if(!cp1.getConfigPropertyValue().equals(cp2.getConfigPropertyValue())) return false; } else if(cp2.getConfigPropertyValue()!=null) return false; // => One has null, but not the other
          }
        }
      else if(port.getExtraProperties()!=null) return false;

      if(getConfigProperty()!=null)
        {
        if(port.getConfigProperty()==null) return false;
        ConfigProperty cp1,cp2;
        ConfigProperty[] cps=getConfigProperty();
        for(int i=0;i<cps.length;i++)
          {
          cp1=cps[i];
          cp2=ConfigProperty.get(cp1.getConfigPropertyName(),port.getConfigProperty());
          if(cp2==null) return false;

          if(cp1.getConfigPropertyValue()!=null) { if(!cp1.getConfigPropertyValue().equals(cp2.getConfigPropertyValue())) return false; } else if(cp2.getConfigPropertyValue()!=null) return false; // => One has null, but not the other          
          }
        }
      else if(port.getConfigProperty()!=null) return false;

      // Faults are matched by name and then by message. A fault here with a null name is skipped,
      // and when several faults in the other port share a name, the first match is used.
      if(getFault()!=null)
        {
        if(port.getFault()==null) return false;
        Fault f1,f2;
        Fault []faults=getFault();
        for(int i=0;i<faults.length;i++)
          {
          f1=faults[i];
          f2=null;
          if(f1.getName()!=null)
            {
            for(int j=0;(j<port.getFault().length)&&(f2==null);j++) if(f1.getName().equals(port.getFault()[j].getName())) f2=port.getFault()[j];
            if(f2==null) return false;
            if(f1.getMessage()!=null) { if(!f1.getMessage().equals(f2.getMessage())) return false; } else if(f2.getMessage()!=null) return false; 
            }
          }
        }
      else if(port.getFault()!=null) return false;

      // Each non-null operation here must equal some operation of the other port under
      // Operation.equals. As in the blocks above, entries that exist only in the other port are
      // not checked.
      if(getOperation()!=null)
        {
        if(port.getOperation()==null) return false;
        for(int i=0;i<getOperation().length;i++)
          {
          boolean found=false;
          Operation op=getOperation()[i];
          if(op!=null)
            {
            for(int j=0;(j<port.getOperation().length)&&!found;j++) found=op.equals(port.getOperation()[j]);
            if(!found) return false;
            }
          }
        }
      else if(port.getOperation()!=null) return false;

      return true;
      }
    // Reached for a null argument or an object that is not a Port.
    return false;
    }
  }
