package zenvizo.adt;

import java.io.Serializable;

/**
 * The servers known to the development tool (servers/adt-servers.xml).
 */
public class ADTContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	ADTServer[] aDTServers = new ADTServer[0];

	public ADTServer[] getADTServers() { return aDTServers; }
	public void setADTServers(ADTServer[] servers) { aDTServers = servers == null ? new ADTServer[0] : servers; }

	public void addADTServer(ADTServer server)
	{
		ADTServer[] s = new ADTServer[aDTServers.length + 1];
		System.arraycopy(aDTServers, 0, s, 0, aDTServers.length);
		s[aDTServers.length] = server;
		aDTServers = s;
	}
}
