/*
 * Holds a named list that keeps its entries in sorted order. Plain values are sorted by their
 * first column when they are set. A MappingEntry array is sorted by key and is also stored as
 * String rows of key, value and description, so getValues returns rows in both cases. getValues
 * falls back to the mapping entries only when no rows exist.
 */
package zenvizo.transform;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringComparator;

@ClassVersion(date = "07/10/2016",reason = "List comparator and MappingEntry for mapping")
public class ListContainer implements Serializable
{
	static final long	serialVersionUID	= -7515485870865680081L;
	
	/**
	 * This flag is only stored and returned; it does not change which setter is used or how values
	 * are sorted.
	 */
	private boolean isMap;
	private String lstName;
	private Object[] values;
	private MappingEntry[] mapValues;
	
	/**
	 * Both comparators hold no state, so one shared instance of each serves every container.
	 */
	private static final ListComparator listComparator = new ListComparator();
	private static final MappingEntryComparator mappingEntryComparator = new MappingEntryComparator();
	
	/**
	 * Constructor by default
	 */
	public ListContainer()
	{
	}
	
	/**
	 * Constructor
	 * @param name String
	 * @param map boolean
	 */
	public ListContainer(String name, boolean map)
	{
		lstName = name;
		isMap = map;
	}
	
	public String getName()
	{
		return lstName;
	}
	
	/**
	 * A null name is ignored and the previous name kept.
	 */
	public void setName(String s)
	{
		if(s != null)
			lstName = s;
	}
	
	public boolean isMap()
	{
		return isMap;
	}
	
	public void setMap(boolean b)
	{
		isMap = b;
	}
	
	public String toString()
	{
		return getName();
	}
	
	/**
	 * @param val null, String[], Object[][] or MappingEntry[]
	 */
	public void setValues(Object[] val)
	{
		if(val instanceof MappingEntry[])
		{
			setMapValues((MappingEntry[])val);
			// in order to normalize the list onto Object NxM, we keep the mapping list as the main values and define normalized values retrieving MappingEntry content
			return;
		}
		if((val != null) && (val.length > 0))
		{
			try
			{
				// The caller's array is sorted in place; if sorting throws, the exception is
				// swallowed and the array is stored anyway.
				Arrays.sort(val, listComparator);
			}
			catch(Exception e) {}
		}
		values = val;
	}
	
	/**
	 * 
	 * @return Object[] null if not defined
	 */
	public Object[] getValues()
	{
		// values takes priority over mapValues.
		if(values != null)
			return values;
		return getMapValues();
	}
	
	public void setMapValues(MappingEntry[] mval)
	{
		// A null or empty array replaces only mapValues and leaves values as they were.
		if((mval != null) && (mval.length > 0))
		{
			try
			{
				Arrays.sort(mval, mappingEntryComparator);
			}
			catch(Exception e) {}
			// normalize the MappingEntry[] into Object NxM
			String[][] newVal = new String[mval.length][3];
			for(int i=0; i<mval.length; i++)
			{
				MappingEntry me = mval[i];
				String[] str = new String[3];
				str[0] = me.getKey();
				str[1] = me.getValue();
				str[2] = me.getDescription();
				newVal[i] = str;
			}
			values = newVal;
		}
		mapValues = mval;
	}
	
	public MappingEntry[] getMapValues()
	{
		return mapValues;
	}
	
	private static class ListComparator implements Comparator<Object>
	{
		public int compare(Object obj1, Object obj2)
		{ // compare obj1 with obj2
			// Null elements compare as greater than non-null ones, so they sort to the end.
			if(obj1 == null)
			{
				if(obj2 == null)
					return 0;
				return 1;
			}
			else if(obj2 == null)
				return -1;
			// Rows are ordered by their first element, and both arguments are cast as rows, so a
			// list must not mix rows with single values.
			if(obj1 instanceof Object[])
			{
				Object[] o1 = (Object[])obj1;
				Object[] o2 = (Object[])obj2;
				if(o1[0] == null)
				{
					if(o2[0] == null)
						return 0;
					return 1;
				}
				else if(o2[0] == null)
					return -1;
				return StringComparator.compare(o1[0],o2[0],false);
			}
			return StringComparator.compare(obj1,obj2,false);
		}
	}
	
	private static class MappingEntryComparator implements Comparator<MappingEntry>
	{
		public int compare(MappingEntry o1, MappingEntry o2)
		{ // compare o1 with o2
			if(o1 == null)
			{
				if(o2 == null)
					return 0;
				return 1;
			}
			else if(o2 == null)
				return -1;
			// Entries are compared by key alone, so entries that share a key keep no defined
			// relative order by value.
			return StringComparator.compare(o1.getKey(),o2.getKey(),false);
		}
	}
}
