package zenvizo.util;

import java.io.File;
import java.io.IOException;

/**
 * Thrown by the file helpers when a target already exists and may not be replaced.
 */
public class FileExistsException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final File file;

	public FileExistsException(String message, File file) {
		super(message);
		this.file = file;
	}

	/** The file or folder that exists. */
	public File getFile() {
		return file;
	}
}
