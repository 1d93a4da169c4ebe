package zenvizo.sql;

/**
 * The Java type chosen by the user for a column, in place of the default mapping.
 */
public class ColumnType implements Cloneable
{
    String column;
    String type;

    public void setColumn(String val)
    {
        column = val;
    }

    public String getColumn()
    {
        return column;
    }

    public void setType(String val)
    {
        type = val;
    }

    public String getType()
    {
        return type;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String toString()
    {
        return "'" + column + "'='" + type + "'";
    }
}
