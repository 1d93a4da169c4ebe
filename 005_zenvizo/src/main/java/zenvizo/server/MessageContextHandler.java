package zenvizo.server;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * The Axis handler put in the request flow of the services that publish beans: it hands the SOAP
 * message context of the request to the bean called next by this thread (SessionContainer).
 */
public class MessageContextHandler extends BasicHandler
{
	private static final long serialVersionUID = 1L;

	public void invoke(MessageContext mc) throws AxisFault
	{
		SessionContainer.setIncomingMessageContext(new JaxrpcMessageContext(mc));
	}
}
