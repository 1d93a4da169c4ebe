package zenvizo.hub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Pattern;

import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.Sftp;
import zenvizo.tools.SshLogger;
import zenvizo.util.Base64Coder;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.ZipUtility;

@ClassVersion(date={"08/04/2020", "26/11/2020"},reason={"localdel-older","users"})
public class SftpJeeboxManager implements HubManager {

	JeeboxHub jeeboxHub;
	boolean debug;
	String surveyUrl;
	private static boolean firstCnx=true;

	// Only names the thread; polling happens through survey().
	@Override
	public void run(){
		try{
				Thread.currentThread().setName("SFTP-JEEBOX-MANAGER-0");
		}catch(Exception e){}
		
	}
	
	// Remote settings: manager.surveyUrl first, otherwise serverUrl plus "/jeeboxhub/JEEBOXHUB";
	// manager.disable-survey=true clears it. A null surveyUrl makes buildSftp use the host, port
	// and key properties instead.
	@Override
	public void setParent(JeeboxHub hub) {
		jeeboxHub=hub;
		if(jeeboxHub!=null && jeeboxHub.getGeneral().getProperty("manager.surveyUrl")!=null) 
			surveyUrl=jeeboxHub.getGeneral().getProperty("manager.surveyUrl");
		else if(jeeboxHub!=null && !StringUtility.isEmpty(jeeboxHub.getGeneral().getProperty("serverUrl")))
			surveyUrl= jeeboxHub.getGeneral().getProperty("serverUrl")+"/jeeboxhub/JEEBOXHUB";
		if(jeeboxHub!=null && "true".equals(jeeboxHub.getGeneral().getProperty("manager.disable-survey"))) surveyUrl=null;

		debug="true".equals(jeeboxHub.getGeneral().getProperty("manager.survey.debug"));
	}
	
	@Override
	public void survey() {
        Sftp sftp=null;
		try {
            sftp=buildSftp(true);
            if(debug) System.err.println("SURVEY: connecting to "+sftp.toString());
            SshLogger sl=new SshLogger();
            sl.setLevel(SshLogger.ERROR);
            sftp.connect(new SshLogger(SshLogger.ERROR));

            // firstCnx is static and is cleared only once a survey gets through the exec_ loop, so
            // on-jbxhub-cnx runs once per loaded class; a failed connect or listing leaves it set,
            // and the next survey tries again.
            if(firstCnx) {
                try {
                    String oncnx=sftp.execute("on-jbxhub-cnx");
                    if("true".equals(jeeboxHub.getGeneral().getProperty("manager.survey.on-cnx-debug"))) System.err.println("SURVEY response for on-jbxhub-cnx : ["+oncnx+"]");
                    if(!StringUtility.isEmpty(oncnx) && !"nothing to do".equals(oncnx)) {
                        // The reply holds several commands separated by form feeds; inside each
                        // one a literal backslash-n becomes a real newline before it runs.
                        String[] cmd=StringUtility.toArray(oncnx,"\f",true);
                        StringBuilder sb=new StringBuilder();
                        for(int i=0;i<cmd.length;i++) {
                            String command=cmd[i].replaceAll("\\\\n","\n").trim();
                            String response=executeCommand(command, sftp, false);
                            // a successful put-cer returns the certificate in base64, uploaded outside the CMD directory
                            if(command.startsWith("put-cer:") && response.startsWith("OK")) {
                                byte[] buff=Base64Coder.decodeBlock(response.substring(2));
                                // A second connection built with cdCmd=false, so with
                                // property-based settings the certificate lands in the login
                                // directory rather than CMD. Here the response looks like
                                // "OK"+base64, so "OKAAAA" decodes "AAAA" and puts it under the
                                // name after "put-cer:".
                                Sftp sftp2=buildSftp(false);
                                sftp2.connect(new SshLogger(SshLogger.ERROR));
                                sftp2.put(buff, command.substring(8));
                                sftp2.disconnect();
                                System.err.println(command.substring(8)+" cert send ("+buff.length+" bytes)");
                            }
                            else {
                                // Successful put-cer results are left out; all other responses are
                                // joined with a dashed separator into one response file.
                                if(sb.length()>0) sb.append("\n-----------------------------\n");
                                sb.append(response);
                            }
                        }
                        sftp.put(sb.toString().getBytes(),"resp_on-jbxhub-cnx.txt");
                    }
                } catch (Exception e) {
                    System.err.println("SURVEY: error processing 1st cnx cmd");
                    e.printStackTrace();
                }
            }
			// Command files are handled in sorted name order. Each gets a response named by
			// swapping the "exec" prefix: "exec_001.txt" gives "resp_001.txt".
			String[] list=sftp.dirFilter("exec_*",0L,null, null);
			Arrays.sort(list);
			if(list.length>0 || debug) System.err.println("SURVEY: found "+list.length+" file(s) to process");
			for(int i=0;i<list.length;i++) {
			    if (debug) System.err.println("SURVEY: processing file "+list[i]);
                String cmd=new String(sftp.getContent(list[i]));
                try {
                    String command=cmd.replaceAll("\\\\n","\n").trim();
                    String response=executeCommand(command, sftp, true);
                    sftp.put(response.getBytes(),"resp"+list[i].substring(4));
                } catch (Exception e) {
                    System.err.println("SURVEY: error processing CMD "+cmd);
                    e.printStackTrace();
                }
                // The command file is deleted even when running it threw, so a failing command is
                // not picked up again on the next survey.
                sftp.delete(list[i]);
			}
			firstCnx=false;
		}
		catch(Exception e) {
			System.err.println("SURVEY: error processing CMD channel");
			e.printStackTrace();
		}
        finally {
            try {if(sftp!=null) sftp.disconnect();} catch(Exception e){}
        }

	}
	
