package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * zenvizo-ra.xml.
 */
public class ZenvizoRa implements Serializable
{
	private static final long serialVersionUID = 1L;

	RtConnector[] rtConnector;

	public RtConnector[] getRtConnector()
	{
		return rtConnector;
	}

	public void setRtConnector(RtConnector[] rtConnector)
	{
		this.rtConnector = rtConnector;
	}

	public RtConnector getRtConnector(String jndiName)
	{
		for (int i = 0; rtConnector != null && i < rtConnector.length; i++)
			if (jndiName != null && jndiName.equals(rtConnector[i].getJndiName())) return rtConnector[i];
		return null;
	}
}
