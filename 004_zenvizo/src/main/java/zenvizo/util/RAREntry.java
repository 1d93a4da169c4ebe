package zenvizo.util;

/**
 * A file or folder listed in a RAR archive: its name and its unpacked size.
 */
public class RAREntry
{
	private final String name;
	private final long size;
	private final boolean directory;

	RAREntry(String name, long size, boolean directory) {
		this.name = name;
		this.size = size;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	/** The size once unpacked, in bytes. */
	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String toString() {
		return name;
	}
}
