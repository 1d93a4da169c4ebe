/*
 * Keeps local copies of the jars a class path loads over plain http, in a "cached-libs" folder,
 * and rewrites the class path to use them. As a thread, run() reads the timestamp in
 * lastUpdate.txt; if it is missing, unreadable or over a day old, it downloads every http URL of
 * the parent URLClassLoader and writes a new timestamp. checkURLClassPath waits up to 30 seconds
 * while that thread runs, then splits the class path and swaps each http entry for its cached file
 * path. The static flags working and checked are shared by all instances.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(date={"19/11/2013","21/05/2014"},reason={"new","URL case"})
public class CheckJnlpCache extends Thread {
	
	// Starts true only in a JNLP environment; the system property JAVAC_USE_CACHE=false turns it
	// off again.
	boolean useCache = false;
	boolean debug = false;
	// Static, so once any instance has rewritten a class path, the debug timing messages stop for
	// every instance.
	static boolean checked = false;
	long checkTime;
	
	public CheckJnlpCache() {
		if ( JnlpTools.isJnlpEnvironment() ) {
			useCache = true;
		}
		if ( "false".equals(System.getProperty("JAVAC_USE_CACHE")) ) {
			useCache = false;
		}
		debug =  "true".equals(System.getProperty("DEBUG_CACHE"));	
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public long getCheckTime() {
		return checkTime;
	}
	
	@Override
	public void run() {
		working = true;
		try {
			boolean checkUpdate = true;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			File dir;
			if ( System.getProperty("zenvizo.home") != null ) {
				dir = new File(System.getProperty("zenvizo.home"));
			}
			else {
				dir = new File(System.getProperty("user.home"));;
			}
			File dirCache = new File(dir, "cached-libs");
			File lastUpd = new File(dirCache, "lastUpdate.txt");
			if (dirCache.exists()) {
				try {
					if (lastUpd.exists()) {
						String content = FileContent.getContentAsString(lastUpd);
						long t = sdf.parse(content).getTime();
						long now = System.currentTimeMillis();
						// 86400*1000 is 86,400,000 ms, i.e. 24 hours, which still fits in an int,
						// so a check younger than one day skips the download.
						if (t >= now - (86400*1000) ) {
							checkUpdate = false;
							SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							System.err.println("last cache-check was "+sdf2.format(new Date(t)));
						}
					}
				}
				catch (Exception e) {
					// something wrong : recreate cache
					lastUpd.delete();
					e.printStackTrace();
				}
			}
			if (checkUpdate) {
				// Every http URL of the parent loader is refreshed, whether or not a cached copy
				// already exists, because checkUrl downloads again while working is true.
				URLClassLoader cl = (URLClassLoader) getClass().getClassLoader();
				if ( cl.getParent() instanceof URLClassLoader ) {
					URLClassLoader parent = (URLClassLoader) cl.getParent();
					URL[] urls = parent.getURLs();
					for (int i = 0; i < urls.length; i++) {
						String url = urls[i].toString();
						if ( url.startsWith("http:") ) {
							checkUrl(url);
						}
					}
				}
				// The timestamp is written only after the loop, so a failure that escapes it
				// leaves the old stamp and forces another check next time.
				FileOutputStream fos = new FileOutputStream(lastUpd);
				fos.write(sdf.format(new Date()).getBytes());
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		working = false;
	}
	
	private String checkUrl(String url){
		try {
			int sep = url.lastIndexOf("!/");
			if ( sep > 0 ) {
				url = url.substring(0, sep);
			}
			URLParser parser = new URLParser(url);
			String jar = parser.getFile();
			// Keeps only the last path segment as the cache file name, e.g. "/libs/a.jar" gives
			// "a.jar", so jars with the same name from different hosts share one file.
			sep = jar.lastIndexOf('/');
			if ( sep > 0 ) {
				jar = jar.substring(sep+1);
			}
			File dir;
			if ( System.getProperty("zenvizo.home") != null ) {
				dir = new File(System.getProperty("zenvizo.home"));
			}
			else {
				dir = new File(System.getProperty("user.home"));;
			}
			File dirCache = new File(dir, "cached-libs");
			if ( ! dirCache.exists() ) {
				dirCache.mkdirs();
			}
			File file = new File(dirCache, jar);
			// An existing copy is reused only outside the background refresh; during it the jar is
			// fetched again and overwritten.
			if (file.exists() && ! working) {
				if ( debug && ! checked) {
					System.err.println("jar "+jar+" read from cached-lib");
				}
			}
			else {
				long t = System.currentTimeMillis();
				URL url0 = new URL(url);
				URLConnection conn = url0.openConnection();
				InputStream in = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buff = new byte[4096];
				int len;
				while ((len = in.read(buff))>0) {
					fos.write(buff, 0, len);
				}
				fos.flush();
				fos.close();
				in.close();
				if ( debug && ! checked) {
					System.err.println("jar "+jar+" retrieved in "+(System.currentTimeMillis()-t)+" ms");
				}
			}
			// On success the caller gets the local path; on any exception it gets the URL, already
			// cut at "!/".
			url = file.getAbsolutePath();
		}
		catch (IOException e) {
			if ( debug ) {
				System.err.println("error processing jar caching for url "+url+" : "+e.toString());
			}
			e.printStackTrace();;
		}
		catch (Exception e) {
			if ( debug ) {
				System.err.println("error processing jar caching for url "+url+" : "+e.toString());
			}
			e.printStackTrace();
		}
		return url;
	}
	
	public String checkURLClassPath(String classPath) {
		// Outside JNLP the class path is returned unchanged, even when it holds http entries.
		if ( ! JnlpTools.isJnlpEnvironment() ) {
			return classPath;
		}
		if ( classPath != null && classPath.indexOf("http:")!=-1 ) {
			if ( working ) {
				System.err.println("please wait while cache is being updated");
				for (int i=0; i<30 && working; i++) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (Exception e2) {
						// interruption ignored, keep waiting
					}
				}
			}
			long t0 = System.currentTimeMillis();
			try {
				String[] files = StringUtility.toArray(classPath,File.pathSeparator,true);
				if ( ":".equals(File.pathSeparator) ) {
					ArrayList<String> l = new ArrayList<String>();
					String s = null;
					for (int i=0; i<files.length; i++) {
						if ("http".equals(files[i])) {
							if ( s != null ) {
								l.add(s);
							}
							s = files[i]+":";
						}
						else if ( files[i].startsWith("//") && s != null ) {
							s += files[i];
						}
						else if ( files[i].endsWith(".jar") && s != null ){
							if ( files[i].indexOf('/') != -1 ) {
								String[] t = StringUtility.toArray(files[i], "/");
								try {
									// A numeric first segment is read as a port, so the colon lost
									// in the split is put back.
									Integer.parseInt(t[0]);
									s += ":"+files[i];
								}
								catch (Exception e) {
									s += files[i];
								}
							}
							else {
								s += files[i];
							}
						}
						else {
							if ( s != null ) {
								l.add(s);
								s = null;
							}
							l.add(files[i]);
						}
					}
					if ( s!=null ) {
						l.add(s);
					}
					files = l.toArray(new String[l.size()]);
				}
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<files.length; i++) {
					if (files[i].startsWith("http:")) { // process only http...
						// Without the cache, http entries are dropped from the result instead of
						// being kept as URLs.
						if ( ! useCache ) {
							continue;
						}
						files[i] = checkUrl(files[i]);
					}
					// Empty entries are left out so that no double separators appear.
					if ( ! StringUtility.isEmpty(files[i]) ) {
						if ( sb.length()>0) {
							sb.append(File.pathSeparator);
						}
						sb.append(files[i]);
					}
				}
				if ( debug && ! checked) {
					System.err.println("checkURLClassPath done in "+(System.currentTimeMillis()-t0)+" ms");
				}
				// checkTime records only the first completed rewrite.
				if ( ! checked ) {
					checkTime = System.currentTimeMillis();
				}
				checked = true;
				return sb.toString();
			} catch (Exception e) {
				if ( debug ) {
					System.err.println("error in checkURLClassPath "+classPath+" : "+e.toString());
				}
				e.printStackTrace();
			}
		}
		return classPath;
	}
	
	static boolean working = false;
	
	// Rewrites the class path given as the first argument and prints it between angle brackets.
	public static void main(String[] args) throws Exception {
		System.setProperty("jnlpx.home", "toto");
		System.setProperty("DEBUG_CACHE", "true");
		CheckJnlpCache j = new CheckJnlpCache();
		String s2 = j.checkURLClassPath(args[0]);
		System.out.println("<"+s2+">");
	}
	


}
