package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files: "Copy [-r] source... target". With several sources, or -r and a folder, the
 * target is a folder (made when missing); -r copies folders with all they hold.
 */
public class Copy
{
	static void usage() {
		System.err.println("usage: java zenvizo.util.Copy [-r] <source>... <target>");
	}

	public static void main(String[] args) throws IOException {
		boolean recursive = false;
		int first = 0;
		if (args.length > 0 && "-r".equals(args[0])) {
			recursive = true;
			first = 1;
		}
		if (args.length - first < 2) {
			usage();
			throw new IllegalArgumentException("Copy needs a source and a target");
		}
		File target = new File(args[args.length - 1]);
		int n = args.length - 1 - first;
		for (int i = first; i < args.length - 1; i++) {
			File src = new File(args[i]);
			if (!src.exists()) throw new IOException("no such file: " + src);
			File dest = n > 1 || target.isDirectory() ? new File(target, src.getName()) : target;
			copy(src, dest, recursive);
		}
	}

	/** Copies a file, or with recursive a folder and all it holds, onto dest. */
	static void copy(File src, File dest, boolean recursive) throws IOException {
		if (src.isDirectory()) {
			if (!recursive) throw new IOException(src + " is a folder (use -r)");
			if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot make folder " + dest);
			String[] names = src.list();
			if (names != null) for (String name : names) copy(new File(src, name), new File(dest, name), true);
		} else {
			File parent = dest.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot make folder " + parent);
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
}
