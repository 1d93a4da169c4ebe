/*
 * Checks whether the local server is older than the release published on a support server, then
 * downloads, stages and prepares installation of the update. needUpgrade reads the local version
 * XML, fetches the support version XML once and caches it in supportBean, and compares the two
 * only when their major versions match. startDownload launches the zip download in the shared
 * downloader field; callers poll isDownloading and getDownloadPercent, then isDownloadCompleted
 * and installUpdate stage the files and back up lib, and restartServer asks the process wrapper to
 * restart. Each version fetch replaces downloader, so one made while the zip downloads loses track
 * of that download.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarDiff;
import zenvizo.util.ZenvizoVersionBean;
import zenvizo.util.ZenvizoVersionDiff;
import zenvizo.util.StringUtility;

/**
 * Find if needed and make server upgrade
 *
 */
@ClassVersion(date = "22/10/2014",
reason = "always download jbupdate.jar")
public class ServerUpgrade
{
	/** base url of the support server */
	String supportUrl = "http://support.example/support/";
	/** url for get support version (version definition xml file) */
	String versionUrl = "ZenvizoV%v/zenvizo-version.xml";
	/** url for get zip with zenvizo upgrade */
	String zipUrl = "ZenvizoV%v/zenvizo-update.zip";
	/**
	 * Credentials handed to every Http download made here: version XML, update zip and
	 * jbupdate.jar alike.
	 */
	String user;
	String password;
	/**
	 * Path of the local version XML read by needUpgrade and getDiff; needUpgrade returns false
	 * with an error when it is empty.
	 */
	String versionFile;
	/**
	 * Last failure message, set when a step returns false; reset to null only by a successful
	 * startDownload or by setError.
	 */
	String error;
	String userData;
	/**
	 * When true, progress and failures are traced to standard error.
	 */
	boolean debug;
	/** http downloader */
	transient Http downloader;
	/**
	 * Filled by needUpgrade from the local XML and 0 until then; getDiff keeps its own local copy
	 * and leaves this untouched.
	 */
	transient int localVersion;
	/**
	 * Set only when a support version XML downloads and parses, 0 before that.
	 */
	transient int supportVersion;
	/**
	 * Support version cache: needUpgrade downloads it only while null and clears it after an
	 * exception so the next check fetches again.
	 */
	transient ZenvizoVersionBean supportBean;

	/**
	 * @return the versionUrl
	 */
	public String getVersionUrl()
	{
		return versionUrl;
	}

	/**
	 * @param versionUrl the versionUrl to set
	 */
	public void setVersionUrl(String versionUrl)
	{
		this.versionUrl = versionUrl;
	}

	/**
	 * @return the user
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the supportUrl
	 */
	public String getSupportUrl()
	{
		return supportUrl;
	}

	/**
	 * @param supportUrl the supportUrl to set
	 */
	public void setSupportUrl(String supportUrl)
	{
		this.supportUrl = supportUrl;
	}

	/**
	 * @return the zipUrl
	 */
	public String getZipUrl()
	{
		return zipUrl;
	}

	/**
	 * @param zipUrl the zipUrl to set
	 */
	public void setZipUrl(String zipUrl)
	{
		this.zipUrl = zipUrl;
	}

	/**
	 * @return the versionFile
	 */
	public String getVersionFile()
	{
		return versionFile;
	}

