package zenvizo.tools;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.server.log.AbstractLog;
import zenvizo.util.StringUtility;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * Base for an XMPP bot: it logs in, opens chats with configured recipients or roster group
 * members, and tracks per-address chat state. It filters its own packets and listens for file
 * transfers; subclasses override processMessage, shouldAccept and getDefaultLevel.
 */
public abstract class XmppClient extends AbstractLog implements FileTransferListener,
	PacketListener, PacketFilter, RosterListener {

	// host server name or IP address ...
	String host;
	
	// xmpp server port for connection
	int port = 5222;

	// XMPP service name, if it differs from the DNS name of the host
	String serviceName;

	// xmpp user to login
	String user;

	// xmpp user password to login
	String password;

	// xmpp resource to allow more than one instance of this user on a specific resource
	String resource;

	// log debug information
	protected boolean debug;
	
	// the roster group whose members get a chat opened
	String group;
	
	// timeout to receive files
	int xfileTimeout = 20;
	
	// initial recipients to open a chat with (comma separated list)
	String recipients;
	
	// allowed recipients to initiate a chat 
	String allowedRecipients;
	
	// the connection state
	protected transient boolean connected;
	
	// the xmpp connection
	protected transient XMPPConnection connection;
	
	// the xmpp connection config
	protected transient ConnectionConfiguration config;
	
	// the file transfert manager
	protected transient FileTransferManager fileTransferManager;
	
	// the xmpp chat map (user, chat)
	protected HashMap <String, XmppChat>chats = new HashMap <String, XmppChat>();
	
	// the mutex to be used for accessing the chats map
	protected Object mutex = new Object();
	
    /**
	 * startup.
	 */
	public void connect() throws XMPPException {
		// Order matters: the packet listener is registered before login so the roster push that
		// login triggers reaches processPacket and can open group chats.
		log("connect");
		if (host==null)
			throw new IllegalArgumentException("no xmpp host defined");
		if (user==null)
			throw new IllegalArgumentException("no xmpp user defined");
		if (password==null)
			throw new IllegalArgumentException("no xmpp password defined");

		if (serviceName==null) {
			config = new ConnectionConfiguration(host, port);
		}
		else {
			config = new ConnectionConfiguration(host, port, serviceName);
		}
		if (debug) 
			log("config ok using host="+config.getHost()+" port="+config.getPort()+" service="+config.getServiceName());

		connection = new XMPPConnection(config);
		connection.connect();
		connection.addPacketListener(this, this);
		log("connect ok...");

		// Gives PLAIN index 0 so it is preferred over other SASL mechanisms during login.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		if (resource==null) {
			connection.login(user, password);
		}
		else {
			connection.login(user, password, resource);
		}
		log("login ok - auth="+connection.isAuthenticated());
		
		fileTransferManager = new FileTransferManager(connection);
		log("FileTransferManager ok...");
		
		Presence presence = new Presence(Presence.Type.available);
		presence.setMode(Presence.Mode.chat);
		presence.setStatus("available");
		connection.sendPacket(presence);
		log("presence ok...");
		// connected is set before the listener and roster setup, so it can be true even if the
		// recipient loop below fails.
		connected = true;
	    
		fileTransferManager.addFileTransferListener(this);
		log("connected");

		Roster roster = connection.getRoster();
		roster.addRosterListener(this);
		if (!StringUtility.isEmpty(recipients)) {
			try {
				String[]to = StringUtility.toArray(recipients, ",");
				for (int i=0;i<to.length;i++) {
					try {
						if (to[i].trim().length()>0) {
							String rcpt = to[i].trim();
							String rcptFile = to[i].trim();
							// strip the bracketed part from the recipient address
							int open = rcpt.indexOf('[');
							int close = rcpt.indexOf(']');
							// Only the first '[' and ']' are used, and only when ']' comes after
							// '['. Example: "bob[x]@h" gives rcpt "bob@h" and rcptFile "bobx@h".
							if (open!=-1 && close>open) {
								rcpt = rcpt.substring(0, open)+rcpt.substring(close+1);					
								rcptFile = rcptFile.substring(0, open)+rcptFile.substring(open+1, close)+rcptFile.substring(close+1);
							}
							// createChat returns null when the address is not allowed, so refused
							// recipients never get a map entry.
							Chat defaultChat = createChat(rcpt);
							if (defaultChat!=null) {
								XmppChat xchat = new XmppChat(defaultChat);
								xchat.setLevel(getDefaultLevel());
								xchat.setAutoEnabled(true);
								presence = roster.getPresence(rcpt);
								// A chat starts enabled only if the roster already reports the
								// contact available; later presence packets toggle it.
								if (presence!=null && presence.isAvailable())
									xchat.setEnable(true);
								// This put is not inside the mutex, unlike the puts in addChat and
								// changeAddr.
								chats.put(rcpt, xchat);
								
								if (xchat.isEnable()) {
									presence = new Presence(Presence.Type.available);
									presence.setMode(Presence.Mode.chat);
									presence.setTo(rcpt);
									connection.sendPacket(presence);
								}
								
								log("adding default chat with "+xchat.toString());
							}
						}
					}
					catch (Exception e) {
						log("could not add default chat with "+to[i], e);
					}
				}
			} catch (Exception e) {
				log("error processing recipients", e);
			}
		}
	}

	/**
	 * shutdown.
	 */
	public void disconnect() {
		log("disconnect");
		
		try {
			// Skipped if connect never reached the FileTransferManager step; the finally block
			// still resets the state.
			if (fileTransferManager!=null)
				fileTransferManager.removeFileTransferListener(this);

			if (connection!=null) {
				Presence presence = new Presence(Presence.Type.unavailable);
				connection.sendPacket(presence);
			}				
			// Runs even when connection is null; the NullPointerException is caught and the
			// finally block still clears the fields.
			connection.disconnect();
			chats.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			connection = null;
			connected = false;
		}
		log("disconnected");
	}

	protected void printPresence (Presence msg) {
		log("--> Presence: from="+msg.getFrom()+" type="+msg.getType()+" status="+msg.getStatus()+" mode="+msg.getMode()+" available="+msg.isAvailable()+" away="+msg.isAway()+" to="+msg.getTo());
	}
	
	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
	 */
	public void processPacket(Packet packet) {
		// Roster pushes open a chat with every item whose group names include the configured group
		// exactly; with no group set they are only logged.
		if (packet instanceof RosterPacket) {
			RosterPacket rp = (RosterPacket)packet;
			log("--> Roster: to="+rp.getTo()+" item="+rp.getRosterItemCount());			
			int idx = 1;
			Roster roster = null;
			if (!StringUtility.isEmpty(group))
				roster = connection.getRoster();
			for (Iterator <RosterPacket.Item> it=rp.getRosterItems().iterator();it.hasNext();) {
				RosterPacket.Item item = it.next();
				log("\t"+(idx)+". name="+item.getName()+" user="+item.getUser()+" group="+item.getGroupNames()+" status="+item.getItemStatus()+" type="+item.getItemType());
				if (!StringUtility.isEmpty(group)) {
					// check if this user if for this group
					for (Iterator <String> it2= item.getGroupNames().iterator();it2.hasNext();) {
						String userGroup = it2.next();
						if (userGroup.equals(group)) {
							// open a chat with him
							try {
								// addChat may return null for a refused address; the resulting
								// exception is caught and logged for that user.
								XmppChat xchat = addChat(item.getUser());
								xchat.setAutoEnabled(true);
								Presence presence = roster.getPresence(item.getUser());
								if (presence!=null && presence.isAvailable()) 
									xchat.setEnable(true);
								if (xchat.isEnable()) {
									presence = new Presence(Presence.Type.available);
									presence.setMode(Presence.Mode.chat);
									presence.setTo(item.getUser());
									connection.sendPacket(presence);
								}
								log("adding group '"+group+"' chat with "+xchat.toString());
							}
							catch (Exception e) {
								log("error adding chat with user "+item.getUser()+" in the group "+group, e);
							}
						}
						
					}
				}
				idx++;
			}
		}
		else {
			if (packet instanceof Presence) {
				Presence presence = (Presence)packet;
				printPresence(presence);
				// This runs first so a chat keyed by the bare address is re-keyed to the full
				// address before the lookup below.
				changeAddr(presence.getFrom());
				String from = presence.getFrom();
				int slash = from.lastIndexOf('/');
				if (slash!=-1)
					from = from.substring(0, slash);
				// Matches either the full sender address or the part before the last '/'; only the
				// first match is updated.
				for (Iterator <String>it=chats.keySet().iterator();it.hasNext();) {
					String addr = it.next();
					if (addr.equals(presence.getFrom()) || addr.equals(from)) {
						XmppChat xchat = chats.get(addr);
						xchat.setEnable(presence.isAvailable());
						log(addr+" enable is set to "+presence.isAvailable());
						break;
					}
				}
			}
			else if (packet instanceof Message) {
				Message msg = (Message)packet;
				log("--> Message: type="+msg.getType()+" thread="+msg.getThread()+" from="+msg.getFrom()+" to="+msg.getTo()+" text=["+msg.getBody()+"]");
				// Messages without a body are ignored.
				if (msg.getBody()==null) {
					// ignore message
				}
				else {
					// An unknown sender gets a chat created on the fly, subject to
					// shouldAcceptChat; if it is refused, addChat returns null and the message
					// is ignored.
					XmppChat chat = addChat(msg.getFrom());
					if (chat!=null) {
						// don't consider there is no presence packet received on the client that reply a message
						chat.setEnable(true);
						
						processMessage (chat.getChat(), msg);
					}
				}
			}
			else {
				log("==> processPacket "+packet.getClass().getName()+" : "+packet.toString());
			}
		}
	}

	public void entriesAdded(Collection<String> addresses) {
	}

	public void entriesDeleted(Collection<String> addresses) {
	}

	public void entriesUpdated(Collection<String> addresses) {
	}
	
	public void presenceChanged(Presence presence) {
	}

	/**
	 * check if we have already a chat with this user
	 * @param addr
	 * @return
	 */
	protected  XmppChat addChat (String addr) {
		log("addChat("+addr+")");
		XmppChat xchat = chats.get(addr);
		if (xchat==null) {
			int slash = addr.indexOf('/');
			if (slash!=-1) {
				String x = addr.substring(0, slash);
				xchat = chats.get(x);
				if (xchat!=null) {
					// replace key
					synchronized (mutex) {
						xchat = chats.remove(x);
						chats.put(addr, xchat);
					}
					return xchat;
				}
			}
			Chat chat = createChat(addr);
			if (chat!=null) {
				xchat = new XmppChat(chat);
				xchat.setLevel(getDefaultLevel());
				synchronized (mutex) {
					chats.put(addr, xchat);
				}
				log("chat allowed with [ "+addr+" ]");
			}
		}
		return xchat;
	}
	/**
	 * Same re-keying as addChat, but it never creates a chat. Addresses without '/' and addresses
	 * already mapped are left unchanged.
	 */
	private void changeAddr (String addr) {
		int slash = addr.indexOf('/');
		if (slash==-1)
			return;
		XmppChat xchat = chats.get(addr);
		if (xchat!=null)
			return;
		String x = addr.substring(0, slash);
		xchat = chats.get(x);
		if (xchat!=null) {
			// replace key
			synchronized (mutex) {	
				xchat = chats.remove(x);
				chats.put(addr, xchat);
			}
		}		
	}
	protected int getDefaultLevel() {
		return 0;
	}

	/**
	 * default filter, can be overwritten, all packets are accepted
	 */
	public boolean accept(Packet packet) {
		return true;
	}

	/**
	 * message handler
	 * @param chat
	 * @param message
	 */
	public void processMessage (Chat chat, Message message) {
	}
	
	/**
	 * @param addr
	 * @return
	 */
	public Chat createChat (String addr) {
		log("createChat("+addr+")");
		if (addr==null)
			return null;
		log("opening chat with [ "+addr+" ]");
		Chat chat = connection.getChatManager().createChat(addr, null);
		
		// send dummy presence
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.chat);
        presence.setTo(addr);
        connection.sendPacket(presence);
        
        if (shouldAcceptChat(addr)) {
        	return chat;
        }
        log("chat refused with [ "+addr+" ]");
		try {
			chat.sendMessage(addr+": not in allowed user list - connection disabled");
			// remove dummy presence 
	        presence = new Presence(Presence.Type.unavailable);
	        presence.setMode(Presence.Mode.dnd);
	        presence.setTo(addr);
	        connection.sendPacket(presence);
		} catch (XMPPException e) {}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.filetransfer.FileTransferListener#fileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest)
	 */
	public void fileTransferRequest(FileTransferRequest request) {
		// A transfer is accepted only if a local name can be derived and shouldAccept agrees;
		// otherwise it is rejected.
		log("file '"+request.getFileName()+"' ("+request.getFileSize()+" bytes) will be transfert [ "+request.getDescription()+" ]");
		String fileName = localFileName(request.getFileName());
		if (fileName!=null && shouldAccept(request)) {
			log("transfert of file '"+request.getFileName()+"' has been accepted");
			try {
				IncomingFileTransfer transfer = request.accept();
				File file = new File(fileName);
				// The file is written under its base name, relative to the process working
				// directory, and an existing file is replaced.
				transfer.recieveFile(file);
				log("file '"+file.getName()+"' received ("+file.length()+" bytes)");
			}
			catch (Exception e) {
				log("error in transfert", e);
			}	
		}
		else {
			request.reject();
		}
	}

	/**
	 * keep only the last name component of a transferred file name
	 * @param name
	 * @return the local file name or null if there is none
	 */
	private static String localFileName (String name) {
		if (name==null)
			return null;
		String base = new File(name.replace('\\', '/')).getName();
		if (base.length()==0 || ".".equals(base) || "..".equals(base))
			return null;
		return base;
	}

	/**
	 * Exact, case-sensitive match of the address, or of its bare part before the first '/', against
	 * the comma-separated list, with no trimming, so "a@h, b@h" does not match "b@h". An empty or
	 * null list allows everyone.
	 */
	protected boolean shouldAcceptChat (String addr) {
		if (StringUtility.isEmpty(allowedRecipients))
			return true;
		String []rcpt = StringUtility.toArray(allowedRecipients, ",");
		int slash = addr.indexOf('/');
		for (int i=0;i<rcpt.length;i++) {
			if (addr.equals(rcpt[i]) || (slash!=-1 && addr.substring(0, slash).equals(rcpt[i])))
				return true;
		}
		return false;		
	}
	/**
	 * an action can be implemented to authorize or not a file transfer
	 * @param request
	 * @return
	 */
	protected boolean shouldAccept(FileTransferRequest request) {
		return true;
	}
	
	protected void log (String msg) {
		log(msg, null);
	}
	/**
	 * log a message. 
	 * @param msg
	 */
	protected void log (String msg, Throwable t) {
		if (!debug)
			return;
		System.err.println("XMPP [ "+Thread.currentThread().getName()+" ] "+msg);
		if (t!=null)
			t.printStackTrace();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getXfileTimeout() {
		return xfileTimeout;
	}

	public void setXfileTimeout(int xfileTimeout) {
		this.xfileTimeout = xfileTimeout;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getAllowedRecipients() {
		return allowedRecipients;
	}

	public void setAllowedRecipients(String allowedRecipients) {
		this.allowedRecipients = allowedRecipients;
	}

}
