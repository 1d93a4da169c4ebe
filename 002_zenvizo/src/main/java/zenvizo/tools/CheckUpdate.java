/*
 * Checks a remote location for a newer version of a zip package and, if one is needed, downloads
 * it into the update directory under the zenvizo.base system property. It checks its MD5, writes a
 * new local MD5 record and writes update.properties. run calls check only while checked is false,
 * and then calls update only when needUpdate is true. check compares either a local MD5 record or
 * the jars under zenvizo.home/lib with remote files, and applies the enable, force and version
 * rules from a remote properties file. The fields are shared state: zipfile must be set before
 * check or update, canceled is polled during the download, and finished, size, successfull and
 * error report progress to other threads.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;
import zenvizo.util.ZipUtility;

@ClassVersion(date={"12/06/2008","09/10/2008","03/03/2009"},
		reason={"new available properties file","don't update if currentVersion > zipVersion","don't update if currentMajorVersion <> zipMajorVersion"}
		)	
public class CheckUpdate extends Thread {


    // Base location of the remote files; check and checkAvailableAsReader append "/" and a name
    // derived from zipfile, such as jars.md5, name.properties or name.md5.
    protected String dataUrl = "https://updates.example/";
    protected String user;
    protected String password;
    // Metadata of the remote zip, filled by check from the md5=, url=, size=, date=, version= and
    // major-version= lines of the remote .md5 file; when updates are disabled check sets them to
    // "-" and the size to 0.
    protected int zipSize;
    protected String zipfile;
    protected String zipMd5;
    protected String zipUrl;
    protected String zipDate;
    protected String zipVersion;
    protected String zipMajorVersion;
    // Set only when check returns normally; run skips check when it is already true.
    protected boolean checked;
    protected boolean needUpdate;
    // Set when the remote properties contain force=true; it sets needUpdate and bypasses the
    // lower-version guard, but a major-version mismatch still clears it.
    protected boolean forceUpdate;
    // Polled by download after each chunk; when true the partial file is deleted and update skips
    // the MD5 record, unzip and update.properties steps.
    protected boolean canceled;
    // Set by run when it ends, including after an exception has been logged.
    protected boolean finished;
    // Set only by download, once the file is complete and its MD5 matches zipMd5.
    protected boolean successfull;
    protected boolean notified;
    
    // Holds the toString of any exception other than IllegalStateException that reaches run; it
    // stays null in the out-of-date case.
    protected String error;
    
    // Bytes received so far by download; it is reset to 0 at the start of each download, so
    // another thread can read it for progress.
    protected int size;
    
    // Stays 0 unless check finds the local zip or falls back to a lib jar; while it is 0,
    // getEllapsedDaysSinceLastUpdate returns -1.
    protected long localZipTime; // update.zip last modification date
    
    // Milliseconds to sleep after each chunk written by download; 0 or a negative value means no
    // pause.
    protected int tempo;

    // Parsed in two ways by check: as a yyyyMMddHHmm timestamp compared with minimum-version, and
    // as an int compared with zipVersion.
    protected String currentVersion;
    // When non-null, it must equal the remote major-version, or check suppresses the update.
    protected String currentMajorVersion;
    
    // Taken from the old-version-url property when the current version is below minimum-version.
    protected String outOfDateUrl;
    
    // Creates the update directory under zenvizo.base at construction; that property must be set,
    // because new StringBuilder(null) throws NullPointerException.
    public CheckUpdate() {
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("update");
        File dir = new File(sb.toString());
        dir.mkdirs();
    }
    
    public String getDataUrl() { return dataUrl; }
    public void setDataUrl(String url) { dataUrl = url; }
    
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public boolean isFinished() { return finished; }
    public void setFinished(boolean finished) { this.finished = finished; }

    public boolean isSuccessfull() { return successfull;}
    public void setSuccessfull(boolean successfull) { this.successfull = successfull; }
    
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean isNeedUpdate() { return needUpdate; }
    public void setNeedUpdate(boolean needUpdate) { this.needUpdate = needUpdate; }

    public boolean isNotified() { return notified; }
    public void setNotified(boolean b) { notified = b; }
    
    public String getError() { return error; }
    
    public String getZipfile() { return zipfile; }
    public void setZipfile(String s) { zipfile = s; }
    public void setZipMd5(String s) { zipMd5 = s; }
    public String getZipMd5() { return zipMd5; }
    public void setZipUrl(String s) { zipUrl = s; }
    public String getZipUrl() { return zipUrl; }
    public String getZipDate() { return zipDate; }
    public void setZipSize(int s) { zipSize = s; }
    public int getZipSize() { return zipSize; }
    
    
    public int getSize() { return size; }
    
    public void setTempo(int t) { tempo = t; } 

    public void setCurrentVersion(String s) { currentVersion = s; }
    public void setCurrentMajorVersion(String s) { currentMajorVersion = s; }

    // Returns the whole days by which the remote zip date (yyyyMMddHHmm) is later than
    // localZipTime, truncated; for example a 60-hour gap is 216,000,000 ms / 86,400,000 = 2 days.
    // It returns 0 when the remote zip is not newer, and -1 when either time is unknown.
    public int getEllapsedDaysSinceLastUpdate() {
    	// The "-" placeholder for a disabled update passes this guard, fails in parse and reaches
    	// -1 through the catch.
    	if(localZipTime==0 || zipDate==null || "-1".equals(zipDate))
    		return -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    		long t = sdf.parse(zipDate).getTime();
    		long time = t - localZipTime;
    		
    		if(time<=0)
    			return 0;
    		
    		long day = 24L * 3600 * 1000;
    		return (int) ( time / day);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return -1;
    }
    
    /**
     * URL given for out-of-date installations, set when the current version is below the minimum version.
     */
    public String getOutOfDateUrl() {
    	return outOfDateUrl;
    }
    
    @Override
    public void run() {
        System.err.println("RUN checked="+checked+" needUpdate="+needUpdate);
        try {
        	
            // Skipping check lets a caller run check first on its own thread, inspect the result
            // and then start the thread only to perform the update.
            if(!checked) check();
            
            if(needUpdate) update();
            
        }  catch(IllegalStateException e) {
        	System.err.println(e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            error = e.toString();
        }
        
        finished = true;
    }
    
    
    // Decides whether the zip must be downloaded and returns needUpdate. It reads the local MD5
    // record, or compares lib jars with the remote jars.md5; then it applies the remote properties
    // (enabled, user, minimum-version, force); then, if enabled, it reads the remote .md5 metadata
    // and applies the major-version, MD5 and version guards. It throws IllegalStateException when
    // out of date and IOException when the remote metadata cannot be read.
    public boolean check() throws IOException {
        System.err.println("CHECK UPDATE... zipfile="+zipfile);
        // Reset so that a repeated call starts from a clean result instead of keeping a previous
        // true.
        needUpdate = false;
        
        // When true, the zip MD5 comparison is skipped later, so needUpdate comes only from the
        // jar comparison, force and the version guards.
        boolean checkedByJars = false;
        // 1. reading local md5 info...
        String filename = zipfile;
        // Strips the extension, so "update.zip" maps to the record file "update.md5" in the update
        // directory.
        int dot = filename.lastIndexOf('.');
        if(dot != -1)
            filename = filename.substring(0, dot);
        
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("update");
        sb.append(File.separatorChar).append(filename).append(".md5");
        
        File f = new File(sb.toString());
        // With no record but an existing zip, the record is created now as "md5 name", so later
        // calls read it directly; localZipTime is also taken from the zip here.
        if(!f.exists()) {
            sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("update");
            sb.append(File.separatorChar).append(zipfile);
            f = new File(sb.toString());
            if(f.exists()) {
                localZipTime = f.lastModified();
                File f2 = new File(f.getParentFile(), filename + ".md5");
                PrintWriter out = new PrintWriter(new FileOutputStream(f2));
                out.println(MD5Sum.getFileMD5Sum(f) + " " + f.getName());
                out.flush();
                out.close();
                f = f2;
            }
        }
        
        // no local md5 info: checks that jars are uptodate
        HashMap<String,String> md5map;
        // With neither a record nor a zip, freshness is judged from the installed jars instead.
        if(!f.exists()) {
        	checkedByJars = true;
        	md5map = new HashMap<String,String>();
	        
	        sb = new StringBuilder(System.getProperty("zenvizo.home"));
	        sb.append(File.separatorChar).append("lib");
	        File dir = new File(sb.toString());
	            
	        // Requires zenvizo.home/lib to be a readable directory, since listFiles returns null
	        // otherwise.
	        File files[] = dir.listFiles();
	        for(int i=0;i<files.length;i++) {
	            if(files[i].getName().endsWith(".jar")) {
	                md5map.put(files[i].getName(), MD5Sum.getFileMD5Sum(files[i]));
	                // localZipTime comes from the first jar listed, and File.listFiles guarantees
	                // no order.
	                if(localZipTime==0)
	                	localZipTime = files[i].lastModified();
	            }
	        }

            String line = null;
			URL target = new URL(dataUrl + "/jars.md5");
	        // Authenticator.setDefault is process-wide, so these credentials apply to every later
	        // authenticated connection in the JVM.
	        if(user!=null && password!=null)
	            Authenticator.setDefault(new HttpAuthenticator(user, password));
	        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
	        
        	// Failures while reading the remote jar list are only logged, so needUpdate keeps
        	// whatever was found before the failure.
        	try {
	        
		        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		        
		        while((line = in.readLine())!=null) {
		            if(line.startsWith("#") || line.length()==0) continue;
		            
		            StringTokenizer st = new StringTokenizer(line);
		            String md5 = st.nextToken();
		            String jar = st.nextToken();
		            
		            // Jars missing locally are ignored; the first jar whose checksum differs is
		            // enough to require an update.
		            String s = md5map.get(jar);
		            if(s != null && !s.equals(md5)) {
		                System.err.println("jar "+jar+" differs ("+s+" <> "+md5+")");
		                needUpdate = true;
		                break;
		            }
		            
		        }
		        in.close();
        	} catch(Exception e) {
        		System.err.println("error checking jars.md5 file ( "+target.toString()+" ) [" + line + "] : "+e.toString());
		        
        	}
	        
        }
        
        // Stays null when no record exists; if no line names zipfile, it ends up holding the MD5
        // of the last data line read.
        String localMd5 = null;
        
        if(f.exists()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line;
            while((line = in.readLine())!=null) {
                if(line.startsWith("#") || line.length()==0) continue;
                StringTokenizer st = new StringTokenizer(line);
                localMd5 = st.nextToken();
                String zip = st.nextToken();
                
                if(zip.equals(zipfile)) {
                    break;
                }
            }
            
        }

        boolean enabled = false;
        boolean enabledForAdmin = false;
        
        // Lines are split by hand at the first '=', with key and value trimmed; lines without '='
        // are skipped.
        Properties available = new Properties();
        try {
        	BufferedReader in = checkAvailableAsReader();            
            String line;
            while((line = in.readLine())!=null) {
                System.err.println("-> "+line);
                if(line.startsWith("#") || line.length()==0) continue;
                int sep = line.indexOf('=');
                if(sep==-1) continue;
                String key = line.substring(0,sep).trim();
                String val = line.substring(sep+1).trim();
                
                available.put(key,val);
            }
            
            enabled = "true".equals(available.getProperty("enabled"));
            
            // A user equal to the remote "user" property enables the update for that user even
            // when enabled is false.
            if(user!=null && user.equals(available.getProperty("user"))) {
                enabledForAdmin = true;
                System.err.println("enabled for user "+user);
            }

            String minimumVersion = available.getProperty("minimum-version");
            zipMajorVersion = available.getProperty("major-version");

            System.err.println("UPDATE: current-version="+currentVersion+" minimum-version="+minimumVersion);
            // check version
            if((enabled || enabledForAdmin) && currentVersion!=null && minimumVersion!=null) {
            	try {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            		long current = sdf.parse(currentVersion).getTime();
            		long updver = sdf.parse(minimumVersion).getTime();
            		
            		if(current<updver) {
            			throw new IllegalStateException();
            		}
            		
            	} catch(Exception e) {
            		outOfDateUrl = available.getProperty("old-version-url");
            		System.err.println("UPDATE Out Of Date...");
            		throw new IllegalStateException("outOfDate: "+outOfDateUrl);
            	}
            }

            if("true".equals(available.getProperty("force"))) {
                needUpdate = true;
                forceUpdate = true;
                System.err.println("UPDATE force download...");
            }
            
            if(!enabled) System.err.println("UPDATE temporarily disabled...");
            if(enabledForAdmin) System.err.println("UPDATE enabled for user "+user);
            // Admin enabling is applied only after the disabled message is logged, so the log
            // shows both states.
            if(enabledForAdmin) enabled = true;
            
            if(!enabled) {
                // fake entries
                zipMd5 = "-";
                zipUrl = "-";
                zipDate = "-";
                zipVersion = "-";
                zipSize = 0;
                needUpdate = false;
                
            } 
                        
        } catch(IllegalStateException e) {
        	throw e;
        } catch(Exception e) {
        	enabled = false;
            e.printStackTrace();
        }

        // The remote .md5 file holds key=value lines; a major-version line here overrides the
        // value from the properties file.
        if(enabled) {
            URL target = new URL(dataUrl + "/" + filename + ".md5");
            
            if(user!=null && password!=null)
                Authenticator.setDefault(new HttpAuthenticator(user, password));
            URLConnection connection = target.openConnection();
            
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while((line = in.readLine())!=null) {
                System.err.println("=> "+line);
                if(line.startsWith("#") || line.length()==0) continue;
                
                // The checksum is taken only from an md5= line whose file name equals zipfile.
                if(line.startsWith("md5=")) {
                    StringTokenizer st = new StringTokenizer(line.substring(4));
                    String md5 = st.nextToken();
                    String zip = st.nextToken();
                    
                    if(zip.equals(zipfile)) {
                        zipMd5 = md5;
                    }
                } else if(line.startsWith("url=")) {
                    zipUrl = line.substring(4);
                } else if(line.startsWith("size=")) {
                    // A non-numeric size raises NumberFormatException out of check.
                    zipSize = Integer.parseInt(line.substring(5));
                } else if(line.startsWith("date=")) {
                    zipDate = line.substring(5);
                } else if(line.startsWith("version=")) {
                    zipVersion = line.substring(8);
                } else if(line.startsWith("major-version=")) {
                	zipMajorVersion = line.substring(14);
                }
            }

            // A major-version mismatch overrides everything, including force; if neither remote
            // file gives a major-version, zipMajorVersion is null and any non-null current major
            // version counts as a mismatch.
            if(currentMajorVersion!=null && !currentMajorVersion.equals(zipMajorVersion)) {
            	System.err.println("zip major-version "+zipMajorVersion+" differs from current major-version : "+currentMajorVersion);
                needUpdate = false;
                forceUpdate = false;
            } else if(!checkedByJars && !zipMd5.equals(localMd5)) {
                System.err.println("zip "+zipfile+" differs ("+zipMd5+" <> "+localMd5+")");
                needUpdate = true;
            }

            // Both versions must parse as ints, or the guard is skipped; for example current 12
            // and zip 10 give needUpdate false unless forced.
            try {
                // dont update if current version is higher than zip one
                int curVers = Integer.parseInt(currentVersion);
                int zipVers = Integer.parseInt(zipVersion);

                if(!forceUpdate && zipVers < curVers) {
                    needUpdate = false;
                    System.err.println("Current version ("+curVers+") is higher than update one ("+zipVers+") - don't update...");
                }

            } catch(Exception e) {}
        }
        checked = true;
        System.err.println("CHECK UPDATE returns "+needUpdate);
        
        return needUpdate;
    }

    
    // Returns a reader on the remote name.properties, where name is zipfile without its extension;
    // subclasses can override it to supply the same key=value content in another way.
    protected BufferedReader checkAvailableAsReader() throws IOException {
    	String filename = zipfile;
        int dot = filename.lastIndexOf('.');
        if(dot != -1)
            filename = filename.substring(0, dot);
            
        URL target = new URL(dataUrl + "/" + filename + ".properties");
    
        if(user!=null && password!=null)
            Authenticator.setDefault(new HttpAuthenticator(user, password));
        URLConnection connection = target.openConnection();
        return new BufferedReader(new InputStreamReader(connection.getInputStream()));
           	
    }
    
    
    // Order: write download.properties, download the zip, then, unless canceled, write the new MD5
    // record, unzip and write update.properties; finally delete download.properties and call
    // updateDone. If download throws, download.properties remains and updateDone is not reached.
    public void update() throws IOException {
        System.err.println("update()");
        
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("update");
        sb.append(File.separatorChar).append("download.properties");
        File download = new File(sb.toString());
        // download.properties records which download is in progress while the transfer runs.
        PrintWriter out = new PrintWriter(new FileOutputStream(download),true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            
        out.println("#");
        out.println("# Download started at : "+sdf.format(new Date()));
        out.println("#");
        out.println("zip = "+zipfile);
        out.println("url = "+zipUrl);
        out.println("size = "+zipSize);
        out.println("version = " + zipVersion);
        if(zipMajorVersion!=null) out.println("major-version = " + zipMajorVersion);
        out.println("class = "+getClass().getName());
        out.flush();
        out.close();
        
        System.err.println("  file "+download+" created");
        
        download(zipUrl);
        
        if(!canceled) {        
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
	        sb.append(File.separatorChar).append("update");
	        String filename = zipfile;
	        int dot = zipfile.lastIndexOf('.');
	        if(dot != -1)
	            filename = filename.substring(0, dot);
        
	        sb.append(File.separatorChar).append(filename).append(".md5");
	        
	        // The record stores the remote zipMd5, so the next check finds the local and remote
	        // checksums equal.
	        File f = new File(sb.toString());
	        out = new PrintWriter(new FileOutputStream(f));
	        out.println(zipMd5+" "+zipfile);
	        out.flush();
	        out.close();
	        
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
	        sb.append(File.separatorChar).append("update");
	        File updateDir = new File(sb.toString());
	        sb.append(File.separatorChar).append(zipfile);
	        File localZipFile = new File(sb.toString());
	        
	        ZipUtility.Unzip(localZipFile, updateDir, "update.jar", true);
	        
	        sb = new StringBuilder(System.getProperty("zenvizo.base"));
	        sb.append(File.separatorChar).append("update");
	        sb.append(File.separatorChar).append("update.properties");
	        // update.properties names the class and jar to use and records the size and the
	        // freshly computed MD5 of the local zip.
	        out = new PrintWriter(new FileOutputStream(sb.toString()),true);
	        out.println("#");
	        out.println("# Update date : "+sdf.format(new Date()));
	        out.println("#");
	        out.println("class = zenvizo.util.JBUpdate");
	        out.println("jar = update.jar");
	        out.println("zip = "+zipfile);
	        out.println("size = "+localZipFile.length());
	        out.println("md5 = "+MD5Sum.getFileMD5Sum(localZipFile));
	        out.close();
        }

        // The marker is removed whether or not the download was canceled.
        boolean b = download.delete();
        System.err.println("  file "+download+" "+(b?"deleted":"can't be deleted"));
        
        if(!canceled && notified || !canceled || (canceled && notified)) ;
        
        updateDone();
    }
    
	// Hook called at the end of every update that completes without an exception, including a
	// canceled one; it is empty here.
	protected void updateDone() { }
            
    // Streams the URL into the update directory under zipfile in 16384-byte chunks, adding each
    // chunk to size and flushing it. Cancellation is checked after each write, so one more chunk
    // can land after canceled is set.
    private void download(String url) throws IOException {
        
        URL target = new URL(url);
            
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("update");
        sb.append(File.separatorChar).append(zipfile);
        File file = new File(sb.toString());
        file.getParentFile().mkdirs();
        
        FileOutputStream out = new FileOutputStream(file);
        
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        
        byte[] buff = new byte[16384];
        size = 0;
        
        int len;
        while((len = connection.getInputStream().read(buff))!=-1) {
            size += len;
            out.write(buff, 0, len);
            out.flush();
            
            if(canceled) break;
            
            if(tempo > 0) {
            	try {
            		Thread.currentThread().sleep(tempo);
            	} catch(Exception e) {
            	}
            }
        }
        out.close();
        
        // The comparison ignores case, and a null zipMd5 counts as a mismatch; the file is deleted
        // and the IOException reaches run through update, which stores it in error.
        if(!canceled && (zipMd5 == null || !zipMd5.equalsIgnoreCase(MD5Sum.getFileMD5Sum(file)))) {
            file.delete();
            throw new IOException("md5 of downloaded file "+file+" does not match "+zipMd5);
        }
        
        // A canceled download removes the partial file and leaves successfull false.
        if(canceled) {
            file.delete();
        } else {
            successfull = true;
        }
        System.err.println("download("+url+") : file "+file+" "+(file.exists()?"OK":"deleted"));
    }
    

}
