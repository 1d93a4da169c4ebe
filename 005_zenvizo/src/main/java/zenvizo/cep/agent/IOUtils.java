package zenvizo.cep.agent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers of the CEP agents.
 */
public class IOUtils
{
	/** The time as the events' dateTime property, {@code yyyy-MM-dd'T'HH:mm:ss.SSS}. */
	public static String formatTimestamp(long time)
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(time));
	}
}
