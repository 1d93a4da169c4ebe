/*
 * Resolves mapplet methods by reflection and describes them to the transform layer. A key either
 * names a built-in class zenvizo.transform.mapplets.<key>Mapplet from the fixed keys list, or
 * starts with "Shared" and names a class in shared.mapplets by the rest of the key. getMapplet
 * takes the first declared method with the requested name and fills a MappletDefinition with its
 * signature text, input names, meta-parameters, iterative flag and class names, reading optional
 * static fields found by naming convention. listMappletKeys, listMapplets and countMapplets list
 * what is available, filtered through methodIsValid. main invokes chosen mapplets with parameters
 * parsed from the command line.
 */
package zenvizo.transform.mapplets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.resource.ResourceException;

import zenvizo.transform.MappletDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.PackageContent;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

@ClassVersion(
		date={"04/11/2016","04/11/2016","04/01/2018"},
		reason={"New Mapplet : FileMap","exclude private methods, invisible methods and main methods from count mapplets and list mapplets","shared mapplets"}
		)
public class SystemMappletManager
{
    // Each key maps to the class zenvizo.transform.mapplets.<key>Mapplet, so adding a key needs a
    // class with that exact name.
    static String[] keys={"Convert","Logical","Map","Math","FileMap","String","Date","Unit","Hpnet","Validator"};
    // Routes a key to the shared.mapplets package, and the rest of the key is the simple class
    // name, so "SharedFoo" loads shared.mapplets.Foo.
    static String sharedKey="Shared";
    // Descriptions are keyed as <key>.<method> and loaded once per manager for the default locale;
    // construction throws MissingResourceException if the bundle cannot be found.
    ResourceBundle rsc=ResourceBundle.getBundle("zenvizo.transform.mapplets.SystemMapplets", Locale.getDefault());

