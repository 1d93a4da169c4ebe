package zenvizo.sql;

/**
 * A method of a generated bean: its name, the SQL it runs, its argument classes and
 * names, the names the user gave the arguments (realArgs), the returned class and the
 * returned column name.
 */
public class EjbMethodDescription
{
    /** Identifies the method among the user methods: its name and argument classes. */
    String id;
    String name;
    String sql;
    String[] argClasses;
    String[] argNames;
    String[] realArgs;
    String[] origParam;
    String retClass;
    String retName;

    public EjbMethodDescription(String name, String sql, String[] argClasses, String[] argNames,
                                String retClass, String retName)
    {
        this(name, sql, argClasses, argNames, null, retClass, retName);
    }

    public EjbMethodDescription(String name, String sql, String[] argClasses, String[] argNames,
                                String[] realArgs, String retClass, String retName)
    {
        this.name = name;
        this.sql = sql;
        this.argClasses = argClasses;
        this.argNames = argNames;
        this.realArgs = realArgs;
        this.retClass = retClass;
        this.retName = retName;
        StringBuffer sb = new StringBuffer(name).append('(');
        for (int i = 0; argClasses != null && i < argClasses.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(argClasses[i]);
        }
        id = sb.append(')').toString();
    }

    /** The column names the arguments stand for. */
    public void setOriginalParam(String[] orig)
    {
        origParam = orig;
    }

    public String toString()
    {
        return id + " " + retClass + (sql == null ? "" : " " + sql);
    }
}
