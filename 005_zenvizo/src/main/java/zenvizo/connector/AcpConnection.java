package zenvizo.connector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

import zenvizo.connector.cci.AcpInteractionSpec;

/**
 * A connection of the ACP adapter. A call writes, serialized, the user, password, service,
 * function, verb, specific properties and the argument record, and reads back the result record
 * (AcpIndexedRecord) or the exception the server threw.
 */
public class AcpConnection implements javax.resource.cci.Connection
{
	Managed mc;
	boolean closed;

	AcpConnection(Managed mc)
	{
		this.mc = mc;
	}

	public Interaction createInteraction() throws ResourceException
	{
		if (closed) throw new ResourceException("connection closed");
		return new Interaction()
		{
			public Record execute(InteractionSpec spec, Record input) throws ResourceException
			{
				return mc.call((AcpInteractionSpec) spec, (AcpIndexedRecord) input);
			}

			public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
			{
				AcpIndexedRecord r = mc.call((AcpInteractionSpec) spec, (AcpIndexedRecord) input);
				if (r == null) return false;
				((AcpIndexedRecord) output).addAll(r);
				return true;
			}

			public javax.resource.cci.Connection getConnection()
			{
				return AcpConnection.this;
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
		};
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

	/**
	 * The socket to the ACP server.
	 */
	static class Managed extends AbstractManagedConnection
	{
		final AcpManagedConnectionFactory mcf;
		Socket socket;
		ObjectOutputStream out;
		ObjectInputStream in;

		Managed(AcpManagedConnectionFactory mcf)
		{
			this.mcf = mcf;
			userName = mcf.userName;
			deviceName = mcf.connectionURL;
			logWriter = mcf.logWriter;
			if (logWriter == null && mcf.debug != null && mcf.debug.startsWith("file:"))
			{
				try
				{
					logWriter = new PrintWriter(new FileOutputStream(mcf.debug.substring(5), true), true);
				}
				catch (IOException e)
				{
				}
			}
		}

		public Object getConnection(Subject subject, ConnectionRequestInfo cri)
		{
			return new AcpConnection(this);
		}

		synchronized AcpIndexedRecord call(AcpInteractionSpec spec, AcpIndexedRecord input) throws ResourceException
		{
			try
			{
				if (socket == null)
				{
					URI u = new URI(mcf.connectionURL);
					socket = new Socket();
					socket.connect(new InetSocketAddress(u.getHost(), u.getPort()), 10000);
					out = new ObjectOutputStream(socket.getOutputStream());
					out.flush();
					in = new ObjectInputStream(socket.getInputStream());
					log("connected");
				}
				socket.setSoTimeout(spec.getExecutionTimeout());
				String service = new URI(mcf.connectionURL).getPath();
				out.reset();
				out.writeObject(new Object[] { mcf.userName, mcf.password, service, spec.getFunctionName(), Integer.valueOf(spec.getInteractionVerb()), mcf.specificProperties, input });
				out.flush();
				log("call " + spec.getFunctionName());
				Object r = in.readObject();
				if (r instanceof Exception)
				{
					ResourceException rx = new ResourceException(spec.getFunctionName() + " : " + r);
					rx.setLinkedException((Exception) r);
					throw rx;
				}
				return (AcpIndexedRecord) r;
			}
			catch (ResourceException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				destroy();
				CommException cx = new CommException(mcf.connectionURL + " : " + e);
				cx.setLinkedException(e);
				fireConnectionError(cx);
				throw cx;
			}
		}

		public void associateConnection(Object handle)
		{
			((AcpConnection) handle).mc = this;
		}

		public void cleanup()
		{
		}

		public synchronized void destroy()
		{
			try
			{
				if (socket != null) socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
		}
	}
}
