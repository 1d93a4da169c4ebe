/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

/** A table of a FROM clause, with its alias. */
public class ZFromItem
{
    String table;
    String alias;

    public ZFromItem(String table, String alias)
    {
        this.table = table;
        this.alias = alias;
    }

    public String getTable()
    {
        return table;
    }

    /** The alias, or null. */
    public String getAlias()
    {
        return alias;
    }

    public String toString()
    {
        return alias == null ? table : table + " " + alias;
    }
}
