/*
 * Holds one bound parameter as a column name, an optional table name and an optional display
 * label, as produced by the SQL parameter scanners; toString joins the parts that are present.
 */
package zenvizo.sql.parser;

public class Prepared
{
    String colName;
    String tableName ;
    String displayName;

    public Prepared()
    {
    }
    public Prepared(  String colName
                    , String tableName
                    )
    {
        // Delegates with a null display name, so toString prints no parenthesised label for these
        // instances.
        this(colName,tableName,null);
    }
    public Prepared(  String colName
                    , String tableName
                    , String displayName
                    )
    {
        this.tableName   = tableName;
        this.colName     = colName;
        this.displayName = displayName;
    }

    public void setColName( String c)
    {
        colName = c;
    }

    public String getColName()
    {
        return colName;
    }

    public void setTableName( String t)
    {
        tableName = t;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setDisplayName( String t)
    {
        displayName = t;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /** @inheritDoc */
    @Override
    public String toString()
    {
        // Example: table EMP, column ENAME, display Name gives "EMP.ENAME (Name)"; only a column
        // gives "ENAME"; all null gives "".
        StringBuffer sb = new StringBuffer();
        if( tableName != null)
        {
            sb.append( tableName).
               append( ".");
        }
        if( colName != null)
            sb.append( colName);
        if( displayName != null)
            sb.append( " (").
               append( displayName).
               append( ")");
        return sb.toString();
    }
}
