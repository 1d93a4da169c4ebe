/*
 * Finds the "?" markers of a prepared SQL statement and reports, for each, the column and, where
 * it can be resolved, the table it is bound to. GetParameterList parses with ZqlParser and
 * dispatches by statement kind to handleQuery, handleInsert, handleUpdate or handleDelete, which
 * pass WHERE trees to the recursive handleWhere along with an alias-to-table map built from FROM.
 * GetParameterListFromString skips the parser and scans the raw text backwards from each marker
 * with extractPrepared. getParamDescrList turns a Prepared list into ParamDescr entries with
 * unique parameter names, and GetSelect and GetWhere return parts of a parsed statement as text.
 */
package zenvizo.sql.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import zenvizo.sql.ParamDescr;
import zenvizo.sql.SmartQuery;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

import org.gibello.zql.ZConstant;
import org.gibello.zql.ZDelete;
import org.gibello.zql.ZExp;
import org.gibello.zql.ZExpression;
import org.gibello.zql.ZFromItem;
import org.gibello.zql.ZInsert;
import org.gibello.zql.ZQuery;
import org.gibello.zql.ZStatement;
import org.gibello.zql.ZUpdate;
import org.gibello.zql.ZUtils;
import org.gibello.zql.ZqlParser;

@ClassVersion( date   ="01/07/2011"
			, reason ="Correction : wrong parse of update clause (inversion of parameters) fixed"
			)
public class SqlParser
{
	/**
	 * Returns null for null or empty input, when no statement is read, or for statement kinds
	 * other than select, insert, update and delete; otherwise the handler's list, which may itself
	 * be null when no marker is found.
	 */
	public static ArrayList GetParameterList( String preparedCmd) throws Exception
	{
		if(    preparedCmd == null
            || preparedCmd.length() == 0
            )
			return null;

		// ZqlParser reads statements terminated by ';', so one is appended when it is missing.
		if( ! preparedCmd.endsWith(";"))
			preparedCmd += ";";

		Utility.PrintErrln( "SqlParser.GetParameterList:[" +  preparedCmd + "]");

		ArrayList list = null;
		ZqlParser p = new ZqlParser();
		// getBytes uses the platform default charset to encode the text for the parser.
		p.initParser( new ByteArrayInputStream( preparedCmd.getBytes()));
		ZStatement st = p.readStatement();
		if( st == null)
			return null;

		if( st instanceof ZQuery)
			list = handleQuery( (ZQuery) st);
		else if( st instanceof ZInsert)
            list = handleInsert( (ZInsert) st);
        else if( st instanceof ZUpdate)
            list = handleUpdate( (ZUpdate) st);
        else if( st instanceof ZDelete)
            list = handleDelete( (ZDelete) st);

		return list;
	}

	/**
	 * Text-only variant: each pass finds the next '?', resolves it against the text remaining so
	 * far, then drops everything up to and including that marker. Example: "A=? AND B=?" first
	 * yields A at index 2, then the remainder " AND B=?;" yields B. Markers that resolve to
	 * nothing are skipped, and null is returned when none resolve.
	 */
	public static ArrayList GetParameterListFromString( String preparedCmd)
	{
		if(    preparedCmd == null
            || preparedCmd.length() == 0
            )
			return null;

		if( ! preparedCmd.endsWith(";"))
			preparedCmd += ";";

		Utility.PrintErrln( "SqlParser.GetParameterListFromString:[" +  preparedCmd + "]");

		ArrayList list = null;
        String cmd = preparedCmd;

	    int idx;
	    while( (idx = cmd.indexOf( '?')) > -1)
	    {
	        Prepared prp = extractPrepared( cmd, idx);
	        if( prp != null)
	        {
	            if( list == null)
	                list = new ArrayList();
	            list.add( prp);
	        }
	        cmd = cmd.substring( idx + 1);
	    }

	    return list;
	}

