package zenvizo.connector;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

import zenvizo.connector.cci.PropertyMappedRecord;

/**
 * The connection factory of the TCP adapter, bound in JNDI (eis/...): its connections are
 * SocketConnection handles, its records MessageIndexedRecord.
 */
public class SocketConnectionFactory implements ConnectionFactory, RecordFactory
{
	private static final long serialVersionUID = 1L;

	final SocketManagedConnectionFactory mcf;
	final transient ConnectionManager cm;
	Reference reference;

	public SocketConnectionFactory(SocketManagedConnectionFactory mcf, ConnectionManager cm)
	{
		this.mcf = mcf;
		this.cm = cm;
	}

	public Connection getConnection() throws ResourceException
	{
		return (Connection) cm.allocateConnection(mcf, null);
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		return getConnection();
	}

	public RecordFactory getRecordFactory() throws ResourceException
	{
		return this;
	}

	public IndexedRecord createIndexedRecord(String name) throws ResourceException
	{
		MessageIndexedRecord r = new MessageIndexedRecord();
		r.setRecordName(name);
		return r;
	}

	public MappedRecord createMappedRecord(String name) throws ResourceException
	{
		PropertyMappedRecord r = new PropertyMappedRecord();
		r.setRecordName(name);
		return r;
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("metadata");
	}

	public void setReference(Reference reference)
	{
		this.reference = reference;
	}

	public Reference getReference()
	{
		return reference;
	}
}