	// Builds an unconnected client. cdCmd picks the CMD directory only on the property path; a
	// directory given in surveyUrl applies either way.
	private Sftp buildSftp(boolean cdCmd) throws Exception {
        Sftp sftp=new Sftp();
        sftp.setLogger(null);
        sftp.setOptions("logLevel=error");
        sftp.setLogTransfert(true);
        sftp.setLogLocal(true);
        if(!StringUtility.isEmpty(surveyUrl)) {
            URLParser p = new URLParser(surveyUrl);
            sftp.setHost(p.getHost());
            if(p.getPort()>0) sftp.setPort(p.getPort());
            sftp.setUser(p.getUser());
            if(!StringUtility.isEmpty(p.getPassword())) sftp.setPassword(p.getPassword());
            String opt=p.getFile();
            String sftpDirectory=null;
            if(opt!=null) {
                // The URL file part is split on ';'. A first segment without '=' is the directory,
                // "pk=" is the private key path, "pkp=" its passphrase, and other keys are
                // ignored. "CMD;pk=/k/id;pkp=x" gives directory CMD.
                String[] t=StringUtility.toArray(opt,";",true);
                for(int j=0;j<t.length;j++) {
                    int eq=t[j].indexOf('=');
                    if(eq<=0) {
                        if(j==0) sftpDirectory=t[j];
                    }
                    else {
                        String key=t[j].substring(0,eq);
                        String val=t[j].substring(eq+1);
                        if("pk".equals(key)) {
                            sftp.setPrivateKey(val);
                        }
                        else if("pkp".equals(key)) {
                            sftp.setPassPhrase(val);
                        }
                    }
                }
            }
            if(sftpDirectory!=null) sftp.setDirectory(sftpDirectory);
        }
        else {
            sftp.setHost(jeeboxHub.getGeneral().getProperty("host"));
            // A missing or non-numeric port property throws here, and survey() reports it as a
            // channel error.
            sftp.setPort(Integer.parseInt(jeeboxHub.getGeneral().getProperty("port")));
            sftp.setUser(jeeboxHub.getGeneral().getProperty("sshuser"));
            sftp.setPrivateKey(jeeboxHub.getGeneral().getProperty("keystoreFile"));
            sftp.setPassPhrase(jeeboxHub.getGeneral().getProperty("keystorePass"));
            if(cdCmd) sftp.setDirectory("CMD");
        }
        return sftp;
	}
	
