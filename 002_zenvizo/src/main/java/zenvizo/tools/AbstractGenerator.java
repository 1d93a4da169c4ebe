/*
 * Base class for code generators that walk the session and entity beans of an EJB deployment
 * descriptor and pass each selected bean to a subclass's doGenerate, together with an output
 * directory and a transport type code. Callers set the descriptor and can set a class path, which
 * builds a URLClassLoader for loading bean classes. generate then resets the list of generated
 * files and filters the beans by name. The remaining helpers turn reflection data into Java source
 * text: modifier keywords, primitive and wrapper mappings, array descriptors rewritten as source
 * type names, and the interface methods that are not inherited from the standard EJB home or
 * object interfaces.
 */
package zenvizo.tools;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.server.ClassLoaderFactory;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.Session;
import zenvizo.util.StringParser;

/**
 * AbstractGenerator.
 */
abstract class AbstractGenerator
{
    /**
     * Transport type codes. Each value is also the index of its lowercase label in typeName.
     */
    public static final int TYPE_ACP = 0;
    public static final int TYPE_IIOP = 1;
    public static final int TYPE_JRMP = 2;
    public static final int TYPE_LOCAL = 3;

    public static final String[] typeName = { "acp", "iiop", "jrmp", "local" };

    /**
     * Three parallel arrays: one index gives the descriptor letter, the primitive name and the
     * wrapper class name, so index 3 is I, int and Integer.
     */
    protected static String primitiveJava[] = { "Z", "B", "S", "I", "J", "C", "F", "D" };
    protected static String primitive[] = { "boolean", "byte", "short", "int", "long", "char", "float", "double" };
    protected static String primitiveClass[] = { "Boolean", "Byte", "Short", "Integer",
                                                 "Long", "Character", "Float", "Double" };

    /**
     * The first four entries are integral primitives and the last four are their wrappers in the
     * same order, so getLongReturn pairs index i with i+4.
     */
    protected final static String[] longReturn = { "byte", "short", "int", "long",
                                                   "Byte", "Short", "Integer", "Long" };
    
    /**
     * Same layout with two primitives followed by their wrappers, so getDoubleReturn pairs index i
     * with i+2.
     */
    protected final static String[] doubleReturn = { "float", "double",
                                                     "Float", "Double" };    

    /**
     * Parallel to modifiersString. getModifiersString tests the bits in this order, which fixes
     * the order of the keywords it emits.
     */
    protected int[] modifiers = new int[]
    {
        Modifier.FINAL, Modifier.NATIVE, Modifier.PRIVATE, Modifier.PROTECTED,
        Modifier.PUBLIC, Modifier.STATIC, Modifier.STRICT, Modifier.SYNCHRONIZED,
        Modifier.TRANSIENT, Modifier.VOLATILE
    };

    protected String[] modifiersString = new String[]
    {
        "final", "native", "private", "protected",
        "public", "static", "strict", "synchronized",
        "transient", "volatile"
    };
    
    EjbJar ejb = null;
    String packageName = null;
    ClassLoader classLoader = null;
    ArrayList ejbs;
    /**
     * Recreated empty at the start of every generate call and exposed through getGeneratedFiles.
     */
    ArrayList generatedFiles;
    boolean verbose = false;
    boolean debug = false;
    String classPath;
    HashMap clientClass = new HashMap();
    
    public AbstractGenerator()
    {
    }
    
    public AbstractGenerator(EjbJar e)
    {
        ejb = e;
    }
    
    /**
     * Clears the package name, so a name set for the previous descriptor does not carry over to
     * this one.
     */
    public void setEjbJar(EjbJar e)
    {
        ejb = e;
        packageName = null;
    }
    
    public void setPackageName(String s)
    {
        packageName = s;
    }
    
