package zenvizo.process;

import java.lang.reflect.Array;

/**
 * this class provides a number of simple helper functions to extract
 * variables from something that might be an array or a single value.
 * For example the user might use a mapping of myvar from @newvalnames like
 * <from @name from="myvar" to="@newvalnames"/>
 * and then use
 * <let @name set="mynewvar" method="ArrayHelper.getString" from="@newvalnames;0"/>
 * to extract element zero, thus assuming the from expression resulted in an array.
 * To make this more friendly for users who mistakenly don't assume that it is an array
 * we will also handle the case where the argument is a single value, so
 * extracting element zero also resolves to a single value.
 */

public class ArrayHelper
{

/**
 * return the number of elements
 */
static public int getLength( Object obj )
{
    // A null argument counts as empty, so callers can loop over the result without a separate null
    // check.
    if( obj==null )return( 0 );
    // Any non-array value, including a collection, counts as one element, which matches get
    // returning the value itself.
    if( obj.getClass().isArray() )
    {
        return( Array.getLength( obj ) );
    }
    else return( 1 );
}

/**
 * get the nth element assuming array, or return the value if not an array
 * @param obj the object
 * @param index the index, zero based
 * @return a value, or null if out of range
 */
static public Object get( Object obj, int index )
{
    // Null gives null for every index, so the typed getters also return null here.
    if( obj==null )return( null );
    if( obj.getClass().isArray() )
    {
        try
        {
            // This handles primitive arrays too, boxing the element, so an int array yields an
            // Integer.
            return( Array.get( obj, index ));
        }
        catch( ArrayIndexOutOfBoundsException x )
        {
            // An out of range index, negative or too large, gives null rather than an exception.
            return( null );
        }
    }
    else return( obj );
}
static public Object getFirst( Object obj )
{ return( get( obj, 0) ); }

static public String getString( Object obj, int index )
{ return( (String)get( obj, index ) ); }
static public String getFirstString( Object obj )
{ return( getString( obj, 0 ) ); }

static public Boolean getBoolean( Object obj, int index )
{ return( (Boolean)get( obj, index ) ); }
static public Boolean getFirstBoolean( Object obj )
{ return( getBoolean( obj, 0 ) ); }

static public Byte getByte( Object obj, int index )
{ return( (Byte)get( obj, index ) ); }
/**
 * The index argument is ignored; element zero is always returned.
 */
static public Byte getFirstByte( Object obj, int index)
{ return( getByte( obj, 0 ) ); }

static public Character getChar( Object obj, int index )
{ return( (Character)get( obj, index ) ); }
static public Character getFirstChar( Object obj )
{ return( getChar( obj, 0 ) ); }

static public Short getShort( Object obj, int index )
{ return( (Short)get( obj, index ) ); }
static public Short getFirstShort( Object obj )
{ return( getShort( obj, 0 ) ); }

/**
 * Unboxing to int throws a NullPointerException when get returns null, unlike the other getters
 * that return a nullable wrapper.
 */
static public int getInt( Object obj, int index )
{ return( ((Integer)get( obj, index )) ); }
static public int getFirstInt( Object obj )
{ return( getInt( obj, 0 ) ); }

static public Float getFloat( Object obj, int index )
{ return( (Float)get( obj, index ) ); }
static public Float getFirstFloat( Object obj )
{ return( getFloat( obj, 0 ) ); }


static public Double getDouble( Object obj, int index )
{ return( ((Double)get( obj, index )) ); }
static public Double getFirstDouble( Object obj )
{ return( getDouble( obj, 0 ) ); }


}