	/**
	 * Walks left from the marker to the nearest comparison operator, skips whitespace, then takes
	 * the preceding word as the column. Example: "WHERE s.EMP.ENAME >= ?" stops on '>', takes the
	 * word "s.EMP.ENAME", and returns column ENAME with table EMP. Returns null when no operator
	 * or no word comes before the marker.
	 */
	static Prepared extractPrepared( String cmd, int idx)
	{
	    // search first =, > or <
	    int eq = idx;
	    while( eq >= 0)
	    {
	        char c = cmd.charAt( eq);
	        if( c == '=')
	        {
	            // For ">=", "<=" or "!=" the scan steps onto the first operator char, so the column
	            // search starts before the whole two-char operator.
	            if(    eq > 0
	                && (   cmd.charAt( eq - 1) == '>'
	                    || cmd.charAt( eq - 1) == '<'
	                    || cmd.charAt( eq - 1) == '!'
	                   )
                  )
	                eq --;
	            break;
	        }
	        else if(    c == '>'
	                 || c == '<'
	               )
	        {
	            // "<>" is stepped over as a whole as well.
	            if(    c == '>'
	                && eq > 0
	                && cmd.charAt( eq - 1) == '<'
	              )
	                eq --;
	            break;
	        }
	        eq --;
	    }
	    // No '=', '<' or '>' lies before the marker, as in "INSERT INTO T VALUES (?)", so nothing
	    // can be resolved.
	    if( eq < 0)
	        return null;

	    // skip spaces
	    eq --;
	    // Starts one character left of the operator and walks past blanks and line breaks; if only
	    // whitespace remains, there is no column.
	    while( eq >= 0)
	    {
	        char c = cmd.charAt( eq);
            if(   c != ' '
               && c != '\t'
               && c != '\r'
               && c != '\n'
              )
                break;
	        eq --;
	    }
	    if( eq < 0)
	        return null;

	    // i scans back over the word, and eq becomes the exclusive end of the word for substring.
	    int i = eq;
	    eq ++;
	    // skip column name
        while( i >= 0)
        {
            final char c = cmd.charAt( i);
            // A '(' also ends the word, so "(A.X = ?" yields "A.X".
            if(   c == ' '
               || c == '('
               || c == '\t'
               || c == '\r'
               || c == '\n'
              )
                break;
            i --;
        }

        // The loop leaves i on the delimiter, or at -1 at the start of the text, so stepping
        // forward lands on the word's first character.
        i ++;
        if( i < 0)
            return null;

        String prepared = cmd.substring( i, eq);

        // Splits at the last '.', and a still-dotted qualifier keeps only its final segment:
        // "dbo.EMP.ENAME" gives table EMP and column ENAME. With pos > 0, a name that begins with
        // '.' is not split.
        String tbl = null;
        int pos = prepared.lastIndexOf( '.');
        if( pos > 0)
        {
            tbl        = prepared.substring( 0, pos);
            prepared   = prepared.substring( pos + 1);
            pos = tbl.lastIndexOf( '.');
            if( pos > 0)
                tbl = tbl.substring( pos + 1);
        }

	    // No alias lookup happens here, so "e.ENAME" reports table "e" as written.
	    return new Prepared(   prepared
	                         , tbl
	                       );
	}

	/**
	 * Prints each select item with its index and class to stderr, then returns the text of the
	 * first item; any statement that is not a query gives null.
	 */
	public static String GetSelect( String cmd) throws Exception
	{
		if( ! cmd.endsWith(";"))
			cmd += ";";

		ZqlParser p = new ZqlParser();
		p.initParser( new ByteArrayInputStream( cmd.getBytes()));
		ZStatement st = p.readStatement();
		if( st != null && st instanceof ZQuery)
		{
			Vector v = ((ZQuery)st).getSelect();
			for( int i = 0; i < v.size(); i ++)
				System.err.println( i + ":<" + v.get( i) + "> (" + v.get( i).getClass() + ")");

			return ((ZQuery)st).getSelect().get(0).toString();
		}

		return null;
	}

	/**
	 * Returns the WHERE clause as text for a query, update or delete, and null when there is none
	 * or for an insert.
	 */
	public static String GetWhere( String cmd) throws Exception
	{
		if( ! cmd.endsWith(";"))
			cmd += ";";

		ZqlParser p = new ZqlParser();
		p.initParser( new ByteArrayInputStream( cmd.getBytes()));
		ZStatement st = p.readStatement();
		if( st == null)
			return null;

		if( st instanceof ZQuery)
			return ((ZQuery)st).getWhere() == null ? null : ((ZQuery)st).getWhere().toString();
		else if( st instanceof ZUpdate)
			return ((ZUpdate)st).getWhere() == null ? null : ((ZUpdate)st).getWhere().toString();
		else if( st instanceof ZDelete)
			return ((ZDelete)st).getWhere() == null ? null : ((ZDelete)st).getWhere().toString();

		return null;
	}

