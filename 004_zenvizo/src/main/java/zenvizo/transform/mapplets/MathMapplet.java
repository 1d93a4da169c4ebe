/*
 * Arithmetic, rounding, trigonometric and bit operations exposed as mapplets, with static String
 * fields named <method>_ParamN giving each method's input names. Five instance methods (inc, sum,
 * max, min and average) keep running state in a field named __<method>__, which
 * SystemMappletManager finds by name to mark them iterative. Their results therefore depend on how
 * many calls the same instance has already had. The other methods are static and keep no state.
 * Most methods unbox their wrapper arguments directly, so a null argument throws
 * NullPointerException; index and format check for null first.
 */
package zenvizo.transform.mapplets;

import java.util.ArrayList;

public class MathMapplet
{
    public static String inc_Param1="value";
    public int __inc__=0;
    /**
     * Ignores its argument and returns the counter after incrementing it, so three calls on one
     * instance return 1, 2 and 3.
     */
    public Integer inc(Object value)
    {
        __inc__++;
        return new Integer(__inc__);
    }
    public static String sum_Param1="value";
    public double __sum__=0.0D;
    /**
     * Running total across calls: inputs 2.5 then 4.0 return 2.5 then 6.5.
     */
    public Double sum(Double value)
    {
        __sum__+=value.doubleValue();
        return new Double(__sum__);
    }
    public static String max_Param1="value";
    /**
     * Starting at negative infinity means the first value is always taken: after inputs -5 and -2
     * it returns -2.0.
     */
    public double __max__=Double.NEGATIVE_INFINITY;
    public Double max(Double value)
    {
        if(value.doubleValue()>__max__)
            __max__=value.doubleValue();
        return new Double(__max__);
    }
    public static String min_Param1="value";
    /**
     * Starting at positive infinity means the first value is always taken: after inputs 3 and 7 it
     * returns 3.0.
     */
    public double __min__=Double.POSITIVE_INFINITY;
    public Double min(Double value)
    {
        if(value.doubleValue()<__min__)
            __min__=value.doubleValue();
        return new Double(__min__);
    }
    public static String average_Param1="value";
    /**
     * Keeps every value passed so far and is created on the first average call.
     */
    public ArrayList __average__=null;
    public Double average(Double value)
    {
        if(__average__==null)
            __average__=new ArrayList();
        __average__.add(value);
        double sum=0.0D;
        // Recomputes the mean over all stored values on each call, so the work grows with the
        // number of calls: inputs 2, 4 and 9 return 2.0, 3.0 and 5.0.
        for(int i=0; i<__average__.size(); i++)
            sum+=((Double)__average__.get(i)).doubleValue();
        return new Double(sum/__average__.size());
    }
    public static String index_Param1="array";
    public static String index_Param2="index";
    public static Object index(Object array, Integer index)
    {
        try
        {
            if(array==null)
                return null;
            // Arrays are cast to Object[], so a primitive array such as int[] fails the cast and,
            // like an out-of-range index, is caught below and yields null.
            if(array.getClass().isArray())
                return ((Object[])array)[index.intValue()];
            // A non-array value acts as a one-element sequence: index 0 returns it and any other
            // index returns null.
            if(index.intValue()!=0)
                return null;
            return array;
        } catch(Exception e)
        {
        }
        return null;
    }
    public static String mul_Param1="value";
    public static String mul_Param2="multiplier";
    public static Double mul(Double value, Double multiplier)
    {
        return new Double(value.doubleValue()*multiplier.doubleValue());
    }
    public static String mulInt_Param1="value";
    public static String mulInt_Param2="multiplier";
    public static Integer mulInt(Integer value, Integer multiplier)
    {
        // Integer multiplication wraps on overflow, so 65536 times 65536 gives 0.
        return new Integer(value.intValue()*multiplier.intValue());
    }
    public static String div_Param1="divided";
    public static String div_Param2="divider";
    public static Double div(Double divided, Double divider)
    {
        // Double division by zero gives Infinity or NaN and does not throw.
        return new Double(divided.doubleValue()/divider.doubleValue());
    }
    public static String divInt_Param1="divided";
    public static String divInt_Param2="divider";
    public static Integer divInt(Integer divided, Integer divider)
    {
        // Integer division truncates toward zero (-7 / 2 gives -3) and throws ArithmeticException
        // when the divider is 0.
        return new Integer(divided.intValue()/divider.intValue());
    }
    public static String modulo_Param1="value";
    public static String modulo_Param2="divider";
    public static Integer modulo(Integer value, Integer divider)
    {
        // The result takes the sign of value: -7 modulo 3 gives -1.
        return new Integer(value.intValue()%divider.intValue());
    }
    public static String add_Param1="value1";
    public static String add_Param2="value2";
    public static Double add(Double value1, Double value2)
    {
        return new Double(value1.doubleValue()+value2.doubleValue());
    }
    public static String addInt_Param1="value1";
    public static String addInt_Param2="value2";
    public static Integer addInt(Integer value1, Integer value2)
    {
        return new Integer(value1.intValue()+value2.intValue());
    }
    public static String format_Param1="format";
    public static String format_Param2="intValue";
    public static String format(String format, Integer num)
    {
        try
        {
            if(num==null || format==null)
                return null;
            return String.format(format,num);
        } catch(Exception e)
        {
            // A pattern that does not fit an Integer falls back to the plain decimal text: pattern
            // "%f" with 42 throws IllegalFormatConversionException and returns "42".
            return num.toString();
        }
    }

