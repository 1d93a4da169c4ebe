package zenvizo.server;

/**
 * A web service endpoint that publishes a session bean (found by its JNDI name) at a location;
 * the container initializes it, runs it in a thread of its own and halts it at undeployment.
 */
public interface ServiceEndpointProxy extends Runnable
{
	void setJndiName(String jndiName);

	void setLocation(String location);

	String getLocation();

	void initialize() throws Exception;

	void halt();

	void destroy();
}
