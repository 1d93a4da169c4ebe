package zenvizo.sql;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A serializable copy of the metadata of a result set, which outlives its statement and
 * can be sent to a client. Built from a result set, or from the column arrays of a
 * generated bean.
 */
public class SerResultSetMetaData implements ResultSetMetaData, Serializable
{
    static final long serialVersionUID = 1L;

    String[] labels;
    String[] names;
    String[] tables;
    String[] schemas;
    String[] catalogs;
    int[] displaySizes;
    int[] types;
    String[] typeNames;
    String[] classNames;
    int[] precisions;
    int[] scales;
    int[] nullables;
    boolean[] autoIncrements;
    boolean[] caseSensitives;
    boolean[] searchables;
    boolean[] currencies;
    boolean[] signeds;
    boolean[] readOnlys;
    boolean[] writables;
    boolean[] definitelyWritables;

    /**
     * Copies the metadata of a result set.
     * @param detail 0 copies the names, labels, tables, sizes and types; more copies also
     * precision, scale, nullability and the other flags
     */
    public SerResultSetMetaData(ResultSet result, int detail) throws SQLException
    {
        ResultSetMetaData md = result.getMetaData();
        int n = md.getColumnCount();
        allocate(n);
        for (int i = 0; i < n; i++)
        {
            int c = i + 1;
            labels[i] = md.getColumnLabel(c);
            names[i] = md.getColumnName(c);
            tables[i] = md.getTableName(c);
            displaySizes[i] = md.getColumnDisplaySize(c);
            types[i] = md.getColumnType(c);
            typeNames[i] = md.getColumnTypeName(c);
            classNames[i] = md.getColumnClassName(c);
            if (detail > 0)
            {
                schemas[i] = md.getSchemaName(c);
                catalogs[i] = md.getCatalogName(c);
                precisions[i] = md.getPrecision(c);
                scales[i] = md.getScale(c);
                nullables[i] = md.isNullable(c);
                autoIncrements[i] = md.isAutoIncrement(c);
                caseSensitives[i] = md.isCaseSensitive(c);
                searchables[i] = md.isSearchable(c);
                currencies[i] = md.isCurrency(c);
                signeds[i] = md.isSigned(c);
                readOnlys[i] = md.isReadOnly(c);
                writables[i] = md.isWritable(c);
                definitelyWritables[i] = md.isDefinitelyWritable(c);
            }
        }
    }

    /**
     * Metadata of a generated bean: a null label stands for the column name.
     */
    public SerResultSetMetaData(String[] colLabels, String[] colNames, String[] colTables, int[] dispSize)
    {
        int n = colNames.length;
        allocate(n);
        for (int i = 0; i < n; i++)
        {
            names[i] = colNames[i];
            labels[i] = colLabels != null && colLabels[i] != null ? colLabels[i] : colNames[i];
            tables[i] = colTables != null ? colTables[i] : null;
            displaySizes[i] = dispSize != null ? dispSize[i] : 0;
            types[i] = Types.OTHER;
        }
    }

    void allocate(int n)
    {
        labels = new String[n];
        names = new String[n];
        tables = new String[n];
        schemas = new String[n];
        catalogs = new String[n];
        displaySizes = new int[n];
        types = new int[n];
        typeNames = new String[n];
        classNames = new String[n];
        precisions = new int[n];
        scales = new int[n];
        nullables = new int[n];
        for (int i = 0; i < n; i++)
            nullables[i] = columnNullableUnknown;
        autoIncrements = new boolean[n];
        caseSensitives = new boolean[n];
        searchables = new boolean[n];
        currencies = new boolean[n];
        signeds = new boolean[n];
        readOnlys = new boolean[n];
        writables = new boolean[n];
        definitelyWritables = new boolean[n];
    }

    int idx(int column) throws SQLException
    {
        if (column < 1 || column > names.length)
            throw new SQLException("Invalid column index " + column);
        return column - 1;
    }

    public int getColumnCount()
    {
        return names.length;
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
        return autoIncrements[idx(column)];
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        return caseSensitives[idx(column)];
    }

    public boolean isSearchable(int column) throws SQLException
    {
        return searchables[idx(column)];
    }

    public boolean isCurrency(int column) throws SQLException
    {
        return currencies[idx(column)];
    }

    public int isNullable(int column) throws SQLException
    {
        return nullables[idx(column)];
    }

    public boolean isSigned(int column) throws SQLException
    {
        return signeds[idx(column)];
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        return displaySizes[idx(column)];
    }

    public String getColumnLabel(int column) throws SQLException
    {
        return labels[idx(column)];
    }

    public String getColumnName(int column) throws SQLException
    {
        return names[idx(column)];
    }

    public String getSchemaName(int column) throws SQLException
    {
        return schemas[idx(column)];
    }

    public int getPrecision(int column) throws SQLException
    {
        return precisions[idx(column)];
    }

    public int getScale(int column) throws SQLException
    {
        return scales[idx(column)];
    }

    public String getTableName(int column) throws SQLException
    {
        return tables[idx(column)];
    }

    public String getCatalogName(int column) throws SQLException
    {
        return catalogs[idx(column)];
    }

    public int getColumnType(int column) throws SQLException
    {
        return types[idx(column)];
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        return typeNames[idx(column)];
    }

    public boolean isReadOnly(int column) throws SQLException
    {
        return readOnlys[idx(column)];
    }

    public boolean isWritable(int column) throws SQLException
    {
        return writables[idx(column)];
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        return definitelyWritables[idx(column)];
    }

    public String getColumnClassName(int column) throws SQLException
    {
        return classNames[idx(column)];
    }

    public Object unwrap(Class iface) throws SQLException
    {
        if (iface.isInstance(this))
            return this;
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    public boolean isWrapperFor(Class iface)
    {
        return iface.isInstance(this);
    }
}
