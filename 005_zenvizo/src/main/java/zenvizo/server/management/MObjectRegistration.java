package zenvizo.server.management;

/**
 * The server's managed objects, rooted at its J2EEServer.
 */
public class MObjectRegistration
{
	final J2EEServer j2eeServer;

	public MObjectRegistration(J2EEServer j2eeServer)
	{
		this.j2eeServer = j2eeServer;
	}

	public J2EEServer getJ2EEServer()
	{
		return j2eeServer;
	}
}
