/*
 * Static helpers for zip and jar archives: list entry names or JarEntry objects, extract a whole
 * archive or one entry to disk or memory, build a jar from files or a directory tree, and add
 * files to an existing jar. Methods open their own streams and keep no state between calls. The
 * shorter overloads wrap a path in a File or fill in defaults and hand off to the fullest version.
 * Failures are reported differently: ListJar returns null for a missing file, ExplodeJar returns
 * null when it skips by date, getContent returns null on any error, and CreateJar prints errors
 * and goes on.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Utility to list, explode and create jar files
 */
public class JarUtility {

	public static ArrayList ListJar (String jarPath)
	throws IOException {
		return ListJar ( new File ( jarPath ) );
	}

	/**
	 * Returns null when the file does not exist, otherwise the names of non-directory entries in
	 * archive order. JarInputStream reads a leading META-INF/MANIFEST.MF itself, so that entry is
	 * not listed.
	 */
	public static ArrayList ListJar (File fd)
	throws IOException {
		if (!fd.exists()) return null;
		ArrayList list = new ArrayList();
		//--- Create a FileInputStream based on the specified file
		FileInputStream in = new FileInputStream(fd);
		//--- Create a new JarInputStream
		JarInputStream jin = new JarInputStream(in);
		//--- Get the first entry in the Jar file
		JarEntry jentry = null;
		// getNextJarEntry returns null after the last entry. The isDirectory call on that null
		// throws NullPointerException, which is swallowed, and the while condition then ends the
		// loop.
		do {
			jentry = jin.getNextJarEntry();
			try {
				if (!jentry.isDirectory()) list.add(jentry.getName());
			} catch(java.lang.NullPointerException e) {
			}
		} while(jentry != null);
		in.close();
		jin.close();
		return list;
	}

	public static ArrayList ListJarEntry (String jarPath)
	throws IOException {
		return ListJarEntry ( new File ( jarPath ) );
	}

	/**
	 * Same walk as ListJar, but it collects the JarEntry objects, so callers can read sizes and
	 * times.
	 */
	public static ArrayList ListJarEntry (File fd)
	throws IOException {
		if (!fd.exists()) return null;
		ArrayList list = new ArrayList();
		FileInputStream in = new FileInputStream(fd);
		JarInputStream jin = new JarInputStream(in);
		JarEntry jentry = null;
		do {
			jentry = jin.getNextJarEntry();
			try {
				if (!jentry.isDirectory()) list.add(jentry);
			} catch(java.lang.NullPointerException e) {
			}
		} while(jentry != null);
		in.close();
		jin.close();
		return list;
	}

	/**
	 * The target directory is the path up to its last dot, e.g. "lib/a.jar" gives "lib/a". A path
	 * with no dot makes lastIndexOf return -1, so substring throws, which is reported as
	 * IllegalArgumentException. Date checking is on in this overload.
	 */
	public static ArrayList ExplodeJar (String jarPath)
	throws IOException {
		String targetPath = null;
		try {
			targetPath = jarPath.substring ( 0 , jarPath.lastIndexOf ( '.' ) );
		} catch ( Exception x ) {
			throw new IllegalArgumentException ( "Can't load from " + jarPath );
		}
		return ExplodeJar ( jarPath , targetPath , true , null );
	}

	public static ArrayList ExplodeJar (String jarPath, String targetPath)
	throws IOException {
		return ExplodeJar ( jarPath , targetPath , false , null );
	}

	public static ArrayList ExplodeJar (String jarPath, String targetPath, boolean verifDate)
	throws IOException {
		return ExplodeJar ( jarPath , targetPath , verifDate , null );
	}

	public static ArrayList ExplodeJar (String jarPath, String targetPath, boolean verifDate, String filter)
	throws IOException {
		return ExplodeJar ( jarPath , targetPath , verifDate , filter , false );
	}

