package zenvizo.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One licence of the licence file (conf/license.xml): the category (type) and name it grants, the
 * number of sessions, its end date ({@code dd/MM/yyyy}, or {@code --/--/--} for none) and the key
 * the licence server made for it.
 */
public class License
{
	String type, name, date, key;
	int maxConcurentSession;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public int getMaxConcurentSession() { return maxConcurentSession; }
	public void setMaxConcurentSession(int maxConcurentSession) { this.maxConcurentSession = maxConcurentSession; }

	/**
	 * The time until which the licence is valid (the end of its date), or 0 if the date can't be
	 * read; Long.MAX_VALUE for a licence without end date.
	 */
	public long getValidity()
	{
		if ("--/--/--".equals(date))
		{
			return Long.MAX_VALUE;
		}
		try
		{
			return new SimpleDateFormat("dd/MM/yyyy").parse(date).getTime() + 24L * 3600 * 1000 - 1;
		}
		catch (ParseException | NullPointerException x)
		{
			return 0;
		}
	}
}
