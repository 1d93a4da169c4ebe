package zenvizo.server;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import zenvizo.connector.AcpIndexedRecord;

/**
 * The ACP server of server.xml's acp-server-config (its portNumber): answers the calls of the ACP
 * adapter (zenvizo.connector.AcpConnection) that the stubs of zenvizo.tools.AcpStubGenerator make,
 * as an authenticated user of the server. A call names "service.method(types)": ejbCreate makes a
 * bean of the service, kept for the connection under the session id returned
 * (acp://node:port/service#n), then "service#n.method(types)" calls the bean's method of that
 * signature in the bean's Container and ejbRemove drops it. Booleans come back as String, whole numbers as Long and other
 * numbers as Double, as the stubs read them.
 */
public class AcpServer extends Thread
{
	final ServerSocket serverSocket;
	final Map<String, Callable<Object>> services;
	final Map<String, Object> environment;
	final java.util.concurrent.atomic.AtomicInteger ids = new java.util.concurrent.atomic.AtomicInteger();

	/**
	 * The classes that a call of AcpConnection is read as (Strings aside): the call, its verb, its
	 * specific properties and its record of String, boolean and int arguments, the types of the beans' methods.
	 */
	static final List<String> CALL_CLASSES = java.util.Arrays.asList(Object[].class.getName(), Integer.class.getName(), Number.class.getName(),
			Boolean.class.getName(), HashMap.class.getName(), AcpIndexedRecord.class.getName(), java.util.ArrayList.class.getName(),
			zenvizo.connector.AcpMetaData.class.getName(), String[].class.getName());

	/**
	 * @param environment the java:comp/env names of the beans, each run in its Container
	 */
	public AcpServer(int port, Map<String, Callable<Object>> services, Map<String, Object> environment) throws java.io.IOException
	{
		super("AcpServer-" + port);
		setDaemon(true);
		serverSocket = new ServerSocket(port);
		this.services = services;
		this.environment = environment;
	}

	@Override
	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), getName() + "-" + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			}
			catch (java.io.IOException e)
			{
				// closed by shutdown
			}
		}
	}

	public void close() throws java.io.IOException
	{
		serverSocket.close();
	}

	void serve(Socket s)
	{
		Map<String, Container> beans = new HashMap<String, Container>();
		try (Socket socket = s)
		{
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream())
			{
				@Override
				protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException
				{
					if (!CALL_CLASSES.contains(desc.getName()))
					{
						throw new java.io.InvalidClassException(desc.getName(), "not a class of an ACP call");
					}
					return super.resolveClass(desc);
				}
			};
			while (true)
			{
				Object[] call = (Object[]) in.readObject();
				Object r;
				try
				{
					r = call((String) call[0], (String) call[1], (String) call[3], (AcpIndexedRecord) call[6], beans);
				}
				catch (InvocationTargetException e)
				{
					r = e.getCause();
				}
				catch (Exception e)
				{
					r = e;
				}
				out.writeObject(r);
				out.flush();
				out.reset();
			}
		}
		catch (EOFException | java.net.SocketException e)
		{
			// the client closed the connection
		}
		catch (Exception e)
		{
			System.err.println(getName() + ": " + e);
		}
	}

	AcpIndexedRecord call(String user, String password, String function, List<?> args, Map<String, Container> beans) throws Exception
	{
		if (!Manager.getInstance().getZenvizoSecurityAccess().login(user, password))
		{
			throw new AccessException("ACP login refused for user " + user);
		}
		AcpIndexedRecord r = new AcpIndexedRecord();
		if ("describe-record".equals(function))
		{
			return r;
		}
		int dot = function.lastIndexOf('.', function.indexOf('('));
		String target = function.substring(0, dot);
		String signature = function.substring(dot + 1);
		if (signature.equals("ejbCreate()"))
		{
			Callable<Object> service = services.get(target);
			if (service == null)
			{
				throw new NoSuchObjectException(target);
			}
			String id = target + "#" + ids.incrementAndGet();
			Container c = new Container(null, target, target, null, null, new HashMap<String, Object>(environment));
			c.bean = c.call(service);
			beans.put(id, c);
			r.setSessionId(Manager.getInstance().getUid("acp") + id);
			return r;
		}
		Container c = signature.equals("ejbRemove()") ? beans.remove(target) : beans.get(target);
		if (c == null)
		{
			throw new NoSuchObjectException(target);
		}
		for (Method m : c.bean.getClass().getMethods())
		{
			StringBuilder sb = new StringBuilder(m.getName()).append('(');
			for (Class<?> t : m.getParameterTypes())
			{
				sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(t.getTypeName());
			}
			if (sb.append(')').toString().equals(signature))
			{
				Object o = c.call(() -> m.invoke(c.bean, args == null ? new Object[0] : args.toArray()));
				if (m.getReturnType() != void.class)
				{
					r.add(o instanceof Boolean ? o.toString() : o instanceof Float || o instanceof Double ? (Object) ((Number) o).doubleValue()
							: o instanceof Number ? (Object) ((Number) o).longValue() : o);
				}
				return r;
			}
		}
		if (signature.equals("ejbRemove()"))
		{
			return r;
		}
		throw new NoSuchMethodException(target + "." + signature);
	}
}
