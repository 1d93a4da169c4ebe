/*
 * Generates the Java source of one runtime method, execAssign followed by the sequence number,
 * that copies the from Value into the to target. The generated method acts only when the runtime
 * sequence equals this activity's number. It skips itself when commented out and fills an
 * ExecAssign trace record when a trace session exists. from, to and iterate must be set before
 * generate is called. A null or empty from makes the generated code clear the target. A to that
 * names a port makes it set or remove a context provider instead of writing a NormalizedMessage.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

/**
 * The class Assign describes implementation of the &lt;bpel:assign&gt; element
 * of a BPEL.
 */
@ClassVersion(date={"07/01/2010","01/04/2010","27/05/2010","09/07/2010","15/10/2010","12/09/2012","28/01/2016"},
              reason={"If the output is a variable defined as a message part, after the transformation, the setContent(), if the result was a string, tried to parse to the original message structure and not the part structure",
                      "Added NormalizedMessage.cloneObject() on all setContent()",
                      "When added cloneObject() the ) to close getMessageValue was put to early : cannot find symbol getMessageValue(java.lang.Object)",
                      "Added castContent() when calling setContent().",
                      "Management of the keep flag on messages and variables",
                      "The xpath of a destination variable of record type was forgotten for iteration",
                      "If an exception occurs (sax parse...) it is catched and a FaultException is thrown to allow its processing by the fault handler"})
public class Assign extends Activity
{  
  // Source of the assignment; null, or a Value whose message, variable and constant are all null
  // or empty, means assign null.
  Value from;
  // Target of the assignment; generate dereferences it without a null check, so it must be set.
  Value to;
  // When true the generated code takes the next element through context.getNext instead of the
  // whole value.
  boolean iterate;
  
  public void setFrom(Value value)
  { this.from=value; }
    
  public Value getFrom()
  { return this.from; }
  
  public void setTo(Value value)
  { this.to=value; }
    
  public Value getTo()
  { return this.to; }
  
  public void setIterate(boolean value)
  { this.iterate=value; }
    
  public boolean getIterate()
  { return this.iterate; }
  
