/*
 * Pairs a column name with a parameter name; toString shows them as 'ID'='id' for column ID and
 * parameter id.
 */
package zenvizo.sql;

/**
 Parameter description
*/
public class ParamDescr
{
    String columnName;
    String paramName;

    public void setColumnName(String val)
    {
       columnName = val;
    }
    public String getColumnName()
    {
       return columnName;
    }

    public void setParamName(String val)
    {
       paramName = val;
    }
    public String getParamName()
    {
       return paramName;
    }

    public String toString()
    {
        return "'" + getColumnName() + "'='" + getParamName() + "'";
    }
}
