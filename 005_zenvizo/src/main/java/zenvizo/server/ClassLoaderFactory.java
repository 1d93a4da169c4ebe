/*
 * Builds URL class paths for the server and client from directories under the zenvizo.home and
 * zenvizo.base system properties, and provides helpers that print or render a class loader's URLs.
 * createServerClassPath collects entries in this order: exploded class directories, then .jar and
 * .zip files from the library directories, then the extend.zenvizo.classpath entries. The two
 * loader factories wrap that list in a URLClassLoader; the client one first appends client
 * directories. The static path arrays are fixed state shared by these methods, and both properties
 * must be set or an IllegalStateException is thrown.
 */
package zenvizo.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;

/**
 * Builds class paths from ${zenvizo.home} and ${zenvizo.base}; relative entries under clsPaths and
 * archPaths are resolved from home, the Spec ones from base.
 */
@ClassVersion(date={"08/10/2013","23/06/2015","25/09/2017","09/01/2019"},reason={
"added 2 system props to add lib directories : zenvizo.lib.additional, zenvizo.lib.additional.base containing a list of jar directories separated by ,."+
" I must be either an absolute path or a relative one from home or base.",
"parseSystemProperty(local, because boot.jar) for each zenvizo.lib.additional entries",
"Added classLoaderToString() contextClassLoaderToString()",
"correction : utilisation du path.separator systeme pour analyser le classpath etendu",
})    
public class ClassLoaderFactory 
{
	// Exploded class directories resolved from home; common/classes appears here and again in
	// clsSpecPaths, so when home and base differ both copies are added, the home one first.
	static final String[] clsPaths = { "classes" , "common/classes" };
	/** Paths to .jar files directories.*/
	static final String[] archPaths = { "lib" , "common/lib" };

	/** Paths to exploded archive directories.*/
	static final String[] clsSpecPaths = { "common/classes" };
	/** Paths to .jar files directories.*/
	static final String[] archSpecPaths = {"common/lib"};


