/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.util.Hashtable;
import java.util.Vector;

/** An UPDATE: its table, the expression set to each column, its condition. */
public class ZUpdate implements ZStatement
{
    String table;
    String alias;
    Hashtable set = new Hashtable();
    Vector columns = new Vector();
    ZExp where;

    public String getTable()
    {
        return table;
    }

    /** Column name to its new value expression. */
    public Hashtable getSet()
    {
        return set;
    }

    public int getColumnUpdateCount()
    {
        return columns.size();
    }

    /** The name of the i-th column set, counted from 1 in the order of the SET clause. */
    public String getColumnUpdateName(int i)
    {
        return (String)columns.elementAt(i - 1);
    }

    public ZExp getWhere()
    {
        return where;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("update ").append(table).append(alias == null ? "" : " " + alias).append(" set ");
        for (int i = 0; i < columns.size(); i++)
            sb.append(i > 0 ? ", " : "").append(columns.elementAt(i)).append(" = ").append(set.get(columns.elementAt(i)));
        if (where != null)
            sb.append(" where ").append(where);
        return sb.toString();
    }
}
