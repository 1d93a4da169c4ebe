/*
 * An Oracle dialect in which coalesce is rendered as Oracle's nvl function.
 */
package zenvizo.process.bi;

import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.function.StandardSQLFunction;

public class Oracle8Dialect extends OracleDialect {
	public Oracle8Dialect() {
    	registerFunction("coalesce", new StandardSQLFunction("nvl"));
	}
}
