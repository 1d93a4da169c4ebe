/*
 * Port offering zip and gzip operations on files and directories. Each public method first calls
 * the inherited init(), then turns its Object arguments into File objects through getInternalFile,
 * delegates the archive work to ZipUtility and reports the paths through printDebug. Methods that
 * return a File write it as a temporary file marked deleteOnExit, so the result disappears when
 * the JVM stops and callers must copy it to keep it. Exceptions from ZipUtility or file creation
 * are not caught and propagate to the caller.
 */
package zenvizo.port.file;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import zenvizo.port.AbstractPort;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.ZipUtility;

/**
 * Port utils : zip/unzip file/directory
 */

@ClassVersion( date = "29/04/2011", reason = "creation" )
public class CompressUtil extends AbstractPort implements Serializable {

	private static final long serialVersionUID = 1621464325502340879L;

	/********************* ZIP UTILITIES *********************/

	@MethodParameterNames( "directory archive" )
	public void zipDir(
		Object directory, Object archive )
			throws Exception {

		// initialisation
		init();

		File dir = this.getInternalFile( directory );
		// With no archive given, the one-argument Zip overload picks the output itself; otherwise
		// the archive path is resolved and passed explicitly.
		if( archive == null ) {
			ZipUtility.Zip( dir );
			printDebug( "dir '" + dir.getAbsolutePath() + "' zipped" );

		}
		else {
			File zip = this.getInternalFile( archive );
			ZipUtility.Zip( dir , zip.getAbsolutePath() , 9 , false );
			printDebug( "dir '" + dir.getAbsolutePath() + "' zipped in archive '" + zip.getAbsolutePath() + "'" );
		}
	}

	@MethodParameterNames( "file entryName archive" )
	public void addToZip(
		Object file, String entryName, Object archive )
			throws Exception {

		// initialisation
		init();

		// Both the file to add and the target archive go through getInternalFile; entryName is
		// passed unchanged as the name inside the archive.
		File f = getInternalFile( file );
		File zip = getInternalFile( archive );
		ZipUtility.AddToZip( f , entryName , zip , false );
		printDebug( "file '" + f.getAbsolutePath() + "' added in archive '" + zip.getAbsolutePath() + "'" );
	}

	@MethodParameterNames( "archive target_directory" )
	public void unzip(
		Object archive, Object target )
			throws Exception {

		// initialisation
		init();

		// The target directory is resolved the same way as the archive and handed to
		// ZipUtility.Unzip unchanged.
		File zip = getInternalFile( archive );
		File dir = getInternalFile( target );
		ZipUtility.Unzip( zip , dir );
		printDebug( "archive '" + zip.getAbsolutePath() + "' extracted in dir '" + dir.getAbsolutePath() + "'" );
	}

	@MethodParameterNames( "file" )
	@MethodReturnName( "zip_file" )
	public File zipFile(
		Object file )
			throws Exception {

		// initialisation
		init();

		File f = getInternalFile( file );
		String name = f.getName();
		String ext = "";
		// Splits on the last dot only: "report.csv" gives name "report" and ext "csv", and
		// "archive.tar.gz" gives name "archive.tar" and ext "gz"; a name with no dot keeps ext
		// empty.
		int dot = name.lastIndexOf( '.' );
		if( dot != -1 ) {
			ext = name.substring( dot + 1 );
			name = name.substring( 0 , dot );
		}
		// The suffix has no dot before ext, so "report.csv" becomes a temp file named "report_",
		// then random digits, then "csv.zip".
		File zip = File.createTempFile( name + "_" , ext + ".zip" );
		zip.deleteOnExit();
		ZipUtility.Zip( f , zip );
		printDebug( "file '" + f.getAbsolutePath() + "' zipped in '" + zip.getAbsolutePath() + "'" );
		return zip;
	}

	@MethodParameterNames( "zip_file" )
	@MethodReturnName( "file" )
	public File unzipFile(
		Object archive )
			throws Exception {

		// initialisation
		init();

		File zip = getInternalFile( archive );
		List list = ZipUtility.ListZip( zip );
		// Only an archive with exactly one entry is accepted; any other count, zero included,
		// throws before a temp file is made.
		if( list.size() != 1 ) {
			throw new RuntimeException( "zip file " + zip.getAbsolutePath() + " contains more than 1 entry (" + list.size() + ")" );
		}
		String entryName = ( String ) list.get( 0 );
		// Slashes in the entry path are flattened so the prefix is a plain file name: "docs/a.txt"
		// gives a temp file "docs_a.txt", digits, ".tmp".
		String name = entryName.replace( '/' , '_' );
		File f = File.createTempFile( name , ".tmp" );
		f.deleteOnExit();
		ZipUtility.UnzipFile( zip , entryName , f );
		printDebug( "zip file '" + zip.getAbsolutePath() + "' unzipped in file '" + f.getAbsolutePath() + "'" );
		return f;
	}

