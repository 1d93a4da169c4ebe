package zenvizo.tools.sshd;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import zenvizo.mssante.SshAdmin;
import zenvizo.port.exec.SystemExecute;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.SimpleExecutor;
import zenvizo.tools.SshAdminCommand;
import zenvizo.tools.Sshd;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.CommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;

@ClassVersion(date={"07/10/2012","14/12/2012","25/07/2013","31/10/2013","04/12/2013","13/12/2013","19/06/2015",
		"16/06/2016","23/12/2016","23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021"},
		reason={"port forwarding",
		 "PrivateFileSystem",
		 "exec channel + enablePrivateKeyAuth",
		 "TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
		 "changed boolean functionnality names",
		 "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout",
		 "userAdminClass",
		 "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
		 "sftp+scp user only can connect even if not member of sys group",
		 "shellEnabledForAdmin",
		 "handle customerDomains",
		 "sshAuthentication class",
		 "black-listing can be now used with white-listing",
		 "bug fixed : CSVParser.close was never called"})
public class SshServer extends Thread implements Sshd
{	    
	  static boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");
	  protected Logger log4j = Logger.getLogger("sshd");
	    
	  int port;
	  String bindAddress;
	  
	  boolean debug;
	  boolean debugAuth;
	  boolean logDisconnect;
	  boolean debugIpFiltering;
	  boolean rotateLogOnStart;
	  boolean shellEnabled;
	  boolean sftpEnabled;
	  boolean scpEnabled;
	  boolean execEnabled;
	  boolean forwardingEnabled;
	  boolean zenvizoAdminEnabled;
	  boolean shellEnabledForAdmin;
	  boolean enablePasswordAuth;
	  boolean enablePublicKeyAuth;
	  String authorizedKeysFile;
	  String hostKeyPath;
	  boolean enableEmbeddedPublicKey;
	  String shell;
	  boolean useSimpleExecutor;
	  protected int servicePort;
	  protected String defaultHomeDirectory="${zenvizo.home}${/}SSHD";
	  
	  boolean jeeboxClient;
	  String jeeboxHost;
	  int jeeboxPort;
	  
	  protected org.apache.sshd.SshServer sshd;
	  
	  File homeDirectory;  
	  
	  String[] whiteListCommand;
	  String[] blackListCommand;
	  
	  // when set (zenvizo.connector.standalone=true), principals are read from conf/principals.xml
	  protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
	  
	  String userAdminClass;
	  
	  int maxRetryBeforeBacklistIp=3;
	  boolean useBlackList;
	  boolean useWhiteList;
	  boolean recordInBlackList;
	  boolean serverPaused;
	  boolean useSessionKey;
	  boolean disablePkCache;

	  public void setPort(int port) {
		this.port = port;
	}
	  public boolean isEnablePasswordAuth() {
		return enablePasswordAuth;
	}
	public void setEnablePasswordAuth(boolean enablePasswordAuth) {
		this.enablePasswordAuth = enablePasswordAuth;
	}
	public boolean isEnablePublicKeyAuth() {
		return enablePublicKeyAuth;
	}
	public void setEnablePublicKeyAuth(boolean enablePKAuth) {
		this.enablePublicKeyAuth = enablePKAuth;
	}  
	