	/**
	 * Creates the target with mkdir, which makes one level only, so its parent must already exist.
	 * Returns the File of each extracted entry, or null when the date check skips the work.
	 */
	public static ArrayList ExplodeJar (String jarPath, String targetPath, boolean verifDate, String filter, boolean verbose)
	throws IOException {
		// Check if work directory exists
		File work = new File(targetPath);
		File archive = new File (jarPath);
		boolean explode = true;
		if ( !work.exists()) {
			boolean ret = work.mkdir();
			if ( verbose ) System.err.println ( "==> JarUtility.ExplodeJar: targetPath '" + targetPath + "' created=" + ret );
		} else {
			// Skips extraction when the archive is not newer than the target directory. For
			// example, with an archive modified at 1000 ms and a directory at 2000 ms, explode is
			// false and null is returned.
			if ( verifDate ) {
				long lastModifiedAR = archive.lastModified ();
				long lastModifiedWK = work.lastModified ();
				if ( lastModifiedAR <= lastModifiedWK ) {
					explode = false;
					if ( verbose ) System.err.println ( "==> JarUtility.ExplodeJar: verifDate is on and  work.lastModified gt archive.lastModified - explode aborted" ) ;
				}
			}
		}
		ArrayList fileList = null;
		if ( explode ) {
			// the Jar's digital signature is not checked
			// Size of buffer read operation
			final int size = 4096;
			byte[] buf = new byte[size];
			int len;
			// We open the InputStream on the Jar file we want to uncompress
			ZipInputStream zin =
				new ZipInputStream(new FileInputStream(archive));
			// the target file for uncompression
			File item = null;
			// Read the Jar file entry by entry on the basis of ZipEntry
			FileOutputStream out = null;
			try {
				ZipEntry entry = null;
				fileList = new ArrayList();
				while((entry = zin.getNextEntry()) != null) {
					// Entry names always use '/', which is turned into the platform separator
					// before the path check.
					item = new File(work, entry.getName().replace('/', File.separatorChar));
					if ( !isInside ( work , item ) ) {
						throw new IOException ( "Entry '" + entry.getName() + "' is outside of target directory " + work.getAbsolutePath() );
					}
					// check for the filter
					if (( filter == null ) || item.getAbsolutePath().endsWith(filter) ) {
						if ( verbose ) System.err.println ( "==> JarUtility.ExplodeJar: processing item '" + item.getAbsolutePath() + "'" );
						fileList.add(item);
						// Directory entries are created and also added to the returned list, so it
						// holds both folders and files.
						if (entry.isDirectory()) {
							item.mkdir();
						} else {
							try {
								// createNewFile throws IOException when the parent directory is
								// missing. The parents are then made with mkdirs and the create is
								// retried; if mkdirs fails, the first exception is rethrown.
								item.createNewFile();
							} catch (IOException ex) {
								// not exists parent - create it
								boolean b = new File (item.getParent()).mkdirs();
								if ( b ) {
									item.createNewFile();
								} else {
									throw ex;
								}
							}
							// Open the output file
							out = new FileOutputStream(item);
							// Transfert bytes from the zip file to the output file
							len = 0;
							// read returns -1 at the end of the current entry, not of the archive,
							// so each file gets only its own bytes.
							while ((len = zin.read(buf, 0, size)) != -1) {
								out.write(buf, 0, len);
							}
							out.close();
						}
					}
				}
				zin.close();
			} catch(IOException x) {
				if ( verbose ) System.err.println ( "==> JarUtility.ExplodeJar: error : " + x.toString() );
				if ( zin != null ) zin.close();
				if ( out != null ) out.close();
				throw x;
			}
		}

		return fileList;
	}

	/**
	 * Create an archive jar file
	 * @param jarName the JAR name
	 * @param dir directory name to insert into the jar
	 * @return fileList list of file(s) in the jar file
	 */
	public static List CreateJar ( String jarName , String dir ) {
		// The list gets every file under dir, recursively, with paths starting with dir, so entry
		// names come out relative to dir. If a META-INF/MANIFEST.MF is found, CreateJar removes it
		// from this same list, so the returned list lacks it.
		ArrayList l = new ArrayList ();
		listFileOnly ( dir , l );
		CreateJar ( jarName , l , dir );
		return l;
	}