    /**
     * Maps each FROM item's upper-cased alias, or its table name when it has no alias, to the
     * table name. FROM EMP e, DEPT gives {E=EMP, DEPT=DEPT}, so handleWhere can resolve "e.ENAME"
     * to EMP. A query without WHERE yields null.
     */
    static ArrayList handleQuery( ZQuery q) throws Exception
    {
        ArrayList list = null;
        ZExpression w = (ZExpression) q.getWhere();
        if( w != null)
        {
            Hashtable meta = null;
            Vector from = q.getFrom();
            meta = new Hashtable();
            for( int i = 0; i < from.size(); i ++)
            {
                ZFromItem fi = (ZFromItem) from.elementAt( i);
                String alias = fi.getAlias();
                if( alias == null)
                    alias   = fi.getTable();
                // Keys are upper-cased, and handleWhere upper-cases the qualifier before lookup,
                // so alias matching ignores case.
                meta.put( alias.toUpperCase(), fi.getTable());
            }
            return handleWhere( w, meta);
        }
        return list;
    }

    /**
     * Without a VALUES list (INSERT ... SELECT), markers come from the subquery's WHERE.
     * Otherwise, each marker value is paired with the column at the same position and with the
     * insert's table.
     */
    static ArrayList handleInsert( ZInsert ins) throws Exception
    {
        ArrayList list = null;
        String tab = ins.getTable();
        Vector  values  = ins.getValues();
        if( values == null)
            return handleQuery( ins.getQuery());

        int nval = values.size();
        Vector  columns = ins.getColumns();
        // With no column list, the columns are named by 1-based position: INSERT INTO T VALUES (1,
        // ?) yields column "_col_2" of T.
        if( columns == null)
        {
            columns = new Vector( nval);
            for( int i = 1; i <= nval; i ++)
                columns.addElement( "_col_" + i);
        }

        for( int i = 0; i < nval; i ++)
        {
            ZExp v = (ZExp)values.elementAt( i);
            if( isPreparedColumn( v))
            {
                if( list == null)
                    list = new ArrayList();
                list.add( new Prepared( (String)columns.elementAt( i)
                                      , tab
                                      )
                        );
            }
        }

        return list;
    }

    /**
     * SET markers are collected first, in column order, and WHERE markers are appended after them,
     * matching their order in the text. Example: "UPDATE T SET A=?, B=1 WHERE C=?" gives [T.A,
     * T.C].
     */
    static ArrayList handleUpdate( ZUpdate upd) throws Exception
    {
        ArrayList list = null;
        Hashtable set = upd.getSet();

        String tab = upd.getTable();

        int n = upd.getColumnUpdateCount();
        for( int i = 1; i <= n; i ++)
        {
            String col      = upd.getColumnUpdateName( i);
            // set is keyed by column name; a missing entry gives null, which isPreparedColumn
            // rejects.
            ZExp   e        = (ZExp)set.get( col);
            if( isPreparedColumn( e))
            {
                if( list == null)
                    list = new ArrayList();
                Prepared prep = new Prepared(  col
                                             , tab
                                             );
                list.add( prep);
            }
        }
        ZExpression w = (ZExpression) upd.getWhere();
        if( w != null)
        {
            // A one-entry map makes handleWhere fall back to the updated table for unqualified
            // columns, and also for qualifiers that miss the lookup, since the un-upper-cased key
            // may not match.
            Hashtable meta = new Hashtable( 1);
            meta.put( tab, tab);
            ArrayList lst = handleWhere( w, meta);
            if( lst != null)
            {
                if( list == null)
                    list = lst;
                else
                    list.addAll( lst);
            }
        }
        return list;
    }

    /**
     * Only the WHERE clause can hold markers; the same one-table map as for updates resolves their
     * columns.
     */
    static ArrayList handleDelete( ZDelete del) throws Exception
    {
        ArrayList list = null;
        String tab = del.getTable();

        ZExpression w = (ZExpression) del.getWhere();
        if( w != null)
        {
            Hashtable meta = new Hashtable( 1);
            meta.put( tab, tab);
            return handleWhere( w, meta);
        }
        return list;

    }

    /**
     * Converts an empty result to null, so every handler reports "no markers" the same way.
     */
    static ArrayList handleWhere( ZExp e, Hashtable meta) throws Exception
    {
        ArrayList list = new ArrayList();
        handleWhere( e, meta, list);
        return list.size() > 0 ? list : null;
    }

