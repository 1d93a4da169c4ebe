package zenvizo.server;

import java.util.ListResourceBundle;

/**
 * Texts of the server's log records and messages, by message id.
 */
public class LogResources extends ListResourceBundle
{
	static final Object[][] contents = {
		{ "manager.started", "server started" },
		{ "manager.stopped", "server stopped" },
		{ "manager.external-started", "external system started" },
		{ "manager.jms-mdb-enabled", "message-driven beans enabled" },
		{ "manager.gateways-enabled", "gateways enabled" },
		{ "manager.supervisor-enabled", "supervisor enabled" },
		{ "manager.no-repository", "no repository database in resources.xml" },
		{ "manager.bad-sms-sender", "no SMS sender started: SMS not sent" },
		{ "outbound-port.error", "error on an outbound port" },
		{ "security.dev-license", "no valid licence for this use" },
	};

	@Override
	protected Object[][] getContents()
	{
		return contents;
	}
}
