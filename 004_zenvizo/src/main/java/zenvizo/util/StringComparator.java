/*
 * Orders Strings so that nulls come after non-null values, optionally ignoring case and optionally
 * reversing the result. The instance compare delegates to the static three-argument compare and
 * negates the result when reverseOrder is set. Any non-null pair that is not two Strings yields
 * -1, so the first argument is placed first.
 */
package zenvizo.util;

import java.util.Comparator;

/**
 * String comparator.
 */
public class StringComparator implements Comparator
{
    private boolean ignoreCase;
    private boolean reverseOrder;

    /**
     * Create a new string comparator ignoring case.
     */
    public StringComparator ()
    {
    	this(true, false);
    }

    /**
     * Creates a new string comparator.
     *
     * @param ignore if true ignore case
     */
    public StringComparator (boolean ignore)
    {
    	this(ignore, false);
    }

	public StringComparator (boolean ignore, boolean reverse)
	{
	        ignoreCase = ignore;
	        reverseOrder = reverse;
	}
	
	public boolean isIgnoreCase ()
	{
	    return ignoreCase;
	}
	    
    /**
     * Compare two strings
     */
    public int compare (Object o1, Object o2)
    {
    	int c = compare (o1, o2, ignoreCase);
    	if (reverseOrder) {
    		// Negation also flips the null rule, so in reverse mode compare(null, "a") gives -1
    		// and nulls come first.
    		c = -1 * c;
    	}
    	return c;
    }

    public static int compare (Object o1, Object o2, boolean ignoreCase)
    {
    	// A null on either side is decided here before any type check, and two nulls compare as
    	// equal.
    	if (o1 == null)
    		if (o2 == null)
    			return 0;
    		else
    			return 1;
    	else if (o2 == null)
            return -1;

    	if ((o1 instanceof String) && (o2 instanceof String))
    	{
    	    if (ignoreCase)
    	        return ((String) o1).compareToIgnoreCase ((String) o2);
    	    
    	    return ((String) o1).compareTo ((String) o2);
    	}

    	// Reached for any non-null pair where at least one value is not a String.
    	return -1;
    }
    
    /**
     * Two comparators are equal when both the ignoreCase and reverseOrder flags match; the
     * defaults (true, false) equal an explicit new StringComparator(true, false).
     */
    public boolean equals (Object comp) {
    	if (comp == null)
    		return false;

    	if (super.equals (comp))
    		return true;

    	if (!(comp instanceof StringComparator))
    		return false;

    	return ((StringComparator) comp).ignoreCase == ignoreCase && ((StringComparator) comp).reverseOrder == reverseOrder;
    }
}
