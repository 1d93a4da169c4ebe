/*
 * Exposes file-system operations as methods of a port: listing, reading, writing, temp files and
 * directories, checksums, permissions and line-ending conversion. Most public methods share one
 * shape: call init(), resolve the path through getInternalFile or
 * StringUtility.parseSystemProperty, act on the file, record the absolute path with log(...,
 * "java-connection-granted"), and call flushDebug in a finally block. Every put, append and
 * file-put variant goes through realPut, which creates parent directories, writes under a lock
 * keyed by the absolute path, optionally AES-encrypts with aesKey and aesIv, and then runs the
 * afterWrite action. The only state kept between calls is the open readLine reader and the
 * todelete queue, which addFileToDelete fills and deleteFilesAfter drains.
 */
package zenvizo.port.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipException;

import javax.naming.InitialContext;

import zenvizo.connector.convert.EscapeBytes;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.port.AbstractPort;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.process.eics.FileAppender;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.NotLockedException;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SHA256Sum;
import zenvizo.util.AesEncryption;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;

/**
 * The helpers init(), printDebug(), log(), flushDebug(), getInternalFile(), getLock(),
 * getInputStream() and getPattern(), and the fields debug, processName and processPortName, are
 * not declared in this class; they are inherited.
 */
@ClassVersion(
		date={	"29/04/2011",
				"17/06/2011",
				"05/12/2011",
				"15/02/2013",
				"08/03/2013",
				"03/02/2014",
				"27/02/2014",
				"06/11/2014",
				"26/02/2015",
				"30/03/2015",
				"17/01/2018",
				"03/10/2018",
				"11/10/2018",
				"06/03/2019",
				"06/05/2019"},
		reason={"creation",
				"interface SyncFile",
				"add : setLastModified",
				"add maxNumberOfElements in list(...) methods",
				"multiple filters (OR) can be setup using the '|' separator",
				"getContent()",
				"added getContent() with charset",
				"flushDebug() to 4.6 / 4.7",
				"bug fixed in realPut() (append / put)",
				"add java-connection-granted",
				"getFileMD5Sum()",
				"add putAesEncrypt + getAesUncrypt",
				"afterWrite action (copy/zip/class)",
				"add createTempFile(suffix) + getBinaryContent",
				"addFileToDelete + deleteFilesAfter"
				})
public class FileUtil extends AbstractPort implements Serializable
{
	private static final long serialVersionUID = 3844180930760031718L;
	
	// Stays open across readLine calls. It is created from the file argument only while it is
	// null, and it is closed and reset to null when end of file is reached.
	private LineNumberReader reader = null;
	// Shared static formatters used by the zip form of afterWrite. Each use clones its formatter
	// first, because SimpleDateFormat keeps mutable state and is not thread-safe.
	private static final SimpleDateFormat sdfmonth = new SimpleDateFormat("yyyyMM");
	private static final SimpleDateFormat sdfday   = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat sdfhour  = new SimpleDateFormat("yyyyMMddHH");
	private static final SimpleDateFormat sdfmin   = new SimpleDateFormat("yyyyMMddHHmm");
	
	// Key and IV strings passed unchanged to AesEncryption by putAesEncrypt, putAesEncryptFile and
	// getAesUncrypt. Both must be set through their setters before those calls.
	String aesKey;
	String aesIv;
	// Post-write action run by realPut when it is non-empty. "class=<name>" runs a
	// MessageProcessed hook, "zip=<pattern>" adds the file to an archive, and any other value is
	// treated as a directory to copy the file into.
	String afterWrite;
	// Created lazily by addFileToDelete. It may hold the same file more than once, and it is
	// cleared by deleteFilesAfter.
	ArrayList<File> todelete;
	
	@MethodInvisible(value="true")
	public String getAesKey() {
		return aesKey;
	}
	