	// Returns "OK" or "OK ..." on success, "ERR ..." on failure, and "NOOP" for anything
	// unrecognised. The first matching prefix wins, so keep distinct prefixes apart when adding
	// commands.
	private String executeCommand(String command, Sftp sftp,boolean trace) {
	    if(trace) System.err.println("SURVEY: execute command ["+command+"]");

		if("ping".equalsIgnoreCase(command)) {
			return "OK";
		}
		if("env".equalsIgnoreCase(command)) {
			StringBuilder sb=new StringBuilder();
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			sb.append("Start time=").append(sdf.format(new Date(jeeboxHub.getStartTime()))).append("\n");

			sb.append("\nNETWORK ==========\n");
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface ni = en.nextElement();
					Enumeration<InetAddress> iae = ni.getInetAddresses();
					while (iae.hasMoreElements()) {
						InetAddress ia=iae.nextElement();
						// Addresses with a '%' zone suffix (scoped IPv6) are skipped.
						if (ia.getHostAddress().indexOf('%')!=-1) continue;
						sb.append(ni.getName()).append("=").append(ia.getHostAddress()).append("\n");
					}
				}
			} catch (Exception e) {}
			
			sb.append("\nPROPERTIES ==========\n");
			// TreeMap sorts the names, so the output is in a stable key order.
			TreeMap<String,String> tm=new TreeMap<String,String>();
			for (Enumeration en = System.getProperties().propertyNames(); en.hasMoreElements() ;) {
				String name= (String)en.nextElement();
				String value=System.getProperty(name);
				tm.put(name, value);
			}
			for (Iterator<String> it=tm.keySet().iterator();it.hasNext();) {
				String name=it.next();
				sb.append(name).append("=").append(tm.get(name)).append("\n");
			}
			
			sb.append("\nENV ==========\n");
			tm=new TreeMap<String,String>();
			for (Iterator<String> it=System.getenv().keySet().iterator();it.hasNext();) {
				String name=it.next();
				String value=System.getenv().get(name);
				tm.put(name, value);
			}
			for (Iterator<String> it=tm.keySet().iterator();it.hasNext();) {
				String name=it.next();
				sb.append(name).append("=").append(tm.get(name)).append("\n");
			}
			
