/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

/** A node of a parsed statement: a constant, a column, an expression or a sub-query. */
public interface ZExp
{
}
