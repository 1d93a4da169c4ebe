package zenvizo.jms.filter;

import java.io.File;

/**
 * Chooses files by their content: returns the matched value when the file (or the content) is
 * accepted, null otherwise.
 */
public interface DestinationFileFilter
{
	String accepted(File file);

	String accepted(String content);
}