			return sb.toString();
		}
		// Format "get:remote;local". The local path expands system properties, and its parent
		// directories are created first.
		if(command.startsWith("get:")) {
			String filename=command.substring(4);
		    int sep=filename.indexOf(';');
		    String src=filename.substring(0,sep);
		    String dest=filename.substring(sep+1);
			File file=new File(StringUtility.parseSystemProperty(dest));
			if(file.getParentFile()!=null) file.getParentFile().mkdirs();
			try {
				if(sftp.exists(src)) {
					sftp.get(src,file);
					return "OK";
				}
				else {
					if(trace) System.err.println("file "+src+" does not exists - can't get");
					return "ERR remote file "+src+" does not exists";
				}
			}
			catch(Throwable t) {
				if(trace) {
					System.err.println("error while processing command '"+command+"'");
					t.printStackTrace();
				}
				return "ERR "+t.toString();
			}
		}
		// Format "put:local;remote"; the reverse of get.
		if(command.startsWith("put:")) {
			String filename=command.substring(4);
		    int sep=filename.indexOf(';');
		    String src=filename.substring(0,sep);
		    String dest=filename.substring(sep+1);
			File file=new File(StringUtility.parseSystemProperty(src));
			if(!file.exists()) {
			    System.err.println("file "+file.getAbsolutePath()+" does not exists - can't put");
			    return "ERR "+file.getName()+" does not exists";
			}
			try {
				sftp.put(file,dest);
				return "OK";
			}
			catch(Throwable t) {
				if(trace) {
					System.err.println("error while processing command '"+command+"'");
					t.printStackTrace();
				}
				return "ERR "+t.toString();
			}
		}
		if(command.startsWith("localdel:")) {
			File file=new File(StringUtility.parseSystemProperty(command.substring(9)));
			boolean b=file.delete();
			if(trace) System.err.println("local file "+file.getAbsolutePath()+" "+(b?"deleted":"can't be deleted"));
			return b?"OK":"ERR";
		}
		if(command.startsWith("localdel-older:")) {
			try {
				// Format "localdel-older:dir;regex;duration". Deletes plain files last modified at
				// or before now minus the duration whose names contain a regex match anywhere; a
				// null pattern accepts every name.
				final String[] line=command.substring(15).split(";");
				File dir=new File(StringUtility.parseSystemProperty(line[0]));
				if(!dir.exists() || !dir.isDirectory()) {
					if(trace) System.err.println("ERR directory "+dir.getAbsolutePath()+" does not exists");
				    return "ERR directory "+dir.getAbsolutePath()+" does not exists";
				}
				final Pattern filter=StringUtility.getPattern(line[1]);
				final long older=System.currentTimeMillis() - DateUtil.getDuration(line[2]);
				String[] list=dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File f=new File(dir, name);
						if(f.isFile()==false || f.lastModified()>older) return false;
						if(filter==null) return true;
						return filter.matcher(name).find();
					}
				});
				StringBuilder sb=new StringBuilder();
				sb.append(list.length).append(" file(s) to process :\n");
				int nb=0;
				SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
				
				for(int i=0;i<list.length;i++) {
				    File file=new File(dir, list[i]);
				    String date=sdf.format(new Date(file.lastModified()));
					boolean b=file.delete();
					if(trace) System.err.println("local file "+file.getAbsolutePath()+" ("+date+") "+(b?"deleted":"can't be deleted"));
					sb.append(i+1).append(" ").append(file.getName()).append(" (").append(date).append(")").append(b?" deleted\n":" can't be deleted\n");
					if(b) nb++;
				}
				// "OK" only if every matched file was deleted; no match at all gives "OK 0 file(s)
				// to process". The per-file report follows either prefix.
				return nb==list.length?"OK "+sb.toString():"ERR "+sb.toString();
			}
			catch(Throwable t) {
				if(trace) {
					System.err.println("error while processing command '"+command+"'");
					t.printStackTrace();
				}
				return "ERR "+t.toString();
			}
		}
		if(command.startsWith("localmkdir:")) {
			File file=new File(StringUtility.parseSystemProperty(command.substring(11)));
			// An already existing directory counts as success.
			boolean b=file.exists();
			if(!b) b=file.mkdirs();
			if(trace) System.err.println("local directory "+file.getAbsolutePath()+" "+(b?"created":"can't be created"));
			return b?"OK":"ERR";
		}
		if(command.startsWith("list:")) {
			File dir=new File(StringUtility.parseSystemProperty(command.substring(5)));
			try {
				String[] list=dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File f=new File(dir, name);
						return f.isFile();
					}
				});
				try {
					// Newest first. A missing directory gives a null list; the sort's exception is
					// printed, length becomes 0 and an empty string is returned.
					Arrays.sort(list,new FileComparator(dir, FileComparator.DATE_DESC));
				}catch(Exception e) {e.printStackTrace();}
				int length=list==null?0:list.length;
				if(trace) System.err.println("directory "+dir.getAbsolutePath()+" contains "+length+" elements");
				SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<length;i++) {
				    File f=new File(dir, list[i]);
				    // One line per file: name, size in bytes and dd/MM/yyyy-HH:mm:ss, separated by
				    // tabs.
				    sb.append(list[i]+'\t'+f.length()+'\t'+sdf.format(new Date(f.lastModified()))+"\n");
				}
				return sb.toString();
			}
			catch(Throwable t) {
				if(trace) {
					System.err.println("error while processing command '"+command+"' - dir="+dir);
					t.printStackTrace();
				}
				return "ERR "+t.toString();
			}
		}
		if("listall".equals(command)) {
			// Recursive listing of zenvizo.home. The first pass finds the widest entry so the
			// dates line up in one column.
			File dir=new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
			try {
				StringBuilder sb=new StringBuilder();
				ArrayList<String> li=new  ArrayList<String>();
				listDir(dir,li);
				String[] list=li.toArray(new String[li.size()]);
				try {
					Arrays.sort(list,new FileComparator(null, FileComparator.DATE_DESC));
				}catch(Exception e) {}
				int length=list==null?0:list.length;
				int max=0;
				if(list!=null) {
					for(int i=0;i<list.length;i++) {
						if(list[i].endsWith("/") || list[i].endsWith("\\")) list[i]=list[i].substring(0,list[i].length()-1);
						File f=new File(list[i]);
						int len=list[i].length();
						// Plus 2 for the brackets added to directory names later.
						if(f.isDirectory()) len=len+2;
						if(len>max) max=len;
					}
				}
				String s;
				String javaHome=getJavaHome();
				for(int i=0;i<length;i++) {
					if(list[i].endsWith("/") || list[i].endsWith("\\")) list[i]=list[i].substring(0,list[i].length()-1);
				    File f=new File(list[i]);
				    
				    s="";
				    if(f.isFile()) s=""+f.length();
				    else if(f.isDirectory()) {
				    	list[i]="["+list[i]+"]";
				    	// listDir does not descend below the Java home, so those directories show
				    	// a recursive file count instead.
				    	if(f.getAbsolutePath().startsWith(javaHome)) {
				    		s="("+countFileInDir(f)+" fichiers)";
				    	}
				    }
				    
				    // Left-justified padding: with max=12, "[conf]" is followed by six spaces
				    // before the two separating spaces.
				    sb.append(String.format("%-"+max+"s",list[i])+"  "+sdf.format(new Date(f.lastModified()))+"  "+s+"\n");
				}
				if(trace) System.err.println("directory contains "+length+" elements");
				return sb.toString();
			}
			catch(Throwable t) {
				if(trace) {
					System.err.println("error while processing command '"+command+"' - dir="+dir);
					t.printStackTrace();
				}
				return "ERR "+t.toString();
			}
		}
		// the following markers are printed to the console, which the client watches for
		if(command.equals("restart-jeebox-client")) {
			System.err.println("***JeEboXcLiEnT_MuSt_Be_ReStArTeD***");
			return "OK";
		}
		if(command.equals("shutdown-jeebox-client")) {
			System.err.println("***JeEboXcLiEnT_MuSt_Be_ShUtDoWn***");
			return "OK";
		}
		if(command.equals("dump-jeebox-client")) {
            System.err.println("***JeEbOXcLiEnT_DuMp_ReQuIrEd***");
            return "OK";
		}
		if(command.startsWith("users:")) {
			updateUser(command.substring(6));
			return "OK";
		}
		if(command.startsWith("get-cer:")) {
			try {
				File cer=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}mss-certificates.cer"));
				// Writes the base64 payload to conf/mss-certificates.cer, replacing any existing
				// file.
				Base64Coder.decode(command.substring(8), new FileOutputStream(cer));
				return "OK";
			}
			catch(Exception e) {
				if(trace) {
					System.err.println("error while processing command 'get-cer'");
					e.printStackTrace();
				}
				return "ERR "+e.toString();
			}
		}
		if(command.startsWith("put-cer:")) {
			try {
				File cer=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}"+command.substring(8)));
				if(!cer.exists()) return "ERR not found";
				// No separator after "OK": survey() removes exactly two characters before
				// decoding.
				return "OK"+FileContent.getContentAsBase64(cer);
			}
			catch(Exception e) {
				if(trace) {
					System.err.println("error while processing command 'put-cer'");
					e.printStackTrace();
				}
				return "ERR "+e.toString();
			}
		}
		if("sendlog".equals(command)) {
			File file=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}logs${/}jeebox.out"));
			if(!file.exists()) {
                System.err.println("file "+file.getAbsolutePath()+" does not exists - can't put");
                return "ERR "+file.getName()+" does not exists";
			}
			File tmp=null;
            try {
                // The temp archive is deleted in finally whether or not the upload worked.
                tmp=File.createTempFile("jeebox_out_", ".gz");
                ZipUtility.Gzip(file, tmp);
                sftp.put(tmp,"jeebox.out.gz");
                return "OK logs sent in jeebox.out.gz";
            }
            catch(Throwable t) {
                if(trace) {
                    System.err.println("error while processing command '"+command+"'");
                    t.printStackTrace();
                }
                return "ERR "+t.toString();
            }
            finally {
                if(tmp!=null) tmp.delete();
            }
		}
		if("sendlogs".equals(command)) {
            File tmp=null;
		    try {
                File dir=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}logs${/}"));
                // Rotated logs are included because only the "jeebox.out" prefix is checked.
                String[] list=dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("jeebox.out");
                    }
                });
                tmp=File.createTempFile("jeebox_out_", ".zip");
                for(int i=0;i<list.length;i++) {
                    File f=new File(dir,list[i]);
                    ZipUtility.AddToZip(f, f.getName(), tmp, false);
                }
                sftp.put(tmp,"jeeboxes.out.zip");
                return "OK all logs sent in jeeboxes.out.zip";
            }
		    catch(Throwable t) {
		        if(trace) {
		            System.err.println("error while processing command '"+command+"'");
		            t.printStackTrace();
		        }
		        return "ERR "+t.toString();
		    }
		    finally {
		        if(tmp!=null) tmp.delete();
		    }
		}
        if("sendconfig".equals(command)) {
            File file=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeebox-hub.properties"));
            if(!file.exists()) {
                System.err.println("file "+file.getAbsolutePath()+" does not exists - can't put");
                return "ERR "+file.getName()+" does not exists";
            }
            try {
                sftp.put(file,"jeebox-hub.properties");
                return "OK config file sent in jeebox-hub.properties";
            }
            catch(Throwable t) {
                if(trace) {
                    System.err.println("error while processing command '"+command+"'");
                    t.printStackTrace();
                }
                return "ERR "+t.toString();
            }
        }
        if("sendconflog".equals(command)) {
            File file=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}logs${/}jeebox.out"));
            if(!file.exists()) {
                System.err.println("file "+file.getAbsolutePath()+" does not exists - can't put");
                return "ERR "+file.getName()+" does not exists";
            }
            File tmp=null;
            try {
                tmp=File.createTempFile("jeebox_out_", ".gz");
                ZipUtility.Gzip(file, tmp);
                sftp.put(tmp,"jeebox.out.gz");
                file=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeebox-hub.properties"));
                // A missing config file still gives OK, as long as the log was sent.
                if(file.exists())
                    sftp.put(file,"jeebox-hub.properties");
                return "OK logs sent in jeebox.out.gz + config file sent in jeebox-hub.properties";
            }
            catch(Throwable t) {
                if(trace) {
                    System.err.println("error while processing command '"+command+"'");
                    t.printStackTrace();
                }
                return "ERR "+t.toString();
            }
            finally {
                if(tmp!=null) tmp.delete();
            }
        }
		return "NOOP";
	}

	// Adds absolute paths. Directories get a trailing "/" and are walked recursively, except
	// entries under the Java home, which are added without descending.
	private void listDir(File dir, ArrayList<String> list) {
		String[] l=dir.list();
		String javaHome=getJavaHome();
		for(int i=0;i<l.length;i++) {
			File f=new File(dir, l[i]);
			
			if(f.getAbsolutePath().startsWith(javaHome)) {
				list.add(f.getAbsolutePath());
			}
			else if(f.isFile()) list.add(f.getAbsolutePath());
			else if(f.isDirectory()) {
				list.add(f.getAbsolutePath()+"/");
				listDir(f,list);
			}
		}
	}
	private String getJavaHome() {
		String jh=System.getProperty("java.home");
		// Drops the separator plus "jre" (4 characters): "/opt/jdk/jre" becomes "/opt/jdk".
		if(jh.endsWith("jre")) jh=jh.substring(0,jh.length()-4);
		return jh;
	}
	
	// Counts regular files in the whole subtree; directories themselves are not counted.
	private int countFileInDir(File dir) {
		int ret=0;
		String[] l=dir.list();
		for(int i=0;i<l.length;i++) {
			File f=new File(dir, l[i]);
			if(f.isFile()) ret++;
			else if(f.isDirectory()) ret=ret+countFileInDir(f);
		}
		return ret;
	}
	

	
	// Input is comma-separated "name:password[:home[:param...]]". A leading "_CLEAR_" empties the
	// user list, and "DEL_name" removes that user and its system membership. Every other user is
	// created or updated and added to the "system" group, which is created if absent.
	private void updateUser(String users) {
		Principals principals=getPrincipals();
		Group sys;
		if(principals==null) {
			principals=new Principals();
			sys=new Group();
			sys.setName("system");
			principals.add(sys);
			principals.setPath(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}principals.xml"));
		}
		else {
			sys=principals.getGroup("system");
			if(sys==null) {
				sys=new Group();
				sys.setName("system");
				principals.add(sys);
			}
		}

		String[] t=StringUtility.toArray(users,",",true);
		int start=0;
		if(t.length>0 && "_CLEAR_".equals(t[0])){
			principals.setUser(new User[0]);
			start=1;
		}
		for(int i=start;i<t.length;i++) {
			String[] u=StringUtility.toArray(t[i],":",true);
			if(u[0].startsWith("DEL_")) {
				principals.removeUser(u[0].substring(4));
				sys.removeMember(u[0].substring(4));
			}
			else {
				User usr=principals.getUser(u[0]);
				if(usr==null) {
					usr=new User();
					usr.setName(u[0]);
					principals.add(usr);
				}
				String pass=u[1];
				try {
					// If the value decrypts to text with the "WL" prefix, it is treated as already
					// encrypted and unwrapped. Either way it is encrypted once below, so plain and
					// encrypted input are stored the same way.
					String s=Cipher.decrypt("WL", pass);
					if(s.startsWith("WL")) pass=s.substring(2);
				}
				catch(Exception e) {}
				
				pass=Cipher.crypt("WL", pass);
				
				usr.setEncryptedPassword(pass);
				// The uid is the entry's position in the list, counting "_CLEAR_":
				// "_CLEAR_,alice:pw" gives alice uid 2.
				usr.setUid(i+1);
				if(u.length>2) {
					ArrayList<String> l=new ArrayList<String>();
					if(u[2].length()>0) {
						// Fields are ':'-separated, so a ':' inside a value (e.g. a drive letter)
						// arrives as '|'.
						u[2]=u[2].replace('|', ':');
						String d=StringUtility.parseSystemProperty(u[2]);
						// A bare path is taken as the home directory. mkdirs returns false when it
						// already exists; that result is only logged.
						if(!d.startsWith("directory=")) d="directory="+d;
						
						if(d.startsWith("directory=")) {
							String dpath=d.substring(10);
							File dir=new File(StringUtility.parseSystemProperty(dpath));
						    boolean b=dir.mkdirs();
						    System.err.println("creating home directory '"+dir.getAbsolutePath()+"' for user '"+u[0]+"' returns "+b);
						}
						
						l.add(d);
					}
					for(int ii=3;ii<u.length;ii++) {
						u[ii]=u[ii].replace('|', ':');
						l.add(u[ii]);
					}
					usr.setParameters(l.toArray(new String[l.size()]));
				}

				sys.addMember(u[0]);
			}
		}
		try {
			principals.save();
			System.err.println("users imported in "+StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}principals.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns null when principals.xml is missing, empty or fails to load; updateUser then starts
	// a fresh set and saves over that file.
	private Principals getPrincipals() {
		Principals principals=null;
		try {
			File pr=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}principals.xml"));
			if(pr.exists() && pr.length()>0) {
				principals=new Principals();
				principals.load(pr.getAbsolutePath());
				principals.setPath(pr.getAbsolutePath());
			}
		}catch(Throwable e) {
			System.err.println("Error reading principals.xml :");
			e.printStackTrace();
			principals=null;
		}	
		
		return principals;
	}

}
