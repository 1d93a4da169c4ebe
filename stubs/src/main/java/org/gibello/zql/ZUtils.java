/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.util.HashMap;
import java.util.Map;

/** The functions the parser accepts, with their number of arguments (-1: any). */
public class ZUtils
{
    static final Map functions = new HashMap();

    static
    {
        String[] any = {"count", "sum", "avg", "min", "max", "upper", "lower", "trim", "ltrim", "rtrim",
            "length", "abs", "round", "trunc", "nvl", "coalesce", "to_char", "to_date", "to_number",
            "concat", "mod", "floor", "ceil", "sysdate", "now", "convert", "cast", "isnull", "replace"};
        for (int i = 0; i < any.length; i++)
            functions.put(any[i], Integer.valueOf(-1));
    }

    /** Lets the parser accept calls of a function taking nparm arguments. */
    public static void addCustomFunction(String fct, int nparm)
    {
        functions.put(fct.toLowerCase(), Integer.valueOf(nparm));
    }

    /** The number of arguments of a known function, -1 for any, null when unknown. */
    static Integer isCustomFunction(String fct)
    {
        return (Integer)functions.get(fct.toLowerCase());
    }
}
