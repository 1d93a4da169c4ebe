package zenvizo.process.bpel;

import zenvizo.util.ClassVersion;

/**
 * <p>The activity <code>BamReporter</code> describes a business activity
 * monitoring reporter and the data that need to be monitored.</p>
 */
@ClassVersion(date="16/05/2012",reason="Added generateCepEvent vor v4.6")

public class BamReporter extends ReporterDefinition
{  
  String[] valueName;
  String[] value;
  boolean global;
  boolean generateAlert;  
  boolean generateCepEvent;
  
  /**
   * Valuename - name of the activity data
   */
  public void setValueName(String[] val)
  { valueName=val; }
    
  public String[] getValueName()
  { return valueName; }
  
  /**
   * Value - expressions for the activity data
   */
  public void setValue(String[] val)
  { value=val; }
    
  public String[] getValue()
  { return value; }
  
  /** 
   * Whether an alert is generated
   */
  public void setGenerateAlert(boolean val)
  { generateAlert=val; }
    
  public boolean getGenerateAlert()
  { return generateAlert; }
  
  /** 
   * Whether a CEP event is generated
   */
  public void setGenerateCepEvent(boolean val)
  { generateCepEvent=val; }
    
  public boolean getGenerateCepEvent()
  { return generateCepEvent; }
  
  /**
   * Global monitoring flag
   */
  public void setGlobal(boolean val)
  { global=val; }
    
  public boolean getGlobal()
  { return global; }
  
  /**
   * Builds a new reporter and copies every field into it, with the value, value-name and role
   * arrays copied into new arrays so the clone can change them without touching this one.
   */
  @Override
  public Object clone()
  { BamReporter bam=new BamReporter();
    bam.setName(getName());
    bam.setDescriptionFrom(this);
    bam.setGenerateAlert(getGenerateAlert());
    bam.setGenerateCepEvent(getGenerateCepEvent());
    bam.setGlobal(getGlobal());
    // A null array stays null in the clone rather than becoming an empty array.
    if(getValue()!=null)
    { String[] val=new String[getValue().length];
      for(int i=0; i<getValue().length; i++)
        val[i]=getValue()[i];
      bam.setValue(val);
    }  
    if(getValueName()!=null)
    { String[] val=new String[getValueName().length];
      for(int i=0; i<getValueName().length; i++)
        val[i]=getValueName()[i];
      bam.setValueName(val);
    }  
    if(getRole()!=null)
    { String[] val=new String[getRole().length];
      for(int i=0; i<getRole().length; i++)
        val[i]=getRole()[i];
      bam.setRole(val);
    }    
    return bam;
  }

}
