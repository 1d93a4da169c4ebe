package zenvizo.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import zenvizo.util.FileContent;

/**
 * Base of the code generators: writes the generated files and copies the classes a
 * generated application needs.
 */
public class BaseGenerator {

	/** Writes a text file (default charset) into a directory, created when missing. */
	protected void save(String content, String name, String dir) throws IOException {
		save(content.getBytes(), name, dir);
	}

	/** Writes a file into a directory, created when missing. */
	protected void save(byte[] content, String name, String dir) throws IOException {
		File d = new File(dir.replace('/', File.separatorChar));
		d.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(d, name));
		try {
			fos.write(content);
		} finally {
			fos.close();
		}
	}

	/**
	 * Copies the class file of a class, as the class loader finds it, under its package
	 * path in a directory.
	 */
	protected void copyClass(String className, String dir) throws IOException {
		String path = className.replace('.', '/') + ".class";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = getClass().getClassLoader();
		InputStream in = cl.getResourceAsStream(path);
		if (in == null)
			throw new IOException(path + " not found");
		byte[] content;
		try {
			content = FileContent.getContent(in);
		} finally {
			in.close();
		}
		int slash = path.lastIndexOf('/');
		String sub = slash < 0 ? "" : path.substring(0, slash);
		save(content, path.substring(slash + 1), dir + File.separator + sub);
	}
}
