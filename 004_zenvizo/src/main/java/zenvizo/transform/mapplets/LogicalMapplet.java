/*
 * Comparison and boolean helpers on boxed values. lower and greater compare only two values of the
 * same numeric wrapper type. equal and different add null handling and fall back to equals for
 * other types. equalValue and differentValue build on those and also try a conversion through
 * BaseTransformer._convertDefault_ in both directions. and, or, gate and gate2 combine Boolean
 * flags, treating null as false or giving a null result.
 */
package zenvizo.transform.mapplets;

import zenvizo.transform.BaseTransformer;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"12/04/2016","18/01/2017"}, 
			  reason={"Added mapplet gate2, correction : equal and different threw NPE when first parameter was null",
			  			"added method 'and', 'or', 'equalValue', 'differentValue'"})
public class LogicalMapplet
{   
	// Both arguments must share one of six wrapper types. Mixed types such as Integer and Long, or
	// a null, throw IllegalArgumentException.
	public static Boolean lower(Object a, Object b)
	{
		if(a instanceof Integer && b instanceof Integer)
		{
			return new Boolean(((Integer)a).intValue() < ((Integer)b).intValue());
		}
		else if(a instanceof Byte && b instanceof Byte)
		{
			return new Boolean(((Byte)a).byteValue() < ((Byte)b).byteValue());
		}
		else if(a instanceof Short && b instanceof Short)
		{
			return new Boolean(((Short)a).shortValue() < ((Short)b).shortValue());
		}
		else if(a instanceof Long && b instanceof Long)
		{
			return new Boolean(((Long)a).longValue() < ((Long)b).longValue());
		}
		else if(a instanceof Float && b instanceof Float)
		{
			return new Boolean(((Float)a).floatValue() < ((Float)b).floatValue());
		}
		else if(a instanceof Double && b instanceof Double)
		{
			return new Boolean(((Double)a).doubleValue() < ((Double)b).doubleValue());
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	// Same type rule as lower: for example, greater(Integer 3, Long 2) throws instead of returning
	// true.
	public static Boolean greater(Object a, Object b)
	{
		if(a instanceof Integer && b instanceof Integer)
		{
			return new Boolean(((Integer)a).intValue() > ((Integer)b).intValue());
		}
		else if(a instanceof Byte && b instanceof Byte)
		{
			return new Boolean(((Byte)a).byteValue() > ((Byte)b).byteValue());
		}
		else if(a instanceof Short && b instanceof Short)
		{
			return new Boolean(((Short)a).shortValue() > ((Short)b).shortValue());
		}
		else if(a instanceof Long && b instanceof Long)
		{
			return new Boolean(((Long)a).longValue() > ((Long)b).longValue());
		}
		else if(a instanceof Float && b instanceof Float)
		{
			return new Boolean(((Float)a).floatValue() > ((Float)b).floatValue());
		}
		else if(a instanceof Double && b instanceof Double)
		{
			return new Boolean(((Double)a).doubleValue() > ((Double)b).doubleValue());
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns true if the values are equal, directly or after converting one to the type of the other
	 */
	public static Boolean equalValue(Object a, Object b)
	{
		// Two nulls are equal and a single null never is, so no conversion is ever attempted with
		// a null.
		if (a==null)
		{
			return new Boolean(b==null);
		}
		else if (b==null)
		{
			return Boolean.FALSE;
		}

		if(equal(a, b).booleanValue())
		{
			return Boolean.TRUE;
		}

		try
		{
			// a is converted to b's class and compared with b, then b is converted to a's class
			// and compared with a. Any exception, including one from a null conversion result,
			// ends in false.
			Object o = BaseTransformer._convertDefault_(a, b.getClass(), null);
			if (o.equals(b))
			{
				return Boolean.TRUE;
			}
			o = BaseTransformer._convertDefault_(b, a.getClass(), null);
			if (o.equals(a))
			{
				return Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			// pass
		}
		return Boolean.FALSE;
	}

	// Same-type numbers compare by primitive ==; any other pair uses a.equals(b), so Integer 1 and
	// Long 1 are not equal here.
	public static Boolean equal(Object a, Object b)
	{
		if (a!=null && b==null)
		{
			return Boolean.FALSE;
		}
		else if(a==null)
		{
			return new Boolean(b==null);
		}

		if(a instanceof Integer && b instanceof Integer)
		{
			return new Boolean(((Integer)a).intValue() == ((Integer)b).intValue());
		}
		else if(a instanceof Byte && b instanceof Byte)
		{
			return new Boolean(((Byte)a).byteValue() == ((Byte)b).byteValue());
		}
		else if(a instanceof Short && b instanceof Short)
		{
			return new Boolean(((Short)a).shortValue() == ((Short)b).shortValue());
		}
		else if(a instanceof Long && b instanceof Long)
		{
			return new Boolean(((Long)a).longValue() == ((Long)b).longValue());
		}
		else if(a instanceof Float && b instanceof Float)
		{
			// Primitive == makes NaN unequal to itself and 0.0f equal to -0.0f, unlike
			// Float.equals.
			return new Boolean(((Float)a).floatValue() == ((Float)b).floatValue());
		}
		else if(a instanceof Double && b instanceof Double)
		{
			return new Boolean(((Double)a).doubleValue() == ((Double)b).doubleValue());
		}
		else
		{
			return new Boolean(a.equals(b));
		}
	}

	/**
	 * Returns true if the values are different, directly and after converting one to the type of the other
	 */
	public static Boolean differentValue(Object a, Object b)
	{
		if (a==null)
		{
			return new Boolean(b!=null);
		}
		else if (b==null)
		{
			return Boolean.TRUE;
		}

		// Values already equal by different's rules count as not different, and no conversion is
		// tried.
		if (!different(a, b).booleanValue())
		{
			return Boolean.FALSE;
		}

		try
		{
			// Equality after converting a gives false. Only inequality after converting b gives
			// true; equality there, or any exception, ends in false.
			Object o = BaseTransformer._convertDefault_(a, b.getClass(), null);
			if(o.equals(b))
			{
				return Boolean.FALSE;
			}
			o = BaseTransformer._convertDefault_(b, a.getClass(), null);
			if(!o.equals(a))
			{
				return Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			// pass
		}
		return Boolean.FALSE;
	}


	// Mirror of equal: two nulls are not different, while a single null is.
	public static Boolean different(Object a, Object b)
	{
		if (a==null)
		{
			return new Boolean(b!=null);
		}
		else if (b==null)
		{
			return Boolean.TRUE;
		}

		if(a instanceof Integer && b instanceof Integer)
		{
			return new Boolean(((Integer)a).intValue() != ((Integer)b).intValue());
		}
		else if(a instanceof Byte && b instanceof Byte)
		{
			return new Boolean(((Byte)a).byteValue() != ((Byte)b).byteValue());
		}
		else if(a instanceof Short && b instanceof Short)
		{
			return new Boolean(((Short)a).shortValue() != ((Short)b).shortValue());
		}
		else if(a instanceof Long && b instanceof Long)
		{
			return new Boolean(((Long)a).longValue() != ((Long)b).longValue());
		}
		else if(a instanceof Float && b instanceof Float)
		{
			return new Boolean(((Float)a).floatValue() != ((Float)b).floatValue());
		}
		else if(a instanceof Double && b instanceof Double)
		{
			return new Boolean(((Double)a).doubleValue() != ((Double)b).doubleValue());
		}
		else
		{
			return new Boolean(!a.equals(b));
		}
	}


	public static String and_Param1 = "value1";
	public static String and_Param2 = "value2";
	// A null on either side yields false instead of an exception.
	public static Object and(Boolean a, Boolean b)
	{
		if (a==null || b==null)
		{
			return Boolean.FALSE;
		}

		return a && b;
	}

	public static String or_Param1 = "value1";
	public static String or_Param2 = "value2";
	// A null operand counts as false, so or(null, TRUE) is TRUE and or(null, null) is false.
	public static Object or(Boolean a, Boolean b)
	{
		if (a==null)
		{
			return (b==null)? false : b;
		}
		else if (b==null)
		{
			return (a==null)?false : a;
		}
		else
		{
			return a || b;
		}
	}


	public static String gate_Param1 = "value";
	public static String gate_Param2 = "flag";
	// Passes a through when flag is true; a false or null flag gives null.
	public static Object gate(Object a, Boolean flag)
	{
		if (flag==null)
		{
			return null;	
		}
		return flag.booleanValue() ? a : null;
	}

	public static String gate2_Param1 = "ifValue";
	public static String gate2_Param2 = "elseValue";
	public static String gate2_Param3 = "flag";
	// A null flag gives null, not elseValue.
	public static Object gate2(Object ifValue, Object elseValue, Boolean flag)
	{
		if (flag==null)
		{
			return null;	
		}
		return flag.booleanValue() ? ifValue : elseValue;
	}
}
