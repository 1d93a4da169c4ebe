package zenvizo.tools;

import org.apache.log4j.Logger;

public interface SshAuthentication {

    public String getName();
    public String getDescription();

    public boolean acceptIpAddress(String ipAddress);

    public boolean authenticate(String login, String password, String ipAddr);
    
    public String getHomeDirectory(String login);

    public String getOption(String user, String name);
    
    public void setLogger(Logger logger);
    public void setDebug(boolean debug);

	public void notifyReadFile(String ipAddr, String user, String fileName);
	public void notifyWriteFile(String ipAddr, String user, String fileName);
	public void notifyRemoveFile(String ipAddr, String user, String fileName);
	
	public boolean isManageable();

	public SshUserBean getUser(String logname);
	// return error message, if any
	public String setUser(SshUserBean user);
	// return error message, if any
	public String removeUser(SshUserBean user);
	public SshUserBean[] listUsers();
	public SshUserBean getUser(String logname, String ipAddr);
	public void save();
	
	public void cleanup();

}
