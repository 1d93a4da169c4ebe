/*
 * Reflection helpers that deep-copy objects, collect and order JavaBean property descriptors,
 * fill, truncate or trim a bean's properties in place, and build readable method signatures. clone
 * picks a strategy by runtime type and falls back to cloneBean, which copies each readable and
 * writable property through clone again, so copying recurses through the object graph. The
 * signature helpers (getSignature, getParametersString, getMethodReturnType) build the
 * de-duplication keys in the descriptor search and the text returned by getPortDescription. The
 * bean-walking methods catch reflection failures, returning the input unchanged or printing the
 * error rather than throwing.
 */
package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.ui.util.UIFactory;

@ClassVersion(date={"01/07/2011","26/08/2011","22/08/2016"},
              reason={"New static method : getPropertyDescriptors : fix the usual method getBeanInfo().getPropertyDescriptors which, when used with interfaces, fails to fetch the superinterface property descriptors",
                      "New static method BeanInitializer",
                      "getPortDescription"})
public class ObjectUtil
{
  // Null gives null, and an object whose class name starts with java.lang. is returned itself and
  // shared with the copy, which covers String and the wrapper types. Arrays, collections and
  // Cloneable objects each get their own branch, and anything else goes to cloneBean.
  public static Object clone(Object o)
  {
    if (o==null)
      return null;
    Object cloned=o;
    if (!o.getClass().getName().startsWith("java.lang."))
    {
      if (o.getClass().isArray())
      {
        // A primitive component type holds no references, so one arraycopy is a full copy; object
        // arrays get a new array of the same component type filled with clones of each element.
        boolean primitive=o.getClass().getComponentType().isPrimitive();
        int sz=Array.getLength(o);
        Object co=Array.newInstance(o.getClass().getComponentType(),sz);
        if (primitive)
          System.arraycopy(o,0,co,0,sz);
        else
        {
          for (int i=0;i<sz;i++)
            Array.set(co,i,clone(Array.get(o,i)));
        }
        cloned=co;
      }
      else if (o instanceof Collection)
      {
        Collection co=null;
        try
        {
          // Rebuilding needs a public no-arg constructor and a working add; when either throws,
          // the catch hands back the original instance, so the result may share the source
          // collection.
          co=(Collection)o.getClass().newInstance();
          Iterator it=((Collection)o).iterator();
          while (it.hasNext())
          {
            Object elt=it.next();
            co.add(clone(elt));
          }
        }
        catch (Exception x)
        {
          co=(Collection)o;
        }
        cloned=co;
      }
      else if (Cloneable.class.isAssignableFrom(o.getClass()))
      {
        try
        {
          // getMethod finds only a public clone. A Cloneable class that keeps Object's protected
          // clone throws here, and the empty catch leaves cloned as the original object.
          Method cm=o.getClass().getMethod("clone",(Class[])null);
          AccessController.doPrivileged(new MethAccessible(cm));
          cloned=cm.invoke(o,(Object[])null);
        }
        catch (Exception e) {
        }
      }
      else
      {
        cloned=cloneBean(o);
      }
    }
    return cloned;
  }

