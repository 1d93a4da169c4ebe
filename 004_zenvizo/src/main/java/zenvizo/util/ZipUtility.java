/*
 * Command-line and library helpers that pack and unpack ZIP archives, gzip data and zlib streams,
 * working on files, byte arrays, strings and database blobs. Entry reads scan the archive with
 * ZipInputStream in stored order, so filters by exact name or by substring pick an entry as it
 * streams past; GetZipEntry alone uses the central directory through ZipFile. Writers build
 * archives with ZipOutputStream, and AddToZip rewrites a whole archive into a sibling ".part" file
 * before copying it over the original. The main method maps flags onto these calls, and methods
 * share no state beyond their arguments.
 */
package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import zenvizo.jms.gw.TxFile;

@ClassVersion(date = { "19/01/2010", "29/04/2011", "26/11/2013", "07/05/2019", "15/06/2019", "22/10/2021" }, reason = {
	"gzip/gunzip with byte []",
	"add UnzipFile()",
	"UnzipFile may have entryName null",
	"GetZipEntry",
	"SearchZipEntry + GetEntryByFilter",
	"AddToZip content with charset"
})
public class ZipUtility {
	// Operation codes set by the -c, -x, -a and -l flags; the last of these flags on the command
	// line wins, and NOP stays when none is given.
	static final int NOP = 0;
	static final int CREATE = 1;
	static final int EXTRACT = 2;
	static final int ADD = 3;
	static final int LIST = 4;

	// Parses all flags in one pass, then dispatches: a -value string is handled in memory before
	// any file operation, otherwise format selects between ZIP, gzip and zlib. A value-taking flag
	// given as the last argument has nothing to take and is ignored, as is any unknown argument; a
	// non-numeric -level throws NumberFormatException.
	public static void main(String[] args) throws Exception {
		String zipFile = null, file = null, dir = ".", value = null, name = null;
		int op = NOP;
		boolean verbose = false;
		int level = 9;
		String format = "zip";

		if (args.length == 0) {
			syntax(); return;
		}
		for (int i = 0; i < args.length; i++) {
			if ("-c".equals(args[i])) 
				op = CREATE;
			else if ("-x".equals(args[i])) 
				op = EXTRACT;
			else if ("-a".equals(args[i])) 
				op = ADD;
			else if ("-l".equals(args[i])) 
				op = LIST;
			else if ("-?".equals(args[i])) {
				syntax(); return;
			}
			else if ("-v".equals(args[i])) 
				verbose = true;
			else if ("-level".equals(args[i])) { if (i < args.length - 1) { i++;
				level = Integer.parseInt(args[i]); 
				if (level < 0 || level > 9) {
					System.err.println("bad level [0-9]"); return;
				}
			} }
			else if ("-d".equals(args[i])) { if (i < args.length - 1) { i++;
				dir = args[i]; } }
			else if ("-n".equals(args[i])) { if (i < args.length - 1) { i++;
				name = args[i]; } }
			else if ("-f".equals(args[i])) { if (i < args.length - 1) { i++;
				zipFile = args[i]; } }
			else if ("-z".equals(args[i])) { if (i < args.length - 1) { i++;
				file = args[i]; } }
			else if ("-value".equals(args[i])) { if (i < args.length - 1) { i++;
				value = args[i]; } }
			else if ("-format".equals(args[i])) { if (i < args.length - 1) { i++;
				format = args[i]; } }
		}
		// A -value string short-circuits everything else: with -a or -l it prints nothing and
		// returns.
		if (value != null) {
			if (op == EXTRACT) {
				System.out.println(gunzip(value));
			}
			else if (op == CREATE) {
				System.out.println(gzip(value));
			}
			else if (op == NOP) {
				// With no operation flag the value is gzipped and gunzipped again, printing the
				// compressed length and the restored text.
				String gzipped = gzip(value);
				String gunzipped = gunzip(gzipped);
				System.out.println("ZIP=[" + gzipped.length() + "]");
				System.out.println("UNZIP=[" + gunzipped + "]");
			}
			return;
		}
		if (op == EXTRACT) {
			// In the gzip and zlib cases -f names the compressed input file; otherwise it names
			// the ZIP archive, and only that branch uses -d.
			if ("gzip".equals(format)) {
				File src = new File(zipFile);
				String gzname = src.getName();
				if (gzname.endsWith(".gz")) {
					// Strips ".gz"; otherwise ".clear" is appended, as for zlib. The output goes
					// in the parent directory, and getParentFile is null for a bare name, meaning
					// the working directory.
					gzname = gzname.substring(0, gzname.length() - 3);
				} else {
					gzname = gzname + ".clear";
				}
				File dest = new File(src.getParentFile(), gzname);
				Gunzip(src, dest);
			}
			else if ("zlib".equals(format)) {
				File src = new File(zipFile);
				// zlib output keeps the input name plus ".clear", so "data.z" becomes
				// "data.z.clear" beside it.
				File dest = new File(src.getParentFile(), src.getName() + ".clear");
				ZlibUnzip(src, dest);
			}
			else {
				Unzip(new File(zipFile), new File(dir), verbose);
			}
		}
		else if (op == CREATE) {
			if ("gzip".equals(format)) {
				File src = new File(zipFile);
				// Here -f names the plain input file: "logs/a.txt" is compressed to
				// "logs/a.txt.gz"; the -level flag is not passed on.
				File dest = new File(src.getParentFile(), src.getName() + ".gz");
				Gzip(src, dest);
			}
			else {
				// Without -f the archive goes next to the directory, named after it: -d
				// /data/reports gives /data/reports.zip; the canonical form turns "." into the
				// real directory name first.
				if (zipFile == null) {
					File d = new File(dir).getCanonicalFile();
					zipFile = d.getParent() + File.separator + d.getName() + ".zip";
				}
				Zip(new File(dir), zipFile, level, verbose);
			}
		}
		else if (op == ADD) {
			// Adding needs both -z (the file) and -f (the archive); -n sets the entry name, which
			// otherwise defaults to the file's base name.
			AddToZip(new File(file), name, new File(zipFile), verbose);
		}
		else if (op == LIST) {
			// Prints entry names one per line in the order they are stored.
			List list = ListZip(new File(zipFile));
			for (int i = 0; i < list.size(); i++) {
				System.out.println(list.get(i));
			}
		}
		else
			System.out.println("nothing to do...");
	}

