/*
 * Holds one process operation's data: its signature, interface, plain and typed input and output
 * messages, message reader and writer, attachments and config properties, all set and read through
 * bean-style accessors. Method name, parameter names and parameter types are not stored but parsed
 * from the signature on each call, with the parameter parsing handed to GenUtility. The "best"
 * input and output pick the typed message when one is set. clone builds a new Operation field by
 * field and clones each attachment. equals compares names, description bundle, signature,
 * interface, messages and reader/writer by value, then matches config properties and attachments
 * in any order.
 */
package zenvizo.process.bpel;

import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.process.GenUtility;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

@ClassVersion(date="04/02/2015", reason=" Equals failed if several config properties had the same name")
public class Operation extends NamedDescription {

   /**
    * Source for the derived method name, parameters and parameter types; a null signature makes
    * all three getters return null.
    */
   String signature;
   boolean createInstance;
   boolean skipDuplicate;
   boolean validate;
   String intf;
   String input;
   String output;
   String typedInput;
   String typedOutput;
   Attachment[] inputAttachment;
   Attachment[] outputAttachment;
   String messageReader;
   String messageWriter;
   ConfigProperty[] configProperty;

   String className;
   String parametersName;

   /**
    * These transient fields are skipped by Java serialization; for methodName, parameters,
    * parametersType, bestInput and bestOutput the getters compute the value afresh and the setters
    * leave the field untouched.
    */
   public transient String methodName;
   String returnType;
   String returnElementType;
   public transient String[] parameters;
   public transient String[] parametersType;
   public transient boolean userWorkType;
   public transient String bestInput;
   public transient String bestOutput;

   /**
    * Fields start as null or false; callers fill them through the setters, as clone does.
    */
   public Operation() {

   }

   public void setParametersName(String val) {
    parametersName=val;
   }
   public String getParametersName() {
    return parametersName;
   }

   public void setInput(String val) {
      input=val;
   }
   public String getInput() {
      return input;
   }
   public void setOutput(String val) {
      output=val;
   }
   public String getOutput() {
      return output;
   }
   public void setTypedInput(String val) {
      typedInput=val;
   }
   public String getTypedInput() {
      return typedInput;
   }
   public void setTypedOutput(String val) {
      typedOutput=val;
   }
   public String getTypedOutput() {
      return typedOutput;
   }
   public void setIntf(String val) {
      intf=val;
   }
   public String getIntf() {
      return intf;
   }
   public void setCreateInstance(boolean val) {
      createInstance=val;
   }
   public boolean getCreateInstance() {
      return createInstance;
   }
   public void setSkipDuplicate(boolean val) {
      skipDuplicate=val;
   }
   public boolean getSkipDuplicate() {
      return skipDuplicate;
   }
   public void setValidate(boolean val) {
      validate=val;
   }
   public boolean getValidate() {
      return validate;
   }
   public void setInputAttachment(Attachment[] val) {
      inputAttachment=val;
   }
   public Attachment[] getInputAttachment() {
      return inputAttachment;
   }
   public void setOutputAttachment(Attachment[] val) {
      outputAttachment=val;
   }
   public Attachment[] getOutputAttachment() {
      return outputAttachment;
   }
   public void setMessageReader(String val) {
      messageReader=val;
   }
   public String getMessageReader() {
      return messageReader;
   }
   public void setMessageWriter(String val) {
      messageWriter=val;
   }
   public String getMessageWriter() {
      return messageWriter;
   }
   public void setClassName(String val) {
      className=val;
   }
   public String getClassName() {
      return className;
   }
   public void setSignature(String val) {
      signature=val;
   }
   public String getSignature() {
      return signature;
   }

   public void setConfigProperty(ConfigProperty[] val) {
      configProperty=val;
   }
   public ConfigProperty[] getConfigProperty() {
      return configProperty;
   }

   // Returns the config properties whose name is the given index, or null if none match
   public ConfigProperty[] getConfigProperty(int idx) {
      // A null array yields null rather than an empty array.
      if (configProperty == null) return null;
      ArrayList list=new ArrayList();
      for (int i=0; i<configProperty.length; i++) {
          // Names are parsed as integers, so a non-numeric name throws NumberFormatException,
          // while null or empty names are skipped; with names "1","2","1" and idx 1, the first and
          // third entries are returned in array order.
          String sidx=configProperty[i].getConfigPropertyName();
          if (sidx != null && sidx.length()>0 &&
                Integer.parseInt(sidx) == idx) {
              list.add(configProperty[i]);
          }
      }
      if (list.size() == 0) return null;
      return (ConfigProperty[])list.toArray(new ConfigProperty[0]);
   }