	public boolean isEnableEmbeddedPublicKey() {
		return enableEmbeddedPublicKey;
	}
	public void setEnableEmbeddedPublicKey(boolean enableEmbeddedPublicKey) {
		this.enableEmbeddedPublicKey = enableEmbeddedPublicKey;
	}
	public String getAuthorizedKeysFile() {
		return authorizedKeysFile;
	}
	public void setAuthorizedKeysFile(String authorizedKeysFile) {
		this.authorizedKeysFile = authorizedKeysFile;
	}
	public String getDefaultHomeDirectory() {
		return defaultHomeDirectory;
	}
	public void setDefaultHomeDirectory(String defaultHomeDirectory) {
		this.defaultHomeDirectory = defaultHomeDirectory;
	}
	public String getShell() {
		return shell;
	}
	public void setShell(String shell) {
		this.shell = shell;
	}
	public String getHostKeyPath() {
		return hostKeyPath;
	}
	public void setHostKeyPath(String hostKeyPath) {
		this.hostKeyPath = hostKeyPath;
	}
	public String getWhiteListCommand() {
		if(whiteListCommand==null) return null;
		return StringUtility.ToString(whiteListCommand, ",");
	}
	public void setWhiteListCommand(String list) {
		if(!StringUtility.isEmpty(list)) {
			whiteListCommand=StringUtility.toArray(list, ",", true);
			for ( int i=0;i<whiteListCommand.length;i++) {
				if(whiteListCommand[i].endsWith(".exe") || whiteListCommand[i].endsWith(".com")) // remove extension (.exe/.com)
					whiteListCommand[i]=whiteListCommand[i].substring(0, whiteListCommand[i].length()-4);
			}
		}
		else 
			whiteListCommand=null;
	}
	public String getBlackListCommand() {
		if(blackListCommand==null) return null;
		return StringUtility.ToString(blackListCommand, ",");
	}
	public void setBlackListCommand(String list) {
		if(!StringUtility.isEmpty(list)) {
			blackListCommand=StringUtility.toArray(list, ",", true);
			for ( int i=0;i<blackListCommand.length;i++) {
				if(blackListCommand[i].endsWith(".exe") || blackListCommand[i].endsWith(".com")) // remove extension (.exe/.com)
					blackListCommand[i]=blackListCommand[i].substring(0, blackListCommand[i].length()-4);
			}
		}
		else
			blackListCommand=null;
	}
	public String getUserAdminClass() {
		return userAdminClass;
	}
	public void setUserAdminClass(String userAdminClass) {
		this.userAdminClass = userAdminClass;
	}
	
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	  
	public boolean isDebugAuth() {
		return debugAuth;
	}
	public void setDebugAuth(boolean debugAuth) {
		this.debugAuth = debugAuth;
	}
	public boolean isLogDisconnect() {
		return logDisconnect;
	}
	public void setLogDisconnect(boolean logDisconnect) {
		this.logDisconnect = logDisconnect;
	}
	public boolean isRotateLogOnStart() {
		return rotateLogOnStart;
	}
	public void setRotateLogOnStart(boolean rotateLogOnStart) {
		this.rotateLogOnStart = rotateLogOnStart;
	}
	public boolean isUseWhiteList() {
		return useWhiteList;
	}
	public void setUseWhiteList(boolean useWhiteList) {
		this.useWhiteList = useWhiteList;
	}
	public boolean isUseBlackList() {
		return useBlackList;
	}
	public void setUseBlackList(boolean useBlackList) {
		this.useBlackList = useBlackList;
	}
	public int getMaxRetryBeforeBacklistIp() {
		return maxRetryBeforeBacklistIp;
	}
	public void setMaxRetryBeforeBacklistIp(int maxRetryBeforeBacklistIp) {
		this.maxRetryBeforeBacklistIp = maxRetryBeforeBacklistIp;
	}
	public boolean isRecordInBlackList() {
		return recordInBlackList;
	}
	public void setRecordInBlackList(boolean recordInBlackList) {
		this.recordInBlackList = recordInBlackList;
	}
	public int getServicePort() {
		return servicePort;
	}
	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}
	  
	public boolean isServerPaused() {
		return serverPaused;
	}
	public void setServerPaused(boolean serverPaused) {
		this.serverPaused = serverPaused;
	}

	public boolean isUseSessionKey() {
		return useSessionKey;
	}
	public void setUseSessionKey(boolean useSessionKey) {
		this.useSessionKey = useSessionKey;
	}
	
	public boolean isDisablePkCache() {
		return disablePkCache;
	}
	public void setDisablePkCache(boolean disablePkCache) {
		this.disablePkCache = disablePkCache;
	}
	
	public boolean isDebugIpFiltering() {
		return debugIpFiltering;
	}
	public void setDebugIpFiltering(boolean debugIpFiltering) {
		this.debugIpFiltering = debugIpFiltering;
	}
    public String getMessage()
    {
      StringBuilder sb=new StringBuilder("SshServer "+sshd.getVersion()+" started on port ");
      try
      {
	      sb.append(port).append(" ");
	      
	      if(bindAddress!=null) sb.append("(bind on ").append(bindAddress).append(") ");
	      
	      sb.append("- subsystems : [ ");
	      
	      if(forwardingEnabled) sb.append("fwd ");
	     
	      if(zenvizoAdminEnabled) sb.append("admin ");
	      
	      if(shellEnabled) sb.append("shell ");
	      else if(shellEnabledForAdmin) sb.append("admin-shell ");
	      
	      if(sftpEnabled) sb.append("sftp ");
	      if(scpEnabled) sb.append("scp ");
	      if(execEnabled) sb.append("exec ");
	      sb.append("] ");
	      
	      if(jeeboxClient) sb.append("tunneling ssh://").append(jeeboxHost).append(":").append(jeeboxPort).append(" ");
	      	      
	      if(useBlackList) sb.append("- black-list ip filtering on ");
	      if(useWhiteList) sb.append("- white-list ip filtering on ");
	      
	      if(homeDirectory!=null) sb.append("- default home-dir ").append(homeDirectory.getAbsolutePath());
      }
      catch ( Exception e ) { e.printStackTrace(); }
      
      return sb.toString();
    }
    
    public void displayStartMessage()
    {
      log4j.info(" ____      _         _");
      log4j.info("/ ___| ___| |__   __| |      ___  ___ _ ____   _____ _ __");
      log4j.info("\\___ \\/ __| '_ \\ / _` |_____/ __|/ _ \\ '__\\ \\ / / _ \\ '__|");
      log4j.info(" ___) \\__ \\ | | | (_| |_____\\__ \\  __/ |   \\ V /  __/ |");
      log4j.info("|____/|___/_| |_|\\__,_|     |___/\\___|_|    \\_/ \\___|_|");
      log4j.info("");
    }

	public Principals getPrincipals() 
	{
	    if(external) 
	    {
	    	 Principals principals=null;
	    	 try{
		         File pr=new File(System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"principals.xml");
		         if(pr.exists() && pr.length()>0) {
		        	 principals=new Principals();
		        	 principals.load(pr.getAbsolutePath());
		        	 principals.setPath(pr.getAbsolutePath());
		         }
	    	 }
	    	 catch(Throwable e) { System.err.println("Error reading principals.xml :"); e.printStackTrace(); principals=null; }
	         return principals;
		}
		else return Manager.getInstance().getPrincipals();
	}
    
	private boolean isAdmin(String user, Principals principals)
	{
		 if(principals!=null)
		 {
			 Group sys=principals.getGroup("system");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
			 sys=principals.getGroup("domain-supervisor");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
			 sys=principals.getGroup("system-group");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
		 }
	     if(user.startsWith("sshd-tun-admin")) return true;
	     if(user.startsWith("async-jbx-cli")) return true;
	     return false;
	}
	
	private boolean isPasswordAuthEnabled(String user)
	{
		try{
			return "true".equals(getUserProperty(getPrincipals().getUser(user),"password-enabled"));
		}
		catch(Exception pe) { return false; }
	}
	
	private boolean isSftpOnly(String user)
	{
		boolean sftpByConfig=(sftpEnabled || scpEnabled) && !shellEnabled && !shellEnabledForAdmin && !execEnabled && !forwardingEnabled;
		if(sftpByConfig) return true;
		try{
			return "true".equals(getUserProperty(getPrincipals().getUser(user),"sftp-enabled"));
		}
		catch(Exception e) { return false; }
	}
	
	private String getUserProperty(User jbuser, String propertyName)
	{	   
	     String s=null;
	     boolean disabled=false;
	     for(int i=0;jbuser.getParameters()!=null && i<jbuser.getParameters().length;i++)
	     {
	    	 if("disabled=true".equals(jbuser.getParameters()[i]))
	    	 {
	    		disabled=true;
	    		continue;
	    	 }
	    	 if(jbuser.getParameters()[i].startsWith(propertyName+"=")) 
	    	 {
	    		 s=StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length()+1));
	    		 continue;
	    	 }
	     }
    	 return disabled?null:s;
	}
	
	class ZenvizoUserAdminFactory implements CommandFactory
	{
		public Command createCommand(String command) 
		{
			try{
				Class[] ct={String.class, SshServer.class};
				Constructor constructor=Class.forName(userAdminClass).getDeclaredConstructor(ct);
				Object[] param={command, SshServer.this};
				Command cmd = (Command) constructor.newInstance(param);
			    return cmd;
			}
			catch(Exception e){ e.printStackTrace(); return null; }
		}
	}
	
	class ZenvizoAdminFactory implements CommandFactory
	{
		public Command createCommand(String command) {
			if("zenvizo.mssante.SshAdmin".equals(userAdminClass) && command.startsWith("mss-")) return new SshAdmin(command, SshServer.this);
			return new SshAdminCommand(command, SshServer.this);
		}
	}
	
	class MyExecFactory implements CommandFactory 
	{
		private CommandFactory delegate;

		MyExecFactory() {}
		
		MyExecFactory(CommandFactory delegate) { this.delegate = delegate; }
		
		public Command createCommand(String command) 
		{
			try { return new ExecCommand(command); } 
			catch (IllegalArgumentException e) 
			{
		      if (delegate != null) return delegate.createCommand(command);
		      else throw e; 
		    }
		}
	}
	
	class ExecCommand implements Command, Runnable
	{
		String command;
		InputStream in;
		OutputStream out;
		OutputStream err;
		ExitCallback callback;
		int exitValue;
		
		ExecCommand(String command) { this.command=command; }
		
		public void setInputStream(InputStream in) { this.in=in; }

		public void setOutputStream(OutputStream out) { this.out=out; }

		public void setErrorStream(OutputStream err) { this.err=err; }

		public void setExitCallback(ExitCallback callback) { this.callback=callback; }
	
		public void start(Environment env) throws IOException 
		{
		    new Thread(this, "SshExec:"+command).start(); 
		}
	
		public void run() 
		{
			if(!execEnabled) throw new IllegalArgumentException("exec disabled");

			log4j.info("SshExec thread '"+command+"' running...");

			try{
			  StringParser sp=new StringParser(command); sp.setQuote("\"");
			  String cmd=sp.nextToken();
			  
			  if(!isAllowedExecCommand(cmd)) // check filter
			  {
				  try
				  { 
					  log4j.warn("SshExec : '"+cmd+"' command not allowed"); 
					  out.write(("'"+cmd+"' : command not allowed\r\n").getBytes());
					  out.flush();
				  } 
				  catch ( Exception e ) {}
				  
				  throw new IllegalArgumentException("'"+cmd+"' : command not allowed");
			  }
			  
			  // tests if Windows
			  boolean windows=System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
			  
			  if(useSimpleExecutor)
			  {
				  SimpleExecutor se=new SimpleExecutor();
				  se.setDebug(debug);
				  se.setOutputInArray(true);
			      ArrayList<String> l=new ArrayList<String>();
			      if(windows) 
			      { 
			    	  se.setOutputCharset("CP850");
			    	  l.add("cmd.exe"); 
			    	  l.add("/c"); 
			      }
			      else { l.add("sh"); l.add("-c"); }
			      l.add(command);
			      String[] args=(String[])l.toArray((String[]) new String[l.size()]);
			      exitValue=se.execute(args,null);
			      if(debug) log4j.info("exitValue="+exitValue);
			      
			      byte[] nl="\r\n".getBytes();
			      
			      for(int i=0;i<se.getOutputArray().length;i++) 
			      {
			    	  out.write(se.getOutputArray()[i].getBytes());
			    	  out.write(nl);
			      }
			      out.flush();
			  }
			  else
			  {
				  ArrayList<String> l=new ArrayList<String>();
				  while(sp.hasMoreTokens()) 
				  { 
					  String s=sp.nextToken().trim(); if(s.length()>0) l.add(s); 
				  }
			      String[] args=(String[])l.toArray((String[]) new String[l.size()]);
			      for(int i=0;i<args.length;i++) log4j.info("args["+i+"]=["+args[i]+"]");
			      
			      SystemExecute exec=new SystemExecute()
			      {
					@Override
					protected void init()
					{
						debugWriter=new PrintWriter(System.err,true);	
					}
					public void printDebug(String msg) { printDebug(msg,null); }
					public void printDebug(String msg,Throwable t)
					{
						if(!debug) return;
				        debugWriter.println(msg);
				        if(t!=null) 
				        { 
				        	t.printStackTrace(debugWriter);
				        	log4j.error("ExecCommand: "+msg,t);
				        }
				        else log4j.info("ExecCommand: "+msg);
					}			
			      };
			      exec.setDebug(debug);
			      exec.setJobTimeout(30000);
			      exec.setKeepTempFileAfterExec(true);
			      ArrayList<String> execArgs=new ArrayList<String>();
			      if(windows) 
			      {
			    	  exec.setFullExecPath("cmd.exe"); 
			    	  exec.setOutputCharset("CP850"); // dos console code page
			    	  execArgs.add("/c");
			      }
			      else { exec.setFullExecPath("sh"); execArgs.add("-c"); }
			      execArgs.add(command);
			      args=(String[])execArgs.toArray((String[]) new String[execArgs.size()]);
				  Object[] ret=exec.execute(args);
				  exitValue=(Integer)ret[0];
				  File f=(File)ret[1];
				  
				  InputStreamReader isr;
				  if(!StringUtility.isEmpty(exec.getOutputCharset()))
					  isr = new InputStreamReader(new FileInputStream(f), exec.getOutputCharset());
				  else
					  isr = new InputStreamReader(new FileInputStream(f));
				  BufferedReader br = new BufferedReader(isr);
				  String line; 

				  byte[] nl="\r\n".getBytes();  
				  while ((line = br.readLine()) != null)
				  {
				     out.write(line.getBytes());
				     out.write(nl);
				  }
				  br.close();
				  out.flush();
				  
				  f.delete();
				  if(ret[2]!=null) ((File)ret[2]).delete();
			  }
			}
			catch (Exception e)
			{
				log4j.error("SshExec error"+e);
				e.printStackTrace();
				try
				{
					String exitMessage=e.getMessage();
					out.write(exitValue);
					out.write(exitMessage.getBytes());
					out.write("\r\n".getBytes());
					out.flush();
				}
				catch ( Exception e1 ) {}
			}
			finally
			{
				if(callback!=null) callback.onExit(exitValue);
			}
		}
	
		public void destroy() {}
	}
	
}