    /**
     * Walks the operands of each expression. A "?" operand records a Prepared for the column
     * beside it, other expressions are descended into, and a subquery operand is handled with its
     * own FROM map by handleQuery. Constants and other operand types are ignored.
     */
    static void handleWhere( ZExp e, Hashtable meta, ArrayList list) throws Exception
    {
        if( e instanceof ZExpression)
        {
            ZExpression zexp = (ZExpression)e;
            Vector operands = zexp.getOperands();
            if( operands == null)
                return;
            for( int i = 0; i < operands.size(); i ++)
            {
                Object obj = operands.get( i);
                if( obj instanceof ZExp)
                {
                    if( isPreparedColumn( (ZExp)obj))
                    {
                        // The column is taken from operand 0, or from operand 1 when the marker is
                        // on the left; "A = ?" gives "A". A non-column operand is used as text.
                        Object colObj = operands.get( i == 0 && operands.size() > 1 ? 1 : 0);
                        String prepared = colObj instanceof ZConstant ? ((ZConstant) colObj).getValue() : colObj.toString();
                        // Set when the qualifier itself is dotted, as in "dbo.EMP.ENAME": its last
                        // segment, EMP, is taken as the table name and not looked up as an alias.
                        boolean noalias = false;
                        String tbl = null;
                        int pos = prepared.lastIndexOf( '.');
                        if( pos > 0)
                        {
                            tbl         = prepared.substring( 0, pos);
                            prepared    = prepared.substring( pos + 1);
                            pos = tbl.lastIndexOf( '.');
                            if( pos > 0)
                            {
                                tbl = tbl.substring( pos + 1);
                                noalias = true;
                            }
                        }

                        // A single-part qualifier is treated as an alias and mapped through meta.
                        // With {E=EMP}, "e.ENAME" gives EMP, while an unknown alias gives null.
                        if( ! noalias)
                        {
                            if( tbl != null)
                                tbl = (String)meta.get( tbl.toUpperCase());
                        }

                        // if table is null (not provided) but meta size is 1

                        if( tbl == null)
                        {
                            // With exactly one FROM entry, its table is used; with several, an
                            // unqualified or unknown column keeps a null table.
                            if( meta.size() == 1)
                                tbl = (String)meta.elements().nextElement();
                            // else : no resolved name
                        }

                        list.add( new Prepared( prepared, tbl));
                    }
                    else
                        handleWhere( (ZExp)obj, meta, list);
                }
            }
        }
        else if( e instanceof ZQuery)
        {
            ZQuery q = (ZQuery) e;
            ArrayList l = handleQuery( q);
            if( l != null)
                list.addAll( l);
        }
    }

    /**
     * A marker is an expression whose operator is "?". Null, constants and column references give
     * false.
     */
    static boolean isPreparedColumn( ZExp v)
    {
        return ( v instanceof ZExpression) && ((ZExpression)v).getOperator().equals( "?");
    }

