/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.util.Vector;

/** A SELECT: its items, its tables (joined tables included), its condition and its order. */
public class ZQuery implements ZStatement, ZExp
{
    boolean distinct;
    Vector select = new Vector();
    Vector from = new Vector();
    ZExp where;
    Vector groupBy;
    ZExp having;
    Vector orderBy;

    public Vector getSelect()
    {
        return select;
    }

    /** The ZFromItem of each table. */
    public Vector getFrom()
    {
        return from;
    }

    /** The condition, the ON conditions of the joins first; null when there is none. */
    public ZExp getWhere()
    {
        return where;
    }

    /** The ORDER BY items, or null. */
    public Vector getOrderBy()
    {
        return orderBy;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("select ");
        if (distinct)
            sb.append("distinct ");
        list(sb, select);
        sb.append(" from ");
        list(sb, from);
        if (where != null)
            sb.append(" where ").append(where);
        if (groupBy != null)
        {
            sb.append(" group by ");
            list(sb, groupBy);
        }
        if (having != null)
            sb.append(" having ").append(having);
        if (orderBy != null)
        {
            sb.append(" order by ");
            list(sb, orderBy);
        }
        return sb.toString();
    }

    static void list(StringBuffer sb, Vector v)
    {
        for (int i = 0; i < v.size(); i++)
            sb.append(i > 0 ? ", " : "").append(v.elementAt(i));
    }
}