	/**
	 * @param versionFile the versionFile to set
	 */
	public void setVersionFile(String versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * @return the userData
	 */
	public String getUserData()
	{
		return userData;
	}

	/**
	 * @param userData the userData to set
	 */
	public void setUserData(String userData)
	{
		this.userData = userData;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug()
	{
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * @return the error
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(String error)
	{
		this.error = error;
	}

	/**
	 * @return the supportBean
	 */
	public ZenvizoVersionBean getSupportBean()
	{
		return supportBean;
	}

	/**
	 * Return true if local server need upgrade
	 */
	public boolean needUpgrade()
	{
		if (StringUtility.isEmpty(versionFile))
		{
			error = "version file not defined - can't compute upgrade need";
			if (debug) System.err.println(error);
			return false;
		}
		try
		{
			// read local version
			ZenvizoVersionBean localBean = getVersionBeanFromXml(FileContent
				.getContentAsString(versionFile));
			localVersion = localBean.getVersion();
			if (debug)
				System.err.println("Local version =" + localBean.getZenvizoVersion() + "." + localBean.getVersion());
			// Later calls reuse the cached bean, so a release published meanwhile is seen only
			// after the cache is cleared.
			if (supportBean == null)
			{
				long t0 = System.currentTimeMillis();
				getVersionBeanFromSupport(); // download supportBean
				if (supportBean == null)
				{
					// A failed download leaves supportBean null, and the Http error carries the
					// reason.
					error = "can't download version from support server : " + downloader.getError();
					if (debug) System.err.println(error);
					return false;
				}
				if (debug)
					System.err.println("Support server version="
						+ supportBean.getZenvizoVersion() + "."
						+ supportBean.getVersion() + " (dl in "
						+ (System.currentTimeMillis() - t0) + " ms)");
			}
			// compare zenvizo version
			if (!localBean.getZenvizoVersion().equals(supportBean.getZenvizoVersion()))
			{
				// refuse - different major zenvizo versions
				error = "can't upgrade local major version "
					+ localBean.getZenvizoVersion() + " ("
					+ localBean.getVersion() + ") with support major version "
					+ supportBean.getZenvizoVersion() + " ("
					+ supportBean.getVersion() + ")";
				if (debug) System.err.println(error);
				return false;
			}
			// zenvizo major version same - compare version
			if (debug)
				System.err
					.println("needUpgrade=" + (localBean.getVersion() < supportBean.getVersion()));
			// Only a strictly greater version triggers an upgrade: local 4 against support 5 gives
			// true, equal versions give false.
			return localBean.getVersion() < supportBean.getVersion();
		}
		catch (Exception e)
		{
			// Dropping the cache makes an unreadable or malformed XML be downloaded again on the
			// next check.
			supportBean = null; //reset a chaque fois
			error = e.toString();
			if (debug) e.printStackTrace();
			return false;
		}
	}

	public int getLocalVersion()
	{
		return localVersion;
	}

	public int getSupportVersion()
	{
		return supportVersion;
	}

	/**
	 * start download of the update zip - return true if started, set error otherwise
	 */
	public boolean startDownload()
		throws IOException
	{
		if (StringUtility.isEmpty(zipUrl))
		{
			error = "can't start download : zipUrl not defined";
			if (debug) System.err.println(error);
			return false;
		}
		String url = getZipRealUrl();
		//classique dl vers temp
		File tmp = File.createTempFile("upd_", ".zip");
		// Replaces any earlier downloader, including the one used for the version XML, so progress
		// and completion queries now refer to this zip.
		downloader = new Http();
		downloader.setDaemon(false);
		downloader.setUrl(url);
		downloader.setUser(user);
		downloader.setPassword(password);
		downloader.setConfirm(false);
		downloader.setQuiet(true);
		downloader.setOutputFile(tmp.getAbsolutePath());
		// start() is used here while the other downloads call run() and test completion right
		// after, so this zip is followed by polling isDownloading.
		downloader.start();
		if (debug) System.err.println("download '" + url + "' started in " + tmp.getAbsolutePath());
		error = null;
		return true;
	}

	/**
	 * A relative zipUrl is prefixed by supportUrl with one slash between them, and each %v becomes
	 * the dotless version; with version 5.2 the default gives supportUrl +
	 * ZenvizoV52/zenvizo-update.zip.
	 */
	private String getZipRealUrl()
	{
		StringBuilder sb = new StringBuilder();
		if (!zipUrl.startsWith("http://") && !zipUrl.startsWith("https://"))
		{
			sb.append(supportUrl);
			if (!supportUrl.endsWith("/") && !zipUrl.startsWith("/")) sb.append("/");
		}
		sb.append(zipUrl);
		return sb.toString().replaceAll("%v", getRealVersion());
	}

	public boolean isDownloading()
	{
		// False before any download has been started.
		return downloader != null && downloader.isRunning();
	}

	public boolean isDownloadCompleted()
	{
		// On every true result this also fetches jbupdate.jar, so each repeated call downloads and
		// installs it again.
		boolean b = downloader != null && downloader.isCompleted();
		if (b)
		{
			File tmp = null;
			try
			{
				// always download and install jbupdate.jar
				File f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}update${/}jbupdate.jar"));
				if (debug) System.err.println("downloading "+f.getName()+" from support");
				File parent = f.getParentFile();
				if (!parent.exists()) parent.mkdirs();
				// build url to find upgrade jar
				String url = downloader.getUrl();
				int slash = url.lastIndexOf('/');
				// The jar sits beside the zip: .../ZenvizoV52/zenvizo-update.zip becomes
				// .../ZenvizoV52/jbupdate.jar.
				url = url.substring(0, slash) + "/jbupdate.jar";
				// download to temp file (will be copied overwrite real file)
				tmp = File.createTempFile("jbupgr_", ".tmp");
				if (debug)
					System.err.println("downloading upgrade jar '" + url
						+ "' in " + tmp.getAbsolutePath());
				Http http = new Http();
				http.setUrl(url);
				http.setUser(user);
				http.setPassword(password);
				http.setConfirm(false);
				http.setQuiet(true);
				http.setOutputFile(tmp.getAbsolutePath());
				// Completion is tested right after run() returns, so this download is treated as
				// finished at that point.
				http.run();
				// set result only if downloaded
				if (http.isCompleted())
				{
					// copy download file at correct place
					if (debug) System.err.println("upgrade jar download completed - copying in " + f.getAbsolutePath());
					FileUtility.CopyFile(tmp, f);
				}
			}
			catch (Exception e)
			{
				// A jar failure is only reported; the return value still reflects the zip download
				// alone.
				if (debug) System.err.println("error while installing jbupdate.jar");
				e.printStackTrace();
			}
			finally
			{
				// The temp jar is removed whether or not it was copied.
				if (tmp != null) tmp.delete();
			}
		}
		return b;
	}

	public Throwable getDownloadError()
	{
		return downloader != null ? downloader.getError() : null;
	}

	public String getDownloadPercent()
	{
		if (downloader != null && downloader.isRunning())
		{ 
			// A length of zero or less means the server sent no size.
			if (downloader.getMaxLength() <= 0)
			{ // no content-length - indeterminate progress
				return "running";
			}
			// Integer percentage without the sign, e.g. 512 of 2048 bytes gives 25; main appends
			// the percent sign.
			return ""+(downloader.getLength() * 100 / downloader.getMaxLength());
		}
		return "not running";
	}

	public boolean installUpdate()
	{
		// Requires a completed zip download in the current downloader.
		if (downloader == null || downloader.getOutputFile() == null || !downloader.isCompleted())
		{
			error = "downloader not completed - install update aborted";
			if (debug) System.err.println(error);
			return false;
		}
		File src = new File(downloader.getOutputFile());
		if (!src.exists())
		{
			error = "downloader output file '" + downloader.getOutputFile()
				+ "' does not exists";
			if (debug) System.err.println(error);
			return false;
		}
		try
		{
			// copy to update dir
			File d = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}update"));
			if (!d.exists()) d.mkdirs();
			// Keeps the temp name, e.g. upd_123.zip, inside ${zenvizo.base}/update.
			File dest = new File(d, src.getName());
			FileUtility.CopyFile(src, dest);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// update.properties names the updater jar and class plus the staged zip's
			// forward-slash path, MD5, size and source URL.
			PrintWriter pw = new PrintWriter(StringUtility.parseSystemProperty("${zenvizo.base}${/}update${/}update.properties"));
			pw.println("#");
			pw.println("# Zenvizo update - " + sdf.format(new Date()));
			pw.println("#");
			pw.println("jar=jbupdate.jar");
			pw.println("class=zenvizo.util.JBUpdate");
			pw.println("zip=" + dest.getAbsolutePath().replace(File.separatorChar, '/'));
			pw.println("md5=" + MD5Sum.getFileMD5Sum(dest));
			pw.println("size=" + dest.length());
			pw.println("url=" + getZipRealUrl());
			pw.println("");
			pw.flush();
			pw.close();
			// backup lib dir
			sdf = new SimpleDateFormat("yyyyMMddHHmm");
			File lib = new File(System.getProperty("zenvizo.home"), "lib");
			// lib under zenvizo.home is copied to a sibling named lib_yyyyMMddHHmm, so two
			// installs within one minute share that folder.
			File backupDir = new File(System.getProperty("zenvizo.home"), "lib_"+sdf.format(new Date()));
			backupDir.mkdir();
			FileUtility.CopyDirContent(lib, backupDir, true, false);
			return true;
		}
		catch (Exception e)
		{
			error = e.toString();
			if (debug) e.printStackTrace();
			return false;
		}
		finally
		{
			// The downloaded temp zip is deleted even when staging fails, so a retry needs a new
			// download.
			if (src != null) src.delete();
		}
	}

	/**
	 * Schedules a restart after the given delay; returns false with error set when standalone,
	 * when wrapper.conf has no RESTART filter, or when the server started too recently.
	 */
	public boolean restartServer(int seconds)
	{
		if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
		{
			error = "can't restart server outside of Zenvizo server";
			if (debug) System.err.println(error);
			return false;
		}
		try
		{
			String restartMsg = null;
			Properties p = new Properties();
			p.load(new FileInputStream(new File(
				StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}wrapper.conf"))));
			// Picks the first wrapper.filter.action.N equal to RESTART and reads
			// wrapper.filter.trigger.N; e.g. action.3=RESTART selects trigger.3, and enumeration
			// order decides among several.
			Enumeration en = p.propertyNames();
			while (en.hasMoreElements())
			{
				String pname = (String) en.nextElement();
				String pvalue = p.getProperty(pname).trim();
				if (pname.startsWith("wrapper.filter.action.")
					&& "RESTART".equals(pvalue))
				{
					// 22 is the length of the wrapper.filter.action. prefix; a non-numeric suffix
					// throws and the catch reports it.
					int nb = Integer.parseInt(pname.substring(22));
					restartMsg = p.getProperty("wrapper.filter.trigger."
						+ nb);
					break;
				}
			}
			if (restartMsg != null)
			{
				boolean restart = true;
				// With a single allowed invocation, a restart during early uptime is refused.
				if ("1".equals(p.getProperty("wrapper.max_failed_invocations")))
				{
					// basic restart strategy - prevent bad restart if not fully started
					int startupTimeout = Integer.parseInt(p.getProperty("wrapper.startup.timeout")) * 1000;
					startupTimeout = 5 * 60 * 1000; // forced to 5 minutes
					long startedAt = System.currentTimeMillis()
						- Manager.getInstance().getStartTime();
					// Uptime in ms against the window: 120 s after start, 300 s minus 120 s leaves
					// an error saying 180 sec.
					if (startedAt < startupTimeout)
					{
						restart = false;
						long nbsec = (startupTimeout - startedAt) / 1000;
						error = "Can't restart Zenvizo before " + nbsec + " sec.";
					}
				}
				if (restart)
				{
					System.err.println("Server will be restart by ServerUpgrade in "
						+ seconds + " sec.");
					// new Timer() runs on a non-daemon thread, so the JVM stays alive until the
					// message is printed.
					Timer timer = new Timer();
					final String msg = restartMsg;
					TimerTask tt = new TimerTask()
					{
						@Override
						public void run()
						{
							// Printing the trigger text is the restart request, matched by the
							// wrapper filter configured with the RESTART action.
							System.err.println(msg);
						}
					};
					// The delay is converted to milliseconds; zero fires at once, and a negative
					// value makes schedule throw, which the catch reports.
					timer.schedule(tt, seconds * 1000);
					return true;
				}
				return false;
			}
			error = "restart capacity disabled on this server";
			return false;
		}
		catch (Exception e)
		{
			error = e.toString();
			if (debug) e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns an HTML fragment of nested lists: each differing jar in bold, its packages in
	 * italics and their classes beneath; on failure, including a failed support download, the
	 * partial or empty text is returned.
	 */
	public String getDiff()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			ZenvizoVersionBean localBean = getVersionBeanFromXml(FileContent
				.getContentAsString(versionFile));
			int localVersion = localBean.getVersion();
			// Always downloads again, replacing supportBean and downloader even when needUpgrade
			// cached a bean.
			getVersionBeanFromSupport();
			int serverVersion = supportBean.getVersion();
			ZenvizoVersionDiff diff;
			// The older bean diffs against the newer, so the listing reads the same whichever side
			// is ahead; equal versions use the support bean as base.
			if (serverVersion > localVersion)
				diff = localBean.diff(supportBean);
			else
				diff = supportBean.diff(localBean);
			JarDiff[] d = diff.getJarDiff();
			if (d != null)
			{
				for (int i = 0; i < d.length; i++)
				{
					sb.append("<ul><b>")
						.append(d[i].getName())
						.append("</b>");
					if (d[i].getPackageDiff() != null)
					{
						for (int j = 0; j < d[i].getPackageDiff().length; j++)
						{
							sb
								.append("<li><i>" + d[i].getPackageDiff()[j].getName())
								.append("</i>");
							if (d[i].getPackageDiff()[j].getClassDiff() != null)
							{
								sb.append("<ul>");
								for (int k = 0; k < d[i].getPackageDiff()[j]
									.getClassDiff().length; k++)
								{
									sb
										.append("<li>")
										.append(d[i].getPackageDiff()[j]
											.getClassDiff()[k].getName());
								}
								sb.append("</ul>");
							}
						}
					}
					sb.append("</ul>");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}

	private ZenvizoVersionBean getVersionBeanFromXml(String xml)
	{
		// Converts version XML to a ZenvizoVersionBean, with the XMLJava format pointed at the
		// zenvizo.util package.
		XMLJava xml2Java = new XMLJava();
		xml2Java.setFormat("package.1=zenvizo.util");
		return (ZenvizoVersionBean) xml2Java.convert(xml, null);
	}

	/**
	 * download the version bean from support into supportBean (null if download failed)
	 */
	public void getVersionBeanFromSupport()
		throws IOException
	{
		File tmp = null;
		try
		{
			// get webpage from support
			StringBuilder sb = new StringBuilder();
			// Same URL rules as getZipRealUrl: a relative versionUrl is joined to supportUrl, and
			// %v is replaced by the dotless version.
			if (!versionUrl.startsWith("http://") && !versionUrl.startsWith("https://"))
			{
				sb.append(supportUrl);
				if (!supportUrl.endsWith("/") && !versionUrl.startsWith("/")) sb.append("/");
			}
			sb.append(versionUrl);
			String url = sb.toString().replaceAll("%v", getRealVersion());
			tmp = File.createTempFile("jbver_", ".tmp");
			downloader = new Http();
			downloader.setUrl(url);
			downloader.setUser(user);
			downloader.setPassword(password);
			downloader.setConfirm(false);
			downloader.setQuiet(true);
			downloader.setOutputFile(tmp.getAbsolutePath());
			// run() is called directly and completion checked immediately afterwards.
			downloader.run();
			// set result only if downloaded
			if (downloader.isCompleted())
			{
				supportBean = getVersionBeanFromXml(FileContent
					.getContentAsString(tmp.getAbsolutePath()));
				supportVersion = supportBean.getVersion();
			}
			else
				supportBean = null;
		}
		finally
		{
			// The temp file is removed even when parsing throws; the exception still propagates to
			// the caller.
			if (tmp != null) tmp.delete();
		}
	}

	private String getRealVersion()
	{
		String v = "";
		// Drops every dot from ZenvizoVersionBean.jbVersion, so 5.2.1 becomes 521.
		for (int i = 0; i < ZenvizoVersionBean.jbVersion.length(); i++)
		{
			if (ZenvizoVersionBean.jbVersion.charAt(i) == '.') continue;
			v += ZenvizoVersionBean.jbVersion.charAt(i);
		}
		return v;
	}

	/**
	 * ServerUpgrade [-prop <properties>] [-zip <zipUrl>] [-u <user>] [-p <password>]
	 * [-f <versionFile>] [-url <versionUrl>] [-d] [-fc] [-fu] [-gui]
	 */
	public static void main(String[] args)
		throws Exception
	{
		ServerUpgrade upgrade = new ServerUpgrade();
		boolean forceCheck = false;
		boolean forceUpgrade = false;
		// Options needing a value take the next argument only when one exists; unknown arguments
		// are ignored, later options override -prop values, and -gui stops parsing to open the
		// window.
		for (int i = 0; i < args.length; i++)
		{
			if ("-prop".equals(args[i]) && i < args.length - 1)
				BeanProperties.setProperties(args[++i], upgrade, false);
			else if ("-zip".equals(args[i]) && i < args.length - 1)
				upgrade.setZipUrl(args[++i]);
			else if ("-u".equals(args[i]) && i < args.length - 1)
				upgrade.setUser(args[++i]);
			else if ("-p".equals(args[i]) && i < args.length - 1)
				upgrade.setPassword(args[++i]);
			else if ("-f".equals(args[i]) && i < args.length - 1)
				upgrade.setVersionFile(args[++i]);
			else if ("-url".equals(args[i]) && i < args.length - 1)
				upgrade.setVersionUrl(args[++i]);
			else if ("-d".equals(args[i]))
				upgrade.setDebug(true);
			else if ("-fc".equals(args[i]))
				forceCheck = true;
			else if ("-fu".equals(args[i]))
				forceUpgrade = true;
			else if ("-gui".equals(args[i]))
			{
				upgrade.gui();
				return;
			}
		}
		boolean b = false;
		// -fc runs the check, and -fu downloads even when the check said no upgrade is needed.
		if (forceCheck)
		{
			b = upgrade.needUpgrade();
			System.out.println("Need update=" + b);
			if (!b && upgrade.getError() != null)
			{
				System.out.println("NeedUpgrade error : " + upgrade.getError());
			}
		}
		if (forceUpgrade) b = true;
		if (b)
		{
			if (upgrade.startDownload())
			{
				// The first progress line appears one second after start, later ones every five
				// seconds.
				try { Thread.currentThread().sleep(1000); } catch (Exception e) { }
				while (upgrade.isDownloading())
				{
					System.err.println(upgrade.getDownloadPercent()+"%");
					try { Thread.currentThread().sleep(5 * 1000); } catch (Exception e) { }
				}
				// Also installs jbupdate.jar before the zip is staged.
				if (upgrade.isDownloadCompleted())
				{
					if (upgrade.installUpdate())
						System.err.println("upgrade installed - ready to restart");
					else
						System.out.println("Install error : " + upgrade.getError());
				}
				else
				{
					System.out.println("Download error : " + upgrade.getError());
					if (upgrade.getDownloadError() != null) upgrade.getDownloadError().printStackTrace();
				}
			}
			else
			{
				System.out.println("Download error : " + upgrade.getError());
			}
		}
		
	}

	private void gui()
	{
		try
		{
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		}
		catch (Exception e) {}
		// Shows an empty 800x600 frame centred on screen; closing it exits the JVM, and a look and
		// feel that fails to load leaves the default in place.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Server upgrade");
		JPanel jp = new JPanel(new BorderLayout());
		frame.setContentPane(jp);
		frame.pack();
		frame.setSize(800, 600);
		UIFactory.CenterDialog(null, frame);
		frame.setVisible(true);
	}
}
