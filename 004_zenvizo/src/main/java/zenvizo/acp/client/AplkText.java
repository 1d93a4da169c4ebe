package zenvizo.acp.client;

import java.util.ListResourceBundle;

/**
 * The texts of the error codes of the ALPAGE dialog (the session's bundle).
 */
public class AplkText extends ListResourceBundle {

	static final Object[][] contents = {
		{"-8", "Session refused by the server"},
		{"-9", "Session ended by the server"},
		{"-54", "Communication error with the server"},
		{"-256", "Data too long for a message"},
		{"-257", "No data at this position"},
		{"-300", "Message already in use for another kind of message"},
		{"-350", "No service name"},
		{"-351", "The service is not waiting for a message"},
		{"-352", "Empty message"},
		{"-353", "Only data or an error notice can be sent now"},
		{"-354", "A confirmation is awaited"},
		{"-355", "The service is ended"},
		{"-356", "No session"},
		{"-357", "The session is already used by a service"},
		{"-500", "Error notice from the server"},
	};

	protected Object[][] getContents() {
		return contents;
	}
}
