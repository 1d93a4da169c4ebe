/*
 * Runs a polling thread that uploads queued files over FTP. Each pass scans either one configured
 * directory or every subdirectory of the spool root except PRINT for ctrl_*.xml files, each an XML
 * FtpParam naming a data file beside it. processDirectory uploads the data file, optionally copies
 * both files to a backup directory, deletes them, then lets cleanupBackupDir prune old backups.
 * run first builds the optional GatewayWriteComplete hook from postCommand, which is called after
 * each upload. Setters must be called before the thread starts. stopServer ends the loop after the
 * current pass.
 */
package zenvizo.port.ftp;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.util.BeanProperties;
import zenvizo.util.DateUtil;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

public class FtpAsyncSender extends Thread
{
   	/**
   	 * May hold system-property placeholders, resolved on every pass; empty means all spool
   	 * subdirectories are scanned.
   	 */
   	private String directory;
   	private boolean running = true;
    private String delay = "60s";
    private XMLJava x2j = new XMLJava();
    
    /**
     * When true, control files are listed but left in place for a later pass.
     */
    private boolean disabled;
    private boolean debug;
    private boolean verbose;
    private boolean backup;
    /**
     * Age after which backup files are deleted; empty turns cleanup off.
     */
    private String backupDelay;
    /**
     * With a fixed directory this path is used as is; when scanning the spool it gets one
     * subfolder per queue; when empty, "bak" inside each queue is used.
     */
    private String backupDir;
    /**
     * Expected form is "class <className> key=value ...".
     */
    private String postCommand;
    private GatewayWriteComplete writeComplete;
    
    Logger log4j = Logger.getLogger("ftp-async-sender");
    /**
     * Shared by the run loop and the cleanup throttle in cleanupBackupDir.
     */
    long pause = 60*1000;
    long lastCleanupTime;
    /**
     * Last cleanup time per backup directory, keyed by absolute path.
     */
    private Map<String, Long> cleanupTimes = new HashMap<String, Long>();
	
    public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public String getDelay()
	{
		return delay;
	}

	public void setDelay(String delay)
	{
		this.delay = delay;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public boolean isBackup()
	{
		return backup;
	}

	public void setBackup(boolean backup)
	{
		this.backup = backup;
	}

	public String getBackupDelay()
	{
		return backupDelay;
	}

	public void setBackupDelay(String backupDelay)
	{
		this.backupDelay = backupDelay;
	}

	public String getBackupDir()
	{
		return backupDir;
	}

	public void setBackupDir(String backupDir)
	{
		this.backupDir = backupDir;
	}

	public String getPostCommand()
	{
		return postCommand;
	}

	public void setPostCommand(String postCommand)
	{
		this.postCommand = postCommand;
	}

	public void run()
   	{
		if(!StringUtility.isEmpty(postCommand))
		{
			try
			{
				// Example: "class pkg.Hook host=a n=3" splits into four tokens, so pkg.Hook is
				// instantiated and given host=a and n=3 through BeanProperties. Tokens without
				// '=', or starting with '=', are skipped.
				String[] tab = StringUtility.toArray(postCommand, " ", true);
				if(tab.length > 1 && "class".equals(tab[0]))
				{
					Object obj = Class.forName(tab[1]).newInstance();
					// A class that is not a GatewayWriteComplete is ignored, and writeComplete
					// stays null.
					if(obj instanceof GatewayWriteComplete)
					{
						this.writeComplete = (GatewayWriteComplete)obj;
						Properties p = new Properties();
						for(int i=2;i<tab.length;i++)
						{
							int eq = tab[i].indexOf('=');
							if(eq > 0)
							{
								String k = tab[i].substring(0, eq);
								String v = tab[i].substring(eq+1);
								p.put(k, v);
							}
						}
						BeanProperties.setProperties(p, writeComplete, false);
					}
				}
			}
			catch(Exception e)
			{
				printDebug("Error launching FtpAsyncSender with postCommand '"+postCommand+"'", e);
				// A failing hook stops run before any polling starts.
				throw new RuntimeException(e);
			}
		}
		
   		pause = 60*1000;
   		try
   		{
   			pause = DateUtil.getDuration(delay);
   		}
   		catch(Exception e)
   		{
   			pause = 60*1000;
   		}
   		
    	while(running)
    	{
   			if(!StringUtility.isEmpty(directory))
   			{
   				File dir = new File(StringUtility.parseSystemProperty(directory));
   				if(!dir.exists())
   		   			dir.mkdirs();
   				processDirectory(dir);
   			}
   			else
   			{
   				// Each subdirectory of this root is handled as its own queue.
   				File root = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}var${/}spool"));
   				
   				String[] list = root.list(
   						new FilenameFilter()
   						{
   							public boolean accept(File dir, String name)
   							{
   								File f = new File(dir, name);
   								return (f.isDirectory() && !"PRINT".equals(name));
   							}
   						}
   			    );
   				
   				// list is null while the spool root does not exist yet
   				for(int i = 0; list != null && i < list.length; i++)
   				{
   					File dir = new File(root, list[i]);
   					if(!dir.exists())
   			   			dir.mkdirs();
   					processDirectory(dir);
   				}
   			}
   			
        	try
        	{
        		// Skips the wait when stopServer was called during the pass.
        		if(running)
        			sleep(pause);
        	}
        	catch(Exception e)
        	{
        	}
        }
       }

