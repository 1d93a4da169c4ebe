package zenvizo.port.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import zenvizo.process.bi.BidirectionalSet;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.util.ClassVersion;
import zenvizo.util.JavaElementTypeMeta;

/** Iterator decorator to support
 * transient update of data : cloning objects for DTO, and Hibernate
 * session cleaning in the same time. Only next & remove are decorated (so it will fail if <b>support</b> implementation doesn't implement remove().
 */
@ClassVersion(date={"18/05/2017","19/05/2017","22/07/2020","14/01/2022"},
              reason={"Added test (circulaire) to skip recursive cloning",
                      "Added cleanCircular to clean the circular references from the cloned object. Useful for json encoding for rest web services.",
                      "Added in cleanCircular the case of many to oany where an oject contained a Collection of parents. Check also for hibernate 5.4.13",
                      "Added path/ method and arg details on invoke() error trace."
                     })
public class CloningIterator<E> implements Iterator
{
  // The iterator wraps support, clones each element it returns and evicts the original from sess,
  // so changes made to the returned copies stay out of the session.
  HibernateSessionProxy sess;
  Iterator support;
  boolean cleanCircular=false;
  public CloningIterator()
  {
    
  }
  public CloningIterator(Iterator it, HibernateSessionProxy sp)
  {
    this.support=it;
    this.sess=sp;
  }
  
  public void setCleanCircular(boolean val) {cleanCircular=val;}
  
  @Override
  public boolean hasNext()
  {
    if (support==null)
      return false;
    else
      return support.hasNext();
    
  }
  
  @Override
  public E next()
  {
    if (support==null)
      throw new NoSuchElementException();
    // The original is read first and evicted only after cloning, because the clone's getters may
    // still need the session to load lazy properties.
    E orig=(E)support.next();
    E next=(E)cloneObject(orig);
    // A failed evict is ignored, so the clone is still returned to the caller.
    try {sess.evict(orig);}
    catch (Exception e) {}
    return next;
  }

  @Override
  public void remove()
  {
    support.remove();
  }
  
  public Object cloneObject(Object o)
  {
    Object result=cloneObject(o, null, "");
    // The circular-link cleanup runs once on the top-level result, not at each level of the
    // recursion.
    if (cleanCircular) cleanCircular(result);
    return result;
  }
    