  // Generate code for transfered value
  public void generate(PrintWriter out, Process process) throws Exception
  { int sn=getSequenceNumber();    
    
    // The blank line and comment only separate generated methods in the output source.
    out.println();
    out.println("\t// Assign "+getName());
    out.println("\tvoid execAssign"+sn+"() throws Exception {");
    out.println("\t\tint realSeq=getSequence();");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");    
   
    // Each generated method returns at once unless the runtime sequence has reached this activity,
    // so only the current activity acts.
    out.println("\t\tif(realSeq!="+sn+")");
    out.println("\t\t\treturn;"); 
    // A commented-out assign still removes itself and advances the sequence, so the next activity
    // can run.
    out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
    out.println("\t\tif(commentedOut) {");
    out.println("\t\t\tremoveExecutedActivity(realSeq);");    
    out.println("\t\t\tincrementSequence();");    
    out.println("\t\t\treturn;");
    out.println("\t\t}"); 
   
    // Trace
    out.println("\t\tif(stderrTrace>0)");
    // from and to are embedded through their toString, escaped so that quotes cannot break the
    // generated string literal.
    out.println("\t\t\ttraceActivity(\"\tAssign from "+GenUtility.escapeStringConstant(""+from)+" to "+GenUtility.escapeStringConstant(""+to)+"\");");    
  
    out.println("\t\tExecAssign exec=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);");
    out.println("\t\t}");
    
    // The sequence advances before the copy, so a FaultException thrown later leaves it already
    // moved past this activity.
    out.println("\t\tincrementSequence();");
    boolean toNull=false;
    // For example, a from whose message is "" and whose variable and constant are null sets
    // toNull.
    if(from==null || ((from.getMessage()==null || from.getMessage().length()==0) &&
                    (from.getVariable()==null || from.getVariable().length()==0) &&
                    (from.getConstant()==null || from.getConstant().length()==0)))
       toNull=true; 
                  
    
    // Sequence of the enclosing activity, written as a literal into the exec.fill call.
    int parentSeq=this.getParentActivitySequence();
    
    out.println("\t\tif(exec!=null) {");
    out.println("\t\t\tzenvizo.process.bpel.Value inv=null;");
    // Value type: 0 message, 1 variable, 2 constant
    int targType=0;
    String targValue=null;
    // Holds Java source text: either a quoted part name or the word null, so the generated Value
    // gets a null part.
    String targXpath="null";

    if(!toNull)
    {
      if(from.getPart()!=null)
         targXpath="\""+from.getPart()+"\"";
  
      // Message wins over variable, and variable over constant, so a from with both message and
      // variable set reads the message.
      if(from.getMessage()!=null && from.getMessage().length()>0)
      { targType=0;
        targValue=from.getMessage(); 
      }  
      else if(from.getVariable()!=null && from.getVariable().length()>0)
      { targType=1;
        targValue=from.getVariable();
      }  
      else 
      { targType=2;
        targValue=from.getConstant();
      }  

      // inv is built only for a non-null source; otherwise it stays null in the generated code.
      out.println("\t\t\tinv=new zenvizo.process.bpel.Value("+targType+", \""+GenUtility.escapeStringConstant(targValue)+"\", \""+from.getMessageType()+"\", "+targXpath+");"); 
    } 
              
    //
    // Output
    //
    if(to.getPart()!=null)
      targXpath="\""+to.getPart()+"\"";
    else
      targXpath=null;
    
    // The target kind is chosen with the same precedence as the source.
    if(to.getMessage()!=null && to.getMessage().length()>0)
    { targType=0;
      targValue=to.getMessage(); 
    }  
    else if(to.getVariable()!=null && to.getVariable().length()>0)
    { targType=1;
      targValue=to.getVariable();
    }  
    else  
    { targType=2;
      targValue=to.getConstant();
      
    }
    
    
    out.println("\t\t\tzenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value("+targType+", \""+GenUtility.escapeStringConstant(targValue)+"\", \""+to.getMessageType()+"\", "+targXpath+");"); 
    
    // iterate is written as the literal true or false.
    out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+iterate+", inv,outv);");
    out.println("\t\t}");
    // Without a port the target is a message or variable looked up in the runtime context.
    if(to.getPort()==null)
    { out.print("\t\tNormalizedMessage to=context.get");
      if(to.getMessage()!=null)
        out.println("Message(\""+to.getMessage()+"\");");
      else if(to.getVariable()!=null)
        out.println("Variable(\""+to.getVariable()+"\");");

      // The target as found in the context, possibly null, is recorded before it is changed.
      out.println("\t\tif(exec!=null)");
      out.println("\t\t\texec.setOut(to);");
 
      if(!toNull)
      { 
        String toName=null;

        String fromPart=null;
        
        // Only a non-empty source part counts; an empty part is treated as no part.
        if(from.getPart()!=null && from.getPart().length()!=0)
          fromPart=from.getPart();

        String toVarPart=null;
	// toVarPart is the variable type's text after '#': type "Order#item" gives "item", and no '#'
	// or a null type gives "". It stays null for a message target.
	if(to.getVariable()!=null && to.getVariable().length()>0)
        {
          Definitions def=process.getDefinitions();
          Variable var=def.getVariable(getTo().getVariable());
          String vmn=var.getType();
          int part=-1;
          if(vmn!=null)
            part=vmn.indexOf("#");
          if(part!=-1)    
            toVarPart=vmn.substring(part+1);
          else 
            toVarPart="";
        } 
         

        // A target missing from the context is created, named and registered, so later activities
        // find it.
        out.println("\t\tif(to==null) {");
        out.println("\t\t\tto=new NormalizedMessage();");
        
        // setContent needs a Java int literal here: part "2" stays "2", while a null or
        // non-numeric part such as "name" becomes "-1".
        String toPart=to.getPart();
        try 
        { Integer.parseInt(toPart);
        }
        catch(Exception x)
        { toPart="-1"; }
        
        if(to.getMessage()!=null)
        { toName=to.getMessage();
          Message msg=process.getDefinitions().getMessage(to.getMessage());
          out.println("\t\t\tto.setName(\""+to.getMessage()+"\");");
          // URI and keep flag are emitted only when a message definition is found.
          if(msg!=null)
          { out.println("\t\t\tto.setUri(\""+msg.getUri()+"\");");
            if(!msg.getKeep())
              out.println("\t\t\tto.setKeep(false);");
            else
              out.println("\t\t\tto.setKeep(true);");
          }  
          out.println("\t\t\tcontext.addMessage(to);");
        }
        else
        { toName=to.getVariable();
          out.println("\t\t\tto.setName(\""+toName+"\");");
          // The variable's URI is emitted only when the process knows a data URI for it.
          if(process.getDataURI(toName,true)!=null)
            out.println("\t\t\tto.setUri(\""+process.getDataURI(toName,true)+"\");");
          Variable var=process.getDefinitions().getVariable(toName);
          if(var!=null)
          {  if(!var.getKeep())
                out.println("\t\t\tto.setKeep(false);");
              else
                out.println("\t\t\tto.setKeep(true);");
          }
          out.println("\t\t\tcontext.addVariable(to);");
        }
        out.println("\t\t}");
      
        // A constant source is written as a literal. When the declared type is absent or
        // java.lang.String it is used as is; otherwise _convertDefault_ converts it at runtime to
        // that type's class.
        if(from.getConstant()!=null && from.getConstant().length()>0)
        { String cst=from.getConstant();

          String type=from.getMessageType();
          if(type==null || type.length()==0 || "java.lang.String".equals(type))
            out.println("\t\tto.setContent(\""+ GenUtility.escapeStringConstant(cst)+"\","+toPart+",\""+toVarPart+"\");");
          else 
            out.println("\t\tto.setContent(zenvizo.transform.BaseTransformer._convertDefault_(\""+GenUtility.escapeStringConstant(cst)+"\", "+GenUtility.getClass(type)+", null),"+toPart+",\""+toVarPart+"\");");
          out.println("\t\tif((stderrTrace&2)==2)");
          out.println("\t\t\ttraceActivity(\"\\tAssign const '"+ GenUtility.escapeStringConstant(cst) + "' to '"+toName+" \");");
        }
        else
        {
          // The generated statement ends in context.getMessage, context.getVariable or null,
          // depending on the source kind.
          out.print("\t\tNormalizedMessage from="); 
          
          String fn=null;
          String furi=null;
          
          if(from.getMessage()!=null)
          { fn=from.getMessage();
            Message msg=process.getDefinitions().getMessage(fn);
            // The source URI is needed only when the whole message, not a part, is copied.
            if(fromPart==null)
              furi=msg.getUri();
            out.println("context.getMessage(\""+fn+"\");");
          }
          else if(from.getVariable()!=null)
          { fn=from.getVariable();
            if(fromPart==null)
              furi=process.getDataURI(fn,true);
            out.println("context.getVariable(\""+fn+"\");");
          }
          else
            out.println("null;");
          
          // The target URI is looked up only when toPart is "-1", that is, when the target has no
          // numeric part.
          String turi=null;
          if(to.getMessage()!=null)
          { String tn=to.getMessage();
            Message msg=process.getDefinitions().getMessage(tn);
            if(toPart.equals("-1"))
              turi=msg.getUri();
          }
          else if(to.getVariable()!=null)
          { String tn=to.getVariable();
            if(toPart.equals("-1"))
              turi=process.getDataURI(tn,true);
          }

          out.println("\t\tif(exec!=null)");
          out.println("\t\t\texec.setInput(from);");

          // The part-based copy runs inside try, so any Throwable, such as a parse error, becomes
          // a FaultException named "assign-" plus the activity name, which the fault handler can
          // process.
          if(from.getPart()!=null && from.getPart().length()!=0)
          { 
            out.println("\t\ttry {");
            out.println("\t\tif(from==null)");
            out.println("\t\t\tto.setContent(null,"+toPart+");");
            out.println("\t\telse");              
              
            out.print("\t\t\tto.setContent(");
            // When iterating, the part is read from the element that context.getNext yields for
            // the source. When getText is false, false is passed as an extra third argument.
            if(iterate)
            { 
              if(from.getMessage()!=null)
              { 
                if(!from.getText())
                  out.println("NormalizedMessage.cloneObject(getMessageValue(context.getNext(\""+fn+"\",from),\""+ from.getPart()+"\",false)),"+toPart+",\""+toVarPart+"\");");
                else
                  out.println("NormalizedMessage.cloneObject(getMessageValue(context.getNext(\""+fn+"\",from),\""+ from.getPart()+"\")),"+toPart+",\""+toVarPart+"\");");
              }
              else
              { if(!from.getText())
                  out.println("getVariableValue(context.getNext(\""+fn+"\",from),\""+ from.getPart()+"\",false),"+toPart+",\""+toVarPart+"\");");
                else 
                  out.println("getVariableValue(context.getNext(\""+fn+"\",from),\""+ from.getPart()+"\"),"+toPart+",\""+toVarPart+"\");");
              }  
            }
            else
            {
              // The message type selects the read: "content" reads the part value and "properties"
              // reads a property.
              String type=from.getMessageType();
              if(from.getMessage()!=null)
              { if("content".equals(type))
                {  if(!from.getText())
                      out.println("NormalizedMessage.cloneObject(getMessageValue(\""+fn +"\",\""+ from.getPart()+"\",false)),"+toPart+",\""+toVarPart+"\");");
                   else
                      out.println("NormalizedMessage.cloneObject(getMessageValue(\""+fn +"\",\""+ from.getPart()+"\")),"+toPart+",\""+toVarPart+"\");");
                }
                else if("properties".equals(type))
                { out.println("getMessageProperty(\""+fn +"\",\""+ from.getPart()+"\"),"+toPart+",\""+toVarPart+"\");");
                }
              }
              else
              { if("content".equals(type))
                  if(!from.getText())
                    out.println("getVariableValue(\""+fn+"\",\""+ from.getPart()+"\",false),"+toPart+",\""+toVarPart+"\");");
                  else
                    out.println("getVariableValue(\""+fn+"\",\""+ from.getPart()+"\"),"+toPart+",\""+toVarPart+"\");");
                else if("properties".equals(type))
                  out.println("getVariableProperty(\""+fn +"\",\""+ from.getPart()+"\"),"+toPart+",\""+toVarPart+"\");");
              }
            }
            
            out.println("\t\t} catch (Throwable x) {");
            out.println("\t\t\tFaultException fx=new FaultException(\"assign-"+ getName() +"\","+getSequenceNumber()+",x.toString());");
            out.println("\t\t\tfx.initCause(x);");                            
            out.println("\t\t\tthrow fx;");
            out.println("\t\t}");
          }
          else
          { out.println("\t\tif(from==null) {");
            out.println("\t\t\tto.setContent(null, "+toPart+");");
            out.println("\t\t\tif((stderrTrace&2)==2)");
            out.println("\t\t\t\ttraceActivity(\"\\tAssign null to "+toName+"\");");
            out.println("\t\t}");
            out.println("\t\telse {");
            out.println("\t\t\ttry {");              
            
            // castContent receives both URIs only when the source and target URIs are both known;
            // otherwise the value is passed through a plain parenthesis.
            if(furi!=null && turi!=null)
            { out.print("\t\t\t\tto.setContent(castContent(\"");
              out.print(furi+"\",\""+turi+"\",");
            }
            else
              out.print("\t\t\t\tto.setContent((");
            
            
            if(iterate)
            { out.print("NormalizedMessage.cloneObject(context.getNext(\""+fn+"\", from)))," +toPart);
              // The variable part is passed as a third argument only when non-empty, so targets
              // without one use the two-argument setContent.
              if(toVarPart!=null && toVarPart.length()>0)
                out.println(", \""+toVarPart+"\");");
              else
                out.println(");");
            }  
            else
            { 
              out.print("NormalizedMessage.cloneObject(from.getContent()))," +toPart);
              if(toVarPart!=null && toVarPart.length()>0)
                out.println(", \""+toVarPart+"\");");
              else
                out.println(");");
              out.println("\t\t\t\tif((stderrTrace&2)==2)");
              out.println("\t\t\t\t\ttraceActivity(\"\\tAssign from \"+objectToString(from.getContent()));");
            }
            out.println("\t\t\t} catch (Throwable x) {");
            out.println("\t\t\t\tFaultException fx=new FaultException(\"assign-"+ getName() +"\","+getSequenceNumber()+",x.toString());");
            out.println("\t\t\t\tfx.initCause(x);");                            
            out.println("\t\t\t\tthrow fx;");
            out.println("\t\t\t}");                            
            out.println("\t\t}");
          }  
        }
        
        // The record is completed with the target after the assignment and then written as XML.
        out.println("\t\tif(exec!=null) {");
        out.println("\t\t\texec.endFill(to);");
        out.println("\t\t\texec.toXml();");
        out.println("\t\t}"); 
      }
      else
      { out.println("\t\tif(exec!=null) {");
        out.println("\t\t\texec.endFill(null);");
        out.println("\t\t\texec.toXml();");
        out.println("\t\t}");
      
        // fn is the iterator key: the target name, with the Java name of the part appended when a
        // part is set.
        String fn=null;
        if(to.getMessage()!=null)
          fn=to.getMessage();
        else 
          fn=to.getVariable();
        
        String toPart=null;
        if(to.getPart()!=null && to.getPart().length()>0)
        { fn+=GenUtility.toJavaName(to.getPart());
          toPart=to.getPart();
        }  

        // With iterate, a null source drops the target's iterator. Otherwise it clears the content
        // of an existing target, passing the raw part text when one is set.
        if(iterate)
        { out.println("\t\tif(context.hasIterator(\""+fn+"\"))");
          out.println("\t\t\tcontext.removeIterator(\""+fn+"\");");
        }
        else
        { out.println("\t\tif(to!=null)");
          if(toPart==null)
            out.println("\t\t\tto.setContent(null);");
          else 
            out.println("\t\t\tto.setContent(null,"+toPart+");");
        } 
      }  
    }
    else 
    {
      // This line is printed to the generator's standard error at generation time, not in the
      // generated code.
      System.err.println("ASSIGN port "+to.getPort()+" iter "+iterate);
      // A null source removes the port's provider.
      if(toNull)
        out.println("\t\tcontext.removeProvider(\""+to.getPort()+"\");");
      else if(iterate)
      { 
        // The provider key is the source name plus the Java name of its part, matching the key
        // used by context.getNext.
        String fn=null;
        if(from.getMessage()!=null)
          fn=from.getMessage();
        else 
          fn=from.getVariable();

        if(from.getPart()!=null && from.getPart().length()>0)
          fn+=GenUtility.toJavaName(from.getPart());

        String pn=to.getPort();
        if(from.getMessage()!=null)
          out.print("\t\tObject provider=context.getNext(\""+fn+"\",getMessageValue(\""+from.getMessage()+"\",");
        else
          out.print("\t\tObject provider=context.getNext(\""+fn+"\",getVariableValue(\""+from.getVariable()+"\",");
        
        if(from.getPart()!=null && from.getPart().length()>0)
          out.println("\""+ from.getPart()+"\"));");
        else
          out.println("\"\"));");
          
        // When no next element exists, the string "null" is registered as the provider, so the
        // port still has an entry.
        out.println("\t\tif(provider!=null)");
        out.println("\t\t\tcontext.addProvider(\""+pn+"\", provider);");
        out.println("\t\telse");
        out.println("\t\t\tcontext.addProvider(\""+pn+"\", \"null\");");
      } 
    }  
    
    // Every branch above ends here, closing the generated method.
    out.println("\t}");
  }
}