	private void processDirectory(File dir)
	{
		File backdir = null;
		// The backup directory is created even when no control file is waiting.
		if(backup)
		{
			if(!StringUtility.isEmpty(backupDir))
			{
				if(!StringUtility.isEmpty(directory))
					backdir = new File(StringUtility.parseSystemProperty(backupDir));
				else
				{
					File root = new File(StringUtility.parseSystemProperty(backupDir));
					if(!root.exists())
						root.mkdirs();
					backdir = new File(root, dir.getName());
				}
			}
			else
				backdir = new File(dir, "bak");
			if(!backdir.exists())
				backdir.mkdirs();
		}
		
   		String[] list = dir.list(
   			new FilenameFilter()
	    	{
	    		public boolean accept(File dir, String name)
	    		{
	    			return name.startsWith("ctrl_") && name.endsWith(".xml");
	    		}
	    	}
	    );
	    if(debug && list.length > 0)
	    	printDebug("<"+dir.getName()+"> : "+list.length+" ctrl-file to process");
	    
	    for(int i = 0; i < list.length; i++)
	    {
	        File ctrl = new File(dir, list[i]);
	        if(debug)
	        	printDebug("<"+dir.getName()+"> processing ctrl file "+ctrl.getName());
	        // The check sits inside the loop, so waiting files are still counted and logged while
	        // disabled.
	        if(disabled)
	        {
	        	if(debug)
	        		printDebug("<"+dir.getName()+"> disabled - skipping");
	        	continue;
	        }
	        
	        // Stays empty if parsing the control file fails, and error messages then show an empty
	        // name.
	        String dataName = "";
	        try
	        {
	   			FtpParam params =(FtpParam) x2j.convert(FileContent.getContentAsString(ctrl), new FtpParam());
	   			
	   			File data = new File(dir, params.getDataName());
	   			if(!data.exists())
	            {
	   				ctrl.delete();
	   				if(debug)
	   					printDebug("<"+dir.getName()+"> data file "+data.getName()+" not found - ignored");
	            }
	   			else
	   			{
	   				dataName = data.getName();
	   				SyncFtpClient ftp = null;
	   				boolean connected = false;
	   				try
	   				{
	   					// Routes the client's debug output to this thread's logger and overrides
	   					// finalize with an empty body.
	   					ftp = new SyncFtpClient()
	   					{
	   						@Override
	   						public void printDebug(String msg, Throwable t)
	   						{
	   							FtpAsyncSender.this.printDebug(msg,t);
	   						}
	   						@Override
	   						public void finalize()
	   						{
	   						}
	   					};
	   					params.setCtrlfile(ctrl);
	   					// Example: options "postcommand=x;onack=y" calls setPostCommand("x") and
	   					// setOnAck("y") on params; other keys and entries without '=' are ignored.
	   					// This is separate from the thread's own postCommand field.
	   					if(!StringUtility.isEmpty(params.getOptions()))
	   					{
	   						String[] t = StringUtility.toArray(params.getOptions(), ";", true);
	   						for(int ii=0; ii<t.length; ii++)
	   						{
	   							int eq = t[ii].indexOf('=');
	   							if(eq != -1)
	   							{
	   								String key=t[ii].substring(0,eq);
	   								String value=t[ii].substring(eq+1);
	   								
	   								if("postcommand".equalsIgnoreCase(key))
	   									params.setPostCommand(value);
	   								else if("onack".equalsIgnoreCase(key))
	   									params.setOnAck(value);
	   							}
	   						}
	   					}
	   					if(verbose)
	   						printDebug("<"+dir.getName()+"> data file will be sent using params:\n"+params.toXml());
	   				
	   					ftp.setFtpParam(params);
	   					ftp.setInProcess(false);
	   					ftp.setAsyncMode(false);
	   					ftp.setDebug(debug);
	   					ftp.setCustomerDomain(params.getCustomerDomain());
	   					ftp.setSshDomainProxy(params.getSshDomainProxy());
	   					ftp.setDisableSDPLog(true);
	   					if(params.isAppendMode())
	   						ftp.appendFile(data.getAbsolutePath(), data.getName());
	   					else
	   						ftp.putFile(data.getAbsolutePath(), data.getName());
	   					
	   					// Set only once the transfer returns, so the finally block disconnects
	   					// only after a completed transfer.
	   					connected = true;
	   					
	   					// The hook runs before disconnect, so it can still use the open client.
	   					if(!StringUtility.isEmpty(postCommand))
	   						postCommand(ftp.getFtpClient(), data.getName());
	   				}
	   				finally
	   				{
	   					try
	   					{
	   						if(connected)
	   							ftp.disconnect();
	   					}
	   					catch(Exception e)
	   					{
	   					}
	   				}
	    			
	    			// Reached only after the upload succeeded; if it throws, nothing is copied or
	    			// deleted, and both files are retried on the next pass.
	    			if(backup) // Move files in backDir
	    			{
	    				FileUtility.CopyFile(data, backdir);
	    				FileUtility.CopyFile(ctrl, backdir);
	    			}
	    			
	    			data.delete();
	    			ctrl.delete();
	    			
	    			if(debug)
	    				printDebug("<"+dir.getName()+"> data file '"+data.getName()+"' sent to "+ftp.toString());
	   			}
	        }
	        catch(FTPException e)
	        {
	        	if(verbose)
	        		printDebug("Error processing ctrl-file '"+ctrl.getName()+"' for file '"+dataName+"'", e);
	        	else
	        		printDebug("Error processing ctrl-file '"+ctrl.getName()+"' for file '"+dataName+"' : "+e.getMessage());
	        }
	        catch(Exception e)
	        {
	        	printDebug("Error processing ctrl-file '"+ctrl.getName()+"' for file '"+dataName+"'", e);
	        }
	    }
	    
	    // Runs once per processed directory, but cleanupBackupDir limits itself per
	    // backup directory.
	    if(backup && !StringUtility.isEmpty(backupDelay))
	  		cleanupBackupDir(backdir);
	}
   	
