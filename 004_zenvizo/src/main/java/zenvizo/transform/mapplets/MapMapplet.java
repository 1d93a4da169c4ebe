/*
 * Replaces a value by looking it up in a database or in an inline list of pairs. map and
 * mapReverse query the ZENVIZO_MAPPLET_MAPPING table of the data source at
 * java:comp/env/jdbc/repository, by mapping key plus input or output. mapDB queries any table and
 * columns of a named data source through realMapDB, which main also calls, with debug output,
 * outside a container. mapTuple needs no database and takes its pairs from a string. Each method
 * applies the same not-found behaviour choice.
 */
package zenvizo.transform.mapplets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.tools.SqlLess;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"18/01/2011","16/02/2015", "26/02/2020", "03/03/2022"}, 
			  reason={"bug fixed : mapDB",
						"main() for mapDB test",
						"added mapTupple where the mappings can be specified as sepparated tuples : F=FEMALE;M=MALE;A=OTHER",
						"correction : mapDB renvoie une exception si erreur de connexion a la base de donnees (ticket Gitea #93)"})
public class MapMapplet
{   
	/**
	 * Mapping method :
	 * Method applied to look in the mapping table ZENVIZO_MAPPLET_MAPPING
	 * for an entry with the mapping key and the input visible in PARAM1, and 
	 * replace this value like this :
	 * PARAM1: a; PARAM2: K;
	 * K: a -> b
	 * Becomes : "b"
	 * If no mapping is found, the behaviour is applied
	 * 'source' will use the source itself
	 * 'error' will throw an exception
	 * 'null' will place a null value
	 * any other value will return this default behaviour
	 * as a string that will be returned 
	 */
	public static String map_Param1 = "value";
	// Names of map's parameters, in order; each metaParam field tags the parameter with the same
	// number.
	public static String map_Param2 = "key";
	public static String map_metaParam2 = "MAPPING_KEYS";
	public static String map_Param3 = "defaultBehaviour";
	public static String map_metaParam3 = "MAP_BEHAVIOUR";
	public static String map(String value, String key, String defaultBehaviour)
	{
		String result = null;
		boolean found = false;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// The data source is looked up and a fresh connection obtained on every call, so this
			// needs a JNDI environment.
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/repository");
			conn = ds.getConnection();
			ps = conn.prepareStatement("select OUTPUT from ZENVIZO_MAPPLET_MAPPING where MKEY=? and INPUT=?");
			ps.setString(1, key);
			ps.setString(2, value);
			rs = ps.executeQuery();
			// Only the first row is used. If several rows share one key and input, which one is
			// returned depends on the database, since the query has no ordering.
			if (rs.next())
			{
				result = rs.getString(1);
				found = true;
			}
			rs.close();
			ps.close();
			conn.close();
		}
		catch(Exception e)
		{
			// Handles may still be null when the failure came before they were created; the
			// resulting exceptions are ignored.
			try { rs.close(); } catch (Throwable t ) { }
			try { ps.close(); } catch (Throwable t ) { }
			try { conn.close(); } catch (Throwable t ) { }
			// A database failure is only logged, so it ends in the not-found behaviour instead of
			// an exception.
			e.printStackTrace();
		}
		if (!found)
		{
			if ("error".equalsIgnoreCase(defaultBehaviour))
			{
				throw new IllegalArgumentException("Map: '"+value+"' : value not found in key '"+key+"'");
			}
			else if ("null".equalsIgnoreCase(defaultBehaviour))
			{
				result = null;
			}
			else if ("source".equalsIgnoreCase(defaultBehaviour))
			{
				result = value;
			}
			else
			{
				result = defaultBehaviour;
			}
		}
		return result;  
	}

	public static String mapDB_Param1 = "key";
	public static String mapDB_Param2 = "database";
	public static String mapDB_Param3 = "tableName";
	public static String mapDB_Param4 = "valueColumnName";
	public static String mapDB_Param5 = "keyColumnName";
	public static String mapDB_Param6 = "defaultBehaviour";
	public static String mapDB_metaParam6 = "MAP_BEHAVIOUR";
	public static String mapDB(String key, String database, String tableName, String valueColumnName, String keyColumnName, 
																																			String defaultBehaviour)
	{
		Connection conn = null;
		try
		{
			InitialContext ic = new InitialContext();
			// database is a JNDI name relative to java:comp/env, for example "jdbc/repository".
			DataSource ds = (DataSource)ic.lookup("java:comp/env/"+database);
			conn = ds.getConnection();
			if (conn==null)
			{
				throw new Exception("Connection to database ("+database+") not available");
			}

			return realMapDB(conn, key, tableName, valueColumnName, keyColumnName, defaultBehaviour, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure reaches the caller wrapped in RuntimeException. This includes a
			// missing connection and the IllegalArgumentException of the 'error' behaviour.
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (conn!=null)
				{
					conn.close();
				}
			}
			catch(Exception ex)
			{
				// pass
			}
		}
	} 

	// Uses the caller's connection and leaves it open; closing it is the caller's job.
	private static String realMapDB(Connection conn, String key, String tableName, String valueColumnName, 
																		String keyColumnName, String defaultBehaviour, boolean debug) throws SQLException
	{
		if (debug) System.err.println("key=["+key+"] ");
		String result = null;
		boolean found = false;
		// Only key is bound as a parameter; table and column names go into the SQL text as given.
		// Example: table T with columns V and K gives "select V from T where K=?".
		String sql = "select "+valueColumnName+" from "+tableName+" where "+keyColumnName+"=?"; 
		if (debug) System.err.println("sql=["+sql+"]");
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, key);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
		{
			result = rs.getString(1);
			found = true;
		}
		rs.close();
		ps.close();
		if (!found)
		{
			if ("error".equalsIgnoreCase(defaultBehaviour))
			{
				throw new IllegalArgumentException("MapDB: '"+key+"' : value not found in column '"+keyColumnName+"'");
			}
			else if ("null".equalsIgnoreCase(defaultBehaviour))
			{
				result = null;
			}
			else if ("source".equalsIgnoreCase(defaultBehaviour))
			{
				// 'source' returns the key, which is the lookup input here.
				result = key;
			}
			else
			{
				result = defaultBehaviour;
			}
		}
		return result;  
	} 

	public static String mapReverse_Param1 = "value";
	public static String mapReverse_Param2 = "key";
	public static String mapReverse_metaParam2 = "MAPPING_KEYS";
	public static String mapReverse_Param3 = "defaultBehaviour";
	public static String mapReverse_metaParam3 = "MAP_BEHAVIOUR";
	// Reverse of map: finds INPUT by OUTPUT. Failures are swallowed silently, and the connection
	// is closed in the catch if an exception occurs after it is obtained.
	public static String mapReverse(String value, String key, String defaultBehaviour)
	{
		String result = null;
		boolean found = false;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/repository");
			conn = ds.getConnection();
			// If several inputs map to the same output under one key, the first row returned is
			// used.
			ps = conn.prepareStatement("select INPUT from ZENVIZO_MAPPLET_MAPPING where MKEY=? and OUTPUT=?");
			ps.setString(1, key);
			ps.setString(2, value);
			rs = ps.executeQuery();
			if (rs.next())
			{
				result = rs.getString(1);
				found = true;
			}
			rs.close();
			ps.close();
			conn.close();
		}
		catch(Exception e)
		{
			try { rs.close(); } catch (Throwable t ) { }
			try { ps.close(); } catch (Throwable t ) { }
			try { conn.close(); } catch (Throwable t ) { }
		}
		if (!found)
		{
			if ("error".equalsIgnoreCase(defaultBehaviour))
			{
				throw new IllegalArgumentException("MapReverse: '"+value+"' : value not found in key '"+key+"'");
			}
			else if ("null".equalsIgnoreCase(defaultBehaviour))
			{
				result = null;
			}
			else if ("source".equalsIgnoreCase(defaultBehaviour))
			{
				result = value;
			}
			else
			{
				result = defaultBehaviour;
			}
		}
		return result;  
	}  

	/**
	 * perform a mapping if key is found in 'mappingTupples' using separator
	 * formated like : 'key1=value1;key2=value2;keyN=valueN'
	 * @param key
	 * @param mappingTupples
	 * @param separator
	 * @param defaultBehaviour
	 * @return the mapped value, or the result of the default behaviour
	 */
	public static String mapTuple_Param1 = "key";
	public static String mapTuple_Param2 = "mappingTuples";
	public static String mapTuple_Param3 = "separator";
	public static String mapTuple_metaParam3 = "SEPARATOR";
	public static String mapTuple_Param4 = "defaultBehaviour";
	public static String mapTuple_metaParam4 = "MAP_BEHAVIOUR";
	public static String mapTuple(String key, String mappingTupples, String separator, String defaultBehaviour)
	{
		if (separator==null)
		{
			separator=";";
		}

		// separator is a regular expression for String.split, so characters such as '|' or '.'
		// need escaping.
		String[] tuple = mappingTupples.split(separator);
		for (int i=0; i<tuple.length; i++)
		{
			// Example: key "M" with "F=FEMALE;M=MALE" splits into "F=FEMALE" and "M=MALE". The
			// second gives ["M","MALE"], so "MALE" is returned. Keys are trimmed but values are
			// not, and text after a second '=' is dropped.
			String[] map = tuple[i].split("=");
			if (key.equals(map[0].trim()))
			{
				// A matching tuple with no '=' has no second element and throws
				// ArrayIndexOutOfBoundsException.
				return map[1];
			}
		}

		String result = null;
		if ("error".equalsIgnoreCase(defaultBehaviour))
		{
			throw new IllegalArgumentException("MapTuple: '"+key+"' : value not found in '"+mappingTupples+"'");
		}
		else if ("null".equalsIgnoreCase(defaultBehaviour))
		{
			result = null;
		}
		else if ("source".equalsIgnoreCase(defaultBehaviour))
		{
			result = key;
		}
		else
		{
			result = defaultBehaviour;
		}
		return result;
	}

	// SqlLess reads its own connection options from args. Each -map flag below takes the next
	// argument, and a flag in last position is ignored.
	public static void main(String [] args) throws Exception
	{
		String key = "";
		String tableName = "";
		String valueColumnName = "";
		String keyColumnName = "";
		String defaultBehaviour = "";

		SqlLess sql = new SqlLess();
		sql.getOpts(args);
		for (int i=0; i<args.length; i++)
		{
			if ("-mapk".equals(args[i]) && i<args.length-1)
			{
				key = args[++i];
			}
			else if ("-maptb".equals(args[i]) && i<args.length-1)
			{
				tableName = args[++i];
			}
			else if ("-mapvcn".equals(args[i]) && i<args.length-1)
			{
				valueColumnName = args[++i];
			}
			else if ("-mapkcn".equals(args[i]) && i<args.length-1)
			{
				keyColumnName = args[++i];
			}
			else if ("-mapbe".equals(args[i]) && i<args.length-1)
			{
				defaultBehaviour = args[++i];
			}
		}
		System.out.println();
		System.out.println("key=["+key+"]");
		System.out.println("tableName=["+tableName+"]");
		System.out.println("valueColumnName=["+valueColumnName+"]");
		System.out.println("keyColumnName=["+keyColumnName+"]");
		System.out.println("defaultBehaviour=["+defaultBehaviour+"]");
		System.out.println();
		Connection conn = sql.getConnection();
		// Runs the lookup with debug on, so the key and the SQL are printed to standard error.
		String ret = realMapDB(conn, key, tableName, valueColumnName, keyColumnName, defaultBehaviour, true);
		System.out.println("ret=["+ret+"]");

	} 

}
