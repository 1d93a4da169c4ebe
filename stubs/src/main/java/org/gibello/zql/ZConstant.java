/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

/** A column name, a number, a string or NULL. */
public class ZConstant implements ZExp
{
    public static final int UNKNOWN = -1;
    public static final int COLUMNNAME = 0;
    public static final int NULL = 1;
    public static final int NUMBER = 2;
    public static final int STRING = 3;

    String value;
    int type;

    public ZConstant(String value, int type)
    {
        this.value = value;
        this.type = type;
    }

    /** The column name (possibly "table.column"), the number or the unquoted string. */
    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        if (type == STRING)
            return "'" + value.replace("'", "''") + "'";
        return value;
    }
}
