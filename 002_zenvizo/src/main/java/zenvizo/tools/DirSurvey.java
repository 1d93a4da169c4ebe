/*
 * Watches one directory on a polling loop and, when more than a configured number of files are
 * both matched by the name filters and judged stable, either asks the service wrapper to restart
 * the JVM or sends a notification mail. run reads the settings from the property file into this
 * object, resolves the delay, interval and name patterns once, then loops: it lists the directory
 * through a filter that calls isStable, acts on the count, and sleeps. restartJvm and sendMail
 * both read lastSendMailTime and startTime, and a deferred restart runs sendMail from a Timer
 * thread. stopServer clears running, which ends the loop after the current sleep and cancels a
 * pending deferred restart.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.util.BeanProperties;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

public class DirSurvey extends Thread
{
	/**
	 * Loop flag: set in run, cleared by stopServer, and also checked by the deferred restart task
	 * before it acts.
	 */
	transient boolean running;
	
	/**
	 * One hour in milliseconds, used whenever the configured polling delay resolves to less than
	 * 5000 ms.
	 */
	static long DEFAULT_TIMOUT = 3600000; 
	String propFile;
	String dirname;
	/**
	 * The action fires only when the accepted file count is strictly greater than this value, so
	 * with 3 it fires at 4 files and with the default 0 at 1 file.
	 */
	int mininumFileNumber;
	String pollingDelay;
	boolean debug;
	boolean verbose;
	String filter;
	/**
	 * Stays null when no filter yields a valid pattern; the listing filter then accepts every
	 * non-directory file that passes the stability check.
	 */
	Pattern[] patterns;
	/**
	 * Recognised forms are "ctrl=<suffix>" and "date><duration>"; empty means every file is
	 * stable, and any other text makes every file unstable.
	 */
	String stableCondition;
	/**
	 * Compared case-insensitively with "restart" and "mail"; any other value, or null, means the
	 * threshold is checked but nothing is done.
	 */
	String action;
	String mailInterval;
	long mailIntervalTime;
	/**
	 * Zero until the first successful mail, which lets the first notification through regardless
	 * of mailIntervalTime.
	 */
	long lastSendMailTime;

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Taken when the object is built and used by restartJvm as the reference point for the startup
	 * window.
	 */
	long startTime = System.currentTimeMillis();
	
	/**
	 * Takes the property file path as the only argument and calls run directly, so polling happens
	 * on the main thread rather than a new one.
	 */
	public static void main(String[] args) throws Exception
	{
		DirSurvey test = new DirSurvey();
		test.setPropFile(args[0]);
		test.run();
	}

	public void stopServer()
	{
		running = false;
	}
	
	/**
	 * Applies the property file, after system-property expansion of its path, onto this object;
	 * with no file the fields keep whatever the setters gave them.
	 */
	private void configure()
	{
        if(!StringUtility.isEmpty(propFile))
        {
            BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
            System.err.println("DirSurvey: config OK");
        }
	}
	
	/**
	 * Delay, mail interval and patterns are computed once here, so changing those settings after
	 * run has started has no effect on the loop.
	 */
	public void run()
	{
	    configure();
		if(StringUtility.isEmpty(dirname))
		{
			System.err.println("ERROR : DirSurvey: dirname is not defined - exiting");
			return;
		}
		File file = new File(StringUtility.parseSystemProperty(dirname));
		running = true;
		long timeout = DateUtil.getDuration(pollingDelay);
		// Example: a delay resolving to 2000 ms is replaced by 3600000 ms, one poll per hour; the
		// same happens for any value below 5000.
		if(timeout < 5000)
		{
			timeout = DEFAULT_TIMOUT;
		}
		mailIntervalTime = DateUtil.getDuration(mailInterval);
	
		if(debug)
		{
			System.err.println("DirSurvey: processing dir "+dirname+" every "+timeout+" ms.");
		}
        // The filter setting is split on "|", each piece becomes a pattern, and pieces for which
        // getPattern returns null are dropped.
        String[] filters = StringUtility.toArray(getFilter(), "|", true);
        if(filters!=null)
        {
        	ArrayList<Pattern> list = new ArrayList<Pattern>();
            for (int i = 0; i < filters.length; i++) 
            {
            	Pattern pattern = StringUtility.getPattern(filters[i]);
            	if(pattern!=null)
            	{
            		list.add(pattern);
            	}
			}
            if(list.size()>0)
            {
            	patterns = list.toArray(new Pattern[list.size()]);
            }
        }
		while(running)
		{
			// File.list returns null when the directory is missing or cannot be read; the filter
			// decides per entry, so the returned array holds only accepted names.
			String [] list =  file.list(new FilenameFilter()
			{
				public boolean accept(File dir, String name) 
                {
                    File f = new File(dir, name);
                    if(f.isDirectory())
                    {
                        return false;
                    }
                    // Patterns are tried with find, so a match anywhere in the name is enough, and
                    // the first matching pattern decides through isStable.
                    if(patterns == null)
                    {
                        if(verbose)
                        {
                            System.err.println("DirSurvey: no Filter for '"+name+"' : OK");
                        }
                        return isStable(f);
                    }
                    for (int i = 0; i < patterns.length; i++) 
                    {
                        Matcher pm = patterns[i].matcher(name);
                        if(pm.find())
                        {
                            if(verbose)
                            {
                                System.err.println("DirSurvey: filter '"+patterns[i]+"' match name '"+name+"' : OK");
                            }
                            return isStable(f);
                        }
                    }
                    if(verbose)
                    {
                        System.err.println("DirSurvey: no Filter match for name '"+name+"' : KO");
                    }
                    return false;
                }
			});
			// The null check keeps a missing directory from failing the loop; that poll simply
			// takes no action.
			if(list!=null && list.length>mininumFileNumber)
			{
				if("restart".equalsIgnoreCase(action))
				{
				    this.restartJvm();
				}
				else if("mail".equalsIgnoreCase(action))
                {
				    this.sendMail(false);
                }
			}
			try 
			{
				if(debug)
				{
					System.err.println("DirSurvey: sleeping for "+timeout+" ms...");
				}
				// Any exception from sleep, including interruption, is ignored, so only stopServer
				// ends the loop.
				Thread.sleep(timeout);
			} 
			catch (Exception e){}
		}
	}	
	
	/**
	 * Decides whether a file counts toward the threshold, based on the stableCondition prefix.
	 */
	private boolean isStable(File file)
	{
        if(StringUtility.isEmpty(stableCondition))
        {
            if(verbose)
            {
                System.err.println("DirSurvey: no SC for "+file.getName()+" : OK");
            }
            return true;
        }
        if(stableCondition.startsWith("ctrl="))
        {
            return getCtrlFile(file) != null;
        }
        if(stableCondition.startsWith("date>"))
        {
            // The file must be older than the duration: with a 600000 ms duration and now at T,
            // lastModified must be before T minus 600000.
            long t = System.currentTimeMillis() - DateUtil.getDuration(stableCondition.substring(5));
            boolean b = file.lastModified() < t;
            if(verbose)
            {
                System.err.println("DirSurvey: SC date : "+sdf.format(new Date(t)));
                System.err.println("DirSurvey:    file : "+sdf.format(new Date(file.lastModified()))+" : "+(b?"OK":"KO"));
            }
            return b;
        }
        if(verbose)
        {
            System.err.println("DirSurvey: SC : '"+stableCondition+"' not supported : KO");
        }
        return false;
	}
	
	/**
	 * Builds the control file name from the data file's base name plus the text after "ctrl=",
	 * trying the suffix as written, then uppercased, then lowercased, returning the first that
	 * exists or null.
	 */
	private File getCtrlFile(File file)
	{
        if(stableCondition.startsWith("ctrl="))
        {
            String ctrl = stableCondition.substring(5);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // A dot at index 0 is kept, so ".hidden" stays whole; "data.xml" with "ctrl=.ok"
            // checks data.ok, then data.OK, then data.ok again.
            if(dot>0)
            {
                name = name.substring(0,dot);
            }
            File c = new File(file.getParent(), name+ctrl);
            if(c.exists())
            {
                if(verbose)
                {
                    System.err.println("DirSurvey: SC : ctrl file "+c.getName()+" found : OK");
                }
                return c;
            }
            c = new File(file.getParent(), name+ctrl.toUpperCase());
            if(c.exists())
            {
                if(verbose)
                {
                    System.err.println("DirSurvey: SC : ctrl file "+c.getName()+" found : OK");
                }
                return c;
            }
            c = new File(file.getParent(), name+ctrl.toLowerCase());
            if(c.exists())
            {
                if(verbose)
                {
                    System.err.println("DirSurvey: SC : ctrl file "+c.getName()+" found : OK");
                }
                return c;
            }
            if(verbose)
            {
                System.err.println("DirSurvey: SC : no ctrl file found for file "+file.getName()+" : KO");
            }
            return null;
        }
        return null;
	}

    /**
     * Reads the wrapper configuration under zenvizo.base/conf and looks for a property
     * wrapper.filter.action.N whose value is RESTART; the matching wrapper.filter.trigger.N text
     * becomes the restart message.
     */
    private void restartJvm()
	{
		try 
		{
            String restartMsg = null;
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(
			        new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}wrapper.conf"))))
			{
			    p.load(in);
			}
			Enumeration en = p.propertyNames();
			while(en.hasMoreElements())
			{
				String pname = (String) en.nextElement();
				String pvalue = p.getProperty(pname).trim();
				if(pname.startsWith("wrapper.filter.action.") && "RESTART".equals(pvalue))
				{
					// 22 is the length of "wrapper.filter.action.", so what remains is the index N
					// that links the action to its trigger; a non-numeric suffix throws and is
					// caught below.
					int nb = Integer.parseInt(pname.substring(22));
                    restartMsg = p.getProperty("wrapper.filter.trigger."+nb);
                    break;
				}
			}
            if(restartMsg!=null)
            {
                boolean restart=true;
                // When the wrapper allows only one failed invocation, a restart inside the startup
                // window is deferred instead of done at once.
                if("1".equals(p.getProperty("wrapper.max_failed_invocations")))
                {
                    int startupTimeout = Integer.parseInt(p.getProperty("wrapper.startup.timeout")) * 1000;
                    startupTimeout = 5*60000;
                    // Example: 120000 ms since startTime against a 300000 ms window leaves nbsec
                    // 180, and the task below fires after 190 seconds.
                    long startedAt = System.currentTimeMillis() - startTime;
                    if(startedAt<startupTimeout)
                    {
                        restart = false;
                        final String rstart = restartMsg;
                        final long nbsec = (startupTimeout - startedAt)/1000;
                        System.err.println("DirSurvey: Can't restart JVM before "+nbsec+" sec.");
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                if(running==false)
                                {
                                    return;
                                }
                                System.err.println("DirSurvey: JVM will be restart =================================");
                                sendMail(true);
                                System.err.println(rstart);
                            }
                        };
                        long x = System.currentTimeMillis() + (nbsec + 10) * 1000;
                        System.err.println("DirSurvey: next restart try at "+new Date(x));
                        timer.schedule(task, (nbsec+10)*1000);
                    }
                }
                if(restart)
                {
                    System.err.println("DirSurvey: JVM will be restart =================================");
                    sendMail(true);
                    // the wrapper's filter trigger text on the console makes it restart the JVM
                    System.err.println(restartMsg);
                }
            }
            else
            {
                System.err.println("DirSurvey: restart capacity disabled on this JVM");
            }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

    /**
     * Sends at most one mail per mailIntervalTime: with an interval of 3600000 ms and a last send
     * at T, a new mail goes out only after T plus 3600000.
     */
    private void sendMail(boolean restart)
	{
		try 
		{
		    long now = System.currentTimeMillis();
		    if(lastSendMailTime==0 || now > lastSendMailTime + mailIntervalTime)
			{
				// The mail object is configured from the same property file, so recipients,
				// subject and text come from there when present.
				MailConsole mail = new MailConsole();
                if(!StringUtility.isEmpty(propFile))
                {
                    BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), mail, false);
                }
				if(StringUtility.isEmpty(mail.getAllRcpt()))
				{
					if(debug)
					{
						System.err.println("DirSurvey: no rcpt defined - can't send mail");
					}
					// Returns without touching lastSendMailTime, so every later trigger checks the
					// recipients again.
					return;
				}
				if(StringUtility.isEmpty(mail.getSubject()))
				{
					mail.setSubject("Notification DirSurvey");
				}
				// The default French body names the directory, the local host name and the
				// threshold, and adds a restart notice when called from restartJvm.
				if(StringUtility.isEmpty(mail.getText()))
				{
					StringBuilder sb = new StringBuilder("Bonjour,\n\n");
					sb.append("Ceci est une notification du thread DirSurvey surveillant le dossier '");
					sb.append(dirname).append("' de la machine ");
					sb.append(InetAddress.getLocalHost().getHostName()).append(" :\n");
					sb.append("Le nombre de fichiers minimum (").append(mininumFileNumber).append(") a été atteint.\n");
					if(restart)
					{
						sb.append("La JVM va être redémarée.\n");
					}
					sb.append("\nCordialement,");
					mail.setText(sb.toString());
				}
				mail.sendSmtp();
				// Recorded only after sendSmtp returns, so a failed send leaves the throttle
				// unchanged and the next trigger retries.
				lastSendMailTime = now;
			}
			else if(debug)
			{
				System.err.println("DirSurvey: no mail will be sent before "+sdf.format(new Date(lastSendMailTime + mailIntervalTime)));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

    public String getDirname()
	{
		return dirname;
	}

	public void setDirname(String dirname)
	{
		this.dirname = dirname;
	}

	public String getPollingDelay()
	{
		return pollingDelay;
	}

	/**
	 * Kept as text and converted to milliseconds only when run starts.
	 */
	public void setPollingDelay(String pollingDelay)
	{
		this.pollingDelay = pollingDelay;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

    public String getPropFile()
    {
        return propFile;
    }

    public void setPropFile(String propFile)
    {
        this.propFile = propFile;
    }

    public String getStableCondition()
    {
        return stableCondition;
    }

    public void setStableCondition(String stableCondition)
    {
        this.stableCondition = stableCondition;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    public int getMininumFileNumber()
    {
        return mininumFileNumber;
    }

    public void setMininumFileNumber(int mininumFileNumber)
    {
        this.mininumFileNumber = mininumFileNumber;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getMailInterval()
    {
        return mailInterval;
    }

    /**
     * Kept as text and converted into mailIntervalTime only when run starts.
     */
    public void setMailInterval(String mailInterval)
    {
        this.mailInterval = mailInterval;
    }	
}
