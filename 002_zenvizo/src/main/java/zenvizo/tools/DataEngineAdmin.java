/*
 * Command-line administration tool that connects to a data-engine manager and runs one named
 * operation against it. `main` fills the instance fields with defaults, `getOpts` overwrites them
 * from the arguments, and `invoke` calls `create` once and then branches on the operation string.
 * `create` picks a backend from whichever fields are set: a file-system directory, a remote
 * manager reached through JNDI, RMI, ACP or HTTP, or a JDBC connection opened from a driver class
 * or from a resource and source pair, with an optional directory. The manager is cached in `mgr`,
 * so every later call reuses the first one built. `invoke` prints errors to stderr and does not
 * throw them.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomFsManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.record.Updater;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.system.data.DataEngineManagerHome;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transaction.TxContext;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

import org.w3c.dom.DOMException;

/**
 * Allow direct access to DataManager, local or remote repository.
 * <BR>
 * Repositories types that can be handled:
 * <li>FileSystem: need a directory</li>
 * <li>JDBC: need a JDBC driver or resource, and optionally a base directory</li>
 * <li>Remote: need an Url (jbrmi:, jbacp:, rmi:, acp:, http: or https:), and User/Password for authentication</li>
 */
@ClassVersion(date = "28/03/2018", reason = "Correction : ajout du ssh tunneling si necessaire" )
public class DataEngineAdmin {
	/**
	 * Manager built by `create`; once it is set, `create` returns it without reconnecting and
	 * `invoke` skips creation.
	 */
	DomDataEngineManager mgr;
	/**
	 * `service` is the lookup name appended to remote URLs; `queryKey` is the repository key that
	 * nearly every operation works on.
	 */
	String url, service = "dataEngine/DataManager", user, password, repository, jdbcDriver, queryKey,
	  cmd, name, fileName, fromDir;
	/**
	 * `jdbcRsrc` and `dataSource` switch `create` to JDBC mode only when both are set; the
	 * resource supplies the DataSource class and the source supplies its config properties.
	 */
	JdbcResource jdbcRsrc;
            JdbcSource dataSource;
            /**
             * Opened by `create` in JDBC mode only and handed to the database or standalone
             * manager; it stays null for file-system and remote backends.
             */
            Connection conn;
            /**
             * `regress` starts true, so `view`, `get`, `getr` and `dump` pass each qualifier
             * through `Updater.regress` unless `-noreg` is given.
             */
            boolean verbose, xml, regress = true, doConvert, debug;
            /**
             * Consulted only when the URL protocol is `acp`.
             */
            SshTunnel sshTunnel;
            /**
             * Default is stderr with auto-flush; only the standalone JDBC manager receives it.
             */
            PrintWriter debugWriter = new PrintWriter(System.err, true);

            /**
             * Forwarded only to the standalone JDBC manager; the file-system manager's debug
             * output follows `verbose` instead.
             */
            public void setDebug(boolean debug) {
                this.debug=debug;
            }

            /**
             * A null argument is ignored, so the previous writer stays in place.
             */
            public void setDebugWriter(PrintWriter pw){
                if(pw!=null) this.debugWriter=pw;
            }
            
