/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

/** A DELETE: its table and its condition. */
public class ZDelete implements ZStatement
{
    String table;
    ZExp where;

    public String getTable()
    {
        return table;
    }

    public ZExp getWhere()
    {
        return where;
    }

    public String toString()
    {
        return "delete from " + table + (where == null ? "" : " where " + where);
    }
}