    // A key starting with "Shared" is handled entirely in this branch and never reaches the
    // built-in list below.
    public MappletDefinition getMapplet(String key, String name) throws ResourceException
    {
        if(key.startsWith(sharedKey))
        {
        	try
        	{
                Class cl=Class.forName("shared.mapplets."+key.substring(sharedKey.length()));
                // Matches by name only, so when a method is overloaded the first one reflection
                // returns is used, and that order is not specified.
                for(int j=0; j<cl.getDeclaredMethods().length; j++)
                    if(cl.getDeclaredMethods()[j].getName().equals(name))
                    {
                    	// The instance is created so that fld.get(obj) below can read the _ParamN
                    	// fields. This needs an accessible no-argument constructor, and any
                    	// failure is reported as "can't be instanciated".
                    	Object obj=cl.newInstance();
                        Method method=cl.getDeclaredMethods()[j];
                        MappletDefinition md=new MappletDefinition();
                        md.setCategory(1);
                        md.setKey(key);
                        md.setName(name);
                        md.setPackageName("shared.mapplets");
                        md.setClassName(key.substring(sharedKey.length()));
                        String []t=new String[method.getParameterTypes().length];
                		// The "public static" prefix is fixed whatever the method's modifiers, and
                		// java.lang. is stripped from the return type, so java.lang.Double shows
                		// as Double.
                		StringBuffer sb=new StringBuffer("public static ");
                		String s=method.getReturnType().getName();
                		if(s.startsWith("java.lang."))
                			s=s.substring(10);
                		sb.append(s);
                		sb.append(" ").append(method.getName()).append("(");
                        for(int ii=0; ii<t.length; ii++)
                		{
                            if(ii>0)sb.append(", ");
                            s=StringUtility.ClassToString(method.getParameterTypes()[ii]);
                            sb.append(s);
                            try
                            {
                                // Input names come from 1-based fields named <method>_ParamN; when
                                // a field is missing the name falls back to p1, p2 and so on.
                                Field fld=cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_Param"+(ii+1));
                                t[ii]=(String)fld.get(obj);
                            } catch(Exception ee)
                            {
                                t[ii]="p"+(ii+1);
                            }
                            sb.append(" ").append(t[ii]);
                		}
                		sb.append(")");
                        md.setInputNames(t);
                        md.setSignature(sb.toString());
                        t=new String[method.getParameterTypes().length];
                        for(int ii=0; ii<t.length; ii++)
                        {
                            try
                            {
                                // Optional <method>_metaParamN fields; a missing one leaves null
                                // in its slot, so the array length always equals the parameter
                                // count.
                                Field fld=cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_metaParam"+(ii+1));
                                t[ii]=(String)fld.get(obj);
                            } catch(Exception ee)
                            {
                                t[ii]=null;
                            }
                        }
                		md.setMetaParam(t);

                		try
                        {
                            // A field named __<method>__ marks a stateful mapplet.
                            // getDeclaredField throws when the field is missing, and the empty
                            // catch then leaves iterative unset.
                            Field fld=cl.getDeclaredField("__"+cl.getDeclaredMethods()[j].getName()+"__");
                            if(fld!=null)
                                md.setIterative(true);
                		} catch(Exception e) {}
                		t=new String[method.getParameterTypes().length];
                		for(int ii=0; ii<t.length; ii++)
                			t[ii]=method.getParameterTypes()[ii].getName();
                		md.setInputClasses(t);
                		t=new String[1];
                		t[0]=method.getReturnType().getName();
                		md.setOutputClasses(t);
                     
                		return md;
                    }
        	} catch(ClassNotFoundException e)
        	{
                throw new ResourceException(key+"/"+name+": shared Mapplet does not exists");
        	} catch(Throwable t)
        	{
                // Catching Throwable also turns errors, such as a failing static initializer, into
                // ResourceException.
                throw new ResourceException(key+"/"+name+": shared Mapplet can't be instanciated");
            }
            // Reached when the class loads but no declared method has the requested name.
            throw new ResourceException(key+": shared Mapplet key does not exists");
        }

        // Exact, case-sensitive match against the fixed list; an unknown key falls through to the
        // final throw.
        for(int i=0; i<keys.length; i++)
        {
        	if(keys[i].equals(key))
            {
        		try
                {
                    // Key "Math" loads zenvizo.transform.mapplets.MathMapplet.
                    Class cl=Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
                    for(int j=0; j<cl.getDeclaredMethods().length; j++)
                    	if(cl.getDeclaredMethods()[j].getName().equals(name))
                        {
                        	Object obj=cl.newInstance();
                            Method method=cl.getDeclaredMethods()[j];                            
                            MappletDefinition md=new MappletDefinition();

                            try
                            {
                                // The description is optional: a missing bundle entry leaves it
                                // unset.
                                md.setDescription(rsc.getString(keys[i]+"."+name));
                            } catch (Exception e) {}

                            md.setCategory(1);
                            md.setKey(key);
                            md.setName(name);
                            md.setPackageName("zenvizo.transform.mapplets");
                            md.setClassName(key+"Mapplet");
                            String []t=new String[method.getParameterTypes().length];
                    		// For Math/sqrt the return type shows as Double, and because there is
                    		// no sqrt_Param1 field the single input is named p1.
                    		StringBuffer sb=new StringBuffer("public static ");
                    		String s=method.getReturnType().getName();
                    		if(s.startsWith("java.lang."))
                    			s=s.substring(10);
                    		sb.append(s);
                    		sb.append(" ").append(method.getName()).append("(");
                            for(int ii=0; ii<t.length; ii++)
                    		{
                                if(ii>0)sb.append(", ");
                                s=StringUtility.ClassToString(method.getParameterTypes()[ii]);
                                sb.append(s);
                                try
                                {
                                    // Math/div reads div_Param1 and div_Param2, so its inputs are
                                    // named divided and divider.
                                    Field fld=cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_Param"+(ii+1));
                                    t[ii]=(String)fld.get(obj);
                                } catch(Exception ee)
                                {
                                    t[ii]="p"+(ii+1);
                                }
                                sb.append(" ").append(t[ii]);
                    		}
                    		sb.append(")");
                            md.setInputNames(t);
                            md.setSignature(sb.toString());
                            t=new String[method.getParameterTypes().length];
                            for(int ii=0; ii<t.length; ii++)
                            {
                                try
                                {
                                    Field fld=cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_metaParam"+(ii+1));
                                    t[ii]=(String)fld.get(obj);
                                } catch(Exception ee)
                                {
                                    t[ii]=null;
                                }
                            }
                    		md.setMetaParam(t);

                    		try
                            {
                                // Math/sum has a __sum__ field, so its definition is iterative;
                                // Math/add has none and stays non-iterative.
                                Field fld=cl.getDeclaredField("__"+cl.getDeclaredMethods()[j].getName()+"__");
                                if(fld!=null)
                                    md.setIterative(true);
                    		} catch(Exception e) {}
                    		t=new String[method.getParameterTypes().length];
                    		for(int ii=0; ii<t.length; ii++)
                    			t[ii]=method.getParameterTypes()[ii].getName();
                    		md.setInputClasses(t);
                    		t=new String[1];
                    		t[0]=method.getReturnType().getName();
                    		md.setOutputClasses(t);
                         
                    		return md;
                        }
            	} catch(ClassNotFoundException e)
            	{
                    throw new ResourceException(key+"/"+name+": system Mapplet does not exists");
            	} catch(Exception e)
            	{
                    // Unlike the shared branch this catches Exception only, so an Error propagates
                    // unchanged.
                    throw new ResourceException(key+"/"+name+": system Mapplet can't be instanciated");
                }
                // The key matched but no declared method had the requested name.
                throw new ResourceException(key+"/"+name+": system Mapplet does not exists");
            }
        }
        throw new ResourceException(key+": system Mapplet key does not exists");
    }