   public void setReturnElementType(String val) {
      returnElementType=val;
   }
   public String getReturnElementType() {
      return returnElementType;
   }
   public void setReturnType(String val) {
      returnType=val;
   }
   public String getReturnType() {
      return returnType;
   }
   public String getMethodName() {
      if (signature == null) return null;
      // Space, tab and '(' act as delimiters, so "add(int a, int b)" yields "add" and leading
      // blanks are skipped; a signature with no token, such as an empty string, makes nextToken
      // throw NoSuchElementException.
      StringTokenizer st=new StringTokenizer(signature, " \t(");
      return st.nextToken();
   }
   // Derived from the signature; setter only kept for bean access
   public void setMethodName(String val) {
   }
   public String[] getParameters() {
      if (signature == null) return null;
      return GenUtility.getParameters(signature);
   }
   /**
    * Ignored, like setParametersType below: parameters are re-derived from the signature on every
    * get, so a bean tool can write the property without effect.
    */
   public void setParameters(String[] val) { }
   public String[] getParametersType() {
      if (signature == null) return null;
      return GenUtility.getParametersType(signature);
   }
   public void setParametersType(String[] val) { }
   public String getBestInput() {
     // Prefers the typed message: typedInput null and input "req" gives "req", while a non-null
     // typedInput is returned whatever input holds.
     return typedInput!=null?typedInput:input;
   }
   /**
    * No-op, since the value comes from typedInput and input on each read.
    */
   public void setBestInput(String val) {
   }
   public String getBestOutput() {
     return typedOutput!=null?typedOutput:output;
   }
   public void setBestOutput(String val) {
   }

   public Object clone() {
     // Each field is copied through its setter, so a field added to the class has to be added here
     // or the copy keeps the default; the parent object is passed as is, not copied.
     Operation newOper=new Operation();
     newOper.setName(getName());
     newOper.setDescriptionFrom(this);
     newOper.setParent(getParent());
     newOper.setReturnElementType(getReturnElementType());
     newOper.setReturnType(getReturnType());
     newOper.setInput(getInput());
     newOper.setOutput(getOutput());
     newOper.setTypedInput(getTypedInput());
     newOper.setTypedOutput(getTypedOutput());
     newOper.setIntf(getIntf());
     newOper.setCreateInstance(getCreateInstance());
     newOper.setSignature(getSignature());
     newOper.setSkipDuplicate(getSkipDuplicate());
     newOper.setValidate(getValidate());
     newOper.setClassName(getClassName());
     newOper.setMessageReader(getMessageReader());
     newOper.setMessageWriter(getMessageWriter());
     newOper.setParametersName(getParametersName());
     // Config properties go through ConfigProperty.arrayClone instead of handing the array field
     // to the copy directly.
     newOper.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
     // Each attachment is cloned into a new array for the copy; a null or empty array here leaves
     // the copy's field null, so an empty array becomes null after cloning.
     if (getInputAttachment() != null && getInputAttachment().length>0) {
      Attachment[] newAttach=new Attachment[getInputAttachment().length];
      for (int i=0; i<newAttach.length; i++) {
        newAttach[i] = (Attachment)getInputAttachment()[i].clone();
      }
      newOper.setInputAttachment(newAttach);
     }
     if (getOutputAttachment() != null && getOutputAttachment().length>0) {
      Attachment[] newAttach=new Attachment[getOutputAttachment().length];
      for (int i=0; i<newAttach.length; i++) {
        newAttach[i] = (Attachment)getOutputAttachment()[i].clone();
      }
      newOper.setOutputAttachment(newAttach);
     }
     return newOper;
   }

