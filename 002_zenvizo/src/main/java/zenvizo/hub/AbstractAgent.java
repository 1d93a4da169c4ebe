package zenvizo.hub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zenvizo.jms.filter.DestinationFileFilter;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.BeanProperties;
import zenvizo.util.DateUtil;
import zenvizo.util.LinkExtractor;
import zenvizo.util.StringUtility;

/**
 * An agent of the hub: a thread configured by the "module.key=value" lines of its module (or by a
 * property file of its own, run alone), polling every pollingDelay. It holds what the receivers,
 * the senders and the MLLP listener share:
 * <ul>
 * <li>dirname: the local folder; once, disabled, test (only tells what it would do), debug, verbose;</li>
 * <li>filters: ';'-separated regular expressions on the file names, or "class=Class(k=v,…)" content
 * filters (DestinationFileFilter);</li>
 * <li>preProcess / postProcess: ';'-separated "Class(k=v,…)" (MessageProcessed) run before a file is
 * sent / after it is received; fileExtractor: a LinkExtractor naming the files linked to a file;</li>
 * <li>ctrlFile: a file is taken only once its control file (same name, this extension) is there;
 * stableDelay: only once unmodified for that long; controlFile: the control file written after a
 * transfer;</li>
 * <li>clientPrefix, regexPrefix: prefixes removed from the received names; sortOrder,
 * jamWarningPoint, inactivityTimeout; activeTimeRange "HH:mm-HH:mm[,…]";
 * inputCharset/outputCharset: conversion of each file;</li>
 * <li>notifyOnError, notificationInterval: errors and warnings reported to the hub, which mails
 * the postmaster when they last.</li>
 * </ul>
 */
public abstract class AbstractAgent extends Thread {

	protected static final Logger logtx = Logger.getLogger("jeebox-hub");
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected JeeboxHub parent;
	protected String propFile;
	protected boolean debug;
	protected boolean verbose;
	protected boolean once;
	protected boolean disabled;
	protected boolean test;
	protected volatile boolean running;
	protected boolean initialized;
	protected String dirname;
	protected File directory;
	protected String pollingDelay;
	protected long pollingTimeout = 60000;
	protected String filters;
	protected Pattern[] patterns;
	protected DestinationFileFilter[] classFilter;
	protected String preProcess;
	protected String postProcess;
	protected MessageProcessed[] messageToProcess;
	protected MessageProcessed[] messageProcessed;
	protected String fileExtractor;
	protected LinkExtractor linkExtractor;
	protected String ctrlFile;
	protected String stableDelay;
	protected String controlFile;
	protected String clientPrefix;
	protected Pattern regexPrefix;
	protected String sortOrder;
	protected int jamWarningPoint;
	protected String inactivityTimeout;
	protected boolean logInactivity;
	protected String activeTimeRange;
	protected String inputCharset;
	protected String outputCharset;
	protected boolean notifyOnError;
	protected long notificationInterval = 3600000L;
	private boolean inError;
	private long timeError;

	public abstract String getSenderName();

	public abstract void connect() throws IOException;

	public abstract void disconnect();

	/** A word on the state of the connection, for the manager. */
	public abstract String checkConnection();

	// ---------------------------------------------------------------- configuration

	/** Sets the agent's bean properties from its module's lines. */
	public void setProperties(Properties p) {
		BeanProperties.setProperties(p, this, debug || "true".equals(p.getProperty("debug")));
	}

