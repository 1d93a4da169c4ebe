/*
 * Polls a local directory and hands each ready file to a destination defined by a subclass,
 * deleting the local copy once it has been sent. run loops: it lists plain files that pass the
 * name patterns, the content filters and isStable, sorts them, connects once per batch, calls
 * processFile on each, then disconnects. processFile rereads the configuration, sends any linked
 * files through putLink, runs the message processors, sends the file with put and can follow it
 * with an empty control file. Subclasses supply put, putLink, connect, disconnect and the
 * destination strings.
 */
package zenvizo.hub;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;

import zenvizo.util.FileComparator;
import zenvizo.util.StringUtility;

public abstract class AbstractSender extends AbstractAgent {

	/**
	 * Cleared at the start of each processFile, so it only holds entries for the file being sent;
	 * all processors write under one key, so the text of the last one wins.
	 */
	protected HashMap<String,String> preProcessInfo=new HashMap<String,String>(); // absolute file-path,info about preprocessing
	
	abstract public void put(File f) throws IOException;
	abstract public boolean putLink(File f,File root) throws IOException;
	abstract public String getDestination();
	abstract public String getFullDestination();
	
	
	@Override
	public boolean initialize() {
		// A second call returns true at once, without touching the directory again.
		if(initialized) return true;
		if(!super.initialize()) return false;
		
		if (StringUtility.isEmpty(dirname)) {
			printDebug("ERROR : "+getSenderName()+" : directory is not defined - exiting",true);
			return false;
		}
		// The configured name may hold system-property placeholders, expanded here; a missing
		// directory is created with its parents, and a failure to create it makes run exit.
		directory = new File(StringUtility.parseSystemProperty(dirname));
		if (!directory.exists()) {
			boolean b = directory.mkdirs();
			if (!b) {
				printDebug("ERROR : "+getSenderName()+" : can't create directory '"+dirname+"' - exiting",true);
				return false;
			}
		}

		
		initialized=true;
		return true;
	}
	
	@Override
	public void run() {
		// Configuration is loaded before initialize because initialize reads dirname.
		configure();
		if(!initialize()) return;
		if(disabled) {
			logtx.warn(getSenderName()+" is disabled - exiting");
			return;
		}
		running = true;
		printDebug(getSenderName()+": processing dir " + dirname + (once ? " once" : " every " + pollingTimeout + " ms to " + getFullDestination()));
		
		logtx.info("starting "+getSenderName()+" in " + directory + " polled every " + pollingTimeout + " ms to " + getFullDestination());
		
		while (running) {
			if(isActive()) {
				// Reset so that the next inactive spell logs its message once again.
				logInactivity=false;
				/*
				 * ne pas tenter de traiter cette liste si le répertoire est
				 * vide...
				 */
				String[] list = directory.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File f = new File(dir, name);
						if (f.isDirectory()) return false;
						if (patterns == null && classFilter == null) {
							// With no filter of either kind, only the stability check decides.
							printDebug(getSenderName()+": no filter for '" + name + "' : accepted");
							return isStable(f);
						}
						// A null pattern list lets every name through to the content filters;
						// otherwise one pattern must find a match in the name, and since find is
						// used a partial match is enough.
						boolean accepted = patterns == null;
						
						if (patterns != null) {
							for (int i = 0; i < patterns.length; i++) {
								Matcher pm = patterns[i].matcher(name);
								if (pm.find()) {
									printDebug(getSenderName()+": filter '" + patterns[i] + "' match name '" + name + "' : OK");
									accepted = true;
									break; /* first-matched */
								}
							}
	
						}
						if(accepted && classFilter != null) {
							String value;
							boolean ok = false;
							for (int ii = 0; ii < classFilter.length; ii++) {
								try {
									// A non-null return accepts the file; an exception from one
									// filter is logged and the next filter is tried.
									value = classFilter[ii].accepted(f);
									printDebug("classFilter (" + classFilter[ii].getClass().getName() + ") accept(" + f.getName() + ") returns [" + value + "]");
									if (value != null) {
										ok = true;
										break; /* first-matched */
									}
								} catch (Exception e) {
									printDebug("error in classFilter " + classFilter[ii].getClass().getName() + " : " + e.toString(),true);
								}
							}
							// Files rejected by content are deleted during the listing itself, so
							// they never reach processFile.
							if(!ok) {
								accepted=false;
								long size=f.length();
								f.delete();
								printDebug(getSenderName()+": file " + f + " deleted.");
								logtx.info("PUT "+f.getName()+" ("+size+" bytes) : file was dismissed (content didn't match content-filter)");
							}
						}
						if(accepted) {
							return isStable(f);
						} else {
							printDebug(getSenderName()+": none of the filters are suitable for name '" + name + "' : ignored");
							return false;
						}
					}
				});
				// Only lists of two or more are sorted; an explicit sort order wins, otherwise
				// files go oldest first.
				if(list.length>1 && !StringUtility.isEmpty(getSortOrder())) {
					Arrays.sort(list,new FileComparator(directory,FileComparator.getType(getSortOrder())));
					printDebug(getSenderName()+": file list ("+list.length+" elements) sorted by "+getSortOrder());
				}
				
				else if(list.length>1) {
					Arrays.sort(list,new FileComparator(directory,FileComparator.DATE_ASC));
					printDebug(getSenderName()+": file list ("+list.length+" elements) sorted by date asc (default)");
				}
				