    public static String sub_Param1="value";
    public static String sub_Param2="substractor";
    public static Double sub(Double value, Double substractor)
    {
    	return new Double(value.doubleValue()-substractor.doubleValue());
    }
    public static String subInt_Param1="value";
    public static String subInt_Param2="substractor";
    public static Integer subInt(Integer value, Integer substractor)
    {
    	return new Integer(value.intValue()-substractor.intValue());
    }
    public static String maxInt_Param1="value1";
    public static String maxInt_Param2="value2";
    public static Integer maxInt(Integer value1, Integer value2)
    {
    	return new Integer(Math.max(value1.intValue(),value2.intValue()));
    }
    public static String minInt_Param1="value1";
    public static String minInt_Param2="value2";
    public static Integer minInt(Integer value1, Integer value2)
    {
    	return new Integer(Math.min(value1.intValue(),value2.intValue()));
    }
    public static String round_Param1="value";
    public static Long round(Double value)
    {
    	// Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
    	return new Long(Math.round(value.doubleValue()));
    }
    public static String intval_Param1="value";
    public static Integer intval(Double value)
    {
    	// The cast truncates toward zero (-3.7 gives -3) and clamps values outside int range to
    	// Integer.MAX_VALUE or MIN_VALUE.
    	return new Integer((int)value.doubleValue());
    }
    public static Double remainder(Double value, Double other)
    {
    	// The IEEE remainder rounds the quotient to the nearest integer, so 5 and 3 give -1.0,
    	// while modulo would give 2.
    	return new Double(Math.IEEEremainder(value.doubleValue(),other.doubleValue()));
    }
    public static Double abs(Double value)
    {
    	return new Double(Math.abs(value.doubleValue()));
    }
    public static Double sqrt(Double value)
    {
    	return new Double(Math.sqrt(value.doubleValue()));
    }
    public static Double log(Double value)
    {
    	return new Double(Math.log(value.doubleValue()));
    }
    public static Double pow10(Double value)
    {
    	return new Double(Math.pow(10.0, value.doubleValue()));
    }
    public static Double pow(Double value,Double other)
    {
    	return new Double(Math.pow(value.doubleValue(),other.doubleValue()));
    }
    public static Double random()
    {
    	return new Double(Math.random());
    }
    public static Integer irandom(Integer max)
    {
    	// For a positive max the result lies in 0 to max-1, so max 10 gives 0 to 9.
    	return new Integer((int)(Math.random()*max.intValue()));
    }
    public static Double sin(Double value)
    {
    	return new Double(Math.sin(value.doubleValue()));
    }
    public static Double cos(Double value)
    {
    	return new Double(Math.cos(value.doubleValue()));
    }
    public static Double tan(Double value)
    {
    	return new Double(Math.tan(value.doubleValue()));
    }
    public static Double asin(Double value)
    {
    	return new Double(Math.asin(value.doubleValue()));
    }
    public static Double acos(Double value)
    {
    	return new Double(Math.acos(value.doubleValue()));
    }
    public static Double atan(Double value)
    {
    	return new Double(Math.atan(value.doubleValue()));
    }
    public static Double toDegrees(Double value)
    {
    	return new Double(Math.toDegrees(value.doubleValue()));
    }
    public static Double toRadians(Double value)
    {
    	return new Double(Math.toRadians(value.doubleValue()));
    }
    public static String setBit_Param1="value";
    public static String setBit_Param2="bit";
    public static String setBit_Param3="bitValue";
    /**
     * Clears or sets one bit: setBit(5, 1, 1) gives 7 and setBit(5, 0, 0) gives 4. A long shift
     * uses only the low six bits of bit, so bit 64 acts as bit 0.
     */
    public static long setBit(long value, int bit, int bitValue)
    {
    	if(bitValue==0)
    		value &= ~(1L<<bit);
    	else if(bitValue==1)
    		value |= 1L<<bit;
    	else
    		throw new IllegalArgumentException(bitValue+": illegal bit value");
    	return value;
    }
}