	/** Re-reads the agent's own property file, when there is one. */
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			Properties p = new Properties();
			try {
				InputStream is = new FileInputStream(StringUtility.parseSystemProperty(propFile));
				try { p.load(is); } finally { is.close(); }
			} catch (IOException e) {
				printDebug(getSenderName() + ": can't read " + propFile + " : " + e, true);
				return;
			}
			setProperties(p);
		}
	}

	/** Checks the settings; false stops the agent. */
	public boolean initialize() {
		if (!StringUtility.isEmpty(pollingDelay)) {
			try {
				pollingTimeout = DateUtil.getDuration(pollingDelay);
			} catch (Exception e) {
				printDebug("ERROR : " + getSenderName() + " : pollingDelay not defined properly (" + pollingDelay + ") - exiting", true);
				return false;
			}
		}
		return true;
	}

	public void setFilters(String s) {
		filters = s;
		List<Pattern> pl = new ArrayList<Pattern>();
		List<DestinationFileFilter> cl = new ArrayList<DestinationFileFilter>();
		for (String f : split(s)) {
			if (f.startsWith("class=")) {
				try {
					cl.add((DestinationFileFilter) BeanProperties.GetInitializedObject(f.substring(6)));
				} catch (Exception e) {
					printDebug(getSenderName() + ": error configuring classFilter '" + f + "' : " + e, true);
				}
			} else pl.add(Pattern.compile(f));
		}
		patterns = pl.isEmpty() ? null : pl.toArray(new Pattern[pl.size()]);
		classFilter = cl.isEmpty() ? null : cl.toArray(new DestinationFileFilter[cl.size()]);
	}

	public void setPreProcess(String s) {
		preProcess = s;
		messageToProcess = processors(s);
	}

	public void setPostProcess(String s) {
		postProcess = s;
		messageProcessed = processors(s);
	}

	public void setFileExtractor(String s) {
		fileExtractor = s;
		linkExtractor = null;
		if (!StringUtility.isEmpty(s)) try {
			linkExtractor = (LinkExtractor) BeanProperties.GetInitializedObject(s);
		} catch (Exception e) {
			fileExtractor = null;
			printDebug(getSenderName() + ": error configuring fileExtractor '" + s + "' : " + e, true);
		}
	}

	private MessageProcessed[] processors(String s) {
		List<MessageProcessed> l = new ArrayList<MessageProcessed>();
		for (String p : split(s)) {
			try {
				l.add((MessageProcessed) BeanProperties.GetInitializedObject(p));
			} catch (Exception e) {
				printDebug(getSenderName() + ": error configuring processor '" + p + "' : " + e, true);
			}
		}
		return l.isEmpty() ? null : l.toArray(new MessageProcessed[l.size()]);
	}

	/** Splits on the ';' that are outside parentheses and quotes. */
	private static List<String> split(String s) {
		List<String> l = new ArrayList<String>();
		if (s == null) return l;
		int depth = 0, start = 0;
		boolean quote = false;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ';';
			if (c == '"') quote = !quote;
			else if (!quote && c == '(') depth++;
			else if (!quote && c == ')') depth--;
			else if (!quote && depth == 0 && c == ';') {
				String t = s.substring(start, Math.min(i, s.length())).trim();
				if (t.length() > 0) l.add(t);
				start = i + 1;
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- files

	/** The control file of a local file (same name, the ctrlFile extension) when it is there. */
	protected File getCtrlFile(File f) {
		if (StringUtility.isEmpty(ctrlFile)) return null;
		File c = new File(f.getParentFile(), baseName(f.getName()) + ctrlFile);
		return c.exists() ? c : null;
	}

	/** A local file is taken once its control file is there and it has not changed for stableDelay. */
	protected boolean isStable(File f) {
		if (!StringUtility.isEmpty(ctrlFile)) {
			if (f.getName().endsWith(ctrlFile)) return false;
			if (getCtrlFile(f) == null) {
				printDebug(getSenderName() + ": file '" + f.getName() + "' waits for its control file");
				return false;
			}
		}
		if (!StringUtility.isEmpty(stableDelay) && System.currentTimeMillis() - f.lastModified() < DateUtil.getDuration(stableDelay)) {
			printDebug(getSenderName() + ": file '" + f.getName() + "' is not stable yet");
			return false;
		}
		return true;
	}

	protected static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Converts the file from inputCharset to outputCharset, when both are set. */
	protected void changeCharset(File f) throws IOException {
		if (StringUtility.isEmpty(inputCharset) || StringUtility.isEmpty(outputCharset) || inputCharset.equalsIgnoreCase(outputCharset))
			return;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = new FileInputStream(f);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		} finally {
			is.close();
		}
		byte[] out = new String(bos.toByteArray(), inputCharset).getBytes(outputCharset);
		FileOutputStream fos = new FileOutputStream(f);
		try { fos.write(out); } finally { fos.close(); }
		printDebug(getSenderName() + ": " + f.getName() + " converted from " + inputCharset + " to " + outputCharset);
	}

	protected void logJdbc(String module, String fileName) {
		if (parent != null) parent.logJdbc(getName(), module, fileName);
	}

	// ---------------------------------------------------------------- errors

	/** Marks the agent in error and reports it to the hub (mailed to the postmaster if it lasts). */
	protected void reportError(String message, Exception e) {
		if (!inError) timeError = System.currentTimeMillis();
		inError = true;
		logtx.error(getSenderName() + " " + getName() + " : error " + message + " : " + e);
		if (parent != null && notifyOnError) parent.reportError(new AgentError(getSenderName(), getName(), message, e, notificationInterval));
	}

	protected void reportWarning(String message) {
		if (!inError) timeError = System.currentTimeMillis();
		inError = true;
		logtx.warn(getSenderName() + " " + getName() + " : " + message);
		if (parent != null && notifyOnError) parent.reportWarning(new AgentError(getSenderName(), getName(), message, null, notificationInterval));
	}

	protected void resetInError() {
		inError = false;
	}

	public boolean isInError() { return inError; }
	public long getTimeError() { return timeError; }

	// ---------------------------------------------------------------- activity

	/** Whether now is in one of the active time ranges (always, with none). */
	public boolean isActive() {
		if (StringUtility.isEmpty(activeTimeRange)) return true;
		int now = minutes(new SimpleDateFormat("HH:mm").format(new Date()));
		for (String r : activeTimeRange.split(",")) {
			String[] t = r.trim().split("-");
			int a = minutes(t[0]), b = minutes(t[1]);
			if (a <= b ? now >= a && now < b : now >= a || now < b) return true;
		}
		return false;
	}

	/** The start of the next active time range. */
	public String getNextActiveTime() {
		if (StringUtility.isEmpty(activeTimeRange)) return "now";
		int now = minutes(new SimpleDateFormat("HH:mm").format(new Date()));
		int best = -1;
		for (String r : activeTimeRange.split(",")) {
			int a = minutes(r.trim().split("-")[0]);
			int wait = (a - now + 1440) % 1440;
			if (best < 0 || wait < best) best = wait;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, best);
		return sdf.format(cal.getTime()).substring(0, 16);
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + (t.length > 1 ? Integer.parseInt(t[1]) : 0);
	}

	// ---------------------------------------------------------------- traces

	protected void printDebug(String msg) {
		if (debug) print(msg);
	}

	protected void printDebug(String msg, boolean force) {
		if (debug || force) print(msg);
	}

	protected void printDebug(String msg, Throwable t) {
		printDebug(msg, t, false);
	}

	protected void printDebug(String msg, Throwable t, boolean force) {
		if (debug || force) {
			print(msg);
			if (t != null) t.printStackTrace();
		}
	}

	private static void print(String msg) {
		String d;
		synchronized (sdf) { d = sdf.format(new Date()); }
		System.err.println(d + " " + msg);
	}

	// ---------------------------------------------------------------- settings

	public JeeboxHub getParentHub() { return parent; }
	public void setParent(JeeboxHub parent) { this.parent = parent; }
	public String getPropFile() { return propFile; }
	public void setPropFile(String propFile) { this.propFile = propFile; }
	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public boolean isVerbose() { return verbose; }
	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	public boolean isOnce() { return once; }
	public void setOnce(boolean once) { this.once = once; }
	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }
	public boolean isTest() { return test; }
	public void setTest(boolean test) { this.test = test; }
	public boolean isRunning() { return running; }
	/** Ends the polling loop after the current pass. */
	public void stopAgent() { running = false; }
	public String getDirname() { return dirname; }
	public void setDirname(String dirname) { this.dirname = dirname; }
	public String getPollingDelay() { return pollingDelay; }
	public void setPollingDelay(String pollingDelay) { this.pollingDelay = pollingDelay; }
	public long getPollingTimeout() { return pollingTimeout; }
	public void setPollingTimeout(long pollingTimeout) { this.pollingTimeout = pollingTimeout; }
	public String getFilters() { return filters; }
	public String getPreProcess() { return preProcess; }
	public String getPostProcess() { return postProcess; }
	public String getFileExtractor() { return fileExtractor; }
	public String getCtrlFile() { return ctrlFile; }
	public void setCtrlFile(String ctrlFile) { this.ctrlFile = ctrlFile; }
	public String getStableDelay() { return stableDelay; }
	public void setStableDelay(String stableDelay) { this.stableDelay = stableDelay; }
	public String getControlFile() { return controlFile; }
	public void setControlFile(String controlFile) { this.controlFile = controlFile; }
	public String getClientPrefix() { return clientPrefix; }
	public void setClientPrefix(String clientPrefix) { this.clientPrefix = clientPrefix; }
	public String getRegexPrefix() { return regexPrefix == null ? null : regexPrefix.pattern(); }
	public void setRegexPrefix(String s) { regexPrefix = StringUtility.isEmpty(s) ? null : Pattern.compile(s); }
	public String getSortOrder() { return sortOrder; }
	public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
	public int getJamWarningPoint() { return jamWarningPoint; }
	public void setJamWarningPoint(int n) { this.jamWarningPoint = n; }
	public String getInactivityTimeout() { return inactivityTimeout; }
	public void setInactivityTimeout(String s) { this.inactivityTimeout = s; }
	public String getActiveTimeRange() { return activeTimeRange; }
	public void setActiveTimeRange(String s) { this.activeTimeRange = s; }
	public String getInputCharset() { return inputCharset; }
	public void setInputCharset(String s) { this.inputCharset = s; }
	public String getOutputCharset() { return outputCharset; }
	public void setOutputCharset(String s) { this.outputCharset = s; }
	public boolean isNotifyOnError() { return notifyOnError; }
	public void setNotifyOnError(boolean b) { this.notifyOnError = b; }
	public void setNotificationInterval(String s) { this.notificationInterval = DateUtil.getDuration(s); }
}
