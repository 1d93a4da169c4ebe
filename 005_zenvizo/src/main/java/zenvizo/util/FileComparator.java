/*
 * Orders files for sorting by name, modification time, size, or a timestamp taken from the name,
 * picked by an int mode. compare accepts File objects or path strings, turns strings into Files
 * (under dir when one was given) and passes both to compareFile, which switches on the mode.
 * modeString maps mode numbers to text so that getType can turn a name such as "date-" into 4.
 * main lists a directory before and after sorting it with a chosen mode.
 */
package zenvizo.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 *  a simple comparator for files given as File objects or as pathnames
 */
public class FileComparator implements Comparator
{
    /**
     * The index is the mode constant. Index 0 is no mode, and compareFile rejects it through its
     * default case.
     */
    public static final String modeString[] =
    {
        "",             //0
        "name+",        //1
        "name-",        //2
        "date+",        //3
        "date-",        //4
        "size+",        //5
        "size-",        //6
        "arch-",        //7
    };

    public static final int NAME_ASC = 1;
    public static final int NAME_DESC = 2;
    public static final int DATE_ASC = 3;
    public static final int DATE_DESC = 4;
    public static final int SIZE_ASC = 5;
    public static final int SIZE_DESC = 6;
    public static final int ARCH_DESC = 7;

    int type;
    /**
     * When null, string entries are resolved against the working directory.
     */
    File dir;

    public FileComparator(int typ)
    {
        type = typ;
    }
    public FileComparator(File dir,int typ)
    {
        this.dir = dir;
        type = typ;
    }

    public static int getType(String name)
    {
        // Case-insensitive. Example: "SIZE-" gives 6. A name that matches nothing, or null, gives
        // 0.
        for(int i=0 ; i<modeString.length ; i++){ if(modeString[i].equalsIgnoreCase(name)) return i; }
        return 0;
    }

    public int compare(Object o1,Object o2)
    {
        File b1;
        File b2;
        if(o1 instanceof File) b1 = (File) o1;
        else if(o1 instanceof String)
        {
            if(dir != null)
            {
                b1 = new File(dir,(String)o1);
            }
            else
            {
                b1 = new File((String)o1);
            }
        }
        else throw new IllegalArgumentException(o1+": unsupported type "+o1.getClass().getName());

        if(o2 instanceof File) b2 = (File) o2;
        else if(o2 instanceof String)
        {
            if(dir != null)
            {
                b2 = new File(dir,(String)o2);
            }
            else
            {
                b2 = new File((String)o2);
            }
        }
        else throw new IllegalArgumentException(o2+": unsupported type "+o2.getClass().getName());

        return compareFile(b1,b2);
    }

    private int compareFile(File b1,File b2)
    {
        long l;
        switch(type)
        {
            case NAME_ASC: return b1.getName().compareTo(b2.getName());

            case NAME_DESC: return b2.getName().compareTo(b1.getName());

            case DATE_ASC:
            	// Keeps the long difference and returns only its sign, so large gaps are not
            	// truncated by a cast to int. Example: 5000 − 2000 > 0 gives 1.
            	l = b1.lastModified() - b2.lastModified();
				if(l == 0) return 0;
				if(l > 0) return 1;
            	return -1;

            case DATE_DESC:
            	l = b2.lastModified() - b1.lastModified();
				if(l == 0) return 0;
				if(l > 0) return 1;
            	return -1;

            case SIZE_ASC: return Long.compare(b1.length(), b2.length());

            case SIZE_DESC: return Long.compare(b2.length(), b1.length());

			case ARCH_DESC:	// date taken from the name, between first and last '-'
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				int sep1 = b1.getName().indexOf('-');
				int sep2 = b1.getName().lastIndexOf('-');
				long t1 = 0;
				try
				{
					// The substring starts just after the first '-', and it is left to SimpleDateFormat
					// to read the timestamp from that point. A name with fewer than two '-' throws
					// IllegalArgumentException.
					t1 = sdf.parse(b1.getName().substring(sep1+1,sep2)).getTime();
				}
				catch(Exception e)
				{
					throw new IllegalArgumentException("error parsing b1="+b1.getName(),e);
				}
				sep1 = b2.getName().indexOf('-');
				sep2 = b2.getName().lastIndexOf('-');
				long t2 = 0;
				try
				{
					t2 = sdf.parse(b2.getName().substring(sep1+1,sep2)).getTime();
				}
				catch(Exception e)
				{
					throw new IllegalArgumentException("error parsing b2="+b2.getName(),e);
				}
				// Reversed (t2 − t1) so that newer archive timestamps sort first.
				l = t2 - t1;
				if(l == 0) return 0;
				if(l > 0) return 1;
				return -1;

			default: throw new IllegalArgumentException(type+": unsupported type");
        }
    }

    public boolean equals(Object o1)
    {
        return false;
    }

    public static final void main(String []args) throws Exception
    {
        String dirname = null;
        // Defaults to newest first. -f names the directory and -m takes a mode number; a flag in
        // last place with no value is ignored.
        int m = DATE_DESC;
        for(int i = 0; i<args.length; i++)
        {
            if("-f".equals(args[i]) && i<args.length-1) { i++; dirname = args[i]; }
            else if("-m".equals(args[i]) && i<args.length-1) { i++; m = Integer.parseInt(args[i]); }
        }
        File dir = new File(dirname);
        String []files = dir.list();
        System.err.println("without comparator : -----------------------------");
        for(int i = 0; i<files.length; i++)
        {
            System.err.println(i+" : "+files[i]);
        }
        Arrays.sort(files,new FileComparator(dir,m));
        // Indexed by m, so m must be 0 to 7.
        System.err.println("with "+modeString[m]+" comparator : ----------------------");
        for(int i = 0; i<files.length; i++)
        {
            System.err.println(i+" : "+files[i]);
        }
    }
}
