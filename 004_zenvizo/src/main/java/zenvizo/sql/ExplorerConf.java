package zenvizo.sql;

import zenvizo.server.deploy.runtime.JdbcResource;

/**
 * What DBExplorer explores, read from an XML file: the JDBC resource, and the schema,
 * catalog and table type that narrow the tables listed.
 */
public class ExplorerConf
{
    JdbcResource jdbcResource;
    String schema;
    String catalog;
    String tableType;

    public void setJdbcResource(JdbcResource val)
    {
        jdbcResource = val;
    }

    public JdbcResource getJdbcResource()
    {
        return jdbcResource;
    }

    public void setSchema(String val)
    {
        schema = val;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setCatalog(String val)
    {
        catalog = val;
    }

    public String getCatalog()
    {
        return catalog;
    }

    /** A table type as the driver names it (TABLE, VIEW...), or null for all. */
    public void setTableType(String val)
    {
        tableType = val;
    }

    public String getTableType()
    {
        return tableType;
    }
}
