package zenvizo.connector;

import java.util.ListResourceBundle;

/**
 * The messages the connectors log, by key.
 */
public class LogResources extends ListResourceBundle
{
	static final Object[][] CONTENTS = {
		{ "connect", "connected to {0}" },
		{ "disconnect", "disconnected from {0}" },
		{ "connect.error", "cannot connect to {0} : {1}" },
		{ "listen", "listening on {0}" },
		{ "request", "request received from {0}" },
		{ "reply", "reply sent to {0}" },
		{ "endpoint.error", "endpoint {0} failed : {1}" },
	};

	@Override
	protected Object[][] getContents()
	{
		return CONTENTS;
	}
}
