package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * The principals allowed to do a human activity (and, for a pick, one of its branches); lastUser
 * gives the work to the user who did the previous one.
 */
public class Grant implements Serializable {
	String activity;
	String branch;
	boolean lastUser;
	PrincipalPermission[] principalPermission;

	public void setActivity(String val) { activity=val; }
	public String getActivity() { return activity; }
	public void setBranch(String val) { branch=val; }
	public String getBranch() { return branch; }
	public void setLastUser(boolean val) { lastUser=val; }
	public boolean getLastUser() { return lastUser; }
	public void setPrincipalPermission(PrincipalPermission[] val) { principalPermission=val; }
	public PrincipalPermission[] getPrincipalPermission() { return principalPermission; }
}