	// No parent is passed, so the new loader delegates to the system class loader before searching
	// these URLs in list order.
	public static ClassLoader createServerClassLoader() throws Exception
	{
		ArrayList list=createServerClassPath();
		URL[] array=(URL[])list.toArray(new URL[list.size()]);
		return new URLClassLoader(array);
	}
	/**
	 * 
	 * @return Client ClassLoader
	 */
	public static ClassLoader createClientClassLoader()throws Exception
	{
		// Starts from the server class path and appends client/classes and client/lib jars under
		// ${zenvizo.home}.
		ArrayList list=createServerClassPath();
		StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.home"));
		sb.append("/client/classes");
		File dir=new File(sb.toString().replace('/', File.separatorChar));
		// Added after every server entry, so a class present on both paths is found in the server
		// entry first.
		if (dir.exists() && dir.isDirectory())
		{
			list.add(dir.toURL());
		}
		sb=new StringBuffer(System.getProperty("zenvizo.home"));
		sb.append("/client/lib");
		dir=new File(sb.toString().replace('/', File.separatorChar));
		if (dir.exists() && dir.isDirectory())
		{
			// Jars here are added in raw listing order without sorting, and only names ending in
			// lowercase ".jar" match, unlike the server library directories, which also accept
			// .zip.
			File[] content=dir.listFiles();
			for (int i=0;i<content.length;i++)
		    {
				if(!content[i].isFile())
				{
					continue;
				}
				if(content[i].getName().endsWith(".jar"))
				{
					list.add(content[i].toURI().toURL());
				}
		    }
		}
		// Here zenvizo.lib.additional is taken as a single directory, not split on commas as
		// createServerClassPath does.
		String plus=System.getProperty("zenvizo.lib.additional");
		if(plus!=null)
		{
			dir=new File(plus);
			// optional classpath entry: ignored if it does not exist
			if (dir.exists() && dir.isDirectory())
			{
				File[] content=dir.listFiles();
				for (int i=0;i<content.length;i++)
			    {
					if(!content[i].isFile())
					{
						continue;
					}
					if(content[i].getName().endsWith(".jar"))
					{
						list.add(content[i].toURI().toURL());
					}
			    }
			}
		}
		URL[] array=(URL[])list.toArray(new URL[list.size()]);
		return new URLClassLoader(array);
	}
	// Result order with home /h and base /b: /h/classes, /h/common/classes, /b/common/classes,
	// then the jars of /h/lib, /h/common/lib, the additional home entries, /b/common/lib, the
	// additional base entries, and finally the extended entries. Missing or unreadable directories
	// are skipped.
	public static ArrayList createServerClassPath()throws Exception
	{
		String[] allArchPaths=archPaths;
		String[] allArchSpecPaths=archSpecPaths;
		// Each comma-separated entry may use ${/} and ${key}; relative entries are later resolved
		// from ${zenvizo.home}, e.g. "ext${/}lib" becomes home/ext/lib.
		String plus=System.getProperty("zenvizo.lib.additional");
		if(plus!=null)
		{
			ArrayList<String> all=new ArrayList<String>();
			for(String path:archPaths)
			{
				all.add(path);
			}
			// StringTokenizer drops empty tokens, so "a,,b" yields two entries; spaces around
			// commas are kept as part of the path.
			StringTokenizer st=new StringTokenizer(plus,",");
			while(st.hasMoreTokens())
			{
				all.add(parseSystemProperty(st.nextToken()));
			}
			allArchPaths=all.toArray(new String[all.size()]);
		}
		// Same as above, but relative entries are resolved from ${zenvizo.base}.
		plus=System.getProperty("zenvizo.lib.additional.base");
		if(plus!=null)
		{
			StringTokenizer st=new StringTokenizer(plus,",");
			ArrayList<String> all=new ArrayList<String>();
			for(String path:archSpecPaths)
			{
				all.add(path);
			}
			while(st.hasMoreTokens())
			{
				all.add(parseSystemProperty(st.nextToken()));
			}
			allArchSpecPaths=all.toArray(new String[all.size()]);
		}
		// unpacked has a fixed size, while arch grows with the additional entries gathered above.
		File[] unpacked = new File[clsPaths.length+clsSpecPaths.length];
		File[] arch = new File[allArchPaths.length+allArchSpecPaths.length];

		String zenvizoHome=System.getProperty("zenvizo.home");
		String zenvizoBase=System.getProperty("zenvizo.base");
		String extended=System.getProperty("extend.zenvizo.classpath");
		
		// Both properties are needed because entries resolve against home or base depending on
		// which array they came from.
		if(zenvizoHome!=null && zenvizoBase!=null)
		{
			int off=0;
			for(int i=0;i<clsPaths.length;i++)
			{
				StringBuffer sb=new StringBuffer();
				File f=new File(clsPaths[i].replace('/', File.separatorChar)); 
				if(!f.isAbsolute())
				{
					// The absolute test is done on the entry itself, so "/opt/lib" is kept as is
					// while "lib" becomes home + separator + "lib".
					sb.append(zenvizoHome.replace('/', File.separatorChar)).append(File.separatorChar);
				}
				sb.append(clsPaths[i].replace('/', File.separatorChar));	            	
				unpacked[i] = new File(sb.toString());
			}

			off=clsPaths.length;
			for(int i=0;i<clsSpecPaths.length;i++)
			{
				StringBuffer sb=new StringBuffer();
				File f=new File(clsSpecPaths[i].replace('/', File.separatorChar)); 
				if(!f.isAbsolute())
				{
					sb.append(zenvizoBase.replace('/', File.separatorChar)).append(File.separatorChar);
				}
				sb.append(clsSpecPaths[i].replace('/', File.separatorChar));	            		            		
				unpacked[i+off]=new File(sb.toString());
			}

			for(int i=0;i<allArchPaths.length;i++)
			{
				StringBuffer sb=new StringBuffer();
				File f=new File(allArchPaths[i].replace('/', File.separatorChar)); 
				if(!f.isAbsolute())
				{
					sb.append(zenvizoHome.replace('/', File.separatorChar)).append(File.separatorChar);
				}
				sb.append(allArchPaths[i].replace('/', File.separatorChar));	      	            		
				arch[i]=new File(sb.toString());
			}

			off=allArchPaths.length;
			for(int i=0;i<allArchSpecPaths.length;i++)
			{
				StringBuffer sb=new StringBuffer();
				File f=new File(allArchSpecPaths[i].replace('/', File.separatorChar)); 
				if(!f.isAbsolute())
				{
					sb.append(zenvizoBase.replace('/', File.separatorChar)).append(File.separatorChar);
				}
				sb.append(allArchSpecPaths[i].replace('/', File.separatorChar));	      	            		            		            		
				arch[i+off]=new File(sb.toString());
			}

			ArrayList list = new ArrayList();
			if ( unpacked != null )
			{
				for ( int i=0 ; i<unpacked.length ; i++)
				{
					File file=unpacked[i];
					// Class directories that do not exist, are not directories, or cannot be read
					// are silently dropped.
					if ( (!file.isDirectory()) || (!file.exists()) || (!file.canRead()) )
					{
						continue;
					}
					list.add(file.toURI().toURL());
				}
			}
			if ( arch != null)
			{
				for ( int i=0 ; i<arch.length ; i++)
				{
					File directory=arch[i];
					if ( (!directory.isDirectory()) || (!directory.exists()) || (!directory.canRead()) )
					{
						continue;
					}
					String[] filenames = directory.list();

					// Names are sorted with FileComparator in NAME_ASC mode before filtering, so
					// the jar order follows that comparator rather than the raw listing order.
					Arrays.sort(filenames, new FileComparator(directory,FileComparator.NAME_ASC));
					for(int j=0;j < filenames.length;j++)
					{
						// Lowercasing serves only the extension test, so "A.JAR" matches; the File
						// is built from the original name.
						String filename=filenames[j].toLowerCase();
						if(filename.endsWith(".jar")||filename.endsWith(".zip"))
						{
							File file = new File(directory,filenames[j]);
							list.add(file.toURI().toURL());
						}
					}
				}
			}
			if ( extended != null )
			{
				// Split on the platform path separator (":" or ";"); entries are used as given,
				// not resolved from home or base, and may be files or directories, skipping any
				// that do not exist.
				StringTokenizer st=new StringTokenizer(extended,System.getProperty("path.separator"));
				while(st.hasMoreTokens())
				{
					String tok=st.nextToken();
					File file = new File(tok);
					if(!file.exists())
					{
						continue;
					}
					list.add(file.toURI().toURL());
				}
			}
			return list;
		}
		else
		{
			// Reached when either property is unset; the exception propagates out of both loader
			// factories.
			System.err.println("zenvizo.home or zenvizo.base not set, exiting!");
			IllegalStateException illegalState=new IllegalStateException("zenvizo.home not set, exiting!");
			illegalState.printStackTrace();
			throw illegalState;
		}
	}

