package zenvizo.server;

/**
 * An SMS gateway the server sends notifications through; configured as an external system of
 * server.xml.
 */
public interface SmsSender
{
	void sendSms(String receivers, String message) throws Exception;
}