    // Counts built-in classes only, not shared ones, and skips any key whose class fails to load.
    // Each declared method is tested separately, so overloads are counted once each.
    public int countMapplets()
    {
    	int x=0;
    	for(int i=0; i<keys.length; i++)
        {
    		try
            {
                Class c=Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
                int k=0;
                for(int j=0; j<c.getDeclaredMethods().length; j++)
                	if(methodIsValid(c.getDeclaredMethods()[j]))
                		k++;
                x+=k;
            } catch(Exception e)
            {
            }
        }
    	return x;
    }

    // The Boolean values are placeholders, so the map works as a sorted key set. Shared classes
    // are added as "Shared" plus their simple name; if listing them fails, the error is printed
    // and only the built-in keys are returned.
    public Map listMappletKeys()
    {
    	TreeMap map=new TreeMap();
    	for(int i=0; i<keys.length; i++)
    		map.put(keys[i],Boolean.TRUE);
    	try
    	{
    		Class []tab=PackageContent.getClasses("shared.mapplets");

    		for(int i=0; i<tab.length; i++)
    		{
    			String name=tab[i].getName();
    			int dot=name.lastIndexOf('.');
    			// A class in the default package has no dot, so its name is used as it is.
    			if(dot>0)
    				name=name.substring(dot+1);
    			map.put(sharedKey+name, Boolean.TRUE);
    		}
    	} catch(Throwable t)
    	{t.printStackTrace();}
    	
    	return map;
    }
    // Returns the sorted method names for a key, or an empty map if the key or class is unknown.
    // Overloads collapse into one entry because names are map keys.
    public Map listMapplets(String key) throws ResourceException
    {
    	TreeMap map=new TreeMap();
        if(key.startsWith(sharedKey))
        {
        	try
        	{
        		Class c=Class.forName("shared.mapplets."+key.substring(sharedKey.length()));
        		for(int j=0; j<c.getDeclaredMethods().length; j++)
        			{
        			Method method=c.getDeclaredMethods()[j];
        				if(methodIsValid(method))
        					map.put(method.getName(), Boolean.TRUE);
        			}
        	} catch(Exception e)
        	{
        	}
        }
        
    	// Runs for shared keys too, but no entry in keys starts with "Shared", so nothing more is
    	// added for them.
    	for(int i=0; i<keys.length; i++)
        	if(keys[i].equals(key))
            {
                try
                {
                    Class c=Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
                    for(int j=0; j<c.getDeclaredMethods().length; j++)
                    {
                    	Method method=c.getDeclaredMethods()[j];
                    	if(methodIsValid(method))
                    		map.put(method.getName(), Boolean.TRUE);
                    }
                } catch(Exception e)
                {
                }
                break;
            }
    	
    	return map;
    }
    // Rejects non-public methods, methods annotated MethodInvisible, and methods that
    // Utility.isMainMethod recognises. getMapplet does not apply this filter.
    private boolean methodIsValid(Method method)
    {
    	return Modifier.isPublic(method.getModifiers()) && method.getAnnotation(MethodInvisible.class)==null && !Utility.isMainMethod(method);
    }
    
