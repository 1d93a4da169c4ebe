package zenvizo.jms.server;

import java.io.Serializable;

import javax.jms.Destination;

/**
 * A JeeFS destination: a name, whose messages are files in a folder of the broker.
 */
public abstract class FSDestination implements Destination, Serializable
{
	private static final long serialVersionUID = 1L;

	final String name;

	protected FSDestination(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** "queue:NAME" or "topic:NAME", as message headers store it */
	public abstract String toURI();

	/** the destination that toURI() gave, or null */
	public static FSDestination fromURI(String uri) {
		if (uri == null)
			return null;
		if (uri.startsWith("queue:"))
			return new FSQueue(uri.substring(6));
		if (uri.startsWith("topic:"))
			return new FSTopic(uri.substring(6));
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((FSDestination) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return toURI();
	}
}