	private void postCommand(FtpClientIntf client, String filename) throws Exception
	{
		if(writeComplete != null)
			writeComplete.writeCompleted(client, filename);
	}
	
	private void cleanupBackupDir(File backdir)
	{
		// Cleanup runs at most once every 60 pauses; with the default 60s pause that is once an
		// hour. The last cleanup time is tracked separately for each backup directory.
		Long lastTime = cleanupTimes.get(backdir.getAbsolutePath());
		if(lastTime != null && (System.currentTimeMillis() - lastTime) < (60 * pause))
			return;
		
		if(debug)
			printDebug("cleanupBackupDir "+backdir.getAbsolutePath());
		
		try
		{
			// Example: backupDelay "3600s" sets maxTime one hour back, and every entry last
			// modified before then is deleted.
			long maxTime = System.currentTimeMillis() - DateUtil.getDuration(backupDelay);
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String[] list = backdir.list(
	    			new FilenameFilter()
	    			{
		    			public boolean accept(File dir, String name)
		    			{
		    				File f = new File(dir, name);
		    				return (f.lastModified() < maxTime);
		    			}
		    		}
		    );
			
			if(debug && list.length > 0)
				printDebug("Delete all files ("+list.length+") before "+sdf.format(new Date(maxTime))+ " in backup directory "+backdir.getAbsolutePath());
			for(int i=0; i<list.length; i++)
			{
				File f = new File(backdir, list[i]);
				f.delete();
			}
			
			if(debug && list.length > 0)
				printDebug(list.length+" file(s) deleted in backup directory "+backdir.getAbsolutePath());
		}
		catch(Exception e)
		{
			printDebug("Error cleaning up backup dir "+backdir, e);
		}
		
		// Recorded even when cleanup failed, so a failure is not retried until the interval passes
		// again.
		lastCleanupTime = System.currentTimeMillis();
		cleanupTimes.put(backdir.getAbsolutePath(), lastCleanupTime);
	}
	
