package zenvizo.cep;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The complex event processing system of the server, started as the external system "CepSystem":
 * events sent by processes are queued and handed, in order, to the listeners of the event's
 * stream. A stream is named after its event type: the class name of an event object, or the
 * {@code mapEventType} entry (or the type given) of a map event.
 */
public class CepSystem extends Thread
{
	/** Receives the events of a stream. */
	public interface Listener
	{
		void onEvent(String streamId, Object event);
	}

	private static CepSystem instance;

	final Map<String, List<Listener>> streams = new ConcurrentHashMap<String, List<Listener>>();
	final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	volatile boolean running = true;

	public CepSystem()
	{
		super("CepSystem");
		setDaemon(true);
		synchronized (CepSystem.class)
		{
			instance = this;
		}
	}

	public static synchronized CepSystem getInstance()
	{
		if (instance == null)
		{
			new CepSystem();
		}
		return instance;
	}

	public void addListener(String streamId, Listener listener)
	{
		List<Listener> l = streams.get(streamId);
		if (l == null)
		{
			l = new CopyOnWriteArrayList<Listener>();
			streams.put(streamId, l);
		}
		l.add(listener);
	}

	/** The stream the event goes to, or null if no stream takes it. */
	public String getStreamIdByEvent(Object event)
	{
		String type = typeOf(event, null);
		return type != null && streams.containsKey(type) ? type : null;
	}

	public void sendEvent(Object event)
	{
		sendEvent(event, null);
	}

	public void sendEvent(Object event, String eventType)
	{
		String type = typeOf(event, eventType);
		if (type != null)
		{
			queue.add(new Object[] { type, event });
		}
	}

	static String typeOf(Object event, String eventType)
	{
		if (event == null)
		{
			return null;
		}
		if (eventType != null)
		{
			return eventType;
		}
		if (event instanceof Map)
		{
			Object t = ((Map<?, ?>) event).get("mapEventType");
			return t == null ? null : t.toString();
		}
		return event.getClass().getSimpleName();
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				Object[] e = queue.take();
				List<Listener> l = streams.get((String) e[0]);
				if (l == null)
				{
					continue;
				}
				for (Listener listener : l)
				{
					try
					{
						listener.onEvent((String) e[0], e[1]);
					}
					catch (RuntimeException x)
					{
						System.err.println("CepSystem: listener of " + e[0] + " failed: " + x);
					}
				}
			}
			catch (InterruptedException x)
			{
				running = false;
			}
		}
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}
}