	@MethodParameterNames( "zip_file entry_name" )
	@MethodReturnName( "file" )
	public File unzipFile(
		Object archive, String entryName )
			throws Exception {

		// initialisation
		init();

		// Unlike the one-argument overload, the entry count is not checked; the named entry is
		// extracted whatever else the archive holds.
		File zip = getInternalFile( archive );
		String name = entryName.replace( '/' , '_' );
		File f = File.createTempFile( name , ".tmp" );
		f.deleteOnExit();
		ZipUtility.UnzipFile( zip , entryName , f );
		printDebug( "entry '" + entryName + "' in zip file '" + zip.getAbsolutePath() + "' unzipped in file '" + f.getAbsolutePath() + "'" );
		return f;
	}

	@MethodParameterNames( "archive" )
	@MethodReturnName( "zip_entries" )
	public String[] listZip(
		Object archive )
			throws Exception {

		// initialisation
		init();

		File zip = getInternalFile( archive );
		List list = ZipUtility.ListZip( zip );
		printDebug( "zip file '" + zip.getAbsolutePath() + "' contains " + list.size() + " entries" );
		// The per-entry lines, numbered from 1, are built only when the inherited debug flag is
		// on, while the count line is always passed to printDebug.
		if( debug ) {
			for( int i = 0 ; i < list.size() ; i++ ) {
				printDebug( "-> " + ( i + 1 ) + " : " + list.get( i ) );
			}
		}
		// ListZip returns a raw List, so the entries are copied into a String array; a non-String
		// element would raise ArrayStoreException.
		return ( String[] ) list.toArray( new String[list.size()] );
	}

	@MethodParameterNames( "file" )
	@MethodReturnName( "gzipped_file" )
	public File gzipFile(
		Object file )
			throws Exception {

		// initialisation
		init();

		File f = getInternalFile( file );
		String name = f.getName();
		String ext = "";
		int dot = name.lastIndexOf( '.' );
		if( dot != -1 ) {
			ext = name.substring( dot + 1 );
			name = name.substring( 0 , dot );
		}
		// Same naming rule as zipFile: "data.log" yields prefix "data_" and suffix "log.gz".
		File gzip = File.createTempFile( name + "_" , ext + ".gz" );
		gzip.deleteOnExit();
		ZipUtility.Gzip( f , gzip );
		printDebug( "file '" + f.getAbsolutePath() + "' gzipped in file '" + gzip.getAbsolutePath() + "'" );
		return gzip;
	}

	@MethodParameterNames( "gzipped_file" )
	@MethodReturnName( "file" )
	public File gunzipFile(
		Object archive )
			throws Exception {

		// initialisation
		init();

		File gzip = getInternalFile( archive );
		String name = gzip.getName();
		String ext = "";
		// For "data.log.gz" the last dot gives ext "gz" and name "data.log", so the output temp
		// file is "data.log_", digits, "gz".
		int dot = name.lastIndexOf( '.' );
		if( dot != -1 ) {
			ext = name.substring( dot + 1 );
			if( ext.endsWith( ".gz" ) )
				ext = ext.substring( 0 , ext.length() - 3 );
			name = name.substring( 0 , dot );
		}
		File f = File.createTempFile( name + "_" , ext );
		f.deleteOnExit();
		ZipUtility.Gunzip( gzip , f );
		printDebug( "gzip file '" + gzip.getAbsolutePath() + "' gunzipped in file '" + f.getAbsolutePath() + "'" );
		return f;
	}

	// =========================================================================
	// PORT DEFINITION

	public CompressUtil() {
	}

	@Override
	protected String getPortSignature() {
		// Signature this port reports to AbstractPort; it is a fixed string.
		return "ZIP";
	}

	/**
	 * The filename is ignored because this port reads no properties.
	 */
	@Override
	protected void setProperties(
		String filename ) {

		// no properties
	}

}