	private void printDebug(String msg)
	{
		printDebug(msg,null);
	}

	private void printDebug(String msg, Throwable t)
	{
		// Without a throwable, messages starting with "ERROR: " or "Error " are logged as warnings
		// and the rest as info; with one, the message is logged as an error.
		if(t == null)
		{
			if(msg.startsWith("ERROR: "))
				log4j.warn(msg);
			else if(msg.startsWith("Error "))
				log4j.warn(msg);
			else
				log4j.info(msg);
		}
    	else
    		log4j.error(msg, t);
	}
	   
	/**
	 * Does not interrupt the sleep, so the thread may wait up to one pause before it exits.
	 */
	public void stopServer()
	{
		this.running = false;
	}
   	
   	public String getMessage()
   	{
   		StringBuilder sb = new StringBuilder("FtpAsyncSender runnning");
   		if(!StringUtility.isEmpty(directory))
   			sb.append(" for directory ").append(StringUtility.parseSystemProperty(directory));
   		else
   			sb.append(" for all sub-directories of ${zenvizo.base}${/}var${/}spool");
   		
   		return sb.toString();
   	}
   	
	public String getServerStatus()
	{
		return disabled ? "disabled" : "enabled";
	}
	
	/**
	 * Returns the command that would switch the current state.
	 */
	public String getServerSupportedCommand()
	{
		return disabled ? "enable" : "disable";
	}
	
	public void enable()
	{
		setDisabled(false);
		// Reports the new state on standard error.
		System.err.println("FtpAsyncSender is now "+(disabled ? "disabled" : "enabled"));
	}
	
	public void disable()
	{
		setDisabled(true);
		System.err.println("FtpAsyncSender is now "+(disabled ? "disabled" : "enabled"));
	}
   	
	/**
	 * Accepts "-d <dir>" and "-p <delay>"; a flag without a following value is ignored. Debug
	 * output is on.
	 */
	public static void main(String[] args) throws Exception
   	{
		FtpAsyncSender ftp = new FtpAsyncSender();
		ftp.setDebug(true);
		
		for(int i=0; i<args.length; i++)
		{
			if("-d".equals(args[i]) && i<args.length-1)
				ftp.setDirectory(args[++i]);
			else if("-p".equals(args[i]) && i<args.length-1)
				ftp.setDelay(args[++i]);
		}

		// run is called directly, so polling blocks the calling thread.
		ftp.run();
   	}
}
