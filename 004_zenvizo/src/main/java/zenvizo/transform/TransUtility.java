/*
 * Static helpers that resolve Java types for the source paths used by transformer mappings.
 * getTargetClass walks a slash-separated path of bean property names, turning arrays into their
 * component types and collections into element types named by JavaElementTypeMeta on the setter.
 * getArg and getArgClass find a named Argument in a map, accepting names with a "{" or ";" suffix,
 * and resolve the part after ";" as such a path. isInputBeanCollection and isConstantPrimitive
 * apply these lookups to Mapping and TransformerDefinition data. The static debug and verbose
 * flags are shared by all callers and only control tracing on System.err.
 */
package zenvizo.transform;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.ClassVersion;
import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.ObjectUtil;
import zenvizo.util.StringUtility;

@ClassVersion(date= {"16/03/2015","21/11/2016","04/04/2018"},reason= {"moved here isConstantPrimitive from TransformerGenerator and enhanced it with by adding an integer suffix name test.","Using Mapping.labelSeparator instead of : to allow processing XML records with namespace prefix","In isConstantPrimitive() for a mapplet mapping like currentTimeMillis() there is nop src-name so a NullPointer pccured. Added a test od srcName!=null."})
public class TransUtility {

	// verbose adds the per-token traces only while debug is also on.
	static boolean debug,verbose;

	public static void setDebug(boolean how){debug=how;}

	public static void setVerbose(boolean how){verbose=how;}

	public static String getTargetClassName(Class src, String name) throws Exception {
        Class cls = TransUtility.getTargetClass(src, name, false);
        return StringUtility.ClassToString(cls);
    }
    
    // The forms without a real argument pass false, so a collection property at the end of a path
    // yields its declared collection type.
    public static Class getTargetClass(Class src, String name) throws Exception {
        return TransUtility.getTargetClass(src, name, false);
    }

    public static String getTargetClassName(Class src, String name, boolean real) throws Exception {
        Class cls = TransUtility.getTargetClass(src, name, real);
        return StringUtility.ClassToString(cls);
    }

    public static Class getTargetClass(Class src, String name, boolean real) throws Exception{
        if(debug)
            System.err.println("GET-TARGET-CLASS src:<"+src+"> name:<" + name + "> real:" + real);
		// A name starting with "{" resolves to src itself, with no path lookup.
		if(name.startsWith("{"))
			return src;
		// A trailing slash is dropped, so "a/b/" resolves like "a/b"; a name made only of slashes
		// yields no tokens and returns src.
		if(name.endsWith("/"))
			name=name.substring(0,name.length()-1);
        StringTokenizer st = new StringTokenizer(name,"/");
        if(!st.hasMoreTokens()) {
            if(debug)
                System.err.println("GET-TARGET-CLASS src:<"+src+">");
            return src;
        }
        Class ret = getTargetClass(src, st, real);
        if(debug)
            System.err.println("GET-TARGET-CLASS ret:<"+ret+">");
        return ret;
    }

    // Consumes one token per call and recurses on that token's property type. It returns null as
    // soon as a token matches no property of the current class.
    public static Class getTargetClass(Class target, StringTokenizer st, boolean real) throws Exception {
        String name = st.nextToken();
        if(debug && verbose)
            System.err.println("\tSUB-GET-TARGET-CLASS " + target + " " + name + " real " + real + " hasMore " + st.hasMoreTokens());
        // An array is replaced by its component type before the lookup. A collection class reached
        // at the last token is returned as it is, without looking up that token.
        if (target.isArray())
            target = target.getComponentType();
        else if (Collection.class.isAssignableFrom(target) && !st.hasMoreTokens()) {
            if (debug)
                System.err.println("\tCollection assignable from " + target);
            return target; 
        }
        // An index suffix is dropped, so "items[2]" is looked up as the property "items".
        int bracket = name.indexOf("[");
        if (bracket != -1)
            name = name.substring(0, bracket);
        PropertyDescriptor[] pd = ObjectUtil.getPropertyDescriptors(target);
        if(debug)
            System.err.println("\t" + target + " " + pd.length + "  " + DeployDescriptor.getClassPath(target));
        for (int i = 0; i < pd.length; i++) {
            if(debug && verbose)
                System.err.println("\t\tSearch prop " + name + " " + pd[i].getName() + " class " + pd[i].getPropertyType() + " equals ");
            if (name.equals(pd[i].getName())) {
                Class pdClass = pd[i].getPropertyType();
                // For a collection property, the element type comes from the JavaElementTypeMeta
                // value on its setter and is loaded through the owning class's loader. With no
                // setter or no annotation, the collection type itself is kept.
                if (Collection.class.isAssignableFrom(pdClass)) {
                    Method met = pd[i].getWriteMethod();
                    if(debug)
                        System.err.println("\t\t\tCollection " + name + " writeMethod " + met);
                    if(met != null) {
                        JavaElementTypeMeta jt =  met.getAnnotation(JavaElementTypeMeta.class);
                        if(debug)
                            System.err.println("\t\t\tJavaElementTypeMeta.class " + jt);
                        if(jt != null) {
                            ClassLoader cl = target.getClassLoader();
                            pdClass = cl.loadClass(jt.value());
                        }
                        if(debug)
                            System.err.println("\t\t\tType " + pdClass);
                    }
                    // At the last token with real false, the declared collection type, such as
                    // List, is returned. Otherwise the element type is used, so for "orders/total"
                    // with orders annotated, "total" is looked up on the element class.
                    if (real || st.hasMoreTokens())
                        ;
                    else
                        return pd[i].getPropertyType();
                }
                if (st.hasMoreTokens())
                    return getTargetClass(pdClass, st, real);
                else
                    return pdClass;
            }
        }
        return null;
    }

