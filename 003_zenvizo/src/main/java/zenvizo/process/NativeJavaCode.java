package zenvizo.process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.naming.InitialContext;
import javax.xml.xpath.XPathExpressionException;

import zenvizo.transform.Transformer;
import zenvizo.util.Cipher;

/**
 * Base class for all runtime classes using native Java coding 
 * (Java expressions, Java actions).
 * This class provides methods relative to a zenviZo process, for
 * example to access ProcessMessage instances.
 */
public class NativeJavaCode
{
  private transient ProcessRuntime runtime;
  private transient ProcessEngine engine;

  void setProcessEngine( ProcessEngine pe)
  {
    engine= pe;
  }

  void setProcessRuntime( ProcessRuntime pr)
  {
    runtime= pr;
  }

  /**
   * Only public no-argument methods are found. A checked exception thrown by the invoked code is
   * rethrown unwrapped; an Error stays wrapped in InvocationTargetException.
   */
  Object invoke( String methodName) throws Exception
  {
    Method nativeCode= getClass( ).getMethod( methodName, (Class[])null);
    Object result= null;
    try {
      result= nativeCode.invoke( this, (Object[])null);
    }
    catch( InvocationTargetException x) {
      Throwable cause= x.getTargetException();
      if( cause instanceof Exception)
        throw (Exception)cause;
      throw x;
    }
    return result;
  }
  
  /**
   * Clears public non-static reference fields, including inherited ones, so values do not carry
   * over between uses; primitives keep their values and final fields fail and are reported.
   */
  void reset()
  {
    Field[] fields= null;
    try {
      fields= getClass().getFields();
    }
    catch( Exception x) {
      System.err.println( "NativeJavaCode.reset() " + x);
    }
    
    if( fields==null)
      return;
    
    for( int i=0; i<fields.length; i++) {
      if( Modifier.isStatic( fields[i].getModifiers()) || fields[i].getType().isPrimitive())
        continue;

      try {
        fields[i].set( this, null);
      }
      catch( Exception x) {
        System.err.println( "NativeJavaCode.reset() " + fields[i].getName() + " : " + x);
      }
    }
  }
  
  /**
   * Helper method to get hold of the ProcessRuntime service.
   * It should be used if that method is invoked from a remote
   * or process conversation where the runtime was not available
   * as instance variable.
   * @return the ProcessRuntime service
   */
  public ProcessRuntime getProcessRuntime()
  {
    // The JNDI lookup result is cached; if the lookup fails, null is returned and the lookup is
    // retried on the next call.
    if( runtime!=null)
      return runtime;

    try {
      InitialContext ctx= new InitialContext();
      runtime= (ProcessRuntime) ctx.lookup( "java:/comp/env/services/processRuntime");
    }
    catch( Exception e) { }
    return runtime;
  }

  /**
   * Access services configuration parameter, a parameter is an environment configuration
   * variable for the process runtime. It allows external system to be configured globally
   * in a manner valid for all process instances. A configuration parameter is defined in 
   * the Environment message or in the ProcessRuntime configParameters section.
   * For configParameters, name should be in the form configParameter/name.
   * For message part, name should as usual, the attribute part being must be
   * 'value' in the message. For configParameter/encrypted, name should be 
   * in the form configParameter/encrypted/name, and the value will be decrypted.
   * Decryption is done using {@link Cipher}, with application ID "WL".
   * @param name name of the parameter to access
   * @return the requested parameter
   */
  public String getConfigParameter( String name)
  {
    if( name==null)
      return null;

    String val= null;
    try {
      ProcessRuntime runtime= getProcessRuntime();
      Map<String, String> cm= runtime.runtimeValues( ProcessRuntime.RT_CONFIG_PROP);
      // Names with "configParameter/" first try the encrypted key, from runtime values and then
      // the Environment message, then fall back to the plain key; only values found under the
      // encrypted key are decrypted.
      if( name.indexOf("configParameter/")!=-1 && name.indexOf("configParameter/encrypted/")==-1) {
        String key= name.substring( name.indexOf("configParameter/")+"configParameter/".length());
        // The NullPointerException catches cover a runtime that returns no value map.
        try {
          val= cm.get( "configParameter/encrypted/"+key);
        }
        catch( NullPointerException e) { }
        if( val==null)
          val= engine.getMessageStringValue( "Environment", "configParameter/encrypted/"+key);
        if( val!=null)
          val= Cipher.decrypt( "WL", val);
        else {
          try {
            val= cm.get( "configParameter/"+key);
          }
          catch( NullPointerException e) { }
          if( val==null)
            val= engine.getMessageStringValue( "Environment", "configParameter/"+key);
        }
      }
      else {
        try {
          val= cm.get( name);
        }
        catch( NullPointerException e) { }
        if( val==null)
          val= engine.getMessageStringValue( "Environment", name);
        // Names that already contain the encrypted path are decrypted after lookup.
        if( val!=null && name.indexOf("configParameter/encrypted/")!=-1)
          val= Cipher.decrypt( "WL", val);
      }
    }
    catch( XPathExpressionException x) {
      System.err.println( "NativeJavaCode.getConfigParameter " +x);
    }
    return val;
  }

