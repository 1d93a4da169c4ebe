/*
 * Base for persistent beans that decides whether a bean is saved as new or merged into an already
 * stored object. merge returns this unless the system property zenvizo-bi-allow-merge is "true"
 * and the application's configured condition does not disable merging; otherwise it reads the
 * getter marked IdMark, loads the stored object with that id, copies the other writable properties
 * onto it and flags it merged. save then calls save or merge on the session proxy depending on
 * that flag and resets the flags.
 */
package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(
  date = {"07/06/2011", "18/02/2021"},
  reason = {
    "If the object existes already, an exception of " +
      "Not an instance of the declaring class was raised as I used " +
      "on persist the methods from this.",
    "Introduced zenvizo-bi-allow-merge to change default " +
      "behaviour to do save() instead of merge()"
  }
)
public class Pojo
implements Serializable
{
  // Set on the stored object that merge returns; it makes save call merge instead of save.
  transient boolean merged = false;
  protected transient boolean touched;
  
  // Returns this when merging is off, the id is marked "generated", reading the id or loading
  // throws, or nothing is stored under the id; otherwise returns the stored object updated with
  // this object's values.
  public Object merge(HibernateSessionProxy hibSess)
  {
    // solve this with datasource.proto flag per datasource,
    // disable also zenvizo-bi-allow-merge support then
    if (!"true".equals(System.getProperty("zenvizo-bi-allow-merge")))
      return this;
    String processName = "?";
    try
    {
      Context initialContext = new InitialContext();
      processName = (String) initialContext.lookup("java:comp/env/zenvizo/application");
      // Any lookup or condition failure is swallowed, so merging stays enabled when the
      // application name cannot be read.
      if (DynamicConfigProperties.condition("process.bi.disable-merge=" +
        processName))
        return this;
    }
    catch (Exception e) {}
    
    Object persist = null;
    PropertyDescriptor[] pd = null;
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(this.getClass());
      pd = bi.getPropertyDescriptors();
      int i;
      for (i = 0; i < pd.length; i++)
      {
        Method rmet = pd[i].getReadMethod();
        if (rmet == null)
          continue;
        IdMark id = rmet.getAnnotation(IdMark.class);
        if (id == null)
          continue;
        String type = id.value();
        if ("generated".equals(type))
          return this; // always save
        Object val = null;
        try
        {
          val = rmet.invoke(this, (Object[]) null);
          persist = hibSess.get(this.getClass(), (Serializable) val);
          // Only the first getter carrying IdMark is used.
          break; // only one
        }
        catch (Exception x)
        {
          return this; // assume new without id
        }
      }
    }
    catch (Exception px)
    {
      px.printStackTrace();
    }
    if (persist == null)
      return this; // assume new, no merge needed

    // persist already there since id exists in it
    // if persist is available => merge

    PropertyDescriptor[] ppd = null;
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(persist.getClass());
      ppd = bi.getPropertyDescriptors();
    }
    catch (Exception px)
    {
      px.printStackTrace();
      return this;
    }
    Object[] args = new Object[1];
    int i;
    // Setters are matched by name among the stored object's own descriptors, because
    // persist.getClass() need not equal this class.
    for (i = 0; i < pd.length; i++)
    {
      Method rmet = pd[i].getReadMethod();
      if (rmet == null)
        continue;
      IdMark id = rmet.getAnnotation(IdMark.class);
      if (id != null)
        continue; // id same
      Method wmet = pd[i].getWriteMethod();
      if (wmet == null)
        continue; // assume readonly
      Object pval = null;
      Object val = null;
      try
      {
        val = rmet.invoke(this, (Object[]) null);
        rmet = null;
        wmet = null;
        int j;
        for (j = 0; j < ppd.length; j++)
        {
          if (!pd[i].getName().equals(ppd[j].getName()))
            continue;
          rmet = ppd[j].getReadMethod();
          wmet = ppd[j].getWriteMethod();
          break;
        }
        if (rmet == null || wmet == null)
          continue; // readonly
        pval = rmet.invoke(persist, (Object[]) null);
        // A Set property updates the stored set instead of replacing it: a null set clears it,
        // otherwise each element is added, so stored elements missing here remain.
        if (Set.class.isAssignableFrom(pd[i].getPropertyType()))
        {
          if (val == null)
          {
            ((Set) pval).clear();
          }
          else
          {
            // unpersisted
            Iterator it = ((Set) val).iterator();
            while (it.hasNext()) 
            {
              Object o = it.next();
              ((Set) pval).add(o);
            }
          }
        }
        else
        { // plain object (simple, persistent complex, other complex)
          args[0] = val;
          wmet.invoke(persist, args);
        }
      }
      catch (Exception wx)
      {
        // A failure on one property is printed and the remaining properties are still copied.
        wx.printStackTrace();
      }
    }
    // terminate ongoing persistence, to avoid recursion
    ((Pojo) persist).merged = true;
    return persist;
  }

  // After a successful save or merge both merged and touched are cleared; on an exception they
  // keep their values, the error is printed and null is returned.
  public Object save(HibernateSessionProxy hibSess)
  {
    String processName = "?";
    try
    {
      Context initialContext = new InitialContext();
      processName = (String) initialContext.lookup("java:comp/env/zenvizo/application");
    }
    catch (Exception e) {}
    DynamicConfigProperties.log4j("process.bi.enable-traces=" + processName,
      "bihibernate", "debug", "[" + processName + "] Pojo.save: merged=" + merged);
    Object ret = null;
    try
    {
      if (!merged)
        ret = hibSess.save(this);
      else
        ret = hibSess.merge(this);
      merged = false;
      touched = false;
    }
    catch (InvocationTargetException x)
    {
      System.err.println("Pojo.save() " + x + " " + hibSess);
      // For an InvocationTargetException the wrapped exception's stack trace is printed.
      x.getTargetException().printStackTrace();
    }
    catch (Exception x)
    {
      System.err.println("Pojo.save() " + x + " " + hibSess);
      x.printStackTrace();
    }
    return ret;
  }
  
  public boolean getTouched()
  {
    return touched;
  }
}