  // Creates a new instance through the no-arg constructor, then copies a deep clone of each
  // getter's value into the matching setter of the new object, skipping properties that lack
  // either method. Any exception returns the original object instead of a partly filled copy.
  public static Object cloneBean(Object o)
  {
    if (o==null)
      return null;
    Object cloned=o;
    try {
      Object co=o.getClass().newInstance();
      BeanInfo bi=Introspector.getBeanInfo(o.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      Object[] args=new Object[1];
      boolean didit=false;
      for (int i=0;i<pd.length;i++)
      {
        Method rmet=pd[i].getReadMethod();
        if (rmet==null)
          continue;
        Method wmet=pd[i].getWriteMethod();
        if (wmet==null)
          continue;
        args[0]=clone(rmet.invoke(o,(Object[])null));
        wmet.invoke(co,args);
        didit=true;
      }
      // Without at least one copied property the new instance would be a blank object, so the
      // original is kept instead.
      if (didit)
        cloned=co;
    } catch (Exception e) {
    }
    return cloned;
  }

  // Adds the descriptors of oClass to map, keyed by return type plus signature of the setter, or
  // of the getter when there is no setter, e.g. "void setName(java.lang.String)". A descriptor is
  // skipped when its setter key or getter key is already present, so a property redeclared in
  // several interfaces keeps the first one found; the subinterface is read before its parents.
  // Errors are printed and the entries added so far remain.
  private static void getPropertyDescriptors(Class oClass,HashMap<String,PropertyDescriptor> map)
  {
    if (oClass==null)
      return;
    try
    {
      PropertyDescriptor[] propDesc=Introspector.getBeanInfo(oClass,Introspector.USE_ALL_BEANINFO).getPropertyDescriptors();
      if (propDesc!=null)
      {
        for (int j=0;j<propDesc.length;j++)
        {
          if ((propDesc[j].getWriteMethod()!=null) || (propDesc[j].getReadMethod()!=null))
          {
            String wsign=null;
            if (propDesc[j].getWriteMethod()!=null)
              wsign=getMethodReturnType(propDesc[j].getWriteMethod())+" "+getSignature(propDesc[j].getWriteMethod());
            String rsign=null;
            if (propDesc[j].getReadMethod()!=null)
              rsign=getMethodReturnType(propDesc[j].getReadMethod())+" "+getSignature(propDesc[j].getReadMethod());
            if ((wsign==null) || (map.get(wsign)==null))
            {
              if ((rsign==null) || (map.get(rsign)==null))
              {
                if (wsign!=null)
                  map.put(wsign,propDesc[j]);
                else
                  map.put(rsign,propDesc[j]);
              }
            }
          }
        }
      }
      if (oClass.isInterface())
      {
        // BeanInfo does not seem to bring the super interfaces descriptors ...
        Class[] superIntf=oClass.getInterfaces();
        for (int i=0;i<superIntf.length;i++)
          getPropertyDescriptors(superIntf[i],map);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  // Returns null for a null argument, and for a class whose introspection fails or finds no
  // property; an interface without properties yields an empty array. Classes go straight to
  // Introspector, while interfaces go through the recursive helper so superinterface properties
  // are included. Properties whose type fails isPrimitive come first, then those whose type
  // passes, each group sorted by name.
  public static PropertyDescriptor[] getPropertyDescriptors(Class oClass)
  {
    if (oClass==null)
      return null;
    // Used only as a set of descriptors; the Boolean values are never read.
    HashMap<PropertyDescriptor,Boolean> map=null;
    // As written in jdk doc, the public methods defined in Object or in any superclass of oClass should not be included in the properties'
    // descriptors, but the public methods defined in any interface inherited by oClass should.
    // But Introspector.getBeanInfo() does almost anything except work as written... so we have to do in two pieces.
    if (!oClass.isInterface())
    {
      // If oClass is not an interface, we let introspector to sorts out all the classes and then interfaces publics methods.
      try
      {
        PropertyDescriptor[] desc=Introspector.getBeanInfo(oClass).getPropertyDescriptors();
        if ((desc!=null) && (desc.length!=0))
        {
          map=new HashMap<PropertyDescriptor,Boolean>();
          for (PropertyDescriptor pd : desc)
            map.put(pd,Boolean.TRUE);
        }
      } catch (Exception e) {
      }
    }
    else
    {
      // If oClass is an interface, we call our getPropertyDescriptors() that simulates the missing Introspector functionality (trying only interfaces here to avoid being polluted by Object methods)
      HashMap<String,PropertyDescriptor> pdMap=new HashMap<String,PropertyDescriptor>();
      getPropertyDescriptors(oClass,pdMap);
      map=new HashMap<PropertyDescriptor,Boolean>();
      Iterator iter=pdMap.values().iterator();
      while (iter.hasNext())
        map.put((PropertyDescriptor)iter.next(),Boolean.TRUE);
    }
    if (map==null)
    {
      return null;
    }
    // sets are properly ordered here !!
    TreeMap<String,PropertyDescriptor> tMap=new TreeMap<String,PropertyDescriptor>();
    TreeMap<String,PropertyDescriptor> tMapPrim=new TreeMap<String,PropertyDescriptor>();
    int idx=0;
    // idx keeps two descriptors with the same name, e.g. from different superinterfaces, as
    // separate TreeMap keys; "id 3" still sorts before "idName 1" because a space orders before
    // letters.
    for (Iterator iter=map.keySet().iterator();iter.hasNext();idx++)
    {
      PropertyDescriptor pd=(PropertyDescriptor)iter.next();
      if (isPrimitive(pd.getPropertyType()))
        tMapPrim.put(pd.getName()+" "+idx,pd);
      else
        tMap.put(pd.getName()+" "+idx,pd);
    }
    // k runs on across both copy loops, so the second group fills the array right after the first.
    PropertyDescriptor[] propDesc=new PropertyDescriptor[tMap.size()+tMapPrim.size()];
    int k=0;
    for (Iterator iter=tMap.entrySet().iterator();iter.hasNext();k++)
    {
      Map.Entry entry=(Map.Entry)iter.next();
      PropertyDescriptor val=(PropertyDescriptor)entry.getValue();
      propDesc[k]=val;
    }
    for (Iterator iter=tMapPrim.entrySet().iterator();iter.hasNext();k++)
    {
      Map.Entry entry=(Map.Entry)iter.next();
      PropertyDescriptor val=(PropertyDescriptor)entry.getValue();
      propDesc[k]=val;
    }
    return propDesc;
  }

  // True for primitive types and for classes under the listed platform package prefixes, looking
  // through every array level to the component type, so both int[][] and String[] pass; null gives
  // false.
  private static boolean isPrimitive(Class cl)
  {
    if (cl==null)
      return false;
    if (cl.isArray())
      return isPrimitive(cl.getComponentType());
    String str=cl.getName();
    if (cl.isPrimitive() || str.startsWith("java.") || str.startsWith("javax.") || str.startsWith("org.omg.")
        || str.startsWith("org.ietf.jgss.") || str.startsWith("org.w3c.") || str.startsWith("org.xml.") || str.startsWith("sun."))
      return true;
    return false;
  }
  
  
  public static String getSignature(Method method)
  {
    // Produces name(params), e.g. "setSize(int,java.lang.String[])".
    StringBuffer buff=new StringBuffer(method.getName());
    buff.append('(');
    buff.append(getParametersString(method));
    buff.append(')');
    return buff.toString();
  }
  
  // Joins parameter type names with commas and no spaces, unwrapping arrays so a String[][]
  // parameter reads "java.lang.String[][]" instead of the JVM form. A method without parameters
  // gives an empty string.
  public static String getParametersString(Method method)
  {
    StringBuffer buff=new StringBuffer();
    Class[] mp=method.getParameterTypes();
    if ((mp==null) || (mp.length<=0))
      return buff.toString();
    for (int i=0;i<mp.length;i++)
    {
      if (i>0)
        buff.append(",");
      Class par=mp[i];
      int j=0;
      while (par.isArray())
      {
        par=par.getComponentType();
        j++;
      }
      buff.append(par.getName());
      for (int k=0;k<j;k++)
        buff.append("[]");
    }
    return buff.toString();
  }
  
  // Joins the MethodParameterNames values with spaces, splits them again with UIFactory.tokenize
  // and rejoins the tokens with commas, skipping "?" tokens. With no annotation or an empty
  // result, it falls back to the parameter type list.
  public static String getMethodParameterNames(Method method)
  {
    String paramDesc=null;    
    MethodParameterNames mpn=method.getAnnotation(MethodParameterNames.class);
    if (mpn!=null)
      paramDesc=StringUtility.ToString(mpn.value()," ");
    if (UIFactory.isEmptyString(paramDesc))
      return getParametersString(method);
    StringBuffer buff=new StringBuffer();
    String[] s=UIFactory.tokenize(paramDesc);
    for (int i=0;i<s.length;i++)
    {
      if ("?".equals(s[i]))
        continue;
      if (buff.length()>0)
        buff.append(",");
      buff.append(s[i]);
    }
    return buff.toString();
  }

  // void is returned before any annotation is read. Otherwise the MethodReturnName text wins;
  // without it, one array level is written as component name plus "[]", e.g. "byte[]", and other
  // types keep their Class.getName form.
  public static String getMethodReturnName(Method method)
  {
    String returnType=method.getReturnType().getName();
    if ("void".equals(returnType))
      return returnType;    
    String returnDesc=null;    
    MethodReturnName mrn=method.getAnnotation(MethodReturnName.class);
    if (mrn!=null)
      returnDesc=StringUtility.ToString(mrn.value()," ");
    if (UIFactory.isEmptyString(returnDesc))
    {  
      if (method.getReturnType().isArray())
        returnType=method.getReturnType().getComponentType().getName()+"[]";
      return returnType;        
    }
    return returnDesc;
  }

  // Same as getMethodReturnName but the override comes from JavaElementTypeMeta and array types
  // keep JVM form such as "[B".
  public static String getMethodReturnType(Method method)
  {
    String returnType=method.getReturnType().getName();
    if ("void".equals(returnType))
      return returnType;    
    String paramDesc=null;    
    JavaElementTypeMeta mpn=method.getAnnotation(JavaElementTypeMeta.class);
    if (mpn!=null)
      paramDesc=mpn.value();
    if (UIFactory.isEmptyString(paramDesc))
      return returnType;        
    return paramDesc;
  }

  // A null method counts as invisible, so callers that filter on this skip it.
  public static boolean isMethodInvisible(Method method)
  {
    if (method==null)
      return true;
    return (method.getAnnotation(MethodInvisible.class)!=null);
  }
  
  public static boolean isMethodInvisibleInUI(Method method)
  {
    if (method==null)
      return true;
    return (method.getAnnotation(MethodInvisibleInUI.class)!=null);
  }


  // Fills empty properties: null or empty String properties get strValue, null Long, Integer and
  // Short properties get intValue (Short truncates, e.g. 70000 becomes 4464), and null Date
  // properties get dateValue parsed as yyyyMMdd. Primitive-typed and other properties are left
  // alone. Errors are reported per property, so one failing setter or unparsable date does not
  // stop the rest.
  public static void BeanInitializer(Object bean,String strValue, int intValue, String dateValue)
  {
    try
    {
      BeanInfo bi=Introspector.getBeanInfo(bean.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      Object[] args=new Object[1];
      for (int i=0;i<pd.length;i++)
      {
        try
        {
          Method rmet=pd[i].getReadMethod();
          if (rmet==null)
            continue;
          Method wmet=pd[i].getWriteMethod();
          if (wmet==null)
            continue;
          args[0]=rmet.invoke(bean,(Object[])null);
          if (rmet.getReturnType()==String.class)
          {
            if ((args[0]==null) || (((String)args[0]).length()==0))
            {
              args[0]=strValue;
              wmet.invoke(bean,args);
            }
          }
          else if (rmet.getReturnType()==Long.class)
          {
            if (args[0]==null)
            {
              args[0]=new Long(intValue);
              wmet.invoke(bean,args);
            }
          }
          else if (rmet.getReturnType()==Integer.class)
          {
            if (args[0]==null)
            {
              args[0]=new Integer(intValue);
              wmet.invoke(bean,args);
            }
          }
          else if (rmet.getReturnType()==Short.class)
          {
            if (args[0]==null)
            {
              args[0]=new Short((short)intValue);
              wmet.invoke(bean,args);
            }
          }
          else if (rmet.getReturnType()==Date.class)
          {
            if (args[0]==null)
            {
              SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
              args[0]=sdf.parseObject(dateValue);
              wmet.invoke(bean,args);
            }
          }
        }
        catch (Throwable t0)
        {
          System.err.println("BeanInitializer: error while processing field '"+pd[i].getName()+"' : "+t0.toString());
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  // Truncates each non-null String property named in descr to its maximum length, e.g. a limit of
  // 5 turns "abcdefgh" into "abcde"; shorter values and unlisted properties are not written back.
  // The first failure stops the remaining properties.
  public static void CheckSize(Object bean,Map<String,Integer> descr)
  {
    if ((descr==null) || (descr.size()==0))
      return;
    try
    {
      BeanInfo bi=Introspector.getBeanInfo(bean.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      Object[] args=new Object[1];
      for (int i=0;i<pd.length;i++)
      {
        Method rmet=pd[i].getReadMethod();
        if (rmet==null)
          continue;
        Method wmet=pd[i].getWriteMethod();
        if (wmet==null)
          continue;
        args[0]=rmet.invoke(bean,(Object[])null);
        if ((rmet.getReturnType()==String.class) && (args[0]!=null))
        {
          Integer max=descr.get(pd[i].getName());
          if ((max!=null) && (((String)args[0]).length()>max.intValue()))
          {
            args[0]=((String)args[0]).substring(0,max.intValue());
            wmet.invoke(bean,args);
          }
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  public static void TrimStrings(Object bean)
  {
    TrimStrings(bean,null);
  }

  // An unsupported mode throws before the try, so it is not swallowed; a null or empty mode trims
  // both sides, like "both". Every non-null String property with a setter is written back even
  // when nothing changed, and the first reflection failure stops the walk.
  public static void TrimStrings(Object bean,String mode)
  {
    if ((mode!=null) && (mode.length()>0))
    {
      if (!"right".equalsIgnoreCase(mode) && !"left".equalsIgnoreCase(mode) && !"both".equalsIgnoreCase(mode))
        throw new IllegalArgumentException(mode+": unsupported mode");
    }
    try
    {
      BeanInfo bi=Introspector.getBeanInfo(bean.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      Object[] args=new Object[1];
      for (int i=0;i<pd.length;i++)
      {
        Method rmet=pd[i].getReadMethod();
        if (rmet==null)
          continue;
        Method wmet=pd[i].getWriteMethod();
        if (wmet==null)
          continue;
        args[0]=rmet.invoke(bean,(Object[])null);
        if ((rmet.getReturnType()==String.class) && (args[0]!=null))
        {
          if ("right".equalsIgnoreCase(mode))
            args[0]=StringUtility.trimRight((String)args[0]);
          else if ("left".equalsIgnoreCase(mode))
            args[0]=StringUtility.trimLeft((String)args[0]);
          else
            args[0]=((String)args[0]).trim();
          wmet.invoke(bean,args);
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  // Maps the name of each public method declared by clazz itself, and not marked MethodInvisible,
  // to text such as "String getName(int index)". Overloads share a key, so only the last one in
  // getDeclaredMethods order is kept.
  public static Map getPortDescription(Class clazz)
  {
    Method[] met=clazz.getDeclaredMethods();
    TreeMap<String,String> tm=new TreeMap<String,String>();
    for (int j=0,i=0; i<met.length; i++)
    {
      if (!Modifier.isPublic(met[i].getModifiers()))
        continue;
      if (isMethodInvisible(met[i]))
        continue;
      String names=getMethodParameterNames(met[i]);
      String param=getParametersString(met[i]);
      StringBuilder sb=new StringBuilder();
      StringTokenizer t=new StringTokenizer(param,",");
      StringTokenizer t2=new StringTokenizer(names,",");
      int sz=t.countTokens();
      for( int k=0; k<sz; k++ )
      {
        if( k>0 ) sb.append(", ");
        String type=t.nextToken();
        // Types and names pair by position; names fall back to "arg0", "arg1" and so on when fewer
        // names than types are given.
        String name=t2.hasMoreTokens()?t2.nextToken():"arg"+k;
        if( type.startsWith("java.lang.") )
          type=type.substring(10);
        sb.append(type).append(" ").append(name);
      }
      String par=sb.toString();
      String rettype=getMethodReturnType(met[i]);
      if( rettype.startsWith("java.lang.") || rettype.startsWith("java.util.") )
      {
        // "java.lang." and "java.util." are both 10 characters, so one substring strips either;
        // "java.io." is 8.
        rettype=rettype.substring(10);
      }
      else
      {
        if( rettype.startsWith("java.io.") )
        {
          rettype=rettype.substring(8);
        }
      }
      // getMethodReturnType leaves arrays in JVM form, so the two common array types are mapped by
      // hand and others such as "[I" stay as they are.
      if( "[B".equals(rettype) ) rettype="byte[]";
      else
      {            
        if( "[Ljava.lang.String;".equals(rettype) ) rettype="String[]";
      }
      tm.put( met[i].getName(),rettype+" "+met[i].getName()+"("+par+")" );
    }
    return tm;
  }  
}
