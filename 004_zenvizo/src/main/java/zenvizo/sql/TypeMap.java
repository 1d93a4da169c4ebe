/*
 * Translates between JDBC type codes and Java class names. The static block turns parallel arrays
 * into lookup maps: type code to class name, class name to type code, and per-vendor tables keyed
 * by database type name. getJavaType resolves a column by code, falls back on the vendor table,
 * then narrows the result through getJavaClassName.
 */
package zenvizo.sql;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

	@ClassVersion(
			date = 	{ "18/03/2015", "09/04/2015", "27/04/2017", "24/05/2017" },
			reason = { "Oracle for a java type BigDecimal and undefined scale (-127), consiedered as an integer and not float", 
			"added NVARCHAR and LONGNVARCHAR in types array",
			"added NCHAR in types array",
			"Added some more jdbc type and for Microsoft time and date the java.sql.Time and java.sql.Date classes are used." }
		)	
	public class TypeMap {

		static HashMap maps;
		static HashMap okClasses;
		static HashMap specific;
		static HashMap java2sqlMap;

		// types and java are parallel arrays of 25 entries: types[i] maps to java[i], so both must
		// be edited together.
		static final int [] types = { Types.CHAR,
			Types.VARCHAR, Types.LONGVARCHAR, Types.NUMERIC,
			Types.DECIMAL, Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
			Types.REAL, Types.FLOAT, Types.DOUBLE, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY,
			Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BLOB, Types.CLOB, Types.BOOLEAN, Types.NVARCHAR, Types.LONGNVARCHAR, Types.NCHAR
			};

		public static final String [] java = { "java.lang.String", "java.lang.String", "java.lang.String", "java.math.BigDecimal",
			"java.math.BigDecimal", "java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Double", "java.lang.Double", "byte[]", "byte[]", "byte[]", "java.util.Date", "java.util.Date",
			"java.util.Date", "byte[]", "java.lang.String", "java.lang.Boolean", "java.lang.String", "java.lang.String", "java.lang.String" };

		// Parallel with typesFromJava (19 entries). Repeated names are put again in order, so the
		// last one wins: String ends on CHAR, BigDecimal on DECIMAL, Short on TINYINT and byte[]
		// on VARBINARY.
		public static final String [] java2sql = { "java.lang.String",
			"java.math.BigDecimal",
			"java.lang.Boolean",
			"java.lang.Byte",
			"java.lang.Short",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.Double",
			"byte[]",
			"java.util.Date",
			"java.sql.Timestamp",
			"java.sql.Time",
			"java.lang.String",
			"java.math.BigDecimal",
			"java.lang.String",
			"java.math.BigDecimal",
			"java.lang.Short",
			"byte[]"
			};

		static final int [] typesFromJava = {
			Types.VARCHAR,
			Types.NUMERIC,
			Types.BIT,
			Types.TINYINT,
			Types.SMALLINT,
			Types.INTEGER,
			Types.BIGINT,
			Types.FLOAT,
			Types.DOUBLE,
			Types.BINARY,
			Types.DATE,
			Types.TIMESTAMP,
			Types.TIME,
			Types.NVARCHAR,
			Types.REAL,
			Types.CHAR,
			Types.DECIMAL,
			Types.TINYINT,
			Types.VARBINARY
		};

		// oracle and oracleJava are parallel (12 entries), keyed by the vendor type name, not by
		// code.
		static final String [] oracle = { "CLOB", "PL/SQL BOOLEAN", "OBJECT", "BINARY_INTEGER", "BLOB", 
			"TIMESTAMP", "TIMESTAMP WITH TIME ZONE", "TIME", "TIME WITH TIME ZONE", "INTERVAL YEAR TO MONTH",
			"INTERVAL DAY TO SECOND", "FLOAT" };
		static final String [] oracleJava = { "java.lang.String", "java.lang.Boolean", "java.lang.Object", "java.lang.Integer", "byte[]",
			"java.util.Date", "java.util.Date", "java.util.Date", "java.util.Date", "java.lang.Integer", "java.lang.Long", "java.lang.Double" };

		// Parallel with microsoftJava (12 entries), keyed by the lower-case type name reported by
		// the driver.
		static final String [] microsoft = {
			"datetime", "datetime2", "image", "money", "ntext", "smalldatetime",
			"smallmoney", "text", "timestamp", "udt", "uniqueidentifier", "xml"
		};
		static final String [] microsoftJava = {
			"java.sql.Timestamp",
			"java.sql.Timestamp",
			"byte[]",
			"java.math.BigDecimal",
			"java.lang.String",
			"java.sql.Timestamp",
			"java.math.BigDecimal",
			"java.lang.String",
			"byte[]",
			"byte[]",
			"java.lang.String",
			"java.lang.String"
		};

		// Class names listed here are returned unchanged by getJavaClassName.
		static final String [] ok = { "java.lang.Byte", "java.lang.Character", "java.lang.Short",
			  "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			  "java.lang.String", "java.lang.Boolean", 
			  "byte[]",
			  "java.sql.Time"
		};
		
		static {
			maps = new HashMap();
			for(int i = 0; i < types.length; i++) {
				maps.put(new Integer(types[i]), java[i]);
			}
			okClasses = new HashMap();
			for(int i = 0; i < ok.length; i++) {
				okClasses.put(ok[i], ok[i]);
			}
			specific = new HashMap();
			HashMap spec = new HashMap();
			specific.put("Oracle", spec);
			for(int i = 0; i < oracle.length; i++) {
				spec.put(oracle[i], oracleJava[i]);
			}
			spec = new HashMap();
			// Vendor keys are matched with equals in getJavaType, so the product name must match
			// exactly.
			specific.put("Microsoft SQL Server", spec);
			for(int i = 0; i < microsoft.length; i++) {
				spec.put(microsoft[i], microsoftJava[i]);
			}
			java2sqlMap = new HashMap();
			for(int i = 0; i < java2sql.length; i++) {
				java2sqlMap.put(java2sql[i], new Integer(typesFromJava[i]));
			}
		}

		public static String getJavaType (String vendor, int sqlType, String tname, int prec, int scale) {
			String jt = (String) maps.get(new Integer(sqlType));
			// The Microsoft time and date override applies only when the code already resolved;
			// vendor is matched by prefix here.
			if (jt != null && vendor.startsWith("Microsoft")) {
				if ("time".equals(tname)) {
					jt = "java.sql.Time";
				}
				if ("date".equals(tname)) {
					jt = "java.sql.Date";
				}
			}
			// The vendor table is consulted only when the code is unknown; if both miss, null goes
			// on and getJavaClassName returns null.
			if (jt == null) {
				Map spec = (Map) specific.get(vendor);
				if (spec != null) {
					jt = (String) spec.get(tname);
				}
			}
			return getJavaClassName(jt, prec, scale);
		}
		
		public static String getJavaClassName (String className, int prec, int scale) {
			if (isClassOk(className)) {
				return className;
			}
			if ("java.math.BigDecimal".equals(className)) {
				// Integer sizes by precision: precision 8, scale 0 gives Integer; precision 3
				// gives Short; precision 0 or 12 gives Long.
				if (scale == 0 || scale == -127) {  // -127: undefined scale for Oracle.
					if (prec <= 0) {
						className = "java.lang.Long";
					} else if (prec < 5) {
						className = "java.lang.Short";
					} else if (prec < 10) {
						className = "java.lang.Integer";
					} else {
						className = "java.lang.Long";
					}
				} else {	// float
					// With a real scale, precision 8 gives Float and precision 12 gives Double.
					if (prec < 11) {
						// a float number has 32 bits, i.e. 7 digits (2^31 = 2 147 483 647 10 digits).
						className = "java.lang.Float";
					} else {
						// a double number has 64 bits, i.e. 15 digits (19 digits)
						className = "java.lang.Double";
					}
				}
			} else if ("java.sql.Timestamp".equals(className) ||"java.sql.Time".equals(className) || "java.sql.Date".equals(className)) {
				// java.sql.Time never reaches here, because it is in the ok list and returned
				// earlier; java.sql.Date from the Microsoft override ends here as java.util.Date.
				className = "java.util.Date";
			} else if ("[B".equals(className)) {
				className = "byte[]";
			} else if ("[C".equals(className)) {
				className = "char[]";
			}
			return className;
		}
		
		public static int getSqlType (String jt) {
			Integer sqlt = (Integer) java2sqlMap.get(jt);
			if (sqlt != null) {
				return sqlt.intValue();
			}
			// Any class name not in java2sql, including null, yields Types.OTHER.
			return Types.OTHER;
		}
		
		static boolean isClassOk (String name) {
			return okClasses.get(name) != null;
		}
	}
