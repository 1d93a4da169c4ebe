package zenvizo.util;

/**
 * An object that FastObjectLoader loads from a file, told when it was loaded and when its source
 * was last changed, so that it can tell whether it must be loaded again.
 */
public interface LoadedObject
{
	void setLoadTime(long time);

	long getLoadTime();

	void setLastModified(long time);

	long getLastModified();
}