    /**
     * Builds column names as "table.col", or "col" when there is no table. Parameter names are
     * "table_" plus the display name or column, lower-cased and passed to
     * SmartQuery.normalizeColName. A repeated base name gets the list index appended: EMP.ENAME at
     * indexes 0 and 3 gives "EMP_ENAME" and "EMP_ENAME3" before lower-casing. A null input gives
     * an empty list.
     */
    private static ArrayList getParamDescrList( ArrayList l)
    {
        Utility.PrintErrln( "SqlUtilities.getParamDescrList l:[" + l + "]");

        ArrayList list = new ArrayList();

        if( l != null)
        {
            HashMap map = new HashMap();
            for( int i = 0; i < l.size(); i ++)
            {
                ParamDescr pd = new ParamDescr();
                Prepared prep  = (Prepared) l.get( i);

                StringBuffer buff = new StringBuffer();
                StringBuffer puff = new StringBuffer();

                if( ! StringUtility.isEmpty( prep.getTableName()))
                {
                    buff.append( prep.getTableName()). // or tbl alias
                         append( ".");
                    puff.append( prep.getTableName()). // or tbl alias
                         append( "_");
                }
                buff.append( prep.getColName());
                if( ! StringUtility.isEmpty( prep.getDisplayName()))
                    puff.append( prep.getDisplayName());
                else
                    puff.append( prep.getColName());

                String tmp = puff.toString();
                // The duplicate test is made on the name before lower-casing, so names differing
                // only in case are not treated as duplicates.
                if( map.get( tmp) != null)
                    puff.append( i);
                else
                    map.put( tmp, Boolean.TRUE);

                String cname = buff.toString();

                String pname = SmartQuery.normalizeColName( puff.toString().toLowerCase());

                pd.setColumnName( cname);
                pd.setParamName( pname);

                list.add( pd);
            }
        }
        Utility.PrintErrln( 1, "list:");
        for( int i = 0; i < list.size(); i ++)
            Utility.PrintErrln( 2, ":[" + list.get( i) + "]");
        return list;
    }

// Test
	public static void main( String[] args)
	{
		try
		{
			System.setProperty( "debugApp", "true");
			String cmd;
			// "-f path" reads the statement from a file, and any other first argument is the SQL
			// itself; with no arguments, the second sample assignment replaces the first.
			if( args.length > 0)
			{
				if( args[0].equals( "-f"))
					cmd = new String( FileUtility.ReadFile( new File( args[1])));
				else
					cmd = args[0];
			}
			else {
				cmd = "SELECT * FROM EMP,DEPT WHERE ENAME=?;";
				cmd = "SELECT '' as Action \t" +
                "  ,PH.[Location Code]  \t" +
                "  ,PH.[No_] \t" +
                "  ,'C' AS OrderType \t" +
                "  ,PH.[Order Date] \t" +
                "  ,PH.[Requested Receipt Date]" +
                "       ,PH.[Buy-from Vendor No_]" +
                "       ,PH.[Buy-from Vendor Name] \t" +
                "  ,PH.[Buy-from Address] \t" +
                "  ,PH.[Buy-from Address 2] \t" +
                "  ,PH.[Buy-from Post Code] \t" +
                "  ,PH.[Buy-from City]" +
                "       ,PH.[Buy-from Country_Region Code]  \t" +
                "  ,PL.[Line No_] \t" +
                "  ,I.[No_ 2] \t" +
                "  ,PL.Quantity" +
                 "   FROM [dbo].[SAMPLECO$Purchase Header] PH" +
                 "   INNER JOIN [dbo].[SAMPLECO$Purchase Line] PL ON PH.No_ = PL.[Document No_]" +
                 "     INNER JOIN [dbo].[SAMPLECO$Item] I ON PL.No_ = I.No_" +
                "   WHERE PH.[Document Type] =1 AND PH.No_=? " +
                ";";
			}
				// Registers the function names with their argument counts so ZqlParser accepts
				// calls to them in the statement.
				ZUtils.addCustomFunction( "decode", 4);
				ZUtils.addCustomFunction( "substr", 3);
				ZUtils.addCustomFunction( "substring", 3);
			System.err.println( "Parsing <" + cmd + ">");
			System.err.println( "With Zql Parser :");
		    // Parser failures are caught and printed here, so the text-based pass below still runs
		    // on the same input.
		    try
		    {
				ArrayList list = GetParameterList( cmd);
				System.err.println( ":<" + cmd + ">");
				System.err.println( ":<" + list + ">");
				if( list != null)
				{
					for( int i = 0; i < list.size(); i ++)
	                {
	                    Prepared prep = (Prepared)list.get( i);
	                    System.err.println( i + ":<" + prep + ">");
	                    System.err.println( "getTableName:<" + prep.getTableName() + ">");
	                    System.err.println( "getColName:<" + prep.getColName() + ">");
	                }
				}
        	}
        	catch( Throwable exx)
        	{
                System.err.println( "ERROR : <" + exx.getMessage() + ">");
				exx.printStackTrace();
        	}

			System.err.println();
			System.err.println();
			System.err.println( "Parsing <" + cmd + ">");
			System.err.println();
			System.err.println( "With String Parser :");
			ArrayList list = GetParameterListFromString( cmd);
			System.err.println();
			System.err.println( "FromString  cmd:<" + cmd + ">");
			System.err.println();
			System.err.println( "FromString list:<" + list + ">");
			System.err.println();
			if( list != null)
			{
				for( int i = 0; i < list.size(); i ++)
                {
                    Prepared prep = (Prepared)list.get( i);
                    System.err.println( i + ":<" + prep + ">");
                    System.err.println( "getTableName:<" + prep.getTableName() + ">");
                    System.err.println( "getColName:<" + prep.getColName() + ">");
                }
			}
			System.err.println();
			System.err.println();

			// The text-based result is turned into parameter descriptors, which getParamDescrList
			// logs itself.
			getParamDescrList( list);
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
        }
    }
}