  private Object cloneObject(Object o, Object parent, String path)
  {
    if (o==null)
      return null;
    if (o instanceof Number )
      return o;
    
    String cn=o.getClass().getName();
    if (cn.startsWith("java.lang."))
      return o;
    if (o instanceof java.util.Date)
      return o;
    if (o instanceof java.util.Calendar)
      return o;
    // Enums and immutable values without a public no-arg constructor are shared, not rebuilt.
    if (o instanceof Enum || cn.startsWith("java.time.") || o instanceof java.util.UUID || o instanceof java.util.Currency)
      return o;
    
    Object cloned=null;
    
    // on attends ni String, ni collection dans le path ...
    if (!(o instanceof Collection))
    {
      // Path holds every enclosing class name, each prefixed by '/'. For example a Customer inside
      // an Order gives "/x.Order/x.Customer". Collections add nothing to path.
      StringBuilder sp=new StringBuilder(path);
      sp.append('/').append(o.getClass().getName());
      path=sp.toString();
    }
    
    try {
      if (o instanceof Collection)
      {
        Collection co=null;
        // Sets are rebuilt as a BidirectionalSet tied to the owning clone and Lists as ArrayList.
        // Any other Collection leaves co null, so add() throws and the catch returns null.
        if (o instanceof Set) co=new BidirectionalSet(parent, null);
        else if (o instanceof List) co=new ArrayList();
        Iterator it=((Collection)o).iterator();
        while (it.hasNext())
        {
          Object next=it.next();
          // Elements get a null parent, and null results are dropped from the copy.
          next=cloneObject(next, null, path);
          if (next!=null)
            co.add(next);
        }
        cloned=co;
      }
      else if (o.getClass().isArray())
      {
        // Reflection finds no clone() on an array class, so the array is copied as clone() would.
        cloned=Array.newInstance(o.getClass().getComponentType(), Array.getLength(o));
        System.arraycopy(o, 0, cloned, 0, Array.getLength(o));
      }
      else if (Cloneable.class.isAssignableFrom(o.getClass()))
      {
        Method cm=null;
        for (Class c=o.getClass(); cm==null; c=c.getSuperclass())
          try {cm=c.getDeclaredMethod("clone", (Class[])null);} catch (NoSuchMethodException nf) {}
        // The clone() method may not be public on the class, so it is looked for among the
        // declared methods of the class and its parents, and made accessible before invoke.
        AccessController.doPrivileged(new MetAccessible(cm));
        cloned=cm.invoke(o, (Object[])null);
      }
      else
      { 
        String clazz = o.getClass().getName();
        int hib = clazz.indexOf("$$EnhancerByCGLIB");
        if (hib==-1)
        {
          hib = clazz.indexOf("$HibernateProxy$");
          if (hib==-1) hib = clazz.indexOf("_$$_"); // javassist, as "a.B_$$_jvst1_0"
        } 
        if (hib!=-1)
        { 
          // The proxy suffix is cut off so that a plain entity is created instead of another proxy
          // of the session. For "a.B$HibernateProxy$x" or "a.B_$$_jvst1_0" this gives "a.B".
          clazz = clazz.substring(0,hib);
          ClassLoader cl=null;
          if (cl==null) cl= o.getClass().getClassLoader();
          cloned = cl.loadClass(clazz).newInstance();
        }
        else cloned = o.getClass().newInstance();
        BeanInfo bi=Introspector.getBeanInfo(o.getClass());
        BeanInfo cbi=Introspector.getBeanInfo(cloned.getClass());
        PropertyDescriptor[] pd=bi.getPropertyDescriptors();
        PropertyDescriptor[] cpd=cbi.getPropertyDescriptors();
        Object[] args=new Object[1];
        for (int i=0;i<pd.length;i++)
        {
          Method rmet=pd[i].getReadMethod();
          if (rmet==null) continue;
          
          Method wmet=pd[i].getWriteMethod();
          if (wmet==null) continue;
          
          PropertyDescriptor fcpd=null;
          for (int j=0;j<cpd.length;j++)
          {
            if (cpd[j].getName().equals(pd[i].getName()))
            {
                fcpd=cpd[j];
                break;
            }
          }
          // Only properties that have a getter on the source and a setter on the clone are copied.
          if (fcpd==null) continue;
  
          wmet=fcpd.getWriteMethod();
          if (wmet==null) continue;
          
          // si un des parents contient une collection du type, on ne va pas recurser dessus
          Class pt=fcpd.getPropertyType();
          if (java.util.Set.class.isAssignableFrom(pt))
          {
            JavaElementTypeMeta an=wmet.getAnnotation(JavaElementTypeMeta.class);
            if (an!=null)
            {
              // A set is skipped when its annotated element type already is a segment of path,
              // which stops recursion back into a parent.
              if ((path+"/").indexOf("/"+an.value()+"/")!=-1)
                continue;
            }
          }
          else if (Pojo.class.isAssignableFrom(pt))
          {
              if ((path+"/").indexOf("/"+pt.getName()+"/")!=-1) continue;
          }
          
          Object source=rmet.invoke(o, (Object[])null);
          if (source==null) continue;
          // The search includes the closing '/', so the class must be a full path segment. The
          // final segment has no trailing '/', so the current object's own class does not match
          // here.
          if (path.indexOf("/"+source.getClass().getName()+"/")!=-1) continue;
          // The getter is invoked a second time here, not reusing source.
          args[0]=cloneObject(rmet.invoke(o, (Object[])null),cloned, path);
          // A null clone is not written, so the default value of the new instance stays in place.
          if (args[0]!=null) // sinon, getx() returns null et c'est equivalent
            wmet.invoke(cloned, args);
        }
      }
    } catch (Throwable x) 
    {
      // On any failure the partly built clone, or null, is still returned.
      System.err.println(x);
      x.printStackTrace();
    }
    return cloned;
  }

  
  /** Sets to null the properties of the object graph that point back to an enclosing object of the same class. */
  public static void cleanCircular(Object o)
  {
    cleanCircular(o,"");
  }
  
  // This walks the graph and writes null through the setter of any property whose value's class
  // already encloses it in path.
  private static void cleanCircular(Object o, String path)
  {
    if (o==null) return;
    String cn=o.getClass().getName();
    if (cn.startsWith("java.lang."))
      return;
    if (o instanceof Number )
      return;
    if (o instanceof java.util.Date)
      return;
    if (o instanceof java.util.Calendar)
      return;
    
    if (o instanceof Collection)
    {
      for (Object one : (Collection)o)  cleanCircular(one, path);
      return;
    }
    StringBuilder sp=new StringBuilder(path);
    sp.append('/').append(o.getClass().getName());
    path = sp.toString();
   
    Method wmet=null;
    Object[] args=new Object[1];
    try {
      BeanInfo bi=Introspector.getBeanInfo(o.getClass());
      PropertyDescriptor[] pd=bi.getPropertyDescriptors();
      args[0]=null;
      for (int i=0;i<pd.length;i++)
      {
        Method rmet=pd[i].getReadMethod();
        if (rmet==null) continue;
        
        wmet=pd[i].getWriteMethod();
        if (wmet==null) continue;
        
        Object source=rmet.invoke(o, (Object[])null);
        if (source==null) continue;
        // Properties named "timestamp" are always cleared.
        if (path.indexOf("/"+source.getClass().getName()+"/")!=-1 || "timestamp".equals(pd[i].getName()))
        { 
          wmet.invoke(o, args); continue;
        }
        boolean doClean=true;
        if (source instanceof Collection)
        {
          Iterator sit=((Collection)source).iterator();
          // A collection is judged only by its first element. If that element's class is an
          // enclosing one, the whole collection is nulled. An empty collection is also nulled.
          if (sit.hasNext())
          {
            Object elem=sit.next();
            String elemCn = "/"+elem.getClass().getName()+"/";
            if (path.indexOf(elemCn)!=-1)
              doClean=false;
          }
          else
            doClean=false;
        }
        if (doClean)
          cleanCircular(source, path);
        else
          wmet.invoke(o, args);
      }
    } catch (Throwable x) 
    {
      System.err.println(x+" path "+path+" met "+wmet+" args "+args[0]);
      x.printStackTrace();
    }
  } 
  
}
