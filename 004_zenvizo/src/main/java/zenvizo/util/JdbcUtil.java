/*
 * Turns JavaBean objects into SQL text and back, using reflection over each bean's property
 * descriptors. BuildInsertStatement, BuildSetStatement and BuildSelectStatement build the SQL as
 * strings, with literals written inline and quoted by escapeQuote. ResultSet2Bean fills a bean
 * from a row by position, so the row must come from a query with the same column order as
 * BuildSelectStatement. GetTableStringLength reads database metadata through a JNDI data source to
 * report the declared sizes of character columns.
 */
package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcUtil {
	/**
	 * Return a map of string attributes => string size
	 */
	public static Map<String, Integer> GetTableStringLength(String jndiName, String tableName) {
		// Keys are lower-cased column names; a column name that appears more than once in the
		// metadata keeps its last size.
		Map<String, Integer> map = new HashMap<String, Integer>();

		Connection conn = null;
		try {
			InitialContext context = new InitialContext();

			DataSource dataSource = null;
			try {
				// The name is resolved under the component environment, so a jndiName of "jdbc/x"
				// is looked up as "java:comp/env/jdbc/x".
				dataSource = (DataSource)context.lookup("java:comp/env/" + jndiName);
			}
			catch (NamingException e1) {
				throw new RuntimeException(jndiName + ": resource not found");
			}
			catch (Exception e1) {
				throw new RuntimeException(jndiName + ": JDBC resource not available : " + e1.toString());
			}
			conn = dataSource.getConnection();
			ResultSet rs;

			// Catalog and schema are null, so they do not filter the search; columns 4, 6 and 7 of
			// each metadata row are the column name, type name and size.
			rs = conn.getMetaData().getColumns(null, null, tableName, null);
			while (rs.next()) {
				String name = rs.getString(4).toLowerCase();
				String type = rs.getString(6).toLowerCase();
				int size = Integer.parseInt(rs.getString(7));

				// Any type name containing "char" counts, for example char, varchar or nvarchar.
				if (type.indexOf("char") != -1) {
					map.put(name, size);
				}
			}
			rs.close();
		}
		catch (Exception e) {
			// Every failure, including a null or non-numeric size, is rethrown unchecked; the
			// finally block still closes the connection and ignores any error from closing it.
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception e) {
			}
		}
		return map;
	}

	/**
	 * Both loops apply the same skip rules to the same descriptor array, so the n-th column name
	 * lines up with the n-th value.
	 */
	public static String BuildInsertStatement(Object bean, String tableName) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			StringBuilder sb = new StringBuilder("insert into ");
			sb.append(tableName).append(" (");
			BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			int j = 0;
			for (int i = 0; i < pd.length; i++) {
				if ("class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName())
						|| "primaryKeyName".equals(pd[i].getName())) {
					continue;
				}
				Method rmet = pd[i].getReadMethod();
				if (rmet != null) {
					rmet.invoke(bean, (Object[])null);
				}
				else {
					continue;
				}

				if (j > 0) {
					sb.append(",");
				}
				sb.append(pd[i].getName());
				j++;
			}
			sb.append(") values (");
			int j1 = 0;
			for (int i = 0; i < pd.length; i++) {
				if ("class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName())
						|| "primaryKeyName".equals(pd[i].getName())) {
					continue;
				}
				Method rmet = pd[i].getReadMethod();
				if (rmet != null) {
					Object value = rmet.invoke(bean, (Object[])null);
					// A null value gets a default before it is written: 0 for an Integer getter, a
					// fixed parsed date for a Date getter, and an empty string for any other type.
					if (value == null) {
						if (rmet.getReturnType() == Integer.class) {
							value = new Integer(0);
						}
						else if (rmet.getReturnType() == Date.class) {
							value = sdf.parse("1899-12-30");
						}
						else {
							value = "";
						}
					}
					if (j1 > 0) {
						sb.append(",");
					}
					// An empty string is written as a single space, so a null String property
					// becomes ' '; quotes are doubled, so O'Neil becomes 'O''Neil'.
					if (value instanceof String) {
						if (((String)value).length() == 0) {
							value = " ";
						}
						value = escapeQuote((String)value);
						sb.append("'").append(value).append("'");
					}
					else if (value instanceof Character) {
						sb.append("'").append(value).append("'");
					}
					else if (value instanceof Number) {
						sb.append(value);
					}
					else if (value instanceof Boolean) {
						sb.append(value);
					}
					else if (value instanceof Date) {
						// Dates use the JDBC date escape syntax with a yyyy-MM-dd pattern, for
						// example {d '2020-01-31'}.
						sb.append("{d '").append(sdf.format((Date)value)).append("'}");
					}
				}
				else {
					continue;
				}
				j1++;
			}
			sb.append(")");
			return sb.toString();
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	/**
	 * Needs the bean to expose getIndex(String) and getUpdated(int); if either is missing,
	 * getMethod throws and the error is rethrown as a RuntimeException.
	 */
	public static String BuildSetStatement(Object bean, String tableName) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Object value;

			StringBuilder sb = new StringBuilder("update ");
			sb.append(tableName).append(" set ");
			Class[] clazz = new Class[1];
			clazz[0] = String.class;
			Method getIndex = bean.getClass().getMethod("getIndex", clazz);
			clazz[0] = int.class;
			Method getUpdated = bean.getClass().getMethod("getUpdated", clazz);
			String primaryKeValue = null;
			// Any exception while reading the key is swallowed, and primaryKeValue keeps whatever
			// it held at that point.
			try {
				clazz = new Class[0];
				Method getPrimaryKey = bean.getClass().getMethod("getPrimaryKey", clazz);
				Object pk = getPrimaryKey.invoke(bean, (Object[])null);
				Method getPrimaryKeyName = bean.getClass().getMethod("getPrimaryKeyName", clazz);
				String primaryKeName = (String)getPrimaryKeyName.invoke(bean, (Object[])null);
				// With a key name, the clause is a single test such as id=5; with no name, the key
				// object's own non-null properties are joined with " and ", for example code='A'
				// and id=5.
				if (primaryKeName != null) {
					if (pk instanceof String) {
						primaryKeValue = primaryKeName + "='" + escapeQuote((String)pk) + "'";
					}
					else if (pk instanceof Character) {
						primaryKeValue = primaryKeName + "='" + pk + "'";
					}
					else if (pk instanceof Number) {
						primaryKeValue = primaryKeName + "=" + pk;
					}
					else if (pk instanceof Boolean) {
						primaryKeValue = primaryKeName + "=" + pk;
					}
					else if (pk instanceof Date) {
						primaryKeValue = primaryKeName + "={d '" + sdf.format((Date)pk) + "'}";
					}
				}
				else {
					StringBuilder pksb = new StringBuilder();
					BeanInfo bi = Introspector.getBeanInfo(pk.getClass());
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					int j = 0;
					for (int i = 0; i < pd.length; i++) {
						if ("class".equals(pd[i].getName())) {
							continue;
						}
						Method rmet = pd[i].getReadMethod();
						if (rmet != null) {
							value = rmet.invoke(pk, (Object[])null);
						}
						else {
							continue;
						}
						// Null key properties are left out of the clause, so j counts only the
						// terms that were written.
						if (value != null) {
							if (j > 0) {
								pksb.append(" and ");
							}
							pksb.append(pd[i].getName()).append("=");
							if (value instanceof String) {
								value = escapeQuote((String)value);
								pksb.append("'").append(value).append("'");
							}
							else if (value instanceof Character) {
								pksb.append("'").append(value).append("'");
							}
							else if (value instanceof Number) {
								pksb.append(value);
							}
							else if (value instanceof Boolean) {
								pksb.append(value);
							}
							else if (value instanceof Date) {
								pksb.append("{d '").append(sdf.format((Date)value)).append("'}");
							}
							j++;
						}
					}
					primaryKeValue = pksb.toString();
				}
			}
			catch (Throwable e) {
			}

			BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			int j = 0;
			for (int i = 0; i < pd.length; i++) {
				Object[] methParam = new Object[1];
				methParam[0] = pd[i].getName();
				// getIndex maps a property name to an index, and -1 means the property gets no
				// assignment.
				int index = ((Integer)getIndex.invoke(bean, methParam)).intValue();
				if (index == -1) {
					continue;
				}
				methParam[0] = Integer.valueOf(index);
				// A null from getUpdated also leaves the property out, so only properties with a
				// non-null value from getUpdated show up in the set list.
				value = getUpdated.invoke(bean, methParam);
				if (value == null) {
					continue;
				}

				if (j > 0) {
					sb.append(",");
				}
				sb.append(pd[i].getName()).append("=");
				if (value instanceof String) {
					value = escapeQuote((String)value);
					sb.append("'").append(value).append("'");
				}
				else if (value instanceof Character) {
					sb.append("'").append(value).append("'");
				}
				else if (value instanceof Number) {
					sb.append(value);
				}
				else if (value instanceof Boolean) {
					sb.append(value);
				}
				else if (value instanceof Date) {
					sb.append("{d '").append(sdf.format((Date)value)).append("'}");
				}
				j++;
			}
			// The where condition is added only when key extraction produced one.
			sb.append(" where");
			if (primaryKeValue != null) {
				sb.append(" ").append(primaryKeValue);
			}
			return sb.toString();
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	/**
	 * build a select statement with all properties of the bean
	 * that have both a getter and a setter
	 */
	public static String BuildSelectStatement(Object bean, String tableName) {
		try {
			StringBuilder sb = new StringBuilder("select ");
			BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			int j = 0;
			for (int i = 0; i < pd.length; i++) {
				if ("class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName())
						|| "primaryKeyName".equals(pd[i].getName())) {
					continue;
				}
				Method rmet = pd[i].getReadMethod();
				Method wmet = pd[i].getWriteMethod();
				// These filters match the ones in ResultSet2Bean exactly, and it fills properties
				// by position, so a change here must be made there as well.
				if ((rmet == null) || (wmet == null)) {
					continue;
				}

				if (j > 0) {
					sb.append(",");
				}
				sb.append(pd[i].getName());
				j++;
			}
			sb.append(" from ").append(tableName);
			return sb.toString();
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	public static void ResultSet2Bean(Object bean, ResultSet rs) {
		// JDBC column indexes start at 1, and j only grows for properties that pass the filters,
		// so it follows the select-list position.
		int j = 1;
		String fldName = null;
		String fldType = null;
		Object value = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			Object[] args = new Object[1];
			for (int i = 0; i < pd.length; i++) {
				if ("class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName())
						|| "primaryKeyName".equals(pd[i].getName())) {
					continue;
				}
				Method rmet = pd[i].getReadMethod();
				Method wmet = pd[i].getWriteMethod();
				if ((rmet == null) || (wmet == null)) {
					continue;
				}

				fldName = pd[i].getName();
				fldType = rmet.getReturnType().getName();
				value = null;

				// The getter's return type decides which ResultSet accessor is used; a Date is
				// read as text and parsed with yyyy-MM-dd, and a SQL null stays null.
				if (rmet.getReturnType() == String.class) {
					value = escapeQuote((String)value);
					value = rs.getString(j);
				}
				else if (rmet.getReturnType() == Integer.class) {
					value = Integer.valueOf(rs.getInt(j));
				}
				else if (rmet.getReturnType() == Date.class) {
					value = rs.getString(j);
					Date date = (value == null) ? null : sdf.parse((String)value);
					value = date;
				}
				else if (rmet.getReturnType() == int.class) {
					// Primitive getters read through getInt, getLong or getBoolean, which give 0
					// or false for SQL null.
					value = Integer.valueOf(rs.getInt(j));
				}
				else if (rmet.getReturnType() == long.class) {
					value = Long.valueOf(rs.getLong(j));
				}
				else if (rmet.getReturnType() == boolean.class) {
					value = Boolean.valueOf(rs.getBoolean(j));
				}
				else {
					value = rs.getString(j);
					value = escapeQuote((String)value);
				}
				args[0] = value;
				wmet.invoke(bean, args);
				j++;
			}
		}
		catch (Throwable t) {
			// The column index, property name, type and last value are printed before rethrowing,
			// to show which column failed.
			System.err.println("Error in ResultSet2Bean : j=" + j + " name=" + fldName + " (" + fldType
					+ ") = [" + value + "]");
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	/**
	 * Doubles each single quote for use inside a SQL string literal, so it's becomes it''s; null
	 * gives null.
	 */
	private static String escapeQuote(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\'') {
				sb.append("'");
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}
}