  /**
   * Operation to retrieve the ProcessMessage from its local name.
   * The name is the name of the message used in the process model.
   * @param name message local name to retrieve
   * @return the requested ProcessMessage or null if not available
   */
  public ProcessMessage getMessage( String name) {
    return getProcessRuntime().getMessage( name);
  }
  
  /**
   * Operation to create a ProcessMessage from its local name and
   * insert it to the process runtime.
   * The name is the name of the message used in the process model.
   * @param name message local name to create
   * @return the created ProcessMessage
   * @throws FaultException if an error occurs at message creation
   */
  public ProcessMessage createMessage( String name) throws FaultException {
    return getProcessRuntime().createMessage( name);
  }

  /**
   * Operation to retrieve the ProcessMessage from its local name.
   * The name is the name of the message used in the process model.
   * @param name variable local name to retrieve
   * @return the requested ProcessMessage or null if not available
   */
  public ProcessMessage getVariable( String name) {
    return getProcessRuntime().getVariable( name);
  }

  /**
   * Helper method to access the part of a message using an XPath.
   * The result is an array of entity (Element, Attribute, Text, CData, 
   * Comment or String," NaN", boolean or Number).
   * If the expressions reference several parts of the message, 
   * all those will be returned.
   * @param name message local name to retrieve
   * @param expr expression of the wanted part(s)
   * @return the part(s) as an array of matching XML entities
   * @throws XPathExpressionException if the expression is syntactically wrong
   */
  public Object[] evaluateMsgXPath( String name, String expr)
  throws XPathExpressionException
  {
    if( name==null)
      return null;
    // Returns null for a null name without evaluating the expression.
    return (Object[])engine.getMessageValue( name, expr, true);
  }

  /**
   * Helper method to access the part of a variable using an XPath.
   * The result is an array of entity (Element, Attribute, Text, CData, 
   * Comment or String," NaN", boolean or Number).
   * If the expressions reference several parts of the message, 
   * all those will be returned.
   * @param name variable local name to retrieve
   * @param expr expression of the wanted part(s)
   * @return the part(s) as an array of matching XML entities
   * @throws XPathExpressionException if the expression is syntactically wrong
   */
  public Object[] evaluateVarXPath( String name, String expr) 
  throws XPathExpressionException
  {
    if( name==null)
      return null;
    return (Object[])engine.getVariableValue( name, expr, true);
  }

  /**
   * Retrieve a transformer from its name in order to run it on 
   * datas on this message.
   * @param name name of the transformer to retrieve
   * @return the Transformer or null if not found
   */
  public Transformer getTransformer( String name)
  {
    try {
      // Called for its side effect of filling the runtime field used below.
      getProcessRuntime();
      // Transformers are looked up by "processName/name", e.g. "Order/toInvoice".
      StringBuilder sb= new StringBuilder( runtime.getProcessName());
      sb.append( '/').append( name);
      return engine.getProcessContext().getTransformer( sb.toString());
    }
    catch( Exception x) {
      System.err.println( "NativeJavaCode.getTransformer() " + x);
      return null;
    }
  }
}