	private static void syntax() {
		System.err.println("usage:");
		System.err.println("\textract: -x -f zip_file [-d directory][-v (verbose)]");
		System.err.println("\tcreate: -c -d directory [-f zip_file][-l 0-9][-v]");
		System.err.println("\tadd: -a -z file [-d dir] -f zip_file [-v]");
	}

	// The shorter Unzip overloads fill in defaults and end in the five-argument form: no entry
	// filter, no renaming and no progress output.
	public static List Unzip(File archive, File dir) throws IOException {
		return Unzip(archive, dir, false);
	}

	public static List Unzip(File archive, File dir, boolean verbose) throws IOException {
		return Unzip(archive, dir, null, verbose);
	}

	public static List Unzip(File archive, File dir, String entryName) throws IOException {
		return Unzip(archive, dir, entryName, false);
	}

	public static List Unzip(File archive, File dir, String entryName, boolean verbose) throws IOException {
		return Unzip(archive, dir, entryName, null, verbose);
	}
	
	// Extracts every entry or, when entryName is given, only entries with exactly that name, and
	// returns the Files created, directories included, in archive order. A fileName replaces the
	// entry's own path under dir, but only together with entryName.
	public static List Unzip(File archive, File dir, 
			String entryName, String fileName, boolean verbose) throws IOException {
		// mkdir makes only the last level of dir; missing parent folders of individual entries are
		// created by the createNewFile fallback below.
		if (!dir.exists()) {
			dir.mkdir();
		}
		ArrayList fileList = null;
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
		File item = null;
		FileOutputStream out = null;

		try {
			ZipEntry entry = null;
			fileList = new ArrayList();
			// The trailing separator makes the prefix test exact: with dir "/out", a resolved
			// "/out2/x" does not start with "/out/" and is refused.
			String dirPath = dir.getCanonicalPath() + File.separator;
			while ((entry = zin.getNextEntry()) != null) {
				if (entryName != null && !entryName.equals(entry.getName())) {
					continue;
				}
				// Renaming needs both names; a fileName without entryName is ignored and the
				// entry's own path is used.
				if (fileName != null && entryName != null)
					item = new File(dir, fileName);
				else {
					// ZIP names use '/', so they are converted to the platform separator before
					// resolving under dir.
					item = new File(dir, entry.getName().replace('/', File.separatorChar));
					// refuse entries that would be written outside the target directory
					if (!item.getCanonicalPath().startsWith(dirPath))
						throw new IOException("entry outside target directory: " + entry.getName());
				}
				if (verbose)
					System.out.println("extracting file " + item.getPath());
				fileList.add(item);
				if (entry.isDirectory())
					item.mkdir();
				else {
					// createNewFile throws when the parent folder is missing, as for entry
					// "a/b/c.txt" stored before "a/b/"; the parents are then made and creation
					// retried, and if mkdirs reports nothing created the original error is
					// rethrown.
					try {
						item.createNewFile();
					} catch (IOException ex) {
						boolean b = (new File(item.getParent())).mkdirs();
						if (!b) throw ex; 
						item.createNewFile();
					}
					out = new FileOutputStream(item);
					int len = 0;
					// read returns -1 at the end of the current entry, not of the archive, so this
					// loop copies exactly one entry's data.
					while ((len = zin.read(buf, 0, size)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
				}
			}
			zin.close();
		} catch (IOException x) {
			// close everything in case of exception:
			if (zin != null) zin.close();
			if (out != null) out.close();
			throw x;
		}
		return fileList;
	} 

	// Returns the uncompressed bytes of the first entry named exactly entryName, or null when no
	// entry matches. A failure gives null unless throwError is set, in which case it is rethrown
	// wrapped in RuntimeException; the finally block closes the stream.
	public static byte[] getZipContent(File archive, String entryName, boolean throwError) {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(archive));
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				// entryName is dereferenced here, so in this overload a null name fails as soon as
				// an entry is read and is handled like any other failure.
				if (!entryName.equals(entry.getName()))
					continue;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1)
					baos.write(buf, 0, len);
				baos.flush();
				return baos.toByteArray();
			}
		} catch (Exception x) {
			if (throwError)
				throw new RuntimeException(x);
		} finally {
			try { 
				if (zin != null) zin.close(); 
			} catch (Exception ex) {	
			}
		}
		return null;
	} 

	// Same lookup over an in-memory archive, except that a null entryName selects the first entry:
	// for entries "a.txt" then "b.txt" it returns the bytes of "a.txt".
	public static byte[] getZipContent(byte [] archive, String entryName, boolean throwError) {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new ByteArrayInputStream(archive));
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (entryName != null && !entryName.equals(entry.getName()))
					continue;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1)
					baos.write(buf, 0, len);
				baos.flush();
				return baos.toByteArray();
			}
		} catch (Exception x) {
			if (throwError)
				throw new RuntimeException(x);
		} finally {
			try { 
				if (zin != null) zin.close(); 
			} catch (Exception ex) {	
			}
		}
		return null;
	} 

	// Same lookup streamed from a JDBC Blob; an SQLException from getBinaryStream is caught with
	// the other exceptions, and closing zin also closes the blob stream.
	public static byte[] getZipContent(Blob blob, String entryName, boolean throwError) {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(blob.getBinaryStream());
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (entryName != null && !entryName.equals(entry.getName()))
					continue;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1)
					baos.write(buf, 0, len);
				baos.flush();
				return baos.toByteArray();
			}
		} catch (Exception x) {
			if (throwError)
				throw new RuntimeException(x);
		} finally {
			try { 
				if (zin != null) zin.close(); 
			} catch (Exception ex) {	
			}
		}
		return null;
	} 

	// Writes matching entries to outputFile, reopening and truncating it for each match, so with a
	// null entryName the file ends up holding the last entry's data. If nothing matches,
	// outputFile is neither created nor changed.
	public static void UnzipFile(File archive, String entryName, File outputFile) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
		FileOutputStream out = null;

		try {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (entryName != null && !entryName.equals(entry.getName())) 
					continue;
				out = new FileOutputStream(outputFile);
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
			}
			zin.close();
		} catch (IOException x) {
			if (zin != null) zin.close();
			if (out != null) out.close();
			throw x;
		}
	}

	// Wraps content in a single-entry archive at best compression, logging the input size and each
	// chunk to stderr: 10000 bytes are read as 4096, 4096 and 1808.
	public static byte[] ZipContent(byte[] content, String name) throws IOException {
		System.err.println("ZipContent content=" + content.length + " name=" + name);
		byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(baos);
        zip.setLevel(Deflater.BEST_COMPRESSION);

        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        InputStream file = new ByteArrayInputStream(content);
        int bytesRead;
        while ((bytesRead = file.read(buffer)) != -1) {
        	System.err.println(bytesRead + " bytes read");
        	zip.write(buffer, 0, bytesRead);
        }
        file.close();
        zip.closeEntry();
        // close writes the central directory, so the bytes are taken only after it; before that
        // they would not form a readable archive.
        zip.close();
        return baos.toByteArray();
	}

	// Concatenates the data of all entries in archive order into one array, dropping their names;
	// an archive with no entries yields an empty array.
	public static byte[] UnzipContent(byte [] content) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(content));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1) {
					baos.write(buf, 0, len);
				}
			}
			zin.close();
			baos.flush();
			return baos.toByteArray();
		} catch (IOException x) {
			if (zin != null) zin.close();
			throw x;
		}
	} 

	// Decodes the matching entry as text in charset, or in the platform default when charset is
	// empty. The loop does not stop at a match, so with duplicate names or a null entryName the
	// last matching entry wins; null means no entry matched.
	public static String GetEntry(File archive, String entryName, String charset) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
		ByteArrayOutputStream out = null;

		try {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (entryName != null && !entryName.equals(entry.getName())) 
					continue;
				out = new ByteArrayOutputStream();
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
			}
			if (out == null)
				return null;
			if (!StringUtility.isEmpty(charset)) {
				return out.toString(charset);
			}
			return out.toString();
		} finally {
			try {
				if (zin != null) zin.close();
			} catch (Exception ex) {}
			try {
				if (out != null) out.close();
			} catch (Exception ex) {}
		}
	}

	// Matches by substring and stops at the first hit in stored order, so "report" matches
	// "out/report.xml"; otherwise works like GetEntry, returning null when nothing matches.
	public static String GetEntryByFilter(File archive, String entryName, String charset) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
		ByteArrayOutputStream out = null;

		try {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (!entry.getName().contains(entryName))
					continue;
				out = new ByteArrayOutputStream();
				int len = 0;
				while ((len = zin.read(buf, 0, size)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				break;
			}
			if (out == null)
				return null;
			if (!StringUtility.isEmpty(charset)) {
				return out.toString(charset);
			}
			return out.toString();
		} finally {
			try {
				if (zin != null) zin.close();
			} catch (Exception ex) {}
			try {
				if (out != null) out.close();
			} catch (Exception ex) {}
		}
	}

	// Looks the exact name up in the central directory via ZipFile instead of scanning, returning
	// null when it is absent or the archive cannot be opened; the ZipFile is closed on return, so
	// the entry serves for its metadata only.
	public static ZipEntry GetZipEntry(File archive, String entryName) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(archive);

			return zf.getEntry(entryName);
		} catch (IOException x) {
			return null;
		} finally {
			try { if (zf != null) zf.close(); } catch (Exception ex) {}
		}
	}

	// Scans in stored order for the first name containing entryName; if none does, the loop ends
	// with entry null and null is returned. Entries read from a stream can report size -1 when
	// their sizes follow the data.
	public static ZipEntry SearchZipEntry(File archive, String entryName) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));

		try {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.getName().contains(entryName))
					break;
			}
			return entry;
		} finally {
			try { zin.close(); } catch (Exception ex) {}
		}
	}

	// Collects names ending in ".class" with their package paths, such as "com/x/A.class"; a jar
	// without classes gives an empty list.
	public static List<String> ListJarClasses(File jar) throws IOException { 
		ArrayList<String> fileList = null;
		JarInputStream jin = null;
		JarEntry entry = null;

		try {
			jin = new JarInputStream(new FileInputStream(jar));
			fileList = new ArrayList<String>();
			while ((entry = jin.getNextJarEntry()) != null) {
				if (entry.getName().endsWith(".class")) {
					fileList.add(entry.getName());
				}
			}
			jin.close();
		} catch (IOException x) {
			if (jin != null) jin.close();
			throw x;
		}
		return fileList;
	}

	// Entry names in stored order, directory entries ending in '/' included; the raw list holds
	// Strings.
	public static List ListZip(File archive) throws IOException {
		ArrayList fileList = null;
		ZipInputStream zin = null;
		ZipEntry entry = null;

		try {
			zin = new ZipInputStream(new FileInputStream(archive));
			fileList = new ArrayList();
			while ((entry = zin.getNextEntry()) != null) {
				fileList.add(entry.getName());
			}
			zin.close();
		} catch (IOException x) {
			if (zin != null) zin.close();
			throw x;
		}
		return fileList;
	}

	// Each line joins name, size, modification time in epoch milliseconds and comment with form
	// feeds, giving "docs/a.txt", "120", the millis and "" for an entry without comment; size is
	// -1 where the local header does not carry it.
	public static List<String> ListDetailedZip(File archive) throws IOException {
		ArrayList<String> fileList = null;
		ZipInputStream zin = null;
		ZipEntry entry = null;

		try {
			zin = new ZipInputStream(new FileInputStream(archive));
			fileList = new ArrayList<String>();
			while ((entry = zin.getNextEntry()) != null) {
				fileList.add(entry.getName() + "\f" + entry.getSize() + "\f" + entry.getTime() + "\f" + 
						((entry.getComment() != null) ? entry.getComment() : ""));
			}
			zin.close();
		} catch (IOException x) {
			if (zin != null) zin.close();
			throw x;
		}
		return fileList;
	}

	// Zips dir at level 9 without progress output.
	public static void Zip(File dir) throws IOException {
		Zip(dir, 9, false);
	}

	// The archive name is relative, so it is created in the working directory, not beside dir:
	// zipping /data/reports while in /home writes /home/reports.zip. A non-directory returns
	// without output unless verbose.
	public static void Zip(File dir, int level, boolean verbose) throws IOException {
		if (dir == null || !dir.isDirectory()) {
			if (verbose)
				System.out.println(dir + ": is not a directory");
			return;
		}
		Zip(dir, dir.getName() + ".zip", level, verbose);
	}

	public static void Zip(File dir, String zipName, int level, boolean verbose) throws IOException {
		if (dir == null || !dir.isDirectory()) {
			if (verbose)
				System.out.println(dir + ": is not a directory");
			return;
		}
		// A null or empty listing ends without creating an archive.
		ArrayList fileList = FileUtils.GetFileListFromDir(dir, false);
		if (fileList == null || fileList.size() == 0) {
			if (verbose) {
				System.out.println(dir + ": is empty.");
			}
			return;
		}
		if (zipName == null)
			zipName = dir.getName() + ".zip";
		// Entry names are taken relative to the parent of dir, so the archive keeps dir's own name
		// as its top folder.
		String rootDir = dir.getParent();
		Zip(fileList, rootDir, zipName, level, verbose);
	}

	// Writes each listed File, String path or TxFile path as one entry, skipping other element
	// types and paths that do not exist. Each path is expected to begin with rootDir, which is cut
	// off by length; a level outside 0 to 9 leaves the stream's default.
	public static void Zip(List fileList, String rootDir, String zipName, int level, boolean verbose) throws IOException {
		if (zipName == null || fileList == null || fileList.size() == 0) {
			return;
		}
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(zipName));
			if (level >= 0 && level <= 9)
				zip.setLevel(level);
			byte buffer[] = new byte[2048];
			for (int i = 0; i < fileList.size(); i++) {
				Object obj = fileList.get(i);
				File fp = null;
				FileInputStream fis = null;
				String fileName = null;
				try {
					if (obj instanceof File) {
						fp = (File) obj;
						if (!fp.exists()) {
							continue;
						}
						fileName = ((File)obj).getPath();
						if (!fp.isDirectory())
							fis = new FileInputStream((File)obj);
					}
					else if (obj instanceof String) {
						fp = new File((String)obj);
						if (!fp.exists()) {
							continue;
						}
						fileName = (String)obj;
						if (!fp.isDirectory())
							fis = new FileInputStream((String)obj);
					}
					else if (obj instanceof TxFile) {
						fp = new File(((TxFile)obj).getPath());
						if (!fp.exists()) {
							continue;
						}
						fileName = ((TxFile)obj).getPath();
						if (!fp.isDirectory())
							fis = new FileInputStream(fp);
					}
					else {
						continue;
					}
					// With rootDir "/data", "/data/reports/a.txt" gives "/reports/a.txt" and then
					// "reports/a.txt" once the leading separator is dropped; the folder
					// "/data/reports" becomes "reports/".
					if (rootDir != null && rootDir.length() > 0) {
						fileName = fileName.substring(rootDir.length());
					}
					if (fileName.startsWith(File.separator))
						fileName = fileName.substring(File.separator.length());
					// A trailing '/' marks the entry as a directory, and no data is written for it
					// since fis stays null.
					if (fp.isDirectory() && !fileName.endsWith("/"))
						fileName += "/";
					if (verbose)
						System.out.println("adding file " + fileName);
					ZipEntry entry = new ZipEntry(fileName.replace(File.separatorChar, '/'));
					entry.setTime(fp.lastModified());
					zip.putNextEntry(entry);
					if (fis != null) {
						int bytesRead;
						while ((bytesRead = fis.read(buffer)) != -1) {
							zip.write(buffer, 0, bytesRead);
						}
						fis.close();
						fis = null;
					}
					zip.flush();
					zip.closeEntry();
				} catch (IOException ioe) {
					throw ioe;
				} finally {
					try { if (fis != null) fis.close(); } catch (Exception e) {}
				}
			}
			zip.flush();
			zip.close();
			// Clearing zip keeps the finally block from closing it a second time; on failure that
			// block closes the stream and the partly written file stays on disk.
			zip = null;
		} catch (IOException e) {
			throw e;
		} finally {
			try { if (zip != null) zip.close(); } catch (Exception e) {}
		}
	}


	// Entry names are the given relative strings, resolved against rootDir only to read the data,
	// so "sub/a.txt" is read from rootDir/sub/a.txt. Elements must be Strings; missing files and
	// folders are skipped, and the default level applies.
	public static void Zip(File rootDir, List files, File zipFile) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		byte buffer[] = new byte[2048];
		for (int i = 0; i < files.size(); i++) {
			String fileName = (String) files.get(i);
			File fp = new File(rootDir, fileName);
			if (!fp.exists() || fp.isDirectory()) {
				continue;
			}
			FileInputStream fis = new FileInputStream(fp);
			ZipEntry entry = new ZipEntry(fileName.replace(File.separatorChar, '/'));
			entry.setTime(fp.lastModified());
			zip.putNextEntry(entry);
			int bytesRead;
			while ((bytesRead = fis.read(buffer)) != -1) {
				zip.write(buffer, 0, bytesRead);
			}
			fis.close();
			zip.closeEntry();
		}
		zip.close();
	}

	// Single-entry archive named by the input's base name, at best compression, keeping the file's
	// modification time.
	public static void Zip(File inputFile, File zippedFile) throws IOException {
		byte[] buffer = new byte[2048];
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zippedFile));
        zip.setLevel(Deflater.BEST_COMPRESSION);

        ZipEntry entry = new ZipEntry(inputFile.getName());
        entry.setTime(inputFile.lastModified());
        zip.putNextEntry(entry);
        FileInputStream file = new FileInputStream(inputFile);
        int bytesRead;
        while ((bytesRead = file.read(buffer)) != -1) {
            zip.write(buffer, 0, bytesRead);
        }
        file.close();
        zip.closeEntry();
        zip.close();
	}

	// Defaults overwrite to false, so an existing entry of the same name is copied first and the
	// new one then collides: ZipOutputStream rejects a duplicate name with ZipException.
	public static void AddToZip(File inputFile, String entryName, File zippedFile, 
		boolean verbose) throws IOException {
		AddToZip(inputFile, entryName, zippedFile, verbose, false);
	}
	// Rebuilds the archive in a sibling file, "out.zip" becoming "out.zip.part", copying existing
	// entries, skipping the one named entryName when overwrite is set, then appending inputFile.
	// The temporary file is copied over the original and deleted; if the archive does not exist
	// yet the result holds only the new entry.
	public static void AddToZip(File inputFile, String entryName, File zippedFile, 
		boolean verbose, boolean overwrite) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		File tmpZip = new File(zippedFile.getParentFile(), zippedFile.getName() + ".part");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmpZip));

		if (zippedFile.exists()) {
			if (verbose) {
				System.err.println("Processing existing zip archive '" + zippedFile.getName() + "' entries");
			}
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zippedFile));

			// copy existing entries
	        ZipEntry entryIn, entryOut;
			while ((entryIn = zin.getNextEntry()) != null) {
				if (overwrite && entryIn.getName().equals(entryName)) {
					if (verbose) {
						System.err.println("\tskipping entry '" + entryIn.getName() + "'");
					}
					continue;
				}

				if (verbose) {
					System.err.println("\tcopying entry '" + entryIn.getName() + "'");
				}
				// The copied entry's compressed size is cleared, since the data re-compressed
				// here may differ from it.
				entryOut = new ZipEntry(entryIn);
				entryOut.setCompressedSize(-1);
		        zip.putNextEntry(entryOut);
				int len;
				while ((len = zin.read(buf, 0, size)) != -1) {
					zip.write(buf, 0, len);
				}
		        zip.closeEntry();
			}
			zin.close();
		}

		// insert new entry
        ZipEntry entryOut;
        // Without entryName the file's base name is used; separators in a given name are converted
        // to '/' for the stored name.
        if (entryName != null)
        	entryOut = new ZipEntry(entryName.replace(File.separatorChar, '/'));
        else
        	entryOut = new ZipEntry(inputFile.getName());
		if (verbose) {
			System.err.println("adding file '" + inputFile.getName() + "' in entry '" + entryOut.getName() + "'");
		}
        entryOut.setTime(inputFile.lastModified());
        zip.putNextEntry(entryOut);
        FileInputStream file = new FileInputStream(inputFile);
        int len;
        while ((len = file.read(buf)) != -1) {
            zip.write(buf, 0, len);
        }
        file.close();
        zip.closeEntry();
        zip.close();
        FileUtils.CopyFile(tmpZip, zippedFile);
        tmpZip.delete();
	}

	// Encodes content with the platform default charset.
	public static void AddToZip(String content, String entryName, File zippedFile, 
			boolean verbose) throws IOException {
			AddToZip(content, null, entryName, zippedFile, verbose);
	}
	// Like the file form but with no overwrite option, so an entry already named entryName causes
	// a ZipException. entryName must not be null, and the new entry gets the current time.
	public static void AddToZip(String content, String charset, String entryName, File zippedFile, 
			boolean verbose) throws IOException {
		int size = 4096;
		byte [] buf = new byte[size];
		File tmpZip = new File(zippedFile.getParentFile(), zippedFile.getName() + ".part");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmpZip));

		if (zippedFile.exists()) {
			if (verbose) {
				System.out.println("Processing existing zip archive '" + zippedFile.getName() + "' entries");
			}
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zippedFile));

			// copy existing entries
	        ZipEntry entryIn, entryOut;
			while ((entryIn = zin.getNextEntry()) != null) {
				if (verbose) {
					System.out.println("\tcopying entry '" + entryIn.getName() + "'");
				}
				entryOut = new ZipEntry(entryIn);
				entryOut.setCompressedSize(-1);
		        zip.putNextEntry(entryOut);
				int len;
				while ((len = zin.read(buf, 0, size)) != -1) {
					zip.write(buf, 0, len);
				}
		        zip.closeEntry();
			}
			zin.close();
		}

		// insert new entry
        ZipEntry entryOut = new ZipEntry(entryName.replace(File.separatorChar, '/'));
		if (verbose) {
			System.out.println("adding content in entry '" + entryOut.getName() + "'");
		}
        entryOut.setTime(System.currentTimeMillis());
        zip.putNextEntry(entryOut);
        if (StringUtility.isEmpty(charset))
        	zip.write(content.getBytes());
        else
        	zip.write(content.getBytes(charset));
        zip.closeEntry();
        zip.close();
        FileUtils.CopyFile(tmpZip, zippedFile);
        tmpZip.delete();
	}


	// Closing out writes the gzip trailer and closes the buffered file stream beneath it; only
	// then is the output complete.
	public static void Gzip(File input, File output) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(input));
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(output));
		GZIPOutputStream out = new GZIPOutputStream(bos);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer, 0, 4096)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	// The compressed bytes are carried as ISO-8859-1 text, one char per byte, as gunzip reads them.
	public static String gzip(String s) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(s.getBytes()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bos);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer, 0, 4096)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
		return bos.toString("ISO-8859-1");
	}

	// The trailer is written by close, so the bytes are taken afterwards.
	public static byte[] gzip(byte [] inbuf) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bos);
		out.write(inbuf, 0, inbuf.length);
		out.close();
		byte [] outbuf = bos.toByteArray();
		out.close();
		return outbuf;
	}

	// Reverses gzip(String): each char maps back to one byte, and the result is decoded with the
	// platform default charset, the same one gzip encoded with.
	public static String gunzip(String s) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer, 0, 4096)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString();
	}

	public static byte[] gunzip(byte [] inbuf) throws IOException {
		// null and inputs of three bytes or fewer are returned as they are.
		if (inbuf == null || inbuf.length <= 3)
			return inbuf;
		// not gzip data (magic 1f 8b, deflate method): return unchanged
		if ((inbuf[0] & 0xFF) != 31 || 
			(inbuf[1] & 0xFF) != 139 || 
			(inbuf[2] & 0xFF) != 8) {
			return inbuf;
		}
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(inbuf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte [] buffer = new byte[4096];
		int len = 0;
		while ((len = in.read(buffer, 0, 4096)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		byte [] outbuf = out.toByteArray();
		out.close();
		return outbuf;
	}

	// Writes the decompressed contents of input to output; input not in gzip format fails with an
	// IOException from the GZIPInputStream constructor.
	public static void Gunzip(File input, File output) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(input));
		FileOutputStream out = new FileOutputStream(output);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer, 0, 4096)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	// InflaterInputStream uses a default Inflater, which expects the deflate data wrapped in a
	// zlib header and trailer, not a gzip or raw stream.
	public static void ZlibUnzip(File input, File output) throws IOException {
		InflaterInputStream iis = new InflaterInputStream(new FileInputStream(input));
		FileOutputStream out = new FileOutputStream(output);
		byte[] buf = new byte[5];
		int len;
		while ((len = iis.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
        iis.close();
        out.flush();
        out.close();
	}

}
