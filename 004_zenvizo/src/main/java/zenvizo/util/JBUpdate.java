/*
 * Applies a downloaded update at startup. The no-argument constructor reads
 * update/update.properties under the zenvizo.base system property and checks the zip it names
 * against the expected size and MD5. Only when both match does it call processUpdate, which
 * extracts the zip's file entries under zenvizo.home. After a successful run, an abort or a thrown
 * error, renamePropertyFile moves update.properties to update.bak, and it deletes the zip when
 * that rename fails. Messages go through log to standard error and, during the constructor, to
 * logs/update.log; main applies a given zip with the rename turned off.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zenvizo.tools.MD5Sum;

@ClassVersion (
date = { "01/10/2014", "17/10/2014", "20/10/2014", "12/02/2019" }, reason = {
        "renamePropertyFile: check is property file has been renammed - else delete zip",
        "remove restartDownload() + skip boot.jar entry",
        "another constructor to use manually",
        "removes commons-codec-1.3.jar when unzip commons-codec-1.11.jar" })
public
class JBUpdate {

    // Log file writer, opened with autoflush by the no-argument constructor and closed at its end.
    // It stays null for instances made by the boolean constructor, so log then writes only to
    // standard error.
    PrintWriter out;
    // Filled from update.properties by the constructor. renamePropertyFile reads its zip key again
    // to find the archive it deletes when the rename fails.
    Properties  update = new Properties ();

    // Format of the timestamp put in front of each line written to the log file.
    SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy/MM/dd HH:mm:ss" );

    // False after the no-argument constructor, so boot.jar entries are skipped. The boolean
    // constructor sets it to true whatever its argument is.
    private boolean forceBoot;

    // The whole update runs inside the constructor. The log is opened with a plain
    // FileOutputStream, so each run replaces the previous update.log. If the logs directory is
    // missing, the open throws and the Throwable handler runs with out still null.
    public JBUpdate () {
        String zip = null;
        try {
            // set logfile
            StringBuilder sb = new StringBuilder ( System.getProperty ( "zenvizo.base" ) );
            sb.append ( File.separatorChar ).append ( "logs" );
            sb.append ( File.separatorChar ).append ( "update.log" );
            out = new PrintWriter ( new FileOutputStream ( new File ( sb.toString () ) ), true );
            // get update.properties
            sb = new StringBuilder ( System.getProperty ( "zenvizo.base" ) );
            sb.append ( File.separatorChar ).append ( "update" );
            sb.append ( File.separatorChar ).append ( "update.properties" );
            File file = new File ( sb.toString () );
            // Returns before any rename, because there is no property file to move; the finally
            // block still closes the log.
            if ( !file.exists () ) {
                log ( file + " not found - update aborted" );
                return;
            }
            FileInputStream fis = new FileInputStream ( file );
            try {
                update.load ( fis );
            } finally {
                fis.close ();
            }
            zip = update.getProperty ( "zip" );
            File zipFile = new File ( zip );
            // A relative zip name is resolved against zenvizo.base/update, not the working
            // directory.
            if ( !zipFile.isAbsolute () ) {
                sb = new StringBuilder ( System.getProperty ( "zenvizo.base" ) );
                sb.append ( File.separatorChar ).append ( "update" );
                sb.append ( File.separatorChar ).append ( zip );
                zipFile = new File ( sb.toString () );
            }
            // A missing or non-numeric size throws NumberFormatException, and the catch below then
            // renames the property file. Being an int, the expected size is limited to
            // Integer.MAX_VALUE bytes.
            int size = Integer.parseInt ( update.getProperty ( "size" ) );
            String md5 = update.getProperty ( "md5" );
            // Keeps only the hash when the value is in md5sum style, "hash name". For "abc123
            // update.zip", sp is 6 and md5 becomes "abc123"; a leading space (sp 0) leaves the
            // value unchanged.
            int sp = md5.indexOf ( ' ' );
            if ( sp > 0 ) {
                md5 = md5.substring ( 0, sp );
            }
            // Stays "-" when the zip is missing or its length differs, so the file is hashed only
            // when the size already matches.
            String localMd5 = "-";
            if ( zipFile.exists () && zipFile.length () == size ) {
                localMd5 = MD5Sum.getFileMD5Sum ( zipFile );
            }
            // check update
            String status = "", msg = "zip file=" + zip + " (exists=" + zipFile.exists () + ")";
            log ( msg + status );
            // These status texts only feed the log; the decision to apply the update is made by
            // the test further down.
            status = ( !zipFile.exists () ) ? "file does not exist" : ( ( zipFile.length () == size ) ? "OK" : "wrong size" );
            msg = "zip size=" + size + " (" + ( ( zipFile.exists () ) ? zipFile.length () : -1 ) + ") " + status;
            log ( msg );
            status = ( md5.equals ( localMd5 ) ) ? "OK" : "MD5sum failed";
            msg = "zip md5=" + md5 + " (" + localMd5 + ") " + status;
            log ( msg );
            // All three checks must pass; any other result logs an abort and renames the property
            // file, so the same download is not tried again.
            if ( zipFile.exists () && zipFile.length () == size && md5.equals ( localMd5 ) ) {
                processUpdate ( zipFile );
            } else {
                log ( "update aborted" );
                renamePropertyFile ();
            }
        } catch ( Throwable t ) {
            log ( "Error in update: zip=" + zip );
            if ( out != null ) {
                t.printStackTrace ( out );
            }
            t.printStackTrace ();
            renamePropertyFile ();
        } finally {
            if ( out != null ) {
                out.flush ();
                out.close ();
            }
        }
    }

    // Runs no check at all: nothing is loaded and no log file is opened, so update stays empty and
    // log prints only to standard error. forceBoot becomes true, so processUpdate also extracts
    // boot.jar entries.
    public
    JBUpdate (boolean init) {
        forceBoot = true;
    }

    // Moves update/update.properties to update.bak in the same directory. It is called at the end
    // of processUpdate and on each abort or error in the constructor; the instance made in main
    // overrides it with an empty body.
    public
    void renamePropertyFile () {
        try {
            // get update.properties
            StringBuilder sb = new StringBuilder ( System.getProperty ( "zenvizo.base" ) );
            sb.append ( File.separatorChar ).append ( "update" );
            sb.append ( File.separatorChar ).append ( "update.properties" );
            File file = new File ( sb.toString () );
            if ( file.exists () ) {
                File to = new File ( file.getParent () , "update.bak" );
                // The old backup is removed first because File.renameTo can fail when the target
                // already exists on some platforms.
                if ( to.exists () )
                    to.delete ();
                boolean b = file.renameTo ( to );
                System.err.println ( "JBUpdate.renamePropertyFile: property file " + file.getAbsolutePath () + " " + ( b ? "" : "NOT " )
                        + "renammed to " + to.getAbsolutePath () );
                // If the rename fails, deleting the zip still stops a retry: at the next start the
                // zip is not found, so the update is aborted.
                if ( !b ) {
                    log ( "/!\\ WARNING : REMOVE FILE " + file.getAbsolutePath () + " MANUALLY TO PREVENT NEW UPDATE AT NEXT ZENVIZO START /!\\" );
                    // failed to rename property file : then delete zip file
                    log ( "JBUpdate: trying to delete zip file" );
                    try {
                        String zip = update.getProperty ( "zip" );
                        File zipFile = new File ( zip );
                        if ( !zipFile.isAbsolute () ) {
                            sb = new StringBuilder ( System.getProperty ( "zenvizo.base" ) );
                            sb.append ( File.separatorChar ).append ( "update" );
                            sb.append ( File.separatorChar ).append ( zip );
                            zipFile = new File ( sb.toString () );
                        }
                        if ( zipFile.exists () ) {
                            b = zipFile.delete ();
                            log ( "JBUpdate.renamePropertyFile: zip file " + zipFile.getAbsolutePath () + " " + ( b ? "" : "NOT " ) + "deleted" );
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace ();
                    }
                }
            } else {
                log ( "JBUpdate.renamePropertyFile: property file " + file.getAbsolutePath () + " does not exists" );
            }
        } catch ( Throwable t ) {
            t.printStackTrace ();
        }
    }

    // Extracts each file entry of the zip under zenvizo.home, keeping its path. A failing entry is
    // logged and skipped, and update.properties is renamed even if some entries failed.
    public
    void processUpdate (File zipFile) throws IOException {
        log ( "Process UPDATE using zip " + zipFile.getAbsolutePath () );
        // List Zip entries
        List<String> entries = ZipUtility.ListZip ( zipFile );
        // build zenvizo home directory = /.../zenvizo/
        StringBuilder sb = new StringBuilder ( System.getProperty ( "zenvizo.home" ) );
        sb.append ( File.separator );
        String jbhome = sb.toString ();
        int slash;
        for ( int i = 0 ; i < entries.size () ; ++i ) {
            try {
                // Directory entries are not created here; the file's parent directory is passed to
                // Unzip instead.
                if (!entries.get ( i ).endsWith ( "/" ) ) { // pas un dossier, seuls les fichiers
                	// Matches only a boot.jar inside a folder, such as lib/boot.jar.
                	if ( entries.get ( i ).endsWith ( "/boot.jar" ) && !forceBoot ) {
                        log ( "entry " + entries.get ( i ) + " skipped" );
                	} else {
	                    // For entry lib/ext/a.jar, slash is 7, dir is <home>lib/ext and the
	                    // extracted file name is a.jar.
	                    slash = entries.get ( i ).lastIndexOf ( '/' );
	                    File dir = new File ( jbhome + entries.get ( i ).substring ( 0 , slash ) );
	                    // extracted file
	                    File jar = new File ( dir , entries.get ( i ).substring ( slash + 1 ) );
	                    // Entries such as "../x" would write outside zenvizo.home; they are
	                    // rejected before unzipping.
	                    if ( !isInside ( new File ( jbhome ) , jar ) ) {
	                        throw new IOException ( "entry is outside of " + jbhome );
	                    }
	                    ZipUtility.Unzip ( zipFile , dir , entries.get ( i ) , entries.get ( i ).substring ( slash + 1 ) , true );
	                    log ( jar.getAbsolutePath () + " updated using zip entry " + entries.get ( i ) );
	                    // This runs after the new jar has been written, so the old
	                    // commons-codec-1.3.jar beside it is deleted only once its replacement
	                    // exists.
	                    if ( "commons-codec-1.11.jar".equals ( jar.getName () ) ) {
	                        // must delete previous commons-codec-1.3.jar
	                        File oldjar = new File ( jar.getParentFile () , "commons-codec-1.3.jar" );
	                        if ( oldjar.exists () ) {
	                            boolean b = oldjar.delete ();
	                            log ( oldjar.getAbsolutePath () + " library " + ( b ? "deleted" : "can't be deleted - please delete it manually !!!" ) );
	                        } else {
	                            log ( "old version commons-codec-1.3.jar not found : good !" );
	                        }
	                    }
	                    // Only when the SP4MWARS system property is exactly "true". The
	                    // just-extracted SpamWars.zip is unpacked into its own directory and then
	                    // removed.
	                    if ( "true".equals ( System.getProperty ( "SP4MWARS" ) ) && "SpamWars.zip".equals ( jar.getName () ) ) {
	                        // SpamWars.zip -> explode in its parent directory, then delete the archive
	                        log ( "extracting content of " + jar.getName () + " in dir " + jar.getParent () );
	                        ZipUtility.Unzip ( jar , jar.getParentFile () );
	                        jar.delete ();
	                        log ( jar.getAbsolutePath () + " archive deleted" );
	                    }
                	}
                }
            } catch ( Exception e ) {
                // A failed entry, including one rejected by isInside, is logged here and the loop
                // goes on to the next entry.
                log ( "error while updating " + entries.get ( i ) + " : " + e.toString () );
            }
        }
        // rename update.properties in update.bak
        renamePropertyFile ();
    }

    // Compares canonical paths so ".." and links are resolved. The separator is appended to the
    // base so "/a/zenvizoX" is not taken as inside "/a/zenvizo".
    private static
    boolean isInside (File dir, File file) throws IOException {
        String base = dir.getCanonicalPath ();
        String path = file.getCanonicalPath ();
        String prefix = base.endsWith ( File.separator ) ? base : base + File.separator;
        return path.equals ( base ) || path.startsWith ( prefix );
    }

    // Every message goes to standard error with an "Update: " prefix; it also goes to update.log
    // with a timestamp while out is set.
    public
    void log (String msg) {
        System.err.println ( "Update: " + msg );
        if ( out != null ) {
            out.println ( sdf.format ( new Date () ) + " | " + msg );
        }
    }

    // Applies a zip by hand. The path is used as given, relative to the working directory, with no
    // size or MD5 check. Because of the boolean constructor, boot.jar entries are extracted and
    // messages go only to standard error.
    public static
    void main (String[] args) throws Exception {
        if ( args.length == 0 ) {
            System.err.println ( "usage : JBUpdate <zip_file_name>" );
            return;
        }
        File zip = new File ( args[0] );
        if ( !zip.exists () ) {
            System.err.println ( "zip file " + zip.getAbsolutePath () + " not found :-(" );
            return;
        }

        // manual update: renamePropertyFile() is overridden so that update.properties is not renamed
        JBUpdate update = new JBUpdate ( false ) {
            @Override
            public
            void renamePropertyFile () {

            }
        };

        update.processUpdate ( zip );
    }
}
