/*
 * Holds a business intelligence reporter's input Values, output Value, transformer name and
 * schema-creation flag, all reached through setters and getters. clone builds a new BiReporter,
 * cloning each Value and copying the role array.
 */
package zenvizo.process.bpel;

/**
 * BiReporter is the definition of a Business Intelligence activity.
 */
public class BiReporter extends ReporterDefinition
{  
  /**
   * Defaults to true, so the schema is created unless setCreateSchema(false) is called.
   */
  boolean createSchema=true;
  Value[] input;
  Value output;
  String transformer;
  
  /**
   * Whether the schema is created
   */
  public void setCreateSchema(boolean val)
  { createSchema=val; }
    
  public boolean getCreateSchema()
  { return createSchema; }
  
  /**
   * Input values
   */
  public void setInput(Value[] val)
  { input=val; }
    
  public Value[] getInput()
  { return input; }
  
  /**
   * Output variable 
   */
  public void setOutput(Value val)
  { output=val; }
    
  public Value getOutput()
  { return output; }
  
  /**
   * Specify explicitely a transformer 
   */
  public void setTransformer(String val)
  { transformer=val; }
    
  public String getTransformer()
  { return transformer; }
  
  @Override
  public Object clone()
  { BiReporter bir=new BiReporter();
    bir.setName(getName());
    bir.setDescriptionFrom(this);
    bir.setTransformer(getTransformer());
    bir.setCreateSchema(getCreateSchema());    
    if(getOutput()!=null)
      bir.setOutput((Value)getOutput().clone());
     // The copy keeps the input array's length and leaves null entries null instead of cloning
     // them.
     if(getInput()!=null)
    { Value[] val=new Value[getInput().length];
      for(int i=0; i<getInput().length; i++)
        if(getInput()[i]!=null)
          val[i]=(Value)getInput()[i].clone();
      bir.setInput(val);
    }  
    // Roles are copied into a new array, so replacing an element of the clone's array leaves the
    // original unchanged.
    if(getRole()!=null)
    { String[] val=new String[getRole().length];
      for(int i=0; i<getRole().length; i++)
        val[i]=getRole()[i];
      bir.setRole(val);
    }    
    return bir;
  }
}