    public static String getArgClassName(Map args, String name) {
        Class cls = TransUtility.getArgClass(args, name);
        return StringUtility.ClassToString(cls);
    }

    public static Class getArgClass(Map args, String name) {
        Argument arg = TransUtility.getArg(args, name);
        // A RECORD argument always resolves to its own class, ignoring any ';' path.
        if (arg.getArgType() == TransformerGenerator.RECORD)
            return arg.getArgClass();
        Class cls = null;
        // Example: "src;orders/items" takes the Argument "src" and resolves "orders/items" on its
        // class with real true, so a trailing collection gives its element type. Any exception
        // during that resolution leaves the result null.
        if (name.indexOf(";") == -1)
            cls = arg.getArgClass();
        else {
            name = name.substring(name.indexOf(";") + 1);
            try {
                cls = TransUtility.getTargetClass(arg.getArgClass(), name, true/* real */);
            } catch (Exception e) {}
        }
        return cls;
    }

    public static Argument getArg(Map args, String name) {
        Argument t = null;
        // "src{x}" is looked up as "src". "src;a/b" is tried first as the full name and then as
        // "src". The result is null when no key matches.
        if (name.indexOf(";") == -1) {
            if (name.indexOf("{") == -1)
                t = (Argument) args.get(name);
            else
                t = (Argument) args.get(name.substring(0, name.indexOf("{")));
        } else {
            t = (Argument) args.get(name);
            if (t == null) 
                t = (Argument) args.get(name.substring(0, name.indexOf(";")));
        }
        return t;
    }

    // True only when the mapping's first source argument has type BEAN and the path, which
    // defaults to its first relative xpath, resolves with real false to a Collection type. A null
    // mapping or any unresolved class gives false.
    static boolean isInputBeanCollection(Map sources, Mapping map, String path) throws Exception {
        if(map == null)
            return false;
        String name [] = map.getSrcRelName();
        String xpath [] = map.getSrcRelXpath();
        int srcType = TransUtility.getArg(sources,name[0]).getArgType();
        if(path == null)
            path = xpath[0];
        Class clazz = TransUtility.getArgClass(sources, name[0]);
        if(clazz == null)
            return false;
        clazz = TransUtility.getTargetClass(clazz, path);
        if(clazz == null)
            return false;
        if (srcType == TransformerGenerator.BEAN && Collection.class.isAssignableFrom(clazz))
            return true;
        return false;
    }

	/**
	 * Test if name is a literal constant primitive type like "5" , etc
	 */
	public static boolean isConstantPrimitive(String name, TransformerDefinition def) {
		// Only names with the "primitive@" prefix can qualify.
		if(!name.startsWith("primitive@"))
			return false;
		boolean found = false;
		Mapping [] map = def.getMapping();
		// A source-name match whose xpath contains "{" returns true at once. A match without it
		// ends only that mapping's scan, so later mappings are still checked.
		for(int i=0;i<map.length;i++) {
			String [] srcName =map[i].getSrcName();
			if(srcName != null) {
				for(int j = 0;j<srcName.length;j++) {
					if(name.equals(srcName[j])) {
						found = true;
						String [] srcXpath = map[i].getSrcXpath();
						if(srcXpath[j].indexOf("{") != -1)
							return true;
						else
							break;
					}
				}
			}
		}
		// A name that was matched but never returned true gives false. An unmatched name counts as
		// a constant when the text after "@" is an integer: "primitive@5" gives true and
		// "primitive@abc" gives false.
		if(found)
			return false;
		else {
			int at = name.indexOf("@");
			try {
				Integer.parseInt(name.substring(at+1));
				return true;
			}
			catch(Exception e) {
				return false;
			}
		}
	}

}
