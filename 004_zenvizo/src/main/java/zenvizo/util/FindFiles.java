/*
 * Walks a directory tree with Files.walkFileTree, passing each visit to a Finder built from the
 * pattern, and returns the paths collected in its filesFound; main prints them.
 */
package zenvizo.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@ClassVersion(date = "16/10/2019", reason = "First version")
public class FindFiles
{
	public static String[] find(String dir, String pattern) throws IOException
	{
		Path startingDir = Paths.get(dir);
		Finder finder = new Finder(pattern);
		Files.walkFileTree(startingDir, finder);
		
		// No match yields null rather than an empty array, so callers, main included, must test
		// for null.
		if (finder.filesFound.size() == 0)
			return null;
		
		return finder.filesFound.toArray(new String[finder.filesFound.size()]);
	}
	
	static void usage() {
		System.err.println("java zenvizo.util.FindFiles <path> -name \"<glob_pattern>\"");
		System.exit(-1);
	}

	public static void main(String[] args) throws IOException 
	{
		if (args.length < 3 || !args[1].equals("-name")) 
		{
			usage();
		}

		String files[] = find(args[0], args[2]);
		if (files == null)
				System.out.println("No files found matching "+args[2]+" in "+args[0]);
		else
			for (String f : files)
				System.out.println(f);
	}
}