   @Override
  public boolean equals(Object obj) {
       // instanceof already rejects null; the identity shortcut comes after the type check.
       if (obj == null || !(obj instanceof Operation)) {
          return false;
       }
       if (obj == this) return true;

       Operation oper=(Operation)obj;
       // Each string field follows one pattern: both null counts as equal, one null as unequal,
       // otherwise String.equals decides. createInstance, skipDuplicate, validate, className,
       // parametersName, returnType, returnElementType and parent are not compared, so operations
       // that differ only in these are equal.
       if (getName() != null) {
         if (!getName().equals(oper.getName())) {
           return false;
         }
       } else if (oper.getName() != null) {
         return false;
       }

       // The description takes part only through its bundle, read with getDescriptionBundle.
       if (getDescriptionBundle() != null) {
         if (!getDescriptionBundle().equals(oper.getDescriptionBundle())) {
           return false;
         }
       } else if (oper.getDescriptionBundle() != null) {
         return false;
       }

       if (getSignature() != null) {
         if (!getSignature().equals(oper.getSignature())) {
           return false;
         }
       } else if (oper.getSignature() != null) {
         return false;
       }
       if (getIntf() != null) {
         if (!getIntf().equals(oper.getIntf())) {
           return false;
         }
       } else if (oper.getIntf() != null) {
         return false;
       }
       if (getInput() != null) {
         if (!getInput().equals(oper.getInput())) {
           return false;
         }
       } else if (oper.getInput() != null) {
         return false;
       }
       if (getOutput() != null) {
         if (!getOutput().equals(oper.getOutput())) {
           return false;
         }
       } else if (oper.getOutput() != null) {
         return false;
       }
       if (getTypedOutput() != null) {
         if (!getTypedOutput().equals(oper.getTypedOutput())) {
           return false;
         }
       } else if (oper.getTypedOutput() != null) {
         return false;
       }
       if (getTypedInput() != null) {
         if (!getTypedInput().equals(oper.getTypedInput())) {
           return false;
         }
       } else if (oper.getTypedInput() != null) {
         return false;
       }
       if (getMessageReader() != null) {
         if (!getMessageReader().equals(oper.getMessageReader())) {
           return false;
         }
       } else if (oper.getMessageReader() != null) {
         return false;
       }
       if (getMessageWriter() != null) {
         if (!getMessageWriter().equals(oper.getMessageWriter())) {
           return false;
         }
       } else if (oper.getMessageWriter() != null) {
         return false;
       }
       // Config properties must have the same count, and each entry here needs an entry in the
       // other with equal name and value. Duplicate names
       // are fine because any same-named entry with an equal value counts, so {a=1,a=2} matches
       // {a=2,a=1}.
       if (getConfigProperty() != null) {
         if (oper.getConfigProperty() == null || oper.getConfigProperty().length != getConfigProperty().length) return false;
         ConfigProperty[] cps=getConfigProperty();

         // every property must have a match with the same name and value in the other operation
         for (int i=0; i<cps.length; i++) {
             ConfigProperty cp1=cps[i];
             boolean ok=false;

             for (ConfigProperty cp2: oper.getConfigProperty()) {
                 if (cp1.getConfigPropertyName().equals(cp2.getConfigPropertyName())) {
                   // Two null values match each other and a null never matches a non-null value; a
                   // same-named entry with another value keeps the search going, so comparing
                   // {a=1,a=2} with {a=2,a=2} fails because a=1 finds no partner.
                   if (cp1.getConfigPropertyValue() == null) {
                    if (cp2.getConfigPropertyValue() == null) {
                        ok=true;
                        break;
                    }
                   } else if (cp1.getConfigPropertyValue().equals(cp2.getConfigPropertyValue())) {
                       ok=true;
                       break;
                   }
                 }
             }

             if (!ok) return false;
         }
       } else if (oper.getConfigProperty() != null) {
         return false;
       }
       // Each non-null attachment here must equal some entry in the other array, in any position;
       // null entries here are skipped, only this direction is searched, and the array lengths are
       // not compared.
       if (getInputAttachment() != null) {
         if (oper.getInputAttachment() == null) return false;
         for (int i=0; i<getInputAttachment().length; i++) {
           boolean found=false;
           Attachment at=getInputAttachment()[i];
           if (at != null) {
             // The !found condition ends the inner search at the first equal attachment.
             for (int j=0; j<oper.getInputAttachment().length && !found; j++) {
              found=at.equals(oper.getInputAttachment()[j]);
             }
            if (!found) {
              return false;
            }
           }
         }
       } else if (oper.getInputAttachment() != null) {
         return false;
       }
       // Same one-way lookup as for input attachments, applied to the output arrays.
       if (getOutputAttachment() != null) {
         if (oper.getOutputAttachment() == null) return false;
         for (int i=0; i<getOutputAttachment().length; i++) {
           boolean found=false;
           Attachment at=getOutputAttachment()[i];
           if (at != null) {
             for (int j=0; j<oper.getOutputAttachment().length && !found; j++) {
              found=at.equals(oper.getOutputAttachment()[j]);
             }
            if (!found) {
              return false;
            }
           }
         }
       } else if (oper.getOutputAttachment() != null) {
         return false;
       }
       // Reached only after every compared field, the config properties and both attachment arrays
       // have matched.
       return true;
   }

}
