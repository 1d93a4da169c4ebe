/*
 * Looks up a value in a text file holding one pair per line, either from key to value (fileMap) or
 * from value back to key (fileMapReverse). Both delegate to map, where the only difference is
 * which side of the separator is compared and which side is returned. A file name is first
 * replaced by a path from the shared static mapFiles table when that table holds it. The first
 * matching line wins; if no line matches, the behaviour argument chooses between an exception,
 * null, the input itself or a literal default.
 */
package zenvizo.transform.mapplets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.StringTokenizer;

public class FileMapMapplet
{   

	/**
	 * Shared by every call. When set, it maps a name passed as file to the path actually opened;
	 * names absent from it are used as paths.
	 */
	public static Map<String, String> mapFiles;

	/**
	 * Names of fileMap's parameters, in order; each metaParam field carries a tag for the
	 * parameter with the same number.
	 */
	public static String fileMap_Param1 = "value";
	public static String fileMap_Param2 = "file";
	public static String fileMap_Param3 = "charset";
	public static String fileMap_metaParam3 = "CHARSET";
	public static String fileMap_Param4 = "separator";
	public static String fileMap_metaParam4 = "SEPARATOR";
	public static String fileMap_Param5 = "behaviour";
	public static String fileMap_metaParam5 = "MAP_BEHAVIOUR";
	public static String fileMap(String value, String file, String charset, String separator, String behaviour)
	{
		return map(value,file,charset,separator,behaviour, false);
	}

	public static String fileMapReverse_Param1 = "value";
	public static String fileMapReverse_Param2 = "file";
	public static String fileMapReverse_Param3 = "charset";
	public static String fileMapReverse_metaParam3 = "CHARSET";
	public static String fileMapReverse_Param4 = "separator";
	public static String fileMapReverse_metaParam4 = "SEPARATOR";
	public static String fileMapReverse_Param5 = "behaviour";
	public static String fileMapReverse_metaParam5 = "MAP_BEHAVIOUR";
	public static String fileMapReverse(String value, String file, String charset, String separator, String behaviour)
	{
		return map(value,file,charset,separator,behaviour, true);
	}

	private static String map(String value, String file, String charset, String separator, String behaviour, boolean reverse)
	{
		// A one-character separator is used as is. Null becomes the candidate list "=;", and a
		// longer string is treated as a list of candidates.
		String realSep = null;
		if (separator == null)
		{
			separator = "=;";
		}
		else if (separator.length()==1)
		{
			realSep = separator;
		}

		String result = null;
		BufferedReader in = null;

		if (mapFiles!=null)
		{
			if (mapFiles.get(file)!=null)
			{
				file = mapFiles.get(file);
			}
		}

		File f = new File(file);
		// Checked before opening, so a missing file gets its own message instead of the wrapped
		// open error.
		if (!f.exists())
		{
			throw new IllegalArgumentException("Mapping file not found "+file);
		}
		try
		{
			if (charset!=null && charset.length()!=0)
			{
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
			}
			else
			{
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			}
			String line = null;
			// Example with the default candidates: the line "F=FEMALE" finds '=' at index 1, so
			// fileMap("F") returns "FEMALE" and fileMapReverse("FEMALE") returns "F". Text after
			// the first separator is kept whole, so "a=b=c" maps "a" to "b=c".
			while ((line = in.readLine()) != null)
			{
				int sep = 0;
				// Once realSep is set here it stays fixed, so a later line using the other
				// candidate is skipped.
				if (realSep == null)
				{
					// the first candidate separator found in a line is used for the rest of the file
					for (int i = 0; i < separator.length(); i++)
					{
						String vs = Character.toString(separator.charAt(i));
						sep = line.indexOf(vs);
						if (sep != -1)
						{
							realSep = vs;
							break;
						}
					}
				}
				else
				{
					sep = line.indexOf(realSep);
				}

				if (sep == -1)
				{
					continue;
				}

				if (!reverse)
				{
					// A line without the separator has already been skipped above.
					if (value.equals(line.substring(0, sep)))
					{
						return line.substring(sep + 1);
					}
				}
				else
				{
					if (value.equals(line.substring(sep + 1)))
					{
						return line.substring(0, sep);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Read errors, an unknown charset and a null value all surface as
			// IllegalArgumentException, with the original exception as cause.
			IllegalArgumentException iax = new IllegalArgumentException(e.toString());
			iax.initCause(e);
			throw iax;
		}
		finally
		{
			try
			{
				// in is still null if the file could not be opened; the resulting exception is
				// dropped by the empty catch.
				in.close();
			}
			catch (Throwable t)
			{
			}
		}

		// Reached only when no line matched. A null behaviour falls through to the last branch and
		// yields null.
		if ("error".equalsIgnoreCase(behaviour))
		{
			throw new IllegalArgumentException("Mapping not found in file " + file + " (" + value + ")");
		}
		else if ("null".equalsIgnoreCase(behaviour))
		{
			result = null;
		}
		else if ("source".equalsIgnoreCase(behaviour))
		{
			result = value;
		}
		else
		{
			result = behaviour;
		}
		return result;
	}


	/**
	 * Arguments are file, separator and behaviour. An input line "m X" maps X forward, and any
	 * other first word maps it in reverse. Errors, such as an empty line, are printed without
	 * ending the loop.
	 */
	public static void main(String[] args) throws Exception
	{
		BufferedReader stdin = 	new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		System.out.print("map> ");
		while( (line=stdin.readLine()) != null )
		{
			try
			{
				StringTokenizer st = new StringTokenizer(line);
				if ("m".equalsIgnoreCase(st.nextToken()))
				{
					System.out.println(fileMap(st.nextToken(), args[0], null, args[1], args[2]));
				}
				else
				{
					System.out.println(fileMapReverse(st.nextToken(), args[0], null, args[1], args[2]));
				}
			}
			catch(Throwable x)
			{
				System.err.println(x);
				x.printStackTrace();
			}
			System.out.print("map> ");
		}
	}
}
