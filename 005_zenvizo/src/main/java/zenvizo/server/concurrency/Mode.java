package zenvizo.server.concurrency;

/**
 * Lock modes: any number of readers, or one writer.
 */
public enum Mode
{
	Read,
	Write
}