	public static void printThreadClassPath()
	{
		// Runs the context class loader lookup inside doPrivileged, so that under a security
		// manager this class's own permissions apply.
		AccessController.doPrivileged(
				new PrivilegedAction()
				{
					public Object run()
					{
						Thread current=Thread.currentThread();
						ClassLoaderFactory.printClassPath(current.toString(), current.getContextClassLoader());
						return null;
					}
				});
	}
	// Prints the loader's own URLs if it is a URLClassLoader, then walks getParent() until null,
	// printing every parent and the URLs of those that are URLClassLoaders.
	public static void printClassPath(String label,ClassLoader cl)
	{
		System.err.println(label +" : "+cl);
		URL[] urls=null;
		if(!(cl instanceof URLClassLoader))
		{
			System.err.println(label+" not an URLClassLoader");
		}
		else
		{
			urls=((URLClassLoader)cl).getURLs();
			for(int i=0;i<urls.length;i++)
			{
				System.err.println("\t"+urls[i]);
			}					
		}
		while(true)
		{
			cl=cl.getParent();
			if(cl==null)
			{
				System.err.println("No more parents.");
				return;
			}
			System.err.println("parent : "+cl);
			if(!(cl instanceof URLClassLoader))
			{
				continue;
			}
			urls=((URLClassLoader)cl).getURLs();
			for(int i=0;i<urls.length;i++)
			{
				System.err.println("\t"+urls[i]);
			}								
		}
	}
	public static String classPathToString(ClassLoader cl)
	{
		String nl=System.getProperty("line.separator");
		StringBuffer sb=new StringBuffer();
		URL[] urls=null;
		if(!(cl instanceof URLClassLoader))
		{
			// Unlike printClassPath, a non-URLClassLoader yields an empty string and its parents
			// are not walked.
			return "";
		}
		urls=((URLClassLoader)cl).getURLs();
		sb.append("\t\t").append(cl.toString()).append(nl);
		for(int i=0;i<urls.length;i++)
		{
			sb.append("\t\t\t").append(urls[i].toString()).append(nl);
		}
		String id="\t\t parent:";
		while(true)
		{
			cl=cl.getParent();
			if(cl==null)
			{
				break;
			}
			sb.append(id).append(cl.toString()).append(nl);
			if(!(cl instanceof URLClassLoader))
			{
				continue;
			}
			urls=((URLClassLoader)cl).getURLs();
			for(int i=0;i<urls.length;i++)
			{
				sb.append("\t\t\t").append(urls[i].toString()).append(nl);
			}
		}
		return sb.toString();
	}
	// Covers only the given loader, not its parents, prefixed by the current thread's string; null
	// gives a message, and a non-URLClassLoader gives an empty string.
	public static String classLoaderToString(ClassLoader cl)
	{
		if(cl==null)
		{
			return "ClassLoader is null!";
		}
		String nl=System.getProperty("line.separator");
		StringBuilder sb=new StringBuilder(Thread.currentThread().toString());
		sb.append(nl);
		URL[] urls=null;
		if(!(cl instanceof URLClassLoader))
		{
			return "";
		}
		urls=((URLClassLoader)cl).getURLs();
		sb.append("\t\t").append(cl.toString()).append(nl);
		for(int i=0;i<urls.length;i++)
		{
			sb.append("\t\t\t").append(urls[i].toString()).append(nl);
		}
		return sb.toString();
	}
	public static String contextClassLoaderToString()
	{
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		return classLoaderToString(cl);
	}
	/**
	 * Replaces ${/} with the file separator and ${key} with the value of the system property key, if set.
	 */
	private static String parseSystemProperty(String src)
	{
		if(src==null)
		{
			return null;
		}
		int index;
		// Every "${/}" is replaced first, so a system property named "/" is never looked up.
		while((index=src.indexOf("${/}"))>=0)
		{
			src=src.substring(0,index)+File.separator+src.substring(index+4);
		}
		index=0;
		// Example: "${user.home}${/}lib" becomes "${user.home}/lib", then the home directory +
		// "/lib" if user.home is set.
		while((index=src.indexOf("${",index))>=0)
		{
			int end;
			if((end=src.indexOf("}",index+2))>=0)
			{
				String key=src.substring(index+2,end);
				String value=System.getProperty(key);
				if(value!=null)
				{
					// index is not advanced after a substitution, so a value that itself contains
					// "${" is parsed again.
					src=src.substring(0,index)+value+src.substring(end+1);
				}
				else
				{
					// An unknown key is left in place and the scan moves past its "${", so later
					// placeholders are still tried.
					index=index+2;
				}
			}
			else
			{
				index=index+2;
			}
		}
		return src;
	}
}
