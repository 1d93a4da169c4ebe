/*
 * Runs the superclass's record engine outside a container, feeding it connection, repository
 * directory and debug flag from fields the constructors set. Each constructor then calls ejbCreate
 * and rethrows a CreateException as an IllegalArgumentException that keeps the original as its
 * cause. The two record getters hand out clones of the superclass's records.
 */
package zenvizo.record;

import java.util.MissingResourceException;

import zenvizo.server.deploy.runtime.JdbcResource;

public class DataEngineStandalone extends DataEngineEJB
{

    /**
     * Set only by the String constructor; getRepositoryDir throws while it is null.
     */
    String repositoryDir;
    boolean debug;
    /**
     * When set, it is preferred over the inherited connection field.
     */
    javax.sql.DataSource repository;

    public DataEngineStandalone()
    {
        try
        {
            ejbCreate();
        }
        catch (javax.ejb.CreateException x)
        {
            // initCause keeps the original CreateException reachable from the thrown exception.
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        }
    }

    public DataEngineStandalone(java.sql.Connection con, boolean dbg)
    {
        // The fields are assigned before ejbCreate, so they are already in place while it runs.
        connection = con;
        debug = dbg;
        try
        {
            ejbCreate();
        }
        catch (javax.ejb.CreateException x)
        {
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        }
    }

    public DataEngineStandalone(javax.sql.DataSource ds, boolean dbg)
    {
        repository = ds;
        debug = dbg;
        try
        {
            ejbCreate();
        }
        catch (javax.ejb.CreateException x)
        {
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        }
    }

    public DataEngineStandalone(String dir, boolean dbg)
    {
        repositoryDir = dir;
        debug = dbg;
        try
        {
            ejbCreate();
        }
        catch (javax.ejb.CreateException x)
        {
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        }
    }

    /**
     * A data source gives a new connection on each call. Otherwise the single inherited connection
     * is returned each time, and a NullPointerException is thrown if there is none.
     */
    protected java.sql.Connection getConnection()
            throws Exception
    {
        if (repository != null)
            return repository.getConnection();

        if (connection == null)
            throw new NullPointerException("No JDBC Connection provided");
        return connection;
    }

    protected String getRepositoryDir() throws Exception
    {
        if (repositoryDir == null)
            throw new NullPointerException("No repository directory provided");
        return repositoryDir;
    }

    protected boolean getDebug() throws Exception
    {
        return debug;
    }

    /**
     * Returns a clone instead of the instance the superclass returned, so each caller gets its own
     * copy to modify.
     */
    public javax.resource.cci.MappedRecord getDomMappedRecord(String type, String key)
            throws MissingResourceException
    {
        DomMappedRecordImpl rec = (DomMappedRecordImpl) super.getDomMappedRecord(type, key);
        return (javax.resource.cci.MappedRecord) rec.clone();
    }

    public javax.resource.cci.IndexedRecord getDomIndexedRecord(String type, String key)
            throws MissingResourceException
    {
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl) super.getDomIndexedRecord(type, key);
        return (javax.resource.cci.IndexedRecord) rec.clone();
    }

    public static void main(String[] args) throws Exception
    {
    }


    /**
     * Follows the same loading steps as DataEngineImpl.createConnection(String), calling
     * StandaloneContext.prepareEnv without first creating an instance.
     */
    public static java.sql.Connection createConnection(String conf) throws Exception
    {
        byte[] xml = zenvizo.util.FileContent.getContent(conf);
        zenvizo.convert.XMLJava conv = new zenvizo.convert.XMLJava();
        conv.setFormat("package.1=zenvizo.server.deploy.runtime");
        JdbcResource res = (JdbcResource) conv.convert(xml);
        java.util.Properties prop = new java.util.Properties();
        Object drv = zenvizo.sql.StandaloneContext.prepareEnv(res, (String) null, prop);
        if (drv instanceof javax.sql.DataSource)
            return ((javax.sql.DataSource) drv).getConnection();
        else
        {
            java.sql.Driver driver = (java.sql.Driver) drv;
            String driverUrl = (String) prop.remove("driver-url");
            return driver.connect(driverUrl, prop);
        }
    }

}
