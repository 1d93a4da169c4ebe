package zenvizo.jms.gw;

/**
 * A gateway side that is an IBM i (AS/400) data queue: path "/QSYS.LIB/LIB.LIB/QUEUE.DTAQ" on
 * the host of the url "as400://host", with user and password.
 */
public class DataQueueEndpointDefinition extends EndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String path;

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
}
