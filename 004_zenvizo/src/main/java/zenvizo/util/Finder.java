package zenvizo.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks a file tree collecting the paths whose file name matches a glob pattern ("*.xml",
 * "log-??.txt", "*.{jar,zip}"); folders that cannot be read are skipped.
 */
public class Finder extends SimpleFileVisitor<Path>
{
	private final PathMatcher matcher;
	/** The paths found, in the order they were visited. */
	final List<String> filesFound = new ArrayList<String>();

	public Finder(String pattern) {
		matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	}

	private void check(Path file) {
		Path name = file.getFileName();
		if (name != null && matcher.matches(name)) filesFound.add(file.toString());
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		check(file);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		check(dir);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		return FileVisitResult.CONTINUE;
	}
}