	@MethodInvisible(value="true")
	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}
	
	@MethodInvisible(value="true")
	public String getAesIv() {
		return aesIv;
	}
	
	@MethodInvisible(value="true")
	public void setAesIv(String aesIv) {
		this.aesIv = aesIv;
	}
	
	@MethodInvisible(value="true")
	public String getAfterWrite() {
		return afterWrite;
	}
	
	@MethodInvisible(value="true")
	public void setAfterWrite(String afterWrite) {
		this.afterWrite = afterWrite;
	}
	
	@MethodReturnName(value="directory")
	public File createTempDir() throws Exception {
		init();
		try {
			File baseDir = new File( getTempBase() );
			baseDir.mkdirs();
			File dir = new File(baseDir, "tmp_"+System.currentTimeMillis());
			dir.mkdir();
			printDebug("temp dir '"+dir.getAbsolutePath()+"' created");
			log("file", dir.getAbsolutePath(), "java-connection-granted");
			return dir;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory")
	public void removeTempDir(Object directory) throws Exception {
		init();
		try {
			File dir = getInternalFile(directory);
			File baseDir = new File( getTempBase() );
			// The paths are compared as absolute strings, so the same directory reached through a
			// different spelling (for example a symbolic link) does not match and is rejected.
			if( !baseDir.getAbsolutePath().equals(dir.getParentFile().getAbsolutePath()) ||
				!dir.getName().startsWith("tmp_") ) {
				printDebug("ERROR: can't remove temp dir "+dir.getAbsolutePath()+": not a process temp directory");
				printDebug("-> baseTempDir=["+baseDir.getAbsolutePath()+"]");
				printDebug("-> dir parent =["+dir.getParentFile().getAbsolutePath()+"]");
				printDebug("-> dir name   =["+dir.getName()+"]");
				throw new IllegalArgumentException(dir.getAbsolutePath()+": not a process temp directory");
			}
			FileUtility.RemoveDirectory(dir);
			log("file", dir.getAbsolutePath(), "java-connection-granted");
			printDebug("temp dir '"+dir.getAbsolutePath()+"' removed");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory")
	@MethodReturnName(value="files")
	public String[] listFiles(Object directory) throws Exception {
		// Lists recursively with no name filter and no size limit.
		return listFiles(directory, null, true);
	}
	
	@MethodParameterNames(value="directory nameFilter recursive")
	@MethodReturnName(value="files")
	public String[] listFiles(Object directory, String nameFilter, boolean recursive) throws Exception {
		return listFiles(directory, nameFilter, recursive, 0);
	}
	
	@MethodParameterNames(value="directory nameFilter recursive maxNumberOfElements")
	@MethodReturnName(value="files")
	public String[] listFiles(Object directory, String nameFilter, boolean recursive, int maxNumberOfElements) throws Exception {
		init();
		try {
			printDebug("listFiles("+directory+","+nameFilter+","+recursive+","+maxNumberOfElements+")");
			
			File dir = getInternalFile(directory);
			ArrayList<String> list = FileUtility.listFiles(dir.getAbsolutePath(), false, recursive);
			printDebug("dir '"+dir.getAbsolutePath()+"' "+
					(StringUtility.isEmpty(nameFilter) ? "" : " name-filter="+nameFilter)+
					" recursive="+recursive+
					" - contains "+list.size()+" files");
			if( debug ) {
			    for( int i=0; i<list.size(); i++ ) {
			    	printDebug("-> "+(i+1)+" : "+list.get(i));
			    }
			}
			
			String[] files = null;
			if( StringUtility.isEmpty(nameFilter) ) {
				files = list.toArray(new String[list.size()]);
			}
			else {
				try {
					Pattern[] patterns = null;
					// The filter is split on '|' into alternatives, each compiled by getPattern.
					// For example, "\.csv$|\.txt$" gives two patterns, and a file is kept when
					// either one matches.
					String[] filters = StringUtility.toArray(nameFilter, "|", true);
					if( filters != null ) {
						ArrayList<Pattern> listp = new ArrayList<Pattern>();
						for( int i=0; i<filters.length; i++ ) {
							Pattern pattern = getPattern(filters[i]);
							if( pattern != null ) {
								listp.add(pattern);
							}
						}
						// If no alternative yields a pattern, patterns stays null, and the loop
						// below then keeps no file at all. This differs from list(), where a null
						// patterns keeps every entry.
						if (listp.size()>0) {
							patterns = listp.toArray( new Pattern[listp.size()] );
						}
					}
					
					ArrayList<String> l = new ArrayList<String>();
					for( int i=0; i<list.size(); i++ ) {
						File f = new File(list.get(i));
						if( patterns != null ) {
							for( int j=0; j<patterns.length; j++ ) {
								// Only the bare file name is matched, not the path, and find()
								// accepts a match anywhere in it. For example, "log" matches
								// "app.log.1".
								Matcher pm = patterns[j].matcher(f.getName());
								boolean b = pm.find();
								if( b ) { 
									l.add(list.get(i));
									break;
								}
							}
						}
					}
					
					printDebug("after filter: contains "+l.size()+" files");
					if( debug ) {
					    for( int i=0; i<l.size(); i++ ) {
					    	printDebug("-> "+(i+1)+" : "+l.get(i));
					    }
					}
					files = l.toArray(new String[l.size()]);
				}
				catch (PatternSyntaxException e) {
					// One malformed alternative discards the whole filter, and the unfiltered
					// listing is returned instead of an error.
					printDebug("warning: regex error on '" + nameFilter + "' : " + e.getMessage() + " - name-filter ignored");
					files = list.toArray(new String[list.size()]);
				}
			}
			
			if( files != null && maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
				String[] tmp = new String[maxNumberOfElements];
				System.arraycopy(files, 0, tmp, 0, tmp.length);
				files = tmp;
			}
			log("file", dir.getAbsolutePath(), "java-connection-granted");
			return files;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory")
	@MethodReturnName(value="directories")
	public String[] listDirectories(Object directory) throws Exception {
		init();
		try {
			File dir = getInternalFile(directory);
			ArrayList<String> list = FileUtility.listDirs(dir.getAbsolutePath());
			printDebug("dir '"+dir.getAbsolutePath()+"' contains "+list.size()+" directories");
			if( debug ) {
			    for( int i=0; i<list.size(); i++ ) {
			    	printDebug("-> "+(i+1)+" : "+list.get(i));
			    }
			}
			log("file", dir.getAbsolutePath(), "java-connection-granted");
			return list.toArray(new String[list.size()]);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodReturnName(value="file_name")
	public String createTempFile() throws Exception {
		// Uses the default suffix "tmp".
		return createTempFile(null);
	}
	
	@MethodParameterNames(value="suffix")
	@MethodReturnName(value="file_name")
	public String createTempFile(String suffix) throws Exception {
		init();
		try {
			File baseDir = new File( getTempBase() );
			baseDir.mkdirs();
			if( StringUtility.isEmpty(suffix) ) suffix = "tmp";
			File file = File.createTempFile(processPortName+"_", "."+suffix, baseDir);
			printDebug("temp file '"+file.getAbsolutePath()+"' created");
			log("file", file.getAbsolutePath(), "java-connection-granted");
			return file.getAbsolutePath();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file_name")
	@MethodReturnName(value="file")
	public File getFile(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			printDebug("get file '"+f.getAbsolutePath()+"'");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file_name")
	@MethodReturnName(value="length")
	public long getFileLength(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			printDebug("length of '"+f.getAbsolutePath()+"' = "+f.length());
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f.length();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	public String getFileMD5Sum(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			// A missing file makes the FileInputStream constructor throw FileNotFoundException
			// before any hashing or logging happens.
			String md5sum = MD5Sum.getFileMD5Sum( new java.io.FileInputStream(f) );
			printDebug("md5sum of '"+f.getAbsolutePath()+"' ("+(f.exists() ? f.length()+" bytes" : "not found")+") = "+md5sum);
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return md5sum;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	public String getFileSHA256Sum(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			// Same flow as getFileMD5Sum, but uses the SHA-256 digest helper.
			String sha256sum = SHA256Sum.getFileSHA256Sum( new java.io.FileInputStream(f) );
			printDebug("sha256sum of '"+f.getAbsolutePath()+"' ("+(f.exists() ? f.length()+" bytes" : "not found")+") = "+sha256sum);
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return sha256sum;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file_name")
	@MethodReturnName(value="name")
	public String getFileName(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			printDebug("getFileName of '"+f.getAbsolutePath()+"' = "+f.getName());
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f.getName();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file_name")
	@MethodReturnName(value="date")
	public String getFileDate(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			// Formats the modification time as yyyyMMddHHmmss in the default time zone. A missing
			// file has lastModified 0, so the result is the epoch in local time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = sdf.format(new Date(f.lastModified()));
			printDebug("date of '"+f.getAbsolutePath()+"' = "+date);
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return date;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file_name")
	@MethodReturnName(value="type")
	public String getFileMimeType(Object file) throws Exception {
		init();
		// This call is outside the try, so an exception from resolving the file propagates to the
		// caller and skips the finally block.
		File f = getInternalFile(file);
		try {
			byte[] buff = zenvizo.util.FileContent.getContent( f );
			MagicMatch match = Magic.getMagicMatch(buff, false);
			String type = match.getMimeType();
			printDebug("mime-type of '"+f.getAbsolutePath()+"' = ["+type+"]");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return type;
		}
		catch( MagicMatchNotFoundException e ) {
			printDebug("mime-type of '"+f.getAbsolutePath()+"' = [???]");
			return "???";
		}
		catch( Exception e ) {
			printDebug("mime-type of '"+f.getAbsolutePath()+"' is unknown", e);
			return "???";
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	public void deleteFile(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			boolean b = false;
			// Only an existing regular file is deleted. A directory or a missing path is left
			// alone and reported as "not deleted" rather than raising an error.
			if( f != null && f.isFile() && f.exists() ) {
				b = f.delete();
			}
			printDebug("file '"+(f==null ? "null" : f.getAbsolutePath())+"' "+(b ? "deleted" : "not deleted"));
			log("file", f.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	public void addFileToDelete(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			if( f != null && f.isFile() && f.exists() ) {
				if (todelete==null) todelete = new ArrayList<File>();
				todelete.add(f);
			}
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	// Deletes each queued file, logs whether each delete succeeded, and then empties the queue, so
	// a second call does nothing. Unlike most methods here, it neither calls init nor flushDebug.
	public void deleteFilesAfter() throws Exception {
		if (todelete==null) return;
		for (int i=0; i<todelete.size(); i++) {
			boolean b = todelete.get(i).delete();
			printDebug("file '"+todelete.get(i).getAbsolutePath()+"' "+(b ? "deleted" : "not deleted"));
		}
		todelete.clear();
	}
	
	@MethodParameterNames(value="source destination")
	public void copyFile(Object source, Object destination) throws Exception {
		init();
		try {
			File src = getInternalFile(source);
			File dest = getInternalFile(destination);
			// The source and destination are resolved the same way, and the copy behaviour is left
			// to FileUtility.CopyFile.
			FileUtility.CopyFile(src, dest);
			printDebug("file '"+src.getAbsolutePath()+"' copied in '"+dest.getAbsolutePath()+"'");
			log("file", dest.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="source destination")
	public void renameFile(Object source, Object destination) throws Exception {
		init();
		try {
			File src = getInternalFile(source);
			File dest = getInternalFile(destination);
			File dir = dest.getParentFile();
			if( dir != null && !dir.exists() ) {
				dir.mkdirs();
			}
			FileUtility.CopyFile(src, dest);
			// The delete runs only after CopyFile returns without throwing, so a failed copy
			// leaves the source in place.
			src.delete();
			printDebug("file '"+src.getAbsolutePath()+"' renamed in '"+dest.getAbsolutePath()+"'");
			log("file", dest.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="source")
	public void chmodFile(Object source, String auth, boolean userOnly) throws Exception {
		init();
		try {
			File src = getInternalFile(source);
			if( auth.length()==3 ) {
				src.setReadable(auth.charAt(0)=='r', userOnly);
				src.setWritable(auth.charAt(1)=='w', userOnly);
				src.setExecutable(auth.charAt(2)=='x', userOnly);
				printDebug("set auth to '"+auth+"' on file "+src.getAbsolutePath()+" for "+(userOnly ? "user only" : "everybody"));
			}
			log("file", src.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file length")
	@MethodReturnName(value="header")
	public String head(Object file, int length) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			int len = (int)f.length();
			int size = Math.min(length, len);	// never set more than the file length
			byte[] buffer = new byte[size];
			FileInputStream fis = new FileInputStream(f);
			// A single read call fills the buffer, and the string is built from the count it
			// returns, so only the bytes actually read are decoded.
			len = fis.read(buffer);
			fis.close();
			String str = new String(buffer, 0, len);
			printDebug("head: first "+size+" bytes of "+f.getAbsolutePath()+" : ["+StringUtility.humanReadable(str,false)+"]");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return str;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file length")
	@MethodReturnName(value="tail")
	public String tail(Object file, int length) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			int len = (int)f.length();
			int size = Math.min(length, len);	// never set more than the file length
			byte[] buffer = new byte[size];
			FileInputStream fis = new FileInputStream(f);
			// Skips file length minus length bytes. For example, a 100-byte file with length 30
			// skips 70 and reads bytes 70 to 99. When length is at least the file size, nothing is
			// skipped and the whole file is read.
			long skip = f.length() - length;
			if( skip > 0 ) {
				fis.skip(skip);
			}
			len = fis.read(buffer);
			fis.close();
			String str = new String(buffer, 0, len);
			printDebug("tail: last "+size+" bytes of "+f.getAbsolutePath()+" : ["+StringUtility.humanReadable(str,false)+"]");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return str;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	public void toUnix(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			FileUtility.ChangeSeparator(f, "\n");
			printDebug("text file '"+f.getAbsolutePath()+"' changed to unix format");
			log("file", f.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	public void toDos(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			FileUtility.ChangeSeparator(f, "\r\n");
			printDebug("text file '"+f.getAbsolutePath()+"' changed to DOS format");
			log("file", f.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	public void toMac(Object file) throws Exception {
		init();
		try {
			File f = getInternalFile(file);
			FileUtility.ChangeSeparator(f, "\r");
			printDebug("text file '"+f.getAbsolutePath()+"' changed to Mac format");
			log("file", f.getAbsolutePath(), "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@Override
	protected String getPortSignature() {
		return "FILE";
	}
	
	@Override
	protected void setProperties(String filename) {
	}

    // The temp base is <zenvizo.base>/bpm/<process name>/<process id>, so each process instance
    // gets its own area; the runtime is looked up through JNDI on every call.
    private String getTempBase() throws Exception {
    	InitialContext ctx = new InitialContext();
		ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
		StringBuilder sb = new StringBuilder( System.getProperty("zenvizo.base") );
		sb.append(File.separatorChar).append("bpm");
		sb.append(File.separatorChar).append(runtime.getProcessName());
		sb.append(File.separatorChar).append(runtime.getProcessId());
		return sb.toString();
	}
    
    // A value of type Object[] is printed one element per line and numbered from 1; for example,
    // {"a","b"} prints "-> 1: a" and "-> 2: b". Anything else, primitive arrays included, is
    // printed through its toString.
    public void printStderr(Object obj) {
    	if( obj instanceof Object[] ) {
    		for( int i=0; i< ((Object[])obj).length; i++ ) {
    			System.err.println("-> "+(i+1)+": "+((Object[])obj)[i]);
    		}
    	}
    	else {
    		System.err.println(obj);
    	}
    }
    
    @Override
    public void printLastFault() throws Exception {
    	System.err.println("Last-Fault: ------------------------------");
    	try {
            InitialContext context = new InitialContext();
    		ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
    		ProcessMessage pm = pr.getMessage("Environment");
    		DomMappedRecord environment = (DomMappedRecord)pm.getContent();
    		String s = (String) environment.getFirstValue("last-fault/scope");
    		if( !StringUtility.isEmpty(s) ) {
    			System.err.println("Scope: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/sequence");
    		if( !StringUtility.isEmpty(s) ) {
    			System.err.println("Sequence: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/name");
    		if( !StringUtility.isEmpty(s) ) {
    			System.err.println("Name: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/type");
    		if( !StringUtility.isEmpty(s) ) {
	    		System.err.println("Type: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/cause-type");
    		if( !StringUtility.isEmpty(s) ) {
	    		System.err.println("Cause-Type: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/message");
    		if( !StringUtility.isEmpty(s) ) {
	    		System.err.println("Message: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/cause-message");
    		if( !StringUtility.isEmpty(s) ) {
	    		System.err.println("Cause-Message: "+s);
    		}
    		s = (String) environment.getFirstValue("last-fault/stack-trace");
    		if( !StringUtility.isEmpty(s) ) {
	    		System.err.println("Stack-Trace: "+s);
    		}
    	}
    	catch (Exception e) {
    		System.err.println(":-( error printing last-fault: "+e.toString());
    	}
    	System.err.println("------------------------------------------");
    }
    
    @MethodParameterNames(value="file")
    @MethodReturnName(value="line")
    public String readLine(String file) throws Exception {
    	init();
		try {
			if( reader == null ) {
				File f = new File(StringUtility.parseSystemProperty(file));
				reader = new LineNumberReader( new FileReader(f) );
			}
			String line = reader.readLine();
			if( line == null ) {
				reader.close();
				reader = null;
			}
			log("file", file, "java-connection-granted");
			return line;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
    
    @MethodParameterNames(value="file")
    @MethodReturnName(value="nbr_lines")
    public int getNumberOfLines(String file) throws Exception {
    	init();
		try {
			FileAppender fa = new FileAppender();
			fa.setFile(file);
			log("file", file, "java-connection-granted");
			return fa.getNumberOfLines();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory")
	public void mkdir(String directory) throws Exception {
    	init();
		try {
			printDebug("mkdir("+directory+")");
			File dir = new File(StringUtility.parseSystemProperty(directory));
			if( !dir.exists() ) {
				boolean b = dir.mkdirs();
				printDebug("directory '"+dir.getAbsolutePath()+"' "+(b ? "created" : "can't be created"));
			}
			else {
				printDebug("directory '"+dir.getAbsolutePath()+"' already exists");
			}
			log("file", directory, "java-connection-granted");
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory filter order")
	@MethodReturnName(value="file_list")
	public String[] list(String directory, String filter, String order) throws Exception {
		// Lists without a size limit.
		return list(directory, filter, order, 0);
	}
	
	@MethodParameterNames(value="directory filter order maxNumberOfElements")
	@MethodReturnName(value="file_list")
	public String[] list(String directory, String filter, String order, int maxNumberOfElements) throws Exception {
		init();
		try {
			printDebug("list("+directory+","+filter+","+order+","+maxNumberOfElements+")");
			ArrayList<String> list = new ArrayList<String>();
			Pattern[] patterns = null;
			String[] filters = StringUtility.toArray(filter, "|", true);
			if( filters != null && filters.length>0 ) {
				ArrayList<Pattern> listp = new ArrayList<Pattern>();
				for( int i=0; i<filters.length; i++ ) {
					Pattern pattern = getPattern(filters[i]);
					if( pattern != null ) {
						listp.add(pattern);
					}
				}
				if (listp.size()>0) {
					patterns = listp.toArray( new Pattern[listp.size()] );
				}
			}
			
			File dir = new File(StringUtility.parseSystemProperty(directory));
			String[] l = dir.list();
			if( l != null ) {
				for( int i=0; i<l.length; i++ ) {
					boolean found = false;
					if( patterns != null ) {
						for( int j=0; j<patterns.length; j++ ) {
							Matcher pm = patterns[j].matcher(l[i]);
							boolean b = pm.find();
							printDebug("file '"+l[i]+"' "+(b ? "matches" : "does not match")+" filter");
							if( b ) { found = true; break; }
						}
					}
					else {
						found = true;
					}
					if( found ) {
						File f = new File(dir, l[i]);
						list.add(f.getAbsolutePath());
					}
				}
			}
			String[] files = list.toArray(new String[list.size()]);
			
			// order is matched case-insensitively against FileComparator.modeString, and the index
			// of the match becomes the sort mode. An unknown name leaves mode at 0, and mode 0
			// means no sort, so the names stay in File.list order, which has no guaranteed
			// sequence.
			if( order != null && order.length()>0 ) {
				int mode = 0;
				for( int i=0; i<FileComparator.modeString.length; i++ ) {
					if( FileComparator.modeString[i].equalsIgnoreCase(order) ) {
						mode = i;
						break;
					}
				}
				if( mode>0 ) {
					Arrays.sort(files, new FileComparator(dir, mode));
				}
			}
			
			// Truncation happens after sorting, so the limit keeps the first N entries in the
			// chosen order.
			if( maxNumberOfElements>0 && files.length>maxNumberOfElements ) {
				printDebug("list returns only the "+maxNumberOfElements+" elements");
				String[] tmp = new String[maxNumberOfElements];
				System.arraycopy(files, 0, tmp, 0, tmp.length);
				files = tmp;
			}
			log("file", directory, "java-connection-granted");
			printDebug("list("+directory+","+filter+","+order+","+maxNumberOfElements+") returns "+files.length+" element(s)");
			return files;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="exists")
	public boolean exists(String filePath) throws Exception {
		init();
		try {
			File f = new File(StringUtility.parseSystemProperty(filePath));
			printDebug("file '"+f.getAbsolutePath()+"' exists="+f.exists());
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f.exists();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file")
	@MethodReturnName(value="date")
	public Date lastModified(String file) throws Exception {
		init();
		try {
			File f = new File(StringUtility.parseSystemProperty(file));
			Date d = new Date(f.lastModified());
			printDebug("file '"+file+"' : "+d);
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return d;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="file date")
	public void setLastModified(String file, Date date) {
		init();
		File f = new File(StringUtility.parseSystemProperty(file));
		if( f.exists() && date!=null ) {
			f.setLastModified(date.getTime());
		}
		log("file", f.getAbsolutePath(), "java-connection-granted");
	}
	
	@MethodParameterNames(value="file")
	@MethodReturnName(value="size")
	public long size(String file) throws Exception {
		init();
		try {
			File f = new File(StringUtility.parseSystemProperty(file));
			long l = f.length();
			printDebug("file '"+file+"' : "+l+" bytes");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return l;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="filename")
	public String filename(String filePath) throws Exception {
		init();
		try {
			File f = new File(StringUtility.parseSystemProperty(filePath));
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f.getName();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="filename")
	public String dirname(String filePath) throws Exception {
		init();
		try {
			File f = new File(StringUtility.parseSystemProperty(filePath));
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return f.getParent();
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="directory filter order delay")
	@MethodReturnName(value="file_list")
	public String[] listStable(String directory, String filter, String order, int delay) throws Exception {
		// Lists stable files without a size limit.
		return listStable(directory, filter, order, delay, 0);
	}
	
	@MethodParameterNames(value="directory filter order delay maxNumberOfElements")
	@MethodReturnName(value="file_list")
	public String[] listStable(String directory, String filter, String order, int delay, int maxNumberOfElements) throws Exception {
		init();
		try {
			printDebug("listStable("+directory+","+filter+","+order+","+delay+","+maxNumberOfElements+")");
			String[] list = list(StringUtility.parseSystemProperty(directory), filter, order);
			// With delay 0 or less, the first ordered listing is returned as is, without the
			// maxNumberOfElements cut applied further down.
			if( delay<=0 ) return list;
			
			HashMap<String,long[]> map = new HashMap<String,long[]>();
			for( int i=0; i<list.length; i++ ) {
				long[] x = new long[2];
				// Each snapshot entry is a pair: [0] is the modification time in milliseconds and
				// [1] is the size in bytes. Both are read through the public lastModified and size
				// methods, so each read also logs.
				x[0] = lastModified(list[i]).getTime();
				x[1] = size(list[i]);
				map.put(list[i], x);
			}
			
			printDebug("waiting for "+delay+" seconds...");
			synchronized( this ) {
				try {
					// check every second if Zenvizo is shutting down
					for( int i=0; i<delay; i++ ) {
						// The wait is done in one-second steps on this object's monitor, so a
						// shutdown of the manager stops it within about a second instead of after
						// the full delay.
						wait(1000);
						if( Manager.getInstance().isShuttingDown() ) {
							printDebug("ERROR in stable-timeout (Zenvizo is shutting down)");
							throw new RuntimeException("stable-timeout interupted (Zenvizo is shutting down)");
						}
					}
				}
				catch( InterruptedException ie ) {
					printDebug("ERROR in stable-timeout", ie);
					throw new RuntimeException("stable-timeout interupted",ie);
				}
			}
			
			// The second listing is unsorted; sorting is applied once, after the stable subset is
			// known.
			list = list(StringUtility.parseSystemProperty(directory), filter, null);
			ArrayList<String> l = new ArrayList<String>();
			for( int i=0; i<list.length; i++ ) {
				long[] x = map.get(list[i]);
				if( x != null ) {
					long t = lastModified(list[i]).getTime();
					long s = size(list[i]);
					if( t==x[0] && s==x[1] ) {
						l.add(list[i]);
					}
				}
			}
			printDebug("dir contains "+l.size()+" stable files...");
			
			String[] files = l.toArray(new String[l.size()]);
			if( order != null ) {
				int mode = 0;
				for( int i=0; i<FileComparator.modeString.length; i++ ) {
					if( FileComparator.modeString[i].equalsIgnoreCase(order) ) {
						mode = i;
						break;
					}
				}
				if( mode>0 ) {
					File dir = new File(StringUtility.parseSystemProperty(directory));
					Arrays.sort(files, new FileComparator(dir, mode));
				}
			}
			
			if( maxNumberOfElements>0 && files.length>maxNumberOfElements ) {
				printDebug("listStable returns only the "+maxNumberOfElements+" elements");
				String[] tmp = new String[maxNumberOfElements];
				System.arraycopy(files, 0, tmp, 0, tmp.length);
				files = tmp;
			}
			
			log("file", directory, "java-connection-granted");
			return files;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="fileName")
	public File get(String filePath) throws Exception {
		init();
		try {
			printDebug("get("+filePath+")");
			File f = new File(StringUtility.parseSystemProperty(filePath));
			FileInputStream in = new FileInputStream(f);
			
			// grande taille : stockage dans un fichier temporaire
			File tmp = File.createTempFile("tx_"+f.getName(),null);
			OutputStream os = new FileOutputStream(tmp);
			int buffSize = 8192;
			byte[] buff = new byte[buffSize];
			int count;
			// read returns -1 only at end of stream. A zero count writes nothing and the loop
			// continues.
			while( (count=in.read(buff,0,buffSize)) >= 0 ) {
				os.write(buff, 0, count);
			}
			in.close();
			os.flush();
			os.close();
			
			printDebug("file '"+filePath+"' stored in file '"+tmp.getAbsolutePath()+"'");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			
			return tmp;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="fileName")
	public File getAesUncrypt(String filePath) throws Exception {
		init();
		try {
			printDebug("get("+filePath+")");
			File f = new File(StringUtility.parseSystemProperty(filePath));
			FileInputStream in = new FileInputStream(f);
			
			// grande taille : stockage dans un fichier temporaire
			File tmp = File.createTempFile("tx_"+f.getName(),null);
			OutputStream os = new FileOutputStream(tmp);
			
			AesEncryption.uncrypt(in, os, aesKey, aesIv);
			in.close();
			os.flush();
			os.close();
			
			printDebug("file '"+filePath+"' stored in file '"+tmp.getAbsolutePath()+"'");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			
			return tmp;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="fileContent")
	public byte[] getBinaryContent(String filePath) throws Exception {
		init();
		try {
			printDebug("getContent("+filePath+")");
			File f = new File(StringUtility.parseSystemProperty(filePath));
			byte[] buff = FileContent.getContent(f);
			printDebug("file '"+filePath+"' content length = "+buff.length);
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return buff;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath")
	@MethodReturnName(value="fileContent")
	public String getContent(String filePath) throws Exception {
		init();
		try {
			printDebug("getContent("+filePath+")");
			File f = new File(StringUtility.parseSystemProperty(filePath));
			String str = FileContent.getContentAsString(f);
			printDebug("file '"+filePath+"' content = ["+str+"]");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return str;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="filePath charset")
	@MethodReturnName(value="fileContent")
	public String getContent(String filePath, String charset) throws Exception {
		init();
		try {
			printDebug("getContent("+filePath+", "+charset+")");
			File f = new File(StringUtility.parseSystemProperty(filePath));
			byte[] bc = FileContent.getContent(f);
			String str = null;
			if( charset!=null ) str = new String(bc, charset);
			else str = new String();
			printDebug("file '"+filePath+"' charset "+charset+" content = ["+str+"]");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			return str;
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="message destFilePath")
	public void put(Object message, String filePath) throws Exception {
		try {
			realPut(message, filePath, false, null, false);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="message destFilePath")
	public void putAesEncrypt(Object message, String filePath) throws Exception {
		try {
			realPut(message, filePath, false, null, true);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="message destFilePath separator")
	public void append(Object message, String filePath, String separator) throws Exception {
		try {
			realPut(message, filePath, true, separator, false);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="srcFilepath destFilePath")
	public void putFile(String filepath, String filePath) throws Exception {
		init();
		try {
			File f = getInternalFile(filepath);
			realPut(f, filePath, false, null, false);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="srcFilepath destFilePath")
	public void putAesEncryptFile(String filepath, String filePath) throws Exception {
		init();
		try {
			File f = getInternalFile(filepath);
			realPut(f, filePath, false, null, true);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="srcFilepath destFilePath separator")
	public void appendFile(String filepath, String filePath, String separator) throws Exception {
		init();
		try {
			File f = getInternalFile(filepath);
			realPut(f, filePath, true, separator, false);
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
            flushDebug();
        }
	}
	
	@MethodParameterNames(value="inpath incharset outpath outcharset lineSeparator conserveDate")
	public static void ChangeCharset(String inpath, String incharset, String outpath, String outcharset, String lineSeparator, boolean conserveDate) throws IOException {
		File in = new File( StringUtility.parseSystemProperty(inpath) );
		File out = null;
		if( !StringUtility.isEmpty(outpath) ) {
			out = new File( StringUtility.parseSystemProperty(outpath) );
			File parent = out.getParentFile();
			if( parent!=null && !parent.exists() ) {
				parent.mkdirs();
			}
		}
		FileUtility.ChangeCharset(in, incharset, out, outcharset, lineSeparator, conserveDate);
	}
	
	// Writes the message to filePath in a fixed sequence: create the parent directories, take the
	// path lock, decide on the separator, stream the data, close, log, then run afterWrite.
	// append=false truncates the existing file. The lock is always released in the finally block.
	private void realPut(Object message, String filePath, boolean append, String separator, boolean aesEncryption) throws Exception {
		init();
		
		byte[] sep = null;
		if( separator!=null ) {
			// The separator is resolved for system properties and then turned into raw bytes by
			// EscapeBytes before any file work.
			sep = EscapeBytes.convert( StringUtility.parseSystemProperty(separator) );
		}
		
		printDebug((append ? "append" : "put") + "(" + (message==null ? "null" : message.getClass().getName())+","+filePath+")");
		File f = new File(StringUtility.parseSystemProperty(filePath));
		File parent = f.getParentFile();
		if( parent!=null && !parent.exists() ) {
			parent.mkdirs();
		}
		
		// The lock is keyed by the absolute path, so concurrent writers to the same file through
		// this port are serialized.
		Lock lock = getLock(f.getAbsolutePath());
		try {
			boolean appendSep = false;
			// a separator is only added when the existing content doesn't end with a line break
			if( append && f.exists() && f.length()>0 && !StringUtility.isEmpty(separator) ) {
				FileInputStream fis = new FileInputStream(f);
				// Reads only the final byte. For example, with separator "\n", a file ending in
				// "abc" gets the separator before the new data, while one ending in "abc\n" does
				// not.
				fis.skip(f.length()-1);
				int last = fis.read();
				fis.close();
				if( last!=0x0A && last!=0x0D ) {
					appendSep = true;
				}
			}
			FileOutputStream out = new FileOutputStream(f, append);
			InputStream in = getInputStream(message);
			if( aesEncryption ) {
				// In the encryption branch no separator is written. Every shown caller that
				// encrypts passes append=false.
				AesEncryption.encrypt(in, out, aesKey, aesIv);
			}
			else {
				if( appendSep && sep!=null ) {
					out.write(sep);
				}
				byte[] buff = new byte[8192];
				int n;
				// The loop stops on the first read that returns 0 or less, not only at -1.
				while( (n=in.read(buff)) > 0 ) {
					out.write(buff, 0, n);
				}
			}
			in.close();
			out.flush();
			out.close();
			printDebug((aesEncryption ? "aes-encrypted ":"")+"file '"+filePath+"' written");
			log("file", f.getAbsolutePath(), "java-connection-granted");
			
			// afterWrite runs only after the data is written and the stream closed, so the hook
			// always sees the complete file.
			if( !StringUtility.isEmpty(afterWrite) ) {
				afterWrite(f);
			}
		}
		catch( Exception e ) {
			throw e;
		}
		finally {
			try {
				if( lock!=null ) {
					lock.unlock();
				}
			}
			catch (NotLockedException nle) {
			}
		}
	}
	
	private void afterWrite(File file) {
		// The text after "class=" (6 characters) names a class that BeanProperties instantiates.
		// Only an instance of MessageProcessed is run. Throwable is caught, so a failing hook
		// never fails the write.
		if( afterWrite.startsWith("class=") ) {
			try {
				Object object = BeanProperties.GetInitializedObject(afterWrite.substring(6));
				if( object instanceof MessageProcessed ) {
					((MessageProcessed)object).messageProcessed(file);
					printDebug("afterWrite class "+object.getClass().getName()+" executed for file "+file);
				}
				else {
					printDebug("afterWrite ("+object+") is not an instance of MessageProcessed - ignored");
				}
			}
			catch( Throwable t ) {
				printDebug("Error launching afterWrite '"+afterWrite+"'", t);
			}
		}
		else if( afterWrite.startsWith("zip=") ) {
			try {
				// The text after "zip=" (4 characters) is the archive path pattern. %M, %d, %h and
				// %m become the current month, day, hour and minute stamps, %p becomes
				// processName, and %D becomes the written file's directory. All date tokens use
				// the same Date, so they agree within one call.
				String zipFile = afterWrite.substring(4);
				Date date = new Date();
				int pos;
				while( (pos=zipFile.indexOf("%M")) != -1 ) {
					// Each token is replaced in a loop until none is left, so a token used twice
					// is replaced both times. For example, "%D/arch_%d.zip" for /data/out/a.txt
					// becomes /data/out/arch_ followed by the yyyyMMdd stamp and ".zip".
					String d = ((SimpleDateFormat)sdfmonth.clone()).format(date);
					zipFile = zipFile.substring(0, pos)+d+zipFile.substring(pos+2);
				}
				while( (pos=zipFile.indexOf("%d")) != -1 ) {
					String d = ((SimpleDateFormat)sdfday.clone()).format(date);
					zipFile = zipFile.substring(0, pos)+d+zipFile.substring(pos+2);
				}
				while( (pos=zipFile.indexOf("%h")) != -1 ) {
					String d = ((SimpleDateFormat)sdfhour.clone()).format(date);
					zipFile = zipFile.substring(0, pos)+d+zipFile.substring(pos+2);
				}
				while( (pos=zipFile.indexOf("%m")) != -1 ) {
					String d = ((SimpleDateFormat)sdfmin.clone()).format(date);
					zipFile = zipFile.substring(0, pos)+d+zipFile.substring(pos+2);
				}
				while( (pos=zipFile.indexOf("%p")) != -1 ) {
					zipFile = zipFile.substring(0, pos)+processName+zipFile.substring(pos+2);
				}
				while( (pos=zipFile.indexOf("%D")) != -1 ) {
					zipFile = zipFile.substring(0, pos)+file.getParent()+zipFile.substring(pos+2);
				}
				File zip = new File( StringUtility.parseSystemProperty(zipFile) );
				File parent = zip.getParentFile();
				if( !parent.exists() ) {
					parent.mkdirs();
				}
				// The entry name is the bare file name, so writing a file with the same name again
				// into the same archive raises a ZipException.
				ZipUtility.AddToZip(file, file.getName(), zip, false);	// exception if cannot zip file (=duplicate name in archive)
				printDebug("afterWrite added file "+file+" in zip "+zip);
			}
			catch (ZipException e) {
				// A duplicate entry is reported as a one-line message without a stack trace; any
				// other zip error is reported in full.
				if( e.getMessage()!=null && e.getMessage().contains("duplicate entry") ) {
					printDebug("Error launching afterWrite '"+afterWrite+"' : "+e.getMessage());
				}
				else {
					printDebug("Error launching afterWrite '"+afterWrite+"'", e);
				}
			}
			catch( Exception e ) {
				printDebug("Error launching afterWrite '"+afterWrite+"'", e);
			}
		}
		else {
			String path = afterWrite;
			if( path.indexOf('/')==-1 && path.indexOf('\\')==-1 ) {
				// pas de chemin complet donc on suppose que la destination est locale au fichier qui vient d'être produit
				path = file.getParentFile().getAbsolutePath()+"/"+path;
			}
			// For example, afterWrite "done" with the written file /data/out/a.txt resolves to
			// /data/out/done, which is created when missing before the copy.
			File dir = new File(StringUtility.parseSystemProperty(path));
			if( !dir.exists() ) {
				dir.mkdirs();
			}
			try {
				// A null result from CopyFile is reported as a skipped copy. Copy exceptions are
				// caught so the write still succeeds, but the directory preparation above runs
				// outside this try.
				File f = FileUtility.CopyFile(file, dir);
				if( f!=null ) {
					printDebug("afterWrite copied file '"+file+"' to "+dir);
				}
				else {
					printDebug("afterWrite didn't copied file '"+file+"' to "+dir);
				}
			}
			catch( Exception e ) {
				printDebug("Error launching afterWrite '"+afterWrite+"'", e);
			}
		}
	}
}
