package zenvizo.transform.mapplets;

import java.util.ListResourceBundle;

/**
 * The descriptions of the system mapplets that SystemMappletManager shows, by
 * "Key.method"; a mapplet without an entry has no description.
 */
public class SystemMapplets extends ListResourceBundle {

	static final Object[][] contents = {
		{"Convert.toAscii", "The text without accents nor characters outside ASCII"},
	};

	protected Object[][] getContents() {
		return contents;
	}
}
