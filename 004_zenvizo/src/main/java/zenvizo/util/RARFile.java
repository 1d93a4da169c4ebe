package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

/**
 * The list of the entries of a RAR archive (read with junrar, RAR 4 format), as ZipFile lists a
 * zip's.
 */
public class RARFile
{
	private final List<RAREntry> entries = new ArrayList<RAREntry>();

	public RARFile(File file) throws IOException {
		try {
			Archive archive = new Archive(file);
			try {
				for (FileHeader fh : archive.getFileHeaders())
					entries.add(new RAREntry(fh.getFileName(), fh.getFullUnpackSize(), fh.isDirectory()));
			} finally {
				archive.close();
			}
		} catch (RarException e) {
			throw new IOException("not a readable RAR archive: " + file + " (" + e + ")", e);
		}
	}

	public Enumeration<RAREntry> entries() {
		return Collections.enumeration(entries);
	}

	public int size() {
		return entries.size();
	}
}
