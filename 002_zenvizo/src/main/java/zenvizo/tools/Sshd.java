package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Principals;

import org.apache.log4j.Level;

/**
 * Configurateur d'un serveur SSH.
 */
public interface Sshd {

	public static final String defaultUser = "sshd-tun-admin";
	public static final String asyncJeeboxUser = "async-jbx-cli";

	/**
	 * access to serveur host address.
	 *
	 * @return String, host address.
	 */
	public String getBindAddress();


	/**
	 * set server host binding address.
	 *
	 * @param s , host name or ip address. 
	 */
	public void setBindAddress( String s  ) ;


	/**
	 * access to server port for tunneling connection.
	 *
	 * @return int, port.
	 */
	public int getPort();


	/**
	 * set the server listening port.
	 *
	 * @param i , port number.
	 */
	public void setPort( int i ) ;


	/**
     * test if password authentication is enabled.
     *
     * @return boolean, enabled or disabled.
     */
	public boolean isEnablePasswordAuth(); 


	/**
     * enable or disable password authentication.
     *
     * @param b , true or false.
     */
	public void setEnablePasswordAuth( boolean b ) ;


	/**
 	 * test if publicKey authentication is enabled.
 	 *
  	 * @return boolean, enabled or disabled.
 	 */
	public boolean isEnablePublicKeyAuth(); 


	public void setEnablePublicKeyAuth( boolean b ) ;


	/**
	 * access to the list of autorized keys file.
	 *
	 * @return String, the authorized key file.
	 */
	public String getAuthorizedKeysFile();


	public void setAuthorizedKeysFile( String s ) ;


	/**
	 * access to the default home directory.
	 *
	 * @return String, the directory path.
	 */
	public String getDefaultHomeDirectory();


	public void setDefaultHomeDirectory( String s ) ;


	/**
	 * access to the current shell executable path.
	 *
	 * @return String, the shell path.
	 */
	public String getShell();


	public void setShell( String s ) ;


	/**
	 * access to the current private key used by tunneling server authentication.
	 *
	 * @return String, the key file.
	 */
	public String getHostKeyPath();


	public void setHostKeyPath( String s ) ;


	/**
	 * access to the command white list file.
	 *
	 * @return String, the list of allowed commands
	 */
	public String getWhiteListCommand();


	public void setWhiteListCommand( String s ) ;


	/**
	 * access to the command black list file.
	 *
	 * @return String, the list of forbidden commands
	 */
	public String getBlackListCommand();


	public void setBlackListCommand( String s ) ;


	/**
	 * access to the JeeboxUserAdmin's name.
	 *
	 * @return String, JeeboxUserAdmin class
	 */
	public String getUserAdminClass();


	public void setUserAdminClass( String s ) ;

	
	/**
	 * test is debug is enabled.
	 *
	 * @return boolean, true or false
	 */
 	boolean isDebug();

	
	/**
	 * set debug mode.
	 *
	 * @param b, true or false
	 */
 	public void setDebug( boolean b ) ;


	/**
     * access to Specific Service port number.
     *
     * @return int, the port number.
     */
	public int getServicePort();


	/**
     * set actual port number of Specific Service.
     *
     * @param i, the port number
     */
	public void setServicePort( int i ) ;


	/**
     * returns the state of the Paused server (behavior for new Connection).
     *
     * @return boolean, true or false
     */
	public boolean isServerPaused();


	/**
     * set the state of the Paused server (behavior for new Connection).
     *
     * @param b, true or false
     */
	public void setServerPaused( boolean b ) ;


	public boolean isUseSimpleExecutor();


	public void setUseSimpleExecutor( boolean b ) ;


	public String getTcpProxies();


	public void setTcpProxies( String s ) ;


	public String getAuthorizedClientHost();


	public void setAuthorizedClientHost( String s ) ;


	public String getServiceBindAddress();


	public void setServiceBindAddress( String s ) ;


	public boolean isShellEnabled();


	public void setShellEnabled( boolean b ) ;


	public boolean isSftpEnabled();


	public void setSftpEnabled( boolean b ) ;


	public boolean isScpEnabled();


	public void setScpEnabled( boolean b ) ;


	public boolean isExecEnabled();


	public void setExecEnabled( boolean b ) ;


	public boolean isForwardingEnabled();


	public void setForwardingEnabled( boolean b ) ;


	public String getAuthClass();


	public void setAuthClass( String s ) ;


	public String getConfigFile();


	public void setConfigFile( String s ) ;


	public String getServerName();


	public void setServerName( String s ) ;


	public void stopServer() ;


	public String getMessage() ;


	public void setConfigProperty( ConfigProperty params ) ;


	public String getServerStatus() ;


	public String getServerSupportedCommand() ;


	/**
	 * liste des logs disponibles.
	 *
	 * @return String, list file names
	 */
	public String getServerLogList() ;


	public String getServerParameters() ;


	public Level getLog4jLevel() ;


	public void disableLog4jDebug() ;


	public void enableLog4jDebug() ;


	public void disableSftp() ;


	public void enableSftp() ;


	public void disableForwarding() ;


	public void enableForwarding() ;


	public Properties getServerOptions() ;


	public File getHomeDirectory() ;


	public void banIpAddress( String ipAddress ) ;


	public void unbanIpAddress( String ipAddress ) ;


	public boolean isBannedIpAddress( String ipAddress ) ;


	public String getBannedIpAddress() ;


	public void reloadWhiteList() ;


	public void reloadUsers() ;


	public boolean isUseWhiteList() ;


	public boolean isUseBlackList() ;


