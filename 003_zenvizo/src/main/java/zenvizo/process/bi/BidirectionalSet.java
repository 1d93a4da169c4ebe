package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import zenvizo.util.ClassVersion;

/**
 * An ordered set holding the children of a 1..n relationship.
 * Each element added gets its back reference (the named property) set to the parent,
 * either through its setter or, when that property is itself a Set, by adding the parent to it.
 * When the parent has a "touched" property it is marked as touched on each add.
 */
@ClassVersion(date = "23/04/2010", reason = "Changed to extend ArrayList for insuring order for dao transformations")
public class BidirectionalSet<E> extends ArrayList<E> implements Set<E>
{
	/**
	 * The parent is kept in a one-element array so it can be passed directly as the argument list
	 * of Method.invoke on the element's setter.
	 */
	Object[] parentArgs;
	String property;
	transient Method setter;
	transient Method getter;
	transient Method touchSetter;
	/**
	 * Argument list for touchSetter, so each add marks the parent as touched.
	 */
	Object[] touched = {new Boolean(true)};


	/**
	 * Only the parent's touched write method is looked up here. An introspection failure is
	 * printed and the set is still usable, just without touching.
	 */
	public BidirectionalSet(Object par, String prop)
	{
		parentArgs = new Object[1];
		parentArgs[0] = par;
		if ( prop == null)
		{
			// default property name is the parent's simple class name, decapitalized
			prop = par.getClass().getName();
			int dot = prop.lastIndexOf(".");
			prop = prop.substring(dot+1);
            // For example, a parent of class zenvizo.process.bi.Demographic gives the property name
            // "demographic".
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
		}
		property = prop;
        try
        {
            BeanInfo bi = Introspector.getBeanInfo(par.getClass());
            PropertyDescriptor[] pd = bi.getPropertyDescriptors();
            for ( int i=0; i<pd.length; i++)
            {
                if ( "touched".equals(pd[i].getName()))
                {
                    touchSetter = pd[i].getWriteMethod();
                    break;
                }
            }
        }
        catch ( Exception x)
        {x.printStackTrace(); }
	}

	/**
	 * Each element of init goes through add, so every initial element gets its back reference in
	 * iteration order.
	 */
	public BidirectionalSet(Object par, String prop, Set init)
	{
		this(par, prop);
		if ( init != null)
		{
			Iterator it = init.iterator();
			while ( it.hasNext())
			{
				this.add((E) it.next());
			}
		}
	}

    @Override
    public boolean add(E o)
    {
        try
        {
            // The accessors are resolved from the class of the first element added and then reused
            // for every later element.
            if ( setter == null)
            {
                BeanInfo bi = Introspector.getBeanInfo(o.getClass());
                PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                for ( int i=0; i<pd.length; i++)
                {
                    if ( property.equals(pd[i].getName()))
                    {
                        setter = pd[i].getWriteMethod();
                        getter = pd[i].getReadMethod();
                        break;
                    }
                }
            }
            // When the back reference is a Set, the parent is added to it, so one element can
            // belong to several parents.
            if ( getter != null && Set.class.isAssignableFrom(getter.getReturnType()))
            {
                Set set = (Set) getter.invoke(o,(Object[])null);
                set.add(parentArgs[0]);
            }
            else
            {
                setter.invoke(o,parentArgs);
            }
            if ( touchSetter != null)
                touchSetter.invoke(parentArgs[0], touched);
        }
        catch ( Throwable e)
        {
            // the element is added even when its back reference cannot be set
        }
        return super.add(o);
    }

}