				// Zero or less turns the jam warning off; with a point of 100, a batch of 101
				// files gives one warning on every poll.
				if(getJamWarningPoint()>0 && list.length>getJamWarningPoint()) {
					reportWarning("jam warning point reached ("+list.length+" files)");
				}	
				boolean connected = false;
	
				// Connects once per non-empty batch; in test mode or after a failed connect,
				// connected stays false, so nothing is sent and the files wait for the next poll.
				if(!isTest() && list.length > 0) {
					try {
						connect();
						connected = true;
					} catch (IOException e) {
						if(debug) {
							printDebug(getSenderName()+" ERROR : can't connect to " + getDestination(), e);
						} else {
							printDebug(getSenderName()+" ERROR : can't connect to " + getDestination()+" : "+e.getMessage(),true);
						}
						reportError("connexion au serveur "+getDestination(),e);
					}
				}
				if (connected) {
					for (int i = 0; i < list.length; i++) {
						File f = new File(directory, list[i]);
						if (isTest()) {
							printDebug(getSenderName()+": file " + list[i] + " should be processed.",true);
						} else {
							try {
								// A failed file is reported and left in place, because processFile
								// deletes only after put returns; the loop goes on with the next
								// file.
								if (connected) processFile(f);
							} catch (IOException e) {
								if(debug) {
									printDebug(getSenderName()+" ERROR : can't send file " + list[i], e);
								} else {
									printDebug(getSenderName()+" IO ERROR : can't send file " + list[i]+" : "+e.getMessage(),true);
								}
								reportError("envoi du fichier "+f.getName()+" vers le serveur "+getDestination(),e);
							}
						}
					}
					disconnect();
					// The error state is cleared only after a batch that managed to connect.
					resetInError();
				}
				} else {
				if(!logInactivity) {
					logInactivity=true;
					printDebug(getSenderName()+": inactive in time-range '"+getActiveTimeRange()+"' - next active time : "+getNextActiveTime(),true);
				}
			}
			// In once mode the loop stops after a single pass, without sleeping.
			if (isOnce()) break;
			if (running) {
				try {
					if(verbose && !logInactivity) printDebug(getSenderName()+": sleeping for " + pollingTimeout + " ms...");
					// An interrupted sleep is ignored, and the loop carries on while running is
					// true.
					Thread.sleep(pollingTimeout);
				} catch (Exception e) {}
			}
		}
		printDebug(getSenderName()+" " + getDestination() + " stopped...",true);
	}
	
	public void processFile(File f) throws IOException {
		
		configure(); // rereading config on each doc transfered

		changeCharset(f);
							
		// send linked files if needed
		if (!StringUtility.isEmpty(fileExtractor)) {
		// Linked names are resolved against the folder of the root file; names that do not exist
		// there are skipped without a message.
		String[] links=linkExtractor.getLinkedFiles(f);
		if(links!=null) {
		for (int ii=0;ii<links.length;ii++) {
			File link= new File(f.getParentFile(), links[ii]);
			if(link.exists()) {
				boolean delete=putLink(link,f); // root-doc can be used as reference by put
				// The size is read after putLink but before any delete, so the log shows the
				// length that was sent.
				long sz2 = link.length();
				// The return value of putLink decides whether the linked file is removed;
				// FileSender and FtpSender both return true.
				if(delete) {
					link.delete();
				}
				logtx.info("PUT " + links[ii] + " linked file ("+sz2+" bytes) of '" + f.getName() + "' to " + getDestination());
			}
		}
		}
		}
		
		preProcessInfo.clear();
		if (messageToProcess != null) {
			for (int i = 0; i < messageToProcess.length; i++) {
				messageToProcess[i].messageProcessed(f);
				preProcessInfo.put(f.getAbsolutePath(),messageToProcess[i].toString());
				printDebug(getSenderName()+": messageToProcess using " + messageToProcess[i].getClass().getName());
				logtx.info(messageToProcess[i].getClass().getName()+" messageToProcess "+f);
			}
		}
		// If put throws, the file and its control file stay on disk and are listed again on the
		// next poll.
		put(f);
		logJdbc(getDestination(),f.getName()) ;
		// The length is taken before delete, since a deleted file reports 0.
		long sz = f.length();
		f.delete();
		File ctrl=getCtrlFile(f);
		if(ctrl!=null) {
			ctrl.delete();
		}
		
		printDebug(getSenderName()+": file " + f.getName() + " processed.");
		logtx.info("PUT " + f.getName() + " ("+sz+" bytes) to " + getDestination());

		if (!StringUtility.isEmpty(controlFile)) {
			String cf = f.getName();
			// Example: with controlFile ".ok", "data.xml" gives "data.ok"; a name whose only dot
			// comes first, such as ".cfg", is kept whole and gives ".cfg.ok".
			int dot = cf.lastIndexOf('.');
			if (dot > 0)
				cf = cf.substring(0, dot);
			cf += controlFile;
			// The control file is empty and built in the system temp folder; if a file of that
			// name already exists there, createNewFile returns false and nothing is sent.
			File ct = new File(System.getProperty("java.io.tmpdir"), cf);
			boolean b = ct.createNewFile();
			printDebug(getSenderName()+": ctrl-file " + ct + " created: " + b);
			if (b) {
				put(ct);
				logtx.info("PUT CTRL-FILE " + ct.getName() + " to " + getDestination());
				ct.delete();
			}
		}
	}
		
}
