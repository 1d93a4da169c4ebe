/*
 * Sets a link on a bean by reflection: the property named "nolink" plus the simple class name of
 * the linked object receives that object, and nothing is set when no such writable property
 * exists.
 */
package zenvizo.port.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class DaoUtility
{
  public static void link(Object target, Object what)
  {
    if (target==null)
      return;
    if (target.getClass().getName().startsWith("java."))
      return;
    if (target.getClass().getName().startsWith("javax."))
      return;
    String prop=what.getClass().getName();
    int dot=prop.lastIndexOf(".");
    // For what of class a.b.Order the property sought is nolinkOrder, which needs a setter
    // setNolinkOrder on target.
    prop=prop.substring(dot+1);
    prop="nolink"+prop;
    try {
      BeanInfo bi=Introspector.getBeanInfo(target.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      for (int i=0;i<pd.length;i++)
      {
        if (!pd[i].getName().equals(prop))
          continue;
        Method setter=pd[i].getWriteMethod();
        if (setter==null) return; // error anyway
        Object args[]={what};
        setter.invoke(target,args);
        break;
      }
    } catch (Exception x)
    {
      System.err.println(x);
    }
  }
  
}
