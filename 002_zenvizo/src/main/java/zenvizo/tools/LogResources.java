package zenvizo.tools;

import java.util.ListResourceBundle;

/**
 * Labels of the log search and report tools (LogSearch.getString), by key; a key without a label
 * is shown as it is.
 */
public class LogResources extends ListResourceBundle
{
	static final Object[][] contents = {};

	@Override
	protected Object[][] getContents()
	{
		return contents;
	}
}
