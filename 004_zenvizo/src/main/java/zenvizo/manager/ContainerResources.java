package zenvizo.manager;

import java.util.Iterator;

/**
 * The resources an execution container holds while it runs: the connections
 * (ManagedConnection) of its connectors and its other resources (JDBC connections...).
 */
public interface ContainerResources
{
    /** The connectors' managed connections held. */
    public Iterator connectors();

    /** The other resources held. */
    public Iterator resources();

    /** Drops a managed connection from the container; the mode tells how it was closed. */
    public void removeConnector(Object connection, int mode);

    /** Releases all the resources held, caches included. */
    public void releaseResources();

    /** The name of the object base handler (the bean or process) this container runs. */
    public String getObjectBaseHandler();
}
