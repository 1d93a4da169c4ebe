/*
 * Answers reflection questions about classes: whether a class, object or class name counts as a
 * simple value type, how each primitive maps to its wrapper and back, which JavaBean-style setter
 * fits a property, and which type arguments a generic signature carries. It also calls methods by
 * name. The static initializer fills three lookup maps once, and every later query only reads
 * them. Any failed lookup or invocation yields null instead of an exception.
 */
package zenvizo.util;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility which use java reflection capability
 */

@ClassVersion(date = { "20/02/2020", "05/03/2020" },
  reason = { "Added : getPrimitiveForWrapper(), getWrapperForPrimitive(), getWriteMethod(), getGenericCollectionType().", "correction getWriteMethod traitement du cas ou param == null" })

public class ReflectUtility {

    // Wrappers, String, date and time types, big numbers, atomics and the primitives, all treated
    // as simple values by the isPrimitive overloads.
    final static Class[] allClasses = {
            Byte.class,
            Character.class,
            Short.class,
            Integer.class,
            Long.class,
            Float.class,
            Double.class,
            String.class,
            Date.class,
            java.sql.Date.class,
            Time.class,
            Timestamp.class,
            GregorianCalendar.class,
            Boolean.class,
            BigDecimal.class,
            AtomicInteger.class,
            AtomicLong.class,
            BigInteger.class,

            byte.class,
            char.class,
            short.class,
            int.class,
            long.class,
            float.class,
            double.class,
            boolean.class
    };

    // Used only as a set: each class in allClasses is a key with an empty-string value.
    static Map primClasses = new HashMap();

    static Map<Class, Class> wrap2prim;
    static Map<Class, Class> prim2wrap;

    static {
        // Fills the set before any query reads it. The inverse map is built from wrap2prim
        // afterwards, so wrap2prim must be filled first.
        for (int i = 0; i < allClasses.length; i++)
            primClasses.put(allClasses[i], "");

        wrap2prim = new HashMap();
        wrap2prim.put(Byte.class, Byte.TYPE);
        wrap2prim.put(Character.class, Character.TYPE);
        wrap2prim.put(Short.class, Short.TYPE);
        wrap2prim.put(Integer.class, Integer.TYPE);
        wrap2prim.put(Long.class, Long.TYPE);
        wrap2prim.put(Float.class, Float.TYPE);
        wrap2prim.put(Double.class, Double.TYPE);
        wrap2prim.put(Boolean.class, Boolean.TYPE);

        prim2wrap = new HashMap();
        for (Map.Entry<Class, Class> entry : wrap2prim.entrySet()) {
            prim2wrap.put(entry.getValue(), entry.getKey());
        }
    }

    public static Class getPrimitiveForWrapper(Class wrap){
        return wrap2prim.get(wrap);
    }

    public static Class getWrapperForPrimitive(Class prim){
        return prim2wrap.get(prim);
    }

    // Uppercases only the first character, so "integer" becomes "Integer". An empty string throws
    // StringIndexOutOfBoundsException.
    public static String toJavaClass(String cl) {
        StringBuffer sb = new StringBuffer();
        sb.append(Character.toUpperCase(cl.charAt(0)));
        sb.append(cl.substring(1));
        return sb.toString();
    }

    public static boolean isPrimitive(Class cl) {
        // Test if is primitive
        if (cl.isPrimitive()) {
            return true;
        }

        // Lets wrappers, String, dates and the other listed types count as primitive too.
        return primClasses.containsKey(cl);
    }

    public static boolean isPrimitive(Object o) {
        if (o == null) {
            return false;
        }

        return isPrimitive(o.getClass());
    }

    // Matches fully qualified names, so "java.lang.Integer" and "int" match but "Integer" does
    // not.
    public static boolean isPrimitive(String type) {
        for (int i = 0; i < allClasses.length; i++)
            if (allClasses[i].getName().equals(type))
                return true;

        return false;
    }

    public static Object InvokeByReflection(String methodName, Object object, Class classParam[], Object objectParam[]) {

        Object ret = null;
        Method method = null;
        try {
            // getMethod finds only public methods, inherited ones included; a failed lookup is
            // ignored and yields null.
            method = object.getClass().getMethod(methodName, classParam);
        } catch (Exception e) {
        }
        if (method == null) {
            return null;
        }
        try {
            Class retClass = method.getReturnType();
            // A void method returns null from invoke, so the "[void]" marker tells success apart
            // from failure. A non-void method that returns null still gives null.
            if ("void".equals(retClass.getName())) {
                method.invoke(object, objectParam);
                ret = "[void]";
            } else {
                ret = method.invoke(object, objectParam);
            }
            return ret;
        } catch (Throwable t) {
        }
        return null;
    }

    public static Method getWriteMethod(Class where, String name, Class param) {
        return getWriteMethod(where, name, param, false);
    }

    private static Method getWriteMethod(Class where, String name, Class param, boolean last) {
        Class params[] = new Class[1];
        params[0] = param;
        // Builds the setter name, e.g. name "age" gives "setAge".
        String metName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            return where.getMethod(metName, params);
        }
        catch (Exception x) {
            // Allows exactly one retry: the recursive call passes last=true, so a second miss
            // returns null.
            if (last) {
                return null;
            }
            // Test again with wrapper class / primitive class
            if (param == null){
                return null;
            }
            // Swaps primitive and wrapper, e.g. setAge(int) is tried after setAge(Integer) fails.
            // A type without a counterpart, such as String, gets no retry.
            Class secondChance = null;
            if (param.isPrimitive()) {
                secondChance = getWrapperForPrimitive(param);
            } else {
                secondChance = getPrimitiveForWrapper(param);
            }

            if (secondChance != null) {
                return getWriteMethod(where, name, secondChance, true);
            }
            return null;
        }
    }

    public static String getGenericCollectionType(Method readWrite) {
        Type type[] = null;

        // Reads the first parameter, as for a setter, or the return type when there are no
        // parameters, as for a getter.
        type = readWrite.getGenericParameterTypes();
        if (type.length == 0) {
            type = new Type[1];
            type[0] = readWrite.getGenericReturnType();
        }

        String st = type[0].toString();
        int sep = st.indexOf('<');
        if (sep == -1) {
            throw new IllegalArgumentException("Collection is not generic " + readWrite.toString());
        }

        // Drops the text up to the first '<' and the final character, so
        // "java.util.List<java.lang.String>" gives "java.lang.String". For a Map it gives both
        // arguments, e.g. "java.lang.String, java.lang.Integer".
        return st.substring(sep + 1, st.length() - 1);
    }

    public static void main(String args[]) throws Exception {

        ReflectUtility ru = new ReflectUtility();
        Class classArray[] = new Class[2];
        classArray[0] = String.class;
        classArray[1] = int.class;
        Object paramArray[] = new Object[2];
        paramArray[0] = new String("coucou ");
        int x = 42;
        paramArray[1] = x;

        // The int 42 is autoboxed into the argument array, and int.class in classArray selects the
        // primitive overload.
        Object ret = InvokeByReflection("test1", ru, classArray, paramArray);
        System.err.println("OBJ=" + ret);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        classArray = new Class[1]; classArray[0] = Date.class;
        paramArray = new Object[1];
        paramArray[0] = new Date();
        // Resolves the public format(Date) method that SimpleDateFormat inherits, so the result is
        // the formatted current date string.
        ret = InvokeByReflection("format", sdf, classArray, paramArray);
        System.err.println("OBJ=" + ret);
    }
}