    /**
     * Splits the path on the platform path separator and builds a URLClassLoader from the entries.
     * A null argument leaves both the class path and the loader unchanged. If an entry cannot be
     * turned into a URL, the method returns after classPath has already been updated, so
     * classLoader keeps its previous value.
     */
    public void setClassPath(String cp)
    {
        if (cp == null) return;
        classPath = cp;
        ArrayList l = new ArrayList();
        StringParser sp = new StringParser(classPath, File.pathSeparatorChar);
        while (sp.hasMoreTokens())
        {
            l.add(sp.nextToken());
        }
        URL[] url = new URL[l.size()];
        if (verbose) System.err.println("ClassLoader:");
        for (int i=0;i<url.length;i++)
        {
            String entry = (String)l.get(i);
            File uf = new File(entry);
			try
			{
				url[i] = uf.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return;
			}
            if (verbose) System.err.println(url[i]);
        }
        try
        {
            classLoader = new URLClassLoader(url);
            if (verbose) ClassLoaderFactory.printClassPath("GeneratorClassLoader", classLoader);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getClassPath()
    {
        return classPath;
    }
    
    void setClassLoader(ClassLoader cl)
    {
        classLoader = cl;
    }
    
    void setVerbose(boolean b)
    {
        verbose = b;
    }
    
    boolean getVerbose()
    {
        return verbose;
    }
    
    void setDebug(boolean b)
    {
        debug = b;
    }
    
    boolean getDebug()
    {
        return debug;
    }
    
    public void generate(ArrayList list, int type) throws Exception
    {
        generate(list, ".", type);
    }
    
    /**
     * Returns with an empty generated-files list when no descriptor is set. The directory is made
     * to end in '/' so subclasses can append file names. A null or empty list selects every bean;
     * otherwise only beans whose EJB name equals a list entry exactly are generated.
     */
    public void generate(ArrayList list, String path, int type)  throws Exception
    {
        generatedFiles = new ArrayList();
        if (ejb == null) return;
        if (!path.endsWith("/")) path+="/";
        Session[] sessions = ejb.getEnterpriseBeans().getSession();
        for (int i=0;sessions!=null && i<sessions.length;i++)
        {
            boolean found = false;
            if (list!=null && list.size()!=0)
            {
                for (int j=0;j<list.size();j++)
                {
                    if (sessions[i].getEjbName().equals((String)list.get(j)))
                    {
                        found = true;
                        break;
                    }
                }
            }
            else found = true;
            if (found)
            {
                if (verbose || debug) System.err.println("Generating sessions "+sessions[i].getEjbName());
                // For a session bean, an UnsupportedOperationException is printed and skipped so
                // later beans still run. For entity beans any exception propagates and stops the
                // whole run.
                try
                {
                    doGenerate(sessions[i], path, type);
                }
                catch (UnsupportedOperationException x)
                {
                    System.err.println(x);
                }
            }
        }
        Entity[] entity = ejb.getEnterpriseBeans().getEntity();
        for (int i=0;entity!=null && i<entity.length;i++)
        {
            boolean found = false;
            if (list!=null && list.size()!=0)
            {
                for (int j=0;j<list.size();j++)
                {
                    if (entity[i].getEjbName().equals((String)list.get(j)))
                    {
                        found = true;
                        break;
                    }
                }
            }
            else found = true;
            if (found)
            {
                if (verbose || debug) System.err.println("Generating entity "+entity[i].getEjbName());
                doGenerate(entity[i], path, type);
            }
        }
    }
    
    public ArrayList getGeneratedFiles()
    {
        return generatedFiles;
    }
    
    /**
     * Upper-cases only the first character, so "account" becomes "Account". An empty string
     * throws.
     */
    String toClassName(String s)
    {
        char first = Character.toUpperCase(s.charAt(0));
        return first+s.substring(1);
    }
    
    /**
     * Returns the last dot-separated token, so "a.b.Foo" gives "Foo"; it stays null if the parser
     * yields no tokens.
     */
    String getClassName(String c)
    {
        String s = null;
        StringParser p = new StringParser(c, '.');
        while (p.hasMoreTokens()) s = p.nextToken();
        return s;
    }
    
    /**
     * Appends each keyword whose bit is set in m, followed by a space. PUBLIC|STATIC gives "public
     * static " with a trailing space, and 0 gives "".
     */
    String getModifiersString(int m)
    {
        String s = "";
        for (int j=0;j<modifiers.length;j++)
        {
            if ((m & modifiers[j]) !=0)
            {
                s+=modifiersString[j]+" ";
            }
        }
        return s;
    }
    
    boolean isPrimitive(String s)
    {
        for (int i=0;i<primitive.length;i++)
        {
            if (primitive[i].equals(s)) return true;
        }
        return false;
    }
    
    String getPrimitiveClass(String s)
    {
        for (int i=0;i<primitive.length;i++)
        {
            if (primitive[i].equals(s)) return primitiveClass[i];
        }
        return null;
    }    

    String getPrimitive(String s)
    {
        for (int i=0;i<primitiveClass.length;i++)
        {
            if (primitiveClass[i].equals(s)) return primitive[i];
        }
        return null;
    }    

    /**
     * Builds source text that converts a variable named ret to an integral type. A primitive such
     * as "int" (index 2) yields "((Integer) ret).intValue()". A wrapper such as "Integer" (index
     * 6) yields "new Integer(((Integer) ret).intValue())". Non-integral types, including boolean
     * and char, give null.
     */
    String getLongReturn(String s)
    {
        if (isPrimitive(s))
        {
            // A primitive can only match one of the first four entries, so i+4 stays within the
            // array.
            for (int i=0;i<longReturn.length;i++)
            {
                if (s.equals(longReturn[i]))
                {
                    return "((" + longReturn[i+4] + ") ret)." + longReturn[i] + "Value()";
                }
            }
            return null;
        }
        
        for (int i=0;i<longReturn.length;i++)
        {
            if (s.equals(longReturn[i]))
            {
                return "new " + longReturn[i] + "(((" + longReturn[i] + ") ret)." + getPrimitive(longReturn[i]) + "Value())";
            }
        }
        return null;
    }

    /**
     * Same scheme for floating types: "double" gives "((Double) ret).doubleValue()" and "Float"
     * gives "new Float(((Float) ret).floatValue())".
     */
    String getDoubleReturn(String s)
    {
        if (isPrimitive(s))
        {
            for (int i=0;i<doubleReturn.length;i++)
            {
                if (s.equals(doubleReturn[i]))
                {
                    return "((" + doubleReturn[i+2] + ") ret)." + doubleReturn[i] + "Value()";
                }
            }
            return null;
        }
        
        for (int i=0;i<doubleReturn.length;i++)
        {
            if (s.equals(doubleReturn[i]))
            {
                return "new " + doubleReturn[i] + "(((" + doubleReturn[i] + ") ret)." + getPrimitive(doubleReturn[i]) + "Value())";
            }
        }
        return null;
    }

    /**
     * Rewrites a JVM array descriptor as a source type name. Each '[' is counted while stripping
     * up to it; the element part is then mapped from a primitive letter to its name, or the L and
     * ; are removed. For example "[[I" gives "int[][]" and "[Ljava.lang.String;" gives
     * "java.lang.String[]". Names without '[' are returned unchanged.
     */
    String getType(String s)
    {
        int arr = 0;
        int pos;
        while ((pos = s.indexOf('[')) >= 0)
        {
            s = s.substring(pos+1);
            arr++;
        }
        if (arr == 0) return s;
        if (!s.startsWith("L"))
        {
            for (int i=0;i<primitiveJava.length;i++)
            {
                if (s.equals(primitiveJava[i]))
                {
                    s = primitive[i];
                    break;
                }
            }
        }
        else
        {
            s = s.substring(1);
            if (s.endsWith(";")) s = s.substring(0, s.length()-1);
        }
        StringBuffer sb = new StringBuffer(s);
        for (int i=0;i<arr;i++) sb.append("[]");
        return sb.toString();
    }
    
    /**
     * Returns the public methods of c, including inherited ones, minus any whose Method.toString
     * equals one from the matching standard EJB interface: local home or local object for
     * TYPE_LOCAL, remote home or object otherwise. Because toString includes the declaring class,
     * only methods inherited unchanged from that interface are removed. Returns null if the EJB
     * interface cannot be loaded.
     */
    Method[] getAllMethods(Class c, boolean isHome, int type)
    {
        try
        {
            Method[] m = c.getMethods();
            Method[] ref;
            if (type==TYPE_LOCAL)
            {
                if (isHome)
                {
                    // Class.forName here resolves through this class's own loader, not the
                    // classLoader field, so the EJB API must be on the tool's class path.
                    ref = Class.forName("javax.ejb.EJBLocalHome").getMethods();
                }
                else
                {
                    ref = Class.forName("javax.ejb.EJBLocalObject").getMethods();
                }
            }
            else
            {
                if (isHome)
                {
                    ref = Class.forName("javax.ejb.EJBHome").getMethods();
                }
                else
                {
                    ref = Class.forName("javax.ejb.EJBObject").getMethods();
                }
            }
            ArrayList list = new ArrayList();
            for (int i=0;i<m.length;i++)
            {
                boolean found = false;
                for (int j=0;j<ref.length;j++)
                {
                    if (ref[j].toString().equals(m[i].toString()))
                    {
                        found = true;
                        break;
                    }
                }
                if (found == false) list.add(m[i]);
            }
            Method[] r = new Method[list.size()];
            r = (Method[])list.toArray(r);
            return r;
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Implemented by subclasses to write output for one bean into path, which already ends in '/',
     * for the given type code.
     */
    abstract void doGenerate(Bean b, String path, int type) throws Exception;

    /**
     * Prints each method's numeric modifiers, return type, name, parameter type names and declared
     * exceptions to standard error, one method per line.
     */
    void debugMethod(Method[] m)
    {
        for (int i=0;i<m.length;i++)
        {
            System.err.print("\tm["+i+"]="+m[i].getModifiers()+" "+m[i].getReturnType()+" "+m[i].getName()+"(");
            Class[] pt = m[i].getParameterTypes();
            for (int j=0;pt!=null && j<pt.length;j++)
            {
                if (j!=0) System.err.print(",");
                System.err.print(pt[j].getName());
            }
            System.err.print(")");
            Class[] ex = m[i].getExceptionTypes();
            if (ex!=null)
            {
                System.err.print(" throws ");
                for (int j=0;j<ex.length;j++)
                {
                    if (j!=0) System.err.print(",");
                    System.err.print(ex[j].getName());
                }
            }            
            System.err.println();
        }
    }
}