	private static
	boolean isInside (File dir, File file) throws IOException {
		// Example: base /t and entry ../x resolve to /x, which is neither /t nor under /t/, so the
		// entry is rejected.
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private static
	void listFileOnly (String dir, List l) {
		// listFiles returns null when dir is not a readable directory, and the loop condition then
		// adds nothing. Subfolders are walked depth first, and only files are added.
		File[] files = new File ( dir ).listFiles ();
		for ( int i = 0 ; files != null && i < files.length; i++ ) {
			String s = dir + File.separator + files[i].getName ();
			if ( files[i].isDirectory () ) {
				listFileOnly ( s , l );
			} else {
				l.add ( s );
			}
		}
	}

	/**
	 * Create an archive jar file
	 * @param jarName the jar name
	 * @param fileList list of file names
	 * @return JAR jar name
	 */
	public static String CreateJar ( String jarName , List fileList ) {
		// Without a root, entry names are the file paths with a leading separator removed.
		return CreateJar ( jarName , fileList , null );
	}

	/**
	 * Returns null for a null name or a null or empty list. Otherwise it returns jarName even if
	 * writing failed, since errors are only printed.
	 */
	public static String CreateJar ( String jarName , List fileList , String rootDirectory ) {
		if ( jarName == null ) return null;
		if ( fileList == null ) return null;
		if ( fileList.size() == 0 ) return null;
		Manifest manifest = new Manifest ();
		// check to see if we have a manifest
		for ( int i = 0 ; i < fileList.size() ; i++ ) {
			String fileName = (String)fileList.get ( i );
			String name = fileName;
			// Assumes each path starts with rootDirectory. For example, root /tmp/d and file
			// /tmp/d/META-INF/MANIFEST.MF give /META-INF/MANIFEST.MF, which becomes
			// META-INF/MANIFEST.MF once the separator is stripped.
			if ( rootDirectory != null ) {
				name = fileName.substring ( rootDirectory.length() );
			}
			if ( name.startsWith ( File.separator ) ) {
				name = name.substring ( File.separator.length() );
			}
			if ( name.equalsIgnoreCase ( "META-INF/MANIFEST.MF" ) ||
				 name.equalsIgnoreCase ( "META-INF" + File.separator + "MANIFEST.MF" ) ) {
				try {
					// The first manifest found is used as the jar's manifest and taken out of the
					// list, so it is not written a second time as a plain entry. The list passed
					// in by the caller is changed.
					manifest = new Manifest (new FileInputStream ( fileName) );
					fileList.remove ( i );
					i--;
				} catch( IOException e ) {
					e.printStackTrace();
				}
				break;
			}
		}
		try {
			// An empty Manifest is used when none was found; JarOutputStream writes the manifest
			// as the jar's first entry.
			JarOutputStream jar = new JarOutputStream ( new FileOutputStream ( jarName ) , manifest );
			try {
				byte buffer[] = new byte[1024];
				for ( int j = 0 ; j < fileList.size() ; j++ ) {
					Object obj = fileList.get ( j );
					try {
						FileInputStream file = null;
						String fileName = null;
						// A File that does not exist is skipped quietly. A String that names a
						// missing file throws FileNotFoundException, which is printed as JAR3 and
						// skipped.
						if ( obj instanceof File ) {
							if ( !((File)obj).exists() ) continue;
							file = new FileInputStream ( (File)obj );
							fileName = ((File)obj).getPath();
						} else if ( obj instanceof String ) {
							file = new FileInputStream ( (String)obj );
							fileName = (String)obj;
						} else {
							continue;
						}
						try {
							String name = fileName;
							if ( rootDirectory != null ) {
								name = fileName.substring ( rootDirectory.length() );
							}
							if ( name.startsWith ( File.separator ) ) {
								name = name.substring ( File.separator.length() );
							}
							// Add archive entry
							JarEntry entry = new JarEntry ( name.replace ( File.separatorChar, '/' ) );
							jar.putNextEntry ( entry );
							// Write file to archive
							int bytesRead;
							while ( ( bytesRead = file.read ( buffer ) ) != -1 ) {
								jar.write ( buffer , 0 , bytesRead );
							}
						} catch ( Exception ex ) {
							System.err.println ( "JAR1 " + ex );
						} finally {
							file.close ();
						}
					} catch ( ZipException ex ) {
						System.err.println ( "JAR2 " + ex );
					} catch ( IOException ex ) {
						System.err.println ( "JAR3 " + ex );
					}
				}
			} finally {
				// Closing the stream writes the archive's central directory; without this the jar
				// could not be read.
				jar.close();
			}
		} catch ( Exception ex ) {
			System.err.println ( "JAR4 " + ex );
		}
		return jarName;
	}


	public static byte[] getContent ( String jarName, String entryName ) {
		return getContent ( new File ( jarName ) , entryName );
	}

	public static byte[] getContent ( String jar , String entryName , boolean debug ) {
	    return getContent ( new File ( jar ) , entryName , debug );
	}

	public static byte[] getContent ( File jarFile, String entryName ) {
	    return getContent ( jarFile , entryName , false );
	}

	/**
	 * Returns the bytes of the first non-directory entry whose name equals entryName exactly, e.g.
	 * "META-INF/MANIFEST.MF" with no leading slash. It returns null when no entry matches or on
	 * any exception, which is swallowed.
	 */
	public static byte[] getContent ( File jarFile, String entryName , boolean debug ) {
		byte[] buff = null;
        try {
            ZipInputStream zin = new ZipInputStream ( new FileInputStream ( jarFile ) );
            ZipEntry entry = null;
            if ( debug ) System.err.println ( "JarUtility.getContent " + jarFile.getAbsolutePath() + " [" + entryName + "]" );
            while ( ( entry = zin.getNextEntry () ) != null ) {
            	if ( debug ) System.err.println ( "\tCheck entry [" + entry.getName() + "]" );
	            if ( ! ( entry.getName().equals ( entryName ) ) || entry.isDirectory () )
	                continue;
	            if ( debug ) System.err.println ( "\tFound entry [" + entry.getName() + "]" );
	            ByteArrayOutputStream out = new ByteArrayOutputStream ();
	            int len = 0;
	            byte[] buf = new byte[4096];
	            while ( ( len = zin.read ( buf , 0 , 4096 ) ) != -1 ) {
	                out.write ( buf , 0 , len );
	            }
	            buff = out.toByteArray ();
	            break;
            }
            zin.close ();
        } catch ( Exception e ) {
        }
        return buff;
	}

	/**
	 * Writes the first matching non-directory entry to targetFile, replacing its content. When
	 * nothing matches, targetFile is not created or touched.
	 */
	public static void explodeJar ( File jarFile, String entryName , File targetFile ) throws IOException {
		ZipInputStream zin = new ZipInputStream ( new FileInputStream ( jarFile ) );
        ZipEntry entry = null;
        while ( ( entry = zin.getNextEntry () ) != null ) {
            if ( ! ( entry.getName().equals ( entryName ) ) || entry.isDirectory () )
                continue;
            FileOutputStream out = new FileOutputStream ( targetFile );
            int len = 0;
            byte[] buf = new byte[4096];
            while ( ( len = zin.read ( buf , 0 , 4096 ) ) != -1 ) {
                out.write ( buf , 0 , len );
            }
            out.close ();
            break;
        }
        zin.close ();
	}

	/**
	 * Rebuilds the jar: it moves the original to a temp file in the same directory, copies its
	 * non-directory entries into a new file at the old path, then adds entryName.get(i) with the
	 * content of file.get(i). A name already in the jar makes putNextEntry throw ZipException.
	 */
	public static
	void addToJar ( File jar , List<String> entryName , List<File> file )
	throws IOException {
		File tmp = null;
		if (jar.getParentFile() != null) {
			tmp = File.createTempFile( jar.getName(), ".tmp", jar.getParentFile());
		} else {
			tmp = File.createTempFile( jar.getName(), ".tmp" );
		}
		// createTempFile creates the file; deleting it clears the way for the rename below, which
		// keeps only the unique name.
		tmp.delete();

		// If the rename fails, the content is copied instead, and the FileOutputStream below then
		// overwrites the original jar.
		if (!jar.renameTo(tmp)) {
			FileUtility.CopyFile(jar, tmp);
		}
		
		JarOutputStream jos = new JarOutputStream( new FileOutputStream(jar) );
		JarInputStream jin = new JarInputStream( new FileInputStream(tmp) );
		
		int len;
		JarEntry jentry = null;
		String ename;
		byte buf[] = new byte[1024];
		// copier les entrées du jar vers le nouveau jar
		while((jentry = jin.getNextJarEntry()) != null) {
		    ename = jentry.getName();
		    // directories are skipped
		    if (!jentry.isDirectory()) {
		        jos.putNextEntry(new JarEntry(ename));
		        len = 0;
		        while ((len = jin.read(buf)) > 0) {
		            jos.write(buf, 0, len);
		        }
		    }
		}
		jin.close();
		
		// copier les fichiers spécifiés
	    for (int i = 0; i < entryName.size(); i++) {
	        JarEntry entry = new JarEntry ( entryName.get ( i ) );
	        jos.putNextEntry(entry);
	        FileInputStream fis = new FileInputStream( file.get(i) );
	        byte[] buffer = new byte[1024];
	        while ((len = fis.read(buffer)) > 0) {
	            jos.write(buffer, 0, len);
	        }
	        fis.close();
	   }

	   jos.close ();
	   // The temp copy is removed only after the new jar is closed; if an exception comes earlier,
	   // it stays behind, holding the old content.
	   tmp.delete ();
	}

	/**
	 * Prints each file entry name of the jar given as the first argument, or a not-found message.
	 */
	public static void main (String[] args) throws Exception {
		try {
			ArrayList list = ListJar (args[0]);
			if (list==null) System.err.println(args[0]+" : file not found");
			else {
				for(int i=0;i<list.size();i++) {
					System.err.println((String)list.get(i));
				}
			}
		} catch(ZipException zex) {
			System.err.println("ZipException:" + zex.getMessage());
		} catch(IOException e) {
			System.err.println("Error while reading file:" + e.getMessage());
		}
	}

}