            /**
             * Builds the manager from the current fields and caches it in `mgr`. It can return
             * null when no branch applies, for example when there is no directory and one of url,
             * user or password is null, or when the URL protocol is not one of the handled ones.
             * Setup failures come out as ResourceAllocationException.
             */
            public DomDataEngineManager create() throws ResourceAllocationException {
                if (mgr != null)
                    return mgr;
                // JDBC mode needs a driver class, or both a resource and a source. For example, a
                // resource set without a source falls into this non-JDBC branch.
                if( jdbcDriver==null && (jdbcRsrc == null || dataSource==null) ){
                    if (repository != null && repository.length() > 0) {
                        // The separator is appended so that plain concatenation puts the
                        // properties file inside the directory, e.g. "/data/dm" becomes
                        // "/data/dm/dataManager.properties".
                        if (!repository.endsWith(File.separator))
                            repository += File.separator;
                        File dir = new File(this.repository);
                        if (!dir.exists()) {
                            // `mkdirs` also creates missing parents; a false result means the
                            // directory could not be made.
                            if (!dir.mkdirs()) // we try to create it
                                throw new ResourceAllocationException("can't create " + repository + " directory");
                        }
                        else if (!dir.isDirectory()) {
                            throw new ResourceAllocationException(repository + ": is not a directory");
                        }
                        String dmp = repository + "dataManager.properties";
                        File f = new File(dmp);
                        // An empty properties file is written when none exists, so the repository
                        // always starts with a `dataManager.properties` present.
                        if (!f.exists()) {
                            try {
                                Properties p = new Properties();
                                p.store(new FileOutputStream(dmp), null);
                            }
                            catch (IOException e) {
                                throw new ResourceAllocationException("can't create " + dmp + " file: " + e.getMessage());
                            }
                        }
			// Debug output for this manager follows the `-v` flag, and its writer is a fresh
			// stderr writer rather than `debugWriter`.
			mgr = new DomFsManagerRepository( this.repository );
			if( verbose ) {
                            ((DomFsManagerRepository) mgr).setDebug( true );
                            ((DomFsManagerRepository) mgr).setDebugWriter( new PrintWriter( System.err, true ) );
			}
                        
			// Starts from the qualifier map read for `queryKey`, then, for every resource name
			// `k`, adds the entry stored under `k` in the map read for `k`. For example, resources
			// {A, B} add keyMap[A] = read(A)[A] and keyMap[B] = read(B)[B].
			Map keyMap = ((DomFsManagerRepository)mgr).readMessageQualifier( queryKey );
                        HashMap resources = ((DomFsManagerRepository)mgr).getResources();
                        Iterator it = resources.keySet().iterator();
                        while( it.hasNext() ) {
                            String k = (String) it.next();
                            Map map = ((DomFsManagerRepository)mgr).readMessageQualifier( k );
                            keyMap.put( k, map.get( k ));
                        }
                        
			// The message manager is tied to this repository and given the merged map built above.
			DomMessageManager mm = new DomMessageManager();
                        mm.setManagerRepository( (DomFsManagerRepository)mgr );
			mm.setMap( keyMap );
                        
                    }
                    else if (url != null && user != null && password != null) {
                        // The target URL is always echoed to stderr, even without `-v`.
                        System.err.println( "DataEngineAdmin:URL=[" + url + "]" );

                        URLParser parsed = null;
                        try{
                            // A malformed URL is rethrown as ResourceAllocationException with the
                            // URL prepended to the parser's message.
                            parsed = new URLParser( url );
                        }
                        catch(Exception e){
                            throw new ResourceAllocationException( url + ": " + e.getMessage() );
                        }
                        // The jbrmi and jbacp protocols go through JNDI with the client context
                        // factory; the credentials travel in the environment, and the provider URL
                        // is the raw `url`.
                        if( "jbrmi".equals( parsed.getProtocol() ) || "jbacp".equals( parsed.getProtocol() ) ) {

                            Hashtable env = new Hashtable();
                            env.put(InitialContext.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
                            env.put(InitialContext.PROVIDER_URL, url); // Ex : jbrmi://<host>:<port>
                            env.put(InitialContext.SECURITY_PRINCIPAL, user);
                            env.put(InitialContext.SECURITY_CREDENTIALS, password);
                            try {
                                Context initialNamingContext = new InitialContext(env);
                                Object obj = initialNamingContext.lookup( service );
                                DataEngineManagerHome home = (DataEngineManagerHome) PortableRemoteObject.narrow(obj,
                                        DataEngineManagerHome.class);
                                // The bean created from the narrowed home is wrapped before it is
                                // cached.
                                mgr = new DomDataEngineManagerWrapper( home.create() );
                            }
                            catch (NamingException e) {
                                // Each failure type keeps only its message, so the cause chain is
                                // lost here, unlike in the rmi, acp and http branches.
                                throw new ResourceAllocationException(e.getMessage());
                            }
                            catch (CreateException e) {
                                throw new ResourceAllocationException(e.getMessage());
                            }
                            catch (RemoteException e) {
                                throw new ResourceAllocationException(e.getMessage());
                            }
                            catch (Exception e) {
                                throw new ResourceAllocationException(e.getMessage());
                            }

                        }
                        else if( "rmi".equals( parsed.getProtocol() ) ) {

                            TxContext ctx = new TxContext();
                            ctx.setUser( user );
                            ctx.setPassword( password );
                            try {
                                Object obj = Naming.lookup(url + "/" + service );
                                DataEngineManagerHome home = (DataEngineManagerHome) PortableRemoteObject.narrow(obj,
                                          DataEngineManagerHome.class );
                                // Unlike the other remote branches, the created manager is cached
                                // without the wrapper.
                                mgr = home.create();
                            }
                            catch( Exception e ) {
                                // `initCause` keeps the original exception reachable behind the
                                // message.
                                ResourceAllocationException rx = new ResourceAllocationException( e.getMessage() );
                                rx.initCause( e );
                                throw rx;
                            }

                        }
                        else if( "acp".equals( parsed.getProtocol() ) ) {

                            try{
                                if(sshTunnel!=null){
                                    URLParser parser = new URLParser(this.url);
                                    sshTunnel.setRemoteHost(parser.getHost());
                                    sshTunnel.setRemotePort(parser.getPort());
                                    sshTunnel.connect();
                                    int localPort = sshTunnel.getLocalPort();
                                    this.url = "acp://localhost:" + localPort;
                                }
                                // The ACP endpoint is url + "/" + service and is opened through
                                // the reflective stub in `connectAcp`.
                                DomDataEngineManager ddem = connectAcp( url + "/" + service );
                                mgr = new DomDataEngineManagerWrapper( ddem );
                            }
                            catch( Exception e ) {
                                ResourceAllocationException rx = new ResourceAllocationException( e.getMessage() );
                                rx.initCause( e );
                                throw rx;
                            }

                        }
                        else if( "http".equals( parsed.getProtocol() ) || "https".equals( parsed.getProtocol() ) ) {

                            try{
                                DomDataEngineManager ddem = connectAcp( url + "/acp/servlet/AcpConverter" + "/local#" + service );
                                mgr = new DomDataEngineManagerWrapper( ddem );
                            }
                            catch( Exception e ) {
                                ResourceAllocationException rx = new ResourceAllocationException( e.getMessage() );
                                rx.initCause( e );
                                throw rx;
                            }

                        }

                    }
                }else{
                    //creation d'un standalone dataManager
                    if (jdbcDriver != null) {
                        try {
                            // The instance is thrown away; loading and instantiating the class
                            // lets the driver register itself with DriverManager before
                            // `getConnection`.
                            Class.forName( jdbcDriver ).newInstance(); // DriverManager.getConnection... need driver registering itself
                        } catch (Exception e) {
                            throw new ResourceAllocationException( "jdbcDriver " + jdbcDriver + ": " + e.getMessage());
                        }
                        try {
                            // Without a user, the URL alone is used, so any credentials must be
                            // part of the URL.
                            if (user != null)
                                conn = DriverManager.getConnection(url, user, password);
                            else
                                conn = DriverManager.getConnection(url);
                        } catch (SQLException e) {
                            throw new ResourceAllocationException( "connect " + url + ": " + e.getMessage());
                        }
                    }
                    else{
                        try{
                            // The resource's driver name must be a DataSource implementation; the
                            // source's config properties are applied to it before the connection
                            // opens.
                            DataSource ds = (DataSource)Class.forName( jdbcRsrc.getDriver() ).newInstance();
                            ConfigProperty.configure( ds, dataSource.getConfigProperty() );
                            this.conn = ds.getConnection();
                        }catch( SQLException e ) {
                            throw new ResourceAllocationException( "connect " + dataSource.getJndiName() + ": " + e.getMessage() );
                        }
                        catch( Exception e ) {
                                throw new ResourceAllocationException( "jdbcResource " + 
                                   jdbcRsrc.getDriver() +  ": " + e.getMessage());
                        }
                    }
                    
                    // A directory selects the database manager, which keeps XML alongside the
                    // connection; without one, a standalone manager works over JDBC only.
                    if(repository!=null){
                        //gestion XML si on donne un repository
                        File dir = new File( this.repository );
                        // Same directory checks as the file-system branch, but the path is made
                        // absolute before the separator is appended.
                        if( !dir.exists() ) {
                            if( !dir.mkdirs() ) // we try to create it
                                throw new ResourceAllocationException( "can't create " + repository + " directory" );
                        }
                        else if( !dir.isDirectory() ) {
                            throw new ResourceAllocationException( repository + ": is not a directory" );
                        }

                        //create repository in directory
                        this.repository = dir.getAbsolutePath();
                        if( !repository.endsWith( File.separator ) ){
                            repository += File.separator;
                        }
                        String dmp = repository + "dataManager.properties";
                        File f = new File( dmp );
                        if( !f.exists() ) {
                            try {
                                Properties p = new Properties();
                                p.store( new FileOutputStream( dmp ), null );
                            } catch( IOException e ) {
                                throw new ResourceAllocationException
                                    ( "can't create " + dmp + " file: " + e.getMessage() );
                            }
                        }

                        // The database manager receives the connection opened above together with
                        // the normalised directory.
                        mgr = new DomDbManagerRepository(this.conn, this.repository);
                    }else{
                      //gestion JDBC pure
                      try {
                          //create standalone conn

                          mgr = new StandaloneDomDataEngineManager();
                          ((StandaloneDomDataEngineManager)mgr).setDebug(debug);
                          ((StandaloneDomDataEngineManager)mgr).setDebugWriter(debugWriter);
                          ((StandaloneDomDataEngineManager)mgr).createStandalone(conn);
                          ((StandaloneDomDataEngineManager)mgr).initialize();  
                      }catch (SQLException e) {
                         // Failures while opening or initializing the standalone manager are
                         // rethrown with the connect URL as a prefix; the manager is set up with
                         // debug, writer and connection before `initialize` runs.
                         throw new ResourceAllocationException( "connect " + url + ": " + e.getMessage() );
                      }catch (ResourceAllocationException e) {
                         throw new ResourceAllocationException( "connect " + url + ": " + e.getMessage() );
                      }
                    } 

                }
                // Null here means no backend matched the fields that were set.
                return mgr;
            }
            /**
             * Null until `create` has opened a JDBC connection.
             */
            public Connection getConnection() { return conn; }
            /**
             * Must be set before `create` for the acp protocol to go through the tunnel.
             */
            public void setSshTunnel(SshTunnel s){this.sshTunnel = s;}
            public SshTunnel getSshTunnel(){return this.sshTunnel;}
            public void setUrl(String s) { url = s; }
            public String getUrl() { return url; }
            public void setService(String s) { service = s; }
            public String getService() { return service; }
            public void setUser(String s) { user = s; }
            public String getUser() { return user; }
            public void setPassword(String s) { password = s; }
            public String getPassword() { return password; }
            /**
             * `create` may add a trailing separator and, in JDBC mode, replace this value with the
             * absolute path.
             */
            public void setRepository(String s) { repository = s; }
            public String getRepository() { return repository; }
            /**
             * Stored as `queryKey`, the repository key used by the operations.
             */
            public void setKey(String s) { queryKey = s; }
            public String getKey() { return queryKey; }
            public void setJdbcDriver(String s) { jdbcDriver = s; }
            public String getJdbcDriver() { return jdbcDriver; }
            public void setJdbcResource( JdbcResource res ) {
                this.jdbcRsrc = res;
            }
            public JdbcResource getJdbcResource() {
                return this.jdbcRsrc;
            }

            /**
             * Sets the JdbcSource whose config properties are used to configure
             * the DataSource built from the JdbcResource driver.
             */
            public void setJdbcSource( JdbcSource s ) {
	        this.dataSource = s;
            }
            public JdbcSource getJdbcSource() {
                return this.dataSource;
            }
            public void setCmd(String s) { cmd = s; }
            public String getCmd() { return cmd; }
            public void setName(String s) { name = s; }
            public String getName() { return name; }
            public void setFileName(String s) { fileName = s; }
            public String getFileName() { return fileName; }
            public void setFromDir(String s) { fromDir = s; }
            public String getFromDir() { return fromDir; }
            public void setVerbose(boolean b) { verbose = b; }
            /**
             * False skips `Updater.regress` on exported qualifiers.
             */
            public void setRegress( boolean b ) { this.regress = b; }
            public void setXml(boolean b) { xml = b; }
            /**
             * if true, correct bad XML field name in MapMessage, when importing record in repository
             * <br>It allows to import older dataManager with blank characters for field names
             */ 
            public void setDoConvert( boolean b ) { doConvert = b; }

           /**
            * Options that take a value are consumed only when another argument follows; otherwise
            * they, and any unknown argument, are ignored. Repeated options overwrite earlier ones,
            * e.g. "-u a -u b" leaves user "b".
            */
           public void getOpts( String[] args ) {
		for( int i = 0; i < args.length; i++ ) {
                    if( "-u".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setUser( args[i] );
                    }
                    else if( "-p".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setPassword( args[i] );
                    }
                    else if( "-dir".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setRepository( args[i] );
                    }
                    else if( "-jdbc".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setJdbcDriver( args[i] );
                    }
                    else if( "-url".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setUrl( args[i] );
                    }
                    else if( "-s".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setService( args[i] );
                    }
                    else if( "-key".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setKey( args[i] );
                    }
                    else if( "-o".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setCmd( args[i] );
                    }
                    else if( "-n".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setName( args[i] );
                    }
                    else if( "-f".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setFileName( args[i] );
                    }
                    else if( "-from".equals( args[i] ) && i < args.length - 1 ) {
                        i++;
                        setFromDir( args[i] );
                    }
                    else if( "-to".equals( args[i] ) && i < args.length - 1 ) {
                        // `-to` writes the same field as `-from`; `dump` uses it as the output
                        // directory and `load` as the input one.
                        i++;
                        setFromDir( args[i] );
                    }
                    else if( "-v".equals( args[i] ) ) {
                        setVerbose( true );
                    }
                    else if( "-xml".equals( args[i] ) ) {
                        setXml( true );
                    }
                    else if( "-noreg".equals( args[i] ) ) {
                        setRegress( false );
                    }
                    else if( "-c".equals( args[i] ) ) {
                        setDoConvert( true );
                    }
		}
            }
            /**
             * Runs the operation named by `cmd` against the manager. Any Throwable is caught at
             * the end, printed as a message, and given a stack trace only with `-v`.
             */
            public void invoke() {
			try {
				if (mgr == null)
					mgr = create();
				// `create` has already run at this point, so even a missing command or a file-only
				// operation such as `info` first tries to connect.
				if (cmd == null)
					syntax();
				else if (mgr == null) {
					System.err.println("Can't connect to DataEngineManager. Check parameters");
					syntax();
				}
				else if( "list".equals( cmd ) ) {
					// With a key, prints each name and its enabled flag. The MI and MW values are
					// looked up per key, so the same values repeat on every line.
					if (queryKey != null) {
						Map rec = mgr.list(queryKey);
						if (rec == null)
							return;
						Iterator it2 = rec.keySet().iterator();
						while (it2.hasNext()) {
							String n = (String) it2.next();
							boolean b2 = ((Boolean) rec.get(n)).booleanValue();
							System.out.print("\tName " + n + " (" + b2 + ")");
							String mi = mgr.getMessageIterator(queryKey);
							if( mi != null && mi.length() > 0 )
								System.out.print(" MI=" + mi);
							String mw = mgr.getMessageWriter(queryKey);
							if( mw != null && mw.length() > 0 )
								System.out.print(" MW=" + mw);
							System.out.println();
						}
					}
					else {
						// Without a key, walks every key and then every name under it, printing
						// both levels with their flags.
						Map map = mgr.listKeys();
						if (map == null)
							return;
						Iterator it = map.keySet().iterator();
						while (it.hasNext()) {
							String k = (String) it.next();
							boolean b = ((Boolean) map.get(k)).booleanValue();
							System.out.println("Key " + k + " (" + b + ")");
							Map rec = mgr.list(k);
							if (rec != null) {
								Iterator it2 = rec.keySet().iterator();
								while (it2.hasNext()) {
									String n = (String) it2.next();
									boolean b2 = ((Boolean) rec.get(n)).booleanValue();
									System.out.println("\tName " + n + " (" + b2 + ")");
								}
							}
						}
					}
				}
				else if( "view".equals( cmd ) ) {
					// There is no local catch; a missing qualifier or cast failure reaches the
					// outer handler.
					MessageQualifier mq = (MessageQualifier) mgr.get(queryKey, name);
                    if( this.regress )
                        mq = Updater.regress( mq );
					System.out.println(mq.display());
				}
				else if( "get".equals( cmd ) ) {
					try {
						// Exports one qualifier, either serialized or, with `-xml`, as the string
						// form of its record.
						MessageQualifier mq = (MessageQualifier) mgr.get(queryKey, name);
                        if( this.regress )
                            mq = Updater.regress( mq );
						if (!xml) {
							// The default name is derived from `-n` and stored in the field, e.g.
							// name "order" gives "order.ser".
							if (fileName == null)
								fileName = name + ".ser";
							zenvizo.util.Serialization.writeObject(mq, fileName);
						}
						else  {
							Object o = mq.getRecord();
							if (fileName == null)
								fileName = name + ".xml";
							FileOutputStream out = new FileOutputStream(fileName);
							out.write(o.toString().getBytes());
							out.close();
						}                        
						if (verbose) {
							System.err.println( "got object " + mq.getClass().getName() + " : ");
							System.err.println(mq.display());
						}
					}
					catch (ResourceException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}

					}
				}
				else if( "getr".equals( cmd ) ) {
					try {
						// Same as `get`, but the qualifier is fetched in resolved form.
						MessageQualifier mq = (MessageQualifier) mgr.getResolved(queryKey, name);
                        if( this.regress )
                            mq = Updater.regress( mq );
						if (!xml) {
							if (fileName == null)
								fileName = name + ".ser";
							zenvizo.util.Serialization.writeObject(mq, fileName);
						}
						else  {
							Object o = mq.getRecord();
							if (fileName == null)
								fileName = name + ".xml";
							FileOutputStream out = new FileOutputStream(fileName);
							out.write(o.toString().getBytes());
							out.close();
						}                        
						if (verbose) {
							System.err.println( "got object " + mq.getClass().getName() + " : ");
							System.err.println(mq.display());
						}
					}
					catch (ResourceException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}

					}
				}
				else if( "resolv".equals( cmd ) ) {
					try {
						// Same export as `getr`, but the qualifier is never regressed, whatever
						// `-noreg` says.
						MessageQualifier mq = (MessageQualifier) mgr.getResolved(queryKey, name);
						if (!xml) {
							if (fileName == null)
								fileName = name + ".ser";
							zenvizo.util.Serialization.writeObject(mq, fileName);
						}
						else  {
							if (fileName == null)
								fileName = name + ".xml";
							Object o = mq.getRecord();
							FileOutputStream out = new FileOutputStream(fileName);
							out.write(o.toString().getBytes());
							out.close();
						}
						if (verbose) {
							System.err.println( "got object " + mq.getClass().getName() + " : ");
							System.err.println(mq.display());
						}
					}
					catch (ResourceException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}

					}
				}
				else if( "info".equals( cmd ) ) {
					// Only reads a serialized qualifier from `-f` and displays it; the manager is
					// not used.
					MessageQualifier mq = null;
					try {
						mq = (MessageQualifier)zenvizo.util.Serialization.readObject(fileName);
					}
					catch (java.io.IOException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}
						return;
                    		    }
					System.out.println(mq.display());
				}
				else if( "putxml".equals( cmd ) ) {
					// The XML file is parsed into an indexed record, and the record is stored
					// under `queryKey`.
					String xml = new String( FileContent.getContent( fileName ) );
					DomIndexedRecord dir = DelegateRec.createIndexedRecord();
					dir.parse( xml );
					MessageQualifier mq = new MessageQualifier();
					mq.setRecord( dir );
					// The qualifier takes the name of the record's root element.
					mq.setName( dir.getRecordName() );
					mgr.put(queryKey, mq.getName(), mq);
				}
				else if( "put".equals( cmd ) ) {
					// Reads a serialized qualifier and stores it under `queryKey` with the
					// qualifier's own name, not `-n`.
					MessageQualifier mq = null;
					try {
						mq = (MessageQualifier) zenvizo.util.Serialization.readObject(fileName);
					}
					catch (java.io.IOException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}
						return;
                    		    }
					try {
						mgr.put( queryKey, mq.getName(), mq );
					} catch (Exception e) {
						// Unwraps to the innermost cause so the report shows the real failure.
						Throwable t = e;
						while(t.getCause()!= null) t = t.getCause();
						System.err.println( t.getClass().getName() + 
						  " occured while sending " + queryKey + " / "  + mq.getName() + " : " + t.getMessage() );
						// A single retry with renamed fields happens only with `-c`, a
						// DOMException whose message contains INVALID_CHARACTER_ERR, and a
						// MessageIndexedRecord. The error message has already been printed before
						// the retry.
						if( doConvert && t instanceof DOMException && t.getMessage().indexOf( "INVALID_CHARACTER_ERR" ) >= 0
						  && (mq.getRecord() instanceof MessageIndexedRecord) ) {
							System.err.println( "Trying to convert MessageIndexedRecord..." );
							mq = convert( mq );
							try {
								mgr.put( queryKey, mq.getName(), mq );
							} catch (Exception e1) {
								Throwable t1 = e1;
								while(t1.getCause()!= null) t1 = t1.getCause();
								System.err.println( t1.getClass().getName() + 
								  " occured while sending " + queryKey + " / "  + mq.getName() + " : " + t1.getMessage() );
								if( verbose ) {
									t1.printStackTrace();
								}
							}
						}
						else if( verbose ) {
							t.printStackTrace();
						}
					}
				}
				else if( "enable".equals( cmd ) ) {
					// Without `-n`, the whole key is switched; with it, only that one name.
					if( name == null )
						mgr.setEnable( queryKey, true );
					else
						mgr.setEnable( queryKey, name, true );
				}
				else if( "disable".equals( cmd ) ) {
					if( name == null )
						mgr.setEnable( queryKey, false );
					else
						mgr.setEnable( queryKey, name, false );
				}
				else if( "remove".equals( cmd ) ) {
					// Without `-n`, the whole key is removed; otherwise only that qualifier.
					if( name == null )
						mgr.removeKey( queryKey );
					else
						mgr.remove( queryKey, name );
				}
				else if( "load".equals( cmd ) ) {
					// Imports every ".ser" file from `fromDir`, using the file's parent path
					// relative to `fromDir` as the key and the file name without its extension as
					// the name. This mirrors the layout that `dump` writes.
					String parent = null;
					String name = null;
					ArrayList files = FileUtility.GetFileListFromDir( new File( fromDir ), false );
					int sz = files.size();
					for( int idx = 0; idx < sz; idx++ ) {
						// Kept outside the try block so the catch can retry a conversion on the
						// object already read.
						Object o = null;
						try {
							File mq = (File) files.get( idx );
							parent = mq.getParent();
							name = mq.getName();
							if (name.endsWith(".ser")) {
								// Assumes `fromDir` has no trailing separator, e.g. fromDir "dump"
								// and file "dump/K1/order.ser" give parent "K1" and name "order".
								parent = parent.substring(fromDir.length() + 1);
								name = name.substring(0, name.length() - 4);
                                                                o = zenvizo.util.Serialization.readObject( mq.toString() );
								mgr.put( parent, name, o );
								System.err.println( "Loaded : " + parent + " / " + name );
							}
						} catch (Exception e) {
							Throwable t = e;
							while(t.getCause()!= null) t = t.getCause();
							System.err.println( t.getClass().getName() + 
							  " occured while loading " + 
							  parent + " / "  + name + " : " + t.getMessage() );
							// Same conversion rule as `put`, applied to the object just read;
							// files that fail are reported and the loop continues with the next
							// one.
							if( doConvert && t instanceof DOMException && t.getMessage().indexOf( "INVALID_CHARACTER_ERR" ) >= 0
							  && (((MessageQualifier)o).getRecord() instanceof MessageIndexedRecord) ) {
								System.err.println( "Trying to convert MessageIndexedRecord..." );
								o = convert( (MessageQualifier)o );
								try {
									mgr.put( parent, name, o );
									System.err.println( "Loaded : " + parent + " / " + name );
								} catch (Exception e1) {
									Throwable t1 = e1;
									while(t1.getCause()!= null) t1 = t1.getCause();
									System.err.println( t1.getClass().getName() + 
									  " occured while loading " + 
									  parent + " / "  + name + " : " + t1.getMessage() );
									if( verbose ) {
										t1.printStackTrace();
									}
								}
							}
							else if( verbose ) {
								t.printStackTrace();
							}
						}
					}
				}
				else if( "dump".equals( cmd ) ) {
					// Writes each qualifier to <dir>/<key>/<name>.ser, with the directory
					// defaulting to "JB_DM_DUMP" in the working directory.
					if( this.fromDir == null )
						this.fromDir = "JB_DM_DUMP";
					File base = new File( this.fromDir );
					base.mkdirs();
					if( this.queryKey != null ) {
						Map rec = mgr.list(queryKey);
						if( rec == null )
							return;
						File toDir = new File( base, queryKey );
						toDir.mkdirs();
						Iterator it2 = rec.keySet().iterator();
						while (it2.hasNext()) {
							String n = (String) it2.next();
							if( verbose )
								System.out.println("\tdumping MQ " + queryKey + "/" + n );
							MessageQualifier o = (MessageQualifier) mgr.get(queryKey, n);
                            if( this.regress )
                                o = Updater.regress( o );
							File dest = new File( toDir, n + ".ser" );
							zenvizo.util.Serialization.writeObject( o, dest );
						}
					}
					else {
						Map map = mgr.listKeys();
						if( map == null )
							return;
						Properties prop = new Properties();
						// The counter runs across all keys, e.g. key K1 with names a and b gives
						// execute.1=name=a,key=K1 and execute.2=name=b,key=K1. The order follows
						// the map's iteration order.
						int idx = 1;
						Iterator it = map.keySet().iterator();
						while (it.hasNext()) {
							String k = (String) it.next();
							boolean b = ((Boolean) map.get(k)).booleanValue();
							if( verbose )
								System.out.println("dumping key " + k );
							File toDir = new File( base, k );
							toDir.mkdirs();
							Map rec = mgr.list(k);
							if (rec != null) {
								Iterator it2 = rec.keySet().iterator();
								while (it2.hasNext()) {
									String n = (String) it2.next();
									boolean b2 = ((Boolean) rec.get(n)).booleanValue();
									if( verbose )
										System.out.println("\tdumping MQ " + k + "/" + n + " (" + b2 + ")" );
									MessageQualifier o = (MessageQualifier) mgr.get(k, n);
									if( this.regress )
                                                                                o = Updater.regress( o );
									File dest = new File( toDir, n + ".ser" );
									zenvizo.util.Serialization.writeObject( o, dest );
									prop.put( "execute." + idx++, "name=" + n + ",key=" + k );
								}
							}
						}
						// The properties file is written only for a full dump, not when `-key`
						// limits it to one key.
						prop.store( new FileOutputStream( new File( base, "dataManager.properties" ) ), null );
					}
				}
				else if( "putt".equals( cmd ) ) {
					// Reads a TransformerDefinition from XML, by default <name>.xml, and stores it
					// under key and name.
					if (this.fileName == null)
						this.fileName = name + ".xml";
					TransformerDefinition td = (TransformerDefinition)
					FileUtility.ReadFromXml(new File(this.fileName));
					mgr.putTransformer(queryKey, name, td);
				}
				else if( "gett".equals( cmd ) ) {
					try {
						// When the definition carries class bytes, they are written to the simple
						// class name in the working directory, e.g. "a.b.MyTr" gives "MyTr.class".
						Object o = mgr.getTransformer(queryKey, name);
						if (o instanceof TransformerDefinition) {
							if ( ((TransformerDefinition)o).getTransformerClassContent() != null)  {
								String cname = ((TransformerDefinition)o).getTransformerClassName();
								if( 	cname.lastIndexOf('.') != -1 )
									cname = cname.substring( cname.lastIndexOf('.') + 1 );
								cname += ".class";
								FileOutputStream fos = new FileOutputStream( cname );
								// The bytes are cleared from the object before the XML is written,
								// so the XML file holds no class content.
								fos.write( ((TransformerDefinition)o).getTransformerClassContent() );
								fos.close();
								((TransformerDefinition)o).setTransformerClassContent( null );
							}
						}
						if (this.fileName == null)
							this.fileName = name + ".xml";
						FileUtility.WriteToXml(new File(fileName), o);
					}
					catch (ResourceException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}
				 	}
				}
				else if( "rmt".equals( cmd ) ) {
					try {
						// Without `-n`, every transformer under the key is removed.
						if( this.name == null )
							mgr.removeTransformerKey( queryKey );
						else
							mgr.removeTransformer( queryKey, name );
					}
					catch (ResourceException e) {
						System.err.println("Error: " + e.getMessage());
						if (verbose) {
							e.printStackTrace();
						}
					}
                                }
				else if( "listt".equals( cmd ) ) {
					// With a key, lists only that key's transformers; otherwise it walks every
					// transformer key.
					if( this.queryKey != null ) {
						Map t = mgr.listTransformer( queryKey );
						Iterator it2 = t.keySet().iterator();
						while (it2.hasNext()) {
							String m = (String) it2.next();
							System.out.println("\t" + m + " " + t.get( m ));
						}
					}
					else {
						Map tk = mgr.listTransformerKeys();
						if( tk != null ) {
							Iterator it = tk.keySet().iterator();
							while (it.hasNext()) {
								String n = (String) it.next();
								System.out.println( "KEY " + n );
								Map t = mgr.listTransformer( n );
								Iterator it2 = t.keySet().iterator();
								while (it2.hasNext()) {
									String m = (String) it2.next();
									System.out.println("\t" + m + " " + t.get( m ));
								}
							}
						}
					}
				}
				else if( "listm".equals( cmd ) ) {
					// Prints each mapping line; a null array prints nothing.
					String[] list = mgr.listMappletMappings();
					for (int i=0; list != null && i<list.length; i++)
						System.out.println( list[i] );
				}
				else if( "getm".equals( cmd ) ) {
					// Each element is a two-string array of name and value, saved as a properties
					// file named `-f` or <key>.properties.
					Object[] list = mgr.getMappletMapping( queryKey );
					Properties p = new Properties();
					for (int i=0; list != null && i<list.length; i++)
						p.setProperty( ((String[])list[i])[0], ((String[])list[i])[1] );
					String s = this.fileName;
					if( s == null )
						s = this.queryKey + ".properties";
					p.store( new FileOutputStream( s ), null );
				}
				else if( "putm".equals( cmd ) ) {
					// The properties are split into parallel name and value arrays of the same
					// order and length before they are stored under the key.
					Properties p = new Properties();
					p.load( new FileInputStream( this.fileName ) );
					ArrayList n = new ArrayList();
					ArrayList v = new ArrayList();
					for (Enumeration en = p.propertyNames(); en.hasMoreElements();) {
						String name = (String) en.nextElement();
						String value = p.getProperty( name );
						n.add( name );
						v.add( value );
						if( verbose )
							System.out.println("\t" + name + "=" + value ); 
					}
					String[] name = (String[]) n.toArray( new String[ n.size() ] );
					String[] value = (String[]) v.toArray( new String[ v.size() ] );
					mgr.putMappletMapping( queryKey, name, value );
				}
				else if( "rmm".equals( cmd ) ) {
					// Removes the mappings under `queryKey`.
					mgr.removeMappletMapping( queryKey );
				}
			} catch (Throwable t) {
				System.err.println("Error: " + t.getMessage());
				if (this.verbose)
					t.printStackTrace();
			}
            }
            /**
             * Renames the record's field names in place and returns the same qualifier. Spaces,
             * "<", ">", "(" and ")" become "_", and "&" becomes "And", e.g. "Total (net) & tax"
             * becomes "Total__net__And_tax".
             */
            private MessageQualifier convert( MessageQualifier mq ) {
		MessageIndexedRecord mir = (MessageIndexedRecord) mq.getRecord();
		for( int i = 0; i < mir.size(); i++ ) {
                	FieldDescription fld = (FieldDescription)mir.getMetaData().get( i );
				String n = fld.getName();
				n = n.replaceAll( " ", "_" );
				n = n.replaceAll( "<", "_" );
				n = n.replaceAll( ">", "_" );
				n = zenvizo.util.StringUtility.replace( n, "&", "And" );
				n = zenvizo.util.StringUtility.replace( n, "(", "_" );
				n = zenvizo.util.StringUtility.replace( n, ")", "_" );
				fld.setName( n );
                }
                return mq;
            }
            /**
             * With no arguments, only the usage is printed. The built-in URL and credentials are
             * set before `getOpts`, so `-url`, `-u` and `-p` override them.
             */
            public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			syntax();
			return;
		}
		DataEngineAdmin adm = new DataEngineAdmin();
		adm.setUrl("jbrmi://localhost:1099");
		adm.setUser("admin");
		adm.setPassword("admin");
		adm.getOpts(args);
		adm.invoke();
            }
            /**
             * Prints the usage text to stderr; it is called both from `main` and from `invoke`.
             */
            public static void syntax() {
		System.err.println("DataEngineAdmin allows to manage DataEngine repository");
		System.err.println("Options:");
		System.err.println("\t-u <user>");
		System.err.println("\t-p <password>");
		System.err.println("\t-url <URL>");
		System.err.println("\t-dir <directory>");
		System.err.println("\t-jdbc <JdbcDriver>");
		System.err.println("\t-key <key>");
		System.err.println("\t-n <name>");
		System.err.println("\t-f < file>");
		System.err.println("\t-from <dir>");
		System.err.println("\t-to <dir>");
		System.err.println("\t-o <operation> where operation can be:");
		System.err.println("\t  MQ: list view get put remove enable disable load dump");
		System.err.println("\t  Transformer: listt gett putt rmt");
		System.err.println("\t  Lists: listl getl putl rml");
		System.err.println("\t  Mappings: listm getm putm rmm");
		System.err.println("\t-v (verbose)");
		System.err.println("\t-noreg (no regress => V2.0)");
            }
            /**
             * Builds the ACP home by reflection: the stub class is loaded by name, constructed
             * with the endpoint string, and its no-argument `create` is invoked, with the result
             * cast to the manager type. A TxContext with the user and password is populated first.
             */
            DomDataEngineManager connectAcp( String url ) throws Exception {
                TxContext ctx = new TxContext();
                ctx.setUser( user );
                ctx.setPassword( password );
                Class homeClass =
                    Class.forName("zenvizo.server.system.data.DataEngineManagerHomeAcpStub");
                Class[] ct = { String.class };
                Constructor constructor = homeClass.getDeclaredConstructor( ct );
                Object[] param = { url };
                Object home = constructor.newInstance( param );
                Method mt = homeClass.getDeclaredMethod("create", (Class[])null );
                Object obj = mt.invoke( home, (Object[])null );
                return (DomDataEngineManager)obj;
	    }	               
}
