/*
 * Holds the connection state of one user seen by the sshd, namely name, domain proxy, timestamps,
 * host key, last error, mail count and forwarding lists, and renders it as status text. The
 * constructor and connect mark the user connected and stamp connectionTime. disconnect clears
 * connection-scoped data (key, error, both forwarding lists and the oncnx map) and stamps
 * disconnectionTime. The lists and map are returned directly by their getters, so callers fill
 * them in place. toString2 differs from toString only in how the name is shown.
 */
package zenvizo.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

public class SshUser  {
	/**
	 * Formatter shared by all instances for the millisecond timestamps in the status text.
	 */
	static SimpleDateFormat sshUsersdf=new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
	
	private String name;
	private String domainProxy;
	/**
	 * Timestamps are System.currentTimeMillis values; zero means never set, which toString uses to
	 * choose between "last connection time" and "disconnected".
	 */
	private long connectionTime;
	/**
	 * Set only through its setter; connect and disconnect leave it untouched.
	 */
	private long lastConnectedTime;
	private long disconnectionTime;
	private boolean connected;
	private String homeDirectory;
	private String knownKey;
	private String error;
	private int nbMail;
	/**
	 * Created once per instance and only cleared afterwards, so references obtained from getFwd or
	 * getFwdRemote stay valid across disconnects.
	 */
	private ArrayList<String> fwd = new ArrayList<String>(); 
	private ArrayList<String> fwdRemote = new ArrayList<String>();
	private HashMap<String,String> oncnx=new HashMap<String,String>();
				
	/**
	 * pas de constructeur par défaut !
	 * @param name
	 * @param domainProxy
	 */	
	public SshUser(String name, String domainProxy) {
		super();
		this.name = name;
		this.domainProxy = domainProxy;
		this.connectionTime=System.currentTimeMillis();
		this.error=null;
		this.connected=true;
		this.oncnx.clear();
	}
	public void disconnect(){
		this.connected=false;
		this.knownKey=null;
		this.disconnectionTime=System.currentTimeMillis();
		this.error=null;
		this.fwd.clear();
		this.fwdRemote.clear();
		this.oncnx.clear();
	}
	/**
	 * Unlike disconnect, keeps knownKey, the forwarding lists and disconnectionTime.
	 */
	public void connect(){
		this.connected=true;
		this.error=null;
		this.connectionTime=System.currentTimeMillis();
		this.oncnx.clear();
	}
	public String getName() {
		return name;
	}
	public String getDomainProxy() {
		return domainProxy;
	}
	public long getConnectionTime() {
		return connectionTime;
	}
	public long getDisconnectionTime() {
		return disconnectionTime;
	}
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public String getHomeDirectory() {
		return homeDirectory;
	}
	public void setHomeDirectory(String homeDirectory) {
		this.homeDirectory = homeDirectory;
	}
	public String getKnownKey() {
		return knownKey;
	}
	public void setKnownKey(String knownKey) {
		this.knownKey = knownKey;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public int getNbMail() {
		return nbMail;
	}
	public void setNbMail(int nbMail) {
		this.nbMail = nbMail;
	}
	public ArrayList<String> getFwd() {
		return fwd;
	}
	public ArrayList<String> getFwdRemote() {
		return fwdRemote;
	}
	
	public HashMap<String,String> getOncnx() {
		return oncnx;
	}
	public void setLastConnectedTime(long lastConnectedTime) {
		this.lastConnectedTime = lastConnectedTime;
	}
	public long getLastConnectedTime() {
		return lastConnectedTime;
	}
	
	/**
	 * The first line is name@domainProxy plus the key in parentheses when set; the second,
	 * indented five spaces, shows "connected since" when connected, otherwise "last connection
	 * time" when disconnectionTime is positive, otherwise "disconnected", then the optional last
	 * msg, error and nbMail; a third line shows home when set.
	 */
	public String toString(){
		StringBuilder sb=new StringBuilder(name);
		sb.append('@').append(domainProxy);
		if(!StringUtility.isEmpty(this.knownKey))sb.append(" (").append(this.knownKey).append(")");
		sb.append("\n     ");
		if(this.connected)sb.append("connected since ").append(sshUsersdf.format(new java.util.Date(this.connectionTime)));
		else if(this.disconnectionTime>0)sb.append("last connection time: ").append(sshUsersdf.format(new java.util.Date(this.disconnectionTime)));
		else sb.append("disconnected");
		if(this.lastConnectedTime>0)sb.append(" - last msg : ").append(sshUsersdf.format(new java.util.Date(this.lastConnectedTime)));
		if(!StringUtility.isEmpty(this.error))sb.append(" - error : ").append(this.error);
		if(this.nbMail>0)sb.append(" - nbMail=").append(this.nbMail);
		if(!StringUtility.isEmpty(this.homeDirectory))sb.append("\n     home=").append(StringUtility.parseSystemProperty(this.homeDirectory));
		return sb.toString();
	}
	/**
	 * The name is reduced before display: e.g. "sshd-tun-admin:bob:bobby" keeps the prefix, leaves
	 * "bob:bobby", and because "bobby" starts with "bob" shows "bob".
	 */
	public String toString2(){
		StringBuilder sb=new StringBuilder();
		String n=name;
		try {
			if(n.startsWith("sshd-tun-admin:")) {
				sb.append("sshd-tun-admin:");
				n=n.substring(15);
			}
			// pos>0 requires a non-empty part before the colon, so a name like ":x" is left whole.
			int pos=n.indexOf(':');
			if(pos>0) {
				String a=n.substring(0,pos);
				String b=n.substring(pos+1);
				if(b.startsWith(a))n=a;
			}
			// Then tries Cipher.decrypt and uses the result without its first three characters
			// when it starts with "JBX"; any exception is swallowed and the name reduced so far is
			// shown.
			String s=Cipher.decrypt("JBX", n);
			if(s.startsWith("JBX")) n=s.substring(3);
		} catch (Exception e) {
		}
		sb.append(n);
		sb.append('@').append(domainProxy);
		if(!StringUtility.isEmpty(this.knownKey))sb.append(" (").append(this.knownKey).append(")");
		sb.append("\n     ");
		if(this.connected)sb.append("connected since ").append(sshUsersdf.format(new java.util.Date(this.connectionTime)));
		else if(this.disconnectionTime>0)sb.append("last connection time: ").append(sshUsersdf.format(new java.util.Date(this.disconnectionTime)));
		else sb.append("disconnected");
		if(this.lastConnectedTime>0)sb.append(" - last msg : ").append(sshUsersdf.format(new java.util.Date(this.lastConnectedTime)));
		if(!StringUtility.isEmpty(this.error))sb.append(" - error : ").append(this.error);
		if(this.nbMail>0)sb.append(" - nbMail=").append(this.nbMail);
		if(!StringUtility.isEmpty(this.homeDirectory))sb.append("\n     home=").append(StringUtility.parseSystemProperty(this.homeDirectory));
		return sb.toString();
	}
}