    /** pour les tests **/
    static String testKey;
    static String testName;
    // Filled positionally by getOpts, which only sets the first three slots; the other slots stay
    // null.
    static Object []parameter=new Object[5];
    // Prints every built-in key and method, narrowed by -key and -name. Methods are invoked on a
    // fresh instance only when both flags are given, with the first N entries of parameter as
    // arguments.
    public static void main(String []args) throws Exception
    {
		getOpts(args);
		for(int i=0; i<keys.length; i++)
		{
			if(testKey==null || testKey.equals(keys[i]))
			{
				System.out.println("KEY="+keys[i]);
				Class cl=Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
				for(int j=0; j<cl.getDeclaredMethods().length; j++)
                if(testName==null || testName.equals(cl.getDeclaredMethods()[j].getName()))
                {
					System.out.println("\tNAME="+cl.getDeclaredMethods()[j].getName());
					try
					{
						Method method=cl.getDeclaredMethods()[j];
						Object []param=new Object[method.getParameterTypes().length];

						// With arguments -key Math -name pow -d1 2 -d2 10 this prints RES=1024.0.
						if(testKey!=null && testName!=null)
						{
							Object mapplet=cl.newInstance();

							for(int k=0; k<method.getParameterTypes().length; k++)
								param[k]=parameter[k];
							
							Object ret=method.invoke(mapplet, param);
							System.out.println("\t\tRES="+ret);
						}
					} catch(Exception e)
					{
						// Failures, including argument type mismatches, are printed and the loop
						// goes on to the next method.
						System.out.println("\t\t"+e.toString());
					}
                }
			}
		}
	}
	// Each flag consumes the next argument, and the numeric suffix picks slot 1, 2 or 3, so a
	// later flag for the same slot overwrites an earlier one. A malformed number throws
	// NumberFormatException out of main, and a flag given in last position is ignored.
	static void getOpts(String []args)
	{
		for(int i=0; i<args.length; i++)
		{
			if("-key".equals(args[i]) && i<args.length-1)
				testKey=args[++i];
			else if("-name".equals(args[i]) && i<args.length-1)
				testName=args[++i];
			else if("-d1".equals(args[i]) && i<args.length-1)
				parameter[0]=new Double(args[++i]);
			else if("-d2".equals(args[i]) && i<args.length-1)
				parameter[1]=new Double(args[++i]);
			else if("-d3".equals(args[i]) && i<args.length-1)
				parameter[2]=new Double(args[++i]);
			else if("-l1".equals(args[i]) && i<args.length-1)
				parameter[0]=new Long(args[++i]);
			else if("-l2".equals(args[i]) && i<args.length-1)
				parameter[1]=new Long(args[++i]);
			else if("-l3".equals(args[i]) && i<args.length-1)
				parameter[2]=new Long(args[++i]);
			else if("-i1".equals(args[i]) && i<args.length-1)
				parameter[0]=new Integer(args[++i]);
			else if("-i2".equals(args[i]) && i<args.length-1)
				parameter[1]=new Integer(args[++i]);
			else if("-i3".equals(args[i]) && i<args.length-1)
				parameter[2]=new Integer(args[++i]);
			else if("-s1".equals(args[i]) && i<args.length-1)
				parameter[0]=new String(args[++i]);
			else if("-s2".equals(args[i]) && i<args.length-1)
				parameter[1]=new String(args[++i]);
			else if("-s3".equals(args[i]) && i<args.length-1)
				parameter[2]=new String(args[++i]);
		}
	}
}