	public String restartJeeboxClient( String appId ) ;


	public String shutdownJeeboxClient( String appId ) ;


	public String updateJeeboxClientLibraries( String appId ) ;


	public String executeJeeboxClientCommand( String appId, String command ) ;


	public String getJeeboxClientLog( String appId, String s ) ;


	public String getJeeboxClientLogList( String appId ) ;


	public String getJeeboxClientInfo( String appId ) ;


	public Properties getJeeboxClientProperties( String appId ) ;


	public String[] getJeeboxClients() ;


	public String restartSshDomainProxyTunnel( String name ) ;


	public String getJeeboxClientNumberOfMailToSend( String clientName ) ;


	public String resetJeeboxClientAllScheduledDeliveryTime( String clientName ) ;


	public String createJeeboxClientMtaCtrlFiles( String clientName, String threadName ) ;


	public String getJeeboxClientNumberOfMailToSend( String clientName, String threadName ) ;


	public String getJeeboxClientMailToSend( String clientName, String threadName ) ;


	public String resetJeeboxClientAllScheduledDeliveryTime( String clientName, String threadName ) ;


	/**
	 * liste les threads d'un client connecté au tunnel
	 */
	public String getJeeboxClientThreads( String clientName ) ;


	/**
	 * liste les parametres d'un thread d'un client connecté au tunnel
	 */
	public String getJeeboxClientThreadsSC( String clientName, String jeeboxThreadName ) ;


	/**
	 * exécute une commande sur un thread d'un client connecté au tunnel
	 */
	public String executeJeeboxClientThreadsSC( String clientName, String jeeboxThreadName, String commandName ) ;


	/**
	 * notify administrator of an operation with a Jeebox's client
	 */
	public void notifyOperation( String ipaddr, String username, String operation, String parameters ) ;


	/**
     * create a shell connection to the server for administrative purpose
     *
     */
	public SshClient getJbSshTunnel() ;


	/**
	 * list response ResponseLog Id for a JeeboxClient
	 *
	 */
	public String[] listJeeboxClientResponse( String jeeboxClientName ) ;


	/**
	 * get response full content for a Response Log Id within a jeeboxClient
	 *
	 */
	public String getJeeboxClientResponse( String jeeboxClientName, String jeeboxResponseName ) ;


	/**
	 * get specific text file within a jeeboxClient
	 *
	 * @param jeeboxfileName, file's path or id associated within the client
	 */
	public String getJeeboxClientFile( String jeeboxClientName, String jeeboxfileName ) ;


	/**
	 * write specific text file within a jeeboxClient
	 *
	 * @param jeeboxfileName, file's path or id associated within the client
	 */
	public String putJeeboxClientFile( String jeeboxClientName, String jeeboxfileName, String content ) ;


	/**
     * add a client public key
	 */
	public void addPublicKey( String type, String key, String comment ) throws IOException ;


	/**
     * remove a client public key
	 */
	public void removePublicKey( String[] list ) throws IOException ;


	/**
     * clone a jeebox client
     * @param source : the twin jeeboxClient'name
     * @param target : the new jeeboxClient'name
     * @param props : properties for initiation of the clone client. look into properties of the source jeeboxClient and add new properties.
     * @return the log file name
	 */
	public String cloneJeeboxClient( final String source, final String target, final Properties props ) ;


	/**
     * access to jeeboxClient HashMap
     * @return Object : the jeeboxClient
	 */
	public Object getJeeboxClient( String target ) ;


	/**
     * access to jeeboxClient HashMap
     * @param target : the jeeboxClient'name
     * @param client : the jeeboxClient = new ChildOfJeebox(), to force several time the same client (apply internal info before commit jeebox.jeeBoxStart();).
	 */
	public void setJeeboxClient( String target, Object client ) ;


	/**
     * remove a jeeboxClient from HashMap
     * @param target : the jeeboxClient'name
	 */
	public void removeJeeboxClient( String target ) ;


	/**
	 *  Access to transient Data / control only of Sshd server.
	 *
	 */
	public SshAuthentication[] getSshAuthentication() ;


	/**
	 *  Access to a Thread from outside of the ClassLoader where the thread is running.
	 *
	 */
	public HashMap<String, Thread> getThreads() ;


	/**
	 *  Access to a list of Proxies threads from ClientTunnel (Jeebox Launcher by example).
	 *
	 */
	public HashMap<String, ArrayList<TcpProxy>> getProxies() ;


	/**
	 *  Access to a th JEE users list.
	 *
	 */
	public Principals getPrincipals() ;


	/**
	 *  Access to the server start time.
	 *
	 */
	public long getStartTime() ;


	/**
	 *  Enable or disable the sftp subsystem.
	 *
	 */
	public void sftpSubsystem( final boolean b ) ;


	/**
	 *  Enable or disable the shell subsystem.
	 *
	 */
	public void shellSubsystem( final boolean b ) ;


	/**
	 * check is users connected or not with the sshd.
	 */
	public HashMap<String, SshUser> getConnectedUsers() ;


	/**
	 * register a user connection with the sshd.
	 */
	public void userConnect( final String ipaddr, final String username, final Object source ) ;


	/**
	 * register a user disconnection from the sshd.
	 */
	public void userDisconnect( final String ipaddr, final String username ) ;


	/**
	 * update the configuration of the sshd.
	 */
	public String setServerCommand( String command, String parameter ) ;


	/**
	 * return jeeboxHub's user.
	 */
	public String getJeeboxHubUser() ;


	/**
	 * create or update jeeboxHub's user.
	 */
	public boolean switchToJeeboxHub( String userName ) ;

}
