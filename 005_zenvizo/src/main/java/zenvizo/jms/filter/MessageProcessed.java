package zenvizo.jms.filter;

import java.io.File;

/**
 * Called with the file of a message once it has been processed (acknowledged, sent, received):
 * set as "class=NAME;prop=value;..." in the onAcknowledge of a queue, "class=NAME(prop=value,...)"
 * in the ports.
 */
public interface MessageProcessed
{
	void messageProcessed(File file);
}
