package zenvizo.transform;

/**
 * A source or destination argument of a generated transformer: its name, class and
 * position in the argument array, and its kind (primitive, record or bean).
 */
public class Argument
{
    String argName;
    Class argClass;
    int argIndex;
    int argType = -1;
    String argTypeName;

    public Argument(String name, Class cls, int index)
    {
        argName = name;
        argClass = cls;
        argIndex = index;
    }

    public String getArgName()
    {
        return argName;
    }

    public Class getArgClass()
    {
        return argClass;
    }

    public int getArgIndex()
    {
        return argIndex;
    }

    /** The kind: 1 primitive, 2 record, 3 bean. */
    public void setArgType(int type)
    {
        argType = type;
    }

    public int getArgType()
    {
        return argType;
    }

    /** The type as the definition writes it, such as "bean@a.b.C". */
    public void setArgTypeName(String name)
    {
        argTypeName = name;
    }

    public String getArgTypeName()
    {
        return argTypeName;
    }

    public String toString()
    {
        return argName + "[" + argIndex + "]:" + (argClass == null ? null : argClass.getName()) + "/" + argType;
    }
}
