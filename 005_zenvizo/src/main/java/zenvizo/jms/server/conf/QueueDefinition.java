package zenvizo.jms.server.conf;

import java.io.Serializable;

/**
 * A queue of jeefs.xml: its name and its folder (path, with ${...} system properties; by
 * default ${jeefs.home}/NAME). onAcknowledge says what becomes of a consumed message's file:
 * "discard" (deleted, the default), a directory it is moved to, or "class=NAME;prop=value;..."
 * of a zenvizo.jms.filter.MessageProcessed; onExpiration the same for an expired message.
 * The trigger fields configure the scheduler's cleanup of the backups (TTL: of the expired
 * ones); jamWarningPoints and inactivityTimeouts (ms) the supervision of the queue;
 * writeComplete what runs once a gateway has written one of its messages.
 */
public class QueueDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String path;
	String onAcknowledge;
	String onExpiration;
	boolean outputOnly;
	String triggerAction;
	String triggerCronExpr;
	String triggerFileFilter;
	int triggerNumberOfBackups;
	int triggerNumberOfDays;
	String triggerZipPath;
	String triggerActionTTL;
	String triggerCronExprTTL;
	String triggerFileFilterTTL;
	int triggerNumberOfBackupsTTL;
	int triggerNumberOfDaysTTL;
	String triggerZipPathTTL;
	int [] jamWarningPoints;
	long [] inactivityTimeouts;
	WriteCompleteDefinition writeComplete;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getOnAcknowledge() { return onAcknowledge; }
	public void setOnAcknowledge(String s) { onAcknowledge = s; }
	public String getOnExpiration() { return onExpiration; }
	public void setOnExpiration(String s) { onExpiration = s; }
	public boolean getOutputOnly() { return outputOnly; }
	public void setOutputOnly(boolean b) { outputOnly = b; }
	public String getTriggerAction() { return triggerAction; }
	public void setTriggerAction(String s) { triggerAction = s; }
	public String getTriggerCronExpr() { return triggerCronExpr; }
	public void setTriggerCronExpr(String s) { triggerCronExpr = s; }
	public String getTriggerFileFilter() { return triggerFileFilter; }
	public void setTriggerFileFilter(String s) { triggerFileFilter = s; }
	public int getTriggerNumberOfBackups() { return triggerNumberOfBackups; }
	public void setTriggerNumberOfBackups(int n) { triggerNumberOfBackups = n; }
	public int getTriggerNumberOfDays() { return triggerNumberOfDays; }
	public void setTriggerNumberOfDays(int n) { triggerNumberOfDays = n; }
	public String getTriggerZipPath() { return triggerZipPath; }
	public void setTriggerZipPath(String s) { triggerZipPath = s; }
	public String getTriggerActionTTL() { return triggerActionTTL; }
	public void setTriggerActionTTL(String s) { triggerActionTTL = s; }
	public String getTriggerCronExprTTL() { return triggerCronExprTTL; }
	public void setTriggerCronExprTTL(String s) { triggerCronExprTTL = s; }
	public String getTriggerFileFilterTTL() { return triggerFileFilterTTL; }
	public void setTriggerFileFilterTTL(String s) { triggerFileFilterTTL = s; }
	public int getTriggerNumberOfBackupsTTL() { return triggerNumberOfBackupsTTL; }
	public void setTriggerNumberOfBackupsTTL(int n) { triggerNumberOfBackupsTTL = n; }
	public int getTriggerNumberOfDaysTTL() { return triggerNumberOfDaysTTL; }
	public void setTriggerNumberOfDaysTTL(int n) { triggerNumberOfDaysTTL = n; }
	public String getTriggerZipPathTTL() { return triggerZipPathTTL; }
	public void setTriggerZipPathTTL(String s) { triggerZipPathTTL = s; }
	public int [] getJamWarningPoints() { return jamWarningPoints; }
	public void setJamWarningPoints(int [] p) { jamWarningPoints = p; }
	public long [] getInactivityTimeouts() { return inactivityTimeouts; }
	public void setInactivityTimeouts(long [] t) { inactivityTimeouts = t; }
	public WriteCompleteDefinition getWriteComplete() { return writeComplete; }
	public void setWriteComplete(WriteCompleteDefinition w) { writeComplete = w; }
}
