package zenvizo.connector.cci;

/**
 * The listener type of the message-driven beans that an inbound resource adapter calls: the
 * request is handed to the bean, its return value is the reply sent back to the caller.
 */
public interface RequestReply
{
	Object onRequest(Object request) throws Exception;
}
