/*
 * Runs an embedded Vysper XMPP server with in-memory storage. run builds the server with a TCP
 * endpoint on the configured port, loads accounts from the principals file through addUsers,
 * resolves the keystore and starts the server. Fields must be set through the setters before run,
 * which reads domainName, port, certificat and certificatPassword. stopServer stops the server
 * that run created, and main fills the fields from command-line flags.
 */
package zenvizo.tools;

import java.io.File;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.util.FileContent;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Embedded Vysper XMPP server with in-memory storage. Accounts come from the principals file under
 * the "zenvizo.base" directory, and TLS uses a keystore.
 */
public class XmppServer extends Thread 
{
	String domainName;
	int port = 5222;
	boolean debug;
	String certificat;
	String certificatPassword;
	/**
	 * Assigned only in run, so stopServer before run hits a NullPointerException, which its catch
	 * swallows.
	 */
	private XMPPServer server;
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run () {
		try {
			// create a new xmpp server
			server = new XMPPServer(domainName);
		    TCPEndpoint tcpEndPoint = new TCPEndpoint();
		    tcpEndPoint.setPort(port);
		    server.addEndpoint(tcpEndPoint);

			// Accounts go into this registry's AccountManagement before the registry is handed to
			// the server.
			StorageProviderRegistry providerRegistry = new MemoryStorageProviderRegistry();
			AccountManagement accountManagement = (AccountManagement) providerRegistry
					.retrieve(AccountManagement.class);
			
			// add users from principals.xml deployment file
			addUsers(accountManagement);

			server.setStorageProviderRegistry(providerRegistry);

			// certificates
			File cert = new File(certificat);
			// A relative keystore name not found from the working directory is looked up under the
			// base directory, so "-ks server.jks" becomes <zenvizo.base>/certificates/server.jks.
			// An absolute path is used as given even if the file is missing, and a null certificat
			// makes new File throw, which the catch below reports.
			if (!cert.exists() && !cert.isAbsolute()) {
				// If zenvizo.base is unset, StringBuilder(null) throws and startup fails.
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("certificates");
				sb.append(File.separatorChar).append(certificat);
				cert = new File(sb.toString());
			}
			server.setTLSCertificateInfo(cert, certificatPassword);
			
			// starting the server
		    server.start();
		    // Printed only when start returns without throwing.
		    System.err.println("/!\\ "+getMessage()+" /!\\");
		} catch (Exception e) {
			System.err.println("Error while starting XmppServer :" + e.toString());
			e.printStackTrace();
		}
	}
	
	protected void addUsers(AccountManagement accountManagement) {
		try {
			// read principals file
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("principals.xml");
			XMLJava x2j = new XMLJava();
			// Reads <zenvizo.base>/conf/principals.xml. Any failure here is printed and leaves the
			// server with whatever accounts were already added.
			Principals principals = (Principals)x2j.convert(FileContent.getContent(sb.toString()), new Principals());
			for (int i=0;i<principals.getUser().length;i++) {
				String user = principals.getUser()[i].getName();
				// take password in clear or decrypt it from encrypted property
				String pwd = principals.getUser()[i].getPassword();
				// Falls back to the encrypted form; if decryption throws, pwd stays null and
				// addUser still runs with it.
				if (pwd==null) {
					try {	
						pwd = principals.getUser()[i].decrypt(principals.getUser()[i].getEncryptedPassword());
					}
					catch (Exception e) {
						// ignore
					}
				}
				// An existing account keeps its current password, so a user name listed twice is
				// added only once, with the first entry's password.
				if (!accountManagement.verifyAccountExists(EntityImpl.parse(user+"@"+domainName))) {
					accountManagement.addUser(EntityImpl.parse(user+"@"+domainName), pwd);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void stopServer() {
    	try {
			// Any failure on stop, including a never-started server, is dropped.
			server.stop();
		} catch (Exception e) {
			// ignore
		}    	
    }
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getCertificat() {
		return certificat;
	}

	public void setCertificat(String certificat) {
		this.certificat = certificat;
	}

	public String getCertificatPassword() {
		return certificatPassword;
	}

	public void setCertificatPassword(String certificatPassword) {
		this.certificatPassword = certificatPassword;
	}

	public String getMessage() {
		return "XmppServer '"+domainName+"' started on port "+port;
	}
	/**
	 * Every property is only printed, and none changes the configuration.
	 */
	public void setConfigProperty(ConfigProperty cf) {
        System.err.println("==> XmppServer property ignored: name="+cf.getConfigPropertyName()+" type="+cf.getConfigPropertyType()
                +" value="+cf.getConfigPropertyValue());
    }
	public static void main (String []args) throws Exception {
		XmppServer srv = new XmppServer();
		for (int i=0;i<args.length;i++) {
			// -p [xmpp server port]
			// -d [domain name]
			// -ks [keystore certificate]
			// -kspwd [keystore password]
			// -debug
			if ("-p".equals(args[i])) {
				// A value flag given as the last argument has no value and is skipped; a
				// non-numeric port makes parseInt throw out of main.
				if (i<args.length-1) {
					srv.setPort(Integer.parseInt(args[++i]));
				}
			}
			else if ("-d".equals(args[i])) {
				if (i<args.length-1) {
					srv.setDomainName(args[++i]);
				}
			}
			else if ("-ks".equals(args[i])) {
				if (i<args.length-1) {
					srv.setCertificat(args[++i]);
				}
			}
			else if ("-kspwd".equals(args[i])) {
				if (i<args.length-1) {
					srv.setCertificatPassword(args[++i]);
				}
			}
			else if ("-debug".equals(args[i])) {
				srv.setDebug(true);
			}
		}
		// Called directly rather than through start, so the server is set up on the main thread.
		srv.run();
	}
}
