package zenvizo.server.resource;

import org.apache.axis.client.Stub;

/**
 * Base class of the Axis client stubs that the server generates for web service ports; processes
 * set credentials, timeout, SOAP headers and attachments on it through Axis' Stub.
 */
public abstract class AxisStub extends Stub
{
	private static final long serialVersionUID = 1L;
}
