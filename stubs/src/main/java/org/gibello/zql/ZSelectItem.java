/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

/** An item of a SELECT list or of an ORDER BY: an expression, its alias or its order. */
public class ZSelectItem
{
    ZExp expression;
    String suffix;

    ZSelectItem(ZExp expression, String suffix)
    {
        this.expression = expression;
        this.suffix = suffix;
    }

    public String toString()
    {
        return suffix == null ? String.valueOf(expression) : expression + " " + suffix;
    }
}
