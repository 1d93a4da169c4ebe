package zenvizo.connector;

import java.io.UnsupportedEncodingException;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;

import zenvizo.connector.cci.SynchroInteractionSpec;

/**
 * A connection of the TCP adapter. Its interaction writes each element of the input record
 * (String, in the adapter's character set, or byte[]) and, for SYNC_SEND_RECEIVE, returns the
 * reply as a one-element record (String).
 */
public class SocketConnection implements Connection
{
	SocketManagedConnectionFactory.ManagedSocket mc;
	boolean closed;

	SocketConnection(SocketManagedConnectionFactory.ManagedSocket mc)
	{
		this.mc = mc;
	}

	public Interaction createInteraction() throws ResourceException
	{
		if (closed) throw new ResourceException("connection closed");
		return new SocketInteraction();
	}

	public void close() throws ResourceException
	{
		if (closed) return;
		closed = true;
		mc.fireConnectionClosed(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		throw new NotSupportedException("local transaction");
	}

	public ConnectionMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("metadata");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
		throw new NotSupportedException("result set");
	}

	class SocketInteraction implements Interaction
	{
		public Record execute(InteractionSpec spec, Record input) throws ResourceException
		{
			MessageIndexedRecord out = new MessageIndexedRecord();
			out.setRecordName(input == null ? null : input.getRecordName());
			execute(spec, input, out);
			return out;
		}

		public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
		{
			int verb = SynchroInteractionSpec.SYNC_SEND_RECEIVE;
			int timeout = 0;
			if (spec instanceof SynchroInteractionSpec)
			{
				verb = ((SynchroInteractionSpec) spec).getInteractionVerb();
				timeout = ((SynchroInteractionSpec) spec).getExecutionTimeout();
			}
			String cs = mc.mcf.characterSet == null ? "ISO-8859-1" : mc.mcf.characterSet;
			try
			{
				byte[] reply = null;
				if (verb == SynchroInteractionSpec.SYNC_RECEIVE) reply = mc.exchange(null, true, timeout);
				else
				{
					IndexedRecord in = (IndexedRecord) input;
					for (int i = 0; in != null && i < in.size(); i++)
					{
						Object o = in.get(i);
						byte[] b = o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes(cs);
						reply = mc.exchange(b, verb == SynchroInteractionSpec.SYNC_SEND_RECEIVE && i == in.size() - 1, timeout);
					}
				}
				if (reply == null) return false;
				((IndexedRecord) output).add(new String(reply, cs));
				return true;
			}
			catch (UnsupportedEncodingException e)
			{
				throw new ResourceException(cs + " : " + e);
			}
		}

		public Connection getConnection()
		{
			return SocketConnection.this;
		}

		public void close()
		{
		}

		public ResourceWarning getWarnings()
		{
			return null;
		}

		public void clearWarnings()
		{
		}
	}
}
