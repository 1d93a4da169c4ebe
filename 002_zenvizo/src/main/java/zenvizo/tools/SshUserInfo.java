/*
 * Supplies JSch with fixed credentials for unattended logins: password, passphrase and
 * keyboard-interactive answers come from constructor values. Every prompt is accepted except a
 * changed-host-identification warning, refused while disableChangeHost is true, its default. With
 * debug on, each callback is logged at DEBUG through the given logger.
 */
package zenvizo.tools;

import com.jcraft.jsch.Logger;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

public class SshUserInfo implements UserInfo, UIKeyboardInteractive{
	Logger logger;
	boolean debug;
	String passwd;
	String passPhrase;
	boolean disableChangeHost=true;
	
	public SshUserInfo(boolean debug, Logger logger, String password, String passPhrase){
		super();
		this.debug=debug;
		this.logger=logger;
		this.passwd=password;
		this.passPhrase=passPhrase;
	}
	public SshUserInfo(boolean debug, Logger logger, String password, String passPhrase, boolean disableChangeHost){
		this(debug,logger,password, passPhrase);
		this.disableChangeHost=disableChangeHost;
	}
	
	public String getPassword(){ return passwd; }
	
	public String getPassphrase(){ return passPhrase; }
	
	public boolean promptYesNo(String message){
		if(debug)logger.log(Logger.DEBUG,"SshUserInfo.promptYesNo("+message+")");
		// Returning false refuses the changed host key, so the connection does not proceed with
		// it.
		if(disableChangeHost && message.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!")) {
			return false;
		}
		return true;
	}

	public boolean promptPassphrase(String message){
		if(debug)logger.log(Logger.DEBUG,"SshUserInfo.promptPassphrase("+message+")");
		return true;
	}

	public boolean promptPassword(String message){
		if(debug)logger.log(Logger.DEBUG,"SshUserInfo.promptPassword("+message+")");
		return true;
	}

	public void showMessage(String message){
		if(debug)logger.log(Logger.DEBUG,"SshUserInfo.showMessage("+message+")");
	}
	
	/**
	 * Always answers with a one-element array holding the password, whatever the number of
	 * prompts.
	 */
	public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo){
		if(debug)logger.log(Logger.DEBUG,"SshUserInfo.promptKeyboardInteractive("+destination+","+name+","+instruction+")");
		String[] response=new String[1];
		response[0] = passwd;
          	return response;
	}
}
