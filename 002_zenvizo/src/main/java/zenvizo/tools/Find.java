/*
 * Command-line tool that lists files under a directory modified after a cutoff time and can also
 * zip them. main parses the flags, works out the cutoff in milliseconds, then collects candidate
 * files recursively with getFile, which calls foundExclude for each directory name. Each file
 * newer than the cutoff is printed with a path relative to the parent of the start directory and,
 * when -z is given, copied into the archive.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Find {
	
	public static void main(String args[]) throws Exception {
		String dirName=".";
		int day=0,hour=0,min=0;
		String zipping=null;
		String suffix=null;
		String exclude_dir=null;
		boolean verbose=false;
		byte buf[]=new byte[4096];
		File zf=null;
		ZipOutputStream zip=null;
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss-dd/MM/yyyy");
		
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int i;
		
		for (i=0;i<args.length;i++) {
			if ("-d".equals(args[i]) && i<args.length-1)
				dirName=args[++i];
			else if ("-t".equals(args[i]) && i<args.length-1) {
				// -t counts days including today: -t 1 gives 0 (since midnight today), and -t 3
				// gives 2 (since midnight two days ago).
				day=Integer.parseInt(args[++i])-1;
				if (day<0) day=0;
			}
			else if ("-m".equals(args[i]) && i<args.length-1)
				min=Integer.parseInt(args[++i]);
			else if ("-h".equals(args[i]) && i<args.length-1)
				hour=Integer.parseInt(args[++i]);
			else if ("-z".equals(args[i]) && i<args.length-1) {
				zipping=args[++i];
				if (!zipping.endsWith(".zip"))
					zipping+=".zip";
			} else if ("-s".equals(args[i]) && i<args.length-1)
				suffix=args[++i];
			else if ("-e".equals(args[i]) && i<args.length-1)
				exclude_dir=args[++i];
			else if ("-v".equals(args[i]))
				verbose=true;
			else if ("-?".equals(args[i])) {
				syntax();
				return;
			}
		}
		
		// Without -h or -m the cutoff snaps to today's midnight, so day offsets count whole
		// calendar days; with -h or -m it stays relative to now.
		if (min==0 && hour==0) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		long date= cal.getTimeInMillis() ;
		// Only one offset applies, checked in the order day, hour, minute; e.g. -h 2 gives now
		// minus 7200000 ms, and any -m is ignored.
		if (day!=0)
			date-=day*1000L*3600*24;
		else if (hour!=0)
			date-=hour*1000L*3600;
		else if (min!=0)
			date-=min*1000L*60;
		
		ArrayList al=new ArrayList();
		String base;
		File dir=new File(dirName);
		// Output paths are relative to the parent of the start directory, so they begin with that
		// directory's name: -d /var/log and /var/log/a.txt give log/a.txt.
		if (dir.isAbsolute())
			base=dir.getParentFile().getAbsolutePath();
		else {
			// A relative directory is resolved against the working directory so that its parent
			// can be found.
			File dir2=new File(System.getProperty("user.dir")+File.separator+dirName);
			base=dir2.getParentFile().getAbsolutePath();
		}
		getFile(dir,al,suffix,exclude_dir);
		
		if (verbose) {
			System.out.println("Directory "+base);
			System.out.println("Fichiers plus recent que "+new Date(date));
		}
		
		if (zipping!=null) {
			zf=new File(zipping);
			zip=new ZipOutputStream(new FileOutputStream(zf));
		}
		for (i=0;i<al.size();i++) {
			File f=(File)al.get(i);
			// Only files modified strictly after the cutoff are kept.
			if (f.lastModified()>date) {
				String fn=f.getAbsolutePath();
				if (fn.startsWith(base))
					fn=fn.substring(base.length());
				// Zip entry names use '/' and carry no leading slash.
				fn=fn.replace( File.separatorChar , '/');
				if (fn.startsWith("/"))
					fn=fn.substring(1);
				if (verbose)
					System.out.println(sdf.format(new Date(f.lastModified()))+"  "+fn);
				else 
					System.out.println(fn);
				
				// the archive itself is never added to the zip
				if (zf!=null && !f.getAbsolutePath().equals(zf.getAbsolutePath())) {
					FileInputStream fis=new FileInputStream(f);
					ZipEntry ze=new ZipEntry(fn);
					// The entry keeps the file's modification time.
					ze.setTime(f.lastModified());
					zip.putNextEntry(ze);
					int len;
					while ((len = fis.read(buf)) != -1)
						zip.write(buf, 0, len);
					fis.close();
					zip.closeEntry();
				}
			}
		}
		if (zf!=null) {
			zip.close();
			System.err.println(zf.getAbsolutePath()+" archive created");
		}
	}
	
	/**
	 * Depth-first walk that adds regular files matching suffix (any file when it is null) to lst;
	 * names starting with "." are skipped for files and directories alike, and excluded directory
	 * names are not entered at any depth.
	 */
	private static void getFile(File f,ArrayList lst,String suffix,String exclude_dir) {
		if (f==null || !f.exists() || !f.isDirectory())
			return;
		File[] fd=f.listFiles();
		// listFiles returns null on an I/O error.
		if (fd==null)
			return;
		for (int i=0;i<fd.length;i++) {
			if (fd[i].getName().startsWith(".")) continue;
			if (fd[i].isDirectory()) {
				if (foundExclude(fd[i].getName(),exclude_dir))
					continue;
				getFile(fd[i],lst,suffix,exclude_dir);
			}
			else if (fd[i].isFile() && (suffix==null || fd[i].getName().endsWith(suffix) ))
				lst.add(fd[i]);
		}
	}
	
	/**
	 * excl is a comma-separated list of exact directory names; e.g. "target,build" excludes both
	 * but not "build2".
	 */
	private static boolean foundExclude(String s,String excl) {
		if (excl==null)
			return false;
		StringTokenizer st=new StringTokenizer(excl,",");
		String str;
		while (st.hasMoreTokens()) {
			str=st.nextToken();
			if (str.equals(s))
				return true;
		}
		return false;
	} 

	private static void syntax() {
		System.err.println("usage: Find [-d dir][-t day][-h hour][-m min][-z zip][-s suffix][-e exclude_dir[,exclude_dir]][-v]");
	}
}
