/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.util.Vector;

/** An INSERT: its table, its columns and either its values or its query. */
public class ZInsert implements ZStatement
{
    String table;
    Vector columns;
    Vector values;
    ZQuery query;

    public String getTable()
    {
        return table;
    }

    /** The column names, or null when the statement names none. */
    public Vector getColumns()
    {
        return columns;
    }

    /** The value expressions, or null for INSERT ... SELECT. */
    public Vector getValues()
    {
        return values;
    }

    public ZQuery getQuery()
    {
        return query;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("insert into ").append(table);
        if (columns != null)
        {
            sb.append(" (");
            ZQuery.list(sb, columns);
            sb.append(')');
        }
        if (values != null)
        {
            sb.append(" values (");
            ZQuery.list(sb, values);
            return sb.append(')').toString();
        }
        return sb.append(' ').append(query).toString();
    }
}
