/*
 * Watches a working directory for queued LDIF files and applies each one to an LDAP directory
 * according to the prefix of its file name: "add_" adds every record, "modify_" modifies or
 * recreates one record, and "delete_" deletes one record. Callers hand in work through queue,
 * which writes a new ".ldif" file into that directory, while run polls it in a loop on its own
 * thread until stopServer clears the running flag. After a file is processed it is moved to the
 * save directory or deleted, and a file whose processing fails is moved to the backup directory. A
 * static username-to-parameters map is also kept, reloaded from a text file only when that file's
 * modification time changes.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.ldap.LdapContext;

import zenvizo.port.ldap.LdapClient;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.LdifParser;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

@ClassVersion(date = "09/11/2021", reason = "bug fixed load")
public class LdapPool extends LdapClient implements Runnable {
	/**
	 * Shared by every instance because it is static; load fills it, keyed by a line's first token
	 * with the line's remaining tokens as the value.
	 */
	protected static HashMap<String, String[]> map = new HashMap<String, String[]>();
	/**
	 * Zero means the mapping file has not been read yet, which makes load read it regardless of
	 * the file's timestamp.
	 */
	protected static long mapLastModifiedTime;

	
	public static final String defaultDirectory = "${zenvizo.home}${/}LDAP-POOL";
	protected String directory;
	protected File workingDirectory;
	protected File backup;
	protected String saveDirectory;
	protected String pollingTime;
	protected File save;
	protected boolean recreateOnModify;
	/**
	 * Milliseconds to wait between directory scans; setPollingTime replaces it only when its text
	 * parses as a duration.
	 */
	private long pollingTimeout = 60000L;
	
	private boolean running = true; 
	protected Logger log4j = Logger.getLogger("ldap-pool");
	protected boolean pause;
	protected boolean trace;

	/**
	 * Placeholders such as ${zenvizo.home} are expanded by StringUtility.parseSystemProperty
	 * before the directories are created. The backup directory always sits inside the working
	 * directory. The save directory exists only when saveDirectory is set, and run deletes
	 * processed files when it is absent.
	 */
	public void init() {
	  super.init(); 
	  if (StringUtility.isEmpty(directory))
	  	directory = defaultDirectory;
		workingDirectory = new File(StringUtility.parseSystemProperty(directory));
		if (!workingDirectory.exists())
			workingDirectory.mkdirs();
		this.backup = new File(workingDirectory, "backup");
		if (!backup.exists())
			backup.mkdirs();
		if (!StringUtility.isEmpty(saveDirectory)) {
			save = new File(workingDirectory, saveDirectory);
			if (!save.exists())
				save.mkdirs();
		}
		initialized = true;
  }
  public void queue(String operation, Properties p) {
  	if (!initialized)
  		init();
  	try {
  		// The description is taken out of the properties so that it goes into the file name, not
  		// into the LDIF content.
  		String description = (String)p.remove("description");
  		String ldif = (String)LdapClient.properties2Record(p, null, false).assemble();
      if (!StringUtility.isEmpty(description))
        operation += "_" + description;
  		queue(operation, ldif);
  	} catch(Exception e) {
  		log4j.error("queuing properties", e);
  	}
  }
  /**
   * The operation becomes the file-name prefix that run dispatches on, so it must start with add,
   * modify or delete for the file to have any effect. Write failures are logged and the entry is
   * dropped.
   */
  public void queue(String operation, String ldif) {
  	if (!initialized)
  		init();
    try {
      // createTempFile inserts a unique number between prefix and suffix; for example,
      // queue("modify_alice", ...) yields a file like modify_alice_123456.ldif, so files from the
      // same operation never overwrite one another.
      File f = File.createTempFile(operation + "_", ".ldif", workingDirectory);
      PrintWriter out = new PrintWriter(f);
      out.println(ldif);
      out.flush();
      out.close();
      if (debug)
      	System.err.println("queued in " + f.getAbsolutePath());
    } catch(IOException e) {
      log4j.error("queuing ldif", e);
    }
  }
  /** all method to close the context after processing ldif file must check 
   *  if context does not return null */
  protected LdapContext getContextFromFile(File f) {
  	// A subclass can return a context chosen per file; returning null makes run open a fresh one
  	// through connect().
  	return null;
  }

  public void message(String msg) {
    log4j.info(msg);
  }
	public void run() {
		if (!initialized)
			init();
		log4j.info("Starting LdapPool in directory " + workingDirectory.getAbsolutePath() + (this.pause ? " (paused)" : ""));
		while (running) {
		  try {
		  	String[] list = workingDirectory.list(new FilenameFilter() {
										      public boolean accept(File dir,String name) {
                            return name.toLowerCase().endsWith(".ldif");
										      }
							});
			  // Files are ordered by FileComparator in its DATE_ASC mode, so queued changes are
			  // applied in that order within one scan.
			  Arrays.sort(list, new FileComparator(workingDirectory, FileComparator.DATE_ASC));		
			  for(int i=0;i < list.length;i++) {
			  	File f = new File(workingDirectory, list[i]);
		      log4j.info("processing file " + f.getName());
		      try {
					  LdapContext ctx = getContextFromFile(f);
					  if (ctx == null)
			        ctx = connect();
		        // While paused the file is left in place untouched, so the next scan after
		        // resuming will pick it up again.
		        if (pause) {
		  	      ctx.close();
		  	      log4j.info("ldap-pool paused - skipped");
		        } else {
			        try {
				        // add record
				        if (list[i].startsWith("add_")) {
				          LdifParser parser = new LdifParser(f);
				          DomMappedRecord record;
				          int total = 0, added = 0;
				          // A failure on one record is logged at debug level and skipped, so a
				          // file with 3 of 5 records rejected still counts as processed and logs
				          // "2/5 records added".
				          while ((record = parser.nextRecord()) != null) {
				          	total++;
				          	try {
				          		add(record, ctx);
				          		log4j.debug("add record " + total);
				            
				          		added++;
				          	} catch (Exception e) {
				          		log4j.debug("error adding record " + total, e);
				          	}
				          }
				          log4j.info(added + "/" + total + " records added");
				        } else
				        // modify record
				        	if (list[i].startsWith("modify_")) {
				        		// The metadata tells the record to parse LDIF, and
				        		// "process-empty-values" is set so that attributes with empty
				        		// values still take part in the operation.
				        		DomMappedRecord record = DelegateRec.createMappedRecord();
				        		DomMetaDataImpl md = new DomMetaDataImpl();
				        		md.setParser("zenvizo.record.LdifCodec");
				        		md.setAssembler("zenvizo.record.LdifCodec");
				        		md.putProperty("process-empty-values", "true");
				        		record.setMetaData(md);
				          	record.parse(new String(FileContent.getContent(f)));
										// With recreateOnModify set, the entry is deleted and then
										// added from the file content instead of being modified in
										// place.
										if (recreateOnModify) {
											delete(record, ctx);
											add(record, ctx);
										} else 
											modify(record, ctx);
										log4j.info("modified...");
									} else
									// delete record
									if (list[i].startsWith("delete_")) {
				        		DomMappedRecord record = DelegateRec.createMappedRecord();
				        		DomMetaDataImpl md = new DomMetaDataImpl();
				        		md.setParser("zenvizo.record.LdifCodec");
				        		md.setAssembler("zenvizo.record.LdifCodec");
				        		md.putProperty("process-empty-values", "true");
				        		record.setMetaData(md);
				          	record.parse(new String(FileContent.getContent(f)));
										delete(record, ctx);
										log4j.info("deleted");
				        	}
			        } catch (Exception e) {
		            log4j.error("processing file " + list[i], e);
				        // Moving the failed file into backup means the f.exists() check below
				        // finds nothing, so it is neither saved nor deleted.
				        File r = new File(backup, list[i]);
		            f.renameTo(r);		          	
			        }
			        ctx.close();
			        // Files whose names match none of the three prefixes also land here and are
			        // saved or deleted without any LDAP call.
			        if (f.exists()) {
			          if (save != null) {
				          File r = new File(save, list[i]);
		              f.renameTo(r);
			          } else 
		              f.delete();
			        }
		        }
		      } catch(CommunicationException e) {
		      	// Reached when no connection could be obtained; the file stays in the working
		      	// directory and is retried on the next scan.
		      	String m = e.toString();
		      	if (e.getCause() != null)
		      		m = e.getCause().getMessage();
            log4j.error("processing file " + list[i] + " : " +m);		      	
		      } catch(Exception e) {
            log4j.error("processing file " + list[i], e);		      	
		      }
			  }
	      if (running) {
          try {
            Thread.sleep(pollingTimeout);
          } catch(Exception e) {
          }
	      }
		  } catch (Exception e) {
	      log4j.error("general error in LdapPool", e);		  	
		  }
		}
    log4j.info("LdapPool stopped...");
	}
	
	public void stopServer() {
	  this.running = false;	
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public String getPollingTime() {
		return pollingTime;
	}
	
	/**
	 * A value that DateUtil.getDuration cannot parse is ignored, leaving the previous interval,
	 * 60000 ms by default.
	 */
	public void setPollingTime(String pollingTime) {
		this.pollingTime = pollingTime;
		try {
  		this.pollingTimeout = DateUtil.getDuration(pollingTime);
		} catch(Exception e) {}
	}
	
	public String getSaveDirectory() {
		return saveDirectory;
	}
	
	public void setSaveDirectory(String saveDirectory) {
		this.saveDirectory = saveDirectory;
	}
	
	public boolean isRecreateOnModify() {
		return recreateOnModify;
	}
	
	public void setRecreateOnModify(boolean recreateOnModify) {
		this.recreateOnModify = recreateOnModify;
	}
	public boolean isPause() {
		return pause;
	}
	public void setPause(boolean pause) {
		this.pause = pause;
		log4j.warn("LDAP-POOL " + (pause ? "paused" : "resumed"));
	}
	public boolean isTrace() {
		return trace;
	}
	public void setTrace(boolean trace) {
		this.trace = trace;
	}
	/**
	 * On a miss with retry set, load is called and the key is looked up once more; load rereads
	 * only if the file changed, so repeated misses cost one timestamp check each.
	 */
	protected String[] getParameters(String key, boolean retry) {
		String[] params = map.get(key);
   	if (params == null && retry) {
      load();
      params = map.get(key); 
   	}
		if (isTrace())
			log4j.info("getParameters(" + key + "," + retry + ") returns [" + StringUtility.ToString(params, ", ") + "]"); 
		return params;
	}
	protected static void load() {
  	BufferedReader br = null;
  	try {
      File f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}apicrypt-etab-mapping.txt"));
      if (!f.exists()) {
        System.err.println("==> apicrypt-etab-mapping file " + f + " not found");
      } else {
        // The map is cleared only when the file is actually reread, so a missing file keeps the
        // entries from the last successful load.
        if ((LdapPool.mapLastModifiedTime == 0L) || (f.lastModified() != LdapPool.mapLastModifiedTime)) {
          map.clear();
          br = new BufferedReader(new FileReader(f));
          String l = br.readLine();
          while (l != null) {
            l = l.trim();
            if (!(l.startsWith("#") || l.length() == 0)) {
              String[] tab = parse(l);
              // Lines with fewer than two tokens are ignored. For "alice  A B", the username is
              // "alice", the rest of the line is "A B", and the map gets alice mapped to ["A",
              // "B"].
              if (tab.length >= 2) {
                String username = tab[0];
                l = l.substring(username.length() + 1).trim();
                tab = parse(l);
                map.put(username, tab);
              }
            }
            l = br.readLine();
          }
          LdapPool.mapLastModifiedTime = f.lastModified();
          System.err.println("==> apicrypt-etab-mapping file " + f + " reloaded : " + mapLastModifiedTime + " : " + map.size() + " entries");
        }
      }
  	} catch(Exception e) {
  		e.printStackTrace();
  	} finally {
  		try {
  			if (br != null)
  				br.close();
  		} catch(Exception e) {
  		}
  	}
	}
  /**
   * Splits on single spaces with StringTokenizer, which skips empty tokens, so runs of spaces act
   * as one separator.
   */
  private static String[] parse(String s) {
    ArrayList<String> l = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(s, " ");
    while (st.hasMoreElements()) 
      l.add(st.nextToken());
    return l.toArray(new String[l.size()]);
  }
  /**
   * Each "-prop" argument's following value is passed to BeanProperties.setProperties for this
   * instance, and the pool then runs on the calling thread.
   */
  public static void main(String[] args) throws Exception {
  	LdapPool ldapPool = new LdapPool();
		for (int i=0; i<args.length; i++) {
			if ("-prop".equals(args[i]) && i < args.length-1) 
				BeanProperties.setProperties(args[++i], ldapPool, false);
		}
		ldapPool.run();
  }
}
